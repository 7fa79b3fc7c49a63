/*
 * Keeps per-pack progress in memory and syncs it with one Play Games snapshot, and forwards scores
 * and achievements once a signed-in account exists. Construction checks Play Services and may
 * start sign-in. Either sign-in path ends in onSignedIn or onSignInFailed, which set up the
 * clients, load and merge the snapshot, and notify the ConnectCallback. Local progress enters
 * through saveSnapshot, is merged into savedData and raises the dirty flag; onPause then opens the
 * snapshot and writeSnapshot writes every pack back. The activity must forward onActivityResult so
 * that the result of interactive sign-in is handled.
 */
package by.fenrobex.rubies.e.gameservices;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

import by.fenrobex.rubies.BaseGameActivity;
import by.fenrobex.rubies.generator.SettingsStore;

/**
 * Bridges the game to Play Games: sign-in, leaderboards, achievements, and one cloud save named
 * "Rubies" that holds the state for each level pack.
 */
public class PlayGamesService implements GameService {
    /**
     * Fixed order in which serializeData writes packs; an id outside this list can be parsed into
     * savedData and read back, but it is never uploaded.
     */
    private final static List<String> packIds = Arrays.asList("lp_easy", "lp_normal", "lp_hard", "lp_crazy");

    private ConnectCallback callback;
    private BaseGameActivity activity;
    /**
     * Per-pack state keyed by pack id. Writes go through GameServiceManager.mergeStates, so
     * loaded and local progress are combined rather than one overwriting the other.
     */
    private Map<String, byte[]> savedData = new Hashtable<>();
    /**
     * Set when savedData differs from what was last uploaded, or when a conflict merged two
     * versions; onPause uploads only while it is set, and writeSnapshot clears it.
     */
    private boolean dirty = false;

    // Saved data has the form "key:state,key:state,..."
    private void parseSavedData(byte[] loadedData) {
        if (loadedData != null) {
            String[] items = new String(loadedData).split(",");
            for (String item : items) {
                String[] pair = item.split(":");
                // split drops trailing empty strings, so an item like "lp_hard:" yields one part
                // and is skipped.
                if (pair.length == 2) {
                    String packId = pair[0];
                    // A null merge result leaves the stored entry for the pack as it was.
                    byte [] merged = GameServiceManager.mergeStates(pair[1].getBytes(), savedData.get(packId));
                    if (merged != null) {
                        savedData.put(packId, merged);
                    }
                }
            }
        }
    }

    private LeaderboardsClient leaderboardsClient;
    private AchievementsClient achievementsClient;
    private SnapshotsClient snapshotsClient;
    private GoogleSignInClient signInClient;

    private void initialize() {
        boolean supported;
        try {
            GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
            int result = ga.isGooglePlayServicesAvailable(activity);
            // A user-resolvable error still counts as supported, so the sign-in client is built
            // anyway; any exception leaves signInClient null, and then both sign-in paths do
            // nothing.
            supported = (result == ConnectionResult.SUCCESS) || ga.isUserResolvableError(result);
        } catch (Exception e) {
            supported = false;
        }

        if (supported) {
            // Games sign-in plus the Drive app-folder scope, which Play Games saved snapshots are
            // stored under.
            signInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestScopes(Drive.SCOPE_APPFOLDER).build());
            // The flag is stored by onSignedIn and cleared by onSignInFailed, so auto sign-in
            // follows the last outcome.
            if (SettingsStore.shouldAutoConnectPlayServices(activity)) {
                signIn();
            }
        }
    }

    /**
     * Continuation of loadSnapshot: reads the opened snapshot into savedData, resolves a reported
     * conflict, then calls GameServiceManager.updateAllPacks. Returns the bytes first read, or
     * null if any step threw; savedData may then already hold part of the merge.
     */
    byte[] readSnapshot(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
        try {
            // A conflict carries no data: its modified version is read in the data's place.
            Snapshot snapshot = task.getResult().isConflict() ? task.getResult().getConflict().getConflictingSnapshot() : task.getResult().getData();
            byte[] snapshotData = snapshot.getSnapshotContents().readFully();
            parseSavedData(snapshotData);

            if (task.getResult().isConflict()) {
                // On conflict, merge both versions and keep the most recently modified snapshot.
                SnapshotsClient.SnapshotConflict conflict = task.getResult().getConflict();
                // The other version is merged too, so savedData holds both before either snapshot
                // is picked.
                parseSavedData(conflict.getSnapshot().getSnapshotContents().readFully());
                // The chosen snapshot holds only one side's data, so the merged result has to be
                // uploaded on the next onPause.
                dirty = true;

                Snapshot resolvedSnapshot = snapshot;
                Snapshot conflictSnapshot = conflict.getSnapshot();

                // On equal timestamps the conflicting snapshot read above is kept.
                if (resolvedSnapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                    resolvedSnapshot = conflictSnapshot;
                }
                // The Task returned by resolveConflict is not awaited, so a failure there is not
                // seen here.
                snapshotsClient.resolveConflict(task.getResult().getConflict().getConflictId(), resolvedSnapshot);
            } else {
                // Opened only to be read, so it is closed unchanged and later opens are not held up.
                snapshotsClient.discardAndClose(snapshot);
            }
            // Called only after savedData holds every merged state.
            GameServiceManager.updateAllPacks();
            return snapshotData;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Writes the packs in packIds order; for example, if only lp_easy holds "abc", the result is
     * "lp_easy:abc,lp_normal:,lp_hard:,lp_crazy:".
     */
    private byte[] serializeData() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int c = 0; c < packIds.size(); ++c) {
            byte[] state = savedData.get(packIds.get(c));
            stringBuilder.append(packIds.get(c));
            stringBuilder.append(':');
            // An id with no state yet is written empty, which parseSavedData skips.
            if (state != null) {
                stringBuilder.append(new String(state));
            }
            stringBuilder.append(',');
        }
        // Drops the trailing comma. packIds is never empty, so at least one comma was appended.
        stringBuilder.setLength(stringBuilder.length() - 1);
        return stringBuilder.toString().getBytes();
    }

    /**
     * Continuation of openForSave. The open uses most-recently-modified resolution, so getData is
     * read without a conflict check. Returns null only to fit continueWith.
     */
    private Object writeSnapshot(Task<SnapshotsClient.DataOrConflict<Snapshot>> t) {
        try {
            Snapshot snapshot = t.getResult().getData();
            byte[] snapshotData = serializeData();
            snapshot.getSnapshotContents().writeBytes(snapshotData);
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription("Rubies").build();
            snapshotsClient.commitAndClose(snapshot, metadataChange);
            // Cleared once the commit call returns, without waiting for its Task. A throw anywhere
            // above leaves dirty set, so the next onPause tries again.
            dirty = false;
        } catch (Exception ignored) {
        }
        return null;
    }

    private void onSignedIn(GoogleSignInAccount googleSignInAccount) {
        leaderboardsClient = Games.getLeaderboardsClient(activity, googleSignInAccount);
        achievementsClient = Games.getAchievementsClient(activity, googleSignInAccount);
        snapshotsClient = Games.getSnapshotsClient(activity, googleSignInAccount);

        // Recorded so that initialize and signIn prefer silent sign-in next time.
        SettingsStore.savePlayServicesAutoConnect(true, activity);
        try {
            // A failure to load the snapshot is reported but does not stop the callback below.
            loadSnapshot();
        } catch (Throwable exc) {
            try {
                ACRA.getErrorReporter().handleException(exc, false);
            } catch (Throwable e) {
            }
        }

        if (callback != null) {
            callback.onConnectFinished();
        }
    }

    /**
     * Clearing the flag makes the next signIn open the interactive intent instead of trying
     * silently again.
     */
    private void onSignInFailed() {
        leaderboardsClient = null;
        achievementsClient = null;
        SettingsStore.savePlayServicesAutoConnect(false, activity);

        if (callback != null) {
            callback.onConnectFinished();
        }
    }

    private void loadSnapshot() {
        // Manual resolution lets conflicts reach readSnapshot so both versions can be merged; true
        // creates the snapshot if it does not exist yet.
        snapshotsClient.open("Rubies", true, SnapshotsClient.RESOLUTION_POLICY_MANUAL).continueWith(this::readSnapshot);
    }

    private void startSignIn() {
        try {
            if (signInClient != null) {
                // Request code 1022 is the only one onActivityResult acts on.
                activity.startActivityForResult(signInClient.getSignInIntent(), 1022);
            }
        } catch (Throwable exc) {
            try {
                ACRA.getErrorReporter().handleException(exc, false);
            } catch (Throwable e) {
            }
        }
    }

    private void trySilentSignIn() {
        try {
            if (signInClient != null) {
                signInClient.silentSignIn()
                        .addOnCompleteListener(activity, task -> {
                            try {
                                if (task.isSuccessful()) {
                                    onSignedIn(task.getResult());
                                } else {
                                    onSignInFailed();
                                }
                            } catch (Throwable exc) {
                                try {
                                    ACRA.getErrorReporter().handleException(exc, false);
                                } catch (Throwable e) {
                                }
                            }
                        });
            }
        } catch (Throwable exc) {
            try {
                ACRA.getErrorReporter().handleException(exc, false);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Arrays.equals treats two nulls as equal and null versus bytes as different, so a pack's
     * first non-null state always marks dirty.
     */
    private void markDirtyIfChanged(byte[] state, byte[] merged) {
        if (!Arrays.equals(state, merged)) {
            dirty = true;
        }
    }

    @Override
    public void saveSnapshot(String packId, byte[] serializedData) {
        if (serializedData != null) {
            byte[] state = savedData.get(packId);
            // Only a merge that changes the stored bytes leads to an upload on the next onPause.
            byte[] merged = GameServiceManager.mergeStates(serializedData, savedData.get(packId));
            savedData.put(packId, merged);
            markDirtyIfChanged(state, merged);
        }
    }

    /**
     * Reads memory only, so it reflects the cloud copy only after readSnapshot has run.
     */
    @Override
    public byte[] loadSnapshot(String packId) {
        // Null when nothing is stored for this pack.
        return savedData.get(packId);
    }

    private void openForSave() {
        // Most-recently-modified resolution lets the library settle conflicts itself, because
        // writeSnapshot overwrites the contents with the full merged state anyway.
        snapshotsClient.open("Rubies", true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).continueWith(this::writeSnapshot);
    }

    public PlayGamesService(BaseGameActivity activity, ConnectCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // initialize runs last, so activity is set before Play Services is queried.
        initialize();
    }

    /**
     * Judges connection by the last signed-in account rather than by onSignedIn, and creates any
     * missing client for that account. The clients therefore exist even if onSignedIn has not run
     * in this instance. Any exception counts as not connected.
     */
    @Override
    public boolean isConnected() {
        boolean connected;
        try {
            GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(activity);
            connected = acc != null;
            if (connected) {
                if (leaderboardsClient == null) {
                    leaderboardsClient = Games.getLeaderboardsClient(activity, acc);
                }
                if (achievementsClient == null) {
                    achievementsClient = Games.getAchievementsClient(activity, acc);
                }
                if (snapshotsClient == null) {
                    snapshotsClient = Games.getSnapshotsClient(activity, acc);
                }
            }
        } catch (Throwable exc) {
            connected = false;
            try {
                ACRA.getErrorReporter().handleException(exc, false);
            } catch (Throwable e) {
            }
        }
        return connected;
    }

    @Override
    public void signIn() {
        if (!isConnected()) {
            if (SettingsStore.shouldAutoConnectPlayServices(activity)) {
                trySilentSignIn();
            } else {
                startSignIn();
            }
        } else {
            // When already signed in, runs onSignedIn directly, which reloads the snapshot and
            // fires the callback as a fresh sign-in would.
            onSignedIn(GoogleSignIn.getLastSignedInAccount(activity));
        }
    }

    @Override
    public void setActivity(BaseGameActivity context) {
        // Clients already built are not rebuilt for the new activity; later sign-ins, intents and
        // listeners use it.
        this.activity = context;
    }

    @Override
    public void submitScore(String id, int value) {
        // Scores, steps and unlocks are dropped without notice while no account is signed in.
        if (isConnected()) {
            if (leaderboardsClient != null) {
                leaderboardsClient.submitScore(id, value);
            }
        }
    }

    @Override
    public void showAchievements() {
        try {
            if (isConnected()) {
                if (achievementsClient != null) {
                    achievementsClient.getAchievementsIntent().addOnSuccessListener(intent -> {
                        try {
                            // Results for 1023 and 1024 are ignored, because onActivityResult acts
                            // only on 1022.
                            activity.startActivityForResult(intent, 1023);
                        } catch (Throwable exc) {
                            try {
                                ACRA.getErrorReporter().handleException(exc, false);
                            } catch (Throwable e) {
                            }
                        }
                    });
                }
            }
        } catch (Throwable exc) {
            try {
                ACRA.getErrorReporter().handleException(exc, false);
            } catch (Throwable e) {
            }
            // On failure the connect callback still fires, as it does after a sign-in attempt.
            if (callback != null) {
                callback.onConnectFinished();
            }
        }
    }

    @Override
    public void showLeaderboards() {
        try {
            if (isConnected()) {
                if (leaderboardsClient != null) {
                    leaderboardsClient.getAllLeaderboardsIntent().addOnSuccessListener(intent -> {
                        try {
                            activity.startActivityForResult(intent, 1024);
                        } catch (Throwable exc) {
                            try {
                                ACRA.getErrorReporter().handleException(exc, false);
                            } catch (Throwable e) {
                            }
                        }
                    });
                }
            }
        } catch (Throwable exc) {
            try {
                ACRA.getErrorReporter().handleException(exc, false);
            } catch (Throwable e) {
            }
            if (callback != null) {
                callback.onConnectFinished();
            }
        }
    }

    @Override
    public void incrementAchievement(String id, int currentSteps, float percentComplete) {
        if (isConnected()) {
            if (achievementsClient != null) {
                // setSteps sets the total step count rather than adding to it, so repeating the
                // same value has no further effect.
                achievementsClient.setSteps(id, currentSteps);
            }
        }
    }

    @Override
    public void unlockAchievement(String id) {
        if (isConnected()) {
            if (achievementsClient != null) {
                achievementsClient.unlock(id);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1022) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult with ApiException throws a failed or cancelled sign-in as that
                    // type, which routes it to onSignInFailed.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    onSignedIn(account);
                } catch (ApiException apiEx) {
                    onSignInFailed();
                }
            } catch (Throwable exc) {
                try {
                    ACRA.getErrorReporter().handleException(exc, false);
                } catch (Throwable e) {
                }
            }
        }
    }

    @Override
    public void onPause() {
        // This is the only place that uploads. A pause while signed out keeps dirty set for a
        // later pause.
        if (isConnected()) {
            try {
                if (dirty) {
                    openForSave();
                }
            } catch (Throwable exc) {
                try {
                    ACRA.getErrorReporter().handleException(exc, false);
                } catch (Throwable e) {
                }
            }
        }
    }
}
