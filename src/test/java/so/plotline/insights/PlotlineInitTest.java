package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import so.plotline.example.ExampleHost;
import so.plotline.insights.Database.InitData;
import so.plotline.insights.Database.InitDataDao;
import so.plotline.stubs.CampaignServer;

public class PlotlineInitTest extends SdkTestBase {
    static JSONObject campaign(String idKey, String id) throws Exception {
        // Every campaign fires on "buy" and has no user filters or dismiss events.
        return new JSONObject().put(idKey, id).put("triggerEvents", new JSONArray().put("buy"))
                .put("userFilters", new JSONArray()).put("dismissEvents", new JSONArray());
    }

    static JSONObject initData(String studyId) throws Exception {
        // The flow targets buy_button, an element on the host's screen.
        return new JSONObject()
                .put("studies", new JSONArray().put(campaign("studyId", studyId)))
                .put("flows", new JSONArray().put(campaign("flowId", "f1").put("flowType", "DEFAULT").put("clientElementId", "buy_button")))
                .put("journeys", new JSONArray().put(campaign("journeyId", "j1")))
                .put("shouldRegisterAttributesEvents", true);
    }

    @Override
    protected JSONObject data() throws Exception {
        return new JSONObject().put("init", initData("s1"));
    }

    @Test
    public void initLoadsStoresAndMarksInitialized() {
        launch();
        Plotline p = Plotline.getInstance();
        assertNotNull(p.getStudyStore().studies.get("s1"));
        assertNotNull(p.getFlowStore().getFlow("f1"));
        assertNotNull(p.getJourneyStore().journeysById.get("j1"));
        assertEquals("ExampleHost", p.getCurrentPage());
        assertTrue(server.requests("/init").get(0).has("deviceInfo"));
    }

    @Test
    public void secondStartAppliesPatch() throws Exception {
        launch();
        // The version stored from the first init is sent back on the next start.
        String version = Plotline.getInstance().getInitData().getString("version");
        setData(new JSONObject().put("init", initData("s2")));
        // A fresh instance with the same database makes the next launch a second start with cached
        // data.
        Plotline.instance = null;
        launch();

        assertEquals(version, server.requests("/init").get(1).getString("version"));
        JSONObject last = lastInitAnswer();
        assertTrue(last.has("patchString"));
        Plotline p = Plotline.getInstance();
        assertNotNull(p.getStudyStore().studies.get("s2"));
        // The patch replaces study s1 with s2.
        assertFalse(p.getStudyStore().studies.containsKey("s1"));
        assertEquals(last.getString("version"), p.getInitData().getString("version"));
    }

    JSONObject lastInitAnswer() throws Exception {
        CampaignServer.Request last = null;
        // Answers come from the latest /init request.
        for (CampaignServer.Request r : server.requests()) if (r.path.equals("/init")) last = r;
        return last.response.getJSONObject("data");
    }

    // The cached copy lacks the studies that the server's patch (from its version) changes: the
    // patch fails, and the start goes on with the cached data, which stays stored.
    @Test
    public void failingPatchKeepsCachedData() throws Exception {
        launch();
        InitDataDao dao = Plotline.getInstance().getDb().initDataDao();
        InitData cached = dao.get();
        JSONObject edited = new JSONObject(cached.data);
        // With studies removed, the cached copy no longer matches the version the server patches
        // from.
        edited.remove("studies");
        cached.data = edited.toString();
        dao.insert(cached);
        setData(new JSONObject().put("init", initData("s2")));
        Plotline.instance = null;
        launch();

        assertTrue(lastInitAnswer().has("patchString"));
        Plotline p = Plotline.getInstance();
        // Flows from the cache still load, and studies stay empty as cached.
        assertNotNull(p.getFlowStore().getFlow("f1"));
        assertTrue(p.getStudyStore().studies.isEmpty());
        assertEquals(cached.data, p.getDb().initDataDao().get().data);
    }

    @Test
    public void serverDownUsesCachedData() {
        launch();
        Plotline.instance = null;
        // An endpoint where the request fails, so init falls back to the data cached by the first
        // launch.
        Robolectric.buildActivity(ExampleHost.class, hostIntent().putExtra("endpoint", "http://127.0.0.1:1")).setup();
        waitUntil(() -> Plotline.getInstance().getInitialized());
        assertNotNull(Plotline.getInstance().getStudyStore().studies.get("s1"));
    }

    @Test
    public void eventTrackedBeforeInitIsReplayed() throws Exception {
        // Tracked with no activity and before any launch; the event is held until init ends.
        Track.trackEvent("early", new JSONObject().put("plan", "pro"), null);
        assertFalse(Plotline.getInstance().getInitialized());
        launch();
        waitUntil(() -> server.requests("/event-attributes").stream().anyMatch(b -> b.optString("eventName").equals("early")));
    }

    // Within its initCacheTTL (ms) the cached data is used without /init, and its campaigns trigger.
    @Test
    public void startWithinCacheTtlAsksNoInit() throws Exception {
        // 3600_000 ms is one hour, so an immediate restart is within it.
        setData(new JSONObject().put("init", initData("s1").put("initCacheTTL", 3600_000L)));
        launch();
        Plotline.instance = null;
        launch();
        Track.trackEvent("buy", null, activity);
        assertTrue(waitForRequest("/campaign-triggers").toString().contains("\"s1\""));
        // Only the first launch asked for /init.
        assertEquals(1, server.requests("/init").size());
    }
}
