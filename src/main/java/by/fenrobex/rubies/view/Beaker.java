/*
 * Draws one board tile whose sprite depends on a Direction. The sprites are shared by all
 * instances and loaded per skin by loadSkin, which must run before any size query or drawing. Each
 * instance caches its chosen drawable; setDirection clears that cache, and the next getBounds or
 * draw picks a new one. previousBounds tracks the area a caller needs to repaint: setPosition and
 * a sprite change grow it, and draw empties it.
 */
package by.fenrobex.rubies.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import by.fenrobex.rubies.generator.ScreenAssets;

public class Beaker {
    public static String defaultName = "g_beaker";

    public static String noneName = "g_beaker_active";
    public static String downName = "g_beaker_active_d";
    public static String upName = "g_beaker_active_u";
    public static String leftName = "g_beaker_active_l";
    public static String rightName = "g_beaker_active_r";

    /**
     * Shared by every instance; null until loadSkin runs.
     */
    private static Drawable defaultDrawable;

    private static Drawable noneDrawable;
    private static Drawable downDrawable;
    private static Drawable upDrawable;
    private static Drawable leftDrawable;
    private static Drawable rightDrawable;

    private static String skin;
    private Drawable currentDrawable;

    private Rect bounds = new Rect();
    private Rect previousBounds = new Rect();

    private byte row;
    private byte col;

    private Direction direction;

    Beaker(byte col, byte row) {
        this.col = col;
        this.row = row;
    }

    /**
     * Re-picks only when the cache is empty: a null direction gives the default sprite, and NONE
     * gives the plain active one. The size always comes from the default sprite, and
     * previousBounds becomes the whole tile so the change gets repainted.
     */
    private Drawable resolveDrawable() {
        if (currentDrawable == null) {
            if (direction != null) {
                switch (direction) {
                    case NONE:
                        currentDrawable = noneDrawable;
                        break;
                    case DOWN:
                        currentDrawable = downDrawable;
                        break;
                    case UP:
                        currentDrawable = upDrawable;
                        break;
                    case LEFT:
                        currentDrawable = leftDrawable;
                        break;
                    case RIGHT:
                        currentDrawable = rightDrawable;
                        break;
                    default:
                        currentDrawable = defaultDrawable;
                        break;
                }
            } else
                currentDrawable = defaultDrawable;

            bounds.right = bounds.left + getWidth();
            bounds.bottom = bounds.top + getHeight();
            previousBounds.set(bounds);
        }

        return currentDrawable;
    }

    public static int getHeight() {
        return defaultDrawable.getIntrinsicHeight();
    }

    public static int getWidth() {
        return defaultDrawable.getIntrinsicWidth();
    }

    /**
     * Reloads all six sprites when the skin name changes or nothing is loaded yet; passing the
     * same skin again does nothing. Instances keep their cached drawable until setDirection clears
     * it.
     */
    public static void loadSkin(Context context, String skin) {
        if (Beaker.skin == null || !Beaker.skin.equals(skin)) {
            Beaker.skin = skin;
            defaultDrawable = null;
        }

        if (defaultDrawable == null) {
            defaultDrawable = ScreenAssets.getInstance(context).loadDrawable(defaultName, skin);
            noneDrawable = ScreenAssets.getInstance(context).loadDrawable(noneName, skin);
            downDrawable = ScreenAssets.getInstance(context).loadDrawable(downName, skin);
            upDrawable = ScreenAssets.getInstance(context).loadDrawable(upName, skin);
            leftDrawable = ScreenAssets.getInstance(context).loadDrawable(leftName, skin);
            rightDrawable = ScreenAssets.getInstance(context).loadDrawable(rightName, skin);
        }
    }

    /**
     * Paints only when the tile touches dirtyRect, then collapses previousBounds to an empty rect
     * at the tile's corner, so a later setPosition covers just the old and new tile areas.
     */
    public void draw(Canvas canvas, Rect dirtyRect) {
        Drawable drawable = null;
        while(drawable == null)
            drawable = resolveDrawable();

        Rect bounds = getBounds();
        if (Rect.intersects(bounds, dirtyRect)) {
            drawable.setBounds(bounds);
            drawable.draw(canvas);
            previousBounds.right = previousBounds.left = bounds.left;
            previousBounds.bottom = previousBounds.top = bounds.top;
        }
    }

    /**
     * bounds starts empty, so resolving first gives it the sprite's width and height.
     */
    public Rect getBounds() {
        resolveDrawable();
        return bounds;
    }

    public byte getRow() {
        return row;
    }

    public Rect getPreviousBounds() {
        return previousBounds;
    }

    public byte getCol() {
        return col;
    }

    /**
     * A null direction returns the tile to the default sprite.
     */
    public void setDirection(Direction direction) {
        this.direction = direction;
        this.currentDrawable = null;
    }

    public void setPosition(int x, int y) {
        // previousBounds takes in both the vacated and the new area, so both are repainted.
        previousBounds.union(bounds);
        bounds.offsetTo(x, y);
        previousBounds.union(bounds);
    }

    @Override
    public String toString() {
        return "[" + col + "," + row + "]";
    }

    public enum Direction {NONE, UP, DOWN, LEFT, RIGHT}
}
