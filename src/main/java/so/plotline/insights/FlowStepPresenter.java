package so.plotline.insights;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.AudioPlayer;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ModalView.FlowModalDialog;
import so.plotline.insights.FlowViews.Overlay.FlowOverlayView;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.ParamUtils;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.VibrationPattern;
import so.plotline.insights.Network.FlowApi;

/**
 * Shows the running flow's current step (one at a time) and handles its actions. Dialog step types
 * show in a FlowModalDialog; element types at their element, in a popup or, with canvas elements,
 * in a FlowOverlayView over the element's view. While a step is pending or on screen the campaign
 * is marked shown, which keeps other campaigns out. delay and dismissAfter are in ms.
 */
public class FlowStepPresenter {
    /**
     * Callbacks for whoever started the flow: a step appeared, the flow ended (after a failure or
     * a closing action), or a GO_TO_STEP action jumped from one step id to another.
     */
    public interface StepListener {
        void onStepShown(String stepId);

        void onFlowClosed(String stepId);

        void onStepChanged(String sourceStepId, String destStepId);
    }

    // Action names (Action.action) and the effect that asks for the push permission
    public static final String ACTION_NEXT = "NEXT_STEP", ACTION_GO_TO = "GO_TO_STEP", ACTION_DEEP_LINK = "OPEN_DEEPLINK";
    public static final String EFFECT_PUSH_PERMISSION = "REQUEST_PUSH_PERMISSION";
    // Longest wait for a step's Lottie and font files before it shows without them
    public static final int LOTTIE_WAIT_MS = 3000;

    /**
     * Together, these static fields make up the single presentation state. close resets the view,
     * media and step fields, but flowActivity and stepListener outlive it until
     * forgetActivityForFlow or the next showStep.
     */
    public static Activity flowActivity;
    /**
     * The step pending or on screen, or null for none. present, the position callback and onAction
     * compare it by identity, so work started for an earlier step is dropped.
     */
    public static FlowStep activeStep;
    public static StepListener stepListener;
    public static FlowModalDialog dialog;
    public static PopupWindow popup;
    public static FlowOverlayView overlay;
    public static View backdrop;
    public static AudioPlayer audioPlayer;
    public static Vibrator vibrator;
    /**
     * Main-thread handler for the step delay, the Lottie timeout and auto-dismiss. close removes
     * only autoDismiss; a pending delayed present is dropped by present's identity check instead.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Passes a null action with isAutoDismiss true, so onAction can put in the step's
     * dismissAction and report "autoDismiss".
     */
    public static final Runnable autoDismiss = () -> {
        if (activeStep != null) onAction(activeStep.stepId, null, null, null, null, false, true);
    };

    public static void showStep(Activity activity, FlowStep step, StepListener listener) {
        flowActivity = activity;
        activeStep = step;
        stepListener = listener;
        // The shown flag is set before the delay starts, and only close clears it.
        Plotline.getInstance().setStudyShown(true);
        // A negative delay is treated as 0.
        handler.postDelayed(() -> warmLottie(activity, step), Math.max(0, step.delay));
    }

    // Fetches the step's Lottie and font files into the cache, then presents (at the latest after LOTTIE_WAIT_MS)
    public static void warmLottie(Activity activity, FlowStep step) {
        // Lottie URLs are collected with repeats, while fonts appear once each. Each entry costs
        // one download and one countdown tick.
        List<String> urls = new ArrayList<>(), fonts = new ArrayList<>();
        collectLottieUrls(step.layout, urls, fonts);
        // left counts the files still loading; presentOnce sets it to -1 so that present runs at
        // most once. Example: 2 Lottie URLs and 1 font give 3. If all three callbacks arrive
        // first, left reaches 0 and present runs, and the 3000 ms timeout then finds -1 and does
        // nothing. If the timeout comes first, later callbacks take left to -2 and -3, which never
        // equals 0.
        int[] left = {urls.size() + fonts.size()};
        Runnable presentOnce = () -> {
            if (left[0] >= 0) {
                left[0] = -1;
                present(activity, step);
            }
        };
        // With no files to fetch, the step presents at once and no timeout is posted.
        if (left[0] == 0) {
            presentOnce.run();
            return;
        }
        Runnable loaded = () -> {
            if (--left[0] == 0) presentOnce.run();
        };
        for (String url : urls) LottieCache.getInstance().fetch(activity, url, loaded::run);
        // Font downloads post their callback to the main thread whether the download worked or
        // not, so a failed font still counts down.
        for (String font : fonts) DimensionUtils.downloadInBackground(activity, font, loaded);
        // The timeout presents the step even if some files never report back.
        handler.postDelayed(presentOnce, LOTTIE_WAIT_MS);
    }

    /**
     * Walks the layout depth-first, through child layouts and canvas element layouts alike, adding
     * to the two lists it is given.
     */
    public static void collectLottieUrls(Layout layout, List<String> urls, List<String> fonts) {
        if ("LOTTIE".equals(layout.layoutType) && !layout.value.isEmpty()) urls.add(layout.value);
        if (!layout.styles.fontURL.isEmpty() && !fonts.contains(layout.styles.fontURL)) fonts.add(layout.styles.fontURL);
        for (Layout child : layout.layouts) collectLottieUrls(child, urls, fonts);
        for (CanvasElement element : layout.canvasElements) collectLottieUrls(element.layout, urls, fonts);
    }

    public static void present(Activity activity, FlowStep step) {
        // Dismissed or replaced while pending
        if (activeStep != step) return;
        // Element step types go through a lookup of the element's position; every other type
        // becomes a modal dialog.
        if (FlowStep.TYPES_ELEMENT.contains(step.stepType)) presentAtElement(activity, step);
        else presentDialog(activity, step);
    }

    public static void presentDialog(Activity activity, FlowStep step) {
        // When showFlow cannot make the dialog, the flow ends through failed.
        FlowModalDialog stepDialog = FlowModalDialog.showFlow(activity, step, FlowStepPresenter::onAction);
        if (stepDialog == null) {
            failed(step);
            return;
        }
        Window window = stepDialog.getWindow();
        // Full page types fill the screen; a bottom sheet, or a step without a layout width, spans its width
        boolean fullPage = FlowStep.TYPE_FULLPAGEMODAL.equals(step.stepType) || FlowStep.TYPE_FULLPAGECONTENT.equals(step.stepType);
        boolean bottomSheet = FlowStep.TYPE_BOTTOMSHEET.equals(step.stepType);
        // In landscape the others take the layout's landscapeWidth
        boolean landscape = !fullPage && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // !(width > 0) is also true for a NaN width. Example: a portrait bottom sheet gets
        // MATCH_PARENT by WRAP_CONTENT and BOTTOM gravity, while a portrait modal with layout
        // width 300 keeps the dialog's own size. In landscape only the branch below sizes the
        // window.
        if (fullPage || !landscape && (bottomSheet || !(step.layout.width > 0)))
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, fullPage ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        if (landscape) {
            ((ViewGroup) stepDialog.findViewById(R.id.ll_dialog_layout)).getChildAt(0).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setLayout(FlowViewFactory.px(step.layout.landscapeWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (bottomSheet) window.setGravity(Gravity.BOTTOM);
        // The step's own backdrop replaces the dialog theme's dim
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // addCloseButton puts the button at index 0 of the dialog's layout, above the content.
        if (step.showCloseButton) addCloseButton(stepDialog.findViewById(R.id.ll_dialog_layout), step);
        // The backdrop goes into the activity's decor view; the dialog has its own window, which
        // shows above it.
        showBackdrop(activity, step, null);
        // dialog is stored before show, so a close during showing can still dismiss it.
        dialog = stepDialog;
        stepDialog.show();
        onShown(activity, step);
    }

    // Shown only when the element is found and lies on screen within the step's margin filter;
    // otherwise the step stays current for a later page or resume.
    public static void presentAtElement(Activity activity, FlowStep step) {
        PlotlineViewPositionCallback positions = PlotlineInternal.getInstance().getViewPositionCallback();
        // The position may arrive later. The check below drops it if the step was closed or
        // replaced in the meantime.
        positions.getViewPosition(activity, step.clientFragmentId, step.clientElementId, step.clientElementSelector, position -> {
            if (activeStep != step) return;
            if (position == null || !DimensionUtils.isInsideScreen(activity, position.withOffset(0, 0), step.marginFilter)) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, ParamUtils.of("stepId", step.stepId, "flowId", flowId()));
                // Here close clears activeStep and the shown flag without calling onFlowClosed,
                // and flowActivity is forgotten.
                close();
                forgetActivityForFlow();
                return;
            }
            // The view is looked up separately from the position. When it is null, the step falls
            // back to the popup branch even if it has canvas elements.
            View element = positions.getView(activity, step.clientFragmentId, step.clientElementId, step.clientElementSelector);
            if (!step.layout.canvasElements.isEmpty() && element != null) {
                // The overlay takes the element view's place in its parent; close puts the view
                // back.
                overlay = FlowOverlayView.wrap(element);
                if (overlay == null) {
                    failed(step);
                    return;
                }
                overlay.setFlowStep(step).setActionListener(FlowStepPresenter::onAction);
                for (CanvasElement canvasElement : step.layout.canvasElements) overlay.addElement(canvasElement);
            } else {
                View content = FlowViewFactory.buildStepView(activity, step, FlowStepPresenter::onAction);
                if (content == null) {
                    failed(step);
                    return;
                }
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                // The close button goes first in the box, so it sits above the content.
                if (step.showCloseButton) addCloseButton(box, step);
                box.addView(content);
                // A tooltip's arrow, between the content and the element, points at the element
                boolean above = "TOP".equals(step.position);
                View arrow = FlowStep.TYPE_TOOLTIP.equals(step.stepType) && step.arrowWidth > 0 && step.arrowHeight > 0
                        && (above || "BOTTOM".equals(step.position)) ? arrow(activity, step, above) : null;
                // Above the element, the arrow follows the content and points down; below it, the
                // arrow goes in at index 0 and points up. That places it above any close button.
                if (arrow != null) box.addView(arrow, above ? box.getChildCount() : 0);
                // Only a spotlight passes the element's screen rect, which cuts a hole in the
                // backdrop.
                showBackdrop(activity, step, FlowStep.TYPE_SPOTLIGHT.equals(step.stepType) ? position.screenRect : null);
                popup = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                // Centred on the element, above it ("TOP"), below it ("BOTTOM") or over it, kept on
                // screen, then moved by the layout's offset
                int screenWidth = DimensionUtils.getScreenWidth(activity, 0);
                // The box is measured at most screen-wide and with unbounded height, so its size
                // is known before it is shown and can be used to place it.
                box.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                int width = box.getMeasuredWidth(), height = box.getMeasuredHeight();
                // x is clamped before the offset is added. Example: a screen 1080 wide, a box 400
                // wide and an element centred at 1000 give 1000 - 200 = 800, clamped to 1080 - 400
                // = 680, so the box's right edge meets the screen edge.
                int x = Math.max(0, Math.min(screenWidth - width, Math.round(position.screenRect.centerX() - width / 2f)));
                // TOP puts the box's bottom at the element's top, BOTTOM puts its top at the
                // element's bottom, and any other position centres it vertically on the element.
                float y = above ? position.screenRect.top - height
                        : "BOTTOM".equals(step.position) ? position.screenRect.bottom : position.screenRect.centerY() - height / 2f;
                x += FlowViewFactory.px(step.layout.offsetX);
                y += FlowViewFactory.px(step.layout.offsetY);
                // This left margin puts the arrow's centre under the element's centre, measured
                // from the box's x and clamped inside the box. Example: x 680, element centre 1000
                // and an arrow 40 px wide give 1000 - 680 - 20 = 300, which lies within 0 to 360,
                // so it is kept.
                if (arrow != null) ((LinearLayout.LayoutParams) arrow.getLayoutParams()).leftMargin =
                        Math.max(0, Math.min(width - arrow.getLayoutParams().width, Math.round(position.screenRect.centerX() - x - arrow.getLayoutParams().width / 2f)));
                // Only y is clamped here: a negative y becomes 0.
                popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, Math.max(0, Math.round(y)));
            }
            onShown(activity, step);
        });
    }

    public static void onShown(Activity activity, FlowStep step) {
        // The player is kept in audioPlayer so that close can stop and release it.
        audioPlayer = new AudioPlayer(activity, step);
        audioPlayer.play();
        // vibrate stores the Vibrator only when it starts a pattern, so close can cancel it.
        vibrate(activity, step.hapticSettings);
        // close removes this callback. If it stayed posted, it would dismiss whichever step was
        // active when it fired.
        if (step.dismissAfter > 0) handler.postDelayed(autoDismiss, step.dismissAfter);
        stepListener.onStepShown(step.stepId);
    }

    // The step's view could not be made: the flow ends
    public static void failed(FlowStep step) {
        // The debug event reads the flow id before close runs.
        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, ParamUtils.of("stepId", step.stepId, "flowId", flowId()));
        StepListener listener = stepListener;
        // The step's views are gone before the listener hears that the flow ended.
        close();
        listener.onFlowClosed(step.stepId);
    }

    /**
     * An action from the step on screen (button, close button, cancel, auto-dismiss, dismiss
     * event): sends the step response, closes the step, then goes on to the next step (or the one
     * a GO_TO_STEP names) or ends the flow. An automatic dismissal takes the step's dismissAction
     * when it has one.
     */
    public static void onAction(String stepId, String action, String effect, String payload, Layout node, boolean shouldDismiss, boolean isAutoDismiss) {
        FlowStep step = activeStep;
        // Actions for a step that is no longer active are ignored, such as a second tap after
        // close or an auto-dismiss left over from a replaced step.
        if (step == null || !step.stepId.equals(stepId)) return;
        // This applies only to an automatic dismissal with no action of its own. Example: a
        // dismissAction of NEXT_STEP without requireDismiss or isDismiss makes the timer move to
        // the next step instead of ending the flow.
        if (isAutoDismiss && action == null && !step.dismissAction.action.isEmpty()) {
            action = step.dismissAction.action;
            effect = step.dismissAction.effect;
            payload = step.dismissAction.target;
            shouldDismiss = Boolean.TRUE.equals(step.dismissAction.requireDismiss) || Boolean.TRUE.equals(step.dismissAction.isDismiss);
        }
        Activity activity = flowActivity;
        StepListener listener = stepListener;
        FlowManager flows = Plotline.getInstance().getFlowStore();

        JSONObject effectJson = null;
        try {
            // The effect is sent as {"effect": effect}; an empty or null effect sends none.
            if (effect != null && !effect.isEmpty()) effectJson = new JSONObject().put("effect", effect);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        // Auto-dismiss wins, even when a dismissAction was put in. Otherwise a null action, from
        // the close button or dismissActive, counts as a dismissal, and any other action counts as
        // a click.
        String response = isAutoDismiss ? "autoDismiss" : action == null ? "dismiss" : "click";
        // isLast holds when the step is the final entry of the flow's steps list.
        boolean isLast = flows.steps.indexOf(step) == flows.steps.size() - 1;
        FlowApi.sendStepResponse(flows.flowId, stepId, step, flows.journeyId, response, payload == null ? "" : payload, isLast, action, effectJson, null);

        // Closing first removes the views before a permission prompt or deep link opens, and
        // clears activeStep, so repeated actions are ignored from here on.
        close();
        // Effects and deep links need an activity, so they are skipped after
        // forgetActivityForFlow.
        if (EFFECT_PUSH_PERMISSION.equals(effect) && activity != null) requestPushPermission(activity);
        if (ACTION_DEEP_LINK.equals(action) && activity != null && payload != null && !payload.isEmpty()) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payload)));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        // The listener hears of the jump before flows.currentStep() is read below.
        if (ACTION_GO_TO.equals(action)) listener.onStepChanged(stepId, payload);

        // shouldDismiss ends the flow even for NEXT_STEP. Only those three actions go on; a
        // dismissal, or an action such as a plain effect, closes it.
        boolean goesOn = !shouldDismiss && (ACTION_NEXT.equals(action) || ACTION_GO_TO.equals(action) || ACTION_DEEP_LINK.equals(action));
        // The next step is shown through FlowManager. Without an activity or a current step, the
        // flow closes instead.
        if (goesOn && activity != null && flows.currentStep() != null) flows.showWhenReady(activity, null, false);
        else listener.onFlowClosed(stepId);
    }

    // Closes the step on screen as a dismissal; used for a flow's dismiss events
    public static void dismissActive() {
        // With a null action and no auto flag, the response is "dismiss", and the flow always
        // ends.
        if (activeStep != null) onAction(activeStep.stepId, null, null, null, null, false, false);
    }

    public static void forgetActivityForFlow() {
        // After this call, onAction cannot go on to another step and skips effects and deep links
        // that need an activity.
        flowActivity = null;
    }

    // Removes the step's views and stops what it started
    public static void close() {
        handler.removeCallbacks(autoDismiss);
        if (dialog != null) dialog.dismissSafely();
        if (popup != null) popup.dismiss();
        // The view is restored only while the overlay is still attached and still wraps a view.
        if (overlay != null && overlay.getParent() instanceof ViewGroup && overlay.wrappedView != null) {
            // Puts the element's view back in the overlay's place
            ViewGroup parent = (ViewGroup) overlay.getParent();
            int index = parent.indexOfChild(overlay);
            // The wrapped view must leave the overlay before it can be added to another parent. It
            // goes back at the overlay's index, with the layout params the overlay took from it.
            overlay.removeView(overlay.wrappedView);
            parent.removeView(overlay);
            overlay.wrappedView.setLayoutParams(overlay.getLayoutParams());
            parent.addView(overlay.wrappedView, index);
        }
        if (backdrop != null && backdrop.getParent() instanceof ViewGroup) ((ViewGroup) backdrop.getParent()).removeView(backdrop);
        if (audioPlayer != null) audioPlayer.stop();
        // The player is stopped, then its MediaPlayer is released.
        if (audioPlayer != null && audioPlayer.player != null) audioPlayer.player.release();
        if (vibrator != null) vibrator.cancel();
        dialog = null;
        popup = null;
        overlay = null;
        backdrop = null;
        audioPlayer = null;
        vibrator = null;
        activeStep = null;
        // This clears the flag that showStep set, letting other campaigns show again.
        Plotline.getInstance().setStudyShown(false);
    }

    // A full-screen view over the page in backdropColor (60% opaque unless the colour has alpha);
    // a spotlight leaves its element's screen rect uncovered, widened by spotlightPadding
    public static void showBackdrop(Activity activity, FlowStep step, RectF spotlight) {
        // Without showBackdrop or a hex colour, no backdrop view is made, and backdrop stays null.
        if (!step.showBackdrop || !StyleConfig.isHexColor(step.backdropColor)) return;
        int color = Color.parseColor(step.backdropColor);
        // A 7-character "#RRGGBB" gets alpha 0x99 (153 of 255, about 60%); for example, "#000000"
        // becomes 0x99000000. A colour with its own alpha keeps it.
        if (step.backdropColor.length() == 7) color = (color & 0x00FFFFFF) | 0x99000000;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        backdrop = new View(activity);
        if (spotlight == null) {
            backdrop.setBackgroundColor(color);
        } else {
            // The spotlight is in screen coordinates, so it is shifted by the decor view's screen
            // position into the decor's own coordinates.
            int[] at = new int[2];
            decor.getLocationOnScreen(at);
            RectF hole = new RectF(spotlight);
            hole.offset(-at[0], -at[1]);
            float padding = FlowViewFactory.px(step.spotlightPadding), radius = FlowViewFactory.px(step.spotlightRadius);
            // A negative inset grows the rect by the padding on every side.
            hole.inset(-padding, -padding);
            Path shade = new Path();
            // With EVEN_ODD filling, the area inside both the full rect and the rounded rect stays
            // unfilled, which leaves the hole.
            shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(0, 0, decor.getWidth(), decor.getHeight(), Path.Direction.CW);
            shade.addRoundRect(hole, radius, radius, Path.Direction.CW);
            // The shape's standard size equals the decor size, so the path maps one to one when
            // the drawable fills the decor.
            ShapeDrawable drawable = new ShapeDrawable(new PathShape(shade, decor.getWidth(), decor.getHeight()));
            drawable.getPaint().setColor(color);
            backdrop.setBackground(drawable);
        }
        // Being clickable, the backdrop takes the touches that land on it, so they do not reach
        // the page below.
        backdrop.setClickable(true);
        decor.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // A triangle of arrowWidth x arrowHeight in the step's background colour, pointing down or up
    public static View arrow(Activity activity, FlowStep step, boolean down) {
        // The path is drawn in dp units; PathShape scales it to the view's px size set below.
        float w = step.arrowWidth, h = step.arrowHeight;
        Path path = new Path();
        // Pointing down, the base runs along the top from (0,0) to (w,0) and the tip sits at
        // (w/2,h). Pointing up, the base lies at y = h and the tip at the top.
        path.moveTo(0, down ? 0 : h);
        path.lineTo(w, down ? 0 : h);
        path.lineTo(w / 2, down ? h : 0);
        path.close();
        ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, w, h));
        String color = step.layout.styles.backgroundColor;
        // The arrow matches the layout's background when that is a hex colour, and is black
        // otherwise.
        triangle.getPaint().setColor(StyleConfig.isHexColor(color) ? Color.parseColor(color) : Color.BLACK);
        View arrow = new View(activity);
        arrow.setBackground(triangle);
        arrow.setLayoutParams(new LinearLayout.LayoutParams(FlowViewFactory.px(w), FlowViewFactory.px(h)));
        return arrow;
    }

    public static void addCloseButton(LinearLayout container, FlowStep step) {
        ImageView close = new ImageView(container.getContext());
        close.setImageResource(R.drawable.plotline_ic_close);
        if (StyleConfig.isHexColor(step.closeButtonColor)) close.setColorFilter(Color.parseColor(step.closeButtonColor));
        int padding = FlowViewFactory.px(step.closeButtonPadding);
        // The side is the icon size (24 dp when unset) plus padding on both sides. Example: size 0
        // and padding 8 give 24 + 16 = 40 dp, as px.
        int size = FlowViewFactory.px(step.closeButtonSize > 0 ? step.closeButtonSize : 24) + 2 * padding;
        close.setPadding(padding, padding, padding, padding);
        // A tap is a dismissal with a null action, so the flow ends.
        close.setOnClickListener(v -> onAction(step.stepId, null, null, null, null, false, false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = Gravity.END;
        // Index 0 with END gravity puts the button first, at the end side of the container.
        container.addView(close, 0, params);
    }

    public static void vibrate(Context context, VibrationPattern haptics) {
        // With no pattern data, there is no vibration and vibrator stays null.
        if (!haptics.hasPatternData) return;
        Vibrator device = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (device == null || !device.hasVibrator()) return;
        // Repeat index 0 loops the pattern from its start until it is cancelled; -1 plays it once.
        int repeat = haptics.repeat ? 0 : -1;
        try {
            // Amplitudes are used only on API 26 and later, on a device with amplitude control,
            // and when both arrays have the same length; otherwise only the timing pattern is
            // played.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && device.hasAmplitudeControl() && haptics.pattern.length == haptics.amplitudes.length)
                device.vibrate(VibrationEffect.createWaveform(haptics.pattern, haptics.amplitudes, repeat));
            else
                device.vibrate(haptics.pattern, repeat);
            vibrator = device;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // The runtime permission from Android 13; before that, the app's notification settings
    public static void requestPushPermission(Activity activity) {
        try {
            // From Android 13 the runtime permission is requested. From 8.0 to 12 the app's
            // notification settings open, and below 8.0 nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static String flowId() {
        // The current flow's id, used in debug events.
        return Plotline.getInstance().getFlowStore().flowId;
    }
}
