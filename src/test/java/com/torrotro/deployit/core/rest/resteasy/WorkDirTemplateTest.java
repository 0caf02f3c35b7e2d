package com.torrotro.deployit.core.rest.resteasy;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkDirTemplateTest {

    @AfterEach
    void clear() {
        WorkdirHolder.clear();
    }

    @Test
    void keepsTheWorkDirWhenTheCallbackSucceeds() {
        WorkdirHolder.initWorkdir("ok");
        assertEquals("done", WorkDirTemplate.cleanOnException(workDir -> "done"));
        assertTrue(new File(WorkdirHolder.get().getPath()).isDirectory());
        WorkdirHolder.get().delete();
    }

    @Test
    void deletesTheWorkDirAndRethrowsOnFailure() {
        WorkdirHolder.initWorkdir("fail");
        File dir = new File(WorkdirHolder.get().getPath());
        assertThrows(IllegalStateException.class, () -> WorkDirTemplate.cleanOnException(workDir -> {
            throw new IllegalStateException("boom");
        }));
        assertFalse(dir.exists());
    }
}
