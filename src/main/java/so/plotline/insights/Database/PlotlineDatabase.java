/*
 * SQLite helper for plotline.db at version 1; onCreate makes the three tables the DAOs query, and
 * each DAO is built with this helper and opens the database only when it reads or writes.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's db: cached init data, cached widget data by client element id, event occurrences. */
public class PlotlineDatabase extends SQLiteOpenHelper {
    public final InitDataDao initDataDao = new InitDataDao(this);
    public final WidgetDataDao widgetDataDao = new WidgetDataDao(this);
    public final EventDao eventDao = new EventDao(this);

    public PlotlineDatabase(Context context) {
        super(context, "plotline.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id orders init rows, which InitDataDao.get uses to pick the newest.
        db.execSQL("CREATE TABLE init_data (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, cache_ttl INTEGER, created_at INTEGER)");
        // client_element_id is the primary key, so each element has at most one cached row.
        db.execSQL("CREATE TABLE widget_data (client_element_id TEXT PRIMARY KEY, data TEXT, created_at INTEGER)");
        db.execSQL("CREATE TABLE events (name TEXT, time INTEGER)");
        // Serves EventDao's lookups by name and time range.
        db.execSQL("CREATE INDEX events_name_time ON events (name, time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public InitDataDao initDataDao() {
        return initDataDao;
    }

    public WidgetDataDao widgetDataDao() {
        return widgetDataDao;
    }

    public EventDao eventDao() {
        return eventDao;
    }
}
