package so.plotline.insights.FlowViews.WebView;

// Listener a layout holds for its embedded web view; the SDK calls no method on it
public interface WebViewListener {
}
