/*
 * Sends JSON POST requests to the configured endpoint and builds the device description sent at
 * init. post reads the endpoint, key, user id and locale from the shared Plotline instance on the
 * calling thread. The network work then runs on TaskExecutor, and the parsed body or a failure is
 * handed back on the main looper. A non-2xx status, a network error and an unparsable body all end
 * as onFailure.
 */
package so.plotline.insights.Network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.DeviceInfo;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * POSTs JSON to the endpoint given at init, on the task executor; the callback (may be null) runs
 * on the main thread.
 */
public class ApiClient {
    public static void post(String path, JSONObject body, ApiCallback cb) {
        Plotline plotline = Plotline.getInstance();
        // These values are read before the task is queued, so a later identify or setLocale does
        // not change a request already waiting to run. The path is appended as is, so it carries
        // its own leading slash.
        final String url = plotline.getEndpoint() + path;
        final String apiKey = plotline.getApiKey();
        final String userId = plotline.getIdentity().getUserOrDeviceId();
        final String locale = plotline.locale;
        TaskExecutor.execute(() -> {
            JSONObject result = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("x-api-key", apiKey);
                conn.setRequestProperty("x-user-id", userId);
                // An empty locale leaves the header out of the request.
                if (!locale.isEmpty()) conn.setRequestProperty("x-locale", locale);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    try (InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] b = new byte[8192];
                        // The whole body is buffered before parsing. The loop stops when read
                        // returns -1 at end of stream.
                        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                        result = new JSONObject(buf.toString("UTF-8"));
                    }
                } else {
                    DebugHelper.log("Request " + path + " failed: " + code);
                }
                conn.disconnect();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            // With a null callback the result is dropped, and nothing is posted to the main
            // thread.
            if (cb == null) return;
            // result is reassigned above, so it is copied into a final local that the main-thread
            // lambda can capture.
            final JSONObject response = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (response != null) cb.onResponse(response);
                else cb.onFailure();
            });
        });
    }

    /** This device and app, as sent in /init's body. */
    public static JSONObject deviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.setAppVersion(pkg.versionName != null ? pkg.versionName : "");
            // getLongVersionCode exists from API 28 (P). Older devices use the int versionCode
            // instead, and both are sent as a decimal string.
            info.setAppVersionCode(String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pkg.getLongVersionCode() : pkg.versionCode));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        info.setAndroidVersion(Build.VERSION.RELEASE);
        info.setDeviceModel(Build.MODEL);
        info.setDeviceManufacturer(Build.MANUFACTURER);
        try {
            // DeviceInfo is serialized with Gson and re-parsed into an org.json object. If that
            // fails, an empty object is returned rather than null, so callers can always put it
            // into a body.
            return new JSONObject(new Gson().toJson(info));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
