/*
 * Reads and writes app state in SharedPreferences. General settings and counters go in "settings",
 * the best status per level in "levelStates", and each level's progress in a file named by its
 * key. Level statuses can be batched: openLevelStates opens a shared editor, saveLevelState writes
 * into it without committing, and flushLevelStates or the next openLevelStates commits it. The two
 * ad flags live only in static fields and reset to false in a new process.
 */
package by.fenrobex.rubies.generator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import by.fenrobex.rubies.activity.ActivityHook;
import by.fenrobex.rubies.model.Level;
import by.fenrobex.rubies.model.LevelStatus;

import java.util.HashMap;
import java.util.Map;

public class SettingsStore {

    /**
     * Holds the open batch editor per preferences name. The map is static, so every caller shares
     * the same batch.
     */
    private static Map<String, Editor> pendingEditors = new HashMap<String, Editor>();

    public static void saveGameTotalTime(long total, Context context) {
        Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putLong("gameTotalTime", total);
        editor.commit();
    }

    public static void saveLastIndex(String gameMode, int index, Context context) {
        Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putInt("last_" + gameMode, index);
        editor.commit();
    }

    private static boolean adsEnabled;

    public static void setAdsEnabled(boolean value) {
        adsEnabled = value;
    }

    public static void savePlayServicesAutoConnect(boolean value, Context context) {
        saveBooleanSetting("playServicesAutoConnect", value, context);
    }

    public static void saveTutorial(boolean value, Context context) {
        saveBooleanSetting("tutorial", value, context);
    }

    public static void saveSoundSetting(boolean value, Context context) {
        saveBooleanSetting("ss", value, context);
    }

    private static boolean adsOverride;

    public static void setAdsOverride(boolean value) {
        adsOverride = value;
    }

    /**
     * A batch left open is committed first, so its edits are not lost when the new editor replaces
     * it.
     */
    private static void openPendingEditor(Context context, String prefsName) {
        flushEditor(prefsName);
        Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        pendingEditors.put(prefsName, editor);
    }

    public static void openLevelStates(Context context) {
        openPendingEditor(context, "levelStates");
    }

    /**
     * The stored state is removed when the description is null, empty, or the level has no moves.
     * loadLevelProgress then leaves such a level untouched. The level key is also recorded as the
     * last board.
     */
    public static void saveLevelProgress(Level level, Context context) {
        Editor editor = context.getSharedPreferences(level.getKey(), Context.MODE_PRIVATE).edit();
        String state = level.describe();
        if (state == null || state.length() == 0) {
            editor.remove("state");
        } else {
            editor.putString("state", state);
        }
        if (level.getMoves() <= 0) {
            editor.remove("state");
        }
        editor.commit();

        editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString("lastBoard", level.getKey());
        editor.commit();
    }

    public static void saveStats(String stats, Context context) {
        Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString("stats", stats);
        editor.commit();
    }

    /**
     * Writes only when the new status has a higher ordinal than the stored one, so a status never
     * moves back. The comparison reads committed values, so a second save for the same key within
     * an open batch compares against the value from before the batch.
     */
    public static void saveLevelState(String key, LevelStatus state, Context context) {
        if (getLevelState(key, context).ordinal() < state.ordinal()) {
            Editor editor = getEditor(context, "levelStates");
            editor.putString(key, state.name());
            commitUnlessPending(editor, "levelStates");
        }
    }

    /**
     * Reads the count and writes it plus one, e.g. 49 becomes 50, the threshold in
     * shouldAutoConnectPlayServices.
     */
    public static void incrementSolvedLevels(Context context) {
        Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putInt("solvedLevels", getSolvedLevels(context) + 1);
        editor.commit();
    }

    private static void flushEditor(String prefsName) {
        Editor editor = pendingEditors.get(prefsName);
        if (editor != null) {
            editor.commit();
            pendingEditors.remove(prefsName);
        }
    }

    /**
     * While a batch is open, getEditor returned that batch editor, so the commit waits for
     * flushEditor.
     */
    private static void commitUnlessPending(Editor editor, String prefsName) {
        Editor pendingEditor = pendingEditors.get(prefsName);
        if (pendingEditor == null) {
            editor.commit();
        }
    }

    public static void flushLevelStates() {
        flushEditor("levelStates");
    }

    /**
     * Returns the open batch editor, or else a fresh one that the caller must commit.
     */
    private static Editor getEditor(Context context, String prefsName) {
        Editor editor = pendingEditors.get(prefsName);
        if (editor == null) {
            editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        }
        return editor;
    }

    private static boolean getBooleanSetting(String key, boolean defaultValue, Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(key,
                defaultValue);
    }

    /**
     * A missing value (0), or one later than the current clock, is replaced by the current time
     * and stored.
     */
    public static long getFirstStartTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long firstStart = prefs.getLong("firstStart", 0);
        if (firstStart == 0 || firstStart > System.currentTimeMillis()) {
            firstStart = System.currentTimeMillis();

            Editor editor = prefs.edit();
            editor.putLong("firstStart", firstStart);
            editor.commit();
        }
        return firstStart;
    }

    /**
     * A missing key gives LOCKED. valueOf throws on an unrecognised name, which also maps to
     * LOCKED.
     */
    public static LevelStatus getLevelState(String key, Context context) {
        String name = context
                .getSharedPreferences("levelStates", Context.MODE_PRIVATE)
                .getString(key, LevelStatus.LOCKED.name());
        LevelStatus state;
        try {
            state = LevelStatus.valueOf(name);
        } catch (Exception ex) {
            state = LevelStatus.LOCKED;
        }
        return state;
    }

    public static long getGameTotalTime(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getLong("gameTotalTime", 0);
    }

    /**
     * Total time is stored in milliseconds, so 90500 gives 90 seconds with the remainder dropped.
     */
    public static long getGameTotalSeconds(Context context) {
        return getGameTotalTime(context) / 1000;
    }

    public static String getLastBoard(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lastBoard",
                null);
    }

    public static int getLastIndex(String gameMode, Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt(
                "last_" + gameMode, 0);
    }

    public static int getSolvedLevels(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("solvedLevels",
                0);
    }

    /**
     * When ActivityHook is enabled and "lc" (default true) is set, ads are not shown; otherwise
     * the stored "ad" flag decides, defaulting to true.
     */
    public static boolean shouldShowAds(Context context) {
        if (ActivityHook.isEnabled() && isLcEnabled(context)) {
            return false;
        }
        return getBooleanSetting("ad", true, context);
    }

    public static boolean isSoundEffectsEnabled(Context context) {
        return getBooleanSetting("fx", true, context);
    }

    private static boolean isLcEnabled(Context context) {
        return getBooleanSetting("lc", true, context);
    }

    /**
     * Once at least 50 levels are solved, this returns true a single time while auto-connect is
     * off, because the call also sets "psf50". For example, with the setting stored false, 50
     * levels solved and no "psf50", it returns true now and false on the next call.
     */
    public static boolean shouldAutoConnectPlayServices(Context context) {
        boolean value = getBooleanSetting("playServicesAutoConnect", false, context);
        if (!value && getSolvedLevels(context) >= 50) {
            if (!getBooleanSetting("psf50", false, context)) {
                saveBooleanSetting("psf50", true, context);
                value = true;
            }
        }
        return value;
    }

    public static boolean shouldShowTutorial(Context context) {
        return getBooleanSetting("tutorial", true, context);
    }

    /**
     * Unlike "fx", which defaults to true, "ss" defaults to false.
     */
    public static boolean isSoundSettingEnabled(Context context) {
        return getBooleanSetting("ss", false, context);
    }

    /**
     * The same condition as in shouldShowAds chooses between the override flag and the plain flag.
     */
    public static boolean isAdsAllowed(Context context) {
        if (ActivityHook.isEnabled() && isLcEnabled(context)) {
            return adsOverride;
        }
        return adsEnabled;
    }

    public static boolean getAdsOverride() {
        return adsOverride;
    }

    public static String getStats(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("stats",
                null);
    }

    /**
     * Only a present "state" key reaches level.load, so a level whose progress was removed keeps
     * its current contents.
     */
    public static void loadLevelProgress(Level level, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(level.getKey(), Context.MODE_PRIVATE);
        if (prefs.contains("state")) {
            String desc = prefs.getString("state", null);
            level.load(desc);
        }
    }

    public static void saveAdsSetting(boolean value, Context context) {
        saveBooleanSetting("ad", value, context);
    }

    /**
     * Opens its own editor and commits at once, apart from any level-state batch.
     */
    private static void saveBooleanSetting(String key, boolean value, Context context) {
        Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void saveFxSetting(boolean value, Context context) {
        saveBooleanSetting("fx", value, context);
    }
}
