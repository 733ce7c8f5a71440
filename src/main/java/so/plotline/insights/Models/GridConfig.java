/*
 * Holds grid column and row counts and spacing, defaulting to 0, 0 and 8.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class GridConfig {
    public int columns;
    public int rows;

    public int horizontalSpacing;
    public int verticalSpacing;

    public GridConfig() {
        columns = 0;
        rows = 0;

        horizontalSpacing = 8;
        verticalSpacing = 8;
    }

    public GridConfig(JSONObject gridConfig) {
        columns = 0;
        rows = 0;

        horizontalSpacing = 8;
        verticalSpacing = 8;

        // The four keys are read in order, and the first missing or non-integer one stops the
        // rest. With only numCols and numRows present, both are set while both spacings stay 8.
        try {
            columns = gridConfig.getInt("numCols");
            rows = gridConfig.getInt("numRows");

            horizontalSpacing = gridConfig.getInt("hSpacing");
            verticalSpacing = gridConfig.getInt("vSpacing");
        } catch (JSONException e) {
            // Keep the default values
        }
    }
}
