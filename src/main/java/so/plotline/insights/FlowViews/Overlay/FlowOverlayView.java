/*
 * Wraps an existing view in a FrameLayout that takes its place in the parent and draws flow
 * elements over it. wrap moves the original view inside as child 0, filling the overlay, and gives
 * the overlay the original layout params and child index. addElement builds each CanvasElement
 * into a view with FlowViewFactory, tags it with the element and adds it on top. On every layout,
 * repositionElements places those views by percentage position, anchor and rotation. The overlay
 * is sized by the wrapped view alone, and touch handling uses hitTest so that only touches landing
 * on an element are treated differently from plain pass-through.
 */
package so.plotline.insights.FlowViews.Overlay;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.listeners.ActionCallback;

public class FlowOverlayView extends FrameLayout {
    public View wrappedView;
    /**
     * Holds every non-null element passed to addElement, in order. An element whose view failed to
     * build still stays here, and its list index is what callbacks and logs report.
     */
    public final List<CanvasElement> elements = new ArrayList<>();
    /**
     * When false, intercept and touch handling fall back to the FrameLayout defaults with no hit
     * testing.
     */
    public boolean interceptTouches = true;
    public ActionCallback actionListener;
    public FlowStep flowStep;

    /**
     * Notified with the element and its list index whenever that element's view fires an action,
     * before actionListener is called.
     */
    public interface ElementListener {
        void onElementAction(CanvasElement element, int index);
    }

    public ElementListener elementListener;

    public FlowOverlayView(Context context) {
        super(context);
        setup();
    }

    /**
     * Returns null for a null view, and logs and returns null when any step throws.
     */
    public static FlowOverlayView wrap(View existing) {
        if (existing == null) return null;
        try {
            Context context = existing.getContext();
            FlowOverlayView overlay = new FlowOverlayView(context);
            ViewGroup.LayoutParams originalParams = existing.getLayoutParams();
            ViewParent parent = existing.getParent();
            // Stays -1 when there is no ViewGroup parent; the overlay is then returned unattached
            // and the caller has to add it.
            int index = -1;
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                index = parentGroup.indexOfChild(existing);
                parentGroup.removeView(existing);
            }
            // The wrapped view fills the overlay, and the overlay takes over the slot and params
            // the view had, so the parent lays it out where the view used to be.
            existing.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            overlay.addView(existing, 0);
            overlay.wrappedView = existing;
            if (originalParams != null) {
                overlay.setLayoutParams(originalParams);
            }
            if (parent instanceof ViewGroup && index >= 0) {
                ((ViewGroup) parent).addView(overlay, index);
            }
            return overlay;
        } catch (Exception e) {
            DebugHelper.log("OverlayView: Failed to wrap view: " + e.getMessage());
            return null;
        }
    }

    public FlowOverlayView addElement(CanvasElement element) {
        if (element == null) return this;
        // The index is the element's position in elements, captured before the add.
        int index = elements.size();
        elements.add(element);
        renderElement(element, index);
        return this;
    }

    public FlowOverlayView setActionListener(ActionCallback actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public FlowOverlayView setFlowStep(FlowStep flowStep) {
        this.flowStep = flowStep;
        return this;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The overlay's size comes only from the wrapped view plus padding; with no wrapped view,
        // or a GONE one, it is just the padding.
        int width = 0;
        int height = 0;
        if (wrappedView != null && wrappedView.getVisibility() != GONE) {
            measureChild(wrappedView, widthMeasureSpec, heightMeasureSpec);
            width = wrappedView.getMeasuredWidth();
            height = wrappedView.getMeasuredHeight();
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        int finalWidth = resolveSize(width, widthMeasureSpec);
        int finalHeight = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(finalWidth, finalHeight);
        // Elements are measured afterwards against the final size with AT_MOST, so they never make
        // the overlay larger.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != wrappedView && child.getVisibility() != GONE) {
                int childWidthSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.AT_MOST);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.AT_MOST);
                measureChild(child, childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (wrappedView != null && wrappedView.getVisibility() != GONE) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int childRight = (right - left) - getPaddingRight();
            int childBottom = (bottom - top) - getPaddingBottom();
            wrappedView.layout(paddingLeft, paddingTop, childRight, childBottom);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != wrappedView && child.getVisibility() != GONE) {
                // Elements are laid out at the origin; their real placement comes from the
                // setX/setY translation in repositionElements, which runs right after.
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
        repositionElements();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Posted so repositioning runs again after the new size has been applied.
            post(this::repositionElements);
        }
    }

    // Only touches that land on an overlay element are handled; others pass through
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!interceptTouches) return super.onInterceptTouchEvent(ev);
        float x = ev.getX();
        float y = ev.getY();
        // Walks children from last to first, so the topmost drawn element is checked first, and
        // skips the wrapped view.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == wrappedView) continue;
            if (hitTest(x, y, child)) {
                // A hit defers to the default ViewGroup decision; a miss returns false, so the
                // event continues to the children, including the wrapped view.
                return super.onInterceptTouchEvent(ev);
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interceptTouches) return super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == wrappedView) continue;
            if (hitTest(x, y, child)) {
                return super.onTouchEvent(event);
            }
        }
        // A touch that reaches the overlay itself but misses every element is not consumed, so it
        // goes back to the parent.
        return false;
    }

    public final void setup() {
        // These are default params for an overlay created directly; wrap replaces them with the
        // wrapped view's original params when there are any.
        setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClipChildren(true);
        setClipToPadding(true);
    }

    public final void renderElement(CanvasElement element, int index) {
        try {
            Layout layout = element.layout;
            if (layout == null) {
                DebugHelper.log("OverlayView: Element has no layout at index: " + index);
                return;
            }
            // Both listeners are read when the action fires, not when the element is rendered, so
            // listeners set after addElement still receive actions; elementListener is told first.
            ActionCallback callback = (stepId, action, effect, payload, node, shouldDismiss, isAutoDismiss) -> {
                if (elementListener != null) {
                    elementListener.onElementAction(element, index);
                }
                if (actionListener != null) {
                    actionListener.onAction(stepId, action, effect, payload, node, shouldDismiss, isAutoDismiss);
                }
            };
            // Falls back to a new FlowStep when none has been set, so the factory is always given
            // a step.
            FlowStep flowStep = this.flowStep != null ? this.flowStep : new FlowStep();
            View view = FlowViewFactory.buildLayoutView(
                    getContext(), layout, flowStep, callback, true);
            if (view == null) {
                DebugHelper.log("OverlayView: Failed to build view for element at index: " + index);
                return;
            }
            // The tag is how repositionElements tells element views apart from other children and
            // finds their positioning data.
            view.setTag(element);
            addView(view);
            requestLayout();
        } catch (Exception e) {
            DebugHelper.log("OverlayView: Failed to render element at index: " + index + " - " + e.getMessage());
        }
    }

    public final void repositionElements() {
        int containerWidth = getWidth();
        int containerHeight = getHeight();
        // Skipped until the overlay has a size; onLayout and onSizeChanged call it again later.
        if (containerWidth == 0 || containerHeight == 0) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == wrappedView) continue;
            Object tag = child.getTag();
            if (tag instanceof CanvasElement) {
                CanvasElement element = (CanvasElement) tag;
                positionView(child, element, containerWidth, containerHeight);
            }
        }
    }

    public final void positionView(View child, CanvasElement element, int containerWidth, int containerHeight) {
        try {
            float elementX = (element.xPercent / 100f) * containerWidth;
            float elementY = (element.yPercent / 100f) * containerHeight;
            int width = child.getWidth();
            int height = child.getHeight();
            // A child that has not been laid out yet is measured within the container, so the
            // anchor math has a size to work with.
            if (width == 0 || height == 0) {
                int widthSpec = MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.AT_MOST);
                int heightSpec = MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.AT_MOST);
                child.measure(widthSpec, heightSpec);
                width = child.getMeasuredWidth();
                height = child.getMeasuredHeight();
            }
            float pivotX = width * element.anchorX;
            float pivotY = height * element.anchorY;
            child.setPivotX(pivotX);
            child.setPivotY(pivotY);
            // The anchor point lands on the percentage position. For example, with a 1000x500
            // container, xPercent 50, yPercent 20, a 200x100 view and anchor 0.5/0.5, the position
            // is (500,100), left/top are (400,50) and the pivot is (100,50), so rotation turns the
            // view about (500,100).
            float left = elementX - width * element.anchorX;
            float top = elementY - height * element.anchorY;
            child.setX(left);
            child.setY(top);
            child.setRotation(element.rotation);
        } catch (Exception e) {
            DebugHelper.log("OverlayView: Failed to position element - " + e.getMessage());
        }
    }

    public final boolean hitTest(float x, float y, View child) {
        // INVISIBLE and GONE children never count as hit.
        if (child.getVisibility() != VISIBLE) return false;
        float rotation = child.getRotation();
        if (rotation == 0f) {
            float left = child.getX();
            float top = child.getY();
            float right = left + child.getWidth();
            float bottom = top + child.getHeight();
            // Edges are inclusive.
            return x >= left && x <= right && y >= top && y <= bottom;
        }
        // Undo the child's rotation around its pivot, then test against its unrotated bounds
        float pivotX = child.getX() + child.getPivotX();
        float pivotY = child.getY() + child.getPivotY();
        Matrix matrix = new Matrix();
        // Rotating the touch point by the opposite angle around the pivot, in parent coordinates,
        // puts it in the same frame as the child's unrotated rectangle. For example, with rotation
        // 90 and pivot (500,100), the touch (500,200) maps to (600,100).
        matrix.setRotate(-rotation, pivotX, pivotY);
        float[] points = new float[]{x, y};
        matrix.mapPoints(points);
        float localX = points[0];
        float localY = points[1];
        RectF rect = new RectF(
                child.getX(),
                child.getY(),
                child.getX() + child.getWidth(),
                child.getY() + child.getHeight()
        );
        return rect.contains(localX, localY);
    }
}
