package so.plotline.insights.Helpers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamUtils {
    // Builds a map from alternating keys and values: of("flowId", id, "stepId", sId)
    public static Map<String, String> of(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        // An odd trailing key is dropped. A repeated key keeps its first position and its last
        // value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }
}
