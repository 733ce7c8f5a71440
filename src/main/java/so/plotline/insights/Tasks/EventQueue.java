/*
 * Gathers custom events into one JSON array and sends them as a single POST to /events. Both
 * methods lock the class, so an event lands either in the batch being sent or in the next one.
 */
package so.plotline.insights.Tasks;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.CustomEvent;
import so.plotline.insights.Network.ApiClient;

/**
 * Collects events and sends them to the server in one batch a second after the first of them.
 */
public class EventQueue {
    public static final int BATCH_DELAY_MS = 1000;
    public static JSONArray pending = new JSONArray();

    public static synchronized void enqueue(CustomEvent event) {
        try {
            JSONObject json = new JSONObject().put("eventName", event.eventName);
            if (event.properties != null) json.put("properties", event.properties);
            pending.put(json);
            // Only the event that starts a batch schedules a flush; for example, three events
            // within one second give one timer and one request.
            if (pending.length() == 1) {
                new Handler(Looper.getMainLooper()).postDelayed(EventQueue::flush, BATCH_DELAY_MS);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static synchronized void flush() {
        try {
            if (pending.length() == 0) return;
            ApiClient.post("/events", new JSONObject().put("events", pending), null);
            // A fresh array starts the next batch, whose first event schedules its own flush.
            pending = new JSONArray();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
