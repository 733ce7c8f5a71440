/*
 * Loads the cached widget definitions for one client element off the main thread, filters them
 * down to the widgets that should be shown, and hands the list to a listener on the main thread.
 * The filters drop invalid or failed steps, push-permission steps once notifications are enabled,
 * expired data, ineligible users, and story groups with no eligible stories. Static sets shared by
 * all loaders limit the target-group event and the widget recording to one per widget id while the
 * ids stay in those sets. The result is either one non-groupable widget alone, or the groupable
 * widgets in their stored order.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.ParamUtils;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Network.ScreenshotApi;
import so.plotline.insights.Plotline;

public class WidgetDataLoader extends AsyncTask<Void, Void, List<Widget>> {
    /**
     * Widget ids already passed to ScreenshotApi.recordWidget, so each inactive widget is recorded
     * at most once while its id is here.
     */
    public static final HashSet<String> recordedIds = new HashSet<>();

    public interface WidgetDataListener {
        void onWidgetsLoaded(List<Widget> widgets);
    }

    public final String clientElementId;
    public final WidgetDataListener listener;
    public final Context appContext;

    public WidgetDataLoader(Context context, String clientElementId, WidgetDataListener listener) {
        this.clientElementId = clientElementId;
        this.listener = listener;
        // Keeps the application context, which outlives any activity, for the notification check
        // done later in doInBackground.
        this.appContext = context.getApplicationContext();
        // The database must be set up before doInBackground reads it through getDb().
        Plotline.getInstance().initializeDb(context);
    }

    /**
     * Widget ids for which the "Plotline Target Group Assigned" event has already been logged.
     */
    public static final HashSet<String> assignedTargetIds = new HashSet<>();

    @Override
    public List<Widget> doInBackground(Void... voids) {
        List<Widget> result = new ArrayList<>();
        try {
            WidgetDataEntity widgetEntity = Plotline.getInstance().getDb().widgetDataDao().getByClientElementId(clientElementId);
            if (widgetEntity == null) {
                return result;
            }

            // The entity's data is a JSON array of widget objects. A malformed element throws into
            // the catch below, which returns the widgets collected so far.
            JSONArray widgetsArray = new JSONArray(widgetEntity.data);

            for (int i = 0; i < widgetsArray.length(); i++) {
                Widget widget = new Widget(widgetsArray.getJSONObject(i));

                // Skips a widget only when all three hold: its step is missing or invalid, its
                // story group is disabled, and it is active. An inactive widget without a valid
                // step falls through to the recording branch below.
                if ((widget.step == null || !widget.step.isValid) && !widget.storyGroup.isEnabled && widget.isActive) continue;

                // Steps passed to markStepFailed are excluded for as long as they stay in
                // failedSteps.
                if (widget.step != null && failedSteps.containsKey(widget.step.stepId)) {
                    DebugHelper.log("Skipping failed step " + widget.step.stepId);
                    continue;
                }

                // A step that asks for push permission is dropped when notifications are already
                // enabled, and a debug event names the step and the widget.
                if (widget.step != null && widget.step.hasRequestPushPermissionEffect && NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                     DebugHelper.sendDebugEvent(DebugCode.PL_I_PUSH_PERMISSION_ALREADY_ACTIVE, ParamUtils.of(new String[]{"stepId",
                                widget.step.stepId, "widgetId", widget.widgetId}));
                    continue;
                }


                // The age of the cached row is compared with each widget's ttl in milliseconds. A
                // row created 10,000 ms ago with a ttl of 5,000 is expired and the widget is
                // skipped.
                if (System.currentTimeMillis() - widgetEntity.createdAt > widget.ttl) {
                    DebugHelper.log("Widget Data Expired; Not used");
                    continue;
                }

                DebugHelper.log("Loaded Widget Data Successfully, " + widget.widgetId);

                if (!EligibilityTask.isEligible(widget.userFilters))
                    continue;
                else {
                    // Only eligible, active widgets in the DEFAULT target group log the assignment
                    // event, once per widget id.
                    if (widget.isActive && Objects.equals(widget.targetGroup, "DEFAULT")) {
                        if (!assignedTargetIds.contains(widget.widgetId)) {
                            DrawableUtils.logEvent("Plotline Target Group Assigned",
                                    new JSONObject().put("widgetId", widget.widgetId), widget.customParams);
                            assignedTargetIds.add(widget.widgetId);
                        }
                    }
                }

                // Each story is filtered on its own eligibility, and the widget's story list is
                // replaced in place with the survivors.
                if (widget.storyGroup.isEnabled) {
                    List<Story> stories = new ArrayList<>();
                    for (Story story : widget.storyGroup.stories) {
                        if (EligibilityTask.isEligible(story.userFilters)) {
                            stories.add(story);
                        }
                    }

                    // Update the stories in the widget
                    widget.storyGroup.stories.clear();
                    widget.storyGroup.stories.addAll(stories);

                    // If we have no valid stories to show, skip this widget
                    if (widget.storyGroup.stories.isEmpty()) continue;
                } else if (!widget.isActive) {
                    // An inactive widget without an enabled story group is never returned. It is
                    // recorded once and then skipped. An inactive widget with an enabled story
                    // group does reach the result.
                    if (!recordedIds.contains(widget.widgetId)) {
                        ScreenshotApi.recordWidget(widget.widgetId);
                        recordedIds.add(widget.widgetId);
                    }
                    continue;
                }

                // The first widget that is not stackable is returned on its own
                if (result.isEmpty() && (widget.step == null || !widget.step.allowGrouping)) {
                    result.add(widget);
                    return result;
                }

                // Trace: with widgets [A groupable, B not, C groupable], A is added, B is skipped
                // because the result is no longer empty, and C is added, giving [A, C]. With [B,
                // A], B comes first into an empty result and is returned alone as [B].
                if (widget.step != null && widget.step.allowGrouping)
                    result.add(widget);
            }

            return result;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
            return result;
        }
    }

    /**
     * Step ids reported as failed. A ConcurrentHashMap lets markStepFailed and the background
     * reads run without a lock. Only key presence matters; the value is always true.
     */
    public static final ConcurrentHashMap<String, Boolean> failedSteps = new ConcurrentHashMap<>();

    // Marks a step as failed so that widgets using it are skipped
    public static void markStepFailed(String stepId) {
        failedSteps.put(stepId, true);
    }

    @Override
    public void onPostExecute(List<Widget> widgets) {
        super.onPostExecute(widgets);
        if (listener != null) {
            // Runs on the main thread. widgets is never null, because doInBackground returns its
            // result list on every path.
            listener.onWidgetsLoaded(widgets);
        }
    }
}
