/*
 * Reads and writes the events table: one row per occurrence, counts by name from a time bound, and
 * the newest time. An event at exactly since counts, which is why EligibilityTask starts one ms
 * after a reference event.
 */
package so.plotline.insights.Database;

import android.content.ContentValues;
import android.database.Cursor;

/** Occurrences of events by name and time (ms). */
public class EventDao {
    public final PlotlineDatabase db;

    public EventDao(PlotlineDatabase db) {
        this.db = db;
    }

    public void insert(String name, long time) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("time", time);
        db.getWritableDatabase().insert("events", null, values);
    }

    /** Occurrences at or after since. */
    public int count(String name, long since) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM events WHERE name = ? AND time >= ?", new String[]{name, String.valueOf(since)})) {
            // COUNT yields one row; the 0 covers an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** The latest occurrence, or null if none. */
    public Long lastTime(String name) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT MAX(time) FROM events WHERE name = ?", new String[]{name})) {
            // MAX over no rows gives one NULL row, returned as null.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }
}
