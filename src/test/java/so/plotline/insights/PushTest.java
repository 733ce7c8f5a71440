/*
 * Checks how PlotlinePush handles message data maps and how the push token is sent. payload()
 * builds a fresh map of string fields for each call, so a test can change its own copy.
 * handleMessage is called with that map, and the tests then check the notifications that
 * Robolectric's NotificationManager has recorded as posted. Ids that were shown are kept in
 * EncryptedPrefs, so a repeated id is not shown again. Compressed layouts are drawn into the
 * notification's custom views. setFcmToken sends a token only when it differs from the stored one.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import so.plotline.insights.Database.EncryptedPrefs;

/** Push: payloads handed in by the host become notifications; the token goes to the server once. */
public class PushTest extends SdkTestBase {
    /**
     * Robolectric's application context, which the tests share with PlotlinePush.
     */
    Context context = RuntimeEnvironment.getApplication();
    NotificationManager manager = context.getSystemService(NotificationManager.class);

    /**
     * Every value is a string, as in a push message's data; layout and collapsedLayout hold empty
     * JSON objects.
     */
    static Map<String, String> payload(String id) {
        Map<String, String> data = new HashMap<>();
        data.put("isPlotline", "true");
        data.put("notificationId", id);
        data.put("title", "Your offer");
        data.put("message", "20% off today");
        data.put("channelId", "offers");
        data.put("channelName", "Offers");
        data.put("deepLink", "example://offer/7");
        data.put("smallIconBackgroundColour", "#FF0000");
        data.put("layout", "{}");
        data.put("collapsedLayout", "{}");
        // In milliseconds, read back by getTimeoutAfter.
        data.put("timeoutAfter", "60000");
        return data;
    }

    List<Notification> posted() {
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void payloadPostsNotification() {
        // Without layouts, the fields after them are still read
        Map<String, String> data = payload("n-1");
        data.remove("layout");
        data.remove("collapsedLayout");
        // Returns true when the message is for this SDK and has been handled.
        assertTrue(PlotlinePush.handleMessage(context, data));

        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("Your offer", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20% off today", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("offers", n.getChannelId());
        assertEquals("Offers", manager.getNotificationChannel("offers").getName());
        // #FF0000 is full red, so it must equal Color.RED.
        assertEquals(Color.RED, n.color);
        assertEquals(60000, n.getTimeoutAfter());
        // Tapping opens the deep link through an ACTION_VIEW intent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("example://offer/7", tap.getDataString());
        // The id is stored so a repeat can be recognised.
        assertTrue(EncryptedPrefs.getNotificationIds(context).contains("n-1"));
    }

    @Test
    public void repeatedIdShowsNothing() {
        PlotlinePush.handleMessage(context, payload("n-1"));
        // The repeat still counts as handled, yet posts nothing more.
        assertTrue(PlotlinePush.handleMessage(context, payload("n-1")));
        assertEquals(1, posted().size());
    }

    @Test
    public void payloadNotOursShowsNothing() {
        Map<String, String> other = payload("n-1");
        other.put("isPlotline", "false");
        // Both "false" and a missing isPlotline are refused.
        assertFalse(PlotlinePush.handleMessage(context, other));
        other.remove("isPlotline");
        assertFalse(PlotlinePush.handleMessage(context, other));
        assertEquals(0, posted().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void payloadPartsShowInNotification() throws Exception {
        Map<String, String> data = payload("n-2");
        data.put("isLayoutCompressed", "true");
        // The expanded layout is gzip and the collapsed one zlib-deflated, so the test expects
        // both formats to be read.
        data.put("layoutCompressed", compress("{\"layoutType\": \"TEXT\", \"value\": \"Big\", \"styles\": {\"bgColor\": \"#0000FF\"}}", true));
        data.put("collapsedLayoutCompressed", compress("{\"layoutType\": \"TEXT\", \"value\": \"Small\", \"styles\": {\"bgColor\": \"#FF0000\"}}", false));
        data.put("subtitle", "Winter");
        data.put("summary", "3 colours");
        // A file: URL, so the icon loads without a network.
        data.put("iconImage", "file:example/data/offer.png");
        data.put("androidNotificationPriority", "HIGH");
        data.put("customData", "{\"coupon\": \"WOOL10\"}");
        data.put("isSticky", "true");
        PlotlinePush.handleMessage(context, data);

        Notification n = posted().get(0);
        assertEquals("Winter", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("3 colours", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals("WOOL10", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("coupon"));
        // isSticky is expected to make the notification ongoing.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Each layout drawn into its custom content
        assertEquals(Color.RED, drawn(n.contentView).getPixel(1, 1));
        assertEquals(Color.BLUE, drawn(n.bigContentView).getPixel(1, 1));
    }

    Bitmap drawn(RemoteViews views) {
        // Inflates the remote views and expects the root to be an ImageView that holds the drawn
        // layout as a bitmap.
        return ((BitmapDrawable) ((ImageView) views.apply(context, null)).getDrawable()).getBitmap();
    }

    static String compress(String text, boolean gzip) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the rest of the compressed data, such as
        // the gzip trailer, before the bytes are read.
        try (java.io.OutputStream out = gzip ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes("UTF-8"));
        }
        // NO_WRAP keeps the text on one line, with no line breaks.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void disableAfterLogoutShowsNothingLoggedOut() {
        launch();
        Map<String, String> data = payload("n-3");
        data.put("disableAfterLogout", "true");
        PlotlinePush.handleMessage(context, data);
        Plotline.logout();
        data.put("notificationId", "n-4");
        PlotlinePush.handleMessage(context, data);
        // Only the message received while logged in is shown; the second one, under a new id, is
        // refused after logout.
        assertEquals(1, posted().size());
    }

    @Test
    public void tokenSentOnlyWhenChanged() throws Exception {
        launch();
        Plotline.setFcmToken("token-1");
        assertEquals("token-1", waitForRequest("/push-token").getString("token"));
        // The repeated token has to be compared with a stored one, so the test waits until token-1
        // is saved.
        waitUntil(() -> EncryptedPrefs.getPref(context, "fcmToken", "").equals("token-1"));
        Plotline.setFcmToken("token-1");
        Plotline.setFcmToken("token-2");
        waitUntil(() -> EncryptedPrefs.getPref(context, "fcmToken", "").equals("token-2"));
        // The repeated token-1 sends nothing, so only two requests reach the server.
        assertEquals(2, server.requests("/push-token").size());
        assertEquals("token-2", server.requests("/push-token").get(1).optString("token"));
    }
}
