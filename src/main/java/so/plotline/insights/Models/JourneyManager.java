/*
 * Keeps loaded journeys in two plain HashMaps: journeysById, keyed by id, and journeyIdsByTrigger,
 * which maps each trigger event to the set of journey ids it starts. loadJourneys fills both from
 * JSON, removeJourney edits the trigger index, and clearJourneys empties both.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;

public class JourneyManager {
    public Map<String, Journey> journeysById; // Map of all journey IDs and their respective journeys
    public Map<String, Set<String>> journeyIdsByTrigger; // Journey IDs keyed by trigger event

    public JourneyManager() {
        journeysById = new HashMap<>() ;
        journeyIdsByTrigger = new HashMap<>();
    }

    /**
     * Takes the id out of every trigger set named in the journey's triggerEvents. A null or
     * unknown id, or a journey with no trigger list, changes nothing.
     */
    public void removeJourney(String journeyId) {
        if (journeyId == null || !journeysById.containsKey(journeyId)) {
            return;
        }

        // Remove journeyId from trigger mapping
        Journey journey = journeysById.get(journeyId);
        if (journey != null && journey.triggerEvents != null) {
            for (String triggerEvent: journey.triggerEvents) {
                if (journeyIdsByTrigger.containsKey(triggerEvent) && journeyIdsByTrigger.get(triggerEvent).contains(journeyId)) {
                    journeyIdsByTrigger.get(triggerEvent).remove(journeyId);
                }
            }
        } else {
            return;
        }
    }

    /**
     * Clears the journeys and the trigger index.
     */
    public void clearJourneys() {
        if (journeysById != null && journeysById.size() > 0) {
            journeysById.clear();
        }
        journeyIdsByTrigger.clear();
    }

    /**
     * Parses an array of journey data into journeys and stores them.
     *
     * @param journeyData The array of journey data to load.
     */
    public void loadJourneys(JSONArray journeyData) {
        // Adds to what is already loaded. A later journey with the same id replaces the map entry,
        // and its triggers join the index, where the set ignores duplicates.
        for(int i = 0 ; i < journeyData.length(); i++ ) {
            try {
                Journey journey = new Journey(journeyData.getJSONObject(i));

                // An entry with no id, triggers or filters, or with an empty id, is skipped
                // without touching either map.
                if (journey.campaignId == null || journey.triggerEvents == null || journey.userFilters == null) {
                    continue;
                }

                if (journey.campaignId.equals("")) {
                    continue;
                }

                journeysById.put(journey.campaignId, journey);

                for (String triggerEvent: journey.triggerEvents) {
                    if (!journeyIdsByTrigger.containsKey(triggerEvent)) {
                        journeyIdsByTrigger.put(triggerEvent, new HashSet<>());
                    }

                    journeyIdsByTrigger.get(triggerEvent).add(journey.campaignId);
                }
            } catch (JSONException e) {
                // Reached only when element i is not a JSON object, since the Journey constructor
                // catches its own parse errors; the loop then goes on with the next element.
                DebugHelper.logException(e);
            }
        }
    }
}
