/*
 * Runs a study as a dialog that swaps one question view at a time into its container, acting as
 * the AnswerListener for every view it builds. show() marks this modal as active and puts the
 * first question in place before the dialog appears. Each answer posts a study-response body and
 * then either dismisses on a skip or moves to the next index. Running past the last question calls
 * finish(), which shows the thank-you view with a timed dismiss, or dismisses at once. The static
 * active field ties dismissal to the study-shown flag.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * Dialog that shows a study's questions one at a time. Each answer is sent to the server; a skip
 * (the close button) ends the study. After the last answer the thank-you screen shows for
 * THANK_YOU_MS when enabled. Dismissing clears Plotline's study-shown flag.
 */
public class StudyModal extends Dialog implements AnswerListener {
    /**
     * Delay in milliseconds before the thank-you screen dismisses the dialog.
     */
    public static final int THANK_YOU_MS = 2000;
    // The modal on screen, for ActivityCallback.dismissActiveCampaign.
    public static StudyModal active;

    public String studyId;
    public List<Question> questions;
    public boolean showThankYouScreen;
    public String thankYouText;
    public Boolean hidePlotline;
    public String imageUrl;
    public int imageWidth;
    public LinearLayout container;

    /**
     * Only sets up the window and finds the container; create() fills in the study fields, which
     * show() needs.
     */
    public StudyModal(@NonNull Context context) {
        super(context, R.style.plotline_dialog_transparent);
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null));
        container = findViewById(R.id.ll_dialog_layout);
    }

    public static StudyModal create(Activity activity, String studyId, List<Question> questions, Boolean showThankYouScreen,
                                    String thankYouText, Boolean hidePlotline, String imageUrl, int imageWidth) {
        StudyModal modal = new StudyModal(activity);
        modal.studyId = studyId;
        modal.questions = questions;
        modal.showThankYouScreen = showThankYouScreen;
        modal.thankYouText = thankYouText;
        modal.hidePlotline = hidePlotline;
        modal.imageUrl = imageUrl;
        modal.imageWidth = imageWidth;
        return modal;
    }

    @Override
    public void show() {
        // Set before anything shows, so dismissActive and dismiss() recognise this modal from the
        // start.
        active = this;
        showQuestion(0);
        super.show();
        // The question views fill the screen's width; a floating dialog would wrap them.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showQuestion(int index) {
        // Past the end, including an empty question list, the study is finished instead of shown.
        if (index >= questions.size()) {
            finish();
            return;
        }
        LinearLayout view = new QuestionViewBuilder(getContext(), index, questions, this, hidePlotline).getView();
        // A question of a type the builder does not know is passed over.
        if (view == null) {
            showQuestion(index + 1);
            return;
        }
        // Replaces the previous question's view, so the container holds one question at a time.
        container.removeAllViews();
        container.addView(view);
    }

    @Override
    public void onAnswer(String type, Integer index, boolean skipped, ArrayList<String> answers) {
        // A failure while building or posting the body is only logged; the study still moves on
        // below.
        try {
            JSONObject body = new JSONObject();
            body.put("studyId", studyId);
            body.put("questionIndex", index);
            body.put("type", type);
            body.put("skipped", skipped);
            // answers is empty for a skip, which gives an empty JSON array.
            body.put("answers", new JSONArray(answers));
            ApiClient.post("/study-response", body, null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // A skip ends the whole study rather than moving to the next question.
        if (skipped) dismiss();
        else showQuestion(index + 1);
    }

    public void finish() {
        if (!showThankYouScreen) {
            dismiss();
            return;
        }
        // Inflated with the container as parent for its layout params but not attached; it is
        // added after the old view is removed.
        LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.plotline_thank_you_layout, container, false);
        view.setBackground(DrawableUtils.createRoundedBackground(StyleConfig.backgroundRadius,
                StyleConfig.getColorOrDefault(getContext(), StyleConfig.background, R.color.plotline_background)));
        ViewUtils.setPadding(view, StyleConfig.backgroundPadding);
        ImageView image = view.findViewById(R.id.thank_you_image);
        if (imageUrl == null || imageUrl.isEmpty()) {
            image.setVisibility(ImageView.GONE);
        } else {
            // The width is given in dp and is only applied when above 0.
            if (imageWidth > 0) image.getLayoutParams().width = (int) DimensionUtils.dpToPx(imageWidth);
            DimensionUtils.loadImage(imageUrl, getContext(), image);
        }
        TextView text = view.findViewById(R.id.thank_you_text);
        ViewUtils.setStyledText(text, thankYouText,
                StyleConfig.getColorOrDefault(getContext(), StyleConfig.title, R.color.plotline_title), "TEXT_TYPE_TITLE");
        container.removeAllViews();
        container.addView(view);
        // The dismiss runs on the main thread THANK_YOU_MS after the last answer, which is 2000
        // ms.
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, THANK_YOU_MS);
    }

    @Override
    public void dismiss() {
        // Only the modal still on screen clears the flag, so a late dismiss cannot clear another's.
        if (active == this) {
            active = null;
            Plotline.getInstance().setStudyShown(false);
        }
        try {
            // Failures from the dialog's own dismiss are logged and not thrown, so callers such as
            // the delayed dismiss do not fail.
            super.dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void dismissActive() {
        // Does nothing when no modal is on screen.
        if (active != null) active.dismiss();
    }
}
