package by.fenrobex.rubies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import by.fenrobex.rubies.free.R;
import by.fenrobex.rubies.generator.GridSolver;
import by.fenrobex.rubies.generator.SettingsStore;
import by.fenrobex.rubies.model.Board;
import by.fenrobex.rubies.model.LevelStatus;
import by.fenrobex.rubies.view.Beaker;
import by.fenrobex.rubies.view.LyfoView;
import by.fenrobex.rubies.view.LyfoesBeakersBoardView;
import by.fenrobex.rubies.view.ProgressImageView;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
	/**
	 * GameScreen.solve reads this key as 3 rows, 4 columns, 3 scrambling shifts and seed 6.
	 */
	private static final String EASY = "3_4_3_6_3_6_9";
	/**
	 * A 3-row, 4-column board in Board's string form, loaded through the state= link parameter.
	 */
	private static final String STATE_3X4 = "{[0,1,2,0],[1,2,0,1],[2,0,1,2]}";

	private static Intent link(String query) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("rubies://level?" + query));
	}

	/**
	 * Shifts a clone by one cell and returns its string, leaving the live board untouched so the
	 * gesture's result can be compared with it.
	 */
	private static String shifted(Board board, int row, int col, Board.Direction direction) {
		Board expected = board.clone();
		expected.shift((byte) row, (byte) col, direction, (byte) 1);
		return expected.toString();
	}

	/** The selected gem's row and column. */
	private static String selected(GameScreen screen) {
		Beaker beaker = screen.board.findBeakerFor(screen.board.getActiveLyfoView());
		return beaker.getRow() + "," + beaker.getCol();
	}

	/**
	 * Reads a beaker's private direction; null means the beaker is unmarked. Negative row or
	 * column indexes are passed to beakerAt as they are, and the tests expect marks there too.
	 */
	private static Beaker.Direction marked(GameScreen screen, int row, int col) throws ReflectiveOperationException {
		Field field = Beaker.class.getDeclaredField("direction");
		field.setAccessible(true);
		return (Beaker.Direction) field.get(screen.board.beakerAt((byte) row, (byte) col));
	}

	@Test
	public void dragSlidesTheTouchedGemsRowOrColumn() {
		GameScreen screen = new GameScreen(link("state=" + STATE_3X4));
		Board board = screen.level().getBoard();
		String right = shifted(board, 1, 2, Board.Direction.RIGHT);
		screen.drag(1, 2, 1, 0);
		assertEquals(right, board.toString());

		String down = shifted(board, 1, 2, Board.Direction.DOWN);
		screen.drag(1, 2, 0, 1);
		assertEquals(down, board.toString());
		assertEquals(2, screen.level().getMoves());
		screen.close();
	}

	/** Runs the surface calls on a thread of their own, so that a hang fails the test. */
	private static boolean finishes(Runnable surfaceCalls) throws InterruptedException {
		Thread thread = new Thread(surfaceCalls);
		thread.start();
		// Waits at most 20 s; a thread still alive after that counts as a hang.
		thread.join(20000);
		return !thread.isAlive();
	}

	@Test
	public void theSurfaceIsResizedWhileDrawnAndStopsItsThreadBeforeItIsSized() throws InterruptedException {
		GameScreen screen = new GameScreen(link("state=" + STATE_3X4));
		assertTrue("resizing hangs", finishes(() -> {
			for (int i = 0; i < 500; i++) {
				// Alternates the width by one pixel 500 times with 1 ms pauses, so the surface is
				// resized again and again while the board thread draws.
				screen.board.surfaceChanged(screen.board.getHolder(), 0, screen.board.getWidth() - i % 2, screen.board.getHeight());
				GameScreen.sleep(1);
			}
		}));
		screen.close();

		// A second board whose surface is created but never sized; destroying it must still end
		// its drawing thread within the join limit.
		LyfoesBeakersBoardView unsized = Robolectric.buildActivity(GameplayActivity.class, link("state=" + STATE_3X4)).setup().get().findViewById(R.id.gb_board);
		unsized.surfaceCreated(unsized.getHolder());
		GameScreen.sleep(1000);
		assertTrue("the drawing thread runs on", finishes(() -> unsized.surfaceDestroyed(unsized.getHolder())));
	}

	@Test
	public void keysMoveTheSelectionThenSlideThePickedLine() {
		GameScreen screen = new GameScreen(link("state=" + STATE_3X4));
		// From (0, 1), down moves the selection to row 1 and right moves it to column 2. Enter
		// then picks the gem, so the next right arrow slides its row by one cell.
		screen.select(0, 1);
		screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("1,1", selected(screen));
		screen.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("1,2", selected(screen));

		Board board = screen.level().getBoard();
		String right = shifted(board, 1, 2, Board.Direction.RIGHT);
		screen.key(KeyEvent.KEYCODE_ENTER);
		screen.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(right, board.toString());
		screen.close();
	}

	@Test
	public void activeLineMarksTheGemsOwnRowOrColumn() throws ReflectiveOperationException {
		GameScreen screen = new GameScreen(link("state=" + STATE_3X4));
		LyfoesBeakersBoardView board = screen.board;
		LyfoView gem = board.findViewForBeaker(board.beakerAt((byte) 1, (byte) 2));

		board.setActive(gem, LyfoesBeakersBoardView.Direction.HORIZONTAL);
		assertEquals(Beaker.Direction.NONE, marked(screen, 1, 2));
		assertEquals(Beaker.Direction.LEFT, marked(screen, 1, 0));
		assertEquals(Beaker.Direction.LEFT, marked(screen, 1, 1));
		assertEquals(Beaker.Direction.RIGHT, marked(screen, 1, 3));
		assertEquals(Beaker.Direction.LEFT, marked(screen, 1, -1));
		assertEquals(Beaker.Direction.RIGHT, marked(screen, 1, -2));
		// With a horizontal line active, only the gem's own row is marked; beakers in other rows
		// keep a null direction.
		assertNull(marked(screen, 0, 2));
		assertNull(marked(screen, 2, 1));

		board.setActive(gem, LyfoesBeakersBoardView.Direction.VERTICAL);
		assertEquals(Beaker.Direction.UP, marked(screen, 0, 2));
		assertEquals(Beaker.Direction.DOWN, marked(screen, 2, 2));
		assertEquals(Beaker.Direction.UP, marked(screen, -1, 2));
		assertEquals(Beaker.Direction.DOWN, marked(screen, -2, 2));
		assertNull(marked(screen, 1, 3));
		screen.close();
	}

	@Test
	public void starsFallAsMovesPassThresholdsAndASolveIsSaved() {
		GameScreen screen = new GameScreen(GameScreen.level("lp_easy", EASY, 5, false));
		ProgressImageView star2 = screen.activity.findViewById(R.id.gb_star2);
		ProgressImageView star3 = screen.activity.findViewById(R.id.gb_star3);
		assertEquals(3, star3.getValMax());
		assertEquals(3, star3.getVal());

		// each pair slides one line there and back: the board is unchanged and one move is counted
		for (int i = 0; i < 4; i++) {
			screen.drag(0, 0, i % 2, 1 - i % 2);
			screen.drag(0, 0, -(i % 2), -(1 - i % 2));
		}
		assertEquals(4, screen.level().getMoves());
		// Four moves push star 3 past its threshold, down to -1, while star 2 keeps 2 of its 3.
		assertEquals(-1, star3.getVal());
		assertEquals(3, star2.getValMax());
		assertEquals(2, star2.getVal());
		assertFalse(screen.shown(R.id.gb_menu_frame));

		screen.solve();
		// The solve adds 3 drags, one per scrambling shift in the EASY key, for 4 + 3 = 7 moves;
		// the saved status must be SOLVED_X rather than plain SOLVED.
		assertEquals(7, screen.level().getMoves());
		assertEquals(LevelStatus.SOLVED_X, SettingsStore.getLevelState(EASY, screen.activity));
		assertEquals(1, SettingsStore.getSolvedLevels(screen.activity));
		// The end menu shows only after about 600 ms of posted work has run.
		screen.idleFor(600);
		assertTrue(screen.shown(R.id.gb_menu_frame));
		assertTrue(screen.shown(R.id.gb_menu_btn_next));
		assertTrue(screen.shown(R.id.gb_menu_btn_restart_small));
		assertFalse(screen.shown(R.id.gb_menu_btn_continue));

		screen.click(R.id.gb_menu_btn_next);
		// Next finishes the screen with result code 1, the code for which the level-list tests
		// expect the following level to open.
		assertEquals(1, org.robolectric.Shadows.shadowOf(screen.activity).getResultCode());
		assertTrue(screen.activity.isFinishing());
		screen.close();
	}

	@Test
	public void hintPlaysTheSolversMovesOnlyWhileHintsAreActive() {
		GameScreen screen = new GameScreen(GameScreen.level("lp_easy", EASY, 5, false));
		Board expected = screen.level().getBoard().clone();
		// Replays the solver's chain of moves on a clone to get the board the hint should end on.
		for (GridSolver.Move move = new GridSolver().solve(expected); move != null; move = move.getNext()) {
			expected.shift(move.getRow(), move.getColumn(), move.getDirection(), move.getCount());
		}
		// Continue closes the tutorial frame before the hint button is used.
		screen.click(R.id.gt_btn_continue);
		assertTrue(screen.shown(R.id.gb_hint));
		screen.click(R.id.gb_hint);
		screen.idleFor(3000);
		assertEquals(expected.toString(), screen.level().getBoard().toString());
		// A level finished by the hint earns no stars.
		assertEquals(0, screen.level().getStarCount());
		screen.close();

		// a free-play level: hints stay off while the installer check has not passed
		GameScreen freeplay = new GameScreen(GameScreen.level("lp_easy", EASY, 12, true));
		assertFalse(freeplay.shown(R.id.gb_hint));
		freeplay.close();
	}

	@Test
	public void gameMenuAndItsButtons() {
		GameScreen screen = new GameScreen(GameScreen.level("lp_easy", EASY, 0, false));
		assertTrue(screen.shown(R.id.gt_frame));
		screen.click(R.id.gt_btn_continue);
		assertFalse(screen.shown(R.id.gt_frame));
		// Dismissing the tutorial must clear its show flag in SettingsStore.
		assertFalse(SettingsStore.shouldShowTutorial(screen.activity));

		String start = screen.level().getBoard().toString();
		screen.drag(0, 0, 1, 0);
		// On key-up, Menu opens the menu; mid-level it must offer Continue but not Next.
		screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(screen.shown(R.id.gb_menu_frame));
		assertTrue(screen.shown(R.id.gb_menu_btn_continue));
		assertFalse(screen.shown(R.id.gb_menu_btn_next));
		screen.click(R.id.gb_menu_btn_continue);
		assertFalse(screen.shown(R.id.gb_menu_frame));

		// Button B while the menu is closed leaves it closed; Back while it is open closes it.
		screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
		assertFalse(screen.shown(R.id.gb_menu_frame));
		screen.click(R.id.gb_menu);
		screen.click(R.id.gb_menu_btn_sound);
		assertFalse(SettingsStore.isSoundEffectsEnabled(screen.activity));
		screen.activity.onBackPressed();
		assertFalse(screen.shown(R.id.gb_menu_frame));

		screen.click(R.id.gb_restart);
		assertEquals(0, screen.level().getMoves());
		assertEquals(start, screen.level().getBoard().toString());

		screen.click(R.id.gb_menu);
		screen.click(R.id.gb_menu_btn_levels);
		assertTrue(screen.activity.isFinishing());
		screen.close();
	}

	@Test
	public void leavingSavesTheLevelAndReopeningRestoresIt() {
		Intent intent = GameScreen.level("lp_easy", EASY, 5, false);
		GameScreen screen = new GameScreen(intent);
		// Two moves are made, then close pauses, stops and destroys the activity. A new screen
		// from the same intent must restore the moves, the board and an elapsed time under a
		// minute.
		screen.drag(0, 0, 1, 0);
		screen.drag(0, 1, 0, 1);
		String board = screen.level().getBoard().toString();
		screen.close();

		GameScreen again = new GameScreen(intent);
		assertEquals(2, again.level().getMoves());
		assertEquals(board, again.level().getBoard().toString());
		assertTrue(again.level().getElapsed() < 60000);
		again.close();
	}

	@Test
	public void sharedLinksPlayTheirLevelAndABadOneFallsBack() {
		// A state link plays exactly that board; an id link plays that key, with the hint button
		// hidden.
		GameScreen byState = new GameScreen(link("state={[0,1],[1,0]}"));
		assertEquals("{[0,1],[1,0]}", byState.level().getBoard().toString());
		byState.close();

		GameScreen byId = new GameScreen(link("id=3_3_2_1"));
		assertEquals("3_3_2_1", byId.level().getKey());
		assertFalse(byId.shown(R.id.gb_hint));
		byId.close();

		// An id containing path characters is rejected, and the screen falls back to level 3_3_2_1
		// with a board loaded.
		GameScreen bad = new GameScreen(link("id=../etc"));
		assertEquals("3_3_2_1", bad.level().getKey());
		assertNotEquals(null, bad.level().getBoard());
		bad.close();

		// a long unterminated state is turned down at once, not after the matcher backtracks
		long start = System.currentTimeMillis();
		// A state made of an opening brace and bracket followed by thirty 1s, never closed, must
		// be rejected within 10 s, with the same fallback level.
		GameScreen unterminated = new GameScreen(link("state={[" + "1".repeat(30)));
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals("3_3_2_1", unterminated.level().getKey());
		unterminated.close();
	}
}
