/*
 * Operations a game-service backend provides: cloud snapshots of per-pack progress as bytes,
 * leaderboard scores, achievements, the backend's own screens, sign-in, and forwarding of activity
 * pauses and results.
 */
package by.fenrobex.rubies.e.gameservices;

import android.content.Intent;

import by.fenrobex.rubies.BaseGameActivity;

public interface GameService {
    boolean isConnected();
    void saveSnapshot(String packId, byte[] state);
    byte[] loadSnapshot(String packId);
    void submitScore(String leaderboardId, int score);
    void incrementAchievement(String achievementId, int currentSteps, float percentComplete);
    void unlockAchievement(String achievementId);
    void showAchievements();
    void showLeaderboards();
    void onPause();
    void signIn();
    void setActivity(BaseGameActivity activity);
    void onActivityResult(int request, int response, Intent data);
}
