/*
 * Describes a swipeable card carousel and its indicator dots: sizes, colours, spacing, the start
 * index, auto-scroll timing and layout switches. Values come from field initializers or from a
 * JSON object. Each JSON key falls back to a literal equal to its initializer, so a default
 * changed in one place must be changed in the other to keep both constructors in step.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class CarouselConfig {
    public int activeSize = 10;
    public int inactiveSize = 8;
    public String activeColor = "#000000";
    public String inactiveColor = "#E2E2E2";
    public int indicatorSpacing = 12;
    public int selectedIndex = 0;
    public int indicatorTopMargin = 8;
    public int indicatorBottomMargin = 8;
    public Boolean autoScroll = false;
    public int autoScrollDelay = 2000;
    public Boolean showIndicators = true;
    public Boolean interceptTouch = true;
    public Boolean overlayIndicators = false;
    public Boolean circularScroll = true;
    public Boolean showAdjacentCards = false;
    public Double cardWidth = 0.8;
    public int cardPadding = 8;
    public Boolean wrapCarouselHeight = true;
    
    public CarouselConfig() {
        // Default constructor with default values
    }
    
    public CarouselConfig(JSONObject json) {
        // Parse values from JSON with defaults
        this.activeSize = json.optInt("activeSize", 10);
        this.inactiveSize = json.optInt("inactiveSize", 8);
        this.indicatorSpacing = json.optInt("indicatorSpacing", 12);
        this.activeColor = json.optString("activeColor", "#000000");
        this.inactiveColor = json.optString("inactiveColor", "#E2E2E2");
        this.selectedIndex = json.optInt("selectedIndex", 0);
        this.indicatorTopMargin = json.optInt("indicatorTopMargin", 8);
        this.indicatorBottomMargin = json.optInt("indicatorBottomMargin", 8);
        this.autoScroll = json.optBoolean("autoScroll", false);
        this.autoScrollDelay = json.optInt("autoScrollDelay", 2000);
        this.showIndicators = json.optBoolean("showIndicators", true);
        this.overlayIndicators = json.optBoolean("overlayIndicators", false);
        this.circularScroll = json.optBoolean("circularScroll", true);
        this.interceptTouch = json.optBoolean("interceptTouch", true);
        this.showAdjacentCards = json.optBoolean("showAdjacentCards", false);
        // Kept as a Double; no range check is applied here.
        this.cardWidth = json.optDouble("cardWidth", 0.8);
        this.cardPadding = json.optInt("cardPadding", 8);
        this.wrapCarouselHeight = json.optBoolean("wrapCarouselHeight", true);
    }
}
