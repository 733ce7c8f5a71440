package so.plotline.insights;

import android.os.SystemClock;

/**
 * Timing of the study being shown: when showing began, so the load time can be reported with the
 * "Plotline Study Shown" event.
 */
public class CampaignState {
    public static CampaignState instance;
    public long studyShowingAt;

    public static synchronized CampaignState getInstance() {
        if (instance == null) instance = new CampaignState();
        return instance;
    }

    public void onStudyShowing() {
        studyShowingAt = SystemClock.elapsedRealtime();
    }
}
