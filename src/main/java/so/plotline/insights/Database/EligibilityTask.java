package so.plotline.insights.Database;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ExpressionEvaluator;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Condition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.CompositeMatcher;

/**
 * Splits campaigns into eligible and ineligible by their user filters: a postfix list of event
 * conditions joined by OPERATOR tokens. A leaf {key: event name, aggregate: "COUNT", relation,
 * value, timerange: ms back from now, refevent} compares the number of recorded occurrences of key
 * within timerange (and after the last refevent, when it has occurred) with value.
 */
public class EligibilityTask implements Runnable {
    public final List<Campaign> campaigns;
    public final EligibilityCallback callback;

    public EligibilityTask(List<Campaign> campaigns, EligibilityCallback callback) {
        this.campaigns = campaigns;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<Campaign> eligible = new ArrayList<>();
        List<Campaign> ineligible = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            boolean ok = false;
            try {
                // A filter that fails to evaluate makes the campaign ineligible; the exception is
                // only logged.
                ok = isEligible(campaign.userFilters);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            (ok ? eligible : ineligible).add(campaign);
            DebugHelper.log("Campaign " + campaign.campaignId + (ok ? " eligible" : " not eligible"));
        }
        // Called once, on the thread running this task, after every campaign has been placed.
        callback.onResult(eligible, ineligible);
    }

    // No filters means no restriction (widgets and stories without filters are shown).
    public static boolean isEligible(List<Condition> filters) {
        if (filters == null || filters.isEmpty()) return true;
        long now = System.currentTimeMillis();
        List<Condition> tokens = new ArrayList<>();
        for (Condition c : filters) {
            if ("OPERATOR".equals(c.type)) {
                tokens.add(c);
                continue;
            }
            // Without a timerange all occurrences count; timerange 86400000 counts the last day.
            long since = c.timeRange != null ? now - c.timeRange : 0;
            if (c.refEvent != null) {
                Long refTime = Plotline.getInstance().getDb().eventDao().lastTime(c.refEvent);
                // The +1 leaves out occurrences stored in the same ms as the refevent, because
                // count includes since.
                if (refTime != null) since = Math.max(since, refTime + 1);
            }
            // An aggregate other than COUNT, or a missing key, makes the leaf false.
            boolean result = "COUNT".equals(c.aggregate) && c.key != null && CompositeMatcher.compare(
                    String.valueOf(Plotline.getInstance().getDb().eventDao().count(c.key, since)), c.relation, c.value);
            // Each leaf becomes a "true" or "false" token in its place, so the postfix order of
            // the operators is kept.
            tokens.add(new Condition("Evaluated", null, null, null, String.valueOf(result), null));
        }
        return ExpressionEvaluator.evaluate(tokens);
    }
}
