package by.fenrobex.rubies.e.gameservices;

class ThresholdTracker {
    int minValue;
    int threshold;
    boolean repeatable;
    boolean enabled;
    boolean changed;
    boolean reached;
    int lastValue;

    public ThresholdTracker(int minValue, int threshold, boolean repeatable, boolean enabled) {
        this.minValue = minValue;
        this.threshold = threshold;
        this.repeatable = repeatable;
        this.enabled = enabled;
    }

    /**
     * changed is set once when the threshold is first reached, and on every value change below it.
     * It is never cleared here.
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
