package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.CampaignState;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;
import so.plotline.insights.ViewFinder;

public class DrawableUtils {

    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    // A copy without empty keys and without null or NaN values; null stays null
    public static JSONObject sanitizeProperties(JSONObject properties) {
        if (properties == null) return null;
        JSONObject clean = new JSONObject();
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = properties.opt(key);
            if (key == null || key.isEmpty() || value == null || value == JSONObject.NULL) continue;
            // NaN is dropped here. An infinite number reaches put, which rejects it, so it is
            // logged and skipped.
            if (value instanceof Number && Double.isNaN(((Number) value).doubleValue())) continue;
            try {
                clean.put(key, value);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return clean;
    }

    // Tracks an internal event whose properties are the labels overlaid with props
    public static void logEvent(String name, JSONObject props, JSONObject labels) {
        JSONObject merged = new JSONObject();
        try {
            // labels go in first, so for a key in both, props wins.
            for (JSONObject source : new JSONObject[]{labels, props}) {
                if (source == null) continue;
                Iterator<String> keys = source.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    merged.put(key, source.get(key));
                }
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        // The event is tracked even if merging failed part way, with the keys merged so far.
        Track.trackEvent(name, merged, null);
    }

    // Ids of the campaigns shown in this session; a new Plotline instance starts a new session
    public static final Set<String> shownIds = new HashSet<>();
    public static Object shownSession;

    public static synchronized Set<String> shownIds() {
        // This is an identity check: a new Plotline instance clears the set once, on the first
        // access after it appears.
        if (shownSession != Plotline.instance) {
            shownIds.clear();
            shownSession = Plotline.instance;
        }
        return shownIds;
    }

    public static synchronized void markShown(String campaignId) {
        shownIds().add(campaignId);
    }

    // Drops the campaigns already shown in this session
    public static synchronized void filterSuppressed(List<Campaign> campaigns) {
        Iterator<Campaign> it = campaigns.iterator();
        while (it.hasNext()) {
            // The list must support Iterator.remove. The lock is held for the whole pass.
            if (shownIds().contains(it.next().campaignId)) it.remove();
        }
    }

    // Highest priority first; equal priorities keep the order as built (flows, studies, journeys)
    public static void sortByPriority(List<Campaign> campaigns) {
        // Collections.sort is stable, which is what keeps that order for equal priorities.
        Collections.sort(campaigns, (a, b) -> b.priority - a.priority);
    }

    // (api time, load time) in ms for the study being shown: the campaign-triggers request that
    // answered it (null if none did), and from CampaignState.onStudyShowing until now.
    public static Pair<Long, Long> getLoadTimings(String studyId) {
        // elapsedRealtime is monotonic. A start of 0 gives a null load time. Example: start 10000
        // and now 10450 give 450.
        long start = CampaignState.getInstance().studyShowingAt;
        return new Pair<>(CampaignState.getInstance().apiTimes.get(studyId), start > 0 ? SystemClock.elapsedRealtime() - start : null);
    }

    // radius in dp
    public static GradientDrawable createRoundedBackground(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        // Example: radius 8 at density 2 gives 16 px corners.
        drawable.setCornerRadius(DimensionUtils.dpToPx(radius));
        drawable.setColor(color);
        return drawable;
    }

    // An empty client fragment id matches any fragment
    public static boolean fragmentMatches(String clientFragmentId, String fragmentId) {
        // A null client fragment id matches as well.
        return clientFragmentId == null || clientFragmentId.isEmpty() || clientFragmentId.equals(fragmentId);
    }

    // The resource entry name of the view's id, or null when it has none
    public static String getClientElementId(View view) {
        if (view == null || view.getId() == View.NO_ID) return null;
        try {
            // Ids without a resource entry, such as generated ones, throw NotFoundException and so
            // give null.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    // Depth-first: the first view under root whose client element id is the given one
    public static View findViewByClientElementId(Activity activity, View root, String clientElementId) {
        // clientElementId must not be null, or the predicate throws on the first view visited.
        return ViewFinder.find(root, view -> clientElementId.equals(getClientElementId(view)));
    }

    public static boolean isDialogShowing(DialogFragment fragment) {
        return fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    // A dialog fragment is scanned on its own only when it shows as a dialog; otherwise its view
    // sits inside the activity content
    public static boolean isFragmentSelectable(DialogFragment fragment) {
        // The view must be a ViewGroup so that its children can be scanned.
        return fragment.getShowsDialog() && isDialogShowing(fragment) && fragment.getView() instanceof ViewGroup;
    }

    public static List<Fragment> visibleFragments() {
        List<Fragment> visible = new ArrayList<>();
        for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
            // isVisible needs the fragment added and not hidden, with its view attached and
            // visible.
            if (fragment.isVisible() && fragment.getView() != null) visible.add(fragment);
        }
        return visible;
    }

    // Screen rects of the visible fragments, in the fragment manager's order (later ones on top)
    public static List<Rect> getFragmentRects() {
        List<Rect> rects = new ArrayList<>();
        for (Fragment fragment : visibleFragments()) {
            Rect rect = new Rect();
            // round snaps each edge to the nearest whole pixel.
            DimensionUtils.getScreenRect(fragment.getView()).round(rect);
            rects.add(rect);
        }
        return rects;
    }

    // True when a fragment above the view's own fragment covers part of the view. Views outside
    // a visible top-level fragment are never counted as overlapped.
    public static boolean isOverlappingFragment(View view, String fragmentId, List<Rect> fragmentRects) {
        // fragmentRects must come from getFragmentRects over the same fragments, because index i
        // in both lists must be the same fragment.
        List<Fragment> visible = visibleFragments();
        int own = -1;
        for (int i = 0; i < visible.size(); i++) {
            // Fragments are matched by simple class name. With several of the same class, the
            // last, topmost one counts.
            if (visible.get(i).getClass().getSimpleName().equals(fragmentId)) own = i;
        }
        if (own < 0) return false;
        Rect viewRect = new Rect();
        DimensionUtils.getScreenRect(view).round(viewRect);
        // Only the fragments after own in the list lie above it.
        for (int i = own + 1; i < fragmentRects.size(); i++) {
            if (Rect.intersects(fragmentRects.get(i), viewRect)) return true;
        }
        return false;
    }
}
