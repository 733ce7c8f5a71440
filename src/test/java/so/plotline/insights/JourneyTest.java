package so.plotline.insights;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/** example/data/basic.json without the init flows: flow-1 comes only as journey-1's next flow. */
public class JourneyTest extends SdkTestBase {
    @Override
    protected JSONObject data() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("example/data/basic.json"))));
        // With no init flows, flow-1 can only arrive through the journey's answer.
        data.getJSONObject("init").remove("flows");
        return data;
    }

    // purchase -> the JOURNEY answer loads the next flow; its trigger event then shows its step.
    @Test
    public void journeyEventLoadsFlowWhoseStepShows() throws Exception {
        launch();
        Track.trackEvent("purchase", null, activity);
        // The journey's answer loads flow-1 asynchronously.
        waitUntil(() -> Plotline.getInstance().getFlowStore().getFlow("flow-1") != null);
        assertEquals("journey-1", Plotline.getInstance().getFlowStore().getFlow("flow-1").journeyId);
        // checkout is the trigger of flow-1's step.
        Track.trackEvent("checkout", null, activity);
        waitUntil(() -> FlowTest.shown("Free delivery today") != null);
    }
}
