/*
 * Tests GridSolver.solve, which returns a chain of moves as a hint. play applies that chain to the
 * board. rowScore measures how close the board is to solved, so a hint can be judged by whether it
 * raises the score.
 */
package by.fenrobex.rubies.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import by.fenrobex.rubies.model.Board;
import by.fenrobex.rubies.model.Level;

public class GridSolverTest {

	private static Board play(Board board, GridSolver.Move move) {
		// Each move is applied in chain order by following getNext; a null first move leaves the
		// board as it was.
		for (; move != null; move = move.getNext()) {
			board.shift(move.getRow(), move.getColumn(), move.getDirection(), move.getCount());
		}
		return board;
	}

	@Test
	public void hintUndoesAShiftedColumnAndASolvedBoardGetsNone() {
		Board board = Level.parse("x", "4_5_0_1", null).getBoard();
		assertTrue(board.isConsistent());
		// The parsed board is already consistent, and for such a board the solver returns null
		// rather than an empty move.
		assertNull(new GridSolver().solve(board));

		// Shifting column 2 up by one breaks the solved board. The hint must name that same column
		// and a count of 1, and playing it must make the board consistent again.
		board.shift((byte) 0, (byte) 2, Board.Direction.UP, (byte) 1);
		GridSolver.Move hint = new GridSolver().solve(board);
		assertEquals(2, hint.getColumn());
		assertEquals(1, hint.getCount());
		assertTrue(play(board, hint).isConsistent());
	}

	@Test
	public void hintOnAScrambledBoardBringsMoreGemsIntoTheirRows() {
		Board board = Level.parse("x", "5_5_8_3", null).getBoard();
		int before = rowScore(board);
		// solve must return a move here: with null, play leaves the board unchanged and the strict
		// comparison fails.
		assertTrue(rowScore(play(board, new GridSolver().solve(board))) > before);
	}

	/** Sum over rows of the most gems of one colour in the row. */
	private static int rowScore(Board board) {
		int score = 0;
		for (byte r = 0; r < board.getRows(); r++) {
			// Sixteen slots means every cell value must lie in 0..15, or the increment throws. For
			// example, a row [1,1,2] gives best 2.
			int[] counts = new int[16];
			int best = 0;
			for (byte c = 0; c < board.getCols(); c++) {
				best = Math.max(best, ++counts[board.cellAt(r, c).getValue()]);
			}
			score += best;
		}
		return score;
	}
}
