/*
 * Callback interface that reports that a Lottie animation has loaded.
 */
package so.plotline.insights.FlowViews;

public interface LottieLoadedListener {
    void onLoaded();
}
