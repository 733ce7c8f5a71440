/*
 * Keeps studies by campaign id, plus an index from each trigger event name to the ids of the
 * studies it starts. clearStudies empties both maps. parseStudies then adds each study that has an
 * id, a trigger list and a filter list, so calling it again without clearing merges the new
 * studies in.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;

public class StudyRegistry {
    public Map<String, StudyModel> studies = new HashMap<>();
    public Map<String, Set<String>> triggerIndex = new HashMap<>(); // eventName → Set<campaignId>

    /**
     * Clears the studies and triggerIndex, so parseStudies indexes only the studies it is given.
     */
    public void clearStudies() {
        if (this.studies != null && this.studies.size() > 0) {
            this.studies.clear();
        }
        triggerIndex.clear();
    }

    public void parseStudies(JSONArray surveyRawData) {
        for (int i = 0; i < surveyRawData.length(); i++) {
            StudyModel study;
            try {
                study = new StudyModel(surveyRawData.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
                continue;
            }

            // A study that reuses an id replaces the earlier entry in studies, but the event names
            // of the replaced entry stay in triggerIndex.
            if (study.campaignId != null && study.triggerEvents != null && study.userFilters != null && !study.campaignId.equals(""))    {
                this.studies.put(study.campaignId, study);

                // Build triggerIndex store
                for (String triggerEvent : study.triggerEvents) {
                    if (!triggerIndex.containsKey(triggerEvent)) {
                        triggerIndex.put(triggerEvent, new HashSet<>());
                    }
                    // For example, study "s1" with triggers ["open", "buy"] leaves open → {s1} and
                    // buy → {s1}.
                    triggerIndex.get(triggerEvent).add(study.campaignId);
                }
            }
        }
    }
}
