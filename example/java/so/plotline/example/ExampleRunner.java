package so.plotline.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import so.plotline.insights.Plotline;
import so.plotline.insights.Track;
import so.plotline.stubs.AndroidKeyStoreStub;
import so.plotline.stubs.CampaignServer;

/**
 * Runs ExampleHost under Robolectric against the campaign server stand-in, with the data file
 * -Dexample.data and the steps -Dexample.steps ("track:name[:{json}]", "tap:Text", "type:text",
 * "wait:ms", "restart", "png:file", separated by ';'). After init and after each step it prints
 * the texts on screen and the requests the stand-in received since. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {
    private CampaignServer server;
    private ActivityController<ExampleHost> host;
    private int printed;

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStub.install();
        server = new CampaignServer(new File(System.getProperty("example.data", "example/data/basic.json"))).start();
        try {
            start();
            for (String step : System.getProperty("example.steps", "").split(";")) {
                if (step.trim().isEmpty()) continue;
                System.out.println("== " + step.trim());
                step(step.trim());
                ShadowLooper.idleMainLooper();
                printScreen();
                printRequests();
            }
        } finally {
            server.stop();
        }
    }

    private void start() {
        Plotline.instance = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHost.class).putExtra("endpoint", server.url());
        host = Robolectric.buildActivity(ExampleHost.class, intent).setup();
        // Done when the init data in use carries the version of the stand-in's last init answer.
        boolean done = waitFor(() -> {
            List<CampaignServer.Request> inits = new ArrayList<>();
            for (CampaignServer.Request r : server.requests()) if (r.path.equals("/init")) inits.add(r);
            JSONObject answer = inits.isEmpty() ? null : inits.get(inits.size() - 1).response;
            return answer != null && Plotline.instance != null && Plotline.getInstance().getInitialized()
                    && Plotline.getInstance().getInitData() != null
                    && answer.optJSONObject("data").optString("version").equals(Plotline.getInstance().getInitData().optString("version"));
        }, 5000);
        Plotline p = Plotline.getInstance();
        System.out.println(done ? "init finished" : "init did not finish within 5 s");
        System.out.println("  studies:  " + p.getStudyStore().studies.keySet() + " by event " + p.getStudyStore().triggerIndex);
        System.out.println("  flows:    " + p.getFlowStore().flowsById.keySet() + " by event " + p.getFlowStore().flowIdsByTrigger);
        System.out.println("  journeys: " + p.getJourneyStore().journeysById.keySet() + " by event " + p.getJourneyStore().journeyIdsByTrigger);
        printScreen();
        printRequests();
    }

    private void step(String step) throws Exception {
        String kind = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(kind.length()).replaceFirst("^:", "");
        switch (kind) {
            case "track": {
                int json = arg.indexOf(":{");
                Track.trackEvent(json < 0 ? arg : arg.substring(0, json),
                        json < 0 ? null : new JSONObject(arg.substring(json + 1)), host.get());
                break;
            }
            case "tap": {
                View view = find(v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equals(arg));
                if (view == null) {
                    System.out.println("  no view shows \"" + arg + "\"");
                    break;
                }
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                (target.isClickable() ? target : view).performClick();
                break;
            }
            case "type": {
                View focused = null;
                for (View root : roots()) if (root.findFocus() instanceof EditText) focused = root.findFocus();
                EditText field = focused != null ? (EditText) focused : (EditText) find(v -> v instanceof EditText);
                if (field == null) {
                    System.out.println("  no text field");
                    break;
                }
                field.requestFocus();
                field.append(arg);
                break;
            }
            case "wait":
                waitFor(() -> false, Long.parseLong(arg));
                break;
            case "restart":
                host.get().finish();
                host.pause().stop().destroy();
                start();
                break;
            case "png":
                png(new File(arg));
                break;
            default:
                System.out.println("  unknown step: " + step);
        }
    }

    /** Idles the main looper and sleeps in 10 ms slices until done or ms have passed. */
    private static boolean waitFor(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** The windows' root views, bottom first (activity, then dialogs and popups). */
    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) if (root.isShown()) roots.add(root);
        return roots;
    }

    private interface Match {
        boolean test(View v);
    }

    /** The first shown view that matches, searching the top window first. */
    private static View find(Match match) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, Match match) {
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.add("[" + field.getText() + (field.getText().length() == 0 && field.getHint() != null ? "(hint: " + field.getHint() + ")" : "") + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add("\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void printScreen() {
        System.out.println("  screen:");
        for (View root : roots()) {
            List<String> texts = new ArrayList<>();
            texts(root, texts);
            Object title = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle() : "";
            System.out.println("    " + root.getClass().getSimpleName() + " " + title + ": " + String.join(" | ", texts));
        }
    }

    private void printRequests() {
        List<CampaignServer.Request> all = server.requests();
        System.out.println("  requests:" + (printed == all.size() ? " none new" : ""));
        for (; printed < all.size(); printed++) {
            CampaignServer.Request r = all.get(printed);
            System.out.println("    " + r.path + " " + shorten(r.body));
            if (r.response != null) System.out.println("      answered " + shorten(r.response));
        }
    }

    private static String shorten(Object o) {
        String s = String.valueOf(o);
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    /** Draws every window, bottom first, at its place on screen into one PNG. */
    private void png(File file) throws Exception {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots()) {
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file + " (" + dm.widthPixels + "x" + dm.heightPixels + ")");
    }
}
