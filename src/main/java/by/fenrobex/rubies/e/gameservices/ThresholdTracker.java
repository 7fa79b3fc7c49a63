/*
 * Tracks one achievement's progress against a threshold and sets changed only when there is
 * something worth reporting.
 */
package by.fenrobex.rubies.e.gameservices;

class ThresholdTracker {
    int achievementRes;
    int threshold;
    boolean excellentOnly;
    boolean incremental;
    boolean changed;
    boolean reached;
    int lastValue;

    public ThresholdTracker(int achievementRes, int threshold, boolean excellentOnly, boolean incremental) {
        this.achievementRes = achievementRes;
        this.threshold = threshold;
        this.excellentOnly = excellentOnly;
        this.incremental = incremental;
    }

    /**
     * With threshold 10 and lastValue 0, the values 5, 5, 12, 15 set changed on the first 5 and on
     * 12 only; changed is never cleared here.
     */
    public void update(int value) {
        if (value >= threshold) {
            if (!reached) {
                changed = true;
            }
            reached = true;
        } else if (value != this.lastValue) {
            changed = true;
        }

        this.lastValue = value;
    }
}
