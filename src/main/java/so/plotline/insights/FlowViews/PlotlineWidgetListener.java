package so.plotline.insights.FlowViews;

// Told the widget's size in dp once it is laid out
public interface PlotlineWidgetListener {
    /**
     * Values are dp, so convert them before using them as pixel layout sizes.
     */
    void onWidgetReady(int width, int height);
}
