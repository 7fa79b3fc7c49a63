/*
 * Stand-in for Play Games' AchievementsClient (not the real library).
 * Keeps, in memory for the process, the steps set on each incremental achievement (they never go
 * down) and which achievements are unlocked. The achievements screen is a plain Intent with action
 * ACTION_SHOW_ACHIEVEMENTS.
 * Read-back for tests: getSteps(id), isUnlocked(id); reset() forgets everything.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Object lock = new Object();
    private static final Map<String, Integer> steps = new HashMap<>();
    private static final Set<String> unlocked = new HashSet<>();

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** Sets the achievement's steps to at least numSteps; a lower value leaves them unchanged. */
    public void setSteps(String achievementId, int numSteps) {
        if (achievementId == null) {
            throw new NullPointerException("achievementId");
        }
        if (numSteps < 0) {
            throw new IllegalArgumentException("numSteps must not be negative");
        }
        synchronized (lock) {
            Integer current = steps.get(achievementId);
            if (current == null || current < numSteps) {
                steps.put(achievementId, numSteps);
            }
        }
    }

    public void unlock(String achievementId) {
        if (achievementId == null) {
            throw new NullPointerException("achievementId");
        }
        synchronized (lock) {
            unlocked.add(achievementId);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        Intent intent = new Intent(ACTION_SHOW_ACHIEVEMENTS);
        intent.putExtra(Games.EXTRA_ACCOUNT_NAME, account.getEmail());
        return Tasks.forResult(intent);
    }

    /** The steps set on the achievement, 0 if none were. */
    public static int getSteps(String achievementId) {
        synchronized (lock) {
            Integer current = steps.get(achievementId);
            return current == null ? 0 : current;
        }
    }

    public static boolean isUnlocked(String achievementId) {
        synchronized (lock) {
            return unlocked.contains(achievementId);
        }
    }

    /** Forgets all steps and unlocks. */
    public static void reset() {
        synchronized (lock) {
            steps.clear();
            unlocked.clear();
        }
    }
}
