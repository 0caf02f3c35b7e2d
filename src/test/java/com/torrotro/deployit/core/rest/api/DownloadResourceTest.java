package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DownloadResourceTest {

    @Test
    void servesARegisteredFileOnceThenDeletesItsWorkDir() throws Exception {
        WorkDir workDir = TestServer.context().getBean(WorkDirFactory.class).newWorkDir("download");
        File file = new File(workDir.getPath(), "a.csv");
        Files.writeString(file.toPath(), "a,b\n");
        String token = TestServer.context().getBean(DownloadResource.class).register(file, workDir, "text/csv");

        HttpResponse<String> first = TestServer.get("/download/" + token, "admin:admin");
        assertEquals(200, first.statusCode());
        assertEquals("a,b\n", first.body());
        assertTrue(first.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
        assertFalse(new File(workDir.getPath()).exists());
        assertEquals(404, TestServer.get("/download/" + token, "admin:admin").statusCode());
    }

    @Test
    void refusesAWrongPassword() {
        assertEquals(401, TestServer.get("/download/unknown", "admin:wrong").statusCode());
    }
}
