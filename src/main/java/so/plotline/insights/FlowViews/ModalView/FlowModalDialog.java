/*
 * Shows a single flow step as a dialog with the transparent dialog style. showFlow creates the
 * dialog and stores the step and callback. It makes the dialog non-cancelable when the step's
 * dismissAfter equals DISMISS_DISABLED, then asks FlowViewFactory for the step's view and hands it
 * to attachContent. attachContent styles the container and finds the first WebView inside. Once
 * that WebView's screen rectangle is recorded, dispatchTouchEvent sends touches within it directly
 * to the WebView, and cancelling the dialog reports back through the same ActionCallback.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;
import so.plotline.insights.listeners.ActionCallback;

public class FlowModalDialog extends Dialog {
    public FlowStep flowStep;
    public ActionCallback actionListener;
    /**
     * Set by attachContent to the first WebView in the content, or null when the content has none.
     */
    public WebView webView;
    /**
     * Screen-coordinate rectangle of webView, filled in by the task attachContent posts; it stays
     * null until that task runs.
     */
    public RectF webBounds;

    public FlowModalDialog(@NonNull Context context) {
        super(context, R.style.plotline_dialog_transparent);
        View view = LayoutInflater.from(context).inflate(
                R.layout.plotline_dialog_layout, null);
        setContentView(view);

        // On cancel, the listener gets the step id with action, effect, payload and node all null,
        // shouldDismiss false and isAutoDismiss true.
        setOnCancelListener(dialog -> {
            if (actionListener != null)
                actionListener.onAction(flowStep.stepId, null,
                        null, null, null, false, true);
        });
    }

    public static FlowModalDialog showFlow(Activity activity, FlowStep flowStep, ActionCallback actionListener) {
        FlowModalDialog dialog = new FlowModalDialog(activity);

        // The step must be set before attachContent runs, since attachContent reads its styles and
        // dismisses the dialog when it is null.
        dialog.setFlowStep(flowStep);
        dialog.setActionListener(actionListener);

        if(flowStep != null && flowStep.dismissAfter.equals(FlowStep.DISMISS_DISABLED)) {
            dialog.setCancelable(false);
        }

        View contentView = FlowViewFactory.buildStepView(activity, flowStep, actionListener);
        // When the factory builds no view for the step, no dialog is returned and the caller gets
        // null.
        if (contentView == null) {
            return null;
        }

        dialog.attachContent(contentView);
        return dialog;
    }

    /**
     * Depth-first, pre-order search: returns the view itself if it is a WebView, otherwise the
     * first match found among its children in index order, or null.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView webView = findWebView(group.getChildAt(i));
                if (webView != null) return webView;
            }
        }
        return null;
    }

    public void setFlowStep(FlowStep flowStep) {
        this.flowStep = flowStep;
    }

    public void setActionListener(ActionCallback actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Touches inside the WebView's on-screen bounds go straight to the WebView, moved into
            // its own coordinates
            if (webView != null
                    && webBounds.contains(ev.getRawX(), ev.getRawY())) {
                MotionEvent local = MotionEvent.obtain(ev);
                // ev.getRawX() - ev.getX() is the dialog window's screen offset, so the event ends
                // up at raw position minus webBounds.left; for example, raw 300, x 280 and left 50
                // give an offset of -30 and a local x of 250.
                local.offsetLocation(ev.getRawX() - ev.getX() - webBounds.left, ev.getRawY() - ev.getY() - webBounds.top);
                boolean handled = webView.dispatchTouchEvent(local);
                local.recycle();
                return handled;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void dismissSafely() {
        // Dismisses, logging any exception instead of letting it propagate to the caller.
        try {
            dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void attachContent(View view) {
        LinearLayout layout = findViewById(R.id.ll_dialog_layout);
        if (flowStep != null) {
            if (StyleConfig.isHexColor(flowStep.layout.styles.backgroundColor))
                layout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.backgroundColor));
            // When borderRadius is non-zero and backgroundColor is a hex colour, the rounded
            // drawable replaces the plain background set just above, in that colour.
            if (flowStep.layout.styles.borderRadius != 0 && StyleConfig.isHexColor(flowStep.layout.styles.backgroundColor)) {
                float radius = DimensionUtils.dpToPx(
                        flowStep.layout.styles.borderRadius);
                ShapeDrawable background = new ShapeDrawable(
                        new RoundRectShape(new float[] {radius, radius, radius, radius,
                                radius, radius, radius, radius}, null, null));
                background.getPaint().setColor(Color.parseColor(flowStep.layout.styles.backgroundColor));
                layout.setBackground(background);
            }
            layout.addView(view);
            webView = findWebView(view);
            if (webView != null) {
                // Posted so the position and size are read after this call returns, once the
                // content can have been laid out; screen coordinates are used to match getRawX and
                // getRawY in dispatchTouchEvent.
                webView.post(() -> {
                    try {
                        int[] location = new int[2];
                        webView.getLocationOnScreen(location);
                        webBounds = new RectF(location[0], location[1],
                                location[0] + webView.getWidth(), location[1] + webView.getHeight());
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
            }
        } else
            dismissSafely();
    }
}
