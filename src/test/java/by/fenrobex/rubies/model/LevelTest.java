/*
 * Tests Level and Board. It covers star counts and move margins as moves grow, counting repeated
 * shifts of one line as one move, and saving and restoring state with describe and load. It also
 * covers parsing boards from text (with null for bad input), wrap-around shifts, and what counts
 * as solved.
 */
package by.fenrobex.rubies.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {

	/**
	 * Builds a fresh level from the same spec each time, then makes the given number of moves,
	 * each counted.
	 */
	private static Level movedTimes(int moves) {
		Level level = Level.parse("lp_easy", "3_4_3_6_10_15_20", null);
		for (int i = 0; i < moves; i++) {
			// alternate lines, so each shift counts as a move
			level.move((byte) (i % 2), (byte) 0, Board.Direction.RIGHT, (byte) 1);
		}
		return level;
	}

	@Test
	public void starsAndMovesLeftBetweenThresholds() {
		// moves, stars, moves to the next star lost, moves between the stars
		int[][] cases = {{0, 3, 10, 10}, {10, 3, 0, 10}, {11, 2, 4, 5}, {15, 2, 0, 5}, {16, 1, 4, 5}, {21, 0, 1, 1}};
		for (int[] c : cases) {
			Level level = movedTimes(c[0]);
			assertEquals("stars at " + c[0], c[1], level.getStarCount());
			assertEquals("to next at " + c[0], c[2], level.movesToNextStar());
			assertEquals("between at " + c[0], c[3], level.movesBetweenStars());
		}
		Level hinted = movedTimes(1);
		// Once the bonus is set, the star count drops to 0 even after a single move.
		hinted.setBonus(true);
		assertEquals(0, hinted.getStarCount());
		// A spec with no limit parts is expected to give 4 stars.
		assertEquals(4, Level.parse("x", "3_3_2_1", null).getStarCount());
	}

	@Test
	public void shiftsOfTheSameLineCountAsOneMove() {
		Level level = Level.parse("lp_easy", "3_4_3_6", null);
		// Both shifts are on row 1, so together they count as one move. The next two shifts are
		// both on column 1, which makes the second move, and column 2 makes the third.
		level.move((byte) 1, (byte) 0, Board.Direction.RIGHT, (byte) 1);
		level.move((byte) 1, (byte) 2, Board.Direction.LEFT, (byte) 1);
		assertEquals(1, level.getMoves());
		level.move((byte) 0, (byte) 1, Board.Direction.DOWN, (byte) 1);
		level.move((byte) 2, (byte) 1, Board.Direction.UP, (byte) 1);
		assertEquals(2, level.getMoves());
		level.move((byte) 0, (byte) 2, Board.Direction.DOWN, (byte) 1);
		assertEquals(3, level.getMoves());
	}

	@Test
	public void savedStateRestoresBoardMovesBonusAndTime() {
		Level level = movedTimes(3);
		level.setBonus(true);
		// Pausing first keeps the elapsed time fixed while the state is described and compared.
		level.pauseTimer();
		String saved = level.describe();

		Level restored = Level.parse("lp_easy", "3_4_3_6_10_15_20", null);
		restored.load(saved);
		assertEquals(level.getBoard().toString(), restored.getBoard().toString());
		assertEquals(3, restored.getMoves());
		assertEquals(0, restored.getStarCount());
		// The restored time must be no less than the saved one and under a minute, which allows
		// for the clock moving during the test.
		assertTrue(restored.getElapsed() >= level.getElapsed() && restored.getElapsed() < 60000);
		// a state saved with no time played has an empty elapsed part
		restored.load(saved.replaceAll("\\+\\d*$", "+"));
		// A trailing "+" with no digits must still load to an elapsed time under a minute.
		assertTrue(restored.getElapsed() < 60000);

		// Loading null is expected to reset moves to 0, keep the level's key, and leave the board
		// unsolved.
		restored.load(null);
		assertEquals(0, restored.getMoves());
		assertEquals(level.getKey(), restored.getKey());
		assertFalse(restored.getBoard().isConsistent());
	}

	@Test
	public void textStatesGiveTheirBoardOrNothing() {
		// Each bracket pair is one row, so this board has 2 rows of 3 cells.
		Level level = Level.parse(null, null, "{[0,1,1],[1,0,0]}");
		assertEquals(2, level.getBoard().getRows());
		assertEquals(3, level.getBoard().getCols());
		assertEquals("{[0,1,1],[1,0,0]}", level.getBoard().toString());
		// A row that lacks its closing bracket makes the parse return null, as does a non-numeric
		// part in the spec below.
		assertNull(Level.parse(null, null, "{[0,1],[1,0}"));
		assertNull(Level.parse(null, "3_x_2_1", null));
	}

	@Test
	public void shiftsWrapAndSolvedMeansRowsOrColumnsOfOneColour() {
		Level level = Level.parse(null, null, "{[0,1,2],[0,1,2]}");
		Board board = level.getBoard();
		assertTrue(board.isConsistent());
		// Shifting row 0 left by one moves each cell one place left, and the first cell wraps to
		// the end: [0,1,2] becomes [1,2,0].
		board.shift((byte) 0, (byte) 0, Board.Direction.LEFT, (byte) 1);
		assertEquals("{[1,2,0],[0,1,2]}", board.toString());
		assertFalse(board.isConsistent());
		// Shifting right by 4 on 3 columns is a net shift of one (4 mod 3), which undoes the
		// earlier left shift.
		board.shift((byte) 0, (byte) 0, Board.Direction.RIGHT, (byte) 4);
		assertEquals("{[0,1,2],[0,1,2]}", board.toString());
		// Column 2 holds 2 in both rows, so shifting it up leaves the board as it was.
		board.shift((byte) 0, (byte) 2, Board.Direction.UP, (byte) 1);
		assertEquals("{[0,1,2],[0,1,2]}", board.toString());
		// A board whose rows are each of one colour also counts as solved, not only one whose
		// columns are.
		assertTrue(Level.parse(null, null, "{[3,3,3],[5,5,5]}").getBoard().isConsistent());
		board.fill(new Cell[] {new Cell(4, 0)});
		// Only the first cell gets a value (4) from the single Cell passed to fill; every other
		// cell prints as empty.
		assertEquals("{[4,,],[,,]}", board.toString());
	}
}
