package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.graphics.drawable.LayerDrawable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

/**
 * Survey question with one selectable option: the answer is the selected option's text. A
 * required question keeps the finish button disabled until an option is selected.
 */
@SuppressLint("ViewConstructor")
public class SingleChoiceQuestionView extends QuestionFrame {
    public SingleChoiceQuestionView(Context context, Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        super(context, R.layout.plotline_single_choice_layout, R.id.single_choice_layout, qIndex, qList, answerListener, hidePlotline);

        // one radio button per option, marked with the toggle drawable when selected
        RadioGroup optionsLayout = findViewById(R.id.options_layout);
        for (String option : question.options) {
            RadioButton radioButton = new RadioButton(context);
            // The group tracks the selection by id, and the finish handler looks the selected
            // button up by it.
            radioButton.setId(generateViewId());
            ViewUtils.setStyledText(radioButton, option, optionTextColor, "TEXT_TYPE_OPTION_TEXT");
            radioButton.setBackground(StyleConfig.createStyledDrawable(getContext(), R.drawable.plotline_textbg,
                    optionBorderColor, 1, optionBackgroundColor, StyleConfig.optionStyle.borderRadius));
            // Every button starts with the unselected mark.
            radioButton.setButtonDrawable(toggleMark(optionTextColor, false));
            optionsLayout.addView(radioButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewUtils.setMargins(radioButton, StyleConfig.optionMargin);
            ViewUtils.setPadding(radioButton, StyleConfig.optionPadding);
            // Fires on uncheck as well as check, so the previously selected button loses its dot.
            radioButton.setOnCheckedChangeListener((button, checked) -> button.setButtonDrawable(toggleMark(optionTextColor, checked)));
        }
        // a required question can be finished once an option is selected
        optionsLayout.setOnCheckedChangeListener((group, checkedId) -> ViewUtils.setButtonEnabled(finishButton, true));
        // Only an optional question starts enabled. Once enabled, the button stays enabled, since
        // a radio group offers no way to clear the selection.
        ViewUtils.setButtonEnabled(finishButton, !question.required);

        // pass the selected option to the listener
        finishButton.setOnClickListener((v) -> {
            ArrayList<String> answerList = new ArrayList<>();
            // With nothing selected the id is -1 and the lookup gives null, which leaves the list
            // empty.
            RadioButton selected = optionsLayout.findViewById(optionsLayout.getCheckedRadioButtonId());
            if (selected != null) answerList.add(selected.getText().toString());
            answerListener.onAnswer(question.type, qIndex, false, answerList);
        });

        applyStyles();
    }
    /**
     * The toggle drawable's outer ring in the option text colour; its inner dot shows only when
     * selected.
     */
    public Drawable toggleMark(int color, boolean selected) {
        // The drawable must be a layer list with an inner_circle layer; otherwise the cast or the
        // lookup fails.
        LayerDrawable mark = (LayerDrawable) StyleConfig.createToggleDrawable(getContext(), R.drawable.plotline_radio_toggle, color);
        // Alpha 0 hides the dot and 255 shows it fully.
        mark.findDrawableByLayerId(R.id.inner_circle).setAlpha(selected ? 255 : 0);
        return mark;
    }
}
