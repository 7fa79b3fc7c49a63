/*
 * Stand-in for Play Games' Games entry point (not the real library).
 * Hands out the leaderboards, achievements and saved-games clients of a signed-in account. Their
 * stores live in memory for the process; reset() clears all three (for test isolation).
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    /** Extra of the leaderboards and achievements intents: the signed-in account's name. */
    public static final String EXTRA_ACCOUNT_NAME = "com.google.android.gms.games.ACCOUNT_NAME";

    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(checkAccount(context, account));
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(checkAccount(context, account));
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        return new SnapshotsClient(checkAccount(context, account));
    }

    /** Clears the scores, achievements and saved games kept by the clients. */
    public static void reset() {
        LeaderboardsClient.reset();
        AchievementsClient.reset();
        SnapshotsClient.reset();
    }

    private static GoogleSignInAccount checkAccount(Context context, GoogleSignInAccount account) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (account == null) {
            throw new NullPointerException("A signed-in account is required");
        }
        return account;
    }
}
