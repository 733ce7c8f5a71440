package so.plotline.insights.Models;

import org.json.JSONObject;

// Card-with-label settings of a layout: the card's image, title, subtitle and label (badge) text.
public class CardWithLabelSettings {
    public TileContent content = new TileContent();

    public CardWithLabelSettings() {}

    public CardWithLabelSettings(JSONObject json) {
        // Reads the content from this object itself, not from a nested key.
        content = new TileContent(json);
    }
}
