package com.lanvanex.konect.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on one background thread.
 */
class TaskExecutor {
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    /** Tries task up to attempts times while it throws, reports the last failure, runs done after a success. */
    void execute(final Runnable task, final Runnable done, final int attempts) {
        thread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int attempt = 1; ; attempt++) {
                        try {
                            task.run();
                            break;
                        } catch (Throwable t) {
                            if (attempt >= attempts)
                                throw t;
                        }
                    }
                    if (done != null)
                        done.run();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                }
            }
        });
    }
}
