package common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's one executor for background tasks. */
public class ThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
