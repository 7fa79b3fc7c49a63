/*
 * Builds an ordered board of cells in row-major order, then scrambles it with seeded shifts that
 * alternate up and right. A shift that gives a board string already seen is counted again, so
 * equal arguments replay the same sequence of shifts.
 */
package by.fenrobex.rubies.generator;

import by.fenrobex.rubies.model.Board;
import by.fenrobex.rubies.model.Cell;

import java.util.HashSet;
import java.util.Set;

public class BoardGenerator {

    public static Board generateBoard(byte rows, byte cols, byte shifts, int seed) {

        XorShiftRandom rnd = new XorShiftRandom(seed);

        Cell[] cells = new Cell[rows * cols];
        int i = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                cells[i] = new Cell(row, col);
                i++;
            }
        }
        Board board = new Board(rows, cols);
        board.fill(cells);

        Set<String> states = new HashSet<String>();
        states.add(board.toString());

        for (i = 0; i < shifts; i++) {
            int row = rnd.nextInt(rows);
            int col = rnd.nextInt(cols);

            Board.Direction direction = i % 2 == 0 ? Board.Direction.UP : Board.Direction.RIGHT;

            // The amount runs from 1 to the line length minus 1, using cols for RIGHT and rows for
            // UP; a length of 1 makes nextInt take a modulo by zero.
            board.shift((byte) row, (byte) col, direction,
                    (byte)(rnd.nextInt((direction == Board.Direction.LEFT || direction == Board.Direction.RIGHT ? cols : rows) - 1) + 1));

            // a repeated state means the shift undid earlier work, so do it over
            if (!states.add(board.toString())) {
                // With the loop increment, the counter ends one below this shift. For example, a
                // repeat at i = 3 continues with i = 2, an UP shift. The repeated layout is not
                // undone.
                i -= 2;
            }
        }

        return board;
    }
}
