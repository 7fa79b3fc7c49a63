/*
 * Robolectric test of the game-services path, from a solved level through sign-in, score
 * submission and saved-game sync. It first waits for GameServiceManager's static initialized flag.
 * It then plants an earlier saved game through the snapshot client, solves a pack level and
 * follows the achievements button through the chain of activities started for result. Finally it
 * checks leaderboard scores, the local stats and the bytes committed to the Rubies snapshot.
 */
package by.fenrobex.rubies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import by.fenrobex.rubies.e.gameservices.GameServiceManager;
import by.fenrobex.rubies.e.gameservices.PlayGamesService;
import by.fenrobex.rubies.free.R;
import by.fenrobex.rubies.generator.SettingsStore;
import by.fenrobex.rubies.model.LevelStatus;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

	/**
	 * Polls the private static initialized flag every 20 ms, up to 250 times (about 5 s), and
	 * returns quietly even if the flag never turns true.
	 */
	private static void awaitProgressLoaded() throws Exception {
		Field initialized = GameServiceManager.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		for (int i = 0; i < 250 && !initialized.getBoolean(null); i++) {
			Thread.sleep(20);
		}
	}

	/** A saved game left by an earlier session: the fourth easy level solved once. */
	private static void saveEarlierGame(Activity activity, GameScreen screen) throws Exception {
		GoogleSignInAccount earlier = GoogleSignIn.getSignedInAccountFromIntent(new Intent()).getResult();
		GoogleSignIn.reset();
		SnapshotsClient snapshots = Games.getSnapshotsClient(activity, earlier);
		Task<SnapshotsClient.DataOrConflict<Snapshot>> open = snapshots.open("Rubies", true, SnapshotsClient.RESOLUTION_POLICY_MANUAL);
		// The open task completes only after the main looper runs, so idle must come before
		// getResult.
		screen.idle();
		Snapshot snapshot = open.getResult().getData();
		snapshot.getSnapshotContents().writeBytes("lp_easy:0003".getBytes());
		snapshots.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
	}

	@Test
	public void afterASolvedPackLevelTheAchievementsButtonSignsInAndSyncsProgress() throws Exception {
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		awaitProgressLoaded();
		// a first level screen opens game services and is left; the next one plays
		new GameScreen(GameScreen.level("lp_easy", "3_3_2_1_2_4_6", 0, false)).close();
		GameScreen screen = new GameScreen(GameScreen.level("lp_easy", "3_3_2_2_2_4_6", 1, false));
		saveEarlierGame(menu, screen);

		screen.solve();
		screen.idleFor(600);
		// After the solve and 600 ms of posted work, the end menu must show the achievements
		// button and hide the sound button.
		assertTrue(screen.shown(R.id.gb_menu_btn_achievments));
		assertFalse(screen.shown(R.id.gb_menu_btn_sound));

		screen.click(R.id.gb_menu_btn_achievments);
		ShadowActivity shadow = shadowOf(screen.activity);
		// Clicking achievements starts an activity for result with code 1022. Returning RESULT_OK
		// for it must lead to a further request with code 1023 and a connected manager.
		ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
		assertEquals(1022, signIn.requestCode);
		shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
		screen.idle();
		assertEquals(1023, shadow.getNextStartedActivityForResult().requestCode);
		assertTrue(GameServiceManager.isConnected());

		// one level with three stars: 4 points
		assertEquals(Long.valueOf(4), LeaderboardsClient.getSubmittedScore(screen.activity.getString(R.string.leaderboard_easy)));
		// The local stats must begin with the pack id, score 4 and dirty flag false, in the
		// packId:solved:dirty order that LeaderboardPack writes.
		assertTrue(SettingsStore.getStats(screen.activity).startsWith("lp_easy:4:false:"));
		// the earlier saved game's level came back into the local statuses, and counts at the next push
		assertEquals(LevelStatus.SOLVED, SettingsStore.getLevelState("3_3_3_4_3_6_9", screen.activity));
		// Opening the leaderboards must start a request with code 1024 and submit the easy score
		// again.
		GameServiceManager.showLeaderboards();
		screen.idle();
		assertEquals(1024, shadow.getNextStartedActivityForResult().requestCode);
		assertEquals(Long.valueOf(5), LeaderboardsClient.getSubmittedScore(screen.activity.getString(R.string.leaderboard_easy)));

		// Pausing the gameplay screen commits the Rubies snapshot; its text must start with the
		// easy pack's entry and also hold a crazy-pack entry.
		screen.controller.pause();
		screen.idle();
		String saved = new String(SnapshotsClient.getCommittedBytes("Rubies"));
		assertTrue(saved, saved.startsWith("lp_easy:2603"));
		assertTrue(saved, saved.contains("lp_crazy:"));

		// a service holding the state of only some packs uploads it on pause too
		SettingsStore.savePlayServicesAutoConnect(false, screen.activity);
		// A fresh service, with auto-connect off and a null second argument, is given data for
		// lp_easy only. On pause it must commit all four packs in easy, normal, hard, crazy order,
		// with an empty value for each pack it holds nothing for.
		PlayGamesService partial = new PlayGamesService(screen.activity, null);
		partial.saveSnapshot("lp_easy", "3".getBytes());
		partial.onPause();
		screen.idle();
		assertArrayEquals("lp_easy:3,lp_normal:,lp_hard:,lp_crazy:".getBytes(), SnapshotsClient.getCommittedBytes("Rubies"));
	}
}
