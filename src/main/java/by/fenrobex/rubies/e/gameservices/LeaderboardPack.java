package by.fenrobex.rubies.e.gameservices;

/**
 * Score and achievement progress of one level pack. toString and load use the form
 * "packId:solved:dirty:lastValue,changed,reached:...", one group per tracker in array order.
 */
class LeaderboardPack {
    String packId;
    int leaderboardRes;
    ThresholdTracker[] thresholds;
    int solved;
    boolean dirty;

    /**
     * Restores what toString wrote; a malformed entry throws.
     */
    void load(String data) {
        String[] parts = data.split(":");
        solved = Integer.parseInt(parts[1]);
        dirty = Boolean.parseBoolean(parts[2]);
        for (int i = 0; i < thresholds.length && i + 3 < parts.length; i++) {
            String[] state = parts[i + 3].split(",");
            thresholds[i].lastValue = Integer.parseInt(state[0]);
            thresholds[i].changed = Boolean.parseBoolean(state[1]);
            thresholds[i].reached = Boolean.parseBoolean(state[2]);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(packId).append(':').append(solved).append(':').append(dirty);
        for (ThresholdTracker tracker : thresholds) {
            builder.append(':').append(tracker.lastValue).append(',').append(tracker.changed).append(',').append(tracker.reached);
        }
        return builder.toString();
    }
}
