package so.plotline.insights.Database;

import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Stores one occurrence of the event and of each composite event it matched (the event set holds
 * both), so that event conditions can count them. Only names and times are stored.
 */
public class EventRecord implements Runnable {
    public final Set<String> eventSet;

    public EventRecord(String name, Set<String> eventSet, JSONObject attributes) {
        // The name and attributes are not kept; only the names in the set are stored.
        this.eventSet = eventSet;
    }

    @Override
    public void run() {
        try {
            // One timestamp for the whole set, so an event and the composites it matched share a
            // time.
            long now = System.currentTimeMillis();
            for (String event : eventSet) {
                Plotline.getInstance().getDb().eventDao().insert(event, now);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
