/*
 * Shows a full-screen popup over the visible activity, made of a background in the configured
 * color with a centered loader image that fades in over 200 ms. The constructor builds the whole
 * layout at once from the visible activity. show() anchors the popup to that activity's root view
 * and then, if loaderMaxDuration is positive, posts a delayed dismiss on a main-thread handler.
 * dismiss() hands the real dismissal to the main looper, so the delayed auto-dismiss and callers
 * on other threads all close the window on the UI thread.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.LoaderConfig;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * A PopupWindow that displays a loader overlay with a configured background color.
 * Automatically dismisses after a maximum duration if one is set.
 */
public class LoaderPopupWindow extends PopupWindow {

    /**
     * Read by buildLayout (background color, width in dp, image URL) and by scheduleAutoDismiss
     * (max duration, used as milliseconds by postDelayed).
     */
    public final LoaderConfig settings;
    public View contentView;
    /**
     * Used both to build the views and, cast to Activity, as the anchor in show(); it may be null,
     * in which case nothing is built or shown.
     */
    public Context activity;
    /**
     * Bound to the main looper so the delayed auto-dismiss runs on the UI thread.
     */
    public Handler handler;

    /**
     * Constructor: initializes with loader configuration.
     */
    public LoaderPopupWindow(LoaderConfig loaderSettings) {
        // The popup's context is the resumed activity, while the layout and show() use
        // Track.getVisibleActivity; these two can differ.
        super(Plotline.getInstance().getResumedActivity());
        this.settings = loaderSettings;
        this.handler = new Handler(Looper.getMainLooper());
        // When no activity is visible this is null: buildLayout then returns without setting
        // content, and show() returns early.
        this.activity = Track.getVisibleActivity(null);

        // Content is set up here, before show(), so the window already has its size, focus and
        // views when it is anchored.
        buildLayout(activity);
    }

    public void show() {
        try {
            if (activity == null) return;
            // The cast requires the context to be an Activity; a ClassCastException or a window
            // error is caught below and logged instead of thrown. The auto-dismiss timer starts
            // only after a successful showAtLocation.
            showAtLocation(
                    ((Activity) activity).getWindow().getDecorView().getRootView(),
                    Gravity.CENTER, 0, 0
            );

            // Trigger safety auto-dismiss if duration is set
            scheduleAutoDismiss();
        }
        catch (Exception e){
            DebugHelper.logException(e);
        }
    }

    @Override
    public void dismiss() {
        // Posting moves super.dismiss() onto the UI thread whatever thread calls this; any
        // exception it throws is logged rather than propagated.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                super.dismiss();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    public final void buildLayout(Context context) {
        // With no context the popup has no content view, and show() returns early for the same
        // null activity.
        if (context == null) return;

        try {
            // Root layout with background color
            FrameLayout root = new FrameLayout(context);
            contentView = root;
            // Color.parseColor throws IllegalArgumentException for an unrecognized string; the
            // catch below logs it, and setContentView is then never reached.
            root.setBackgroundColor(Color.parseColor(settings.loaderBackgroundColor));

            // Setup PopupWindow
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(contentView);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Focusable with outside touches off keeps input inside the popup; disabling clipping
            // lets the window extend past the screen bounds.
            setFocusable(true);
            setOutsideTouchable(false);
            setClippingEnabled(false);

            // ImageView for loader
            ImageView image = new ImageView(context);
            // Only the width is configured (dp converted to pixels); the height wraps the loaded
            // image.
            int width = (int) DimensionUtils.dpToPx(settings.loaderWidth);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            image.setLayoutParams(params);

            // Load the loader image
            DimensionUtils.loadImage(settings.loaderUrl, context, image);

            root.addView(image);

            // Fade-in animation
            contentView.setAlpha(0f);
            // Alpha is set to 0 just before, so the content fades from invisible to opaque over
            // 200 ms.
            contentView.animate().alpha(1f).setDuration(200).start();

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final void scheduleAutoDismiss() {
        try {
            // Zero or negative disables auto-dismiss; for example 3000 closes the popup 3 s after
            // show(). Each call posts its own delayed dismiss, and none are removed here.
            if (settings.loaderMaxDuration > 0) {
                handler.postDelayed(this::dismiss, settings.loaderMaxDuration);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
