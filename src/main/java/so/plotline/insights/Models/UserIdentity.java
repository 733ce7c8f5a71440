package so.plotline.insights.Models;

import android.content.Context;

import so.plotline.insights.Database.EncryptedPrefs;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;

/**
 * Holds the user id, device id and token. Empty strings stand for "not set", never null.
 */
public class UserIdentity {
    public String userId;
    public String deviceId;
    public String fcmToken;

    public UserIdentity() {
        this.userId = "";
        this.deviceId = "";
        this.fcmToken = "";
    }

    public String getUserId() {
        return this.userId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    // Returns the current user id if it's not empty else falls back on device id
    public String getUserOrDeviceId() {
        if (!this.getUserId().isEmpty()) {
            return this.getUserId();
        }

        return this.getDeviceId();
    }

    public boolean matchesIdentity(String id) {
        return id != null && (id.equals(userId) || id.equals(deviceId));
    }

    public void resetDeviceId(Context context) {
        // Generate a new, random device id
        deviceId = Utils.randomString(12);
        EncryptedPrefs.putPref(context, "deviceId", deviceId);
    }

    public void loadIdentity(Context context) {
        identify(context, "");
    }

    /**
     * An empty newUserId means only reload the stored identity. Switching from one stored user to
     * a different one issues a fresh device id, but logging in from an anonymous state keeps the
     * current device id.
     */
    public void identify(Context context, String newUserId) {
        String oldUserId = EncryptedPrefs.getPref(context, "userId", "");

        // If new user ID is empty, this is just the client loading the store data, use old
        // user ID
        if (newUserId.isEmpty()) {
            userId = oldUserId;
        } else {
            userId = newUserId;
            EncryptedPrefs.putPref(context, "userId", userId);

            // A different user was stored before, so the device id is regenerated
            if (!oldUserId.isEmpty() && !oldUserId.equals(userId)) {
                resetDeviceId(context);
            }
        }

        // The device id is read after a possible reset, so a newly generated id is picked up here.
        deviceId = EncryptedPrefs.getPref(context, "deviceId", "");
        if (deviceId.isEmpty()) {
            resetDeviceId(context);
        }

        // Apply stored locale data
        String locale = EncryptedPrefs.getPref(context, "locale", "");
        if (!locale.isEmpty()) {
            Plotline.setLocale(context, locale);
        }
    }

    public void pushFcmToken(Context context) {
        String storedFcmToken = EncryptedPrefs.getPref(context, "fcmToken", "");

        // Push the FCM token if the stored token is blank or different
        if (!fcmToken.isEmpty() && (storedFcmToken.isEmpty() || !storedFcmToken.equals(fcmToken))) {
            PlotlinePush.setFcmToken(context, fcmToken);
        }
    }

    public void clearIdentity(Context context) {
        userId = "";
        EncryptedPrefs.putPref(context, "userId", "");

        deviceId = "";
        EncryptedPrefs.putPref(context, "deviceId", "");
    }
}
