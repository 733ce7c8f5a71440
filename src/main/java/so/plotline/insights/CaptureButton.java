package so.plotline.insights;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Tasks.ScreenshotTask;

/**
 * The floating button that capture mode puts on the resumed activity: a tap collects the tagged
 * elements, takes a screenshot and uploads both (ScreenshotTask).
 */
public class CaptureButton {
    public static void attach(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Returns when there is no content view or the button is already there, so repeated
        // resumes add only one button.
        if (content == null || content.findViewById(R.id.plotlinefloatingbutton) != null) return;
        TextView button = new TextView(activity);
        button.setId(R.id.plotlinefloatingbutton);
        button.setText("Capture");
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        // 12 dp, used for both the padding and the margins.
        int pad = (int) DimensionUtils.dpToPx(12);
        button.setPadding(pad, pad, pad, pad);
        button.setBackground(DrawableUtils.createRoundedBackground(24, Color.parseColor("#6200EE")));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        params.setMargins(pad, pad, pad, pad);
        button.setOnClickListener(v -> capture(activity, button));
        content.addView(button, params);
    }

    // The button is hidden while the screen is taken and shown again when the task is done
    public static void capture(Activity activity, View button) {
        PlotlineInternal internal = PlotlineInternal.getInstance();
        // Elements are collected first; the button is then hidden so it is not in the screenshot,
        // and it reappears when the upload task is done.
        internal.getViewPositionCallback().getAllElements(activity, elements -> {
            button.setVisibility(View.INVISIBLE);
            internal.getScreenshotCallback().onScreenshot(activity, bitmap ->
                    new ScreenshotTask(activity, () -> button.setVisibility(View.VISIBLE), bitmap, elements).execute());
        });
    }
}
