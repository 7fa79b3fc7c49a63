/*
 * Shows an image as a horizontal progress bar. The ImageView itself holds only a blank bitmap of
 * the image's size, and onDraw paints an optional background and then the real image clipped to
 * the filled width. The fill spans the middle two-thirds of the image and moves with val between
 * valMin and valMax; each setter invalidates so the bar redraws.
 */
package by.fenrobex.rubies.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ProgressImageView extends ImageView {
    // No initializer: the parent constructor may already have set it through setImageDrawable.
    private Drawable progressDrawable;
    private Drawable backgroundDrawable = null;

    private int valMin = 0;
    private int valMax = 1;
    private int val = 0;
    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getVal() {
        return val;
    }

    public int getValMax() {
        return valMax;
    }

    public int getValMin() {
        return valMin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until an image is set.
        if (getVisibility() == View.VISIBLE && getDrawable() != null) {
            Drawable source = getDrawable();
            Rect bounds = source.getBounds();

            if (backgroundDrawable != null) {
                backgroundDrawable.setBounds(bounds);
                backgroundDrawable.draw(canvas);
            }

            if (progressDrawable != null) {
                progressDrawable.setBounds(bounds);
                int x = bounds.width()/6;
                // The fraction is (val-valMin+1)/(valMax-valMin+1). With width 120, range 0..9 and
                // val 4, x = 20 + 80*5/10 = 60, which clips 20..62. A val at valMin already fills
                // one step.
                x += (bounds.width() - bounds.width()/3)*((val-valMin+1)/(float)(valMax - valMin + 1));
                canvas.clipRect(bounds.width()/6, 0, x + 2, bounds.height());
                progressDrawable.draw(canvas);
            }
        }
    }

    public void setImageBackground(Drawable background) {
        backgroundDrawable = background;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        progressDrawable = drawable;

        Bitmap bitmap;
        Bitmap.Config config;

        // drawable must be a BitmapDrawable. The blank copy gives the view the image's size
        // without the ImageView drawing its pixels, and DENSITY_NONE keeps it from being
        // density-scaled.
        config = ((BitmapDrawable)drawable).getBitmap().getConfig();
        if (config == null)
            config = Bitmap.Config.ARGB_8888;

        bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config
        );
        bitmap.setDensity(Bitmap.DENSITY_NONE);

        super.setImageDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * Values aren't checked against the range.
     */
    public void setVal(int val) {
        this.val = val;
        invalidate();
    }

    public void setValMax(int valMax) {
        this.valMax = valMax;
        invalidate();
    }

    public void setValMin(int valMin) {
        this.valMin = valMin;
        invalidate();
    }
}
