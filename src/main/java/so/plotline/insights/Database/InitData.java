package so.plotline.insights.Database;

/** The one cached row of init data. */
public class InitData {
    public String data;
    /**
     * The fields match the init_data columns data, cache_ttl and created_at.
     */
    public long cacheTtl;
    public long createdAt;
}
