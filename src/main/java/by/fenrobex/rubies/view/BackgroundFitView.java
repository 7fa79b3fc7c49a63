/*
 * Scales its drawable to cover the whole view without distortion, centres it horizontally and
 * places it vertically by verticalPos; it also reports each new view size to ScreenAssets.
 */
package by.fenrobex.rubies.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import by.fenrobex.rubies.generator.ScreenAssets;

public class BackgroundFitView extends AppCompatImageView {
    /**
     * A value of 0 aligns the image top, 1 its bottom, and 0.5 centres it.
     */
    private float verticalPos = 0.5f;

    public BackgroundFitView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupMatrixScale();
    }

    private void setupMatrixScale() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ScreenAssets.setScreenSize(getContext(), w, h);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        try {
            Drawable drawable = this.getDrawable();
            if (drawable != null) {
                float availWidth = r - l;
                float availHeight = b - t;

                float drawableWidth = drawable.getIntrinsicWidth();
                float drawableHeight = drawable.getIntrinsicHeight();

                // The larger ratio makes the image fill both axes. For a 1080x1920 view and a
                // 1000x2000 image, the scale is 1.08, the height becomes 2160, and the y offset is
                // (1920-2160)*0.5 = -120.
                float scale = Math.max(availWidth / drawableWidth, availHeight / drawableHeight);
                Matrix matrix = getImageMatrix();
                matrix.setScale(scale, scale, 0, 0);
                matrix.postTranslate((availWidth - drawableWidth * scale) / 2, (availHeight - drawableHeight * scale) * verticalPos);
                setImageMatrix(matrix);
            }
        } catch (Exception ignored) {
        }
        return super.setFrame(l, t, r, b);
    }

    public void setVerticalPos(float verticalPos) {
        // Takes effect on the next setFrame; nothing here lays out the view again.
        this.verticalPos = verticalPos;
    }
}
