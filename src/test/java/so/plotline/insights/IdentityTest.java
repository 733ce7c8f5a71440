/*
 * Checks that the user id, locale and device id go out on requests to the campaign server. With
 * shouldRegisterAttributesEvents on, every new event name produces a request carrying that event
 * name. sent() tracks an event and returns the first such request. The test then reads userId and
 * locale from that request after each change of identity or locale.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import so.plotline.stubs.CampaignServer;

public class IdentityTest extends SdkTestBase {
    @Override
    protected JSONObject data() throws Exception {
        return new JSONObject().put("init", new JSONObject().put("shouldRegisterAttributesEvents", true));
    }

    /** Tracks a new event; returns the /event-attributes request that registers it. */
    private CampaignServer.Request sent(String event) {
        Track.trackEvent(event, null, activity);
        // The wait comes first because requests are sent in the background; the first request with
        // this event name is returned.
        waitUntil(() -> server.requests().stream().anyMatch(r -> r.body.optString("eventName").equals(event)));
        return server.requests().stream().filter(r -> r.body.optString("eventName").equals(event)).findFirst().get();
    }

    @Test
    public void requestsCarryTheUserLocaleAndNewDeviceId() {
        launch();
        CampaignServer.Request first = sent("e1");
        assertEquals("example-user", first.userId);
        // No locale is sent until setLocale is called.
        assertNull(first.locale);

        Plotline.setLocale(activity, "fr");
        assertEquals("fr", sent("e2").locale);
        Plotline.identify("u2");
        assertEquals("u2", sent("e3").userId);

        String deviceId = Plotline.getInstance().getIdentity().getDeviceId();
        Plotline.logout();
        String after = sent("e4").userId;
        // After logout the user id changes and equals the new device id.
        assertNotEquals(deviceId, after);
        assertEquals(Plotline.getInstance().getIdentity().getDeviceId(), after);
    }
}
