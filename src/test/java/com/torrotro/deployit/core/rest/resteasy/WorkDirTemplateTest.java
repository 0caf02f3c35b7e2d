/*
 * Checks that cleanOnException deletes the current work directory when its callback throws, and
 * then rethrows the exception.
 */
package com.torrotro.deployit.core.rest.resteasy;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WorkDirTemplateTest {

    @Test
    void deletesTheWorkDirAndRethrowsOnFailure() {
        // The path of the created directory is taken before the call, so the check below can still
        // test it after the directory is deleted.
        WorkdirHolder.initWorkdir("fail");
        File dir = new File(WorkdirHolder.get().getPath());
        assertThrows(IllegalStateException.class, () -> WorkDirTemplate.cleanOnException(workDir -> {
            throw new IllegalStateException("boom");
        }));
        assertFalse(dir.exists());
        // The holder is cleared explicitly, since cleanOnException only deletes the directory.
        WorkdirHolder.clear();
    }
}
