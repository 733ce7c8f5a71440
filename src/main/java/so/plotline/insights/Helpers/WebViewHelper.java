package so.plotline.insights.Helpers;

import android.app.Activity;
import android.graphics.RectF;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;

/**
 * Elements inside a host's WebView: the page's elements with an id count as client elements. Their
 * rects come from JavaScript run in the page; callbacks arrive on the main thread.
 */
public class WebViewHelper {
    public static WebViewHelper instance;

    // The host's WebView (set by the host); null when it has none
    public WebView webView;

    public interface WebViewElementsListener {
        void onElementsFound(JSONArray elements);

        void onElementRect(RectF rect);

        void onElementsPresent(List<ElementSearchObject> elements);
    }

    public static WebViewHelper getInstance() {
        if (instance == null) instance = new WebViewHelper();
        return instance;
    }

    public static boolean isWebViewPresent() {
        WebView webView = getInstance().webView;
        return webView != null && webView.isAttachedToWindow();
    }

    public static boolean isWebViewActive() {
        // isShown also needs every ancestor to be visible.
        return isWebViewPresent() && getInstance().webView.isShown();
    }

    // Every page element with an id and a size, its position in CSS pixels (as the screenshot data wants them)
    public static final String ALL_ELEMENTS_JS = "(function(){var r=[];document.querySelectorAll('[id]').forEach(function(e){"
            + "var b=e.getBoundingClientRect();if(b.width>0&&b.height>0)r.push({clientElementId:e.id,clientFragmentId:'',isWidget:false,"
            + "position:{x:Math.round(b.left),y:Math.round(b.top),width:Math.round(b.width),height:Math.round(b.height)}});});return r;})()";

    public static void fetchWebViewElements(WebViewElementsListener listener) {
        // A script error or a result that is not an array reaches the listener as null. Zero-size
        // elements are left out, and the empty clientFragmentId matches any fragment.
        evaluate(ALL_ELEMENTS_JS, result -> listener.onElementsFound(result instanceof JSONArray ? (JSONArray) result : null));
    }

    // The element's rect in pixels within the WebView, or null when the page has no such element.
    public static void findElement(String clientFragmentId, String clientElementId, WebViewElementsListener listener) {
        evaluate(rectsScript(new JSONArray().put(clientElementId)), result -> {
            // The page's null for a missing id is not a JSONArray, so optJSONArray gives null.
            JSONArray rect = result instanceof JSONArray ? ((JSONArray) result).optJSONArray(0) : null;
            listener.onElementRect(rect == null ? null : toPixels(rect));
        });
    }

    // The objects whose element is in the page and, on screen, within the object's margin filter.
    public static void findElements(List<ElementSearchObject> objects, WebViewElementsListener listener) {
        JSONArray ids = new JSONArray();
        // Ids go in list order, so result index i belongs to objects.get(i).
        for (ElementSearchObject object : objects) ids.put(object.clientElementId);
        evaluate(rectsScript(ids), result -> {
            List<ElementSearchObject> present = new ArrayList<>();
            WebView webView = getInstance().webView;
            if (result instanceof JSONArray && webView != null) {
                RectF webViewRect = DimensionUtils.getScreenRect(webView);
                for (int i = 0; i < objects.size(); i++) {
                    JSONArray rect = ((JSONArray) result).optJSONArray(i);
                    if (rect == null) continue;
                    RectF screenRect = toPixels(rect);
                    // toPixels gives pixels relative to the WebView; adding the WebView's screen
                    // offset turns them into screen coordinates.
                    screenRect.offset(webViewRect.left, webViewRect.top);
                    // Outside an Activity context the margin filter is not applied, and every
                    // element found counts.
                    if (!(webView.getContext() instanceof Activity)
                            || DimensionUtils.isInsideScreen((Activity) webView.getContext(), screenRect, objects.get(i).marginFilter)) {
                        present.add(objects.get(i));
                    }
                }
            }
            listener.onElementsPresent(present);
        });
    }

    // For each id: [left, top, right, bottom] in CSS pixels, or null when missing or without size
    public static String rectsScript(JSONArray ids) {
        // The JSON text of the ids array is a valid JS array literal, so the ids arrive quoted and
        // escaped.
        return "(function(ids){return ids.map(function(id){var e=document.getElementById(id);if(!e)return null;"
                + "var b=e.getBoundingClientRect();return b.width>0&&b.height>0?[b.left,b.top,b.right,b.bottom]:null;});})(" + ids + ")";
    }

    public static RectF toPixels(JSONArray rect) {
        // Each CSS pixel is treated as one dp: 100 at density 2.75 gives 275 px.
        return new RectF(DimensionUtils.dpToPx((float) rect.optDouble(0)), DimensionUtils.dpToPx((float) rect.optDouble(1)),
                DimensionUtils.dpToPx((float) rect.optDouble(2)), DimensionUtils.dpToPx((float) rect.optDouble(3)));
    }

    // Runs the script on the main thread; the callback gets the script's value parsed as JSON (null without a WebView).
    public static void evaluate(String script, ValueCallback<Object> callback) {
        WebView webView = getInstance().webView;
        // Without a WebView the callback runs at once on the caller's thread, not through post.
        if (webView == null) {
            callback.onReceiveValue(null);
            return;
        }
        // post moves the call to the WebView's main thread. evaluateJavascript delivers the JSON
        // text of the result there.
        webView.post(() -> webView.evaluateJavascript(script, value -> {
            Object parsed = null;
            try {
                // A JavaScript null parses to JSONObject.NULL, which callers treat as no result.
                if (value != null) parsed = new JSONTokener(value).nextValue();
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
            callback.onReceiveValue(parsed);
        }));
    }
}
