/*
 * Describes one element placed on a canvas by percentage position, rotation and anchor, with its
 * own Layout. parseCanvasElements turns a JSON array into a list of these and skips entries that
 * fail.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class CanvasElement {
    /**
     * The defaults put the element at the canvas centre, 50% and 50%, with its anchor at its own
     * middle, 0.5 and 0.5.
     */
    public float xPercent = 50f;
    public float yPercent = 50f;
    public float rotation = 0f;
    public float anchorX = 0.5f;
    public float anchorY = 0.5f;
    public Layout layout = new Layout();

    public CanvasElement(JSONObject json) {
        try {
            xPercent = (float) json.optDouble("xPercent", 50);
            yPercent = (float) json.optDouble("yPercent", 50);
            rotation = (float) json.optDouble("rotation", 0);
            anchorX = (float) json.optDouble("anchorX", 0.5);
            anchorY = (float) json.optDouble("anchorY", 0.5);

            JSONObject layoutJson = json.optJSONObject("layout");
            if (layoutJson != null) {
                layout = new Layout(layoutJson);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static List<CanvasElement> parseCanvasElements(JSONArray array) {
        List<CanvasElement> elements = new ArrayList<>();
        // A null array gives an empty list rather than null, and an entry that is not a JSON
        // object is logged and skipped.
        if (array == null) return elements;
        for (int i = 0; i < array.length(); i++) {
            try {
                elements.add(new CanvasElement(array.getJSONObject(i)));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return elements;
    }
}
