package so.plotline.insights.Tasks;

import android.os.Handler;
import android.os.Looper;

import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;

/**
 * A decision flow is decided once, when it is loaded: its user filters are evaluated off the main
 * thread and, when they fail, the flow is taken out of the trigger index.
 */
public class DecisionFlowTask {

    public static void prepare(Flow flow) {
        TaskExecutor.execute(() -> {
            // An eligible flow is left as it is.
            if (EligibilityTask.isEligible(flow.userFilters)) return;
            DebugHelper.log("Decision flow " + flow.campaignId + " not eligible");
            // The removal is posted to the main thread; until it runs, the flow stays in the
            // index.
            new Handler(Looper.getMainLooper()).post(() -> Plotline.getInstance().getFlowStore().removeFlow(flow.campaignId));
        });
    }
}
