/*
 * Writes a batch of widget groups into the widget_data cache, then optionally reloads the widgets
 * on screen. run deletes the old rows unless isUpdate is set. It then stores each group's widgets
 * array as a string under its clientElementId, all with one timestamp and inside a single
 * transaction, and collects the ids it wrote. Only after the transaction ends, and only with
 * refreshViews, does it post to the main thread a reload of each attached PlotlineWidget whose
 * client element id is in that set.
 */
package so.plotline.insights.Database;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * Stores widget groups ({"clientElementId", "widgets": [...]}) by client element id. Without
 * isUpdate every stored row is replaced; with refreshViews the PlotlineWidgets on screen for the
 * stored ids load again.
 */
public class WidgetUpdate implements Runnable {
    public final JSONArray widgetGroups;
    public final boolean isUpdate, refreshViews;

    public WidgetUpdate(JSONArray widgetGroups, boolean isUpdate, boolean refreshViews) {
        this.widgetGroups = widgetGroups;
        this.isUpdate = isUpdate;
        this.refreshViews = refreshViews;
    }

    @Override
    public void run() {
        try {
            WidgetDataDao dao = Plotline.getInstance().getDb().widgetDataDao();
            SQLiteDatabase db = Plotline.getInstance().getDb().getWritableDatabase();
            Set<String> ids = new HashSet<>();
            // One timestamp is read for the whole batch, so every row written by one update shares
            // the same created_at.
            long now = System.currentTimeMillis();
            // One transaction, so a loader never reads between the delete and the inserts.
            db.beginTransaction();
            try {
                // Without isUpdate, ids missing from this batch disappear from the cache. With it,
                // they stay and only the listed ids are overwritten.
                if (!isUpdate) dao.deleteAll();
                for (int i = 0; i < widgetGroups.length(); i++) {
                    JSONObject group = widgetGroups.getJSONObject(i);
                    String id = group.getString("clientElementId");
                    // A group without clientElementId or widgets throws JSONException.
                    // endTransaction then runs without setTransactionSuccessful, so the whole
                    // batch rolls back, the delete included, and the catch below logs the error.
                    dao.replace(id, group.getJSONArray("widgets").toString(), now);
                    ids.add(id);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // When no refresh is asked for, the rows are written and nothing else happens.
            if (!refreshViews) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The loop walks over a copy of attached, so changes to that collection made
                // during a load cannot disturb it.
                for (PlotlineWidget widget : new ArrayList<>(PlotlineWidget.attached)) {
                    if (ids.contains(widget.getClientElementId())) widget.load();
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
