package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;

import java.util.function.Function;

public class WorkDirTemplate {

    /** Runs the callback with the current work dir, and deletes that dir when the callback throws. */
    public static <T> T cleanOnException(Function<WorkDir, T> callback) {
        WorkDir workDir = WorkdirHolder.get();
        try {
            return callback.apply(workDir);
        } catch (RuntimeException e) {
            workDir.delete();
            throw e;
        }
    }
}
