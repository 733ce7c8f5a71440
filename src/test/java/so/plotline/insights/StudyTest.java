/*
 * Checks study dialogs. studyData() builds server data for one study triggered by checkout, and
 * question() builds each question. Some tests let the tracked event show the study; showStudy()
 * instead creates the dialog directly and sets the shown flag. The tests look up views in the
 * active StudyModal window by their text, tap them, and read answers back from the server's
 * /study-response requests. Each test then checks that the dialog and the shown flag were cleared.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Comparator;
import java.util.List;

import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Modal.SmileyQuestionView;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Models.Question;

public class StudyTest extends SdkTestBase {
    static JSONObject question(String type, String title, boolean required) throws Exception {
        // The button reads "Next", so "Next" is tapped to move on and to finish.
        return new JSONObject().put("type", type).put("title", title).put("buttonText", "Next").put("required", required);
    }

    JSONObject studyData(String id, JSONObject... questions) throws Exception {
        // One study triggered by checkout, with no user filters or dismiss events; the style
        // blocks are present but empty.
        JSONObject init = new JSONObject().put("studies", new JSONArray().put(new JSONObject().put("studyId", id)
                        .put("triggerEvents", new JSONArray().put("checkout")).put("userFilters", new JSONArray()).put("dismissEvents", new JSONArray())))
                .put("styles", new JSONObject().put("studyButtonStyle", new JSONObject()).put("studyOptionStyle", new JSONObject()));
        // No thank-you screen and no delay, so the first question shows as soon as the study is
        // triggered.
        JSONObject study = new JSONObject().put("showThankYouScreen", false).put("delay", 0).put("questions", new JSONArray(questions));
        return new JSONObject().put("init", init).put("studies", new JSONObject().put(id, study));
    }

    /** The shown view in the study dialog whose text is text (a title may carry " *"). */
    static View find(View view, String text) {
        // Unlike FlowTest.find, this search goes into hidden groups and tests only the match for
        // isShown; it returns only a text that is an exact match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View find(String text) {
        // Gives null while no study dialog is active.
        return StudyModal.active == null ? null : find(StudyModal.active.getWindow().getDecorView(), text);
    }

    static void tap(String text) {
        waitUntil(() -> find(text) != null);
        find(text).performClick();
    }

    StudyModal showStudy(String id, boolean thankYou, JSONObject... questions) throws Exception {
        // Written before launch so the server already holds the study when the SDK initialises.
        setData(studyData(id, questions));
        launch();
        // The same question JSON the server holds, parsed the way the SDK parses it.
        List<Question> list = Question.parseList(new JSONArray(questions));
        StudyModal modal = StudyModal.create(activity, id, list, thankYou, "Thanks!", false, "", 0);
        // Set by hand because the study is shown directly, not through a tracked event; the tests
        // check that it is cleared.
        Plotline.getInstance().setStudyShown(true);
        modal.show();
        return modal;
    }

    // checkout -> the study shows; a single choice, two picks of a multiple choice, an NPS answer
    // and a prompt's button reach the stand-in, then the study closes and another campaign may show.
    @Test
    public void trackedEventShowsStudyAndSendsAnswers() throws Exception {
        setData(studyData("s1", question("MCQ_SINGLE_CHOICE", "How did you pay?", true).put("options", new JSONArray().put("Card").put("Cash")),
                question("MCQ_MULTIPLE_CHOICE", "What did you buy?", true).put("options", new JSONArray().put("Shoes").put("Hats").put("Bags")),
                question("SCALE_NPS", "Recommend us?", false), question("PROMPT", "Rate us in the store", false)));
        launch();
        Track.trackEvent("checkout", null, activity);
        // "Next" is tapped after each answer; the last two taps answer the optional NPS question
        // and the prompt's button.
        tap("Cash");
        tap("Next");
        tap("Shoes");
        tap("Bags");
        tap("Next");
        tap("9");
        tap("Next");
        tap("Next");
        waitUntil(() -> server.requests("/study-response").size() == 4);
        // Posted in parallel: ordered by question
        List<JSONObject> answers = server.requests("/study-response");
        answers.sort(Comparator.comparingInt(a -> a.optInt("questionIndex")));
        // Compares the whole body as text, so the field order and the absence of extra fields are
        // checked too.
        assertEquals("{\"studyId\":\"s1\",\"questionIndex\":0,\"type\":\"MCQ_SINGLE_CHOICE\",\"skipped\":false,\"answers\":[\"Cash\"]}", answers.get(0).toString());
        assertEquals("[\"Shoes\",\"Bags\"]", answers.get(1).getJSONArray("answers").toString());
        assertEquals("[\"9\"]", answers.get(2).getJSONArray("answers").toString());
        // A prompt records its button press as SUBMIT.
        assertEquals("[\"SUBMIT\"]", answers.get(3).getJSONArray("answers").toString());
        assertNull(StudyModal.active);
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    // Views styled from one drawable resource keep their own colours
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawablesFromOneResourceKeepTheirOwnColours() {
        Context context = RuntimeEnvironment.getApplication();
        Drawable first = StyleConfig.createStyledDrawable(context, R.drawable.plotline_textbg, Color.RED, 4, Color.WHITE, null);
        // Built from the same resource with other colours; the first drawable must not take these
        // on.
        StyleConfig.createStyledDrawable(context, R.drawable.plotline_textbg, Color.BLUE, 4, Color.BLACK, null);
        StyleConfig.createStrokeDrawable(context, R.drawable.plotline_textbg, Color.GREEN, 4);
        // as when its option is checked
        first.setState(new int[] {android.R.attr.state_checked});
        Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        first.setBounds(0, 0, 40, 40);
        first.draw(new Canvas(drawn));
        // With a stroke 4 px wide, pixel (1, 20) lies on the red border and (20, 20) in the white
        // fill.
        assertEquals(Color.RED, drawn.getPixel(1, 20));
        assertEquals(Color.WHITE, drawn.getPixel(20, 20));
    }

    // A required e-mail question: finish stays disabled, a non-matching answer shows the error,
    // a matching one enables finish.
    @Test
    public void requiredTextQuestionChecksRegex() throws Exception {
        showStudy("s2", false, question("TEXT", "Email", true).put("validationType", "EMAIL")
                .put("regex", "[^@]+@[^@]+\\.[a-z]+").put("errorMessage", "Not an email"));
        // The finish button is the one showing "Next".
        View finish = find("Next"), error = StudyModal.active.findViewById(R.id.open_text_error);
        EditText field = StudyModal.active.findViewById(R.id.open_text);
        assertFalse(finish.isEnabled());
        // "bob@" has no domain, so the regex fails and the error shows.
        field.setText("bob@");
        assertFalse(finish.isEnabled());
        assertEquals(View.VISIBLE, error.getVisibility());
        field.setText("bob@example.com");
        assertTrue(finish.isEnabled());
        // INVISIBLE rather than GONE, so the error still takes up its space.
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    // The close button skips: the skip is sent with no answers and the study ends there.
    @Test
    public void closeSkipsAndEndsStudy() throws Exception {
        // Two questions and a thank-you screen, so the test shows the close ends the whole study
        // after one skip.
        showStudy("s3", true, question("MCQ_MULTIPLE_CHOICE", "Pick", false).put("options", new JSONArray().put("A")),
                question("PROMPT", "Later", false));
        StudyModal.active.findViewById(R.id.close_button).performClick();
        JSONObject skip = waitForRequest("/study-response");
        assertTrue(skip.getBoolean("skipped"));
        assertEquals(0, skip.getJSONArray("answers").length());
        assertNull(StudyModal.active);
        assertFalse(Plotline.getInstance().getStudyShown());
        assertEquals(1, server.requests("/study-response").size());
    }

    // After the last answer the thank-you text shows, and the study closes on its own.
    @Test
    public void thankYouScreenThenDismiss() throws Exception {
        StudyModal modal = showStudy("s4", true, question("SMILEY_RATING", "Mood?", true));
        assertFalse(find("Next").isEnabled());
        // The fourth face, at index 3, is sent as the answer "4".
        tap(SmileyQuestionView.FACES[3]);
        assertTrue(find("Next").isEnabled());
        tap("Next");
        assertEquals("[\"4\"]", waitForRequest("/study-response").getJSONArray("answers").toString());
        // The dialog is still open while the thank-you text shows.
        assertTrue(find("Thanks!") != null && modal.isShowing());
        waitUntil(() -> !modal.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    // A question image that cannot load: the study is not shown and the shown flag is cleared.
    @Test
    public void failedImageLoadClearsShownFlag() throws Exception {
        setData(studyData("s5", question("PROMPT", "Look", false)
                .put("imageSettings", new JSONObject().put("url", server.url() + "/missing.png"))));
        launch();
        Track.trackEvent("checkout", null, activity);
        waitUntil(() -> server.requests("/debug-event").toString().contains("PL_E_RESOURCE_LOADING_FAILED"));
        assertFalse(Plotline.getInstance().getStudyShown());
        assertNull(StudyModal.active);
    }
}
