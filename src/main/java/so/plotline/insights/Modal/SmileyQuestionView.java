package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

/**
 * Smiley rating question: five faces from unhappy to happy, answered with the rating 1 to 5. A
 * required question keeps the finish button disabled until a face is selected.
 */
@SuppressLint("ViewConstructor")
public class SmileyQuestionView extends NpsQuestionView {
    /**
     * Order matters: the face at position i answers the rating i + 1.
     */
    public static final String[] FACES = {"\uD83D\uDE21", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE0D"};

    public SmileyQuestionView(Context context, Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        // Scale starts at 1, with one cell per face, in text size 28.
        super(context, R.layout.plotline_smiley_layout, R.id.smiley_layout, 1, FACES.length, FACES, 28, qIndex, qList, answerListener, hidePlotline);
    }
}
