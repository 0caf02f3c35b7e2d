/*
 * Keeps the current request's work dir in a thread-local. initWorkdir sets it, clear removes it,
 * and code on the same thread reads it with get.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;

public class WorkdirHolder {

    private static final ThreadLocal<WorkDir> WORKDIR = new ThreadLocal<>();

    public static WorkDir get() {
        // Returns null when nothing was set on this thread.
        return WORKDIR.get();
    }

    public static void initWorkdir() {
        initWorkdir("workdir");
    }

    static void initWorkdir(String prefix) {
        // Replaces any dir already held on this thread without deleting it.
        WORKDIR.set(new WorkDirFactory().newWorkDir(prefix));
    }

    public static void clear() {
        WORKDIR.remove();
    }
}
