/*
 * Builds the shared body of a study question from one Question and the style config, inflating the
 * subclass's layout into itself and styling the parts every choice or scale question has. The
 * constructor looks up the question by its index in the list and wires the close button to report
 * a skip through the AnswerListener. It leaves the finish button to the subclass, which sets its
 * enabled state and click handler after super returns. The option colours are read last so that
 * subclass constructors can use them when they build the options. Subclasses end their
 * constructors with applyStyles().
 */
package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

/**
 * The frame the choice and scale questions share: background, close button (skips), question
 * image or media, title, description, progress bar, powered-by label and finish button. Subclasses
 * add their options, then call applyStyles().
 */
@SuppressLint("ViewConstructor")
class QuestionFrame extends LinearLayout {
    /**
     * The question at questionIndex in the list given to the constructor; the views read its
     * texts, flags and options.
     */
    public Question question;
    public Integer questionIndex;
    public AnswerListener answerListener;
    public LinearLayout layout;
    public ImageView closeButton;
    public ImageView questionImage;
    public TextView questionText;
    public TextView descriptionText;
    public ProgressBar progressBar;
    /**
     * Only its colours and text are set here; each subclass sets its enabled state and its click
     * handler.
     */
    public TextView finishButton;
    /**
     * Also tints the close icon and colours the powered-by label.
     */
    public int descriptionTextColor;
    /**
     * The option colours are assigned at the end of the constructor and read by the subclass
     * constructors, which run after it.
     */
    public int optionBorderColor;
    public int optionBackgroundColor;
    public int optionTextColor;

    QuestionFrame(Context context, int layoutRes, int layoutId, Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = qIndex;
        this.question = qList.get(qIndex);

        // Inflates with this frame as the parent, so the views below are found through this
        // frame's findViewById.
        inflate(getContext(), layoutRes, this);
        layout = findViewById(layoutId);
        layout.setBackground(DrawableUtils.createRoundedBackground(
                StyleConfig.backgroundRadius,
                StyleConfig.getColorOrDefault(getContext(), StyleConfig.background, R.color.plotline_background)
        ));

        // The close button reports the question as skipped with an empty answer list.
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> answerListener.onAnswer(question.type, qIndex, true, new ArrayList<>()));

        descriptionTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.description, R.color.plotline_description);
        closeButton.setImageDrawable(StyleConfig.createTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionTextColor));
        if (question.hideCloseButton) {
            closeButton.setVisibility(GONE);
        }

        questionImage = findViewById(R.id.question_image);
        // Without an image URL, the image view is hidden and ViewUtils.loadQuestionMedia fills the
        // content area instead, using the video loader view; with a URL, that media path is not
        // taken.
        if (question.imageUrl == null || question.imageUrl.isEmpty()) {
            questionImage.setVisibility(GONE);
            ViewUtils.loadQuestionMedia(context, findViewById(R.id.ll_content), findViewById(R.id.study_video_loader), question);
        } else {
            // imageWidth is in dp; a width of 0 or less keeps the layout's own width for the
            // image.
            int imageRenderWidth = (int) DimensionUtils.dpToPx(question.imageWidth);
            if (imageRenderWidth > 0) {
                questionImage.getLayoutParams().width = imageRenderWidth;
            }
            DimensionUtils.loadImage(question.imageUrl, context, questionImage);
            questionImage.setVisibility(VISIBLE);
        }

        questionText = findViewById(R.id.question_text);
        ViewUtils.setStyledTitle(questionText, question.title,
                StyleConfig.getColorOrDefault(getContext(), StyleConfig.title, R.color.plotline_title),
                "TEXT_TYPE_TITLE", question.required);

        descriptionText = findViewById(R.id.description_text);
        ViewUtils.setStyledText(descriptionText, question.description, descriptionTextColor, "TEXT_TYPE_DESCRIPTION");
        // Hidden when empty, so an absent description takes no space.
        if (question.description.isEmpty()) {
            descriptionText.setVisibility(GONE);
        }

        // set progress bar colours and progress according to the question index
        progressBar = findViewById(R.id.progressbar);
        StyleConfig.setProgressTint(progressBar, StyleConfig.getColorOrDefault(getContext(), StyleConfig.progressValue, R.color.plotline_progress_value));
        StyleConfig.setProgressBackground(progressBar, StyleConfig.getColorOrDefault(getContext(), StyleConfig.progressBackground, R.color.plotline_progress_background));
        // Integer arithmetic over one more step than there are questions, so the bar stays below
        // 100 while a question shows; for 3 questions, index 0 gives 100/4 = 25 and index 2 gives
        // 300/4 = 75.
        progressBar.setProgress((qIndex + 1) * 100 / (qList.size() + 1));

        // powered by label
        TextView poweredBy = findViewById(R.id.plotline);
        poweredBy.setTextColor(descriptionTextColor);
        poweredBy.setTextSize(StyleConfig.poweredFontSize);
        if (hidePlotline) {
            poweredBy.setVisibility(GONE);
        }

        finishButton = findViewById(R.id.finish_button);
        int buttonBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.buttonBackground, R.color.plotline_button_background);
        finishButton.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_button_black,
                StyleConfig.buttonStyle.borderRadius, buttonBackgroundColor, 0, 0));
        int buttonTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.buttonText, R.color.plotline_button_text);
        ViewUtils.setStyledText(finishButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXT");
        // A button width of -1 stretches the button to the frame's width and centres its text;
        // other values keep the layout's width.
        if (StyleConfig.buttonWidth == -1) {
            finishButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            finishButton.setGravity(Gravity.CENTER);
        }

        // option colours for the subclasses
        optionBorderColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionBorder, R.color.plotline_option_border);
        optionBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionBackground, R.color.plotline_option_background);
        optionTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionText, R.color.plotline_option_text);
    }

    /** The styles from the style config and the question, once the options are in place. */
    void applyStyles() {
        // The question's own styles for the title and description are applied after the shared
        // view styles.
        ViewUtils.applyViewStyles(layout, questionText, descriptionText, progressBar, finishButton, closeButton, questionImage);
        ViewUtils.applyQuestionStyles(question, questionText, descriptionText);
    }
}
