/*
 * Records a fragment identifier with its on-screen bounds and a timestamp, stored as passed in.
 */
package so.plotline.insights.Models;

import android.graphics.RectF;

public class FragmentRegion {
    public String fragmentId;
    public RectF bounds;
    public Long timestamp;

    public FragmentRegion(String fragmentId, RectF bounds, Long timestamp) {
        this.fragmentId = fragmentId;
        this.bounds = bounds;
        this.timestamp = timestamp;
    }
}
