package so.plotline.insights;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import so.plotline.insights.Database.EncryptedPrefs;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.PlotlineNotification;
import so.plotline.insights.Network.ApiCallback;
import so.plotline.insights.Network.ApiClient;

/** The push token, and the notifications the server sends through the host's messaging service. */
public class PlotlinePush {
    /** Sends the token to the server (which gets the user or device id too); stores it once sent. */
    public static void setFcmToken(Context context, String token) {
        try {
            ApiClient.post("/push-token", new JSONObject().put("token", token), new ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    // Stored only after the server accepts it; on failure nothing is kept.
                    EncryptedPrefs.putPref(context, "fcmToken", token);
                }

                @Override
                public void onFailure() {
                    DebugHelper.log("Push token not sent");
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The data of a push message, as the host's messaging service receives it. Returns false when
     * it is not Plotline's; else shows it (unless shown before, or logged out and
     * disableAfterLogout) and returns true. The images are fetched in line, so call it off the main
     * thread (as onMessageReceived is). The layouts become the expanded and collapsed custom
     * content, customData the tap intent's extras (as strings).
     */
    public static boolean handleMessage(Context context, Map<String, String> data) {
        PlotlineNotification n = new PlotlineNotification(new JSONObject(data));
        if (!n.isPlotline) return false;
        // An id shown before returns true, since the message is handled, but does not notify a
        // second time.
        if (EncryptedPrefs.getNotificationIds(context).contains(n.notificationId)) return true;
        // An empty stored userId means logged out.
        if (n.disableAfterLogout && EncryptedPrefs.getPref(context, "userId", "").isEmpty()) return true;
        try {
            String channelId = n.channelId.isEmpty() ? "plotline" : n.channelId;
            // Channels exist from API 26 (O); creating one with an existing id again does not
            // fail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        n.channelName.isEmpty() ? channelId : n.channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(n.channelDescription);
                context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.plotline_ic_notification)
                    .setContentTitle(n.title)
                    .setContentText(n.message)
                    .setOngoing(n.isSticky)
                    .setAutoCancel(!n.isSticky);
            // parseColor throws on a bad colour string, which skips the whole notification through
            // the catch.
            if (!n.smallIconBackgroundColour.isEmpty()) builder.setColor(Color.parseColor(n.smallIconBackgroundColour));
            // In milliseconds; 0 or less sets no timeout.
            if (n.timeoutAfter > 0) builder.setTimeoutAfter(n.timeoutAfter);
            if (!n.subtitle.isEmpty()) builder.setSubText(n.subtitle);
            builder.setPriority(priority(n.androidNotificationPriority));
            Bitmap image = n.image.isEmpty() ? null : bitmap(n.image);
            // Without its own icon image, the big picture also serves as the large icon.
            Bitmap icon = n.iconImage.isEmpty() ? image : bitmap(n.iconImage);
            if (icon != null) builder.setLargeIcon(icon);
            if (image != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(image);
                if (!n.summary.isEmpty()) style.setSummaryText(n.summary);
                builder.setStyle(style);
            } else if (!n.summary.isEmpty()) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(n.message).setSummaryText(n.summary));
            }
            if (n.collapsedLayout.isValid) builder.setCustomContentView(remoteViews(context, n.collapsedLayout));
            if (n.layout.isValid) builder.setCustomBigContentView(remoteViews(context, n.layout));
            // A tap opens the deep link, or else the app
            Intent tap = n.deepLink.isEmpty() ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(n.deepLink));
            if (tap != null) {
                tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Values go in as strings; optString turns numbers and booleans into text.
                for (Iterator<String> keys = n.customData.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    tap.putExtra(key, n.customData.optString(key));
                }
                // The id's hashCode is both the request code and the notify id, so each
                // notification keeps its own PendingIntent and a repeat of the same id replaces
                // it. FLAG_IMMUTABLE is required from API 31.
                builder.setContentIntent(PendingIntent.getActivity(context, n.notificationId.hashCode(), tap,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            NotificationManagerCompat.from(context).notify(n.notificationId.hashCode(), builder.build());
            // Recorded only after notify, so a throw before this point lets the same id show
            // later.
            EncryptedPrefs.addNotificationId(context, n.notificationId);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // true even when building failed, because the message was Plotline's.
        return true;
    }

    /** The image at url (fetched in line), or null when it cannot be read. */
    static Bitmap bitmap(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /** androidNotificationPriority ("MIN", "LOW", "HIGH", "MAX"; else default) as a notification priority. */
    static int priority(String name) {
        // Locale.ROOT, so the upper-casing does not depend on the device language (e.g. the
        // Turkish dotted i).
        switch (name.toUpperCase(Locale.ROOT)) {
            case "MIN": return NotificationCompat.PRIORITY_MIN;
            case "LOW": return NotificationCompat.PRIORITY_LOW;
            case "HIGH": return NotificationCompat.PRIORITY_HIGH;
            case "MAX": return NotificationCompat.PRIORITY_MAX;
            default: return NotificationCompat.PRIORITY_DEFAULT;
        }
    }

    /** The layout built as flow steps build it, drawn at the screen's width into the custom content's image. */
    static RemoteViews remoteViews(Context context, Layout layout) {
        View view = FlowViewFactory.buildLayoutView(context, layout, new FlowStep(), null, false);
        // A layout that builds no view gives null, and the builder gets no custom view from it.
        if (view == null) return null;
        // In a LinearLayout, so that the layout's margins count
        LinearLayout frame = new LinearLayout(context);
        frame.addView(view);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Exact screen width and an unbounded height, so the height is just what the content
        // needs.
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        frame.layout(0, 0, width, frame.getMeasuredHeight());
        // At least 1 px high, because createBitmap throws on a zero height.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, frame.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(bitmap));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.plotline_notification_layout);
        views.setImageViewBitmap(R.id.plotline_notification_image, bitmap);
        return views;
    }
}
