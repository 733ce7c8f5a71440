/*
 * Picks the question view class that matches the question's type string and keeps the built view
 * for getView(). It handles six type strings. A null list, a null entry or an unmatched type
 * leaves view null, so callers of getView() must handle null.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;

/**
 * Builder class to create different kinds of view objects according to the question type.
 */

public class QuestionViewBuilder {
    public LinearLayout view;
    /**
     * Leaves view null; getView() then returns null.
     */
    public QuestionViewBuilder(){}
    public QuestionViewBuilder(Context context, Integer questionIndex, List<Question> questions, AnswerListener answerListener, Boolean hidePlotline){
        // questionIndex must be in range, since get throws for a bad index even after the
        // null-list check.
        if (questions != null && questions.get(questionIndex) != null) {
            // A switch on a String throws NullPointerException when the value is null, so each
            // question needs a non-null type.
            switch (questions.get(questionIndex).type) {
                case "MCQ_MULTIPLE_CHOICE":
                    view = new MultipleChoiceQuestionView(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "MCQ_SINGLE_CHOICE":
                    view = new SingleChoiceQuestionView(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "SCALE_NPS":
                    view = new NpsQuestionView(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "TEXT":
                    view = new OpenTextQuestionView(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "SMILEY_RATING":
                    view = new SmileyQuestionView(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
                case "PROMPT":
                    view = new PromptQuestionView(context, questionIndex, questions, answerListener, hidePlotline);
                    break;
            }
        }
    }

    /**
     * Returns null when the constructor matched no type.
     */
    public LinearLayout getView(){
        return view;
    }
}
