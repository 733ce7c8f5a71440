package so.plotline.insights.Tasks;

import android.os.Handler;
import android.os.Looper;

// Runs the task on the main thread after the delay in milliseconds (null means none)
public class DelayedTask implements Runnable {
    public final Runnable task;
    public final Integer delayMs;

    public DelayedTask(Runnable task, Integer delayMs) {
        this.task = task;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        // run only schedules the task. It always runs later on the main thread, after pending
        // main-thread work even when the delay is null.
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMs == null ? 0 : delayMs);
    }
}
