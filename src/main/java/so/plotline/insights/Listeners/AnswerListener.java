package so.plotline.insights.Listeners;

import java.util.ArrayList;

// Told a study question's answer; skipped answers come with an empty list
public interface AnswerListener {
    /**
     * index is the question's position in the list the study passed in.
     */
    void onAnswer(String type, Integer index, boolean skipped, ArrayList<String> answers);
}
