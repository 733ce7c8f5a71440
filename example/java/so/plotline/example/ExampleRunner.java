/*
 * Drives the ExampleHost screen under Robolectric against a CampaignServer that serves the data
 * file, running a scripted list of steps read from system properties. run() starts the server and
 * registers media, then start() launches the host and waits until init has taken the server's
 * answer. Each step is parsed by step(), the main looper is idled, and the screen, playing audio,
 * new requests and started activities are printed. The server, the activity controller and the
 * count of printed requests are shared across steps, and restart replaces the controller by
 * calling start() again. Views are found by walking the shown window roots, top window first.
 */
package so.plotline.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import so.plotline.insights.FlowStepPresenter;
import so.plotline.insights.FlowViews.AudioPlayer;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;
import so.plotline.stubs.AndroidKeyStoreStub;
import so.plotline.stubs.CampaignServer;

/**
 * Runs ExampleHost under Robolectric against the campaign server stand-in, with the data file
 * -Dexample.data and the steps -Dexample.steps ("track:name[:{json}]", "tap:Text", "type:text",
 * "wait:ms", "restart", "png:file", "identify:ID", "logout", "locale:TAG", "token:TOKEN", ..., separated by ';'). After init and after each step it prints
 * the texts on screen and the requests the stand-in received since. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {
    /**
     * Answers the SDK's requests and records them; created once per run and stopped in run's
     * finally block.
     */
    private CampaignServer server;
    /**
     * Controller of the current host activity; restart replaces it, so steps read it anew through
     * host.get().
     */
    private ActivityController<ExampleHost> host;
    /**
     * How many of server.requests() have been printed so far, so printRequests prints each request
     * only once.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStub.install();
        // Relative paths resolve against the working directory; without the property the basic
        // data file is used.
        File data = new File(System.getProperty("example.data", "example/data/basic.json"));
        server = new CampaignServer(data).start();
        // The absolute form keeps getParentFile non-null even for a bare file name, so the media
        // files next to the data file are found.
        playMedia(data.getAbsoluteFile().getParentFile());
        // -Dexample.qualifiers (e.g. "+night", "+land") sets the device configuration
        if (System.getProperty("example.qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("example.qualifiers"));
        // Starting inside try ensures the server is stopped even when init or a step throws.
        try {
            start();
            // With no steps the split yields one empty string, which the next check skips; each
            // step is trimmed, so "tap:OK ; wait:500" gives "tap:OK" and "wait:500".
            for (String step : System.getProperty("example.steps", "").split(";")) {
                if (step.trim().isEmpty()) continue;
                System.out.println("== " + step.trim());
                step(step.trim());
                // Runs the tasks the step posted to the main thread before the screen is read.
                ShadowLooper.idleMainLooper();
                printScreen();
                printAudio();
                printRequests();
                // getNextStartedActivity removes each intent it returns, so the loop empties the
                // queue and prints every activity started by this step once.
                for (Intent started; (started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    System.out.println("  started activity: " + started.getAction() + " " + started.getDataString()
                            + (started.getComponent() == null ? "" : " " + started.getComponent().getClassName()));
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Launches a fresh host pointed at the server's url, waits up to 5 s for init, then prints the
     * studies, flows and journeys the SDK loaded.
     */
    private void start() {
        // Cleared so that the wait below cannot succeed on the instance left by an earlier start.
        Plotline.instance = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHost.class).putExtra("endpoint", server.url());
        // setup() takes the activity through create, start and resume, so ExampleHost calls
        // Plotline.init here.
        host = Robolectric.buildActivity(ExampleHost.class, intent).setup();
        // Robolectric reports an app window as not visible to the user (so no element is) until told
        host.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Done when the init data in use carries the version of the stand-in's last init answer.
        boolean done = waitFor(() -> {
            // The last /init request wins, so after a restart the version is compared with the
            // newest answer; an answer with version "2" leaves init data of version "1"
            // unfinished.
            JSONObject answer = null;
            for (CampaignServer.Request r : server.requests()) if (r.path.equals("/init")) answer = r.response;
            return answer != null && Plotline.instance != null && Plotline.getInstance().getInitialized()
                    && Plotline.getInstance().getInitData() != null
                    && answer.optJSONObject("data").optString("version").equals(Plotline.getInstance().getInitData().optString("version"));
        }, 5000);
        // Printed whether or not init finished, so a slow init still shows what had loaded by
        // then.
        Plotline p = Plotline.getInstance();
        System.out.println(done ? "init finished" : "init did not finish within 5 s");
        System.out.println("  studies:  " + p.getStudyStore().studies.keySet() + " by event " + p.getStudyStore().triggerIndex);
        System.out.println("  flows:    " + p.getFlowStore().flowsById.keySet() + " by event " + p.getFlowStore().flowIdsByTrigger);
        System.out.println("  journeys: " + p.getJourneyStore().journeysById.keySet() + " by event " + p.getJourneyStore().journeyIdsByTrigger);
        printScreen();
        printRequests();
    }

    /**
     * Splits a step at its first colon into kind and argument and runs it; unknown kinds are
     * printed, not thrown.
     */
    private void step(String step) throws Exception {
        // "track:open:{\"n\":1}" gives kind "track"; "restart" has no colon, so the whole step is
        // the kind and the argument is empty.
        String kind = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        // Strips only the one leading colon, so "track:open:{\"n\":1}" gives the argument
        // "open:{\"n\":1}".
        String arg = step.substring(kind.length()).replaceFirst("^:", "");
        switch (kind) {
            case "track": {
                // The event name ends at the first ":{"; for "open:{\"n\":1}" that is index 4, so
                // the name is "open" and the attributes parse from index 5, "{\"n\":1}"; without
                // ":{" the whole argument is the name and attributes are null.
                int json = arg.indexOf(":{");
                Track.trackEvent(json < 0 ? arg : arg.substring(0, json),
                        json < 0 ? null : new JSONObject(arg.substring(json + 1)), host.get());
                break;
            }
            case "tap": {
                // Matches trimmed text exactly, searching the top window first, so "OK" in a
                // dialog wins over "OK" in the activity beneath it.
                View view = find(v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equals(arg));
                if (view == null) {
                    System.out.println("  no view shows \"" + arg + "\"");
                    break;
                }
                // Text often sits inside a clickable row or button, so the click goes to the
                // nearest clickable ancestor; if no ancestor is clickable the text view itself is
                // clicked.
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                target = target.isClickable() ? target : view;
                // Checks the view that would be clicked, so a disabled button is reported even
                // when its label is enabled.
                if (!target.isEnabled()) System.out.println("  \"" + arg + "\" is disabled");
                else target.performClick();
                break;
            }
            case "type": {
                // A focused field in a later, higher root replaces one found earlier, so the
                // topmost focused field is typed into.
                View focused = null;
                for (View root : roots()) if (root.findFocus() instanceof EditText) focused = root.findFocus();
                // With nothing focused, the first shown EditText, top window first, is used.
                EditText field = focused != null ? (EditText) focused : (EditText) find(v -> v instanceof EditText);
                if (field == null) {
                    System.out.println("  no text field");
                    break;
                }
                field.requestFocus();
                // append adds to the field's current text rather than replacing it, so "type:ab"
                // then "type:c" leaves "abc".
                field.append(arg);
                break;
            }
            case "wait":
                // The condition never holds, so this idles and sleeps for the full time;
                // "wait:500" runs 50 slices of 10 ms.
                waitFor(() -> false, Long.parseLong(arg));
                break;
            case "restart": {
                // Kept to recognise the windows this activity opened after it has been destroyed.
                ExampleHost old = host.get();
                old.finish();
                host.pause().stop().destroy();
                // As the system does on destroy: remove the windows (dialogs, popups) it left open.
                for (View root : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) {
                    // The window list is copied first because removeView changes it while it is
                    // walked; windows of other activities stay open.
                    if (Track.findActivity(root.getContext()) == old) WindowManagerGlobal.getInstance().removeView(root, true);
                }
                // Builds a new host and waits for init again, like an app launched anew.
                start();
                break;
            }
            case "identify":
                Plotline.identify(arg);
                break;
            case "logout":
                Plotline.logout();
                break;
            case "locale":
                Plotline.setLocale(host.get(), arg);
                break;
            case "token":
                Plotline.setFcmToken(arg);
                break;
            case "png":
                // Writes every shown window into the one image at the given path.
                png(new File(arg));
                break;
            case "capture":
                // "capture" with no file gives an empty argument, so nothing is saved.
                capture(arg);
                break;
            case "push":
                // An argument starting with "{" is the payload itself; anything else is a path
                // whose file is read as UTF-8 JSON.
                push(arg.startsWith("{") ? arg : new String(java.nio.file.Files.readAllBytes(new File(arg).toPath()), "UTF-8"));
                break;
            default:
                System.out.println("  unknown step: " + step);
        }
    }

    /** Taps the capture button; prints the key and elements the stand-in got, and saves its PNG to file if given. */
    private void capture(String file) throws Exception {
        // The button exists only when capture mode attached it on resume.
        View button = host.get().findViewById(so.plotline.insights.R.id.plotlinefloatingbutton);
        if (button == null) {
            System.out.println("  no capture button (captureMode off?)");
            return;
        }
        // The request count before the tap, so the new upload is the entry at that index once the
        // count grows.
        int before = server.requests("/screenshot-data").size();
        button.performClick();
        if (!waitFor(() -> server.requests("/screenshot-data").size() > before, 5000)) {
            System.out.println("  no screenshot data within 5 s");
            return;
        }
        JSONObject data = server.requests("/screenshot-data").get(before);
        // The image is looked up by the key in the uploaded data, linking the element list to its
        // screenshot.
        byte[] png = server.screenshots.get(data.getString("key"));
        System.out.println("  uploaded " + data.getString("key") + ": " + png.length + " bytes, page " + data.getString("page")
                + ", " + data.getInt("width") + "x" + data.getInt("height") + " " + data.getString("orientation"));
        for (int i = 0; i < data.getJSONArray("elements").length(); i++) {
            JSONObject e = data.getJSONArray("elements").getJSONObject(i), p = e.getJSONObject("position");
            System.out.println("    " + e.getString("clientElementId") + " [" + e.getString("clientFragmentId") + "] x=" + p.getInt("x")
                    + " y=" + p.getInt("y") + " " + p.getInt("width") + "x" + p.getInt("height") + (e.getBoolean("isWidget") ? " widget" : ""));
        }
        // Empty when the step had no file argument.
        if (!file.isEmpty()) {
            java.nio.file.Files.write(new File(file).toPath(), png);
            System.out.println("  saved " + file);
        }
    }

    /** Hands a push payload (JSON of strings) to the SDK; prints the notifications it posted. */
    private void push(String json) throws Exception {
        JSONObject payload = new JSONObject(json);
        java.util.Map<String, String> data = new java.util.HashMap<>();
        for (java.util.Iterator<String> it = payload.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every value becomes a string: a number 5 becomes "5" and a nested object its JSON
            // text.
            data.put(key, payload.get(key).toString());
        }
        android.app.NotificationManager manager = host.get().getSystemService(android.app.NotificationManager.class);
        // Copied before the call, so only notifications added by handleMessage remain after
        // removeAll.
        List<android.app.Notification> before = new ArrayList<>(org.robolectric.Shadows.shadowOf(manager).getAllNotifications());
        boolean ours = so.plotline.insights.PlotlinePush.handleMessage(host.get(), data);
        // The ones posted by this step: Robolectric lists notifications in no fixed order
        List<android.app.Notification> posted = new ArrayList<>(org.robolectric.Shadows.shadowOf(manager).getAllNotifications());
        posted.removeAll(before);
        // When nothing was posted, a false result from handleMessage is noted as a payload the SDK
        // did not claim.
        if (posted.isEmpty()) System.out.println("  no notification shown" + (ours ? "" : " (not this SDK's payload)"));
        // A custom content's image (the drawn layout) and its size
        java.util.function.Function<android.graphics.drawable.Drawable, String> size = d -> d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
        java.util.function.Function<android.widget.RemoteViews, String> custom = views -> views == null ? "none"
                : "image " + size.apply(((android.widget.ImageView) views.apply(host.get(), null)).getDrawable());
        for (android.app.Notification n : posted) {
            System.out.println("  notification: \"" + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + "\" | \""
                    + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\" on channel " + n.getChannelId()
                    + " (" + manager.getNotificationChannel(n.getChannelId()).getName() + ")"
                    + (n.contentIntent != null ? ", tap: " + org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent().getDataString() : ""));
            System.out.println("    sub text: " + n.extras.getCharSequence(android.app.Notification.EXTRA_SUB_TEXT)
                    + ", summary: " + n.extras.getCharSequence(android.app.Notification.EXTRA_SUMMARY_TEXT) + ", priority: " + n.priority
                    + ", large icon: " + (n.getLargeIcon() == null ? "none" : size.apply(n.getLargeIcon().loadDrawable(host.get())))
                    + ", custom content: collapsed " + custom.apply(n.contentView) + ", expanded " + custom.apply(n.bigContentView));
            // Tap details come from the saved intent, so a notification without one has nothing
            // more to print.
            if (n.contentIntent == null) continue;
            android.os.Bundle extras = org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent().getExtras();
            List<String> pairs = new ArrayList<>();
            // Keys are sorted with a TreeSet so the printed extras keep one order between runs;
            // null extras print as an empty list.
            for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet())) pairs.add(key + "=" + extras.get(key));
            System.out.println("    tap extras: " + pairs);
        }
    }

    /** Lets Robolectric's media player play, as a device would, the files the stand-in serves: streamed, or from the SDK's cache. */
    private void playMedia(File dir) {
        // Each file is registered under two sources, its url on the server and the path the SDK
        // caches that url at, each with a 1000 ms duration and no preparation delay.
        for (File file : dir.listFiles()) {
            String url = server.url() + "/" + file.getName();
            for (String source : new String[]{url, DimensionUtils.cacheFile(RuntimeEnvironment.getApplication(), url).getPath()})
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private void printAudio() {
        // Prints only while the flow step's player is actually playing, with its url and whether
        // it loops.
        AudioPlayer audio = FlowStepPresenter.audioPlayer;
        if (audio != null && audio.player != null && audio.player.isPlaying())
            System.out.println("  audio playing: " + audio.audioUrl + (audio.player.isLooping() ? " (looping)" : ""));
    }

    /** Idles the main looper and sleeps in 10 ms slices until done or ms have passed. */
    private static boolean waitFor(BooleanSupplier done, long ms) {
        // ms bounds looper time and real time together: 5000 gives up to 500 rounds, and a ms of 0
        // or less returns false without idling.
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Checked after each slice, so even a condition already true costs one 10 ms slice.
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the time ran out with the condition still false.
        return false;
    }

    /** The windows' root views, bottom first (activity, then dialogs and popups). */
    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Hidden windows are dropped, so neither lookups nor printing see them.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) if (root.isShown()) roots.add(root);
        return roots;
    }

    /**
     * Lets a lambda test each view during the search.
     */
    private interface Match {
        boolean test(View v);
    }

    /** The first shown view that matches, searching the top window first. */
    private static View find(Match match) {
        List<View> roots = roots();
        // Walked from the end of the list, which is the topmost window.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth first, parent before children and children in index order; a hidden view hides its
     * whole subtree.
     */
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

    /**
     * Collects the texts of a shown subtree in drawing order: an empty field with hint "Email"
     * gives "[(hint: Email)]", a label "Save" gives "\"Save\"", and empty labels are skipped.
     */
    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        // EditText is a TextView too, so it is checked first to print it bracketed.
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
            // Roots without window layout params get type 0, which matches none of the kinds and
            // prints as "window".
            int type = root.getLayoutParams() instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) root.getLayoutParams()).type : 0;
            // Base application windows are activities, application windows are dialogs, and the
            // sub-window range holds popups.
            String kind = type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "activity" : type == WindowManager.LayoutParams.TYPE_APPLICATION ? "dialog"
                    : type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? "popup" : "window";
            System.out.println("    " + kind + ": " + String.join(" | ", texts));
        }
    }

    private void printRequests() {
        List<CampaignServer.Request> all = server.requests();
        // "none new" when every request has already been printed.
        System.out.println("  requests:" + (printed == all.size() ? " none new" : ""));
        for (; printed < all.size(); printed++) {
            CampaignServer.Request r = all.get(printed);
            System.out.println("    " + r.path + " [user " + r.userId + (r.locale != null ? ", locale " + r.locale : "") + "] " + shorten(r.body));
            // Requests the server has not answered have a null response and print no answer line.
            if (r.response != null) System.out.println("      answered " + shorten(r.response));
        }
    }

    private static String shorten(Object o) {
        String s = String.valueOf(o);
        // Keeps long bodies to one readable line: a 400 character body prints its first 300
        // characters followed by "...".
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    /** Draws every window, bottom first, at its place on screen into one PNG. */
    private void png(File file) throws Exception {
        // The bitmap has the display's full pixel size, so any part of a window beyond it is cut
        // off.
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots()) {
            // Placed as the window manager would: by the window's gravity and x, y on the screen.
            Rect at = new Rect();
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                // A dimming window darkens what was drawn before it: dimAmount 0.6 draws black at
                // alpha 153 over the lower windows.
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                // A 800x400 dialog with centre gravity and x, y of 0 on a 1080x1920 screen lands
                // at left 140, top 760; roots without window params stay at 0, 0.
                Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, dm.widthPixels, dm.heightPixels), lp.x, lp.y, at);
            }
            // save and restore keep each window's translation from moving the next one.
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        // Creates missing directories so a path like out/screen.png can be written.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file + " (" + dm.widthPixels + "x" + dm.heightPixels + ")");
    }
}
