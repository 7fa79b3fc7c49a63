package by.fenrobex.rubies;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import by.fenrobex.rubies.free.R;
import by.fenrobex.rubies.generator.XorShiftRandom;
import by.fenrobex.rubies.model.Board;
import by.fenrobex.rubies.model.Cell;
import by.fenrobex.rubies.model.Level;
import by.fenrobex.rubies.view.Beaker;
import by.fenrobex.rubies.view.LyfoesBeakersBoardView;

/**
 * Test helper: a gameplay screen whose board surface is created and sized, as Android does once
 * the window shows, and the user's touches and keys on it.
 */
class GameScreen {
	final ActivityController<GameplayActivity> controller;
	final GameplayActivity activity;
	final LyfoesBeakersBoardView board;

	GameScreen(Intent intent) {
		controller = Robolectric.buildActivity(GameplayActivity.class, intent).setup();
		activity = controller.get();
		board = activity.findViewById(R.id.gb_board);
		board.surfaceCreated(board.getHolder());
		board.surfaceChanged(board.getHolder(), 0, board.getWidth(), board.getHeight());
		long until = System.currentTimeMillis() + 5000;
		while ((!board.isBoardReady() || board.getFirstLyfoesBeakerView() == null) && System.currentTimeMillis() < until) {
			sleep(20);
		}
		idle();
	}

	static Intent level(String pack, String key, int number, boolean freeplay) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameplayActivity.class);
		intent.putExtra("levelPack", pack);
		intent.putExtra("levelId", key);
		intent.putExtra("levelNum", number);
		intent.putExtra("levelFreeplay", freeplay);
		return intent;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	Level level() {
		try {
			Field field = GameplayActivity.class.getDeclaredField("levelState");
			field.setAccessible(true);
			return (Level) field.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the posted work that falls due within the given time, in short steps: the board's
	 * thread moves the clock on too.
	 */
	void idleFor(long millis) {
		for (long passed = 0; passed < millis; passed += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Selects the gem at (row, col), after the screen's own first selection, made a second after it shows. */
	void select(int row, int col) {
		idleFor(1100);
		board.setActive(board.findViewForBeaker(board.beakerAt((byte) row, (byte) col)), LyfoesBeakersBoardView.Direction.NONE);
	}

	void key(int keyCode) {
		board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	void touch(int action, int x, int y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x + board.getLeft(), y + board.getTop(), 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Drags the gem at (row, col) by whole cells, one cell at a time, and lets it go. */
	void drag(int row, int col, int cellsRight, int cellsDown) {
		Beaker from = board.beakerAt((byte) row, (byte) col);
		int x = from.getBounds().centerX();
		int y = from.getBounds().centerY();
		int w = from.getBounds().width();
		int h = from.getBounds().height();
		touch(MotionEvent.ACTION_DOWN, x, y);
		int steps = Math.max(Math.abs(cellsRight), Math.abs(cellsDown));
		for (int i = 1; i <= steps; i++) {
			touch(MotionEvent.ACTION_MOVE, x + Integer.signum(cellsRight) * (w * i - w / 2), y + Integer.signum(cellsDown) * (h * i - h / 2));
			touch(MotionEvent.ACTION_MOVE, x + Integer.signum(cellsRight) * w * i, y + Integer.signum(cellsDown) * h * i);
		}
		touch(MotionEvent.ACTION_UP, x + cellsRight * w, y + cellsDown * h);
		idle();
	}

	/**
	 * Solves the level by dragging back every shift that scrambled it: the shifts are found by
	 * replaying the generation of the level's key (rows_cols_depth_number).
	 */
	void solve() {
		String[] key = level().getKey().split("_");
		byte rows = Byte.parseByte(key[0]);
		byte cols = Byte.parseByte(key[1]);
		int shifts = Integer.parseInt(key[2]);
		XorShiftRandom rnd = new XorShiftRandom(Integer.parseInt(key[3]));
		Cell[] cells = new Cell[rows * cols];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new Cell(i / cols, i % cols);
		}
		Board b = new Board(rows, cols);
		b.fill(cells);
		Set<String> states = new HashSet<>();
		states.add(b.toString());
		List<int[]> done = new ArrayList<>();
		for (int i = 0; i < shifts; i++) {
			int row = rnd.nextInt(rows);
			int col = rnd.nextInt(cols);
			boolean up = i % 2 == 0;
			int amount = rnd.nextInt((up ? rows : cols) - 1) + 1;
			b.shift((byte) row, (byte) col, up ? Board.Direction.UP : Board.Direction.RIGHT, (byte) amount);
			done.add(new int[] {row, col, up ? 1 : 0, amount});
			if (!states.add(b.toString())) {
				i -= 2;
			}
		}
		for (int i = done.size() - 1; i >= 0; i--) {
			int[] s = done.get(i);
			if (s[2] == 1) {
				drag(0, s[1], 0, s[3]);
			} else {
				drag(s[0], 0, -s[3], 0);
			}
		}
	}

	void close() {
		board.surfaceDestroyed(board.getHolder());
		controller.pause().stop().destroy();
	}
}
