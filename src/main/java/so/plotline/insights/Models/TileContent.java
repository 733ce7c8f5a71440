/*
 * Holds a tile's image, title, subtitle and badge text as strings; a JSON key that is missing
 * leaves an empty string.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class TileContent {
    public String image = "";
    public String title = "";
    public String subtitle = "";
    public String badgeText = "";

    public TileContent(){}

    public TileContent(JSONObject config){
        this.image = config.optString("image", "");
        this.title = config.optString("title", "");
        this.subtitle = config.optString("subtitle", "");
        this.badgeText = config.optString("badgeText", "");
    }
}
