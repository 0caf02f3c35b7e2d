/*
 * Creates new, uniquely named directories under the server's configured work dir.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.ServerConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.springframework.stereotype.Component;

@Component
public class WorkDirFactory {

    public WorkDir newWorkDir(String prefix) {
        try {
            // Creates the base directory first, with any missing parents, because
            // createTempDirectory needs an existing parent; the prefix starts the generated name.
            Files.createDirectories(ServerConfiguration.getInstance().getWorkDir().toPath());
            return new WorkDir(Files.createTempDirectory(ServerConfiguration.getInstance().getWorkDir().toPath(), prefix).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
