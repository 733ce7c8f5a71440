/*
 * Builds one survey step that collects free text, inflating its layout into itself and styling
 * each part from the StyleConfig globals with resource colors as fallbacks. The close button
 * reports a skip to the AnswerListener (skip flag true, empty list), while the finish button
 * reports the typed text as a one-element list. A TextWatcher recomputes, on every edit, whether
 * finish is enabled and whether the error label shows, from the question's required flag,
 * validation type and regex. A progress bar reflects the step's position in the question list.
 */
package so.plotline.insights.Modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.R;

/**
 * The view is built only through the constructor below with its survey arguments, not from XML.
 */
@SuppressLint("ViewConstructor")
public class OpenTextQuestionView extends LinearLayout {
    /**
     * The question at qIndex; the click listeners and the text watcher read it after construction.
     */
    public Question question;
    public Integer questionIndex;
    public AnswerListener answerListener;

    /**
     * qIndex must be a valid index into qList, or get throws; hidePlotline is unboxed later, so it
     * must not be null.
     */
    public OpenTextQuestionView(Context context, Integer qIndex, List<Question> qList, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = qIndex;
        this.question = qList.get(qIndex);

        // Inflating with this as root attaches the layout to this view and returns this, so the
        // cast to LinearLayout holds.
        LinearLayout baseLayout = (LinearLayout) inflate(getContext(), R.layout.plotline_open_text_layout, this);
        LinearLayout layout = baseLayout.findViewById(R.id.open_text_layout);
        layout.setBackground(DrawableUtils.createRoundedBackground(
                StyleConfig.backgroundRadius,
                StyleConfig.getColorOrDefault(getContext(), StyleConfig.background, R.color.plotline_background)
        ));

        ImageView closeButton = baseLayout.findViewById(R.id.close_button);
        // Closing counts as a skip: the third argument is true and no answers are passed.
        closeButton.setOnClickListener(view -> answerListener.onAnswer(question.type, qIndex, true, new ArrayList<>()));

        // set color of description text
        int descriptionTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.description, R.color.plotline_description);

        // The close icon takes the description color, which is also used below for the powered-by
        // label and the input hint.
        closeButton.setImageDrawable(
                StyleConfig.createTintedDrawable(
                        getContext(),
                        R.drawable.plotline_ic_close,
                        descriptionTextColor
                )
        );

        if (question.hideCloseButton) {
            closeButton.setVisibility(GONE);
        }

        ImageView questionImage = baseLayout.findViewById(R.id.question_image);
        // With no image URL the image view is hidden and the media loader fills the content area
        // instead; otherwise the image is shown and loaded from the URL.
        if (question.imageUrl == null || question.imageUrl.isEmpty()) {
            questionImage.setVisibility(GONE);
            ViewUtils.loadQuestionMedia(context,
                    baseLayout.findViewById(R.id.ll_content),
                    baseLayout.findViewById(R.id.study_video_loader),
                    question);
        } else {
            // A zero or negative configured width leaves the layout width from the XML.
            int imageRenderWidth = (int) DimensionUtils.dpToPx(question.imageWidth);
            if (imageRenderWidth > 0 )
            {
                questionImage.getLayoutParams().width = imageRenderWidth;
            }

            // load the question image
            DimensionUtils.loadImage(
                    question.imageUrl,
                    context,
                    questionImage
            );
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
        // Only a truly empty description is hidden; whitespace-only text stays visible. The
        // description must be non-null.
        if (question.description.isEmpty()) {
            descriptionText.setVisibility(GONE);
        }

        // set progress bar settings
        ProgressBar progressBar = baseLayout.findViewById(R.id.progressbar);

        // set color of progress value & background
        int progressValueColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.progressValue, R.color.plotline_progress_value);
        int progressBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.progressBackground, R.color.plotline_progress_background);
        StyleConfig.setProgressTint(progressBar, progressValueColor);
        // The progress set next is (qIndex + 1) * 100 / (size + 1) in integer math, so it never
        // reaches 100; for example index 1 of 3 questions gives 2 * 100 / 4 = 50.
        StyleConfig.setProgressBackground(progressBar, progressBackgroundColor);

        // set progress of the progress bar according to the question index
        progressBar.setProgress((qIndex + 1) * 100 / (qList.size() + 1));

        // powered by label
        TextView poweredBy = baseLayout.findViewById(R.id.plotline);

        // set color of powered by
        poweredBy.setTextColor(descriptionTextColor);

        // set font size of powered by
        poweredBy.setTextSize(StyleConfig.poweredFontSize);

        // When hidePlotline is true, the powered-by label is removed from the layout.
        if (hidePlotline) {
            poweredBy.setVisibility(GONE);
        }

        EditText openText = baseLayout.findViewById(R.id.open_text);
        // The placeholder is shown as a hint only, so it is never part of the submitted text.
        openText.setHint(question.placeholder);

        // set the style of options box
        int optionBorderColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionBorder, R.color.plotline_option_border);
        int optionBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionBackground, R.color.plotline_option_background);
        int optionTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.optionText, R.color.plotline_option_text);

        // The input box gets the option border color, background color and border radius, with a
        // border width argument of 1.
        Drawable optionDrawable = StyleConfig.createStyledDrawable(
                getContext(),
                R.drawable.plotline_textbg,
                optionBorderColor,
                1,
                optionBackgroundColor,
                StyleConfig.optionStyle.borderRadius
        );

        openText.setBackground(optionDrawable);
        // The hint uses the description color, keeping it visually apart from typed text in the
        // option text color.
        openText.setHintTextColor(descriptionTextColor);

        // set text type of the option box
        ViewUtils.setTextInputType(openText, true);
        // set color of text of options box
        ViewUtils.setStyledText(openText, openText.getText().toString(), optionTextColor, "TEXT_TYPE_OPTION_TEXT");

        TextView finishButton = baseLayout.findViewById(R.id.finish_button);
        // A button width of -1 in StyleConfig means the finish button spans the full width.
        if (StyleConfig.buttonWidth == -1 && finishButton != null) {
            finishButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // set button backgrounds
        int buttonBackgroundColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.buttonBackground, R.color.plotline_button_background);
        Drawable buttonDrawable = StyleConfig.createBorderedDrawable(
                getContext(),
                R.drawable.plotline_button_black,
                StyleConfig.buttonStyle.borderRadius,
                buttonBackgroundColor,
                0,
                0
        );
        finishButton.setBackground(buttonDrawable);

        // set finish button text
        int buttonTextColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.buttonText, R.color.plotline_button_text);
        ViewUtils.setStyledText(finishButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXT");
        // setText replaces whatever text setStyledText just set with the plain button text.
        finishButton.setText(question.buttonText);
        finishButton.setVisibility(VISIBLE);

        // set button width
        if (StyleConfig.buttonWidth == -1) {
            finishButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            finishButton.setGravity(Gravity.CENTER);
        }

        // pass the open text answer to the listener
        finishButton.setOnClickListener((v) -> {
            // The raw, untrimmed text is sent, so an optional question can be finished with an
            // empty string as its answer.
            ArrayList<String> answerList = new ArrayList<>();
            answerList.add(openText.getText().toString());
            answerListener.onAnswer(question.type, qIndex, false, answerList);
        });

        TextView errorLabel = baseLayout.findViewById(R.id.open_text_error);
        int errorColor = StyleConfig.getColorOrDefault(getContext(), StyleConfig.asteriskColor, R.color.plotline_asterisk_color);
        ViewUtils.setStyledText(errorLabel, question.errorMessage, errorColor, "TEXT_TYPE_DESCRIPTION");
        errorLabel.setTextColor(errorColor);
        // INVISIBLE rather than GONE keeps the label's space reserved, so showing an error does
        // not shift the layout.
        errorLabel.setVisibility(INVISIBLE);

        // Starting state before any edit: a required question has finish disabled, an optional one
        // has it enabled.
        ViewUtils.setButtonEnabled(finishButton, !question.required);

        // validate the response against the regex, if validation is configured
        openText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // The annotation is for lint only; there is no runtime version check in this method.
            @RequiresApi(api = Build.VERSION_CODES.O_MR1)
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // no validation configured
                    if (question.validationType.trim().isEmpty() || question.validationType.equals("NONE")) {
                        errorLabel.setVisibility(INVISIBLE);
                        // update the finish button on the basis of whether the question is required and whether the edit text is empty
                        ViewUtils.setButtonEnabled(finishButton, !question.required || !openText.getText().toString().trim().isEmpty());
                    }
                    // otherwise check the input against the regex
                    else {
                        String answer = openText.getText().toString();
                        // String.matches needs the whole text to match; with regex "\\d+", "123"
                        // passes and "12a" fails. An invalid regex throws and is caught below. On
                        // a mismatch the button is enabled only for an optional question with an
                        // empty field.
                        if (answer.matches(question.regex)) {
                            errorLabel.setVisibility(INVISIBLE);
                            // When the answer matches, the button is enabled for an optional
                            // question or a non-blank answer.
                            ViewUtils.setButtonEnabled(finishButton, !question.required || !openText.getText().toString().trim().isEmpty());
                        } else {
                            // answer does not match the regex: show the error if the edit text is not empty
                            ViewUtils.setButtonEnabled(finishButton, !question.required && openText.getText().toString().isEmpty());
                            // The error shows only for non-empty text that fails the regex, so
                            // clearing the field hides it again.
                            if (!openText.getText().toString().isEmpty()) {
                                errorLabel.setVisibility(VISIBLE);
                            } else {
                                errorLabel.setVisibility(INVISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The shared view and question styles are applied after all content, colors and listeners
        // above are set.
        ViewUtils.applyViewStyles(layout, questionText, descriptionText, progressBar, finishButton, closeButton, questionImage);
        ViewUtils.applyQuestionStyles(question, questionText, descriptionText);
    }
}
