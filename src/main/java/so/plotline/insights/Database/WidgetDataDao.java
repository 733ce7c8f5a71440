/*
 * Reads, upserts and clears rows of the widget_data table through the PlotlineDatabase it is
 * given; each row keys a data string and a created_at time by client element id.
 */
package so.plotline.insights.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WidgetDataDao {
    public final PlotlineDatabase db;

    public WidgetDataDao(PlotlineDatabase db) {
        this.db = db;
    }

    /**
     * Returns null when no row has the id; otherwise it reads the first row by column position, in
     * the SELECT's order (0 is data, 1 is created_at). The try-with-resources closes the cursor on
     * both paths.
     */
    public WidgetDataEntity getByClientElementId(String clientElementId) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT data, created_at FROM widget_data WHERE client_element_id = ?", new String[]{clientElementId})) {
            if (!c.moveToFirst()) return null;
            WidgetDataEntity res = new WidgetDataEntity();
            res.data = c.getString(0);
            res.createdAt = c.getLong(1);
            return res;
        }
    }

    /**
     * With CONFLICT_REPLACE, an insert that breaks a uniqueness constraint first deletes the
     * conflicting row, so one call both inserts new ids and overwrites existing ones.
     */
    public void replace(String clientElementId, String data, long createdAt) {
        ContentValues values = new ContentValues();
        values.put("client_element_id", clientElementId);
        values.put("data", data);
        values.put("created_at", createdAt);
        db.getWritableDatabase().insertWithOnConflict("widget_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Passing a null where clause deletes every row in the table.
     */
    public void deleteAll() {
        db.getWritableDatabase().delete("widget_data", null, null);
    }
}
