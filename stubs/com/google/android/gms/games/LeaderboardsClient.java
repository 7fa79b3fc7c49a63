/*
 * Stand-in for Play Games' LeaderboardsClient (not the real library).
 * Keeps, in memory for the process, the best score submitted to each leaderboard. The
 * leaderboards screen is a plain Intent with action ACTION_SHOW_LEADERBOARDS.
 * Read-back for tests: getSubmittedScore(id).
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private static final Map<String, Long> bestScores = new HashMap<>();

    LeaderboardsClient() {
    }

    /** A leaderboard keeps the highest score submitted to it. */
    public void submitScore(String leaderboardId, long score) {
        synchronized (bestScores) {
            Long best = bestScores.get(leaderboardId);
            if (best == null || best < score) {
                bestScores.put(leaderboardId, score);
            }
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    /** The best score submitted to the leaderboard, or null if none was. */
    public static Long getSubmittedScore(String leaderboardId) {
        synchronized (bestScores) {
            return bestScores.get(leaderboardId);
        }
    }
}
