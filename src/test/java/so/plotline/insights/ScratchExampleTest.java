package so.plotline.insights;

import static org.junit.Assert.*;
import org.json.JSONObject;
import org.junit.Test;

public class ScratchExampleTest extends SdkTestBase {
    @Override protected JSONObject data() throws Exception {
        return new JSONObject("{\"init\":{\"studies\":[{\"studyId\":\"s1\",\"triggerEvents\":[\"e\"],\"userFilters\":[],\"dismissEvents\":[]}]}}");
    }
    @Test public void launches() throws Exception {
        launch();
        assertTrue(Plotline.getInstance().getInitialized());
        JSONObject body = waitForRequest("/init");
        assertFalse(body.has("version"));
        System.out.println("SCRATCH " + server.requests());
    }
}
