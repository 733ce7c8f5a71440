/*
 * Default implementations for finding on-screen elements and taking screenshots, held by a lazily
 * created singleton whose two callback fields can be replaced through the static setters. An
 * element is looked up in this order: a native view through ViewFinder, then Compose regions
 * recorded per (page, element id), then an asynchronous search inside an active WebView. Results
 * come back through listeners, sometimes at once and sometimes later on the UI thread. Screenshots
 * use PixelCopy from API 26, switching to a showing dialog's window when there is one, and the
 * view drawing cache on older devices.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FragmentRegion;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;
import so.plotline.insights.ViewFinder;

public class PlotlineInternal {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static PlotlineInternal instance;

    public static PlotlineInternal getInstance() {
        if (instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }
    
    /**
     * Reads the platform's navigation_bar_height dimension and converts pixels to dp by dividing
     * by density. For example, 126 px at density 3.0 gives 42. The int cast truncates, and 0 is
     * returned when the resource does not exist.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return (int)(resources.getDimensionPixelSize(resourceId) / resources.getDisplayMetrics().density);
        }
        return 0;
    }

    /**
     * Depth-first search. A visible fragment with a view is returned if it is itself a
     * DialogFragment. Otherwise its children are searched in order and the first match wins.
     * Hidden fragments and fragments without a view are skipped together with their children.
     */
    public static DialogFragment findDialogFragment(Fragment fragment) {
        if (fragment != null && fragment.isVisible() && fragment.getView() != null) {
            if (fragment instanceof DialogFragment) return (DialogFragment) fragment;
            else if (fragment.getChildFragmentManager() == null) return null;

            List<Fragment> children = fragment.getChildFragmentManager().getFragments();
            for (Fragment child : children) {
                DialogFragment res = findDialogFragment(child);
                if (res != null) return res;
            }
        }
        return null;
    }

    public static DialogFragment findCurrentDialogFragment() {
        try {
            // Dialog lookup applies only to the NATIVE framework. Any other or missing framework,
            // and any exception, give null.
            if (Plotline.getInstance().getFramework() == null || !Plotline.getInstance().getFramework().equals("NATIVE"))
                return null;
            for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                DialogFragment res = findDialogFragment(fragment);
                // The instanceof test also rejects a dialog fragment whose view is null.
                if (res != null && res.getView() instanceof ViewGroup) return res;
            }
            return null;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
            return null;
        }
    }
    
    public static void setPositionCallback(PlotlineViewPositionCallback callback) {
        PlotlineInternal.getInstance().setViewPositionCallback(callback);
    }
    
    public static void setScreenshotCallback(PlotlineScreenshotCallback callback) {
        PlotlineInternal.getInstance().replaceScreenshotCallback(callback);
    }
    
    /**
     * Default position callback. setPositionCallback can swap it for another implementation.
     */
    public PlotlineViewPositionCallback viewPositionCallback = new PlotlineViewPositionCallback() {
        @Override
        public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
            // Native element positions are collected first, and then Compose regions for the
            // current page that lie inside the screen are appended. The listener is called exactly
            // once, even if the Compose step throws, with whatever was appended before the
            // failure.
            ScreenshotTask.collectElementPositions(activity, elementPositions -> {
                try {
                    Map<Pair<String, String>, FragmentRegion> composeCoordinates = Plotline.getInstance().getComposeCoordinates();
                    
                    for (Pair<String, String> key : composeCoordinates.keySet()) {
                        FragmentRegion region = composeCoordinates.get(key);
                        // In each key, first is the page name and second is the client element id.
                        if (region != null && key.first.equals(Plotline.getInstance().getCurrentPage())) {
                            if (!DimensionUtils.isInsideScreen(activity, region.bounds, null))
                                continue;

                            JSONObject elementJson = new JSONObject();
                            elementJson.put("clientElementId", key.second);
                            elementJson.put("clientFragmentId", region.fragmentId);
                            elementJson.put("isWidget", Plotline.getInstance().getComposeWidgets().contains(key.second));
                            
                            JSONObject position = new JSONObject();
                            // Float bounds are truncated to whole pixels.
                            position.put("x", (int) region.bounds.left);
                            position.put("y", (int) region.bounds.top);
                            position.put("width", (int) region.bounds.width());
                            position.put("height", (int) region.bounds.height());
                            
                            elementJson.put("position", position);

                            DebugHelper.log("Adding position for " + elementJson);

                            // Add element with its position to JSON array
                            elementPositions.put(elementJson);
                        }
                    }
                } catch (Exception ex) {
                    DebugHelper.logException(ex);
                }
                listener.onPositionsReady(elementPositions);
            });
        }
        
        @Override
        public void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector, PlotlineViewPositionCompleteListener listener) {
            // A native view is tried first. The Compose and WebView fallbacks run only when no
            // view is found.
            View view = ViewFinder.findView(activity, clientFragmentId, clientElementId, clientElementSelector);
            if (view == null) {
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
                    FragmentRegion region = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
                    // The region must have been recorded more than 500 ms ago. Recorded at t=800
                    // and checked at t=1400, 800 < 900 holds and the region is used. Recorded at
                    // t=1000, the check fails and lookup moves on to the WebView or null.
                    if (region != null && region.timestamp < System.currentTimeMillis() - 500 && DrawableUtils.fragmentMatches(clientFragmentId, region.fragmentId)) {
                        listener.onViewReady(new ViewPosition(region.bounds, region.bounds));
                        return;
                    }
                }
                if (WebViewHelper.isWebViewActive()) {
                    DebugHelper.log("Search all elements in WebView");
                    // Asynchronous. Only onElementRect carries a result for this single-element
                    // search.
                    WebViewHelper.findElement(clientFragmentId, clientElementId, new WebViewHelper.WebViewElementsListener() {
                        @Override
                        public void onElementsFound(JSONArray result) {

                        }

                        @Override
                        public void onElementRect(RectF res) {
                            if (res == null) {
                                listener.onViewReady(null);
                            } else {
                                RectF webviewPos = DimensionUtils.getScreenRect(WebViewHelper.getInstance().webView);
                                // The WebView reports the element relative to itself, so its
                                // screen offset is added. A WebView at top 200 with an element at
                                // top 50 gives a screen top of 250.
                                RectF elementRect = new RectF(webviewPos.left + res.left, webviewPos.top + res.top, webviewPos.left + res.right, webviewPos.top + res.bottom);
                                ViewPosition result = new ViewPosition(elementRect, elementRect);
                                listener.onViewReady(result);
                            }
                        }

                        @Override
                        public void onElementsPresent(List<ElementSearchObject> res) {

                        }
                    });
                } else listener.onViewReady(null);

            } else {
                // Runs later on the view's UI thread, so in this branch the listener is called
                // asynchronously.
                view.post(() -> {
                    boolean isVisible = false;
                    try {
                        // Get accessibility node info and check if view is visible
                        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                        view.onInitializeAccessibilityNodeInfo(info);
                        // If reading the accessibility info throws, isVisible stays false and the
                        // listener receives null.
                        isVisible = info.isVisibleToUser();
                        info.recycle();
                    } catch (Exception ex) {
                        DebugHelper.logException(ex);
                    }
                    
                    if (isVisible) {
                        listener.onViewReady(new ViewPosition(DimensionUtils.getWindowRect(view), DimensionUtils.getScreenRect(view)));
                    } else {
                        listener.onViewReady(null);
                    }
                });
            }
        }

        // Synchronous presence check used by areViewsPresent. It does not search the WebView.
        public boolean isElementPresent(Activity activity, String clientFragmentId, String clientElementId, JSONArray marginFilter, ClientElementSelector clientElementSelector) {
            boolean isVisible = true;

            View view = ViewFinder.findView(activity, clientFragmentId, clientElementId, clientElementSelector);
            if (view == null) {
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
                    FragmentRegion region = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
                    // A Compose region counts as present only when it was recorded more than 500
                    // ms ago, lies inside the screen under marginFilter, and its fragment matches.
                    if (region.timestamp < System.currentTimeMillis() - 500 && DimensionUtils.isInsideScreen(activity, region.bounds, marginFilter) && DrawableUtils.fragmentMatches(clientFragmentId, region.fragmentId)) {
                        return true;
                    } else return false;
                } else {
                    return false;
                }
            }

            try {
                // The accessibility visibility check is optional. When it is off, isVisible stays
                // true.
                if (Plotline.getInstance().getShouldCheckAccessibilityNodeInfo()) {
                    // Get accessibility node info and check if view is visible
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                    view.onInitializeAccessibilityNodeInfo(info);
                    isVisible = info.isVisibleToUser();
                    info.recycle();
                }

                DebugHelper.log("Element Visibility for elementID "+ clientElementId + " is " + isVisible);
                
                // Margin limits are checked only when a filter is given, using the view's window
                // and screen rects.
                if (isVisible && marginFilter != null) {
                    // Get view position and convert to ViewPosition model
                    ViewPosition viewPosition = new ViewPosition(DimensionUtils.getWindowRect(view), DimensionUtils.getScreenRect(view));
                    
                    // Check if element is visible with margin constraints
                    boolean isInsideMargins = DimensionUtils.isInsideScreen(activity, viewPosition.withOffset(0, 0), marginFilter);
                    
                    if (!isInsideMargins) {
                        DebugHelper.log("Element going out of screen with elementID "+ clientElementId);
                        return false;
                    }
                }
                
                // A view with zero width or height counts as absent even when it is visible.
                return view.getWidth() != 0 && view.getHeight() != 0 && isVisible;
            } catch (Exception ex) {
                DebugHelper.logException(ex);
                return false;
            }
        }

        @Override
        public View getView(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector) {
            return ViewFinder.findView(activity, clientFragmentId, clientElementId, clientElementSelector);
        }

        // Empty input gets an empty list at once. Otherwise native and Compose checks run
        // synchronously, and the listener is called exactly once, either here or after the WebView
        // answers.
        @Override
        public void areViewsPresent(Activity activity, List<ElementSearchObject> objects, PlotlineViewsPresenceListener listener) {
            List<ElementSearchObject> result = new ArrayList<>();
            if (objects.size() == 0) {
                listener.onViewsPresent(result);
                return;
            }

            for (ElementSearchObject object:objects) {
                if(isElementPresent(activity, object.clientFragmentId, object.clientElementId, object.marginFilter, object.clientElementSelector)) {
                    result.add(object);
                }
            }

            if (WebViewHelper.isWebViewActive()) {
                DebugHelper.log("Checking for elements in WebView");
                WebViewHelper.findElements(objects, new WebViewHelper.WebViewElementsListener() {
                    @Override
                    public void onElementsFound(JSONArray result) {

                    }

                    @Override
                    public void onElementRect(RectF res) {

                    }

                    @Override
                    public void onElementsPresent(List<ElementSearchObject> res) {
                        DebugHelper.log("Found elements in Webview:" + res.size());
                        result.addAll(res);
                        // WebView matches are appended to the synchronous matches, and the
                        // listener fires only after this asynchronous reply.
                        listener.onViewsPresent(result);
                    }
                });
            } else {
                listener.onViewsPresent(result);
            }
        }
    };
    
    /**
     * Default screenshot implementation. setScreenshotCallback can swap it for another one.
     */
    public PlotlineScreenshotCallback screenshotCallback = new PlotlineScreenshotCallback() {
        @Override
        public void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback callback) {
            DialogFragment dialogFragment = findCurrentDialogFragment();

            // Create bitmap with the same size as target view
            View view = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
            // The bitmap is sized to the root view of the activity's content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

                int[] location = new int[2];
                // The source rectangle starts at the view's position in its window. At (0, 0) with
                // a 1080x2400 view, the rect is (0, 0, 1080, 2400).
                view.getLocationInWindow(location);
                Window window = activity.getWindow();

                // When a dialog fragment is showing with its own window, pixels are copied from
                // that window, while the rectangle still comes from the activity's root view.
                if (dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().getWindow() != null && DrawableUtils.isDialogShowing(dialogFragment)) {
                    window = dialogFragment.getDialog().getWindow();
                }

                try {
                    PixelCopy.request(window,
                            new Rect(location[0], location[1],
                                    location[0] + view.getWidth(),
                                    location[1] + view.getHeight()),
                            bitmap,
                            new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    // The result arrives on the main looper. Any result other than
                                    // SUCCESS is reported as a null bitmap.
                                    if (copyResult == PixelCopy.SUCCESS) {
                                        callback.onBitmap(bitmap);
                                    } else {
                                        callback.onBitmap(null);
                                    }
                                }
                            },
                            new Handler(Looper.getMainLooper()));

                } catch (Exception ex) {
                    // The copy could not be requested, so the capture failed.
                    callback.onBitmap(null);
                }
            } else {
                // Before API 26 the drawing cache is copied with createBitmap while the cache is
                // still enabled, and then the cache is turned off. The callback runs synchronously
                // in this branch.
                view.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
                callback.onBitmap(bitmap);
            }
        }
    };
    
    /**
     * Returns the position callback last set, or the default one if none was set.
     */
    public PlotlineViewPositionCallback getViewPositionCallback() {
        return viewPositionCallback;
    }
    
    /**
     * Instance setter that the static setPositionCallback routes to.
     */
    public void setViewPositionCallback(PlotlineViewPositionCallback viewPositionCallback) {
        this.viewPositionCallback = viewPositionCallback;
    }
    
    /**
     * Returns the screenshot callback last set, or the default one if none was set.
     */
    public PlotlineScreenshotCallback getScreenshotCallback() {
        return screenshotCallback;
    }
    
    /**
     * Replaces the default screenshot implementation. The static setScreenshotCallback routes here.
     */
    public void replaceScreenshotCallback(PlotlineScreenshotCallback screenshotCallback) {
        this.screenshotCallback = screenshotCallback;
    }
}
