package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.Database.WidgetDataLoader;
import so.plotline.insights.Database.WidgetUpdate;
import so.plotline.insights.Tasks.TaskExecutor;

public class WidgetTest extends SdkTestBase {
    static JSONObject step(String id, String text) throws Exception {
        return new JSONObject("{\"stepType\": \"WIDGET\", \"triggerEvents\": [], \"clientElementId\": \"\", \"delay\": 0,"
                + " \"dismissAfter\": 0, \"showBackdrop\": false, \"backdropColor\": \"#000000\", \"showCloseButton\": false,"
                + " \"closeButtonColor\": \"#000000\", \"position\": \"TOP\", \"transitionIn\": \"NONE\", \"transitionOut\": \"NONE\","
                + " \"arrowHeight\": 0, \"arrowWidth\": 0, \"showAnimation\": false}")
                .put("stepId", id).put("layout", text(text));
    }

    static JSONObject text(String value) throws Exception {
        return new JSONObject().put("layoutType", "TEXT").put("value", value);
    }

    static JSONObject widget(String id, JSONObject step) throws Exception {
        return new JSONObject().put("widgetId", id).put("step", step);
    }

    static JSONObject story(String id, boolean eligible, String... slides) throws Exception {
        JSONArray slideList = new JSONArray();
        for (String s : slides) {
            slideList.put(new JSONObject().put("slideId", s).put("duration", 1).put("slideType", "IMAGE")
                    .put("backgroundUrl", "").put("overlayLayout", text(s)).put("slideBackgroundColor", "#303F9F"));
        }
        // Needs a "purchase" event that never happens
        JSONArray filters = new JSONArray(eligible ? "[]"
                : "[{\"type\": \"EVENT\", \"key\": \"purchase\", \"aggregate\": \"COUNT\", \"relation\": \"GREATER_THAN\", \"value\": \"0\"}]");
        return new JSONObject().put("storyId", id).put("thumbnailImg", "").put("storyTitle", id)
                .put("userFilters", filters).put("slidesData", slideList);
    }

    static JSONArray group(String elementId, JSONObject... widgets) throws Exception {
        return new JSONArray().put(new JSONObject().put("clientElementId", elementId).put("widgets", new JSONArray(widgets)));
    }

    @Override
    protected JSONObject data() throws Exception {
        JSONObject news = story("News", true, "First slide", "Second slide");
        news.getJSONArray("slidesData").getJSONObject(0).put("overlayLayout", new JSONObject().put("layoutType", "CONTAINER")
                .put("layouts", new JSONArray().put(text("First slide")).put(new JSONObject("{\"layoutType\": \"BUTTON\", \"value\": \"Shop\","
                        + " \"onAction\": {\"action\": \"OPEN_DEEPLINK\", \"effect\": \"\", \"target\": \"shop://coats/wool\", \"platform\": \"ANDROID\"}}"))));
        JSONObject stories = widget("stories-1", null).put("storyGroup", new JSONObject().put("isEnabled", true)
                .put("stories", new JSONArray().put(story("Hidden", false, "Never")).put(news)));
        JSONArray widgets = group("banner_widget", widget("banner-1", step("banner-step", "Summer sale")));
        widgets.put(group("story_widget", stories).get(0));
        return new JSONObject().put("init", new JSONObject().put("widgets", widgets));
    }

    /** The host's layout again (not yet shown), once init has stored the widgets. */
    View hostLayout() {
        launch();
        waitUntil(() -> Plotline.getInstance().getDb().widgetDataDao().getByClientElementId("story_widget") != null);
        return LayoutInflater.from(activity).inflate(so.plotline.example.R.layout.example_host, null);
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void hostWidgetShowsStoredWidgetReportsSizeAndRefreshes() throws Exception {
        View layout = hostLayout();
        PlotlineWidget banner = layout.findViewById(so.plotline.example.R.id.banner_widget);
        int[] size = new int[2];
        banner.listener = (w, h) -> {
            size[0] = w;
            size[1] = h;
        };
        activity.setContentView(layout);
        waitUntil(() -> size[1] > 0);
        assertTrue(size[0] > 0);
        assertEquals("[Summer sale]", texts(banner.widgetView, new ArrayList<>()).toString());
        JSONObject show = waitForRequest("/flow-step-response");
        assertEquals("banner-1", show.getString("flowId"));
        assertEquals("show", show.getString("response"));

        // A metric event's answer replaces this element's widgets and refreshes it on screen
        new WidgetUpdate(group("banner_widget", widget("banner-2", step("banner-step-2", "Last day"))), true, true).run();
        waitUntil(() -> texts(banner.widgetView, new ArrayList<>()).contains("Last day"));
        assertTrue(Plotline.getInstance().getDb().widgetDataDao().getByClientElementId("story_widget") != null);
    }

    @Test
    public void hostWidgetSkipsFailedExpiredAndInactiveWidgets() throws Exception {
        JSONObject broken = step("s-failed", "Failed");
        broken.getJSONObject("layout").put("layoutType", "UNKNOWN");
        setData(new JSONObject().put("init", new JSONObject().put("widgets", group("banner_widget", widget("w-failed", broken),
                widget("w-old", step("s-old", "Old")).put("ttl", 1), widget("w-inactive", null).put("isActive", false),
                widget("w-ok", step("s-ok", "Ok"))))));
        launch();
        // The screen's widget, loaded again once init stored the widgets, meets the step whose view
        // cannot be built: marked failed, so a later load skips it
        waitUntil(() -> WidgetDataLoader.failedSteps.containsKey("s-failed"));
        View layout = LayoutInflater.from(activity).inflate(so.plotline.example.R.layout.example_host, null);
        PlotlineWidget banner = layout.findViewById(so.plotline.example.R.id.banner_widget);
        activity.setContentView(layout);
        waitUntil(() -> banner.widgetView != null);
        assertEquals("[Ok]", texts(banner.widgetView, new ArrayList<>()).toString());
        assertEquals("w-inactive", waitForRequest("/widget-record").getString("widgetId"));

        // Another load records the inactive widget no more: done once its requests are sent
        View shown = banner.widgetView;
        banner.load();
        waitUntil(() -> banner.widgetView != shown && ((ThreadPoolExecutor) TaskExecutor.executor).getActiveCount() == 0);
        assertEquals(1, server.requests("/widget-record").size());
    }

    @Test
    public void storyRowDropsIneligibleStorySlidesAdvanceAndButtonsAct() throws Exception {
        View layout = hostLayout();
        activity.setContentView(layout);
        PlotlineWidget stories = layout.findViewById(so.plotline.example.R.id.story_widget);
        waitUntil(() -> stories.widgetView != null);
        List<String> titles = texts(stories.widgetView, new ArrayList<>());
        assertEquals("[News]", titles.toString());

        ((View) findText(stories.widgetView, "News").getParent()).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        View root = viewer.getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(root, new ArrayList<>()).contains("First slide"));
        // The slide's button sends its click response and opens its deep link
        findText(root, "Shop").performClick();
        JSONObject[] click = new JSONObject[1];
        // (the banner's "show" response comes too)
        waitUntil(() -> (click[0] = server.requests("/flow-step-response").stream()
                .filter(r -> r.optString("flowId").equals("stories-1")).findFirst().orElse(null)) != null);
        assertEquals("First slide click shop://coats/wool",
                String.join(" ", click[0].optString("stepId"), click[0].optString("response"), click[0].optString("value")));
        assertEquals("shop://coats/wool", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(texts(root, new ArrayList<>()).contains("Second slide"));
        assertFalse(texts(root, new ArrayList<>()).contains("First slide"));
        // A tap on the last slide closes the story
        ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(viewer.isShowing());
    }

    static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
