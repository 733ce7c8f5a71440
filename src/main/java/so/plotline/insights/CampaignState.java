package so.plotline.insights;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timing of the study being shown: when showing began, so the load time can be reported with the
 * "Plotline Study Shown" event, and the campaign-triggers request's time (ms) by the study it answered.
 */
public class CampaignState {
    public static CampaignState instance;
    public long studyShowingAt;
    public final Map<String, Long> apiTimes = new ConcurrentHashMap<>();

    /**
     * Created on first use; synchronized so that all threads share one instance.
     */
    public static synchronized CampaignState getInstance() {
        if (instance == null) instance = new CampaignState();
        return instance;
    }

    public void onStudyShowing() {
        // elapsedRealtime, so changes to the wall clock do not affect the load time.
        studyShowingAt = SystemClock.elapsedRealtime();
    }
}
