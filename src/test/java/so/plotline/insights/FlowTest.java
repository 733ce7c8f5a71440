/*
 * Drives one three-step flow from flow.json (a modal, then a tooltip on buy_button, then a
 * spotlight) through the example host and checks what shows on screen and what reaches the
 * campaign server. data() keeps the parsed JSON in two fields, and flow is a child object of data.
 * Tests edit steps through step() or button() and then call trigger(), which writes data to the
 * server file, launches the host and tracks open_offer. Any edit has to come before trigger(). The
 * helpers search every window for a shown text, tap it, and read step responses and debug events
 * back from the server's recorded requests.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.ModalView.FlowModalDialog;

/** Flows from example/data/flow.json: a modal step whose button leads to a tooltip on buy_button, then a spotlight on note. */
public class FlowTest extends SdkTestBase {
    JSONObject data, flow;

    @Override
    protected JSONObject data() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("example/data/flow.json"))));
        // getJSONObject throws if either key is missing, so a malformed data file fails setup
        // rather than a later assertion.
        flow = data.getJSONObject("flows").getJSONObject("flow-offer");
        return data;
    }

    /** The stand-in serves the font beside the data file; the media player plays its audio, as a device would. */
    @Before
    public void serveMedia() throws Exception {
        // JUnit runs the base class's @Before first, so dataFile and server already exist here;
        // the font is put next to the data file under the same name, and REPLACE_EXISTING lets a
        // copy left by an earlier test be overwritten.
        Files.copy(Paths.get("example/data/arvo.ttf"), dataFile.toPath().resolveSibling("arvo.ttf"), StandardCopyOption.REPLACE_EXISTING).toFile().deleteOnExit();
        // Robolectric's media player only prepares data sources it has been given info for; this
        // one lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/chime.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Returns the live step object, so a put on it changes what trigger() later writes.
     */
    JSONObject step(int i) throws Exception {
        return flow.getJSONArray("flowSteps").getJSONObject(i);
    }

    /**
     * Treats the last entry of the step's layouts as the button and returns its onAction, which a
     * test can rewrite in place.
     */
    JSONObject button(int step) throws Exception {
        JSONArray layouts = step(step).getJSONObject("layout").getJSONArray("layouts");
        return layouts.getJSONObject(layouts.length() - 1).getJSONObject("onAction");
    }

    /** Saves the edited steps, launches the host and tracks the flow's trigger event. */
    void trigger() throws Exception {
        setData(data);
        launch();
        // Tracking before the flow store knows flow-offer would find no flow to start.
        waitUntil(() -> Plotline.getInstance().getFlowStore().flowsById.containsKey("flow-offer"));
        Track.trackEvent("open_offer", null, activity);
    }

    /** The shown TextView with this text in any window (activity, dialog, popup), or null. */
    static TextView shown(String text) {
        // Covers each root view Android knows of, so dialogs and popups are searched as well as
        // the activity.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            TextView found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first match in child order; it stops at a view that is
     * not shown, since none of that view's children can be shown either.
     */
    static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        // The instanceof check in the condition makes a plain view loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    void tap(String text) {
        // The text may only appear after the looper runs, so the lookup is done again once it
        // exists.
        waitUntil(() -> shown(text) != null);
        shown(text).performClick();
    }

    /** "response/actionId/value" of each step response, as "stepId:..." in order. */
    List<String> responses() {
        List<String> out = new ArrayList<>();
        for (JSONObject r : server.requests("/flow-step-response"))
            out.add(r.optString("stepId") + ":" + r.optString("response") + "/" + r.optString("actionId") + "/" + r.optString("value") + (r.optBoolean("isLast") ? "/last" : ""));
        return out;
    }

    /**
     * Matches on the code of any /debug-event request received so far, not only the most recent
     * one.
     */
    void waitForDebug(String code) {
        waitUntil(() -> server.requests("/debug-event").stream().anyMatch(r -> r.optString("code").equals(code)));
    }

    @Test
    public void eventShowsModalThenItsButtonShowsTooltipAtElement() throws Exception {
        trigger();
        waitUntil(() -> shown("A gift for you") != null);
        assertTrue(Plotline.getInstance().getStudyShown());
        tap("Show me");
        waitUntil(() -> shown("Tap Buy to use it") != null);
        // The modal must be gone once the tooltip shows.
        assertNull(shown("A gift for you"));

        // Below the button, as the step's position says
        int[] button = new int[2], tooltip = new int[2];
        View buy = activity.findViewById(so.plotline.example.R.id.buy_button);
        buy.getLocationOnScreen(button);
        shown("Tap Buy to use it").getLocationOnScreen(tooltip);
        // The tooltip's top must not be above the button's bottom: with the button at y 400 and 48
        // high, the tooltip needs y of 448 or more.
        assertTrue(tooltip[1] >= button[1] + buy.getHeight());

        tap("Got it");
        tap("Done");
        // One show and one click for each of the three steps.
        waitUntil(() -> responses().size() == 6);
        assertEquals(List.of("offer-modal:show//", "offer-modal:click/NEXT_STEP/", "buy-tooltip:show//", "buy-tooltip:click/NEXT_STEP/",
                "note-spotlight:show///last", "note-spotlight:click/DISMISS//last"), responses());
        // No step is current once the last one is dismissed, and the shown flag is cleared again.
        assertNull(Plotline.getInstance().getFlowStore().currentStep());
        assertTrue(!Plotline.getInstance().getStudyShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStepShownPlaysItsAudioInItsFont() throws Exception {
        trigger();
        waitUntil(() -> shown("A gift for you") != null);
        // Reads the player that the presenter keeps in a static field for the step that is
        // showing.
        MediaPlayer player = FlowStepPresenter.audioPlayer.player;
        assertTrue(player != null && player.isPlaying());
        // The title measures as the served font does, not as the default one
        Paint title = shown("A gift for you").getPaint(), font = new Paint(title);
        font.setTypeface(Typeface.createFromFile("example/data/arvo.ttf"));
        // The title's paint must measure the text to within 0.01 of a paint that uses the same
        // font file.
        assertEquals(font.measureText("A gift for you"), title.measureText("A gift for you"), 0.01);
        // Leaving the step releases its player
        tap("Show me");
        waitUntil(() -> shown("Tap Buy to use it") != null);
        // Robolectric puts a released player in the END state, so this proves the player was
        // released when the step was left.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void modalWebViewTakesTouchesInItsOwnCoordinates() throws Exception {
        // A background colour that is not hex, with a corner radius, still shows the modal
        JSONObject layout = step(0).getJSONObject("layout");
        // "none" is not a hex colour; the test expects the modal to show anyway.
        layout.getJSONObject("styles").put("bgColor", "none");
        // JSONArray.put(index, value) replaces entry 1, so the step's second layout becomes a web
        // view.
        layout.getJSONArray("layouts").put(1, new JSONObject().put("layoutType", "WEBVIEW").put("value", "about:blank"));
        trigger();
        waitUntil(() -> shown("A gift for you") != null);
        FlowModalDialog dialog = FlowStepPresenter.dialog;
        List<float[]> touches = new ArrayList<>();
        // List.add returns true, so the listener also reports each event as handled.
        dialog.webView.setOnTouchListener((v, e) -> touches.add(new float[] {e.getX(), e.getY()}));
        // Robolectric gives the WebView no size, so its place on screen is the one a device records
        waitUntil(() -> dialog.webBounds != null);
        // Overwrites the bounds the dialog recorded; the web view's left edge is now at 30 and its
        // top at 60.
        dialog.webBounds = new RectF(30, 60, 230, 160);

        // Raw coordinates on screen; the event's own relative to the dialog's window
        int[] window = new int[2];
        dialog.getWindow().getDecorView().getLocationOnScreen(window);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 35, 67, 0);
        // offsetLocation moves only the event's own x and y and leaves the raw values alone, so
        // the raw point stays at 35, 67 while x and y become relative to the dialog window.
        down.offsetLocation(-window[0], -window[1]);
        dialog.dispatchTouchEvent(down);
        // The expected point is the raw one less the bounds' corner: 35 - 30 = 5 and 67 - 60 = 7,
        // within 0.5.
        assertEquals(5, touches.get(0)[0], 0.5);
        assertEquals(7, touches.get(0)[1], 0.5);
    }

    @Test
    public void stepWaitsForItsTriggerAndItsPage() throws Exception {
        // The first step now waits for later_event, so the open_offer sent by trigger() must not
        // show it.
        step(0).put("triggerEvents", new JSONArray().put("later_event"));
        // OtherPage is not the host's page, so the tooltip step can become current but must not be
        // shown.
        step(1).put("triggerEvents", new JSONArray().put("OtherPage"));
        trigger();
        waitForDebug("PL_E_TRIGGER_EVENT_MISMATCH");
        assertNull(shown("A gift for you"));

        Track.trackEvent("later_event", null, activity);
        tap("Show me");
        waitForDebug("PL_E_PAGE_NOT_IN_STEP_TRIGGERS");
        assertNull(shown("Tap Buy to use it"));
        // The flow stays on the tooltip step and does not end.
        assertEquals("buy-tooltip", Plotline.getInstance().getFlowStore().currentStep().stepId);
    }

    @Test
    public void pushPermissionStepIsSkippedWhenNotificationsAreOn() throws Exception {
        // The test expects a step with this effect to be skipped when notifications are already
        // allowed, so the flow goes on to the tooltip.
        step(0).put("hasRequestPushPermissionEffect", true);
        trigger();
        waitForDebug("PL_I_PUSH_PERMISSION_ALREADY_ACTIVE");
        waitUntil(() -> shown("Tap Buy to use it") != null);
        assertNull(shown("A gift for you"));
    }

    @Test
    public void goToStepSkipsTheStepsBetween() throws Exception {
        JSONArray steps = flow.getJSONArray("flowSteps");
        // The copy of the modal gets its own id and no trigger events.
        JSONObject middle = new JSONObject(step(0).toString()).put("stepId", "middle").put("triggerEvents", new JSONArray());
        // Entry 1 is moved to index 2 before index 1 is overwritten, so the order becomes modal,
        // middle, tooltip.
        steps.put(2, steps.get(1)).put(1, middle);
        button(0).put("action", "GO_TO_STEP").put("target", "buy-tooltip");
        trigger();
        tap("Show me");
        waitUntil(() -> shown("Tap Buy to use it") != null);
        // The click response carries the target step's id as its value.
        assertEquals("offer-modal:click/GO_TO_STEP/buy-tooltip", responses().get(1));
        assertNull(shown("A gift for you"));
    }

    @Test
    public void dismissEventClosesTheStepAndTheFlow() throws Exception {
        trigger();
        waitUntil(() -> shown("A gift for you") != null);
        // The test expects close_offer to dismiss the step that is showing.
        Track.trackEvent("close_offer", null, activity);
        waitUntil(() -> shown("A gift for you") == null);
        // The show response and then the dismiss response.
        waitUntil(() -> responses().size() == 2);
        assertEquals("offer-modal:dismiss//", responses().get(1));
        assertNull(Plotline.getInstance().getFlowStore().currentStep());
    }

    @Test
    public void elementOutsideTheMarginFilterIsNotShown() throws Exception {
        // 5000 dp kept clear at the top: no element on the screen qualifies
        step(1).put("marginFilter", new JSONArray("[5000, 0, 0, 0]"));
        trigger();
        tap("Show me");
        waitForDebug("PL_E_ELEMENT_NOT_VISIBLE");
        assertNull(shown("Tap Buy to use it"));
        // The flow stays on the tooltip step, and no campaign counts as shown.
        assertEquals("buy-tooltip", Plotline.getInstance().getFlowStore().currentStep().stepId);
        assertTrue(!Plotline.getInstance().getStudyShown());
    }
}
