/*
 * Robolectric tests of the level-pack screens and of the level statuses kept by SettingsStore.
 * They open the pack list and each pack's level list, read tiles from the grid adapter, tap tiles,
 * read back the intents that start GameplayActivity, and return results with receiveResult. The
 * shipped level files are read from the levels/<pack>/levelPack assets. SettingsStore state
 * persists from one step to the next, so a status written in one step is read back in a later one.
 */
package by.fenrobex.rubies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import by.fenrobex.rubies.free.R;
import by.fenrobex.rubies.generator.SettingsStore;
import by.fenrobex.rubies.model.Level;
import by.fenrobex.rubies.model.LevelInfo;
import by.fenrobex.rubies.model.LevelStatus;

@RunWith(RobolectricTestRunner.class)
public class LevelPacksTest {
	/**
	 * Pack ids in the same order as the pack buttons checked below.
	 */
	private static final String[] PACKS = {"lp_easy", "lp_normal", "lp_hard", "lp_crazy"};

	private static ActivityController<SelectLevelActivity> levelList(String pack) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectLevelActivity.class);
		intent.putExtra("levelPack", pack);
		return Robolectric.buildActivity(SelectLevelActivity.class, intent).setup();
	}

	private static LevelInfo tile(Activity list, int position) {
		return (LevelInfo) ((GridView) list.findViewById(R.id.ll_list)).getAdapter().getItem(position);
	}

	/** Taps a tile; returns the gameplay intent it started, or null. */
	private static Intent tap(Activity list, int position) {
		GridView grid = list.findViewById(R.id.ll_list);
		// Passes a null view, because only the list's item-click handler needs to run.
		grid.performItemClick(null, position, position);
		// Null when the tap started nothing, as for a locked tile.
		return shadowOf(list).getNextStartedActivity();
	}

	/** The tile the list marks as selected. */
	private static int selected(Activity list) {
		try {
			// Reads SelectLevelActivity's private selectedPosition; reflection failures are
			// rethrown unchecked, so callers need no throws clause.
			java.lang.reflect.Field field = SelectLevelActivity.class.getDeclaredField("selectedPosition");
			field.setAccessible(true);
			return field.getInt(list);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void eachPackButtonOpensItsOwnLevelList() {
		Activity packs = Robolectric.buildActivity(SelectLevelPackActivity.class).setup().get();
		int[] buttons = {R.id.lp_easy, R.id.lp_normal, R.id.lp_hard, R.id.lp_crazy};
		for (int i = 0; i < buttons.length; i++) {
			packs.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(packs).getNextStartedActivity();
			assertEquals(SelectLevelActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(PACKS[i], started.getStringExtra("levelPack"));
		}
	}

	@Test
	public void shippedLevelsAreWrittenAsTheirKeysAndStartUnsolved() throws Exception {
		for (String pack : PACKS) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					RuntimeEnvironment.getApplication().getAssets().open("levels/" + pack + "/levelPack")));
			// The header's first colon-separated field is the pack's level count, compared with
			// the number of lines read.
			String[] header = reader.readLine().split(":");
			int count = 0;
			for (String line; (line = reader.readLine()) != null; count++) {
				// Each line must come back unchanged from both LevelInfo and Level, and no shipped
				// board may be consistent when loaded.
				assertEquals(line, LevelInfo.parse(pack, line).buildKey());
				Level level = Level.parse(pack, line, null);
				assertEquals(line, level.getKey());
				assertFalse(line, level.getBoard().isConsistent());
			}
			assertEquals(Integer.parseInt(header[0]), count);
			assertTrue(count >= 12);
		}
	}

	@Test
	public void levelListOpensTheFirstLevelsAndKeepsTheRestLocked() {
		Activity list = levelList("lp_easy").get();
		GridView grid = list.findViewById(R.id.ll_list);
		// The easy list has 15 tiles: the first 5 are playable, the rest locked, and tiles 12 to
		// 14 are free play. Tapping locked tile 7 starts nothing.
		assertEquals(15, grid.getAdapter().getCount());
		for (int i = 0; i < 15; i++) {
			assertEquals(i < 5 ? LevelStatus.NOT_PLAYED : LevelStatus.LOCKED, tile(list, i).getStatus());
			assertEquals(i >= 12, tile(list, i).isFreeplay());
		}
		assertNull(tap(list, 7));

		Intent game = tap(list, 3);
		assertEquals(GameplayActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(tile(list, 3).buildKey(), game.getStringExtra("levelId"));
		assertEquals(3, game.getIntExtra("levelNum", -1));
		assertFalse(game.getBooleanExtra("levelFreeplay", true));
		// A tap also stores the tile's index as the pack's last index.
		assertEquals(3, SettingsStore.getLastIndex("lp_easy", list));
	}

	@Test
	public void returningFromALevelSelectsItOpensTheNextOrLeaves() {
		ActivityController<SelectLevelActivity> controller = levelList("lp_easy");
		Activity list = controller.get();
		Intent game = tap(list, 1);

		// Result code 1 from tile 1 starts tile 2's level; code 0 starts nothing and leaves tile 2
		// selected; code 2 finishes the list.
		shadowOf(list).receiveResult(game, 1, new Intent().putExtras(game));
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(tile(list, 2).buildKey(), next.getStringExtra("levelId"));

		shadowOf(list).receiveResult(next, 0, new Intent().putExtras(next));
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(2, selected(list));

		shadowOf(list).receiveResult(next, 2, new Intent().putExtras(next));
		assertTrue(list.isFinishing());
	}

	@Test
	public void theFirstLevelOfEachPackCanBeSolved() {
		for (String pack : PACKS) {
			ActivityController<SelectLevelActivity> controller = levelList(pack);
			// Taps tile 0 of each pack and solves it by reversing the scramble. After result 0,
			// both the tile and SettingsStore must report a status at or after SOLVED in
			// LevelStatus order.
			Intent game = tap(controller.get(), 0);
			assertNotNull(game);
			GameScreen screen = new GameScreen(game);
			screen.solve();
			assertTrue(pack, screen.level().getBoard().isConsistent());
			screen.close();

			shadowOf(controller.get()).receiveResult(game, 0, new Intent().putExtras(game));
			LevelStatus status = tile(controller.get(), 0).getStatus();
			assertTrue(pack + " " + status, status.ordinal() >= LevelStatus.SOLVED.ordinal());
			assertEquals(status, SettingsStore.getLevelState(tile(controller.get(), 0).buildKey(), controller.get()));
		}
	}

	@Test
	public void levelStatusOnlyMovesForwardAndABatchLandsOnFlush() {
		Activity context = levelList("lp_easy").get();
		// A lower status never overwrites a higher one, so SOLVED written after SOLVED_XX is
		// ignored.
		SettingsStore.saveLevelState("k", LevelStatus.SOLVED_XX, context);
		SettingsStore.saveLevelState("k", LevelStatus.SOLVED, context);
		assertEquals(LevelStatus.SOLVED_XX, SettingsStore.getLevelState("k", context));

		// Between openLevelStates and flushLevelStates, saves are held back and getLevelState does
		// not see them. The flush then writes SOLVED_V over SOLVED_XX, so SOLVED_V ranks further
		// forward.
		SettingsStore.openLevelStates(context);
		SettingsStore.saveLevelState("k", LevelStatus.SOLVED_V, context);
		assertEquals(LevelStatus.SOLVED_XX, SettingsStore.getLevelState("k", context));
		SettingsStore.flushLevelStates();
		assertEquals(LevelStatus.SOLVED_V, SettingsStore.getLevelState("k", context));
	}
}
