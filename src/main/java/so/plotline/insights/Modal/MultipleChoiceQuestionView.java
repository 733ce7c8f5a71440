package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
 * Survey question with a check box per option: the answer is every checked option's text, in
 * option order. A required question keeps the finish button disabled until one is checked.
 */
@SuppressLint("ViewConstructor")
public class MultipleChoiceQuestionView extends LinearLayout {
    public Question question;
    public Integer questionIndex;
    public AnswerListener answerListener;

    public MultipleChoiceQuestionView(Context context, Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = qIndex;
        this.question = qList.get(qIndex);

        LinearLayout baseLayout = (LinearLayout) inflate(getContext(), R.layout.plotline_multiple_choice_layout, this);
        LinearLayout layout = baseLayout.findViewById(R.id.multiple_choice_layout);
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

        // one check box per option, in the option colours
        int optionBorderColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionBorder, R.color.plotline_option_border);
        int optionBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionBackground, R.color.plotline_option_background);
        int optionTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionText, R.color.plotline_option_text);
        LinearLayout optionsLayout = baseLayout.findViewById(R.id.options_layout);
        List<CheckBox> checkBoxes = new ArrayList<>();
        for (String option : question.options) {
            CheckBox checkBox = new CheckBox(context);
            ViewUtils.setStyledText(checkBox, option, optionTextColor, "TEXT_TYPE_OPTION_TEXT");
            Drawable optionDrawable = StyleConfig.createStyledDrawable(getContext(), R.drawable.plotline_textbg,
                    optionBorderColor, 1, optionBackgroundColor, StyleConfig.optionStyle.borderRadius);
            checkBox.setBackground(optionDrawable);
            StyleConfig.setCheckBoxTint(checkBox, optionTextColor);
            optionsLayout.addView(checkBox, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewUtils.setMargins(checkBox, StyleConfig.optionMargin);
            ViewUtils.setPadding(checkBox, StyleConfig.optionPadding);
            // a required question can be finished once any box is checked
            checkBox.setOnCheckedChangeListener((box, checked) -> {
                boolean anyChecked = false;
                for (CheckBox c : checkBoxes) anyChecked |= c.isChecked();
                ViewUtils.setButtonEnabled(finishButton, !question.required || anyChecked);
            });
            checkBoxes.add(checkBox);
        }
        ViewUtils.setButtonEnabled(finishButton, !question.required);

        // pass the checked options to the listener
        finishButton.setOnClickListener((v) -> {
            ArrayList<String> answerList = new ArrayList<>();
            for (CheckBox c : checkBoxes) {
                if (c.isChecked()) answerList.add(c.getText().toString());
            }
            answerListener.onAnswer(question.type, qIndex, false, answerList);
        });

        ViewUtils.applyViewStyles(layout, questionText, descriptionText, progressBar, finishButton, closeButton, questionImage);
        ViewUtils.applyQuestionStyles(question, questionText, descriptionText);
    }
}
