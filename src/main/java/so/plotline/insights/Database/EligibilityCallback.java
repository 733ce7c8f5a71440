/*
 * EligibilityTask calls onResult once, with every campaign in exactly one list.
 */
package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.Campaign;

public interface EligibilityCallback {
    void onResult(List<Campaign> eligible, List<Campaign> ineligible);
}
