/*
 * Reads and writes the init_data table that caches init answers with their TTL and creation time.
 * get returns only the row with the highest id, the one inserted last, so older rows are ignored
 * even when deleteAll was not called first.
 */
package so.plotline.insights.Database;

import android.content.ContentValues;
import android.database.Cursor;

public class InitDataDao {
    public final PlotlineDatabase db;

    public InitDataDao(PlotlineDatabase db) {
        this.db = db;
    }

    /** The newest row, or null when none is cached. */
    public InitData get() {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT data, cache_ttl, created_at FROM init_data ORDER BY id DESC LIMIT 1", null)) {
            // An empty table gives null rather than an empty InitData.
            if (!c.moveToFirst()) return null;
            InitData res = new InitData();
            res.data = c.getString(0);
            res.cacheTtl = c.getLong(1);
            res.createdAt = c.getLong(2);
            return res;
        }
    }

    public void deleteAll() {
        db.getWritableDatabase().delete("init_data", null, null);
    }

    public void insert(InitData initData) {
        ContentValues values = new ContentValues();
        values.put("data", initData.data);
        values.put("cache_ttl", initData.cacheTtl);
        values.put("created_at", initData.createdAt);
        db.getWritableDatabase().insert("init_data", null, values);
    }
}
