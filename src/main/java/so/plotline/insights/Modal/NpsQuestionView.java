package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

/**
 * Net promoter score question: a scale from 0 to 10, answered with the selected number. A
 * required question keeps the finish button disabled until a number is selected.
 */
@SuppressLint("ViewConstructor")
public class NpsQuestionView extends QuestionFrame {
    public NpsQuestionView(Context context, Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        // Scale 0 to 10: first 0, count 11, numbers shown, default text size.
        this(context, R.layout.plotline_nps_layout, R.id.nps_layout, 0, 11, null, 0, qIndex, qList, answerListener, hidePlotline);
    }

    /**
     * A scale of count cells answered with first up to first + count - 1; cells show the labels
     * (in the given text size, when above 0) or else the numbers.
     */
    NpsQuestionView(Context context, int layoutRes, int layoutId, int first, int count, String[] labels, float textSize,
                    Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        super(context, layoutRes, layoutId, qIndex, qList, answerListener, hidePlotline);

        // one cell per point of the scale; the selected cell swaps the option colours
        int radius = StyleConfig.optionStyle.borderRadius;
        LinearLayout optionsLayout = findViewById(R.id.options_layout);
        // Holds at most one value, because each click replaces it. The answer is the last cell
        // selected.
        ArrayList<String> answerList = new ArrayList<>();
        List<TextView> cells = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            TextView cell = new TextView(context);
            // The answer is always the number, even when a label is shown. For example, the third
            // smiley (first 1, i 2) answers "3".
            String value = String.valueOf(first + i);
            if (textSize > 0) cell.setTextSize(textSize);
            // labels, when given, needs at least count entries.
            ViewUtils.setStyledText(cell, labels == null ? value : labels[i], optionTextColor, "TEXT_TYPE_OPTION_TEXT");
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(DrawableUtils.createRoundedBackground(radius, optionBackgroundColor));
            // Zero width with weight 1 splits the row evenly between the cells.
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(2, 0, 2, 0);
            optionsLayout.addView(cell, params);
            cell.setOnClickListener((v) -> {
                for (TextView c : cells) {
                    // The clicked cell swaps text and background colours and the others are reset,
                    // so only one looks selected.
                    c.setBackground(DrawableUtils.createRoundedBackground(radius, c == v ? optionTextColor : optionBackgroundColor));
                    c.setTextColor(c == v ? optionBackgroundColor : optionTextColor);
                }
                answerList.clear();
                answerList.add(value);
                // Stays enabled from here on, since a cell cannot be deselected.
                ViewUtils.setButtonEnabled(finishButton, true);
            });
            cells.add(cell);
        }
        ViewUtils.setPadding(optionsLayout, StyleConfig.optionPadding);

        TextView lowerLabel = findViewById(R.id.lower_label);
        TextView upperLabel = findViewById(R.id.upper_label);
        ViewUtils.setStyledText(lowerLabel, question.lowerLabel, descriptionTextColor, "TEXT_TYPE_DESCRIPTION");
        ViewUtils.setStyledText(upperLabel, question.upperLabel, descriptionTextColor, "TEXT_TYPE_DESCRIPTION");

        // a required question can be finished once a point is selected
        ViewUtils.setButtonEnabled(finishButton, !question.required);

        // pass the selected point to the listener
        finishButton.setOnClickListener((v) -> answerListener.onAnswer(question.type, qIndex, false, new ArrayList<>(answerList)));

        applyStyles();
    }
}
