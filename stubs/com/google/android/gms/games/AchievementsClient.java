/*
 * Stand-in for Play Games' AchievementsClient (not the real library).
 * Keeps, in memory for the process, the steps set on each incremental achievement and which
 * achievements are unlocked. The achievements screen is a plain Intent with action
 * ACTION_SHOW_ACHIEVEMENTS.
 * Read-back for tests: getSteps(id), isUnlocked(id).
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Map<String, Integer> steps = new HashMap<>();
    private static final Set<String> unlocked = new HashSet<>();

    AchievementsClient() {
    }

    public void setSteps(String achievementId, int numSteps) {
        synchronized (steps) {
            steps.put(achievementId, numSteps);
        }
    }

    public void unlock(String achievementId) {
        synchronized (unlocked) {
            unlocked.add(achievementId);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    /** The steps set on the achievement, 0 if none were. */
    public static int getSteps(String achievementId) {
        synchronized (steps) {
            Integer current = steps.get(achievementId);
            return current == null ? 0 : current;
        }
    }

    public static boolean isUnlocked(String achievementId) {
        synchronized (unlocked) {
            return unlocked.contains(achievementId);
        }
    }
}
