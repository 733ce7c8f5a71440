package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import so.plotline.insights.FlowViews.PlotlineInternal;

/** Capture mode: the floating button's tap uploads the screen and its tagged elements. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest extends SdkTestBase {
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
        int before = server.requests("/screenshot-data").size();
        waitUntil(() -> true);
        button.performClick();
        waitUntil(() -> server.requests("/screenshot-data").size() > before);
        return server.requests("/screenshot-data").get(before);
    }

    /** The element with that id and fragment id, or null. */
    static JSONObject element(JSONObject data, String id, String fragmentId) throws Exception {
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

        byte[] png = server.screenshots.get(data.getString("key"));
        assertEquals(data.getInt("width"), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertEquals("ExampleHost", data.getString("page"));
        View buy = activity.findViewById(R.id.buy_button);
        int[] at = new int[2];
        buy.getLocationInWindow(at);
        JSONObject position = element(data, "buy_button", "").getJSONObject("position");
        assertEquals(at[0], position.getInt("x"));
        assertEquals(at[1], position.getInt("y"));
        assertEquals(buy.getWidth(), position.getInt("width"));
        assertEquals(buy.getHeight(), position.getInt("height"));
        assertNotNull(element(data, "title", ""));
        assertNull(element(data, "plotlinefloatingbutton", ""));
        // The button is shown again once the task is done
        waitUntil(() -> activity.findViewById(R.id.plotlinefloatingbutton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void zeroSizedAndHiddenViewsLeftOut() throws Exception {
        start();
        View note = activity.findViewById(R.id.note);
        note.getLayoutParams().height = 0;
        note.requestLayout();
        activity.findViewById(R.id.footer).setVisibility(View.INVISIBLE);
        JSONObject data = capture();
        assertNull(element(data, "note", ""));
        assertNull(element(data, "footer", ""));
        assertNotNull(element(data, "title", ""));
    }

    public static class OfferDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            Button button = new Button(inflater.getContext());
            button.setId(R.id.buy_button);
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
        assertEquals(1, data.getJSONArray("elements").length());
        View buy = dialog.getView().findViewById(R.id.buy_button);
        int[] at = new int[2];
        buy.getLocationInWindow(at);
        JSONObject position = element(data, "buy_button", "OfferDialog").getJSONObject("position");
        assertEquals(at[1] + PlotlineInternal.getNavigationBarHeight(activity), position.getInt("y"));
    }

    /** A full-size fragment holding one view with the given id. */
    public static class Panel extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            root.setBackgroundColor(Color.WHITE);
            TextView text = new TextView(inflater.getContext());
            text.setId(getArguments().getInt("id"));
            root.addView(text);
            return root;
        }
    }

    public static class TopPanel extends Panel {
    }

    @Test
    public void overlappedFragmentsElementLeftOut() throws Exception {
        detectOverlaps = true;
        setData(data());
        start();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
        Panel below = new Panel(), above = new TopPanel();
        below.setArguments(args(R.id.note));
        above.setArguments(args(R.id.footer));
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), below).commitNow();
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), above).commitNow();
        waitUntil(() -> above.isVisible());
        JSONObject data = capture();
        assertNull(element(data, "note", "Panel"));
        assertNotNull(element(data, "footer", "TopPanel"));
    }

    static Bundle args(int id) {
        Bundle b = new Bundle();
        b.putInt("id", id);
        return b;
    }
}
