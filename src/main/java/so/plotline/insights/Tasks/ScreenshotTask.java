/*
 * Gathers the on-screen rectangles of views that carry a client element id, and saves and uploads
 * a captured screenshot together with such an element list. collectElementPositions starts from
 * the activity content view, or from a selectable dialog fragment's view. It turns each tagged,
 * sized, visible, non-overlapped view into a JSON entry with its id, owning fragment name, widget
 * flag and pixel rect, then appends any web view elements before handing the array to the
 * listener. The task itself takes a bitmap and an elements array. doInBackground crops and writes
 * the bitmap as a PNG and uploads it, and the upload response's key is saved with the page, screen
 * size, elements and orientation. onPostExecute notifies the callback and shows the status string
 * as a toast.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Network.ScreenshotApi;
import so.plotline.insights.Network.ScreenshotUploadCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * The String result is a human-readable status: the capture failed, the save failed, or the
 * capture succeeded.
 */
public class ScreenshotTask extends AsyncTask<Void, Void, String> {
    public Activity hostActivity;
    /**
     * Fixed file name under the app's files directory, so each task writes to the same path and
     * overwrites the previous PNG.
     */
    public String imagePath;
    public ScreenshotCallback listener;
    public Bitmap screenshot;
    public int screenHeight;
    public int screenWidth;
    public String pageName;
    /**
     * Stays "PORTRAIT" unless the constructor sees a landscape configuration.
     */
    public String orientation = "PORTRAIT";
    public JSONArray elements;

    /**
     * Invoked from onPostExecute whatever status doInBackground returned.
     */
    public interface ScreenshotCallback {
        void onCaptureFinished();
    }

    /**
     * Screen size, current page name and orientation are read here on the caller's thread, so the
     * saved metadata reflects the moment of construction rather than the moment of upload.
     */
    public ScreenshotTask(Activity activity, ScreenshotCallback listener, Bitmap screenshot, JSONArray elements) {
        this.hostActivity = activity;
        this.listener = listener;
        this.elements = elements;
        this.imagePath = activity.getFilesDir() + "/" + "lumcsbtjdersaxql" + ".png";
        // These dimensions are the crop bounds in doInBackground and are also sent with the
        // screenshot data.
        this.screenHeight = DimensionUtils.getScreenHeight(activity, 0);
        this.screenWidth = DimensionUtils.getScreenWidth(activity, 0);
        this.pageName = Plotline.getInstance().getCurrentPage();
        // Only landscape changes the default; every other orientation value is reported as
        // "PORTRAIT".
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = "LANDSCAPE";
        }

        this.screenshot = screenshot;
    }

    /**
     * Delivers its result only through the listener: at once when no web view is present,
     * otherwise from the web view callback after web elements are merged in.
     */
    public static void collectElementPositions(@NonNull Activity activity, PlotlineScreenshotPositionsCompleteListener plotlineScreenshotPositionsCompleteListener) {
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        DialogFragment visibleFragment = PlotlineInternal.findCurrentDialogFragment();
        DebugHelper.log("getAllElements: viewGroup Present : " + viewGroup + " Visible Fragment : " + visibleFragment);
        DebugHelper.log("getAllElements: Activity :" + activity + " className: " + activity.getLocalClassName());
        DebugHelper.log("getAllElements: visibleFragment: " + visibleFragment);
        int navBarHeightOffset = 0;
        // A selectable dialog fragment replaces the root and adds the navigation bar height to
        // each y value. A non-selectable one is cleared, so the fragment-id logic below behaves as
        // if no dialog were showing.
        if (visibleFragment != null) {
            if (DrawableUtils.isFragmentSelectable(visibleFragment)) {
                viewGroup = (ViewGroup) visibleFragment.getView();
                navBarHeightOffset = PlotlineInternal.getNavigationBarHeight(activity);
                DebugHelper.log("getAllElements: Fragment selected for screenshot :" + viewGroup);
            } else visibleFragment = null;
            DebugHelper.log("getAllElements: visibleFragment: viewGroup: " + viewGroup);
            DebugHelper.log("getAllElements: visibleFragment: navBarHeightOffset: " + navBarHeightOffset);
        }
        JSONArray array = new JSONArray();
        List<Rect> fragmentRects = new ArrayList<>();
        // Fragment rectangles are gathered once here and reused for every element's overlap check.
        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            DebugHelper.log("getAllElements: should detect overlapping fragments enabled");
            fragmentRects.addAll(DrawableUtils.getFragmentRects());
        }
        DebugHelper.log("getAllElements: fragmentRects: " + fragmentRects);
        DebugHelper.log("getAllElements: ViewGroupChildCount: " + viewGroup.getChildCount());
        // Each direct child of the root is expanded by getAllChildren, which includes the child
        // itself, so every view under the root is examined.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            //Fetching the view in the hierarchy
            View view = viewGroup.getChildAt(i);
            //Getting all the children of the view
            ArrayList<View> viewChildren = getAllChildren(view);
            DebugHelper.log("getAllElements: children : " + viewChildren);
            for (int j = 0; j < viewChildren.size(); j++) {
                //Fetching the child view
                View childView = viewChildren.get(j);
                //Fetching the client element id of the child view
                String clientElementId = DrawableUtils.getClientElementId(childView);
                DebugHelper.log("getAllElements: clientElementId: " + clientElementId);
                // Views without a client element id never produce an entry.
                if (clientElementId != null) {
                    //Fetch view position on the screen
                    int[] loc = new int[2];
                    // Window coordinates, so the x/y values are relative to this window rather
                    // than to the parent view.
                    childView.getLocationInWindow(loc);
                    JSONObject elementJson = new JSONObject();
                    try {
                        // Any id containing "plotlinefloatingbutton" is skipped entirely.
                        if (clientElementId.contains("plotlinefloatingbutton")) continue;
                        // On "NATIVE" without a selected fragment, search all fragments for the one holding this view;
                        // on "NATIVE" with a selected fragment, use that fragment's id
                        String fragmentId = "";
                        // When the framework is not "NATIVE", fragmentId stays empty. On "NATIVE"
                        // with no dialog, a match requires the found view to be this exact
                        // instance; the loop doesn't stop, so the last matching fragment wins, and
                        // no match leaves "".
                        if (Plotline.getInstance().getFramework().equals("NATIVE") && visibleFragment == null) {
                            try {
                                List<Fragment> fragments = Plotline.getInstance().getCurrentFragments();
                                for (Fragment fragment : fragments) {
                                    DebugHelper.log("getAllElements: getAllFragments: fragment: " + fragment);
                                    // A NavHostFragment is swapped for its primary navigation
                                    // fragment, which can be null; the null check below then skips
                                    // it.
                                    if (fragment instanceof NavHostFragment) {
                                        NavHostFragment navHostFragment = (NavHostFragment) fragment;
                                        DebugHelper.log("getAllElements: getAllFragments: navHostFragment: " + navHostFragment);
                                        Fragment fragmentInternal = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                                        DebugHelper.log("getAllElements: getAllFragments: fragmentInternal: " + fragmentInternal);
                                        fragment = fragmentInternal;
                                    }
                                    if (fragment != null && fragment.isVisible() && fragment.getView() != null) {
                                        if (DrawableUtils.findViewByClientElementId(activity, fragment.getView(), clientElementId) != null) {
                                            View fragmentView = DrawableUtils.findViewByClientElementId(activity, fragment.getView(), clientElementId);
                                            if (fragmentView == childView) fragmentId = fragment.getClass().getSimpleName();
                                        }
                                    }
                                    DebugHelper.log("getAllElements: getAllFragments: clientFragmentId: " + fragmentId);
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        } else {
                            if (Plotline.getInstance().getFramework().equals("NATIVE") && visibleFragment != null) {
                                fragmentId = visibleFragment.getClass().getSimpleName();
                                DebugHelper.log("getAllElements: getAllFragments: clientFragmentId2: " + fragmentId);
                            }
                        }
                        DebugHelper.log("Adding element with clientElementId:" + clientElementId + " FragmentId: " + fragmentId);

                        elementJson.put("clientElementId", clientElementId);
                        elementJson.put("clientFragmentId", fragmentId);
                        if (childView instanceof PlotlineWidget) elementJson.put("isWidget", true);
                        else elementJson.put("isWidget", false);

                        JSONObject position = new JSONObject();
                        position.put("x", loc[0]);
                        // The offset is nonzero only for a selected dialog fragment; for example,
                        // a window y of 200 with a 126 offset is stored as 326.
                        position.put("y", loc[1] + navBarHeightOffset);
                        position.put("width", childView.getWidth());
                        position.put("height", childView.getHeight());

                        // Append position to the element
                        elementJson.put("position", position);

                        DebugHelper.log("getAllElements: Element has width: " + childView.getWidth() + " height: " + childView.getHeight());
                        // The entry is already built, but continue drops it before it reaches the
                        // array, so zero-width or zero-height views are never reported.
                        if (childView.getHeight() == 0 || childView.getWidth() == 0)
                            continue;
                        DebugHelper.log("getAllElements: Element has valid height/width");
                        // The platform's visible-to-user flag is read through a pooled node info,
                        // which is recycled right after reading.
                        AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain();
                        childView.onInitializeAccessibilityNodeInfo(nodeInfo);
                        DebugHelper.log("getAllElements: nodeInfo" + nodeInfo);
                        boolean visibleToUser = nodeInfo.isVisibleToUser();
                        nodeInfo.recycle();
                        if (!visibleToUser) continue;
                        DebugHelper.log("getAllElements: nodeInfo is visible to user");

                        // Conditional check for detecting overlapping fragments
                        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
                            DebugHelper.log("[Overlapping Fragment] Is Overlapping Fragment " + clientElementId + ", " + fragmentId);
                            // Uses the owning fragment name and the precomputed rects to drop
                            // elements covered by another fragment.
                            if (DrawableUtils.isOverlappingFragment(childView, fragmentId, fragmentRects)) continue;
                        }
                        DebugHelper.log("getAllElements: Adding element");
                        array.put(elementJson);
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }

        // On this path the listener fires only when fetchWebViewElements calls back, so callers
        // must not expect the array synchronously.
        if (WebViewHelper.isWebViewPresent()) {
            WebViewHelper.fetchWebViewElements(new WebViewHelper.WebViewElementsListener() {
                @Override
                public void onElementsFound(JSONArray webviewElements) {
                    if (webviewElements != null) {
                        for (int i = 0; i < webviewElements.length(); i++) {
                            try {
                                // The web view's screen rect is recomputed for each element, and
                                // the same offset is added to every one.
                                RectF webviewPosition = DimensionUtils.getScreenRect(WebViewHelper.getInstance().webView);
                                JSONObject position = webviewElements.getJSONObject(i).getJSONObject("position");
                                // Web view element coordinates arrive in units that
                                // dpToPx turns into pixels, then they are offset by the
                                // web view's on-screen rect. For example, x=10 on a 3x screen with
                                // the web view at left 40 becomes 70.
                                position.put("x", (int) (DimensionUtils.dpToPx(position.getInt("x")) + webviewPosition.left));
                                position.put("y", (int) (DimensionUtils.dpToPx(position.getInt("y")) + webviewPosition.top));
                                position.put("width", (int) (DimensionUtils.dpToPx(position.getInt("width"))));
                                position.put("height", (int) (DimensionUtils.dpToPx(position.getInt("height"))));
                                // The entry's position is replaced with the converted one before
                                // the entry is appended to the shared native array.
                                webviewElements.getJSONObject(i).put("position", position);
                                array.put(webviewElements.getJSONObject(i));
                            } catch (JSONException e) {
                                DebugHelper.logException(e);
                            }
                        }
                    }
                    // Called even when webviewElements is null, in which case only the native
                    // entries are delivered.
                    plotlineScreenshotPositionsCompleteListener.onPositionsReady(array);
                }

                @Override
                public void onElementRect(RectF rect) {

                }

                @Override
                public void onElementsPresent(List<ElementSearchObject> elements) {

                }
            });
        } else {
            plotlineScreenshotPositionsCompleteListener.onPositionsReady(array);
        }
    }

    //Get all child views present in a view
    public static ArrayList<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            DebugHelper.log("getAllChildren: View is not instance of ViewGroup");
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            DebugHelper.log("getAllChildren: Adding view" + v);
            return viewArrayList;
        }

        // The group itself comes first, once, followed by all its descendants.
        ArrayList<View> result = new ArrayList<View>();
        result.add(v);
        DebugHelper.log("getAllChildren: Adding view " + v);

        ViewGroup vg = (ViewGroup) v;
        DebugHelper.log("getAllChildren: Source View: " + v);
        for (int i = 0; i < vg.getChildCount(); i++) {
            DebugHelper.log("getAllChildren: Iterating through children: " + i);
            View child = vg.getChildAt(i);
            ArrayList<View> viewArrayList = getAllChildren(child);
            DebugHelper.log("getAllChildren: ArrayList after adding getAllChildren" + viewArrayList);
            DebugHelper.log("getAllChildren: ArrayList Count: " + viewArrayList.size());

            result.addAll(viewArrayList);
        }
        DebugHelper.log("getAllChildren: Result: " + result);
        DebugHelper.log("getAllChildren: ResultLength: " + result.size());
        return result;
    }

    @Override
    public String doInBackground(Void... voids) {
        // A null bitmap ends the task before any file is written or upload is attempted.
        if (screenshot == null) return "Screenshot Capture Failed";

        // Crops only when the bitmap is at least the screen size in both dimensions, keeping the
        // top-left region; for example, 1080x2400 with a 1080x2280 screen keeps the top 2280 rows.
        // A smaller bitmap is saved whole.
        if (screenshot.getHeight() >= screenHeight && screenshot.getWidth() >= screenWidth) {
            screenshot = Bitmap.createBitmap(screenshot, 0, 0, screenWidth, screenHeight);
        }
        File file = new File(imagePath);
        // try-with-resources closes the stream on both paths. PNG is lossless, so the quality
        // argument of 85 has no effect on the output.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 85, stream);
            stream.flush();
        } catch (Exception e) {
            DebugHelper.logException(e);
            return "Screenshot Save Failed";
        }

        // The status returned below reflects only capture and save; the upload outcome doesn't
        // change it.
        ScreenshotApi.uploadScreenshot(pageName, imagePath, new ScreenshotUploadCallback() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    // The response's "key" ties the saved metadata to the uploaded image; a
                    // response without it is logged and no metadata is saved.
                    ScreenshotApi.saveScreenshotData(result.getString("key"), pageName, screenHeight, screenWidth, elements, orientation);
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }
        });

        return "Screenshot Capture Successful";
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // The callback runs before the toast, so a failing toast cannot prevent the caller from
        // being notified.
        listener.onCaptureFinished();
        try {
            Toast.makeText(hostActivity, result, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
