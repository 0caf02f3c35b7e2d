/*
 * Hands out single-use tokens for files kept in a WorkDir. register() stores the file, its work
 * dir and its content type under a random UUID. A GET on /download/{token} returns the file's
 * bytes as an attachment. The entry is removed from a ConcurrentHashMap before the file is read,
 * so of two concurrent requests for one token only one gets the file.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.repository.WorkDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

/** Serves a registered file once under its token, then deletes the work dir that holds it. */
@Controller
@Path("/download")
public class DownloadResource {

    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    public String register(File file, WorkDir workDir, String contentType) {
        String token = UUID.randomUUID().toString();
        downloads.put(token, new Download(file, workDir, contentType));
        return token;
    }

    @GET
    @Path("/{token}")
    public Response download(@PathParam("token") String token) throws IOException {
        Download download = downloads.remove(token);
        if (download == null) {
            // A token that is unknown or already used answers 404.
            throw new NotFoundException("No download for token " + token);
        }
        try {
            return Response.ok(Files.readAllBytes(download.file.toPath()), download.contentType)
                    .header("Content-Disposition", "attachment; filename=\"" + download.file.getName() + "\"").build();
        } finally {
            // The work dir is deleted in finally, so it is removed even when reading the file
            // fails.
            download.workDir.delete();
        }
    }

    private record Download(File file, WorkDir workDir, String contentType) {
    }
}
