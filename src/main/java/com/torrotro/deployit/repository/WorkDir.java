/*
 * Wraps one directory for scratch files and can remove it along with everything inside it.
 */
package com.torrotro.deployit.repository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class WorkDir {

    private final File dir;

    public WorkDir(File dir) {
        this.dir = dir;
    }

    public String getPath() {
        return dir.getPath();
    }

    public void delete() {
        // Deleting a directory that does not exist does nothing.
        if (!dir.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse order puts each path after its children (a/b/c, then a/b, then a), so files
            // are deleted before the directories that hold them.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return getPath();
    }
}
