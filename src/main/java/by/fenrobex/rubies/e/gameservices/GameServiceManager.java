/*
 * Keeps all game-service state in static fields and drives one backend, Google Play Games or a
 * class loaded by name for Amazon, for four fixed difficulty packs. init picks the platform and
 * restores per-pack counters from SettingsStore stats on a background thread. connect creates the
 * backend once and rebinds the current activity and callback. updateAllPacks rereads each pack's
 * level list from assets, keeps the better of the local and cloud state for each level, and marks
 * leaderboard scores and achievement trackers as changed. pushProgress then sends what changed
 * while the activity is resumed, and saves the counters.
 */
package by.fenrobex.rubies.e.gameservices;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import by.fenrobex.rubies.BaseGameActivity;
import by.fenrobex.rubies.free.R;

import by.fenrobex.rubies.generator.SettingsStore;
import by.fenrobex.rubies.model.LevelStatus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.acra.ACRA;

public class GameServiceManager {
    /**
     * The chosen backend. It stays null when neither platform check passes, and connect resets it
     * to null on any failure.
     */
    public enum Platform {
        GOOGLE, AMAZON
    }

    /**
     * Holds four packs, filled by the static block below. Every loop over packs relies on all four
     * slots being set.
     */
    private static LeaderboardPack[] packs = new LeaderboardPack[4];
    /**
     * Set by the first init call with a non-null context. loadPack, pushProgress and saveProgress
     * read it, so init must run first.
     */
    private static Context appContext = null;
    private static Platform platform = null;
    /**
     * Set by loadProgress at the end of the background load. Until then updateAllPacks skips every
     * pack, so scans compare only against counters that loadProgress has restored.
     */
    private static boolean initialized = false;
    /**
     * Created at most once by connect and never replaced. Each public call checks it for null
     * first.
     */
    private static GameService service = null;
    /**
     * The activity from the latest connect. pushProgress checks isResumed on it before each send.
     */
    private static BaseGameActivity activity = null;
    /**
     * The callback of the latest connect. The service, made once, reports through forwardCallback,
     * so a later screen hears its own sign-in.
     */
    private static ConnectCallback callback = null;
    private static final ConnectCallback forwardCallback = new ConnectCallback() {
        @Override
        public void onConnectFinished() {
            if (callback != null)
                callback.onConnectFinished();
        }
    };

    static {
        // Each pack pairs its packId with a leaderboard string resource and nine threshold
        // trackers. The packId serves as the asset folder, the snapshot key and the stats prefix.
        // The four packs differ only in ids and resources.
        LeaderboardPack tempPack = new LeaderboardPack();
        tempPack.packId = "lp_easy";
        tempPack.leaderboardRes = R.string.leaderboard_easy;
        tempPack.thresholds = new ThresholdTracker[]{
                new ThresholdTracker(R.string.achievement_easy_excellent_player_i, 10, true, false),
                new ThresholdTracker(R.string.achievement_easy_excellent_player_ii, 20, true, false),
                new ThresholdTracker(R.string.achievement_easy_excellent_player_iii, 30, true, false),
                new ThresholdTracker(R.string.achievement_easy_excellent_player_iv, 40, true, false),
                new ThresholdTracker(R.string.achievement_easy_excellent_player_v, 50, true, false),
                new ThresholdTracker(R.string.achievement_easy_irrepressible_solver_i, 100, false, false),
                new ThresholdTracker(R.string.achievement_easy_irrepressible_solver_ii, 200, false, false),
                new ThresholdTracker(R.string.achievement_easy_irrepressible_solver_iii, 500, false, false),
                new ThresholdTracker(R.string.achievement_easy_insane_irrepressible_solver, 1000, false, false)};
        packs[0] = tempPack;

        tempPack = new LeaderboardPack();
        tempPack.packId = "lp_normal";
        tempPack.leaderboardRes = R.string.leaderboard_normal;
        tempPack.thresholds = new ThresholdTracker[]{
                new ThresholdTracker(R.string.achievement_normal_excellent_player_i, 10, true, false),
                new ThresholdTracker(R.string.achievement_normal_excellent_player_ii, 20, true, false),
                new ThresholdTracker(R.string.achievement_normal_excellent_player_iii, 30, true, false),
                new ThresholdTracker(R.string.achievement_normal_excellent_player_iv, 40, true, false),
                new ThresholdTracker(R.string.achievement_normal_excellent_player_v, 50, true, false),
                new ThresholdTracker(R.string.achievement_normal_irrepressible_solver_i, 100, false, false),
                new ThresholdTracker(R.string.achievement_normal_irrepressible_solver_ii, 200, false, false),
                new ThresholdTracker(R.string.achievement_normal_irrepressible_solver_iii, 500, false, false),
                new ThresholdTracker(R.string.achievement_normal_insane_irrepressible_solver, 1000, false, false)};
        packs[1] = tempPack;

        tempPack = new LeaderboardPack();
        tempPack.packId = "lp_hard";
        tempPack.leaderboardRes = R.string.leaderboard_hard;
        tempPack.thresholds = new ThresholdTracker[]{
                new ThresholdTracker(R.string.achievement_hard_excellent_player_i, 10, true, false),
                new ThresholdTracker(R.string.achievement_hard_excellent_player_ii, 20, true, false),
                new ThresholdTracker(R.string.achievement_hard_excellent_player_iii, 30, true, false),
                new ThresholdTracker(R.string.achievement_hard_excellent_player_iv, 40, true, false),
                new ThresholdTracker(R.string.achievement_hard_excellent_player_v, 50, true, false),
                new ThresholdTracker(R.string.achievement_hard_irrepressible_solver_i, 100, false, false),
                new ThresholdTracker(R.string.achievement_hard_irrepressible_solver_ii, 200, false, false),
                new ThresholdTracker(R.string.achievement_hard_irrepressible_solver_iii, 500, false, false),
                new ThresholdTracker(R.string.achievement_hard_insane_irrepressible_solver, 1000, false, false)};
        packs[2] = tempPack;

        tempPack = new LeaderboardPack();
        tempPack.packId = "lp_crazy";
        tempPack.leaderboardRes = R.string.leaderboard_crazy;
        tempPack.thresholds = new ThresholdTracker[]{
                new ThresholdTracker(R.string.achievement_crazy_solver_i, 10, true, false),
                new ThresholdTracker(R.string.achievement_crazy_solver_ii, 20, true, false),
                new ThresholdTracker(R.string.achievement_crazy_solver_iii, 30, true, false),
                new ThresholdTracker(R.string.achievement_crazy_solver_iv, 40, true, false),
                new ThresholdTracker(R.string.achievement_crazy_solver_v, 50, true, false),
                new ThresholdTracker(R.string.achievement_crazy_irrepressible_solver_i, 100, false, false),
                new ThresholdTracker(R.string.achievement_crazy_irrepressible_solver_ii, 200, false, false),
                new ThresholdTracker(R.string.achievement_crazy_irrepressible_solver_iii, 500, false, false),
                new ThresholdTracker(R.string.achievement_crazy_insane_irrepressible_solver, 1000, false, false)};
        packs[3] = tempPack;
    }

    /**
     * Runs on the thread that init starts.
     */
    static void loadProgressOnStart() {
        loadProgress();
    }
    /**
     * Does nothing until connect has created a service.
     */
    public static void signIn() {
        try {
            if (service != null)
                service.signIn();
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns null when there is no service or no snapshot. It also returns null when a byte is
     * above SOLVED_V's digit, and then the cloud snapshot is replaced with an empty one. An empty
     * snapshot gives an empty list. Example: bytes '0' and '3' give the statuses with ordinals 0
     * and 3. On any other exception the list built so far is returned.
     */
    private static List<LevelStatus> loadLevels(String packId) {
        List<LevelStatus> levels = null;
        try {
            byte[] state;
            int ordinal;
            if (service != null && (state = service.loadSnapshot(packId)) != null) {
                final LevelStatus[] statuses = LevelStatus.values();
                levels = new LinkedList<LevelStatus>();
                // Each byte stores a status ordinal as an ASCII digit; a bad value resets the saved state
                for (byte c : state) {
                    if ((ordinal = (char) c - '0') > LevelStatus.SOLVED_V.ordinal()) {
                        service.saveSnapshot(packId, new byte[0]);
                        return null;
                    }
                    // Bytes below the ASCII digit '0' become LOCKED instead of failing.
                    if (ordinal < 0) {
                        levels.add(LevelStatus.LOCKED);
                    } else {
                        levels.add(statuses[ordinal]);
                    }
                }
            }
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
        return levels;
    }
    public static Platform getPlatform() {
        return platform;
    }

    /**
     * Acts only on the first call with a non-null context. Later calls are ignored even if no
     * platform was found.
     */
    public static void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context;

            boolean isGooglePlay = false;
            boolean isAmazon = false;

            // Above GINGERBREAD the Amazon backend is allowed as a fallback. Google wins whenever
            // both checks pass.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
                isAmazon = true;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) try {
                GoogleApiAvailability availabilityInstance = GoogleApiAvailability.getInstance();
                int status = availabilityInstance.isGooglePlayServicesAvailable(context);
                // Play Services counts if it is available, or if its error is one the user can
                // resolve, except status 9.
                if (status == ConnectionResult.SUCCESS || (availabilityInstance.isUserResolvableError(status) && status != 9))
                    isGooglePlay = true;
            } catch (Exception e) {
            }
            // If the availability check throws, Google is simply not selected.
            if (isGooglePlay) {
                platform = Platform.GOOGLE;
            } else if (isAmazon) {
                platform = Platform.AMAZON;
            }

            // Progress loads off the calling thread, and only when a platform was chosen. Without
            // one, initialized stays false and updateAllPacks never scans.
            if (isPlatformAvailable()) {
                Thread loadThread = new Thread() {
                    @Override
                    public void run() {
                        loadProgressOnStart();
                    }
                };
                loadThread.start();
            }
        }
    }
    /**
     * Returns false when no service exists or the check throws.
     */
    public static boolean isConnected() {
        try {
            return service != null && service.isConnected();
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
        return false;
    }
    public static boolean isPlatformAvailable() {
        return platform != null;
    }
    /**
     * True once connect has created a service.
     */
    public static boolean isEnabled() {
        return service != null;
    }
    /**
     * Only the four ids from the static block match. A null packId returns false.
     */
    public static boolean supportsPack(String packId) {
        for (LeaderboardPack p : packs) {
            if (p.packId.equals(packId)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Rescans the packs and pushes whatever awaits pushProgress.
     */
    public static void syncProgress() {
        try {
            if (updateAllPacks()) {
                pushProgress();
            }
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * For a non-null id, returns true when that pack has a tracker that is both changed and
     * reached, which pushProgress has not yet cleared. An unknown id gives false. A null id asks
     * the same of all four packs by recursing with each id.
     */
    public static boolean isPackStarred(String packId) {
        if (packId != null) {
            boolean starred = false;
            LeaderboardPack pack = null;
            for (LeaderboardPack p : packs) {
                if (p.packId.equals(packId)) {
                    pack = p;
                    break;
                }
            }
            if (pack != null) {
                for (ThresholdTracker tracker : pack.thresholds)
                    starred |= tracker.changed && tracker.reached;
            }
            return starred;
        }

        boolean result = false;
        for (LeaderboardPack p : packs) {
            result |= isPackStarred(p.packId);
        }
        return result;
    }

    /**
     * Scans one pack's level list and takes the better of the local and cloud state for each
     * level, then totals weighted points into pack.solved. Returns true when the score became
     * dirty or any tracker changed. An IOException is reported with the pack id and rethrown as a
     * RuntimeException, which updateAllPacks does not catch.
     */
    private static boolean loadPack(LeaderboardPack pack) {
        boolean result = false;
        if (pack != null) {
            InputStream in = null;
            try {
                try {
                    final List<LevelStatus> currentStatus = loadLevels(pack.packId);
                    List<LevelStatus> newStatus = new LinkedList<LevelStatus>();
                    int solved = 0;
                    int unsolved = 0;
                    int solvedLevels = 0;
                    int solvedXXX = 0;
                    boolean packSolvedUpdated = false;
                    boolean newLevels = false;

                    in = appContext.getAssets().open("levels/" + pack.packId + "/levelPack");
                    final BufferedReader levelsReader = new BufferedReader(new InputStreamReader(in));
                    // The first line of the asset is a header and is skipped.
                    levelsReader.readLine();
                    // Level states are opened before reading and reopened every 100 lines below.
                    // The finally block flushes them.
                    SettingsStore.openLevelStates(appContext);

                    LevelStatus oldStatus = null;
                    int levelIndex = 0;
                    int linesUntilClose = 0;
                    while (true) {
                        String line = levelsReader.readLine();
                        if (line == null) {
                            packSolvedUpdated = true;
                            break;
                        }
                        linesUntilClose++;
                        if (linesUntilClose > 100) {
                            SettingsStore.openLevelStates(appContext);
                            linesUntilClose = 0;
                        }
                        // Blank lines do not advance levelIndex, so snapshot positions count only
                        // non-blank lines.
                        if (line.trim().length() > 0) {
                            // The local state saved for this level line.
                            LevelStatus status = SettingsStore.getLevelState(line, appContext);
                            if (currentStatus != null && levelIndex < currentStatus.size())
                                oldStatus = currentStatus.get(levelIndex);
                            else
                                oldStatus = null;
                            // A level past the snapshot's end counts as new. Example: local
                            // SOLVED_X against cloud SOLVED keeps SOLVED_X and marks the snapshot
                            // for rewrite. Cloud SOLVED_XX against local SOLVED_X keeps the cloud
                            // value and saves it locally. Equal statuses also take the else path.
                            if (oldStatus == null || oldStatus.ordinal() < status.ordinal()) {
                                newLevels = true;
                            } else {
                                status = oldStatus;
                                SettingsStore.saveLevelState(line, status, appContext);
                            }
                            newStatus.add(status);
                            // Each better status falls through and adds one more point
                            switch (status) {
                                // Example: SOLVED_V adds 5 to solved and 1 each to solvedXXX and
                                // solvedLevels. SOLVED adds 1 to solved and to solvedLevels.
                                // solvedXXX counts SOLVED_XXX or better.
                                case SOLVED_V:
                                    ++solved;
                                case SOLVED_XXX:
                                    ++solvedXXX;
                                    ++solved;
                                case SOLVED_XX:
                                    ++solved;
                                case SOLVED_X:
                                    ++solved;
                                case SOLVED:
                                    packSolvedUpdated = true;
                                    ++solved;
                                    solvedLevels++;
                                    break;
                                default:
                                    unsolved++;
                                    packSolvedUpdated = true;
                            }
                            // The scan stops after the eleventh unsolved level, so later levels
                            // add no points and are left out of newStatus.
                            if (unsolved > 10) {
                                break;
                            }
                            levelIndex++;
                        }
                    }
                    // The pack becomes dirty when the weighted total rose and packSolvedUpdated is
                    // set. A dirty flag from an earlier scan stays set until pushProgress submits
                    // the score.
                    pack.dirty = (pack.solved < solved && packSolvedUpdated) | pack.dirty;
                    pack.solved = solved;
                    result |= pack.dirty;
                    // Reached trackers are frozen. Others move forward only, via update, when
                    // their count grew. excellentOnly ones count solvedXXX; the rest count
                    // solvedLevels.
                    for (ThresholdTracker tracker : pack.thresholds) {
                        if (!tracker.reached) {
                            int val = tracker.excellentOnly ? solvedXXX : solvedLevels;
                            if (tracker.lastValue < val) {
                                tracker.update(val);
                                result |= tracker.changed;
                            }
                        }
                    }
                    // The snapshot is rewritten from newStatus only when at least one level was
                    // better locally or new to the cloud.
                    if (newLevels)
                        saveLevels(pack.packId, newStatus);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignore) {
                        }
                    }
                    // Runs on every path out of the scan, including an IOException.
                    SettingsStore.flushLevelStates();
                }
            } catch (IOException e) {
                try {
                    ACRA.getErrorReporter().putCustomData("method.input", pack.packId);
                    ACRA.getErrorReporter().handleException(e, false);
                    ACRA.getErrorReporter().removeCustomData("method.input");
                } catch (Throwable ignore) {
                }
                throw new RuntimeException("Error loading levels", e);
            }
        }
        return result;
    }

    /**
     * Merges two snapshots index by index, keeping the higher digit. The result is as long as the
     * longer input. Example: cloud "21" and local "13" give "23". Cloud "2" and local "13" also
     * give "23", because the missing entry counts as '0'. If either input is null, the other is
     * returned unchanged.
     */
    static byte[] mergeStates(byte[] cloudStateData, byte[] localStateData) {
        if (cloudStateData != null && localStateData != null) {
            byte[] mergedState = new byte[Math.max(cloudStateData.length, localStateData.length)];

            // Missing or invalid entries count as '0'
            for (int i = 0; i < mergedState.length; i++) {
                int cloudLevel = '0';
                int localLevel = '0';
                if (i < cloudStateData.length && (char) cloudStateData[i] - '0' <= LevelStatus.SOLVED_V.ordinal())
                    cloudLevel = cloudStateData[i];
                if (i < localStateData.length && (char) localStateData[i] - '0' <= LevelStatus.SOLVED_V.ordinal())
                    localLevel = localStateData[i];
                mergedState[i] = (byte) Math.max(cloudLevel, localLevel);
            }

            return mergedState;
        } else if (localStateData != null)
            return localStateData;
        else
            return cloudStateData;
    }
    /**
     * Forwards to the backend when one exists. Errors are reported, not thrown.
     */
    public static void onActivityResult(int request, int response, Intent data) {
        try {
            if (service != null)
                service.onActivityResult(request, response, data);
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * Does nothing before connect has created a service.
     */
    public static void onPause() {
        try {
            if (service != null)
                service.onPause();
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * The activity is stored even when no service exists.
     */
    private static void bindActivity(BaseGameActivity activity) {
        // Stored first, so pushProgress sees the new activity even if setActivity throws.
        GameServiceManager.activity = activity;
        try {
            if (service != null)
                service.setActivity(activity);
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Stats are ';'-separated entries. Each entry goes to the first pack whose id it starts with,
     * and entries that match no pack are ignored. initialized is set even when no stats exist, so
     * scanning can begin.
     */
    private static void loadProgress() {
        String progress = SettingsStore.getStats(appContext);
        if (progress != null) {
            for (String s : progress.split(";")) {
                for (LeaderboardPack p : packs)
                    if (s.startsWith(p.packId)) {
                        p.load(s);
                        break;
                    }
            }
        }
        initialized = true;
    }
    /**
     * Pushes pending scores and achievements first. With no service nothing happens.
     */
    public static void showAchievements() {
        try {
            if (service != null) {
                pushProgress();
                service.showAchievements();
            }
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }
    public static void showLeaderboards() {
        try {
            if (service != null) {
                pushProgress();
                service.showLeaderboards();
            }
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * Stores activity and callback first, so forwardCallback reaches the latest caller. If no
     * service exists yet, init has run and activity is non-null, the backend for the chosen
     * platform is built and reports through forwardCallback. With no platform nothing is built and
     * the callback is not called. Any other call tells the callback at once that connecting is
     * finished. On any failure platform becomes null, which makes isPlatformAvailable false.
     */
    public static void connect(final BaseGameActivity activity, final ConnectCallback callback) {
        try {
            GameServiceManager.activity = activity;
            GameServiceManager.callback = callback;
            if (service == null && appContext != null && activity != null) {
                Platform platform = getPlatform();
                if (platform == Platform.AMAZON) {
                    // The Amazon backend is looked up by class name at run time and needs a
                    // (BaseGameActivity, ConnectCallback) constructor. If the lookup fails, the
                    // catch below clears the platform.
                    service = (GameService) Class.forName("by.ai91.lyfoes.util.gameservice.GameCircleService")
                            .getConstructor(BaseGameActivity.class, ConnectCallback.class).newInstance(activity, forwardCallback);
                } else if (platform == Platform.GOOGLE) {
                    service = new PlayGamesService(activity, forwardCallback);
                }
            } else if (callback != null)
                callback.onConnectFinished();
            bindActivity(activity);
        } catch (Throwable e) {
            platform = null;
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * Encodes each status as the ASCII digit of its ordinal, the format loadLevels reads. Example:
     * ordinals 0, 2 and 5 become bytes '0', '2' and '5'. A null list saves an empty snapshot.
     */
    private static void saveLevels(String packId, List<LevelStatus> levels) {
        try {
            if (service != null) {
                byte[] packProgress;
                if (levels != null) {
                    packProgress = new byte[levels.size()];
                    for (int i = 0; i < levels.size(); i++)
                        packProgress[i] = (byte) (levels.get(i).ordinal() + '0');
                } else
                    packProgress = new byte[0];
                service.saveSnapshot(packId, packProgress);
            }
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * Does nothing until loadProgress has set initialized. Returns true when any pack has
     * something to push. Exceptions from loadPack propagate to the caller.
     */
    public static boolean updateAllPacks() {
        boolean result = false;
        if (initialized) {
            for (LeaderboardPack pack : packs)
                result |= loadPack(pack);
        }

        return result;
    }
    /**
     * Submits each dirty pack score and each changed tracker, clearing the flags as it goes. If
     * the activity is not resumed it returns at once: what was already sent stays cleared, the
     * rest stays flagged for a later push, and saveProgress is skipped. Counters are saved only
     * after all four packs were processed.
     */
    public static void pushProgress() {
        try {
            if (service != null) {
                for (LeaderboardPack pack : packs) {
                    Resources resources = appContext.getResources();

                    if (pack.dirty) {
                        if (activity.isResumed()) {
                            // The leaderboard id is read from the pack's string resource.
                            service.submitScore(resources.getString(pack.leaderboardRes), pack.solved);
                            pack.dirty = false;
                        } else return;
                    }

                    for (ThresholdTracker tracker : pack.thresholds) {
                        if (activity.isResumed()) {
                            if (tracker.changed) {
                                // Incremental trackers send their current count and percentage on
                                // every change. Others are unlocked once reached. A tracker that
                                // changed but is not reached and not incremental just has its flag
                                // cleared.
                                if (tracker.incremental) {
                                    // Progress is lastValue as a percentage of threshold: 15 of 20
                                    // gives 75.0.
                                    service.incrementAchievement(resources.getString(tracker.achievementRes), tracker.lastValue, tracker.lastValue * 100f / tracker.threshold);
                                } else if (tracker.reached) {
                                    service.unlockAchievement(resources.getString(tracker.achievementRes));
                                }
                                tracker.changed = false;
                            }
                        } else {
                            return;
                        }
                    }
                }
                saveProgress(appContext);
            }
        } catch (Exception e) {
            try {
                ACRA.getErrorReporter().handleException(e, false);
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * Writes each pack's toString followed by ';', building the stats string that loadProgress
     * later splits on ';'.
     */
    private static void saveProgress(Context context) {
        StringBuilder builder = new StringBuilder();
        for (LeaderboardPack p : packs) {
            builder.append(p.toString());
            builder.append(";");
        }
        SettingsStore.saveStats(builder.toString(), context);
    }
}
