package so.plotline.insights.Database;

/** Cached widget data (a JSON array) for one client element id. */
public class WidgetDataEntity {
    /**
     * The widgets array as JSON text, exactly as stored.
     */
    public String data;
    /**
     * Epoch ms when the batch was stored.
     */
    public long createdAt;
}
