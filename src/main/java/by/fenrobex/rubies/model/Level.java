/*
 * Keeps one puzzle's playing state: the board, the move count, a bonus flag, a stopwatch and the
 * star thresholds. parse builds a level either from a generated key rows_cols_depth_number with
 * optional thresholds, whose board BoardGenerator builds lazily in getBoard, or from a text board
 * whose size the private constructor counts from brackets and commas. move rotates a line and
 * counts a move only when play changes line. describe writes the board plus moves, bonus flag and
 * elapsed time, and load reads that same text back and restores the counters and timer.
 */
package by.fenrobex.rubies.model;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

import by.fenrobex.rubies.generator.BoardGenerator;
import by.fenrobex.rubies.model.Board.Direction;

public class Level {

    private Board board;
    /**
     * Built once by getKey and never reset, so it reflects the fields at the first call.
     */
    private String cachedKey;
    private String levelPack;
    private int number;
    private int moves = 0;
    private boolean bonus = false;
    private byte rows;
    private byte cols;
    /**
     * Passed to BoardGenerator together with rows, cols and number.
     */
    private byte depth;
    private String initialState;
    private long startTime = System.currentTimeMillis();
    // Пока секундомер идет, startTime хранит момент старта; на паузе - прошедшее время
    private boolean timing = true;
    /**
     * Three values read from a key, or null when the key has fewer than seven sections; each value
     * the move count exceeds costs one star.
     */
    private int[] thresholds;
    // Последняя сдвинутая линия и направление - для подсчета ходов
    private int lastIndex;
    private Direction lastDirection = null;
    private LevelStatus status;

    /**
     * Конструктор уровня по параметрам генерации
     * 
     * @param levelPack идентификатор игры
     * @param number номер задачи
     * @param rows число строк
     * @param cols число столбцов
     * @param depth глубина генерации
     * @param thresholds пороги звезд
     */
    private Level(String levelPack, int number, byte rows, byte cols, byte depth, int[] thresholds)
    {
        this.levelPack = levelPack;
        this.number = number;
        this.rows = rows;
        this.cols = cols;
        this.depth = depth;
        this.thresholds = thresholds;
    }

    private String formatState(Level level)
    {
        // Produces text that load can read back: board, colon, move count, '-' or '+' for the
        // bonus flag, then elapsed milliseconds if above zero, for example {[1:0,2:1]}:7-15300.
        StringBuilder sb = new StringBuilder(formatBoard(level.getBoard()));
        sb.append(":").append(level.moves).append(level.bonus ? "+" : "-");
        long elapsed = level.getElapsed();
        if (elapsed > 0) {
            sb.append(elapsed);
        }
        return sb.toString();
    }

    private String formatBoard(Board board)
    {
        // Each cell is written as value:position, which parseBoard reads back; every square must
        // hold a cell because both fields are read.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (byte r = 0; r < board.getRows(); r++) {
            if (r > 0) {
                sb.append(",");
            }
            sb.append("[");
            for (byte c = 0; c < board.getCols(); c++) {
                if (c > 0) {
                    sb.append(",");
                }
                Cell cell = board.cellAt(r, c);
                sb.append(cell.getValue()).append(":").append(cell.getPosition());
            }
            sb.append("]");
        }
        return sb.append("}").toString();
    }

    /**
     * Создает уровень по ключу доски либо по начальному состоянию
     * 
     * @param levelPack идентификатор игры 
     * @param boardKey ключ генерации доски
     * @param initialState начальное состояние поля
     * @return уровень или null, если разобрать не удалось
     */
    public static Level parse(String levelPack, String boardKey, String initialState)
    {
        Level result = null;
        try {
            // A non-blank board key wins over initialState; the key looks like 4_4_5_12 or
            // 4_4_5_12_10_15_20, where the last three numbers become the thresholds.
            if (boardKey != null && boardKey.trim().length() > 0) {
                String[] sections = boardKey.split("_");
                byte rows = (byte)Integer.parseInt(sections[0]);
                byte cols = (byte)Integer.parseInt(sections[1]);
                byte depth = (byte)Integer.parseInt(sections[2]);
                int number = Integer.parseInt(sections[3]);
                int[] thresholds = null;
                // Keys with four to six sections give no thresholds; a non-numeric or missing
                // section throws, and the handler below reports it and null is returned.
                if (sections.length >= 7) {
                    thresholds = new int[] {
                        Integer.parseInt(sections[4]),
                        Integer.parseInt(sections[5]),
                        Integer.parseInt(sections[6])
                    };
                }
                result = new Level(levelPack, number, rows, cols, depth, thresholds);
            } else if (initialState != null && initialState.trim().length() > 0) {
                result = new Level(initialState);
            }
        } catch (Exception e) {
            // The inputs are attached to the crash report only for this one report and then
            // removed; failures of the reporting itself are swallowed so parse still returns null.
            try {
                ACRA.getErrorReporter().putCustomData("method.input", "boardId=" + boardKey + "; initialState=" + initialState);
                ACRA.getErrorReporter().handleException(e, false);
                ACRA.getErrorReporter().removeCustomData("method.input");
            }catch (Throwable th) {
                // Ошибки отправки отчета игнорируются
            }                
        }
        return result;
    }
    
    private Board parseBoard(String dump)
    {
        if (dump != null) {
            try {
                // Splitting on spaces, commas, brackets and braces leaves one token per cell;
                // trailing text such as :7-15300 from a saved state does not match the cell
                // pattern and is skipped.
                String[] tokens = dump.split("[ ,\\]\\[{}]+");
                List<Cell> cells = new ArrayList<Cell>(rows * cols);
                // rows and cols must already be set, since they size the list and the board; fill
                // drops any cells beyond rows*cols.
                for (int i = 0; i < tokens.length && cells.size() <= rows * cols; i++) {
                    if (tokens[i].matches("[0-9]+(:[0-9]+)?")) {
                        String[] pair = tokens[i].split(":");
                        if (pair.length > 0) {
                            int value = Integer.parseInt(pair[0]);
                            // A bare value gets its index in the list as its position, so a value
                            // that is the fifth recognised token gets position 4.
                            int position = pair.length > 1 ? Integer.parseInt(pair[1]) : cells.size();
                            cells.add(new Cell(value, position));
                        }
                    }
                }
                // No recognised cell, or any exception, yields null.
                if (cells.size() > 0) {
                    Board result = new Board(rows, cols);
                    result.fill(cells.toArray(new Cell[cells.size()]));
                    return result;
                }
            } catch (Exception e) {
                try {
                    ACRA.getErrorReporter().putCustomData("method.input", dump);
                    ACRA.getErrorReporter().handleException(e, false);
                    ACRA.getErrorReporter().removeCustomData("method.input");
                }catch (Throwable th) {
                    // Ошибки отправки отчета игнорируются
                }                
            }
        }
        return null;
    }
    
    public Board getBoard()
    {
        // Generated levels have rows set and number >= 0; the text-board constructor sets number
        // to -1, so its board is parsed from initialState instead.
        if (board == null) {
            if (rows > 0 && number >= 0) {
                board = BoardGenerator.generateBoard(rows, cols, depth, number);
            } else if (initialState != null) {
                board = parseBoard(initialState);
            }
        }
        return board;
    }

    public String getKey()
    {
        if (cachedKey == null) {
            // Generated keys use the layout parse accepts, so parse(pack, getKey(), null) rebuilds
            // the level; text boards use their size plus the hash of the text.
            if (rows > 0 && number >= 0) {
                cachedKey = rows + "_" + cols + "_" + depth + "_" + number;
                if (thresholds != null) {
                    for (int threshold : thresholds) {
                        cachedKey += "_" + threshold;
                    }
                }
            } else if (initialState != null) {
                cachedKey = rows + "_" + cols + "_" + initialState.hashCode();
            } else {
                cachedKey = "-";
            }
        }
        return cachedKey;
    }

    public int getNumber()
    {
        return number;
    }

    public String describe()
    {
        // Returns null until the board has been built by getBoard or load.
        return board == null ? null : formatState(this);
    }

    public String getLevelPack()
    {
        return levelPack;
    }

    public int getMoves()
    {
        return moves;
    }

    public int movesToNextStar()
    {
        // nextStar is 3 minus the stars held: with thresholds {10,15,20} and 12 moves there are 2
        // stars, so the result is thresholds[1] - 12 = 3. Without thresholds, with no stars, or
        // with the bonus flag set, the index is out of range and 1 is returned; the result never
        // drops below 0.
        int nextStar = 3 - getStarCount();
        return Math.max(0, thresholds == null || thresholds.length <= nextStar ? 1 : thresholds[nextStar] - getMoves());
    }

    public int movesBetweenStars()
    {
        int nextStar = 3 - getStarCount();
        // Width of the current band: with {10,15,20} and 2 stars it is 15 - 10 = 5, with 3 stars
        // it is thresholds[0] = 10, and out-of-range cases give 1.
        return thresholds == null || thresholds.length <= nextStar ? 1 : nextStar > 0 ? thresholds[nextStar] - thresholds[nextStar - 1] : thresholds[nextStar];
    }

    public int getStarCount()
    {
        // A set bonus flag always means zero stars.
        if(bonus) {
            return 0;
        }
        
        if(thresholds != null) {
            // One star is lost for each threshold the moves exceed: 16 moves against {10,15,20}
            // gives 1 star. Without thresholds the result is 4, which the two methods above map to
            // 1.
            int stars = 3;
            for(int i = 0; i < thresholds.length; i++ ){
                if(moves > thresholds[i]){
                    stars--;
                }
            }
            return stars;
        }
        return 4;
    }

    public LevelStatus getStatus()
    {
        return status;
    }

    public long getElapsed()
    {
        // While running, startTime is a clock reading; after pauseTimer it holds the elapsed
        // milliseconds, so its meaning depends on timing.
        if (timing) {
            return System.currentTimeMillis() - startTime;
        } else {
            return startTime; // был paused
        }
    }

    /**
     * Сдвигает строку или столбец и ведет счет ходов
     * 
     * @param r номер строки (или столбца)
     * @param c номер столбца (или строки)
     * @param d направление движения
     * @param amount количество клеток для перемещения
     */
    public void move(byte r, byte c, Direction d, byte amount)
    {
        getBoard().shift(r, c, d, amount);

        // Должен ли быть сделан ход? Ищем переход с одной строки (или столбца) на другую
        boolean sameAxis = (d.sameAxis(lastDirection));
        // A move is counted only when play switches line: RIGHT then LEFT on row 2 is one move,
        // and a following UP on column 2 is another. lastDirection is null after load, so sameAxis
        // gives false and the first shift always counts.
        boolean sameLine = sameAxis && (d.isVertical() ? c == lastIndex : r == lastIndex);
        if (d.isVertical()) {
            lastIndex = c;
        } else {
            lastIndex = r;
        }
        lastDirection = d;
        if (!sameLine) {
            moves++;
        }
    }

    public void load(String boardDump)
    {
        if (boardDump != null) {
            // Expects the form written by formatState; the part after the last '}:' holds moves,
            // bonus sign and elapsed time, so 7-15300 gives 7 moves, no bonus and 15300 ms.
            int boardEnd = boardDump.lastIndexOf("}:");
            // Without a '}:' marker the counters and timer keep their values and only the board is
            // replaced.
            if (boardEnd > 0) {
                try {
                    String moveDump = boardDump.substring(boardEnd + 2);
                    String elapsedDump = "0";
                    bonus = false;
                    // '-' is searched first; '+' sets bonus only when it follows at least one
                    // digit. Without either sign the whole part is the move count and the timer
                    // starts from 0.
                    int dash = moveDump.indexOf('-');
                    if (dash < 0) {
                        dash = moveDump.indexOf('+');
                        if (dash > 0) {
                            bonus = true;
                        }
                    }
                    if (dash >= 0) {
                        elapsedDump = moveDump.substring(dash + 1);
                        moveDump = moveDump.substring(0, dash);
                    }
                    moves = Integer.parseInt(moveDump);
                    timing = true;
                    // An empty elapsed part starts the timer from 0. Otherwise the timer restarts so
                    // that getElapsed continues from the saved amount.
                    if (elapsedDump.trim().length() == 0) {
                        startTime = System.currentTimeMillis();
                    } else {
                        startTime = System.currentTimeMillis() - Long.parseLong(elapsedDump);
                    }

                } catch (NumberFormatException e) {
                    try {
                        // A bad number is reported; fields set before the failure keep their new
                        // values and the board is still reparsed below.
                        ACRA.getErrorReporter().putCustomData("method.input",boardDump);
                        ACRA.getErrorReporter().handleException(e, false);
                        ACRA.getErrorReporter().removeCustomData("method.input");
                    }catch (Throwable th) {
                        // Ошибки отправки отчета игнорируются
                    }                
                }
            }
        } else {
            // A null dump clears the level: zero moves, no bonus, a stopped timer showing 0 ms,
            // and a null board from parseBoard.
            startTime = 0;
            moves = 0;
            bonus = false;
            timing = false;
        }
        board = parseBoard(boardDump);
        // Resetting the last line makes the next move count whichever line it uses.
        lastIndex = -1;
        lastDirection = null;
    }

    public void setBonus(boolean bonus)
    {
        this.bonus = bonus;
    }

    public void setStatus(LevelStatus status)
    {
        this.status = status;
    }
    
    public void pauseTimer()
    {
        if (timing) {
            // Turns the clock reading into elapsed milliseconds; the timing guard makes a second
            // call do nothing.
            startTime = System.currentTimeMillis() - startTime; // Elapsed в миллисекундах
            timing = false;
        }        
    }
    
    /**
     * Конструирует игровую задачу из заданного поля.
     * 
     * @param initialState текстовое состояние поля
     */
    private Level(String initialState)
    {
        // Text-board levels share this fixed pack name and number -1, which steers getBoard and
        // getKey to initialState.
        levelPack = "xtrnl";
        this.initialState = initialState;
        number = -1;
        rows = 0;
        // Counts characters by comparing lengths before and after removal; each '[' opens one row,
        // so rows must be 1 to 127 to fit a byte and the brackets must balance.
        int opening = initialState.length() - initialState.replace("[","").length();
        int closing = initialState.length() - initialState.replace("]","").length();
        if(opening == 0 || opening > 127 || opening != closing) throw new IllegalArgumentException("Wrong initial state");
        rows = (byte)opening;
        
        // cols is the largest comma count in any row plus one: {[1,2,3],[4,5,6]} splits into
        // {[1,2,3 and ,[4,5,6 and }, the leading comma between rows is dropped, both rows have 2
        // commas, so cols is 3.
        String[] squares = initialState.split("\\]");
        for(String square : squares) {
            if(square.trim().startsWith(",")) square = square.trim().substring(1);
            int commas = square.length() - square.replace(",","").length();
            if(commas > 126) throw new IllegalArgumentException("Wrong initial state");
            if(cols <= commas) cols = (byte)(commas+1);
        }
    }
}
