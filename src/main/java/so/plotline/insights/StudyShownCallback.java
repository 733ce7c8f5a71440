/*
 * Connects StudyPresenter's outcome to a prepared StudyModal for one study id. When presentation
 * succeeds, onShown shows the modal and logs a "Plotline Study Shown" event. That event carries
 * the study's labels and any recorded API and load timings. When loading fails, onLoadFailed logs
 * the error, sends a resource-loading debug event and clears the global study-shown flag. Track
 * sets that flag before calling StudyPresenter.show, so clearing it lets later campaigns appear.
 */
package so.plotline.insights;

import android.util.Pair;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ParamUtils;
import so.plotline.insights.Helpers.StudyPresenter;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Models.StudyModel;

// Implementation of onShown() and onLoadFailed() for StudyPresenter
public class StudyShownCallback implements StudyPresenter.Listener {

    public final StudyModal modal;
    public final String studyId;

    public StudyShownCallback(StudyModal modal, String studyId) {
        this.modal = modal;
        this.studyId = studyId;
    }

    @Override
    public void onShown() {
        try{
            modal.show();
            // The study may have left the store since it was triggered, so labels fall back to
            // null instead of failing.
            StudyModel study = Plotline.getInstance().getStudyStore().studies.get(studyId);
            JSONObject labels = (study != null)? study.labels: null;

            JSONObject props = new JSONObject();
            props.put("studyId", studyId);
            // Each timing is added only when present, so a study with no recorded timings still
            // logs the event with just studyId.
            Pair<Long, Long> apiLoadTimes = DrawableUtils.getLoadTimings(studyId);
            if(apiLoadTimes != null) {
                if(apiLoadTimes.first != null)
                    props.put("apiTime", apiLoadTimes.first);
                if(apiLoadTimes.second != null)
                    props.put("loadTime", apiLoadTimes.second);
            }
            DrawableUtils.logEvent("Plotline Study Shown", props, labels);
        } catch (Exception e) {
            // Any failure, from showing the modal or building the event, is logged and not
            // rethrown into the presenter.
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onLoadFailed(String error) {
        DebugHelper.log("Failed to load campaign: " + error);
        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, ParamUtils.of("studyId", studyId));
        // Without this reset the flag set before presentation would stay true, and
        // triggerCampaigns would keep returning early for every later event.
        Plotline.getInstance().setStudyShown(false);
    }
}
