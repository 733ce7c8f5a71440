/*
 * Background task that saves the newest init payload from a server response into the local
 * database and then hands it to a callback on the main thread. When the response's data object
 * carries a patchString, the payload is rebuilt by applying that JSON Patch to the cached copy.
 * Otherwise the data object is used as it is. The existing rows are deleted before the new row is
 * inserted, so the saved payload replaces earlier ones.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.JsonPatch.JsonPatch;
import so.plotline.insights.Network.ScreenshotUploadCallback;
import so.plotline.insights.Plotline;

public class InitDataSaver extends AsyncTask<Void, Void, Void>  {
    public final String cachedInitData;
    public final JSONObject responseJson;
    public final ScreenshotUploadCallback callback;

    /**
     * Starts as an empty object, so onPostExecute never passes null. If a step fails, the callback
     * gets whatever was assigned before the failure.
     */
    public JSONObject initData = new JSONObject();

    public InitDataSaver(String cachedInitData, JSONObject responseJson, ScreenshotUploadCallback callback) {
        this.cachedInitData = cachedInitData;
        this.responseJson = responseJson;
        this.callback = callback;
    }

    /**
     * Reads the stored row from the database, returning null when the lookup throws.
     */
    public static InitData getCachedInitData() {
        try {
            return Plotline.getInstance().getDb().initDataDao().get();
        } catch (Exception ex) {
            DebugHelper.logException(ex);
            DebugHelper.log("Error in getInitData: " + ex.getMessage());
            return null;
        }
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            JSONObject data = responseJson.getJSONObject("data");

            // The patch path needs cachedInitData to be the earlier payload as JSON text. The
            // patched Gson tree goes through toString into org.json, so both paths end with a
            // JSONObject.
            if (data.has("patchString")) {
                JsonParser parser = new JsonParser();
                JsonElement src = parser.parse(cachedInitData);
                JsonPatch patch = JsonPatch.parse(data.getString("patchString"));
                JsonElement target = patch.apply(src);
                initData = new JSONObject(target.toString());

                DebugHelper.log("Patching Init Data with Patch String");
            } else {
                initData = data;
                DebugHelper.log("Using Init Data Completely");
            }

            InitDataDao dao = Plotline.getInstance().getDb().initDataDao();
            // Clearing the table before inserting leaves the new payload as the only row this
            // write produces.
            dao.deleteAll();
            InitData row = new InitData();
            row.data = initData.toString();
            // A missing initCacheTTL gives 0. createdAt stamps the row in milliseconds, so its age
            // can be compared with cacheTtl.
            row.cacheTtl = initData.optLong("initCacheTTL", 0);
            row.createdAt = System.currentTimeMillis();
            dao.insert(row);
        } catch (Exception e) {
            DebugHelper.logException(e);
            DebugHelper.log("Error in doInBackground: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void onPostExecute(Void res) {
        // Runs on the main thread after doInBackground and calls the callback even when the save
        // failed.
        callback.onResponse(initData);
        super.onPostExecute(res);
    }
}
