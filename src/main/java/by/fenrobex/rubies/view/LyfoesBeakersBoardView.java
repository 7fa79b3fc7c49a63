/*
 * Draws a sliding-tile puzzle board onto a transparent SurfaceView from a background thread, and
 * maps touches and selections onto it. BoardThread repeatedly gathers the changed areas of the
 * tile views, the beakers and the particle overlay into one dirty rectangle, locks only that part
 * of the surface and paints it through drawBoard. The beakers form a grid of cell slots plus an
 * extra row and column on each side, and the tile views are centred on them. Both lists are built
 * lazily and dropped whenever the board or the surface size changes. The shared ReentrantLock
 * guards those lists, and the drawing thread takes the holder monitor before that lock.
 */
package by.fenrobex.rubies.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import by.fenrobex.rubies.generator.ScreenAssets;
import by.fenrobex.rubies.model.Board;
import by.fenrobex.rubies.model.Cell;

import org.acra.ACRA;

public class LyfoesBeakersBoardView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Which lines through the active cell may slide: HORIZONTAL is its row, VERTICAL its column
	 * and BOTH is both; setActive marks beakers for all of these, but scrollBy moves tiles only
	 * for HORIZONTAL or VERTICAL.
	 */
	public enum Direction {
		NONE,
		HORIZONTAL,
		VERTICAL,
		BOTH
	};

	/**
	 * Called at the end of each beaker layout, after tile positions have been refreshed.
	 */
	public interface ViewLayoutListener {
		void onLayout();
	}

	/**
	 * Render loop that owns the surface size; while running is true it reads the outer view's
	 * board, lists and frames on every pass.
	 */
	class BoardThread extends Thread {
		/**
		 * Volatile because the UI thread's surface callbacks change it while run() polls it.
		 */
		private volatile boolean running = false;
		private SurfaceHolder surfaceHolder;

		/**
		 * Starting at 1 keeps run() from drawing and layoutBeakers from laying out until
		 * surfaceChanged supplies a real size.
		 */
		private int height = 1;
		private int width = 1;

		/**
		 * dirtyRect collects this pass's area, previousDirty keeps the area drawn last pass and
		 * lastDirty the one before that.
		 */
		private Rect dirtyRect = new Rect();
		private Rect previousDirty = new Rect();
		private Rect lastDirty = new Rect();

		/**
		 * run() decrements this on every pass and forces a full-surface redraw while it is still
		 * positive, so requestRedraw's value of 10 gives ten full frames.
		 */
		private int framesToRedraw = 0;
		private long lastFrameTime = 0;

		public BoardThread(SurfaceHolder surfaceHolder) {
			this.surfaceHolder = surfaceHolder;
		}

		public boolean isRunning() {
			return running;
		}

		public void setRunning(boolean running) {
			this.running = running;
		}

		/**
		 * Holding the holder monitor keeps a pass of run() from seeing a half-updated size;
		 * clearing scaleSuffix makes getScaleSuffix choose assets for the new size.
		 */
		public void setSize(int width, int height) {
			synchronized(surfaceHolder) {
				this.width = width;
				this.height = height;
				scaleSuffix = null;
				overlay.setSpawnSize(width, height);
			}
		}

		@Override public void run() {
			while(running) {
				// Nothing is drawn until the surface is sized, a board is set and the view is
				// shown.
				if(height <= 1 || width <= 1 || board == null || getVisibility() != View.VISIBLE)
					continue;

				Canvas canvas = null;
				try {
					synchronized (surfaceHolder) {
						lock.lock();
						try {			
							// Post-decrement: with a count of 2, the next two passes redraw
							// everything and later passes go back to partial updates.
							if(framesToRedraw-- > 0) {
								dirtyRect.set(0, 0, width, height);
							}

							// Every source area is merged the same way: an empty dirtyRect takes
							// the area as it is, otherwise the union grows it to cover both.
							Rect overlayDirty = overlay.getDirtyRect();
							if (overlayDirty.width() != 0 && overlayDirty.height() != 0) {
								if(dirtyRect.width() == 0 && dirtyRect.height() == 0) {
									dirtyRect.set(overlayDirty);
								} else {
									dirtyRect.union(overlayDirty);
								}
							}

							List<LyfoView> lyfoViews = getLyfoViews();
							// advance() moves each tile one animation step before its dirty area
							// is read, so the area reflects this frame's motion.
							for(LyfoView view : lyfoViews) {
								view.advance();
								Rect viewDirtyRect = view.getDirtyRect();

								if(viewDirtyRect.height() == 0 || viewDirtyRect.width() == 0) {
									continue;
								}

								if(dirtyRect.width() == 0 && dirtyRect.height() == 0) {
									dirtyRect.set(viewDirtyRect);
								} else {
									dirtyRect.union(viewDirtyRect);
								}
							}

							List<Beaker> beakerViews = getLyfoesBeakerViews();
							if(beakerViews != null) {
								for(Beaker view : beakerViews) {
									// A beaker with no previous bounds is added only when it
									// overlaps the area already dirty, so it is repainted under
									// anything drawn there.
									Rect viewDirtyRect = view.getPreviousBounds();

									if(viewDirtyRect.width() == 0 && viewDirtyRect.height() == 0) {
										if(Rect.intersects(view.getBounds(), dirtyRect)) {
											dirtyRect.union(view.getBounds());
										}
										continue;
									}

									if(dirtyRect.width() == 0 && dirtyRect.height() == 0) {
										dirtyRect.set(viewDirtyRect);
									} else {
										dirtyRect.union(viewDirtyRect);
									}
								}
							}

							if (dirtyRect.width() != 0 && dirtyRect.height() != 0) {
								// A visible menu or tutorial frame is drawn over the whole board,
								// so the full surface is repainted.
								if((menuFrame != null && menuFrame.getVisibility() == View.VISIBLE) ||
										(tutorialFrame != null && tutorialFrame.getVisibility() == View.VISIBLE)) {
									dirtyRect.set(0, 0, width, height);
								}

								// the area of the previous frame is redrawn as well
								lastDirty.set(previousDirty);
								// Stored before lastDirty is merged in, so each frame remembers
								// only its own area and the redraw region does not keep growing.
								previousDirty.set(dirtyRect);

								if(lastDirty.width() != 0 && lastDirty.height() != 0) {
									if(dirtyRect.width() == 0 && dirtyRect.height() == 0) {
										dirtyRect.set(lastDirty);
									} else {
										dirtyRect.union(lastDirty);
									}
								}

								if (getVisibility() == View.VISIBLE) {
									// lockCanvas(Rect) may enlarge dirtyRect to the region it
									// really locked, and drawBoard then repaints that region.
									canvas = surfaceHolder.lockCanvas(dirtyRect);
								}
								if (canvas != null) {
									drawBoard(canvas, dirtyRect);
									// Shrinking the rectangle to zero size empties it for the next
									// pass; if no canvas was obtained, the area is kept and tried
									// again.
									dirtyRect.right = dirtyRect.left;
									dirtyRect.bottom = dirtyRect.top;
								}

							}

						} finally {
							lock.unlock();
						}
					}
				} finally {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
				// Set after the first pass that gets this far, which lets setBoard and
				// getScaleSuffix start building views.
				boardReady = true;
				long time = SystemClock.uptimeMillis();
				// Aims at one pass per 50 ms counted from the previous stamp, with a 10 ms floor:
				// 30 ms since the last stamp gives a 20 ms sleep, and 45 ms or more gives 10 ms.
				long delta = 50 - (time - lastFrameTime);
				if(delta < 10) delta = 10;
				SystemClock.sleep(delta);
				lastFrameTime = time;
			}
			// Cleared when the loop stops, so callers no longer treat the board as drawable.
			boardReady = false;
		}
	}

	/**
	 * True once the drawing thread has completed a pass; every surface callback resets it.
	 */
	private boolean boardReady = false;
	private View menuFrame, tutorialFrame, adsView;
	/**
	 * Guards board, lyfoViews and beakerViews between the UI thread and the drawing thread; it
	 * must be reentrant because the list getters lock again inside setBoard and other locked
	 * callers.
	 */
	private Lock lock = new ReentrantLock();
	private Board board;
	private LyfoView activeLyfoView;
	private Direction direction;
	private ParticleEffect overlay; 

	/**
	 * Built lazily by their getters; null means rebuild on next use.
	 */
	private List<LyfoView> lyfoViews;
	private List<Beaker> beakerViews;

	private BoardThread boardThread;
	/**
	 * Cached asset suffix; null until computed, and cleared whenever the size or the board
	 * changes.
	 */
	private String scaleSuffix;
	private ViewLayoutListener viewLayoutListener;

	/**
	 * Creates basic setup of view
	 */
	public LyfoesBeakersBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layout editors skip surface setup and skin loading.
		if(!isInEditMode()) {
			init(context);
		}
	}

	/**
	 * Requests redraw operation for some amount of frames
	 * 
	 * @param frames amount of frames to redraw
	 */
	private void setFramesToRedraw(int frames) {
		// Written without the holder monitor or the lock; run() picks the value up on its next
		// pass.
		getBoardThread().framesToRedraw = frames;
	}

	/**
	 * @return Driver thread used for redrawing board
	 */
	private BoardThread getBoardThread() {
		// Created lazily and again after surfaceDestroyed clears it, since a finished Thread
		// cannot be started a second time.
		if(boardThread == null) {
			boardThread = new BoardThread(getHolder());
		}
		return boardThread;
	}

	/**
	 * @return list of view for board lyfoes
	 */
	private List<LyfoView> getLyfoViews() {
		lock.lock();
		try {
			// One view per cell in row-major order, so cell (row, col) sits at index row * cols +
			// col; with no board the list is empty and stays cached.
			if(lyfoViews == null) {
				int cols = board != null ? board.getCols() : 0;
				int rows = board != null ? board.getRows() : 0;
				lyfoViews = new ArrayList<LyfoView>(rows * cols);
				if(board != null) {
					for(int row = 0; row < rows; row++) {
						for(int col = 0; col < cols; col++) {
							Cell lyfo = board.cellAt((byte)row, (byte)col);
							LyfoView view = new LyfoView(lyfo);
							lyfoViews.add(view);
						}
					}
				}
			}
			return lyfoViews;
		} finally {
			lock.unlock();
		}

	}

	/**
	 * @return list of beaker views
	 */
	private List<Beaker> getLyfoesBeakerViews() {
		lock.lock();
		try {
			if(beakerViews == null) {
				int cols = board != null ? board.getCols() : 0;
				int rows = board != null ? board.getRows() : 0;
				// Two extra rows and columns hold edge beakers: cells inside the board get their
				// column and row, the rest are built with -1, -1 and are reached through beakerAt
				// with negative indices.
				beakerViews = new ArrayList<Beaker>((rows + 2) * (cols + 2));
				if(board != null) {
					for(int row = 0; row < rows + 2; row++) {
						for(int col = 0; col < cols + 2; col++) {
							Beaker beaker;
							if(row < rows && col < cols) {
								beaker = new Beaker((byte)col, (byte)row);
							} else {
								beaker = new Beaker((byte)-1, (byte)-1);
							}
							beakerViews.add(beaker);
						}
					}
				}

				// Positions the new beakers; if the surface is not sized yet, this drops the list
				// again and the method returns null.
				layoutBeakers();
			}
		} finally {
			lock.unlock();
		}
		return beakerViews;
	}

	/**
	 * Returns view for given lyfo
	 * 
	 * @param lyfo object, which view to return
	 * 
	 * @return corresponding view object
	 */
	private LyfoView findLyfoView(Cell lyfo) {
		if (board != null) {
			List<LyfoView> views = getLyfoViews();
			if(views != null) {
				for (LyfoView v : views) {
					// Matches on value and position rather than object identity, so a view still
					// matches after being rebound to an equal cell of a new board.
					if(v.getLyfo().getValue() == lyfo.getValue() && v.getLyfo().getPosition() == lyfo.getPosition()) {
						return v;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Subscribes to surface events & loads basic setup
	 * @param context
	 */
	private void init(Context context) {
		setVisibility(View.VISIBLE);
		// Drawing above the window with a transparent format lets the cleared pixels show what
		// lies behind the board.
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		getHolder().addCallback(this);
		setFocusable(true);
		// board is still null here, so the suffix passed on is null; layoutBeakers loads skins for
		// the real size later.
		String suffix = getScaleSuffix();
		Beaker.loadSkin(context, suffix);
		LyfoView.setSkin(context, suffix);
		overlay = new ParticleEffect(context);
	}

	/**
	 * Runs layout for beakers
	 */
	private void layoutBeakers() {
		// Without a board or a drawing thread there is no size to lay out against.
		if(board == null || boardThread == null) {
			return;
		}

		if(boardThread.height <= 1) {
			this.beakerViews = null;
			return;
		}

		// The size each cell would get if the surface were split evenly; the suffix chosen for it
		// picks the beaker and tile skins, and so the Beaker.getWidth/getHeight values read below.
		Rect rect = new Rect(0, 0, boardThread.width / board.getCols(), boardThread.height / board.getRows());
		String suffix = ScreenAssets.getInstance(getContext()).resolveSuffix(Beaker.defaultName, rect);
		LyfoView.setSkin(getContext(), suffix);
		Beaker.loadSkin(getContext(), suffix);

		LyfoView.setScale(Math.min(board.getCols(), board.getRows()) - 1);

		int cellWidth = Beaker.getWidth();
		int cellHeight = Beaker.getHeight();
		int widthNeeded = cellWidth * board.getCols();
		int heightNeeded = cellHeight * board.getRows();

		// Centres the grid: on a 1080-wide surface with 4 columns of 200, widthNeeded is 800 and
		// left is 540 - 400 = 140.
		int left = (boardThread.width/2) - (widthNeeded/2);
		int top = (boardThread.height/2) - (heightNeeded/2);

		for (int row = 0; row < board.getRows(); row++)	{
			for (int col = 0; col < board.getCols(); col++) {
				Beaker b = beakerAt((byte) row, (byte) col);
				b.setPosition((col * cellWidth) + left, (row * cellHeight) + top);
			}
		}

		// Edge beakers sit one cell outside the grid: column -1 to the left, -2 to the right, row
		// -1 above and -2 below; the four corner slots of the list are never positioned.
		for (int row = 0; row < board.getRows(); row++)	{
			Beaker b = beakerAt((byte) row, (byte)-1);
			b.setPosition(left - cellWidth, ((row * cellHeight) + top));
			
			b = beakerAt((byte) row, (byte)-2);
			b.setPosition((cellWidth * board.getCols()) + left, ((row * cellHeight) + top));
		}

		for (int col = 0; col < board.getCols(); col++) {
			Beaker b = beakerAt((byte)-1, (byte) col);
			b.setPosition((col * cellWidth) + left, top - cellHeight);

			b = beakerAt((byte)-2, (byte) col);
			b.setPosition((col * cellWidth) + left, (cellHeight * board.getRows()) + top);
		}

		// Snaps every tile view onto its beaker before the listener hears of the new layout.
		refreshPositions(true);

		if (viewLayoutListener != null) {
			viewLayoutListener.onLayout();
		}

	}

	/**
	 * (Re)set view positions to default state
	 * 
	 * @param positionsOnly flag passed on to each moved view
	 */
	private void updateViewPositions(boolean positionsOnly, ScreenAssets.SoundEffect sound) {
		// Does nothing until beakers have been built; the lock keeps the drawing thread from
		// reading tiles in the middle of a move.
		if(board == null || beakerViews == null) {
			return;
		}
		lock.lock();
		try {
			for (int row = 0; row < board.getRows(); row++) {
				for (int col = 0; col < board.getCols(); col++) {
					LyfoView current = findLyfoView(board.cellAt((byte) row, (byte) col));
					if(current != null) {
						Point currentPosition = new Point(current.getBounds().centerX(), current.getBounds().centerY());
						Beaker beaker = beakerAt((byte) row, (byte) col);
						Point destination = new Point(beaker.getBounds().centerX(), beaker.getBounds().centerY());
						// Only tiles away from their beaker's centre are moved.
						if(!currentPosition.equals(destination)) {
							current.centerAt(destination.x, destination.y, positionsOnly, false);
						}
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private Runnable pendingRunnable;
	/**
	 * Runs the task on the calling thread; if it throws, a wrapper runs it again on the Activity's
	 * UI thread while the caller waits on the wrapper for up to 100 ms. The context must be an
	 * Activity for the cast.
	 */
	private void runSafely(Runnable runnable) {
		try {
			runnable.run();
		} catch(final Exception ex) {
			pendingRunnable = new Runnable() {
				public void run() {
					// Skips the retry once the waiting caller has given up and cleared the field.
					if(pendingRunnable == null) {
						return;
					}
					runnable.run();
					synchronized (this) {
						// Wakes the caller waiting on this same object in runSafely.
						notify();
					}
				}
			};
			synchronized (pendingRunnable) {
				((Activity)getContext()).runOnUiThread(pendingRunnable);
				try {
					pendingRunnable.wait(100);
					pendingRunnable =  null;
				} catch (InterruptedException e) {
					// An interrupted wait reports the original failure instead.
					try {
						ACRA.getErrorReporter().handleException(ex, false);
					} catch(Throwable th) {
					}
				}
			}
		}
	}

	/**
	 * Sets active view to new one
	 * 
	 * @param view new active view
	 * @param direction
	 */
	public void setActive(LyfoView view, Direction direction) {
		activeLyfoView = view;
		this.direction = direction;
		// Clears every beaker's direction and marks the active one NONE. The others in its row or
		// column get LEFT/RIGHT or UP/DOWN by which side of it they lie on, and the -1 and -2 edge
		// beakers are marked toward their own side. A null view only clears the marks.
		List<Beaker> beakers = getLyfoesBeakerViews();
		if(beakers != null) {
			for(Beaker b : beakers) {
				b.setDirection(null);
			}
			if(view != null) {
				Beaker active = findBeakerFor(view);
				active.setDirection(Beaker.Direction.NONE);
				if(direction == Direction.HORIZONTAL || direction == Direction.BOTH) {
					// Example: in a 4-column row with the active beaker at column 1, column 0 gets
					// LEFT and columns 2 and 3 get RIGHT.
					for(int col = 0; col < board.getCols(); col++) {
						if(col < active.getCol()) {
							beakerAt(active.getRow(), (byte)col).setDirection(Beaker.Direction.LEFT);
						}

						if(col > active.getCol()) {
							beakerAt(active.getRow(), (byte)col).setDirection(Beaker.Direction.RIGHT);
						}

						beakerAt(active.getRow(), (byte)-1).setDirection(Beaker.Direction.LEFT);
						beakerAt(active.getRow(), (byte)-2).setDirection(Beaker.Direction.RIGHT);
					}
				}
				if(direction == Direction.VERTICAL || direction == Direction.BOTH) {
					for(int row = 0; row < board.getRows(); row++) {
						if(row < active.getRow()) {
							beakerAt((byte)row, active.getCol()).setDirection(Beaker.Direction.UP);
						}
						if(row > active.getRow()) {
							beakerAt((byte)row, active.getCol()).setDirection(Beaker.Direction.DOWN);
						}

						beakerAt((byte)-1, active.getCol()).setDirection(Beaker.Direction.UP);
						beakerAt((byte)-2, active.getCol()).setDirection(Beaker.Direction.DOWN);
					}
				}
			}
		}
	}

	/**
	 * Board setter
	 * 
	 * @param board new board to visualize
	 * @param force whether to rebuild all views instead of reusing matching ones
	 */
	public void setBoard(Board board, boolean force) {
		lock.lock();
		try {
			this.board = board;
			setActive(null, null);

			// Views are reused only when every cell of the new board matches an existing view by
			// value and position. Each match is rebound to the new cell, and the first miss forces
			// a rebuild.
			boolean generateNew = true;
			if(this.board != null && lyfoViews != null && !force) {
				generateNew = false;
				for(byte row = 0; row < board.getRows() && !generateNew; row++) {
					for(byte col = 0; col < board.getCols() && !generateNew; col++) {
						Cell lyfo = board.cellAt(row, col);
						boolean matched = false;
						for(LyfoView view : lyfoViews) {
							if(view.getLyfo().getValue() == lyfo.getValue() && view.getLyfo().getPosition() == lyfo.getPosition()) {
								view.setLyfo(lyfo);
								matched = true;
								break;
							}
						}

						if(matched == false) {
							generateNew = true;
							break;
						}
					}
				}		
			}

			// Dropping the lists and the suffix makes the next getter call or drawing pass rebuild
			// them for the new board.
			if(generateNew) {
				beakerViews = null;
				lyfoViews = null;
				scaleSuffix = null;
			}
			// Before the first drawing pass, building the lists is left to run(); afterwards they
			// are built now, and reused views are moved onto their beakers.
			if(isBoardReady()) {
				getLyfoesBeakerViews();
				getLyfoViews();
				if(!generateNew) {
					refreshPositions(false);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Slides rows/columns of active cell by given amount of pixels in
	 * regard with current direction
	 * 
	 * @param dx delta on X
	 * @param dy delta on Y
	 */
	public void scrollBy(int dx, int dy) {
		if(activeLyfoView == null || direction == null) {
			return;
		}

		// Moves every tile in the active row or column to its beaker's centre plus the drag
		// offset.
		Beaker active = findBeakerFor(activeLyfoView);
		if(direction == Direction.HORIZONTAL) {
			if(dx == 0) {
				return;
			}
			// The offset wraps at one cell. With 100-pixel beakers, 250 becomes 50 and -130
			// becomes -30, while 200 becomes 0, which returns without moving.
			dx = (dx > 0 ? 1 : -1) * (Math.abs(dx) % active.getBounds().width());
			if(dx == 0) {
				return;
			}
			
			for(int col = 0; col < board.getCols(); col++) {
				Beaker b = beakerAt(active.getRow(), (byte)col);
				LyfoView v = findViewForBeaker(b);
				int destX = b.getBounds().centerX() + dx;
				int destY = b.getBounds().centerY();
				v.centerAt(destX, destY, false, true);
			}
		} else if(direction == Direction.VERTICAL) {
			if(dy == 0) {
				return;
			}
			dy = (dy > 0 ? 1 : -1) * (Math.abs(dy) % active.getBounds().height());
			if(dy == 0) {
				return;
			}
			
			for(int row = 0; row < board.getRows(); row++) {
				Beaker b = beakerAt((byte)row, active.getCol());
				LyfoView v = findViewForBeaker(b);
				int destX = b.getBounds().centerX();
				int destY = b.getBounds().centerY() + dy;
				v.centerAt(destX, destY, false, true);
			}
		}
	}

	/**
	 * Runs particle effect through list of points
	 * 
	 * @param center center of effect
	 * @param points list of points
	 * @param burst whether the particles burst out from center and fade
	 */
	public void setOverlayPoints(Point center, Point[] points, boolean burst) {
		overlay.start(center, points, burst);
	}

	/**
	 * @return active view
	 */
	public LyfoView getActiveLyfoView() {
		return activeLyfoView;
	}

	/**
	 * @return beaker view
	 */
	public Beaker getFirstLyfoesBeakerView() {
		List<Beaker> beakers = getLyfoesBeakerViews();
		// The first list entry is the beaker at row 0, column 0, or null when beakers cannot be
		// built yet.
		return beakers == null ? null : beakers.get(0);
	}

	/**
	 * @return scale suffix for loading resources
	 */
	public String getScaleSuffix() {
		// Computed once the board is ready and set, from the size each cell gets after removing
		// the ads view's height. A 1080 by 1920 surface with a 150-pixel ads view and a 4-column,
		// 6-row board gives a 270 by 295 cell.
		if(scaleSuffix == null && isBoardReady() && board != null) {
			int reservedHeight = adsView != null ? adsView.getHeight() : 0;
			Rect rect = new Rect(0, 0, getBoardThread().width / board.getCols(), (getBoardThread().height - reservedHeight) / board.getRows());
			scaleSuffix = ScreenAssets.getInstance(getContext()).resolveSuffix(Beaker.defaultName, rect);
		}
		return scaleSuffix;
	}

	/**
	 * Toggles visibility of game menu frame
	 * 
	 * @param visible whether menu should be visible
	 */
	public void setMenuVisible(boolean visible) {
		if(menuFrame != null) {
			menuFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			// Forces full redraws, because the frame covers the whole board.
			requestRedraw();			
		}
	}
	
	/**
	 * Toggles visibility of tutorial/hints frame
	 * 
	 * @param visible whether tutorial should be visible
	 */
	public void setTutorialVisible(boolean visible) {
		if(tutorialFrame != null) {
			tutorialFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			requestRedraw();			
		}
	}

	/**
	 * Redraw routine
	 * 
	 * @param canvas canvas object which area is to be refreshed
	 * @param dirty area to redraw
	 */
	protected void drawBoard(final Canvas canvas, Rect dirty) {
		// Clears the locked area to fully transparent before repainting, so pixels from earlier
		// frames do not stay on the surface.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		List<Beaker> beakers = getLyfoesBeakerViews();
		if(beakers != null) {
			for (Beaker beaker : beakers) {
				beaker.draw(canvas, dirty);
			}
		}
		List<LyfoView> lyfoes = getLyfoViews();
		// Moving tiles are drawn first and resting ones after, so tiles at rest appear on top of
		// any tile sliding past.
		for(LyfoView view : lyfoes) {
			if(!view.isAtRest()) {
				view.draw(canvas, dirty);
			}
		}
		for(LyfoView view : lyfoes) {
			if(view.isAtRest()) {
				view.draw(canvas, dirty);
			}
		}
		// Menu and tutorial frames are drawn into the surface canvas through runSafely, so a
		// failure on this thread is retried on the UI thread.
		if(menuFrame != null && menuFrame.getVisibility() == View.VISIBLE) {
			runSafely(new Runnable() {
				@Override
				public void run() {
					menuFrame.draw(canvas);					
				}
			});
		}
		if(tutorialFrame != null && tutorialFrame.getVisibility() == View.VISIBLE) {
			runSafely(new Runnable() {
				@Override
				public void run() {
					tutorialFrame.draw(canvas);
				}
			});
		}
		// The particle overlay is drawn last, over everything else.
		overlay.draw(canvas);
	}

	/**
	 * Lyfo view finder for beaker
	 * 
	 * @param beaker beaker, which corresponding view to find
	 * 
	 * @return corresponding lyfo view
	 */
	public LyfoView findViewForBeaker(Beaker beaker) {
		if(board == null || beaker == null) {
			return null;
		}

		// Compares beakers by identity and returns the view of the cell at the same grid position,
		// or null for an edge beaker.
		for (int row = 0; row < board.getRows(); row++) {
			for (int col = 0; col < board.getCols(); col++) {
				if(beakerAt((byte)row, (byte)col) == beaker)
					return findLyfoView(board.cellAt((byte)row, (byte)col));
			}
		}

		return null;
	}

	@Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if(gainFocus && activeLyfoView == null) {
			List<LyfoView> lyfoes = getLyfoViews();
			// Gaining focus with nothing selected selects the first tile, at row 0, column 0, with
			// no sliding direction.
			LyfoView toActivate = lyfoes != null && lyfoes.size() > 0 ? lyfoes.get(0) : null;
			setActive(toActivate, Direction.NONE);
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the size chosen by the default measurement.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * @param row row, which requested beaker to find
	 * @param col column, which requested beaker to find
	 * 
	 * @return beaker at given position
	 */
	public Beaker beakerAt(byte row, byte col)
	{
		if(board == null || beakerViews == null) {
			return null;
		}

		// Negative indices address the edge slots after the board: -1 maps to index rows (or cols)
		// and -2 to rows + 1. On a 3 by 3 board, beakerAt(1, -2) is list entry 1 * 5 + 4 = 9.
		int rowIndex = row;
		if (row < 0) {
			rowIndex = board.getRows() - row - 1;
		}

		int colIndex = col;
		if (col < 0) {
			colIndex = board.getCols() - col - 1;
		}

		return beakerViews.get((rowIndex * (board.getCols() + 2)) + colIndex);
	}

	/**
	 * Returns beaker under point.
	 * 
	 * @param x point X coordinate
	 * @param y point Y coordinate
	 * @param adaptive whether to use coordinates deviation to search for beaker
	 * 
	 * @return beaker under point
	 */
	public Beaker findBeakerAt(int x, int y, boolean adaptive)
	{
		Beaker beakerView = null;
		try {
			// Waits at most 200 ms for the lock; on timeout or interruption, no beaker is
			// returned.
			if(lock.tryLock(200, TimeUnit.MILLISECONDS)) {
				try {
					List<Beaker> beakers = getLyfoesBeakerViews();
					if(beakers != null) {
						for (Beaker beaker : beakers) {
							// Edge beakers are never returned.
							if(beaker.getRow() < 0 || beaker.getCol() < 0) {
								continue;
							}
							byte searchAttempt = 0;
							do
							{
								Rect rect = new Rect(beaker.getBounds());
								// Adaptive attempts 1 to 8 test copies of the beaker shifted by
								// whole board widths or heights. Attempts 1 to 4 shift right by
								// one and then two board widths, then down by one and then two
								// heights; attempts 5 to 8 repeat this to the left and up. With 4
								// columns of 100 pixels, moveByX is 400 and attempt 2 shifts by
								// 800.
								if(searchAttempt > 0) {
									boolean positiveShift = searchAttempt <= 4;

									int moveByX = board.getCols() * beaker.getBounds().width();
									int moveByY = board.getRows() * beaker.getBounds().height();

									byte attempt = (byte)(searchAttempt - 1);
									if(attempt % 4 == 0 || attempt % 4 == 1) {
										rect.offset(moveByX * (((attempt % 2) + 1) * (positiveShift ? 1 : -1)), 0);
									} else if(attempt % 4 == 2 || attempt % 4 == 3) {
										rect.offset(0, moveByY * (((attempt % 2) + 1) * (positiveShift ? 1 : -1)));
									}
								}
								if (rect.contains(x, y)) {
									// If several beakers contain the point, the last one in list
									// order is kept.
									beakerView = beaker;
								}
								searchAttempt++;
							} while (beakerView == null && adaptive && searchAttempt <= 8);

						}
					}
				} finally {
					lock.unlock();
				}
			}
		} catch(InterruptedException ex) {

		}
		return beakerView;
	}

	/**
	 * Beaker finder for view
	 * 
	 * @param view view, which corresponding beaker to find
	 * 
	 * @return corresponding beaker object
	 */
	public Beaker findBeakerFor(LyfoView view) {
		if(board == null || beakerViews == null || view == null) {
			return null;
		}

		for (int row = 0; row < board.getRows(); row++) {
			for (int col = 0; col < board.getCols(); col++) {
				// Matches the view's cell by object identity, unlike findLyfoView's value
				// comparison.
				if (board.cellAt((byte)row, (byte)col) == view.getLyfo()) {
					return beakerAt((byte)row, (byte)col);
				}
			}
		}

		return null;
	}

	/**
	 * Sets view, whose height is left out of the area used to choose the scale
	 * 
	 * @param view view taking part of the screen
	 */
	public void setAdsView(View view) {
		adsView = view;
	}

	/**
	 * Sets game menu frame view
	 * 
	 * @param menuFrame menu frame view
	 */
	public void setMenuFrame(View menuFrame) {
		this.menuFrame = menuFrame;
	}

	/**
	 * Tutorial view setter
	 */
	public void setTutorialFrame(View frame) {
		this.tutorialFrame = frame;
	}
	
	public void setViewLayoutListener(ViewLayoutListener listener) {
		viewLayoutListener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Sized before lock is taken, as the drawing thread takes the holder monitor first.
		getBoardThread().setSize(width, height);
		// Drops all views so they are rebuilt at the new size, then re-selects the previously
		// active cell on the rebuilt views without a direction.
		lock.lock();
		try {
			boardReady = false;
			Cell toSelect = activeLyfoView != null ? activeLyfoView.getLyfo() : null;
			beakerViews = null;
			activeLyfoView = null;
			lyfoViews = null;
			if(toSelect != null) {
				setActive(findLyfoView(toSelect), null);
			}
		} finally {
			lock.unlock();
		}

	}

	@Override public void surfaceCreated(SurfaceHolder holder) {
		boardReady = false;
		// The thread is started once; surfaceDestroyed clears it so a later surface gets a new
		// one.
		if(getBoardThread().isRunning() == false) {
			getBoardThread().setRunning(true);
			getBoardThread().start();
		}
	}

	@Override public void surfaceDestroyed(SurfaceHolder holder) {
		boardReady = false;
		getBoardThread().setRunning(false);

		boolean retry = true;
		// Keeps joining until the drawing thread has finished, reporting each interruption, so no
		// pass touches the surface after it is gone.
		while(retry) {
			try {
				getBoardThread().join();
				retry = false;
				boardThread = null;
			} catch (InterruptedException e) {
				try {
					ACRA.getErrorReporter().handleException(e, false);
				} catch (Throwable ex) {
				}
			}
		}
	}


	public boolean isBoardReady() {
		return boardReady;
	}

	/**
	 * Ten passes of full-surface redraws.
	 */
	public void requestRedraw() {
		setFramesToRedraw(10);
	}

	/**
	 * Delegates with no sound effect.
	 */
	public void refreshPositions(boolean positionsOnly) {
		updateViewPositions(positionsOnly, null);
	}
}
