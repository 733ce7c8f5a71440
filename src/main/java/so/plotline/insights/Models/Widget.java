/*
 * Parses one widget entry from a JSON object into public fields, each starting at a default that
 * stays when its key is absent. All parsing runs in one try block, so the first exception is
 * logged, the fields already read keep their new values, and every later field keeps its default.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * One widget of a client element's cached widget group: a flow step or a story group, with its
 * targeting. A missing key keeps its default.
 */
public class Widget {
    public String widgetId = "", targetGroup = "";
    public FlowStep step;
    public StoryGroup storyGroup = new StoryGroup();
    public boolean isActive = true;
    /**
     * The default is one day, 86,400,000 ms, and optLong below keeps it when "ttl" is missing.
     */
    public long ttl = TimeUnit.DAYS.toMillis(1);
    public List<Condition> userFilters = new ArrayList<>();
    public JSONObject customParams = new JSONObject();

    public static class StoryGroup {
        public boolean isEnabled = false;
        public List<Story> stories = new ArrayList<>();
        public StoriesConfig config = new StoriesConfig();
    }

    public Widget(JSONObject data) {
        try {
            // getString throws when "widgetId" is missing, so nothing else is read and the widget
            // keeps every default, including an empty widgetId.
            widgetId = data.getString("widgetId");
            isActive = data.optBoolean("isActive", true);
            targetGroup = data.optString("targetGroup", "");
            ttl = data.optLong("ttl", ttl);
            if (data.has("userFilters")) userFilters = Condition.parseConditions(data.getJSONArray("userFilters"));
            if (data.optJSONObject("customParams") != null) customParams = data.getJSONObject("customParams");
            // step stays null when there is no "step" object, so readers must check it before use.
            if (data.optJSONObject("step") != null) step = new FlowStep(data.getJSONObject("step"));
            JSONObject group = data.optJSONObject("storyGroup");
            if (group != null) {
                storyGroup.isEnabled = group.optBoolean("isEnabled", false);
                if (group.has("stories")) storyGroup.stories = Story.parseStories(group.getJSONArray("stories"));
                if (group.has("storiesConfig")) storyGroup.config = new StoriesConfig(group.getJSONObject("storiesConfig"));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
