/*
 * Draws one Cell as a sprite on a canvas and moves it smoothly toward queued target points.
 * setSkin must run before any instance draws, since loadFrames reads the static skin, skinName and
 * emptyFrame. Frames are built lazily for each color index and position and kept in a cache shared
 * by all instances, which is cleared when the skin dimension changes. moveTo and centerAt queue
 * track points or jump straight to a point, advance steps the bounds toward the queued points on
 * each tick, and draw renders the current frame centred in the bounds. Both advance and draw
 * maintain dirtyRect, which covers the old and new positions.
 */
package by.fenrobex.rubies.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import by.fenrobex.rubies.model.Cell;
import by.fenrobex.rubies.generator.ScreenAssets;

import java.util.LinkedList;
import java.util.List;

public class LyfoView {

	/**
	 * Indexed directly by colorIndex in loadFrames, so a color index of 15 or more throws there,
	 * even though tileKey wraps the index with a modulo.
	 */
	private static int[] colorFilters = { 0xFF0033FF, 0xFFFFFF00, 0xFFFF0000, 0xFF00FF00, 0xFFFF33FF, 0xFFFFFFFF,
			0xFF51B9FF, 0xFFFF9900, 0xFF9933FF, 0xFF33FFFF, 0xFFFFAECE, 0xFFB0FF88, 0xFF999999, 0xFF009900, 0xFF000000 };

	/**
	 * Maps a color index to a tile variant, and tileKey adds 1 to it, so index 11 gives "f1".
	 */
	private static int[] variantIndexes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 1, 9, 0 };

	private Cell lyfo;

	private static ScreenAssets skin;
	private static String skinName;
	private static Drawable previewFrame;
	private static Drawable emptyFrame;

	/**
	 * Indexed first by color index and then by cell position, and each list holds one frame per
	 * dimension suffix, starting with skinName and going to smaller ones.
	 */
	private static LinkedList<LinkedList<LinkedList<Drawable>>> frameCache = new LinkedList<LinkedList<LinkedList<Drawable>>>();
	private Drawable baseFrame;
	/**
	 * Stays at 0 while at rest, is raised by 2 on boost steps in advance, and is lowered by 1 on
	 * each draw.
	 */
	private int frameIndex;
	private Rect bounds = new Rect();
	private Rect dirtyRect = new Rect();

	private List<TrackPoint> trackPoints = new LinkedList<TrackPoint>();
	private float velocityX = 0;
	private float velocityY = 0;
	/**
	 * Set to a quarter of the smaller bounds side, with 0.1 as a floor, so a 40x40 frame gives
	 * minDimension 40 and stepSize 10.
	 */
	private float stepSize;
	private float minDimension;
	private LinkedList<Drawable> frames = new LinkedList<Drawable>();

	private static int scale;

	@SuppressLint("ParcelCreator")
	private class TrackPoint extends Point {
		private boolean marked;
		private boolean boost;

		public TrackPoint(int x, int y, boolean marked, boolean boost) {
			super(x, y);
			this.marked = marked;
			this.boost = boost;
		}

		public boolean isMarked() {
			return marked;
		}

		public boolean isBoost() {
			return boost;
		}

	}

	public LyfoView(Cell lyfo) {
		this.lyfo = lyfo;
	}

	/**
	 * Sizes the bounds on first use from the first frame, keeping the current left and top.
	 */
	private Drawable currentDrawable() {
		if (baseFrame == null) {
			baseFrame = firstFrame(lyfo.getValue(), lyfo.getPosition());
			bounds.right = bounds.left + baseFrame.getIntrinsicWidth();
			bounds.bottom = bounds.top + baseFrame.getIntrinsicHeight();
			dirtyRect.set(bounds);
			minDimension = Math.min(bounds.width(), bounds.height());
			stepSize = Math.max(minDimension / 4, 0.1f);

			frames = loadFrames(lyfo.getValue(), lyfo.getPosition());
			frameIndex = 0;
		}

		if (frameIndex <= 0) {
			return baseFrame;
		}

		// Clamps an index that boost steps have pushed past the end of the list.
		if (frameIndex >= frames.size()) {
			frameIndex = frames.size() - 1;
		}

		Drawable currentFrame = frames.get(frameIndex);
		return currentFrame != null ? currentFrame : baseFrame;
	}

	private static Drawable firstFrame(int colorIndex, int lyfoPosition) {
		// First frame
		return frameAt(colorIndex, lyfoPosition, 0);
	}

	private static Drawable frameAt(int colorIndex, int lyfoPosition, int frameIndex) {
		LinkedList<Drawable> frames = loadFrames(colorIndex, lyfoPosition);

		if (frameIndex < frames.size()) {
			return frames.get(frameIndex);
		}

		return null;
	}

	private static String topKey(int colorIndex, int lyfoPosition) {
		return "t1";
	}

	private static String bodyKey(int colorIndex, int lyfoPosition) {
		return "b1";
	}

	private static String tileKey(int colorIndex, int lyfoPosition) {
		return "f" + ( variantIndexes[colorIndex % variantIndexes.length] + 1);
	}

	/**
	 * The lists are padded with nulls so that both indexes exist. The new frame list is stored in
	 * the cache before it is filled.
	 */
	private static LinkedList<Drawable> loadFrames(int colorIndex, int lyfoPosition) {

		while (frameCache.size() <= colorIndex) {
			frameCache.add(new LinkedList<LinkedList<Drawable>>());
		}
		LinkedList<LinkedList<Drawable>> byPosition = frameCache.get(colorIndex);
		while (byPosition.size() <= lyfoPosition) {
			byPosition.add(null);
		}
		LinkedList<Drawable> frames = byPosition.get(lyfoPosition);

		if (frames == null) {
			String dimension = skinName;
			frames = new LinkedList<Drawable>();
			byPosition.set(lyfoPosition, frames);

			// Adds one frame per dimension until nextSmallerSuffix returns null, so the list is as
			// long as that chain of suffixes.
			while ( null != dimension ) {
				String topKey = topKey(colorIndex, lyfoPosition);
				String bodyKey = bodyKey(colorIndex, lyfoPosition);
				String tileKey = tileKey(colorIndex, lyfoPosition);
				String topBody = "g_" + topKey + "_" + bodyKey + "_big";
				String bodyTile = "g_" + bodyKey + "_" + tileKey + "_big";
				Drawable top = skin.loadDrawable(topBody, dimension);
				Drawable body = skin.loadDrawable(bodyTile, dimension);

				if ( null != top ) {
					// Multiplies only the top image by the color, so the body keeps its own
					// colors.
					top.setColorFilter(colorFilters[colorIndex], PorterDuff.Mode.MULTIPLY);
				}

				if ( null != top && null != body) {
					Bitmap.Config conf = ((BitmapDrawable)top).getBitmap().getConfig();
					if (conf == null) {
						conf = Bitmap.Config.ARGB_8888;
					}

					Bitmap combined = Bitmap.createBitmap(top.getIntrinsicWidth(),
						top.getIntrinsicHeight(),
						conf);
					// DENSITY_NONE stops the combined bitmap from being rescaled for screen
					// density when it is drawn.
					combined.setDensity(Bitmap.DENSITY_NONE);

					Canvas canvas = new Canvas(combined);

					top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
					top.draw(canvas);

					body.setBounds(0, 0, body.getIntrinsicWidth(), body
							.getIntrinsicHeight());
					body.draw(canvas);

					top = new BitmapDrawable(combined);
				} else if ( null == top ) {
					top = emptyFrame;
				}

				frames.add(top);
				dimension = ScreenAssets.nextSmallerSuffix(dimension);
			}
		}

		return frames;
	}

	public static int frameWidth() {
		return previewFrame.getIntrinsicWidth();
	}

	/**
	 * Changing the dimension clears every cached frame, because cached frames belong to one
	 * dimension.
	 */
	public static void setSkin(Context ctx, String dimension) {
		skin = ScreenAssets.getInstance(ctx);

		if ( null == skinName || ! skinName.equals(dimension) ) {
			skinName = dimension;
			previewFrame = null;
			frameCache.clear();
		}

		if (previewFrame == null) {
			previewFrame = skin.loadDrawable("g_t1_b1_big", dimension);
			emptyFrame = skin.loadDrawable("g_star_empty", dimension);
		}
	}

	public static void setScale(int scale) {
		LyfoView.scale = scale;
	}

	/**
	 * Each draw lowers frameIndex by one, so frames that a boost pushed forward run back to the
	 * base frame.
	 */
	public void draw(Canvas canvas, Rect r) {
		if (frameIndex > 0) {
			frameIndex--;
		}

		Drawable drawable = currentDrawable();
		Rect bounds = getBounds();

		if (Rect.intersects(bounds, r)) {
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			int l = bounds.left;
			int rt = bounds.right;
			int t = bounds.top;
			int b = bounds.bottom;
			int diff = bounds.width() - w;
			int diffH = bounds.height() - h;

			// Centres a frame that is smaller or larger than the bounds. For example, bounds 40
			// wide and a frame 30 wide give diff 10, so left moves by 5. The original edges are
			// restored after drawing.
			if (diff != 0 || diffH != 0) {
				bounds.left += diff / 2;
				bounds.right = bounds.left + w;
				bounds.top += diffH / 2;
				bounds.bottom = bounds.top + h;
			}

			drawable.setBounds(bounds);
			drawable.draw(canvas);

			bounds.left = l;
			bounds.right = rt;
			bounds.top = t;
			bounds.bottom = b;

			// At rest, dirtyRect collapses to an empty rectangle at the top-left corner, so the
			// next move starts a new dirty area.
			if (frameIndex <= 0) {
				dirtyRect.left = l;
				dirtyRect.right = l;
				dirtyRect.top = t;
				dirtyRect.bottom = t;
			}
		}
	}

	public boolean advance() {
		boolean result = false;
		synchronized (trackPoints) {
			if (trackPoints.size() > 0) {
				Rect r = getBounds();
				int l = r.left;
				int t = r.top;
				int ax, ay;
				TrackPoint tp = null;
				boolean useBoost = false;

				// Drops every leading point within reach, measured as |dx|+|dy|. With stepSize 10,
				// a point 20 px away snaps into place and the velocity is reset.
				while (trackPoints.size() > 0) {
					tp = trackPoints.get(0);
					if (tp.isBoost()) {
						useBoost = true;
					}
					ax = tp.x - r.left;
					ay = tp.y - r.top;
					float dist = Math.abs(ax) + Math.abs(ay);
					if (dist <= Math.abs(velocityX) + Math.abs(velocityY)
							|| dist <= stepSize * 2) {
						velocityX = 0;
						velocityY = 0;
						r.offset(ax, ay);
						trackPoints.remove(0);
					} else {
						break;
					}
				}

				if (trackPoints.size() > 0) {
					// Interpolate between last frame point and first track point if sufficiently distant
					int dx = tp.x - r.left,
						dy = tp.y - r.top,
						signX = dx > 0 ? 1 : (dx < 0 ? -1 : 0),
						signY = dy > 0 ? 1 : (dy < 0 ? -1 : 0),
						velocitySignX = velocityX > 0.1 ? 1 : (velocityX < -0.1 ? -1 : 0),
						velocitySignY = velocityY > 0.1 ? 1 : (velocityY < -0.1 ? -1 : 0);

					if (signX != 0 && Math.abs(dx) > stepSize) {
						// Accelerate towards the target, harder when reversing direction
						double decayMultiplier = velocitySignX * signX == -1 ? 1.8 : 1.0;

						velocityX += signX * stepSize * decayMultiplier;
					} else {
						velocityX *= 0.2;
					}
					// Limits the speed to one frame side in each direction.
					velocityX = Math.min(velocityX, minDimension);
					velocityX = Math.max(velocityX, -minDimension);

					if (signY != 0 && Math.abs(dy) > stepSize) {
						// Accelerate towards the target, harder when reversing direction
						double decayMultiplier = velocitySignY * signY == -1 ? 1.8 : 1.0;

						velocityY += signY * stepSize * decayMultiplier;
					} else {
						velocityY *= 0.2;
					}
					velocityY = Math.min(velocityY, minDimension);
					velocityY = Math.max(velocityY, -minDimension);

					if (useBoost && ( Math.abs(dx) > minDimension * 2 || Math.abs(dy) > minDimension * 2 )) {
						// When boost frames run past the end of the list, the velocity becomes the
						// full remaining distance, with no clamping, so the next offset reaches
						// the target.
						if ((frameIndex += 2) > frames.size()) {
							velocityX = dx;
							velocityY = dy;
						}
					}
					r.offset((int) velocityX, (int) velocityY);
					result = true;
				} else if (tp != null) {
					result =  r.left != tp.x || r.top != tp.y;
					moveTo(tp.x, tp.y, true, false);
				}

				if (l != r.left || t != r.top) {
					if (dirtyRect.height() == 0 && dirtyRect.width() == 0) {
						dirtyRect.set(r);
					} else {
						dirtyRect.union(r);
					}

					// Adds the previous bounds, so the dirty area covers both the old and the new
					// positions.
					dirtyRect.union(l, t, r.width() + l, r.height() + t);
				}
			}
		}

		return result;
	}

	public Rect getBounds() {
		currentDrawable(); // ensure bounds are set
		return bounds;
	}

	public Rect getDirtyRect() {
		return dirtyRect;
	}

	public Cell getLyfo() {
		return lyfo;
	}

	/**
	 * Returns true only when no boost frame is pending.
	 */
	public boolean isAtRest() {
		return frameIndex <= 0;
	}

	public void centerAt(int x, int y, boolean teleport, boolean stun) {
		Rect r = getBounds();
		int w = r.width();
		int h = r.height();

		// Converts a centre point into a top-left corner using the current frame size.
		moveTo(x - w / 2, y - h / 2, teleport, stun);
	}

	public void setLyfo(Cell lyfo) {
		// Cached frames and bounds depend on value and position, so only an equal cell may replace
		// the current one.
		if (this.lyfo.getValue() != lyfo.getValue() || this.lyfo.getPosition() != lyfo.getPosition()) {
			throw new RuntimeException("Wrong lyfo!");
		}

		this.lyfo = lyfo;
	}

	public void moveTo(int x, int y, boolean teleport, boolean stun) {
		synchronized (trackPoints) {
			Rect r = getBounds();
			int l = r.left;
			int t = r.top;

			// Teleport drops the queued path and the velocity, then places the bounds at once.
			if (teleport) {
				trackPoints.clear();
				velocityX = velocityY = 0;
				r.offsetTo(x, y);
			} else {
				int oldX, oldY;

				if (trackPoints.size() > 0) {
					TrackPoint old = trackPoints.get(trackPoints.size() - 1);
					oldX = old.x;
					oldY = old.y;

					// A marked (stunned) last point is replaced by the new one instead of being
					// followed.
					if (old.isMarked()) {
						trackPoints.remove(trackPoints.size() - 1);
					}
				} else {
					oldX = l;
					oldY = t;
				}

				// Scale defaults to 0, which marks every move as a boost move until setScale is called.
				boolean boost = Math.max(Math.abs(x - oldX), Math.abs(y - oldY)) >= LyfoView.frameWidth() * scale;
				TrackPoint tp = new TrackPoint(x, y, stun, boost);

				trackPoints.add(tp);
			}

			if (l != r.left || t != r.top) {
				if (dirtyRect.height() == 0 && dirtyRect.width() == 0) {
					dirtyRect.set(r);
				} else {
					dirtyRect.union(r);
				}

				dirtyRect.union(l, t, r.width() + l, r.height() + t);
			}
		}
	}
}
