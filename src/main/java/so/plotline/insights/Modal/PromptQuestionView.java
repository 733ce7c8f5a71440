/*
 * Builds a survey step that only shows content and asks for acknowledgement, with no answer input.
 * It inflates its own layout and styles the background, close icon, title, description, optional
 * image or media, progress bar and powered-by label from StyleConfig, with resource colors as
 * fallbacks. The close button reports a skip to the AnswerListener, and the submit button reports
 * a fixed "SUBMIT" answer.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class PromptQuestionView extends LinearLayout {
    public Question question;
    public Integer questionIndex;
    public AnswerListener answerListener;

    /**
     * qIndex must index into qList, or get throws; hidePlotline must not be null because it is
     * unboxed below.
     */
    public PromptQuestionView(Context context, Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = qIndex;
        this.question = qList.get(qIndex);

        // Inflating with this as root attaches the layout here and returns this, which is why the
        // LinearLayout cast holds.
        LinearLayout baseLayout = (LinearLayout) inflate(getContext(), R.layout.plotline_prompt_layout, this);
        LinearLayout layout = baseLayout.findViewById(R.id.prompt_layout);
        layout.setBackground(DrawableUtils.createRoundedBackground(
                StyleConfig.backgroundRadius,
                StyleConfig.getColorOrDefault(getContext(), StyleConfig.background, R.color.plotline_background)
        ));

        ImageView closeButton = baseLayout.findViewById(R.id.close_button);
        // Closing is reported as a skip: skip flag true and an empty answer list.
        closeButton.setOnClickListener(view -> answerListener.onAnswer(question.type, qIndex, true, new ArrayList<>()));

        int descriptionTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.description, R.color.plotline_description);

        closeButton.setImageDrawable(
                StyleConfig.createTintedDrawable(
                        getContext(),
                        R.drawable.plotline_ic_close,
                        descriptionTextColor
                )
        );

        if (question.hideCloseButton) {
            closeButton.setVisibility(GONE);
        }

        ImageView questionImage = baseLayout.findViewById(R.id.question_image);
        // No image URL means the image view is hidden and the media loader fills the content area;
        // otherwise the image is sized and loaded.
        if (question.imageUrl == null || question.imageUrl.isEmpty()) {
            questionImage.setVisibility(GONE);
            ViewUtils.loadQuestionMedia(context,
                    baseLayout.findViewById(R.id.ll_content),
                    baseLayout.findViewById(R.id.study_video_loader),
                    question);
        } else {
            // If the converted width is zero or negative, the XML width is kept.
            int imageRenderWidth = (int) DimensionUtils.dpToPx(question.imageWidth);
            if (imageRenderWidth > 0 )
            {
                questionImage.getLayoutParams().width = imageRenderWidth;
            }

            // load the question image
            DimensionUtils.loadImage(
                    question.imageUrl,
                    context,
                    questionImage
            );
            questionImage.setVisibility(VISIBLE);
        }

        TextView questionText = baseLayout.findViewById(R.id.question_text);
        ViewUtils.setStyledTitle(questionText,
                question.title,
                StyleConfig.getColorOrDefault(getContext(), StyleConfig.title, R.color.plotline_title),
                "TEXT_TYPE_TITLE",
                question.required
        );

        TextView descriptionText = baseLayout.findViewById(R.id.description_text);
        ViewUtils.setStyledText(descriptionText, question.description, descriptionTextColor, "TEXT_TYPE_DESCRIPTION");
        // Only an empty description is hidden; whitespace-only text still shows.
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        }


        // set progress bar settings
        ProgressBar progressBar = baseLayout.findViewById(R.id.progressbar);

        // set color of progress value & background
        int progressValueColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.progressValue, R.color.plotline_progress_value);
        int progressBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.progressBackground, R.color.plotline_progress_background);
        StyleConfig.setProgressTint(progressBar, progressValueColor);
        // The progress set next is (qIndex + 1) * 100 / (size + 1), so the last of 4 questions
        // gives 4 * 100 / 5 = 80 and the bar never fills.
        StyleConfig.setProgressBackground(progressBar, progressBackgroundColor);

        // set progress of the progress bar according to the question index
        progressBar.setProgress((qIndex + 1) * 100 / (qList.size() + 1));

        // powered by label
        TextView poweredBy = baseLayout.findViewById(R.id.plotline);

        // set color of powered by
        poweredBy.setTextColor(descriptionTextColor);

        // set font size of powered by
        poweredBy.setTextSize(StyleConfig.poweredFontSize);

        if (hidePlotline) {
            poweredBy.setVisibility(GONE);
        }

        // There is no enable or disable logic for this button, so it stays clickable from the
        // start.
        TextView submitButton = baseLayout.findViewById(R.id.finish_button);

        // set button backgrounds
        int buttonBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.buttonBackground, R.color.plotline_button_background);
        Drawable buttonDrawable = StyleConfig.createBorderedDrawable(
                getContext(),
                R.drawable.plotline_button_black,
                StyleConfig.buttonStyle.borderRadius,
                buttonBackgroundColor,
                0,
                0
        );
        submitButton.setBackground(buttonDrawable);

        // set submit button text
        int buttonTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.buttonText, R.color.plotline_button_text);
        ViewUtils.setStyledText(submitButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXT");
        // This plain setText replaces the text that setStyledText just applied.
        submitButton.setText(question.buttonText);
        submitButton.setVisibility(VISIBLE);

        // A StyleConfig button width of -1 stretches the button across the row and centers its
        // label.
        if ( StyleConfig.buttonWidth == -1 ) {
            submitButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            submitButton.setGravity(Gravity.CENTER);
        }

        // on click event of submit button
        submitButton.setOnClickListener((v) -> {
            // The answer carries no user input: a single constant "SUBMIT" with the skip flag
            // false.
            ArrayList<String> answerList = new ArrayList<>();
            answerList.add("SUBMIT");
            answerListener.onAnswer(question.type, qIndex, false, answerList);
        });

        // Shared view and question styles are applied last, after all content and listeners are in
        // place.
        ViewUtils.applyViewStyles(layout, questionText, descriptionText, progressBar, submitButton, closeButton, questionImage);
        ViewUtils.applyQuestionStyles(question, questionText, descriptionText);
    }
}
