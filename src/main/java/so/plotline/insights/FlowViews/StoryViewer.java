/*
 * Builds the story thumbnail row and a full-screen dialog that plays one story. buildRow stacks an
 * optional header over a horizontally scrolling row of thumbnails. Tapping a thumbnail stores the
 * story as seen in EncryptedPrefs, redraws its border and starts a new viewer. start adds one
 * progress bar per slide, shows the dialog and calls next. next advances slideIndex, rebuilds
 * slideFrame and reposts itself on a main-thread Handler after the slide's duration. Dismissing
 * the dialog removes that pending post.
 */
package so.plotline.insights.FlowViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;

import so.plotline.insights.Database.EncryptedPrefs;
import so.plotline.insights.FlowViews.Overlay.FlowOverlayView;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StoriesConfig;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.listeners.ActionCallback;

/**
 * A story group: the row of thumbnails (buildRow) and the full-screen viewer that shows one
 * story's slides in turn, each for its duration in seconds; a tap moves on, the close button or
 * the end of the last slide closes it.
 */
public class StoryViewer extends Dialog {
    /**
     * The story id is appended to this prefix to form the preference key; the value "1" marks the
     * story as seen.
     */
    public static final String SEEN_PREFIX = "plotline_story_seen_";

    public final Story story;
    public final StoriesConfig config;
    public final FrameLayout slideFrame;
    public final LinearLayout progress;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This single Runnable instance is posted and removed. Handler.removeCallbacks matches by
     * identity, so a fresh this::next each time would never be cancelled.
     */
    public final Runnable next = this::next;
    /**
     * Starts before the first slide so that the first call to next shows slide 0.
     */
    public int slideIndex = -1;
    /** The slides' overlay and canvas buttons act as the widget's (see PlotlineWidget.onAction). */
    public final ActionCallback onAction;

    public StoryViewer(Context context, String widgetId, Story story, StoriesConfig config) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.story = story;
        this.config = config;
        onAction = PlotlineWidget.onAction(context, widgetId, null, this::dismiss);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        // A tap anywhere on the viewer advances the story. The close button has its own listener,
        // so tapping it dismisses the viewer without advancing.
        root.setOnClickListener(v -> next());
        slideFrame = new FrameLayout(context);
        root.addView(slideFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progress = new LinearLayout(context);
        int pad = dp(8);
        progress.setPadding(pad, pad, pad, pad);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        View close;
        // A usable closeButtonUrl gives an image button. Otherwise a white ✕ glyph is shown in the
        // 40dp square.
        if (StoriesConfig.isValidUrl(config.closeButtonUrl)) {
            close = new ImageView(context);
            DimensionUtils.loadImage(config.closeButtonUrl, context, (ImageView) close);
        } else {
            TextView text = new TextView(context);
            text.setText("\u2715");
            text.setTextColor(Color.WHITE);
            text.setTextSize(20);
            text.setGravity(Gravity.CENTER);
            close = text;
        }
        close.setOnClickListener(v -> dismiss());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.END);
        closeParams.topMargin = dp(16);
        root.addView(close, closeParams);
        setContentView(root);
        // Removing the pending auto-advance stops next from running again after the dialog has
        // closed.
        setOnDismissListener(d -> handler.removeCallbacks(next));
    }

    /**
     * The pixel value is truncated toward zero, so 2.75px becomes 2.
     */
    public static int dp(float value) {
        return (int) DimensionUtils.dpToPx(value);
    }

    /**
     * A malformed, empty or null colour string makes Color.parseColor throw, and the fallback is
     * returned instead.
     */
    public static int color(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static boolean isSeen(Context context, Story story) {
        // Only a stored "1" counts as seen. A missing preference yields the null default, which
        // gives false.
        return "1".equals(EncryptedPrefs.getPref(context, SEEN_PREFIX + story.storyId, null));
    }

    /** The thumbnails of the group's stories, with StoriesConfig's sizes, borders and titles. */
    public static View buildRow(Context context, Widget widget) {
        Widget.StoryGroup group = widget.storyGroup;
        StoriesConfig config = group.config;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The header is built only when it is present and valid. Its action callback hides the
        // whole column, header and row together.
        if (config.widgetHeader != null && config.widgetHeader.isValid) {
            View header = FlowViewFactory.buildLayoutView(context, config.widgetHeader, new FlowStep(),
                    PlotlineWidget.onAction(context, widget.widgetId, null, () -> column.setVisibility(View.GONE)), false);
            if (header != null) column.addView(header);
        }
        LinearLayout row = new LinearLayout(context);
        ViewUtils.setPadding(row, config.padding);
        for (Story story : group.stories) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Spacing goes only between thumbnails. With three stories, the second and third each
            // get interStorySpacing as a left margin.
            if (row.getChildCount() > 0) params.leftMargin = dp(config.interStorySpacing);
            row.addView(buildThumbnail(context, widget.widgetId, story, config), params);
        }
        // The row scrolls sideways when it is wider than the screen, and its scrollbar is hidden.
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        column.addView(scroll);
        return column;
    }

    public static View buildThumbnail(Context context, String widgetId, Story story, StoriesConfig config) {
        boolean circle = "THUMBNAIL_TYPE_CIRCLE".equals(config.thumbnailType);
        // Circles use thumbnailSize for both sides, while other types use the background image's
        // width and height.
        int width = dp(circle ? config.thumbnailSize : config.backgroundImageWidth);
        int height = dp(circle ? config.thumbnailSize : config.backgroundImageHeight);
        // The ring is the extra size the border has over the thumbnail, clamped at 0. For example,
        // borderSize 70 and thumbnailSize 64 give dp(6). The border view is that much larger than
        // the image, which stays centred, leaving half the ring on each side.
        int ring = Math.max(0, dp(config.borderSize - config.thumbnailSize));
        // A circle is a round rect with half its size as radius
        float radius = circle ? (width + ring) / 2f : dp(config.backgroundImageBorderRadius);

        FrameLayout frame = new FrameLayout(context);
        ImageView border = new ImageView(context);
        border.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.addView(border, new FrameLayout.LayoutParams(width + ring, height + ring));
        // The image clips to its own half width, while the border's radius includes the ring, so
        // both stay round at their different sizes.
        float clipRadius = circle ? width / 2f : radius;
        Path clip = new Path();
        // Clips the image to a rounded rectangle built from the view's current size on every draw.
        // A single Path is reused for this.
        ImageView image = new ImageView(context) {
            @Override
            public void draw(Canvas canvas) {
                clip.reset();
                clip.addRoundRect(0, 0, getWidth(), getHeight(), clipRadius, clipRadius, Path.Direction.CW);
                canvas.clipPath(clip);
                super.draw(canvas);
            }
        };
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The light grey shows wherever no image has been drawn inside the clip.
        image.setBackgroundColor(Color.LTGRAY);
        frame.addView(image, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        // Circles always show thumbnailImg. Rectangles show backgroundImg and fall back to
        // thumbnailImg when backgroundImg is empty.
        DimensionUtils.loadImage(circle || story.backgroundImg.isEmpty() ? story.thumbnailImg : story.backgroundImg, context, image);
        setBorder(context, border, story, config, radius);

        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.addView(frame);
        TextView title = new TextView(context);
        title.setText(story.storyTitle);
        title.setGravity(Gravity.CENTER);
        // The title is no wider than the border box around the thumbnail.
        title.setMaxWidth(width + ring);
        // A font size of 0 or less keeps the default size. A weight of 600 or more turns bold, so
        // 500 stays regular. A line count of 0 leaves the lines unlimited.
        if (config.storyTitleStyle.fontSize > 0) title.setTextSize(config.storyTitleStyle.fontSize);
        title.setTextColor(color(config.storyTitleStyle.fontColor, Color.BLACK));
        if (config.storyTitleStyle.fontWeight >= 600) title.setTypeface(Typeface.DEFAULT_BOLD);
        if (config.storyTitleStyle.numberOfLines > 0) title.setMaxLines(config.storyTitleStyle.numberOfLines);
        item.addView(title);
        item.setOnClickListener(v -> {
            // The seen flag is written before setBorder, so the border is redrawn in its seen
            // style. Each tap opens a new viewer.
            EncryptedPrefs.putPref(context, SEEN_PREFIX + story.storyId, "1");
            setBorder(context, border, story, config, radius);
            new StoryViewer(context, widgetId, story, config).start();
        });
        return item;
    }

    /** The seen or unseen border: an image when its URL is usable, otherwise a coloured ring. */
    public static void setBorder(Context context, ImageView border, Story story, StoriesConfig config, float radius) {
        boolean seen = isSeen(context, story);
        // The dark unseen variants apply only when the config provides them and the device is in
        // night mode. A seen story always uses the seen values.
        boolean dark = config.hasDarkUnseenBorder() && FlowViewFactory.isNightMode(context);
        String url = seen ? config.seenBorderUrl : dark ? config.unseenBorderUrlDark : config.unseenBorderUrl;
        String colour = seen ? config.seenBorderColor : dark ? config.unseenBorderColorDark : config.unseenBorderColor;
        // Both the image and the background are cleared first, so an earlier unseen border does
        // not remain under the new one.
        border.setImageDrawable(null);
        border.setBackground(null);
        // An unseen border uses its URL only when unseenBorderThroughImageUrl is set; otherwise it
        // falls back to the coloured ring. An empty colour leaves no border, and an unparseable
        // colour draws grey.
        if (StoriesConfig.isValidUrl(url) && (seen || config.unseenBorderThroughImageUrl)) {
            DimensionUtils.loadImage(url, context, border);
        } else if (!colour.isEmpty()) {
            GradientDrawable ring = new GradientDrawable();
            ring.setCornerRadius(radius);
            ring.setStroke(dp(config.borderThickness), color(colour, Color.GRAY));
            border.setBackground(ring);
        }
    }

    public void start() {
        // A story without slides shows nothing and adds no progress bars.
        if (story.slides.isEmpty()) return;
        for (int i = 0; i < story.slides.size(); i++) {
            // Each bar has zero width and weight 1, so the bars share the row equally. Each bar is
            // 3dp high with 2dp on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(3), 1);
            params.leftMargin = params.rightMargin = dp(2);
            progress.addView(new View(getContext()), params);
        }
        show();
        next();
    }

    /** Shows the next slide, or closes the viewer after the last. */
    public void next() {
        // Cancelling the pending post first means a tap followed by the timer cannot skip a slide.
        handler.removeCallbacks(next);
        // Moving past the last slide closes the viewer, whether the move came from a tap or the
        // timer.
        if (slideIndex + 1 >= story.slides.size()) {
            dismiss();
            return;
        }
        slideIndex++;
        for (int i = 0; i < progress.getChildCount(); i++) {
            // Bars up to and including the current slide are solid white. Later bars are white
            // with alpha 0x66.
            progress.getChildAt(i).setBackgroundColor(i <= slideIndex ? Color.WHITE : 0x66FFFFFF);
        }
        Slide slide = story.slides.get(slideIndex);
        slideFrame.removeAllViews();
        try {
            slideFrame.addView(buildSlide(slide), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // A missing duration shows the slide for 5000 ms. A duration of 7 gives 7000 ms, and
        // multiplying by a long keeps large durations from overflowing int.
        handler.postDelayed(next, slide.duration == null ? 5000 : slide.duration * 1000L);
    }

    public View buildSlide(Slide slide) {
        Context context = getContext();
        FrameLayout content = new FrameLayout(context);
        content.setBackgroundColor(color(slide.slideBackgroundColor, Color.BLACK));
        String url = slide.getMediaUrl();
        // Without a media URL, the slide shows only its background colour.
        if (url != null && !url.isEmpty()) {
            View media;
            // Lottie is checked first, then VIDEO. Any other type is loaded as an image.
            if (slide.isLottie()) {
                LottieAnimationView lottie = new LottieAnimationView(context);
                LottieCache.load(context, lottie, url);
                media = lottie;
            } else if ("VIDEO".equals(slide.slideType)) {
                VideoView video = new VideoView(context);
                video.setVideoURI(Uri.parse(url));
                // Playback starts only once the video is prepared.
                video.setOnPreparedListener(player -> video.start());
                media = video;
            } else {
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                DimensionUtils.loadImage(url, context, image);
                media = image;
            }
            content.addView(media, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (slide.slideGradient) {
            View shade = new View(context);
            // Half-transparent black at the top and bottom fades to clear in the middle.
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x80000000, Color.TRANSPARENT, 0x80000000}));
            content.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A button's response names the slide as its step
        FlowStep step = new FlowStep();
        step.stepId = slide.slideId;
        // A valid overlay is laid across the full width at the bottom of the slide.
        if (slide.overlayLayout.isValid) {
            View overlay = FlowViewFactory.buildLayoutView(context, slide.overlayLayout, step, onAction, false);
            if (overlay != null) content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        // When wrapping is not possible, the slide is returned without its canvas elements.
        // Otherwise the listener and step are set before any element is added.
        FlowOverlayView canvas = FlowOverlayView.wrap(content);
        if (canvas == null) return content;
        canvas.setActionListener(onAction).setFlowStep(step);
        for (CanvasElement element : slide.canvasElements) canvas.addElement(element);
        return canvas;
    }
}
