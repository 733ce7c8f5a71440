package so.plotline.insights;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import so.plotline.insights.Database.EncryptedPrefs;
import so.plotline.insights.Helpers.DebugHelper;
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
     * disableAfterLogout) and returns true. The image is fetched in line, so call it off the main
     * thread (as onMessageReceived is).
     */
    public static boolean handleMessage(Context context, Map<String, String> data) {
        PlotlineNotification n = new PlotlineNotification(new JSONObject(data));
        if (!n.isPlotline) return false;
        if (EncryptedPrefs.getNotificationIds(context).contains(n.notificationId)) return true;
        if (n.disableAfterLogout && EncryptedPrefs.getPref(context, "userId", "").isEmpty()) return true;
        try {
            String channelId = n.channelId.isEmpty() ? "plotline" : n.channelId;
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
            if (!n.smallIconBackgroundColour.isEmpty()) builder.setColor(Color.parseColor(n.smallIconBackgroundColour));
            if (n.timeoutAfter > 0) builder.setTimeoutAfter(n.timeoutAfter);
            if (!n.image.isEmpty()) {
                try (InputStream in = new URL(n.image).openStream()) {
                    Bitmap image = BitmapFactory.decodeStream(in);
                    builder.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            // A tap opens the deep link, or else the app
            Intent tap = n.deepLink.isEmpty() ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(n.deepLink));
            if (tap != null) {
                tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.setContentIntent(PendingIntent.getActivity(context, n.notificationId.hashCode(), tap,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            NotificationManagerCompat.from(context).notify(n.notificationId.hashCode(), builder.build());
            EncryptedPrefs.addNotificationId(context, n.notificationId);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return true;
    }
}
