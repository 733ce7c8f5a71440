package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.TaskExecutor;

public class DimensionUtils {

    /**
     * Uses the system density, not the activity's.
     */
    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Example: at density 2.75, 16dp is 44px.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    // The view's bounds in screen coordinates
    public static RectF getScreenRect(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new RectF(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    // The view's bounds in its window's coordinates
    public static RectF getWindowRect(View view) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        return new RectF(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    // Screen size in px; def when there is no activity
    public static int getScreenWidth(Activity activity, int def) {
        return activity == null ? def : activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity, int def) {
        return activity == null ? def : activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Whether the rect lies fully on screen, kept clear of the margins in dp that marginFilter
     * gives as [top, right, bottom, left] (missing entries, or a null filter, mean 0).
     */
    public static boolean isInsideScreen(Activity activity, RectF rect, JSONArray marginFilter) {
        if (rect == null) return false;
        float[] m = new float[4];
        // Entries past the fourth are ignored; a non-number entry counts as 0.
        for (int i = 0; marginFilter != null && i < Math.min(4, marginFilter.length()); i++) {
            m[i] = dpToPx((float) marginFilter.optDouble(i, 0));
        }
        // Example: [16, 0, 16, 0] at density 2 needs top >= 32 and bottom <= height - 32.
        return rect.top >= m[0] && rect.right <= getScreenWidth(activity, 0) - m[1]
                && rect.bottom <= getScreenHeight(activity, 0) - m[2] && rect.left >= m[3];
    }

    /**
     * Loads an http(s) URL (through the media cache), a file: URI or a plain file path into a
     * Bitmap off the main thread and sets it on the view on the main thread.
     */
    public static void loadImage(String url, Context context, ImageView imageView) {
        if (url == null || url.isEmpty()) return;
        TaskExecutor.execute(() -> {
            try {
                // The "http" prefix also matches https; download blocks this worker thread.
                String path = url.startsWith("http") ? download(context, url).getPath()
                        : url.startsWith("file:") ? Uri.parse(url).getPath() : url;
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null) {
                    DebugHelper.log("Could not decode image " + url);
                    return;
                }
                // Set on the main thread, even when the view has since been detached.
                new Handler(Looper.getMainLooper()).post(() -> imageView.setImageBitmap(bitmap));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    public static File cacheFile(Context context, String url) {
        // A name-based UUID of the URL gives the same file for the same URL and a file name
        // without URL characters.
        return new File(context.getCacheDir(), "plotline_media_" + UUID.nameUUIDFromBytes(url.getBytes()));
    }

    // Downloads the url into the cache unless it is there already; blocks, so not on the main thread
    public static File download(Context context, String url) throws Exception {
        File file = cacheFile(context, url);
        // Only the rename below creates the final name, so an existing file holds a complete
        // download.
        if (file.exists()) return file;
        // A broken download leaves only the .part file, which the next attempt truncates and
        // rewrites.
        File tmp = new File(file.getPath() + ".part");
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        // A failed rename throws, so callers never get a missing file.
        if (!tmp.renameTo(file)) throw new IOException("Cannot cache " + url);
        return file;
    }

    // The url's cached file; null when it is not cached yet, and then the download starts in the background
    public static File cached(Context context, String url) {
        File file = cacheFile(context, url);
        if (file.exists()) return file;
        // Returns at once; this call gets no file even if the download finishes quickly.
        downloadInBackground(context, url, null);
        return null;
    }

    // Downloads the url into the cache off the main thread, then runs done (if any) on it, loaded or not
    public static void downloadInBackground(Context context, String url, Runnable done) {
        TaskExecutor.execute(() -> {
            try {
                download(context, url);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            // Runs even when the download failed, so waiters such as warmLottie still count down.
            if (done != null) new Handler(Looper.getMainLooper()).post(done);
        });
    }

    // The cached file path for a media url, else the url itself, so the media can stream this time
    public static String getMediaPath(Context context, String url) {
        // Null and non-http values come back unchanged.
        if (url == null || !url.startsWith("http")) return url;
        File file = cached(context, url);
        return file == null ? url : file.getPath();
    }
}
