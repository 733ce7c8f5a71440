/*
 * On each activity resume, records the activity and its simple class name as the current page on
 * the Plotline instance, tracks "a:" plus that name (for example "a:MainActivity"), re-shows a
 * running flow's current step on the new activity, and in capture mode attaches the capture
 * button. dismissActiveCampaign closes both a study and a flow step; the other lifecycle callbacks
 * do nothing.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import so.plotline.insights.Modal.StudyModal;

/** Keeps the resumed activity and page, tracks "a:<Activity>" and lets a running flow go on. */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityResumed(Activity activity) {
        Plotline p = Plotline.getInstance();
        p.resumedActivity = activity;
        p.currentPage = activity.getClass().getSimpleName();
        Track.trackEvent("a:" + p.currentPage, null, activity);
        if (p.getFlowStore().currentStep() != null)
            p.getFlowStore().showWhenReady(activity, null, false);
        if (p.getCaptureMode()) CaptureButton.attach(activity);
    }

    /** Dismisses the study or flow step on screen. */
    public static void dismissActiveCampaign() {
        StudyModal.dismissActive();
        FlowStepPresenter.dismissActive();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
