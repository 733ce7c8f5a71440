/*
 * Builds Android views from a step's Layout tree. buildLayoutView picks a builder by layoutType,
 * then applies size, margins, padding, gravity and a rounded background; when there is a
 * background image, it wraps the view in a frame instead. The container, carousel and grid
 * builders recurse through buildLayoutView and leave out children that come back null. Buttons
 * report through the ActionCallback with the step's id. Images, video and Lottie load through
 * DimensionUtils and LottieCache, so they may fill in after the view is returned. px turns every
 * dp value into whole pixels.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import so.plotline.insights.Helpers.AssetFontDelegate;
import so.plotline.insights.Helpers.ButtonAnimator;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.AnimationConfig;
import so.plotline.insights.Models.CardStyle;
import so.plotline.insights.Models.CarouselConfig;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.GridConfig;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.StepStyleConfig;
import so.plotline.insights.Models.TextStyle;
import so.plotline.insights.Models.TileContent;
import so.plotline.insights.Models.TimerConfig;
import so.plotline.insights.listeners.ActionCallback;

/**
 * Turns a step's Layout tree into views, one plain view per layoutType. Sizes, margins and padding
 * are in dp; margin and padding arrays are [top, right, bottom, left].
 */
public class FlowViewFactory {

    public static View buildStepView(Context context, FlowStep step, ActionCallback callback) {
        // The top-level layout counts as no canvas element, so it gets its margins.
        return step == null ? null : buildLayoutView(context, step.layout, step, callback, false);
    }

    /**
     * Null for an unknown type or a layout that cannot be built (logged); a container leaves such
     * a child out. A canvas element gets no margins, since its overlay places it.
     */
    public static View buildLayoutView(Context context, Layout layout, FlowStep step, ActionCallback callback, boolean isCanvasElement) {
        try {
            View view;
            // A null layoutType throws NullPointerException in the switch, which the catch below
            // turns into a null view.
            switch (layout.layoutType) {
                case "CONTAINER": view = container(context, layout, step, callback); break;
                case "TEXT": view = text(context, layout); break;
                case "BUTTON": view = button(context, layout, step, callback); break;
                case "IMAGE": view = image(context, layout.value); break;
                case "VIDEO": view = video(context, layout); break;
                case "LOTTIE": view = lottie(context, layout); break;
                case "WEBVIEW": view = webView(context, layout); break;
                case "CAROUSEL": view = carousel(context, layout, step, callback); break;
                case "GRID": view = grid(context, layout, step, callback); break;
                case "TIMER": view = timer(context, layout); break;
                case "CARD_WITH_LABEL": view = card(context, layout); break;
                default:
                    DebugHelper.log("Unknown layout type left out: " + layout.layoutType);
                    return null;
            }
            // NaN (absent) or 0 size: match the parent's width, wrap the height
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    layout.width > 0 ? px(layout.width) : isCanvasElement ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    layout.height > 0 ? px(layout.height) : ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!isCanvasElement)
                params.setMargins(px(layout.margin[3]), px(layout.margin[0]), px(layout.margin[1]), px(layout.margin[2]));
            int gravity = horizontalGravity(layout.alignX) | verticalGravity(layout.alignY);
            // When neither alignment is known, the params keep their default gravity.
            if (gravity != 0) params.gravity = gravity;
            view.setLayoutParams(params);
            // Padding goes on the inner view, even when a frame is returned below.
            view.setPadding(px(layout.padding[3]), px(layout.padding[0]), px(layout.padding[1]), px(layout.padding[2]));

            TextStyle styles = layout.styles;
            // A border is drawn only with a positive size and a hex colour.
            boolean border = styles.borderSize > 0 && StyleConfig.isHexColor(styles.borderColor);
            boolean image = !styles.getBackgroundImage().isEmpty();
            if (StyleConfig.isHexColor(styles.backgroundColor) || border || image) {
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(px(styles.borderRadius));
                if (StyleConfig.isHexColor(styles.backgroundColor)) background.setColor(Color.parseColor(styles.backgroundColor));
                if (border) background.setStroke(px(styles.borderSize), Color.parseColor(styles.borderColor));
                // With a background image, the drawable goes on the frame, which is returned in
                // place of the view; the view itself gets no background.
                if (image) return withBackgroundImage(context, layout, view, background);
                view.setBackground(background);
            }
            return view;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * The view in a frame that takes its layout params and draws the background, then the
     * background image (a Lottie when backgroundType says so) fitted by bgImageFit and clipped to
     * the corners. The view alone sizes the frame; the image fills it.
     */
    public static View withBackgroundImage(Context context, Layout layout, View view, GradientDrawable background) {
        TextStyle styles = layout.styles;
        // The image view comes from the same builders as Lottie and image layouts, so it loads in
        // the same way.
        ImageView image = "LOTTIE".equals(styles.backgroundType) ? lottie(context, styles.backgroundImage, layout.lottieSettings)
                : image(context, styles.backgroundImage);
        // Turned off so the image does not size itself; the frame forces it to the view's size.
        image.setAdjustViewBounds(false);
        try {
            // The fit must be a ScaleType constant name, such as "FIT_XY". A string that is no
            // such name falls back to CENTER_CROP.
            image.setScaleType(ImageView.ScaleType.valueOf(styles.backgroundImageFit));
        } catch (IllegalArgumentException e) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        FrameLayout frame = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The view is measured with the parent's specs and the frame takes its size; the
                // image is then forced to exactly that size. super.onMeasure is not called, so
                // only these two measurements happen.
                view.measure(widthSpec, heightSpec);
                setMeasuredDimension(view.getMeasuredWidthAndState(), view.getMeasuredHeightAndState());
                image.measure(MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Clipping to a rounded rect with the border radius makes the image's corners
                // follow the background's corners.
                Path corners = new Path();
                corners.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), px(styles.borderRadius), px(styles.borderRadius), Path.Direction.CW);
                canvas.save();
                canvas.clipPath(corners);
                super.dispatchDraw(canvas);
                canvas.restore();
            }
        };
        // The frame takes over the view's own params (size, margins, gravity), so callers that
        // cast them to LinearLayout.LayoutParams still work. The view then gets MATCH_PARENT
        // params when it is added below.
        frame.setLayoutParams(view.getLayoutParams());
        frame.setBackground(background);
        // The image is added first, so the view draws over it.
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    // Children side by side ("HORIZONTAL") or stacked; along that axis EQUAL gives each the same
    // share, UNEQUAL shares by layoutWeight (a child with weight 0 or a fixed size keeps its size).
    public static View container(Context context, Layout layout, FlowStep step, ActionCallback callback) {
        LinearLayout container = new LinearLayout(context);
        boolean horizontal = "HORIZONTAL".equals(layout.layoutDirection);
        container.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (Layout child : layout.layouts) {
            View view = buildLayoutView(context, child, step, callback, false);
            // A child that could not be built is left out, and the remaining children close up.
            if (view == null) continue;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // A child is fixed when it has an explicit size along the container's axis.
            boolean fixed = horizontal ? child.width > 0 : child.height > 0;
            // Example: in a horizontal UNEQUAL container, weights 1 and 2 get widths of 0 and
            // share the row's free space 1/3 to 2/3. With EQUAL, both get weight 1 whatever their
            // layoutWeight.
            float weight = fixed ? 0 : Layout.DISTRIBUTION_EQUAL.equals(layout.distribution) ? 1 : child.layoutWeight;
            if (weight > 0) {
                params.weight = weight;
                // A size of 0 along the axis makes the weight split all of the space, not just
                // what is left over.
                if (horizontal) params.width = 0;
                else params.height = 0;
            } else if (horizontal && !fixed) {
                // In a row, an unweighted child with no fixed width wraps its content; otherwise
                // the default MATCH_PARENT width would take the whole row.
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            container.addView(view);
        }
        return container;
    }

    public static TextView text(Context context, Layout layout) {
        TextView text = new TextView(context);
        TextStyle styles = layout.styles;
        text.setText(layout.value);
        if (styles.fontSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        // The dark colour is used only in night mode and when it is hex; otherwise fontColor is
        // used, and only when it is hex.
        String color = isNightMode(context) && StyleConfig.isHexColor(styles.fontColorDark) ? styles.fontColorDark : styles.fontColor;
        if (StyleConfig.isHexColor(color)) text.setTextColor(Color.parseColor(color));
        Typeface typeface = FontLoader.getTypeface(new StepStyleConfig(styles));
        // The bold fallback for weights of 600 and up applies only when FontLoader gives no
        // typeface.
        if (typeface == null && styles.fontWeight >= 600) typeface = Typeface.DEFAULT_BOLD;
        if (typeface != null) text.setTypeface(typeface);
        // Letter spacing in dp, which TextView takes in ems of the text size; line height in dp
        if (styles.fontSpacing != 0) text.setLetterSpacing(px(styles.fontSpacing) / text.getTextSize());
        if (styles.lineHeight > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) text.setLineHeight(px(styles.lineHeight));
            else text.setLineSpacing(px(styles.lineHeight) - text.getPaint().getFontMetricsInt(null), 1f);
        }
        if (styles.numberOfLines > 0) {
            text.setMaxLines(styles.numberOfLines);
            // Text past numberOfLines ends in an ellipsis.
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
        int gravity = horizontalGravity(layout.alignX);
        // Only horizontal alignment is applied to the text inside its view; vertical alignment
        // goes on the layout params.
        if (gravity != 0) text.setGravity(gravity);
        return text;
    }

    // A text that sends the layout's onAction, after the press effect when its styles ask for one
    public static View button(Context context, Layout layout, FlowStep step, ActionCallback callback) {
        TextView button = text(context, layout);
        // The label is always centred, whatever alignX text() set.
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(v -> {
            Runnable send = () -> {
                // With a null callback, a tap does nothing.
                if (callback != null)
                    callback.onAction(step.stepId, layout.onAction.action, layout.onAction.effect, layout.onAction.target, layout,
                            Boolean.TRUE.equals(layout.onAction.requireDismiss) || Boolean.TRUE.equals(layout.onAction.isDismiss), false);
            };
            if (layout.styles.shouldAnimate) new ButtonAnimator().animate(v, layout.styles, layout.animationSettings, send);
            else send.run();
        });
        return button;
    }

    public static ImageView image(Context context, String url) {
        ImageView image = new ImageView(context);
        // With adjustViewBounds on, a wrapping ImageView keeps the bitmap's aspect ratio. The
        // bitmap arrives later, so the view starts out empty.
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        DimensionUtils.loadImage(url, context, image);
        return image;
    }

    public static View video(Context context, Layout layout) {
        VideoView video = new VideoView(context);
        // getMediaPath gives the cached file when it exists; otherwise it gives the URL to stream
        // and starts a download for next time.
        video.setVideoPath(DimensionUtils.getMediaPath(context, layout.value));
        video.setOnPreparedListener(player -> {
            // Looping and mute can only be set on the MediaPlayer once it is prepared; playback
            // starts right after.
            player.setLooping(layout.videoSettings.loop);
            if (layout.videoSettings.muted) player.setVolume(0f, 0f);
            video.start();
        });
        return video;
    }

    public static View lottie(Context context, Layout layout) {
        return lottie(context, layout.value, layout.lottieSettings);
    }

    // From the cache when the presenter warmed it, else loaded now
    public static LottieAnimationView lottie(Context context, String url, AnimationConfig settings) {
        LottieAnimationView lottie = new LottieAnimationView(context);
        if (settings.useFontDelegate) lottie.setFontAssetDelegate(new AssetFontDelegate(context.getAssets()));
        // With repeat, the animation loops forever; otherwise it plays once.
        lottie.setRepeatCount(settings.repeat ? LottieDrawable.INFINITE : 0);
        lottie.setSpeed(settings.speed);
        // The presenter's warmLottie may have put the composition in the cache, which lets it play
        // at once.
        LottieComposition composition = LottieCache.getInstance().get(url);
        if (composition != null) {
            lottie.setComposition(composition);
            lottie.playAnimation();
        } else {
            LottieCache.load(context, lottie, url);
        }
        return lottie;
    }

    public static View webView(Context context, Layout layout) {
        WebView web = new WebView(context);
        // JavaScript is on. A plain WebViewClient makes the WebView load the pages it navigates to
        // itself, instead of handing them to another app.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(layout.value);
        return web;
    }

    // Cards in a horizontal scroll (a card is the screen's width, or cardWidth of it when the
    // adjacent cards show), with dots under them and optional auto scroll.
    public static View carousel(Context context, Layout layout, FlowStep step, ActionCallback callback) {
        CarouselConfig settings = layout.carouselSettings;
        // The width comes from the display, not from the parent. Example: 1080 px with adjacent
        // cards shown and a cardWidth of 0.8 gives 864 px.
        int cardWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * (settings.showAdjacentCards ? settings.cardWidth : 1));
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout cards = new LinearLayout(context);
        scroll.addView(cards);
        for (Layout child : layout.layouts) {
            View view = buildLayoutView(context, child, step, callback, false);
            if (view == null) continue;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The card's width plus its two margins adds up to exactly cardWidth. Example: 8 dp of
            // padding at density 3 is 24 px, so each card is 816 px wide with 24 px on each side,
            // 864 in all.
            params.width = cardWidth - 2 * px(settings.cardPadding);
            params.setMargins(px(settings.cardPadding), 0, px(settings.cardPadding), 0);
            cards.addView(view);
        }
        // The count covers only the children that were built, and so do the dots and the scroll
        // steps.
        int count = cards.getChildCount();

        LinearLayout carousel = new LinearLayout(context);
        carousel.setOrientation(LinearLayout.VERTICAL);
        carousel.addView(scroll);
        LinearLayout dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER);
        dots.setPadding(0, px(settings.indicatorTopMargin), 0, px(settings.indicatorBottomMargin));
        // The dots are still built and updated when hidden; they are just never added.
        if (settings.showIndicators) carousel.addView(dots);
        int[] selected = {-1};
        Runnable select = () -> {
            // The index is the card nearest to the scroll position, capped at the last card.
            // Example: a scrollX of 1300 with cards of 864 gives round(1.50) = 2. With no cards,
            // the index is -1, equal to the start value, so nothing is drawn.
            int index = Math.min(count - 1, Math.round(scroll.getScrollX() / (float) cardWidth));
            // The dots are rebuilt only when the index changes, although the scroll listener fires
            // often.
            if (index == selected[0]) return;
            selected[0] = index;
            dots.removeAllViews();
            for (int i = 0; i < count; i++) {
                int size = px(i == index ? settings.activeSize : settings.inactiveSize);
                View dot = new View(context);
                dot.setBackground(DrawableUtils.createRoundedBackground(Math.max(settings.activeSize, settings.inactiveSize),
                        Color.parseColor(i == index ? settings.activeColor : settings.inactiveColor)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(px(settings.indicatorSpacing) / 2, 0, px(settings.indicatorSpacing) / 2, 0);
                dots.addView(dot, params);
            }
        };
        select.run();
        // The ViewTreeObserver reports scrolls anywhere in the view tree, and the early return in
        // select makes the extra calls cheap.
        scroll.getViewTreeObserver().addOnScrollChangedListener(select::run);
        // The scroll is posted, so it runs after layout, once there is a scroll range.
        scroll.post(() -> scroll.scrollTo(settings.selectedIndex * cardWidth, 0));

        // Auto scroll runs only with at least two built cards.
        if (settings.autoScroll && count > 1) {
            scroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int next = selected[0] + 1;
                    // The loop stops once the carousel is detached, or after the last card unless
                    // it is circular. Example: with 3 cards, selected 2 gives next 3, which wraps
                    // to card 0 when circular and otherwise stops.
                    if (!scroll.isAttachedToWindow() || (next >= count && !settings.circularScroll)) return;
                    scroll.smoothScrollTo((next % count) * cardWidth, 0);
                    // The runnable reposts itself every autoScrollDelay ms.
                    scroll.postDelayed(this, settings.autoScrollDelay);
                }
            }, settings.autoScrollDelay);
        }
        return carousel;
    }

    // Children in numCols equal columns, at most numRows rows when given
    public static View grid(Context context, Layout layout, FlowStep step, ActionCallback callback) {
        GridConfig settings = layout.gridSettings;
        GridLayout grid = new GridLayout(context);
        // Without a positive column count, GridLayout keeps its default.
        if (settings.columns > 0) grid.setColumnCount(settings.columns);
        for (Layout child : layout.layouts) {
            // The limit counts only views that were added. Example: 2 rows of 3 columns build at
            // most 6 children, and children that fail to build do not use up a place.
            if (settings.rows > 0 && settings.columns > 0 && grid.getChildCount() == settings.rows * settings.columns) break;
            View view = buildLayoutView(context, child, step, callback, false);
            if (view == null) continue;
            // A column weight of 1 with a width of 0 gives all columns the same width.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            // The child's height from buildLayoutView is kept. Its margins are replaced by the
            // spacing below.
            params.height = view.getLayoutParams().height;
            // Half the spacing goes on each side, so neighbouring cells are the full spacing
            // apart.
            int h = px(settings.horizontalSpacing) / 2, v = px(settings.verticalSpacing) / 2;
            params.setMargins(h, v, h, v);
            grid.addView(view, params);
        }
        return grid;
    }

    // Time left in the text's style and the given format; RELATIVE_TIME counts duration ms from
    // now, FIXED_TIME down to the duration as a time in ms.
    public static View timer(Context context, Layout layout) {
        TimerConfig settings = layout.timerSettings;
        TextView text = text(context, layout);
        SimpleDateFormat format = new SimpleDateFormat(settings.format, Locale.US);
        // UTC makes the remaining milliseconds format as a duration, with no local offset.
        // Example: 90000 ms left with "mm:ss" shows "01:30".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // FIXED_TIME treats the duration as the end time itself, in epoch ms; otherwise the end is
        // now plus the duration.
        long end = TimerConfig.FIXED_TIME_TYPE.equals(settings.timerType) ? settings.duration : System.currentTimeMillis() + settings.duration;
        new Runnable() {
            @Override
            public void run() {
                long left = Math.max(0, end - System.currentTimeMillis());
                text.setText(format.format(new Date(left)));
                // The first update happens before the view is returned. Without autoStart, the
                // text stays at that first value; otherwise it updates every updateInterval ms
                // until it reaches zero.
                if (left > 0 && settings.autoStart) text.postDelayed(this, settings.updateInterval);
            }
        }.run();
        return text;
    }

    // A card of image, title and subtitle, with its label (badge) at the top end
    public static View card(Context context, Layout layout) {
        CardStyle style = layout.cardWithLabelContainerSettings;
        TileContent content = layout.cardWithLabelSettings.content;
        FrameLayout card = new FrameLayout(context);
        card.setBackground(DrawableUtils.createRoundedBackground(layout.styles.borderRadius, Color.parseColor(style.containerColor)));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The image shows only when set and the title always shows; the subtitle and badge need
        // text.
        if (!content.image.isEmpty()) column.addView(image(context, content.image));
        column.addView(label(context, content.title, style.titleColor, style.titleFontSize));
        if (!content.subtitle.isEmpty()) column.addView(label(context, content.subtitle, style.subtitleColor, style.subtitleFontSize));
        card.addView(column);
        if (!content.badgeText.isEmpty()) {
            TextView badge = label(context, content.badgeText, style.badgeTextColor, style.badgeFontSize);
            badge.setBackground(DrawableUtils.createRoundedBackground(8, Color.parseColor(style.badgeBackgroundColor)));
            badge.setPadding(px(6), px(2), px(6), px(2));
            // The FrameLayout stacks the badge over the column, at the top end corner.
            card.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        return card;
    }

    public static TextView label(Context context, String value, String color, float size) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextColor(Color.parseColor(color));
        // The size is in sp.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return label;
    }

    public static int horizontalGravity(String align) {
        // Null or unknown alignment gives 0, which callers read as no gravity.
        return "CENTER".equals(align) ? Gravity.CENTER_HORIZONTAL : "END".equals(align) ? Gravity.END : "START".equals(align) ? Gravity.START : 0;
    }

    public static int verticalGravity(String align) {
        return "CENTER".equals(align) ? Gravity.CENTER_VERTICAL : "BOTTOM".equals(align) ? Gravity.BOTTOM : "TOP".equals(align) ? Gravity.TOP : 0;
    }

    // Night mode as the device's configuration tells it
    public static boolean isNightMode(Context context) {
        // Only the night bits of uiMode are compared, so other mode flags do not matter.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int px(float dp) {
        // Rounds to the nearest pixel. Example: 10.5 dp at density 2 is 21 px, and 0.3 dp at
        // density 1.5 is 0.45, which rounds to 0.
        return Math.round(DimensionUtils.dpToPx(dp));
    }
}
