/*
 * Plays a press-feedback animation on a view. The view shrinks to 95% on both axes and back over
 * 300 ms. When the style's background colour parses to a non-transparent value, the background
 * also pulses to a lighter or darker shade and back. The colour and scale animators run together
 * in one AnimatorSet with an accelerate-decelerate interpolator, and the optional callback fires
 * when the set ends.
 */
package so.plotline.insights.Helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import so.plotline.insights.Models.AnimationSettings;
import so.plotline.insights.Models.TextStyle;

public class ButtonAnimator implements AnimationRunner {

    /**
     * Moves each RGB channel 'fraction' of the way toward 255 and keeps alpha; e.g. red 100 with
     * fraction 0.4 becomes 100 + (int)(155 × 0.4) = 162.
     */
    public static int lighten(int color, float fraction) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = Math.min(red + (int) ((255 - red) * fraction), 255);
        green = Math.min(green + (int) ((255 - green) * fraction), 255);
        blue = Math.min(blue + (int) ((255 - blue) * fraction), 255);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Scales each RGB channel by (1 − fraction) and keeps alpha; e.g. red 100 with fraction 0.4
     * becomes (int)(100 × 0.6) = 60.
     */
    public static int darken(int color, float fraction) {
        int alpha = Color.alpha(color);
        int red = (int) (Color.red(color) * (1 - fraction));
        int green = (int) (Color.green(color) * (1 - fraction));
        int blue = (int) (Color.blue(color) * (1 - fraction));

        return Color.argb(alpha, Math.max(red, 0), Math.max(green, 0), Math.max(blue, 0));
    }

    @Override
    public void animate(View target, TextStyle style, AnimationSettings settings, Runnable onComplete) {

        // Zero is fully transparent, so a missing or unparseable colour fails the alpha check
        // below and skips the colour pulse.
        int baseColor = 0;
        int newColor = 0;

        ValueAnimator colorAnimation = null;
        GradientDrawable drawable = null;

        if (style.backgroundColor != null && !style.backgroundColor.isEmpty()) {
            try {
                baseColor = Color.parseColor(style.backgroundColor);
            } catch (IllegalArgumentException e) {
                // Unparseable colour stays transparent
            }
            if (Color.alpha(baseColor) > 0) {
                // The match is exact and case-sensitive; any other mode, null included, lightens.
                if ("DARKEN".equals(settings.mode)) {
                    newColor = darken(baseColor, 0.4f);
                } else {
                    newColor = lighten(baseColor, 0.4f);
                }

                // An existing GradientDrawable is reused as it is; only a newly made one gets the
                // style's corner radius and base colour.
                if (target.getBackground() instanceof GradientDrawable) {
                    drawable = (GradientDrawable) target.getBackground();
                } else {
                    drawable = new GradientDrawable();
                    drawable.setCornerRadius(style.borderRadius);
                    drawable.setColor(baseColor);
                    target.setBackground(drawable);
                }

                // ValueAnimator.ofArgb needs API 21, so older devices get only the scale
                // animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Three keyframes take the colour out and back, so the drawable ends on the
                    // base colour.
                    colorAnimation = ValueAnimator.ofArgb(baseColor, newColor, baseColor);
                    colorAnimation.setDuration(300);

                    final GradientDrawable finalDrawable = drawable;
                    colorAnimation.addUpdateListener(animator -> finalDrawable.setColor((Integer) animator.getAnimatedValue()));
                }
            }
        }

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, View.SCALE_X, 1.0f, 0.95f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, View.SCALE_Y, 1.0f, 0.95f, 1.0f);

        scaleX.setDuration(300);
        scaleY.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        if (colorAnimation != null) {
            animatorSet.playTogether(colorAnimation, scaleX, scaleY);
        } else {
            animatorSet.playTogether(scaleX, scaleY);
        }

        // Because it is set on the AnimatorSet, the interpolator applies to every child animator.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        if (onComplete != null) {
            // onAnimationEnd also fires when the set is cancelled, so the callback runs in that
            // case too.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onComplete.run();
                }
            });
        }

        animatorSet.start();
    }
}
