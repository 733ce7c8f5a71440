package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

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
public class MultipleChoiceQuestionView extends QuestionFrame {
    public MultipleChoiceQuestionView(Context context, Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        super(context, R.layout.plotline_multiple_choice_layout, R.id.multiple_choice_layout, qIndex, qList, answerListener, hidePlotline);

        // one check box per option, in the option colours
        LinearLayout optionsLayout = findViewById(R.id.options_layout);
        // Filled as the boxes are made, before any click can fire, so every handler sees all
        // boxes. Both the check handler and the finish handler read this list.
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
                // Rescans every box instead of keeping a count. Unchecking one of two checked
                // boxes therefore keeps the button enabled.
                for (CheckBox c : checkBoxes) anyChecked |= c.isChecked();
                ViewUtils.setButtonEnabled(finishButton, !question.required || anyChecked);
            });
            checkBoxes.add(checkBox);
        }
        // No box is checked yet, so only an optional question starts with the button enabled.
        ViewUtils.setButtonEnabled(finishButton, !question.required);

        // pass the checked options to the listener
        finishButton.setOnClickListener((v) -> {
            ArrayList<String> answerList = new ArrayList<>();
            for (CheckBox c : checkBoxes) {
                // The answer follows option order, not the order the boxes were checked in. An
                // optional question finished with nothing checked sends an empty list with skipped
                // false.
                if (c.isChecked()) answerList.add(c.getText().toString());
            }
            answerListener.onAnswer(question.type, qIndex, false, answerList);
        });

        // Called once the options are in the layout, as QuestionFrame expects.
        applyStyles();
    }
}
