/*
 * Turns a JSON vibration description into an array of durations, an array of amplitudes and a
 * repeat flag. hasPatternData tells whether the payload carried either array, and without data
 * both arrays hold three zeros.
 */
package so.plotline.insights.Models;

import android.os.VibrationEffect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * This class holds a vibration pattern.
 */
public class VibrationPattern {
    public long[] pattern;
    public int[] amplitudes;
    public boolean repeat;

    public boolean hasPatternData;

    public VibrationPattern(JSONObject vibrationPattern) {
        pattern = new long[]{0, 0, 0};
        amplitudes = new int[]{0, 0, 0};
        repeat = false;
        hasPatternData = false;

        // The payload holds the vibration pattern as an array of durations and
        // amplitudes ranging from 0-1.
        //
        // {
        //   "pattern": [100, 75, 100],
        //   "amplitude": [0.3, 0.5, 1]
        // }
        //
        // Each amplitude is scaled to the 0-255 range, e.g. 0.3 becomes 76 (0.3 * 255)
        // and 1 becomes 255.

        try {
            JSONArray patternArray, amplitudeArray;

            if (vibrationPattern.has("pattern")) {
                patternArray = vibrationPattern.getJSONArray("pattern");
                // Sized to the payload, so an empty array gives zero length. A non-numeric entry
                // throws, leaving the later entries 0 and skipping amplitude, repeat and
                // hasPatternData.
                pattern = new long[patternArray.length()];

                for (int i = 0; i < patternArray.length(); i++) {
                    pattern[i] = patternArray.getLong(i);
                }
            }

            if (vibrationPattern.has("amplitude")) {
                amplitudeArray = vibrationPattern.getJSONArray("amplitude");
                // This count is not matched to the pattern count, so a payload with only one of
                // the keys leaves the other array at its three-zero default.
                amplitudes = new int[amplitudeArray.length()];

                for (int i = 0; i < amplitudeArray.length(); i++) {
                    amplitudes[i] = (int)(amplitudeArray.getDouble(i) * VibrationEffect.MAX_AMPLITUDE);
                }
            }

            if (vibrationPattern.has("repeat")) {
                repeat = vibrationPattern.getBoolean("repeat");
            }

            // Set last, so any earlier exception leaves it false even when pattern was partly
            // read.
            hasPatternData = vibrationPattern.has("pattern") || vibrationPattern.has("amplitude");
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Gives the same defaults the JSON constructor sets before it parses anything.
     */
    public VibrationPattern() {
        pattern = new long[]{0, 0, 0};
        amplitudes = new int[]{0, 0, 0};
        repeat = false;
        hasPatternData = false;
    }
}
