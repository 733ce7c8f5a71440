package so.plotline.insights.Tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs work off the main thread on a shared pool of daemon threads
public class TaskExecutor {
    /**
     * Daemon threads never keep the process alive. Threads are made on demand and reused when
     * idle.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool(TaskExecutor::daemon);
    // Database work runs in the order it is handed in: an event's record before the checks that read it
    public static final ExecutorService database = Executors.newSingleThreadExecutor(TaskExecutor::daemon);

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * One thread runs these tasks one at a time, in the order they were handed in.
     */
    public static void executeInOrder(Runnable task) {
        database.execute(task);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "plotline-task");
        t.setDaemon(true);
        return t;
    }
}
