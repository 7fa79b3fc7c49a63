/*
 * Greedily plans a short chain of cyclic row and column shifts for a Board whose cell values run
 * from 0 to 15, aiming to gather equal values into the same lines. solve copies the board into a
 * grid where each cell holds 16 to the power of its value, so summing a line packs one count per
 * value into 4-bit digits, and maxNibble reads the largest count. Each round first tries the row
 * shift that lowers the column score, then the column shift that raises the row score, then
 * alignRows, which pulls one more copy of a row's most common value into it. Every round works on
 * the grid as changed by earlier rounds. The resulting Move chain is then merged and normalised by
 * mergeMoves. shiftLine marks the cached line scores stale, so the next score read after a shift
 * recomputes them.
 */
package by.fenrobex.rubies.generator;

import by.fenrobex.rubies.model.Board;

public class GridSolver {
    /**
     * Cell codes as 16^value, rows first; solve reallocates it only when the board dimensions
     * change.
     */
    private long[][] grid;
    /**
     * Per-line scores from the last computation; rowValid and colValid say whether they still
     * match the grid.
     */
    private int[] rowSums, colSums;
    // powers of 16: every cell value gets its own 4-bit counter when a line is summed
    private long[] powers = {1, 16, 256, 4096, 65536, 1048576, 16777216,
            268435456, 4294967296L, 68719476736L, 1099511627776L, 17592186044416L,
            281474976710656L, 4503599627370496L, 72057594037927936L, 1152921504606846976L};
    private boolean rowValid, colValid;

    /**
     * Reads the 16 four-bit digits from lowest to highest and returns the largest one. Example: a
     * row holding values 2, 2, 5 sums to 2*256 + 1048576, whose digits are 2 at position 2 and 1
     * at position 5, so the result is 2. Counts stay separate only while no value appears more
     * than 15 times in one line.
     */
    private int maxNibble(long num){
        long max = 0;
        for (byte i = 0; i < 16; i++) {
            long nib = num & 0xF;
            max = Math.max(max, nib);
            num >>= 4;
        }
        return (int)max;
    }

    /**
     * Each cell value must lie in 0..15 to index powers, and grid must already have the board's
     * dimensions.
     */
    private void loadGrid(Board board) {
        for(int i=0; i<board.getRows(); i++){
            for(int j=0; j<board.getCols(); j++){
                grid[i][j] = powers[board.cellAt((byte) i, (byte) j).getValue()];
            }
        }
    }

    /**
     * Rotates one column down, or one row right, by one cell, wrapping the last cell to the front.
     * Shifting a line of length n exactly n times restores it, which the search methods rely on to
     * undo their trial shifts.
     */
    public void shiftLine(byte idx, boolean vertical) {
        long last;
        if(vertical){
            last = grid[grid.length-1][idx];
            for (int i = grid.length-1; i>0; i--){
                grid[i][idx] = grid[i-1][idx];
            }
            grid[0][idx] = last;
        }else{
            last = grid[idx][grid[idx].length-1];
            for (int i = grid[idx].length-1; i>0; i--){
                grid[idx][i] = grid[idx][i-1];
            }
            grid[idx][0] = last;
        }
        rowValid = colValid = false;
    }

    /**
     * Sum over all rows of the largest same-value count in each row; a higher total means more
     * uniform rows. When stale it recomputes and refills rowSums, otherwise it adds up the cached
     * values.
     */
    private int rowHeuristicSum(){
        int sum = 0;
        // After a resize the old array has the wrong length, so it is replaced and forced stale.
        if(rowSums==null || rowSums.length!=grid.length){
            rowSums = new int[grid.length];
            rowValid = false;
        }
        if(!rowValid) {
            for (int i = 0; i < grid.length; i++) {
                long rowSum = 0L;
                for (byte j = 0; j < grid[i].length; j++) rowSum += grid[i][j];
                int nibSum = maxNibble(rowSum);
                rowSums[i] = nibSum;
                sum += nibSum;
            }
            rowValid = true;
        }else{
            for(byte i=0; i<grid.length; i++){
                sum += rowSums[i];
            }
        }
        return sum;
    }

    /**
     * Same score for columns, except that each nonzero column count is lowered by one, so a column
     * whose cells all differ scores 0.
     */
    private int colHeuristicSum(){
        int sum = 0;
        if(colSums==null || colSums.length!=grid[0].length){
            colSums = new int[grid[0].length];
            colValid = false;
        }
        if(!colValid) {
            for (byte i = 0; i < grid[0].length; i++) {
                long colSum = 0L;
                for (byte j = 0; j < grid.length; j++) colSum += grid[j][i];
                int s = maxNibble(colSum);
                if(s>0) s--;
                colSums[i] = s;
                sum += s;
            }
        }else{
            for(byte i=0; i<colSums.length; i++){
                sum += colSums[i];
            }
        }
        return sum;
    }

    /**
     * Returns one row's cached score, recomputing every row first if the cache is stale.
     */
    private int rowHeuristic(int idx){
        if(!rowValid) rowHeuristicSum();
        return rowSums[idx];
    }

    /**
     * Appends mm2 and its chain at the tail of mm1's chain. Either argument may be null, and the
     * head of the combined chain is returned.
     */
    private Move join(Move mm1, Move mm2){
        if(mm2!=null){
            if(mm1==null){
                mm1 = mm2;
            } else {
                mm1.link(mm2);
            }
        }
        return mm1;
    }

    /**
     * For each column it tries rotations of 1 to rows-1 steps and keeps the single move that
     * raises the row score the most. Only a strict improvement replaces the kept move, so ties
     * keep the earlier one. The count is j because after j shifts the column sits j steps down.
     */
    private Move bestColumnShift(){
        int sum = rowHeuristicSum();
        Move mm = null;
        for(byte i=0; i<grid[0].length; i++){
            for(byte j=1; j<grid.length; j++){
                shiftLine(i, true);
                int newSum = rowHeuristicSum();
                if(newSum>sum){
                    mm = new Move((byte) 0, i, j, Board.Direction.DOWN);
                    sum = newSum;
                }
            }
            // The inner loop made rows-1 shifts, so this one completes the full turn.
            shiftLine(i, true); //return column to its original state
        }
        return mm;
    }

    /**
     * try to shift each row for each position
     * @return the best row shift found, or null
     */
    private Move bestRowShift(){
        // Unlike the column search, a row rotation is kept only when it lowers the column score
        // below the best seen so far.
        int sum = colHeuristicSum();
        Move mm = null;
        for(byte i=0; i<grid.length; i++){
            for(byte j=1; j<grid[i].length; j++){
                shiftLine(i, false);
                int newSum = colHeuristicSum();
                if(newSum<sum){
                    mm = new Move(i, (byte) 0, j, Board.Direction.RIGHT);
                    sum = newSum;
                }
            }
            shiftLine(i, false); //return row to its original state
        }
        return mm;
    }

    /**
     * Replays a chain on the grid, shifting each move's line count times, using row for horizontal
     * moves and col for vertical ones; every shift goes down or right, as shiftLine does.
     */
    private void applyMoves(Move mm){
        while (mm!=null){
            final boolean vertical = mm.getDirection().isVertical();
            for(byte i=0; i<mm.getCount(); i++){
                shiftLine(vertical ? mm.getColumn() : mm.getRow(), vertical);
            }
            mm = mm.next;
        }
    }

    /**
     * Folds each move into the next when both turn the same line: equal directions add their
     * counts, opposite ones subtract. The count is then made positive by flipping the direction,
     * reduced modulo the line length, and replaced by the shorter turn the other way when it
     * exceeds half the length. Example with rowCount 4: DOWN 1 then UP 3 on one column gives -2,
     * which flips to UP 2 and stays there since 2 is not more than 4/2.
     */
    private void mergeMoves(Move head, int rowCount, int colCount){
        while(head!=null){
            Move next = head.getNext();
            if(next!=null) {
                final boolean vertical = head.direction.isVertical();
                if(vertical==next.direction.isVertical() &&
                        ((vertical && head.col==next.col) || (head.direction.isHorizontal() && head.row==next.row)) ){
                    if(head.direction==next.direction)
                        head.count += next.count;
                    else
                        head.count -= next.count;
                    // Drops next from the chain and repairs the back pointer of the move after it.
                    head.next = next.next;
                    if(head.next!=null) head.next.prev = head;
                }
            }
            if(head.count<0){
                switch (head.direction){
                    case DOWN: head.direction = Board.Direction.UP; break;
                    case UP: head.direction = Board.Direction.DOWN; break;
                    case RIGHT: head.direction = Board.Direction.LEFT; break;
                    case LEFT: head.direction = Board.Direction.RIGHT; break;
                }
                head.count = (byte) -head.count;
            }
            if((head.direction.isHorizontal() && (head.count % colCount)==0) ||
                    (head.direction.isVertical() && (head.count % rowCount)==0)){
                head.count=0;
            }
            // A column rotation spans rowCount cells, a row rotation spans colCount cells.
            if(head.direction.isVertical()){
                head.count %= rowCount;
                if(head.count>rowCount/2){
                    head.count = (byte) (rowCount - head.count);
                    head.direction = (head.direction==Board.Direction.DOWN) ? Board.Direction.UP : Board.Direction.DOWN;
                }
            }else{
                head.count %= colCount;
                if(head.count>colCount/2){
                    head.count = (byte) (colCount - head.count);
                    head.direction = (head.direction==Board.Direction.RIGHT) ? Board.Direction.LEFT : Board.Direction.RIGHT;
                }
            }
            // When head was just merged, next.getNext() is the move now after head, so a
            // zero-count head is unlinked and the walk steps back to prev, which may then merge
            // with its new follower.
            if(head.prev!=null && head.count==0){
                head.prev.next = next.getNext();
                if(head.prev.next!=null) head.prev.next.prev = head.prev;
                head = head.prev;
            }else{
                head = head.getNext();
            }
        }
    }

    /**
     * Picks the row whose score is highest while still below the row length (the first such row on
     * ties) and brings one more copy of that row's most common value into it from another row.
     * Unlike the two search methods, it leaves the grid changed by every move it records.
     */
    private Move alignRows(){
        int max = 0, idx = -1, rowLength = grid[0].length;
        for(byte i=0; i<grid.length; i++){
            int v = rowHeuristic(i);
            if(v<rowLength && v>max){
                max = v;
                idx = i;
            }
        }
        if(idx==-1) return null;
        //find any big number
        byte num = -1;
        int mx = 0;
        long rowsum = 0;
        for(byte i=0; i<grid[idx].length; i++) rowsum += grid[idx][i];
        // num becomes the value with the largest count in the row, the lowest such value on ties.
        for(byte i=0; i<16; i++){
            final long lsum = rowsum & 0x0F;
            if(lsum>mx){
                mx = (int) lsum;
                num = i;
            }
            rowsum >>= 4;
        }
        if(num==-1) return null;
        final long bigLong = powers[num];
        int srcRow = -1, srcCol = -1;
        // Takes the first cell in row-major order, outside the target row, that holds that value.
        for(byte y=0; y<grid.length; y++){
            if(y!=idx)
            for(byte x=0; x<grid[y].length; x++){
                if(grid[y][x]==bigLong){
                    srcRow = y;
                    srcCol = x;
                    break;
                }
            }
            if(srcRow>=0) break;
        }
        if(srcRow==-1) return null;
        Move result = null;
        //now move big long to its place
        byte cnt = 0;
        // Rotates the target row until a copy of the value sits at srcCol; the row holds at least
        // one copy because its count is positive.
        while(grid[idx][srcCol]!=grid[srcRow][srcCol]){
            shiftLine((byte) idx, false);
            cnt++;
        }
        if(cnt!=0){
            result = new Move((byte) idx, (byte) srcCol, cnt, Board.Direction.RIGHT);
        }
        // Column steps that carry srcRow onto idx, wrapped into range. Example with 5 rows, idx 1,
        // srcRow 3: -2 becomes 3, and three shifts down move row 3 to row 1.
        byte downCnt = (byte) (idx-srcRow);
        if(downCnt<0)downCnt = (byte) (grid.length+downCnt);
        for(byte i=0; i<downCnt; i++){
            shiftLine((byte) srcCol, true);
        }
        if(downCnt>0){
            result = join(result, new Move((byte) srcRow, (byte) srcCol, downCnt, Board.Direction.DOWN));
        }
        //now move line away to give space for the big long
        cnt=0;
        // Rotates the target row again so the copy at srcCol moves aside and a different cell
        // takes that place.
        while(grid[idx][srcCol]==bigLong){
            shiftLine((byte) idx, false);
            cnt++;
        }
        if(cnt>0){
            result = join(result, new Move((byte) idx, (byte) srcCol, cnt, Board.Direction.RIGHT));
        }
        if(downCnt>0){
            //move the column the rest of the way round
            byte backCnt = (byte) (grid.length - downCnt);
            for(int i=0; i<backCnt; i++) shiftLine((byte) srcCol, true);
            result = join(result, new Move((byte) srcRow, (byte) srcCol, backCnt, Board.Direction.DOWN));
        }
        return result;
    }

    /**
     * Builds a chain of at least three moves, trying in turn the best row shift,
     * the best column shift and aligning a row; then merges the moves.
     * @param board board to solve
     * @return first move of the chain, or null
     */
    public Move solve(Board board){
        Move res = null;
        if(board.getRows()>16){
            return null;
        }
        // Only the row count and the width of the first row are compared before reusing the grid.
        if(grid==null || grid.length!=board.getRows() || grid[0].length!=board.getCols()){
            grid = new long[board.getRows()][board.getCols()];
        }
        loadGrid(board);

        // Searching stops once the chain has three moves, or when no strategy gives a move. The
        // row and column searches leave the grid unchanged, so their move is applied here before
        // the next search; alignRows has already shifted the grid by its moves.
        while(res==null || res.chainLength()<3) {
            Move mr;
            mr = bestRowShift();
            if (mr == null) mr = bestColumnShift();
            boolean aligned = mr == null;
            if (mr == null) mr = alignRows();
            if (mr == null) break;
            res = join(res, mr);
            if (!aligned) applyMoves(mr);
        }
        mergeMoves(res, board.getRows(), board.getCols());
        // mergeMoves unlinks a zero-count move only when it has a predecessor, so a zero-count
        // head is skipped here.
        if(res!=null && res.count==0) res = res.next;
        return res;
    }

    /**
     * Node of a doubly linked chain recording one shift: the line's row or column, the step count
     * and the direction. Horizontal moves are read through row, vertical ones through col.
     */
    static public class Move{
        private Move next, prev;
        private byte row, col;
        private byte count;
        private Board.Direction direction;

        public Move(byte row, byte col, byte count, Board.Direction direction) {
            this.row = row;
            this.col = col;
            this.count = count;
            this.direction = direction;
        }

        /**
         * Recurses to the tail and attaches next there, so the cost grows with the chain length.
         */
        void link(Move next){
            if(getNext()==null){
                setNext(next);
            }else{
                getNext().link(next);
            }
        }

        public byte getColumn(){
            return col;
        }

        int chainLength(){
            if(getNext()==null) return 1;
            return 1 + getNext().chainLength();
        }

        public Board.Direction getDirection() {
            return direction;
        }

        public Move getNext() {
            return next;
        }

        public byte getRow() {
            return row;
        }

        public byte getCount() {
            return count;
        }

        /**
         * Also sets the back pointer, so next must not be null.
         */
        public void setNext(Move next) {
            this.next = next;
            next.prev = this;
        }
    }

}
