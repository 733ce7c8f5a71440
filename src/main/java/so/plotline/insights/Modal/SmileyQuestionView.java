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
 * Smiley rating question: five faces from unhappy to happy, answered with the rating 1 to 5. A
 * required question keeps the finish button disabled until a face is selected.
 */
@SuppressLint("ViewConstructor")
public class SmileyQuestionView extends LinearLayout {
    public static final String[] FACES = {"\uD83D\uDE21", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE0D"};
    public Question question;
    public Integer questionIndex;
    public AnswerListener answerListener;

    public SmileyQuestionView(Context context, Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = qIndex;
        this.question = qList.get(qIndex);

        LinearLayout baseLayout = (LinearLayout) inflate(getContext(), R.layout.plotline_smiley_layout, this);
        LinearLayout layout = baseLayout.findViewById(R.id.smiley_layout);
        layout.setBackground(DrawableUtils.createRoundedBackground(
                StyleConfig.backgroundRadius,
                StyleConfig.getColorOrDefault(getContext(), StyleConfig.background, R.color.plotline_background)
        ));

        // The close button reports the question as skipped with an empty answer list.
        ImageView closeButton = baseLayout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> answerListener.onAnswer(question.type, qIndex, true, new ArrayList<>()));

        int descriptionTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.description, R.color.plotline_description);
        closeButton.setImageDrawable(StyleConfig.createTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionTextColor));
        if (question.hideCloseButton) {
            closeButton.setVisibility(GONE);
        }

        ImageView questionImage = baseLayout.findViewById(R.id.question_image);
        if (question.imageUrl == null || question.imageUrl.isEmpty()) {
            questionImage.setVisibility(GONE);
            ViewUtils.loadQuestionMedia(context,
                    baseLayout.findViewById(R.id.ll_content),
                    baseLayout.findViewById(R.id.study_video_loader),
                    question);
        } else {
            int imageRenderWidth = (int) DimensionUtils.dpToPx(question.imageWidth);
            if (imageRenderWidth > 0) {
                questionImage.getLayoutParams().width = imageRenderWidth;
            }
            DimensionUtils.loadImage(question.imageUrl, context, questionImage);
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
        if (question.description.isEmpty()) {
            descriptionText.setVisibility(GONE);
        }

        // set progress bar colours and progress according to the question index
        ProgressBar progressBar = baseLayout.findViewById(R.id.progressbar);
        StyleConfig.setProgressTint(progressBar, StyleConfig.getColorOrDefault(getContext(), StyleConfig.progressValue, R.color.plotline_progress_value));
        StyleConfig.setProgressBackground(progressBar, StyleConfig.getColorOrDefault(getContext(), StyleConfig.progressBackground, R.color.plotline_progress_background));
        progressBar.setProgress((qIndex + 1) * 100 / (qList.size() + 1));

        // powered by label
        TextView burnedBy = baseLayout.findViewById(R.id.plotline);
        burnedBy.setTextColor(descriptionTextColor);
        burnedBy.setTextSize(StyleConfig.poweredFontSize);
        if (hidePlotline) {
            burnedBy.setVisibility(GONE);
        }

        TextView finishButton = baseLayout.findViewById(R.id.finish_button);
        int buttonBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.buttonBackground, R.color.plotline_button_background);
        finishButton.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_button_black,
                StyleConfig.buttonStyle.borderRadius, buttonBackgroundColor, 0, 0));
        int buttonTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.buttonText, R.color.plotline_button_text);
        ViewUtils.setStyledText(finishButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXT");
        if (StyleConfig.buttonWidth == -1) {
            finishButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            finishButton.setGravity(Gravity.CENTER);
        }

        // one cell per point of the scale; the selected cell swaps the option colours
        int optionBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionBackground, R.color.plotline_option_background);
        int optionTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionText, R.color.plotline_option_text);
        int radius = StyleConfig.optionStyle.borderRadius;
        LinearLayout optionsLayout = baseLayout.findViewById(R.id.options_layout);
        ArrayList<String> answerList = new ArrayList<>();
        List<TextView> cells = new ArrayList<>();
        for (int i = 1; i <= FACES.length; i++) {
            TextView cell = new TextView(context);
            String value = String.valueOf(i);
            cell.setTextSize(28);
            ViewUtils.setStyledText(cell, FACES[i - 1], optionTextColor, "TEXT_TYPE_OPTION_TEXT");
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(DrawableUtils.createRoundedBackground(radius, optionBackgroundColor));
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(2, 0, 2, 0);
            optionsLayout.addView(cell, params);
            cell.setOnClickListener((v) -> {
                for (TextView c : cells) {
                    c.setBackground(DrawableUtils.createRoundedBackground(radius, c == v ? optionTextColor : optionBackgroundColor));
                    c.setTextColor(c == v ? optionBackgroundColor : optionTextColor);
                }
                answerList.clear();
                answerList.add(value);
                ViewUtils.setButtonEnabled(finishButton, true);
            });
            cells.add(cell);
        }
        ViewUtils.setPadding(optionsLayout, StyleConfig.optionPadding);

        TextView lowerLabel = baseLayout.findViewById(R.id.lower_label);
        TextView upperLabel = baseLayout.findViewById(R.id.upper_label);
        ViewUtils.setStyledText(lowerLabel, question.lowerLabel, descriptionTextColor, "TEXT_TYPE_DESCRIPTION");
        ViewUtils.setStyledText(upperLabel, question.upperLabel, descriptionTextColor, "TEXT_TYPE_DESCRIPTION");

        // a required question can be finished once a point is selected
        ViewUtils.setButtonEnabled(finishButton, !question.required);

        // pass the selected point to the listener
        finishButton.setOnClickListener((v) -> answerListener.onAnswer(question.type, qIndex, false, new ArrayList<>(answerList)));

        ViewUtils.applyViewStyles(layout, questionText, descriptionText, progressBar, finishButton, closeButton, questionImage);
        ViewUtils.applyQuestionStyles(question, questionText, descriptionText);
    }
}
