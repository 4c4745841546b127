/*
 * One shared single-thread executor for background work; tasks run one at a time in submission
 * order, and this class never shuts it down.
 */
package im.fir.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the reporter's network and disk work on one background thread, in order.
 */
final class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
