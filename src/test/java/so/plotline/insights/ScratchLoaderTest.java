package so.plotline.insights;

import static org.junit.Assert.assertEquals;

import android.view.WindowManagerGlobal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Network.ScreenshotApi;

public class ScratchLoaderTest extends SdkTestBase {
    @Test
    public void loader() throws Exception {
        launch();
        Campaign c = new Campaign(new JSONObject("{\"loaderSettings\":{\"shouldShowLoader\":true,\"loaderBackgroundColor\":\"#66000000\"}}"));
        c.campaignId = "x";
        int before = WindowManagerGlobal.getInstance().getWindowViews().size();
        final boolean[] answered = {false};
        ScreenshotApi.fetchCampaignTriggers(Arrays.asList(c), "e", null, r -> answered[0] = true);
        ShadowLooper.idleMainLooper();
        System.out.println("SCRATCH windows during: " + WindowManagerGlobal.getInstance().getWindowViews().size() + " before " + before + " answered " + answered[0]);
        waitUntil(() -> answered[0]);
        ShadowLooper.idleMainLooper();
        System.out.println("SCRATCH windows after: " + WindowManagerGlobal.getInstance().getWindowViews().size());
    }
}
