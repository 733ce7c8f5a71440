package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Loads a study's images (each question's and the thank-you image) into the media cache before
 * the study shows, so that DimensionUtils.loadImage finds them there; then tells the listener.
 */
public class StudyPresenter {
    public interface Listener {
        void onShown();
        void onLoadFailed(String error);
    }

    /**
     * The listener runs on the main thread: onShown once every image is cached and decodes, or
     * onLoadFailed with the first failure.
     */
    public static void show(Activity activity, List<Question> questions, String imageUrl, Listener listener) {
        List<String> urls = new ArrayList<>();
        for (Question question : questions) {
            if (question.imageUrl != null && !question.imageUrl.isEmpty()) urls.add(question.imageUrl);
        }
        if (imageUrl != null && !imageUrl.isEmpty()) urls.add(imageUrl);
        // The application context keeps the background task from holding the activity.
        Context context = activity.getApplicationContext();
        TaskExecutor.execute(() -> {
            String error = null;
            for (String url : urls) {
                try {
                    // Only http(s) URLs are downloaded; anything else is read as a local file
                    // path.
                    String path = url.startsWith("http") ? DimensionUtils.download(context, url).getPath() : url;
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // Only the header is decoded, so no bitmap memory is allocated. outWidth stays
                    // -1 when the file is not an image.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, bounds);
                    if (bounds.outWidth <= 0) error = "Cannot decode image " + url;
                } catch (Exception e) {
                    error = "Cannot load image " + url + ": " + e;
                }
                // Loading stops at the first failure.
                if (error != null) break;
            }
            final String failure = error;
            // With no images the listener still gets onShown, posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure == null) listener.onShown();
                else listener.onLoadFailed(failure);
            });
        });
    }
}
