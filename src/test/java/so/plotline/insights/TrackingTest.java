package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Condition;
import so.plotline.insights.Models.StudyModel;

public class TrackingTest extends SdkTestBase {
    static JSONObject leaf(String key, String relation, String value) throws Exception {
        return new JSONObject().put("type", "EVENT").put("key", key).put("aggregate", "COUNT").put("relation", relation).put("value", value);
    }

    static JSONObject study(String id, int priority, String trigger, JSONObject... filters) throws Exception {
        return new JSONObject().put("studyId", id).put("priority", priority).put("triggerEvents", new JSONArray().put(trigger))
                .put("userFilters", new JSONArray(Arrays.asList(filters))).put("dismissEvents", new JSONArray());
    }

    @Override
    protected JSONObject data() throws Exception {
        JSONObject bigPurchase = new JSONObject().put("name", "big_purchase").put("conditions", new JSONArray()
                .put(new JSONObject().put("key", "amount").put("relation", "GREATER_THAN").put("value", "100"))
                .put(new JSONObject().put("key", "currency").put("relation", "EQUALS").put("value", "EUR"))
                .put(new JSONObject().put("type", "OPERATOR").put("operator", "AND")));
        return new JSONObject().put("init", new JSONObject()
                .put("studies", new JSONArray()
                        .put(study("s-big", 1, "big_purchase", leaf("signup", "GREATER_THAN_OR_EQUAL", "1")))
                        .put(study("s-loyal", 2, "big_purchase", leaf("purchase", "GREATER_THAN_OR_EQUAL", "3"))))
                .put("compositeEvents", new JSONObject().put("purchase", new JSONArray().put(bigPurchase))));
    }

    static int count(String name) {
        return Plotline.getInstance().getDb().eventDao().count(name, 0);
    }

    static List<String> sentIds(JSONObject trigger) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray campaigns = trigger.getJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++) ids.add(campaigns.getJSONObject(i).getString("campaignId"));
        return ids;
    }

    // signup, then purchase {amount: 120, currency: USD} -> no big_purchase (amount > 100 AND
    // currency EUR); purchase in EUR -> big_purchase matched and recorded; the eligible study is
    // sent for triggering, the one needing 3 purchases is dropped.
    @Test
    public void trackEventSendsEligibleCampaignsToTrigger() throws Exception {
        launch();
        Track.trackEvent("signup", null, activity);
        waitUntil(() -> count("signup") == 1);
        Track.trackEvent("purchase", new JSONObject().put("amount", 120).put("currency", "USD"), activity);
        waitUntil(() -> count("purchase") == 1);
        assertEquals(0, count("big_purchase"));
        Track.trackEvent("purchase", new JSONObject().put("amount", 120).put("currency", "EUR"), activity);
        JSONObject trigger = waitForRequest("/campaign-triggers");
        assertEquals("purchase", trigger.getString("eventName"));
        assertEquals("EUR", trigger.getJSONObject("properties").getString("currency"));
        assertEquals(Arrays.asList("s-big"), sentIds(trigger));
        assertEquals("STUDY", trigger.getJSONArray("campaigns").getJSONObject(0).getString("campaignType"));
        waitUntil(() -> count("big_purchase") == 1);
    }

    @Test
    public void eventCountsOnlyWithinTimeRangeAndAfterRefEvent() throws Exception {
        launch();
        long now = System.currentTimeMillis();
        Plotline.getInstance().getDb().eventDao().insert("open", now - 2 * 3600_000L);
        Plotline.getInstance().getDb().eventDao().insert("open", now - 60_000L);
        JSONObject inLastHour = leaf("open", "EQUALS", "1").put("timerange", 3600_000L);
        assertTrue(EligibilityTask.isEligible(Condition.parseConditions(new JSONArray().put(inLastHour))));
        assertFalse(EligibilityTask.isEligible(Condition.parseConditions(new JSONArray().put(leaf("open", "EQUALS", "1")))));
        Plotline.getInstance().getDb().eventDao().insert("checkout", now - 30_000L);
        JSONObject afterCheckout = leaf("open", "GREATER_THAN", "0").put("refevent", "checkout");
        assertFalse(EligibilityTask.isEligible(Condition.parseConditions(new JSONArray().put(afterCheckout))));
    }

    // Over the session limit only shouldIgnoreFreqCap campaigns go on; they go in priority order.
    @Test
    public void sessionLimitKeepsFreqCapBypassInPriorityOrder() throws Exception {
        launch();
        Plotline.getInstance().sessionCampaignLimit = 1;
        List<Campaign> campaigns = new ArrayList<>();
        for (int p : new int[]{1, 5, 3, 4}) {
            StudyModel s = new StudyModel(study("p" + p, p, "x"));
            s.shouldIgnoreFreqCap = p != 4;
            campaigns.add(s);
        }
        Track.triggerCampaigns(new ArrayList<>(campaigns), "x", new HashSet<>(Arrays.asList("x")), null, activity, false);
        assertEquals(Arrays.asList("p5", "p4", "p3", "p1"), sentIds(waitForRequest("/campaign-triggers")));
        Plotline.getInstance().incrementSessionCount();
        Track.triggerCampaigns(new ArrayList<>(campaigns), "x", new HashSet<>(Arrays.asList("x")), null, activity, false);
        waitUntil(() -> server.requests("/campaign-triggers").size() == 2);
        assertEquals(Arrays.asList("p5", "p3", "p1"), sentIds(waitForRequest("/campaign-triggers")));
    }

    // A count filter sees the occurrence that triggers it and none after it: the k-th small order,
    // tracked at once after the others, sends only the study that needs exactly k orders (the
    // stand-in has no study content, so it answers NONE and none shows).
    @Test
    public void countFilterSeesTheTriggeringOccurrence() throws Exception {
        JSONObject small = new JSONObject().put("name", "small").put("conditions", new JSONArray()
                .put(new JSONObject().put("key", "total").put("relation", "LESS_THAN_OR_EQUAL").put("value", "500")));
        JSONArray studies = new JSONArray();
        Set<List<String>> expected = new HashSet<>();
        for (int k = 1; k <= 4; k++) {
            studies.put(study("s" + k, 1, "small", leaf("order", "EQUALS", String.valueOf(k))));
            expected.add(Arrays.asList("s" + k));
        }
        setData(new JSONObject().put("init", new JSONObject().put("studies", studies)
                .put("compositeEvents", new JSONObject().put("order", new JSONArray().put(small)))));
        launch();
        for (int i = 0; i < 4; i++) Track.trackEvent("order", new JSONObject().put("total", 20), activity);
        waitUntil(() -> server.requests("/campaign-triggers").size() == 4);
        Set<List<String>> sent = new HashSet<>();
        for (JSONObject trigger : server.requests("/campaign-triggers")) sent.add(sentIds(trigger));
        assertEquals(expected, sent);
    }
}
