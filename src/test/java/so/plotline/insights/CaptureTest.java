/*
 * Exercises capture mode under Robolectric's native graphics. data() turns on captureMode, and
 * overlap detection when detectOverlaps is set, so launching the host adds the floating button.
 * capture() taps that button and returns the next /screenshot-data request the server records; its
 * key maps to the uploaded PNG, and its elements carry each tagged view's clientElementId,
 * clientFragmentId and position. Most tests change the host's views or fragments before capturing.
 * The last two install a hybrid host's screenshot and position callbacks, and resetHooks drops
 * them after each test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ViewPosition;

/** Capture mode: the floating button's tap uploads the screen and its tagged elements; a hybrid host's hooks. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest extends SdkTestBase {
    /**
     * Read by data(); a test sets it and calls setData before start, so the init config carries
     * it.
     */
    boolean detectOverlaps;

    @Override
    protected JSONObject data() throws Exception {
        return new JSONObject().put("init", new JSONObject().put("captureMode", true)
                .put("shouldDetectOverlappingFragments", detectOverlaps));
    }

    /** Launches the host and waits for the capture button, which init's captureMode brings. */
    void start() {
        launch();
        waitUntil(() -> activity.findViewById(R.id.plotlinefloatingbutton) != null);
    }

    /** Taps the capture button; returns the /screenshot-data body the stand-in received. */
    JSONObject capture() {
        View button = activity.findViewById(R.id.plotlinefloatingbutton);
        // Counting the earlier uploads lets get(before) pick the one this tap causes, even after
        // an earlier capture.
        int before = server.requests("/screenshot-data").size();
        // The positions sent are those of the last layout
        waitUntil(() -> !button.getRootView().isLayoutRequested());
        button.performClick();
        waitUntil(() -> server.requests("/screenshot-data").size() > before);
        return server.requests("/screenshot-data").get(before);
    }

    /** The element with that id and fragment id, or null. */
    static JSONObject element(JSONObject data, String id, String fragmentId) throws Exception {
        // A linear scan matching both ids; views outside any fragment are expected with an empty
        // fragment id.
        JSONArray elements = data.getJSONArray("elements");
        for (int i = 0; i < elements.length(); i++) {
            JSONObject e = elements.getJSONObject(i);
            if (e.getString("clientElementId").equals(id) && e.getString("clientFragmentId").equals(fragmentId)) return e;
        }
        return null;
    }

    @Test
    public void tapUploadsScreenshotAndTaggedElements() throws Exception {
        start();
        JSONObject data = capture();

        // The upload is stored by its key, and the decoded image's width must equal the width
        // field sent with it.
        byte[] png = server.screenshots.get(data.getString("key"));
        assertEquals(data.getInt("width"), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertEquals("ExampleHost", data.getString("page"));
        View buy = activity.findViewById(so.plotline.example.R.id.buy_button);
        int[] at = new int[2];
        // A position is the view's top-left corner in window coordinates plus its laid-out width
        // and height.
        buy.getLocationInWindow(at);
        JSONObject position = element(data, "buy_button", "").getJSONObject("position");
        assertEquals(at[0], position.getInt("x"));
        assertEquals(at[1], position.getInt("y"));
        assertEquals(buy.getWidth(), position.getInt("width"));
        assertEquals(buy.getHeight(), position.getInt("height"));
        assertNotNull(element(data, "title", ""));
        // The capture button itself is not reported among the elements.
        assertNull(element(data, "plotlinefloatingbutton", ""));
        // The button is shown again once the task is done
        waitUntil(() -> activity.findViewById(R.id.plotlinefloatingbutton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void zeroSizedAndHiddenViewsLeftOut() throws Exception {
        start();
        View note = activity.findViewById(so.plotline.example.R.id.note);
        // A zero-height view and an INVISIBLE view must both be absent, while title shows that the
        // capture still ran.
        note.getLayoutParams().height = 0;
        note.requestLayout();
        activity.findViewById(so.plotline.example.R.id.footer).setVisibility(View.INVISIBLE);
        JSONObject data = capture();
        assertNull(element(data, "note", ""));
        assertNull(element(data, "footer", ""));
        assertNotNull(element(data, "title", ""));
    }

    @Test
    public void taggedGroupsReportedOnce() throws Exception {
        start();
        // The host's root, which has several children, and an empty group in it
        ViewGroup root = (ViewGroup) activity.findViewById(so.plotline.example.R.id.title).getParent();
        root.setId(android.R.id.list);
        FrameLayout empty = new FrameLayout(activity);
        empty.setId(android.R.id.empty);
        root.addView(empty, new ViewGroup.LayoutParams(40, 40));
        JSONArray elements = capture().getJSONArray("elements");
        // Each group must appear exactly once, whether it holds several children or none.
        int listGroups = 0, emptyGroups = 0;
        for (int i = 0; i < elements.length(); i++) {
            String id = elements.getJSONObject(i).getString("clientElementId");
            if (id.equals("list")) listGroups++;
            if (id.equals("empty")) emptyGroups++;
        }
        assertEquals(1, listGroups);
        assertEquals(1, emptyGroups);
    }

    /**
     * A dialog holding only a button with the host's buy_button id, so its element is told apart
     * by the fragment id OfferDialog.
     */
    public static class OfferDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            Button button = new Button(inflater.getContext());
            button.setId(so.plotline.example.R.id.buy_button);
            root.addView(button);
            return root;
        }
    }

    @Test
    public void visibleDialogFragmentIsTheRoot() throws Exception {
        start();
        OfferDialog dialog = new OfferDialog();
        dialog.show(activity.getSupportFragmentManager(), "offer");
        waitUntil(() -> dialog.isVisible());
        JSONObject data = capture();
        // While the dialog is visible, its view is the capture root, so only its one button is
        // reported and not the host's views beneath.
        assertEquals(1, data.getJSONArray("elements").length());
        View buy = dialog.getView().findViewById(so.plotline.example.R.id.buy_button);
        int[] at = new int[2];
        buy.getLocationInWindow(at);
        JSONObject position = element(data, "buy_button", "OfferDialog").getJSONObject("position");
        // The reported y is the window y shifted by the navigation bar height from
        // PlotlineInternal.
        assertEquals(at[1] + PlotlineInternal.getNavigationBarHeight(activity), position.getInt("y"));
    }

    /** A full-size fragment holding one view with the given id. */
    public static class Panel extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            root.setBackgroundColor(Color.WHITE);
            TextView text = new TextView(inflater.getContext());
            // The id comes from the arguments, so the same class can tag different views.
            text.setId(getArguments().getInt("id"));
            root.addView(text);
            return root;
        }
    }

    /**
     * A subclass only so that its simple class name, which is the fragment id, differs from
     * Panel's.
     */
    public static class TopPanel extends Panel {
    }

    @Test
    public void overlappedFragmentsElementLeftOut() throws Exception {
        // The flag must be set before setData(data()), so this launch runs with overlap detection.
        detectOverlaps = true;
        setData(data());
        start();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
        Panel below = new Panel(), above = new TopPanel();
        below.setArguments(args(so.plotline.example.R.id.note));
        above.setArguments(args(so.plotline.example.R.id.footer));
        // Both panels fill the same container; above is added last, so it lies over below.
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), below).commitNow();
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), above).commitNow();
        waitUntil(() -> above.isVisible());
        JSONObject data = capture();
        // below's note is covered by above and is left out, while above's footer is still reported
        // under TopPanel.
        assertNull(element(data, "note", "Panel"));
        assertNotNull(element(data, "footer", "TopPanel"));
    }

    @After
    public void resetHooks() {
        // Drops the PlotlineInternal instance that holds the hooks set by the callback tests.
        PlotlineInternal.instance = null;
    }

    // A hybrid host's own screenshot: its bitmap is the one uploaded
    @Test
    public void hostScreenshotCallbackGivesUploadedBitmap() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The callback returns the prepared 30 by 20 red bitmap in place of a drawn screenshot.
        // The checks of width 30 and a red pixel at (29, 19) show that it was uploaded as given.
        PlotlineInternal.setScreenshotCallback((host, callback) -> callback.onBitmap(bitmap));
        start();
        byte[] png = server.screenshots.get(capture().getString("key"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(30, uploaded.getWidth());
        assertEquals(Color.RED, uploaded.getPixel(29, 19));
    }

    // A hybrid host's own positions: the tooltip shows below the place they give, not below the
    // Buy button
    @Test
    public void hostPositionCallbackPlacesTooltip() throws Exception {
        // basic.json's modal, whose button now leads to a tooltip on the Buy button
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("example/data/basic.json"))));
        JSONArray steps = data.getJSONObject("flows").getJSONObject("flow-1").getJSONArray("flowSteps");
        // A copy of the first step becomes a TOOLTIP step, tip, on buy_button at BOTTOM, triggered
        // by ExampleHost, with its first layout's text set to Tap Buy.
        JSONObject tip = new JSONObject(steps.getJSONObject(0).toString()).put("stepId", "tip").put("stepType", "TOOLTIP")
                .put("triggerEvents", new JSONArray().put("ExampleHost")).put("clientElementId", "buy_button").put("position", "BOTTOM");
        tip.getJSONObject("layout").getJSONArray("layouts").getJSONObject(0).put("value", "Tap Buy");
        // The modal's button now goes to the next step without dismissing, so tapping it leads to
        // the tooltip.
        steps.getJSONObject(0).getJSONObject("layout").getJSONArray("layouts").getJSONObject(1).getJSONObject("onAction")
                .put("action", "NEXT_STEP").put("isDismiss", false);
        steps.put(tip);
        setData(data);
        // The host's place spans y 300 to 340, so a BOTTOM tooltip should start at its bottom
        // edge, 340.
        RectF place = new RectF(100, 300, 200, 340);
        PlotlineViewPositionCallback defaultCallback = PlotlineInternal.getInstance().getViewPositionCallback();
        PlotlineInternal.setPositionCallback(new PlotlineViewPositionCallback() {
            public void getAllElements(Activity host, PlotlineScreenshotPositionsCompleteListener listener) {
                // Element listing and presence checks still go through the default callback; only
                // positions are replaced.
                defaultCallback.getAllElements(host, listener);
            }

            public void getViewPosition(Activity host, String fragmentId, String elementId, ClientElementSelector selector, PlotlineViewPositionCompleteListener listener) {
                listener.onViewReady(new ViewPosition(place, place));
            }

            // No host view is given, so the tooltip can be placed only from the reported position.
            public View getView(Activity host, String fragmentId, String elementId, ClientElementSelector selector) {
                return null;
            }

            public void areViewsPresent(Activity host, List<ElementSearchObject> objects, PlotlineViewsPresenceListener listener) {
                defaultCallback.areViewsPresent(host, objects, listener);
            }
        });
        launch();
        // checkout is the event expected to open basic.json's modal.
        Track.trackEvent("checkout", null, activity);
        waitUntil(() -> FlowTest.shown("Got it") != null);
        FlowTest.shown("Got it").performClick();
        waitUntil(() -> FlowTest.shown("Tap Buy") != null);
        int[] at = new int[2];
        FlowTest.shown("Tap Buy").getRootView().getLocationOnScreen(at);
        // The tooltip window's top equals the place's bottom, 340, not a position taken from the
        // Buy button.
        assertEquals(340, at[1]);
    }

    /**
     * Packs the view id that Panel reads in onCreateView.
     */
    static Bundle args(int id) {
        Bundle b = new Bundle();
        b.putInt("id", id);
        return b;
    }
}
