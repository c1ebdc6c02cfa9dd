/*
 * Runs submitted tasks one at a time on a single background thread; start creates that thread's
 * executor if it is missing, and stop shuts it down and drops it.
 */
package org.jallator.android.moapp2.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundRunner {

    private ExecutorService executor;

    public BackgroundRunner() {
        super();
        ensureExecutor();
    }

    private void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Throws NullPointerException between stop and the next start, because the executor is null
     * then.
     */
    protected void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void start() {
        ensureExecutor();
    }

    public void stop() {
        executor.shutdown();
        executor = null;
    }
}
