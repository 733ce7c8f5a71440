/*
 * Checks that EncryptedPrefs keeps a string value and its notification ids after its cached
 * instance is dropped and the file is read again. AndroidKeyStoreStub.install() runs first so that
 * encryption works under Robolectric.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.Database.EncryptedPrefs;
import so.plotline.stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPrefsTest {

    @Test
    public void valueAndNotificationIdsSurviveReopening() {
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the cache first makes this test open the prefs file itself.
        EncryptedPrefs.prefs = null;

        EncryptedPrefs.putPref(context, "userId", "u-42");
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 17; i++) {
            EncryptedPrefs.addNotificationId(context, "n" + i);
            // Seventeen ids are added, but only n3 to n17 are expected, newest first: the list
            // keeps the 15 most recent.
            if (i > 2) expected.add(0, "n" + i);
        }

        // Drop the cached instance so the values are read back and decrypted from the file.
        EncryptedPrefs.prefs = null;
        assertEquals("u-42", EncryptedPrefs.getPref(context, "userId", ""));
        assertEquals(expected, EncryptedPrefs.getNotificationIds(context));
        // A missing key returns the caller's default.
        assertEquals("none", EncryptedPrefs.getPref(context, "missing", "none"));
    }
}
