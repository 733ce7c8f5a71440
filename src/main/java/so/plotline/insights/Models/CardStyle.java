/*
 * Holds colours and font sizes for a card with a title, subtitle and badge, taken either from
 * field defaults or from a JSON object. The JSON constructor falls back to the same literals as
 * the field initializers, so an empty object and the no-argument constructor give equal values.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class CardStyle {
    public String containerColor = "#FFFFFF";
    public String titleColor = "#000000";
    public String subtitleColor = "#666666";
    public String badgeTextColor = "#FFFFFF";
    public String badgeBackgroundColor = "#FF0000";
    public Float titleFontSize = 16f;
    public Float subtitleFontSize = 14f;
    public Float badgeFontSize = 12f;
    
    public CardStyle() {
        // Default constructor with default values
    }
    
    public CardStyle(JSONObject json) {
        this.containerColor = json.optString("containerColor", "#FFFFFF");
        this.titleColor = json.optString("titleColor", "#000000");
        this.subtitleColor = json.optString("subtitleColor", "#666666");
        this.badgeTextColor = json.optString("badgeTextColor", "#FFFFFF");
        this.badgeBackgroundColor = json.optString("badgeBackgroundColor", "#FF0000");
        // Read as a double and narrowed to float; a missing or non-numeric value gives 16.
        this.titleFontSize = (float) json.optDouble("titleFontSize", 16);
        this.subtitleFontSize = (float) json.optDouble("subtitleFontSize", 14);
        this.badgeFontSize = (float) json.optDouble("badgeFontSize", 12);
    }
}
