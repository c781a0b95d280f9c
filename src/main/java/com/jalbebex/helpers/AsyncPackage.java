package com.jalbebex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread, on a shared pool that grows as needed, so a task that waits
 * on another task run here never waits behind it.
 */
public class AsyncPackage {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void doInBackground(Runnable runnable) {
        POOL.execute(runnable);
    }
}
