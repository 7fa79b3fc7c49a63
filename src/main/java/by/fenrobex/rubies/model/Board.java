/*
 * Holds a rows-by-cols grid of Cell references and rotates single rows or columns cyclically. fill
 * loads cells in row order, shift rotates one line with three in-place reversals, and isConsistent
 * tests whether every row or every column holds matching values. equals, hashCode and compareTo
 * all go through render, a lazily built text form such as {[1,2],[3,4]}. fill and shift drop that
 * text when they change the grid, so any new method that changes cells must call invalidate to
 * keep these results right.
 */
package by.fenrobex.rubies.model;

/**
 * Игровое поле: прямоугольная таблица клеток.
 */
public class Board implements Cloneable, Comparable<Board> {

    private byte rows;
    private byte cols;
    /**
     * Indexed as cells[row][col]; a null entry is an empty square that renders as nothing and
     * matches any neighbour in isConsistent.
     */
    private Cell[][] cells;
    /**
     * cachedString is only trusted while cacheValid is true; invalidate clears the flag and
     * refreshCache then drops the string so render rebuilds it.
     */
    private String cachedString = null;
    private boolean cacheValid = false;

    /**
     * Делает доску
     * 
     * @param rows число рядов
     * @param cols число столбов
     */
    public Board(byte rows, byte cols)
    {
        this.rows = rows;
        this.cols = cols;
        cells = new Cell[rows][cols];
    }

    /**
     * Builds the string at most once per change: each row in brackets, rows separated by commas,
     * all inside braces, for example {[1,2],[,4]} when the top-right cell is null. Cell.toString
     * gives only the value, so two boards compare equal when their values match, whatever the
     * cells' positions.
     */
    private String render()
    {
        refreshCache();
        if (cachedString == null) {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            for (byte r = 0; r < rows; r++) {
                if (r > 0) {
                    sb.append(",");
                }
                sb.append('[');
                for (byte c = 0; c < cols; c++) {
                    if (c > 0) {
                        sb.append(",");
                    }
                    Cell cell = cells[r][c];
                    if (cell != null) {
                        sb.append(cell.toString());
                    }
                }
                sb.append(']');
            }
            sb.append('}');
            cachedString = sb.toString();
        }
        return cachedString;
    }

    private void invalidate()
    {
        cacheValid = false;
    }
    /**
     *   
     * Замена ячеек по колонке
     */
    private void reverseInColumn(int col, int from, int to)
    {
        // Swaps each cell in the first half of from..to with its mirror; for from=0, to=3 it stops
        // before 2, swapping 0 with 3 and 1 with 2, and for to=from-1 it does nothing.
        int adjustedTo = from + (to - from + 1) / 2;
        for (int r = from; r < adjustedTo; r++) {
            int mirror = to - (r - from);
            Cell temp = cells[r][col];
            cells[r][col] = cells[mirror][col];
            cells[mirror][col] = temp;
        }
    }    
    /**
     * 
     * Замена ячеек по строке
     */
    private void reverseInRow(int row, int from, int to)
    {
        // Same reversal along a row; an odd-length span leaves its middle cell in place.
        int adjustedTo = from + (to - from + 1) / 2;
        for (int c = from; c < adjustedTo; c++) {
            int mirror = to - (c - from);
            Cell temp = cells[row][c];
            cells[row][c] = cells[row][mirror];
            cells[row][mirror] = temp;
        }
    }
    /**
     * Проверка на обновление
     */
    private void refreshCache()
    {
        if (!cacheValid) {
            cacheValid = true;
            cachedString = null;
        }
    }

    /**
     * Клонирование доски
     * 
     * @return копия доски
     */
    public Board clone()
    {
        // Cell.clone returns the same instance, so the copy gets new arrays holding the original
        // Cell objects; shifting the copy leaves the original grid unchanged.
        Board clone = new Board(rows, cols);
        for (byte r = 0; r < rows; r++) {
            for (byte c = 0; c < cols; c++) {
                Cell cell = cells[r][c];
                clone.cells[r][c] = cell == null ? null : cell.clone();
            }
        }
        return clone;
    }

    /*
     * Сравнивает текстовые представления досок
     */
    public int compareTo(Board another)
    {
        return render().compareTo(another.render());
    }

    /**
     * Заполнение доски
     * 
     * @param values клетки построчно; недостающие остаются пустыми
     */
    public void fill(Cell[] values)
    {
        // Values are taken in row-major order: on a 2x2 board with three values the bottom-right
        // square becomes null, and values beyond rows*cols are ignored.
        int index = 0;
        for (byte r = 0; r < rows; r++) {
            for (byte c = 0; c < cols; c++) {
                if (index < values.length) {
                    cells[r][c] = values[index];
                    index++;
                } else {
                    cells[r][c] = null;
                }
            }
        }
        // The new cells make any rendered string stale.
        invalidate();
    }
    /**
     * 
     * @param r строка
     * @param c колонка
     * @return ячейка
     */
    public Cell cellAt(byte r, byte c)
    {
        // Out-of-range coordinates return null, the same as an empty square, so callers cannot
        // tell the two apart.
        if (r >= 0 && r < rows && c >= 0 && c < cols) {
            return cells[r][c];
        } else {
            return null;
        }
    }
    /**
     * Геттер для счетчика колонок
     * 
     * @return колонки
     */
    public int getCols()
    {
        return cols;
    }
    /**
     * Сравнение досок
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof Board) {
            return render().equals(((Board)obj).render());
        }
        return false;
    }
    /**
     * Геттер для счетчика строк
     * 
     * @return строки
     */
    public int getRows()
    {
        return rows;
    }

    @Override
    public int hashCode()
    {
        return render().hashCode();
    }

    /**
     * Проверяет, совпадают ли значения соседних клеток во всех строках либо во всех столбцах.
     * 
     * @return true для финиша
     */
    public boolean isConsistent()
    {
        // Rows are checked first; columns are checked only if some row mismatches, so a board
        // passes when either all rows or all columns are uniform.
        boolean result = true;
        for (byte r = 0; r < rows && result; r++) {
            // Null cells are skipped: the last non-null cell to the left is compared with the next
            // non-null one, so a row of 1, empty, 1 counts as uniform.
            Cell leftCell = cells[r][0];
            for (byte c = 1; c < cols && result; c++) {
                Cell rightCell = cells[r][c];
                if (rightCell != null && leftCell != null && !leftCell.matches(rightCell)) {
                    result = false;
                }
                if (rightCell != null) {
                    leftCell = rightCell;
                }
            }
        }
        if (!result) {
            result = true;
            for (byte c = 0; c < cols && result; c++) {
                Cell upperCell = cells[0][c];
                for (byte r = 1; r < rows && result; r++) {
                    Cell lowerCell = cells[r][c];
                    if (lowerCell != null && upperCell != null && !upperCell.matches(lowerCell)) {
                        result = false;
                    }
                    if (lowerCell != null) {
                        upperCell = lowerCell;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Циклически сдвигает строку r или столбец c на amount клеток в направлении d.
     */
    public void shift(byte r, byte c, Direction d, byte amount)
    {
        // Rotation by three reversals: for row [a,b,c,d] and RIGHT by 1, reversing all gives
        // [d,c,b,a], reversing 0..0 keeps d, and reversing 1..3 gives [d,a,b,c].
        switch (d) {
            case LEFT:
                // LEFT negates the amount and falls through to RIGHT; a negative remainder is then
                // wrapped, so LEFT 1 on four columns becomes RIGHT 3.
                amount = (byte)-amount;
            case RIGHT:
                // An amount that is a multiple of cols makes the middle reversal empty, and the
                // other two cancel out, leaving the row unchanged.
                amount = (byte)(amount % cols);
                if (amount < 0) {
                    amount = (byte)(cols + amount);
                }
                reverseInRow(r, 0, cols - 1);
                reverseInRow(r, 0, amount - 1);
                reverseInRow(r, amount, cols - 1);
                break;
            case UP:
                // UP and DOWN mirror the horizontal case on column c, using rows as the modulus.
                amount = (byte)-amount;
            case DOWN:
                amount = (byte)(amount % rows);
                if (amount < 0) {
                    amount = (byte)(rows + amount);
                }
                reverseInColumn(c, 0, rows - 1);
                reverseInColumn(c, 0, amount - 1);
                reverseInColumn(c, amount, rows - 1);
                break;
        }
        // The cache is dropped after every shift, even one that moved nothing.
        invalidate();
    }

    public String toString()
    {
        return render();
    }

    /**
     * Перечисление с направлениями.
     */
    public enum Direction {
        UP, DOWN, LEFT, RIGHT;

        /**
         * Горизонтальное ли направление
         * 
         */
        public boolean isHorizontal()
        {
            return this == LEFT || this == RIGHT;
        }

        /**
         * Совпадение по прямым, в том числе обратным.
         * 
         * Например, this=LEFT и another=RIGHT - это одна прямая
         */
        public boolean sameAxis(Direction another)
        {
            // Only the axis counts, so LEFT and RIGHT match; a null argument matches neither
            // branch and gives false, which Level.move relies on for its first move.
            return  (this == UP || this == DOWN) && (another == UP || another == DOWN)
                    || (this == LEFT || this == RIGHT) && (another == LEFT || another == RIGHT);
        }
        
        /**
         * Вертикальное ли направление
         */
        public boolean isVertical()
        {
            return this == UP || this == DOWN;
        }
    }
}
