/*
 * Stand-in for AndroidX AppCompat's AppCompatImageView (not the real library).
 * A plain ImageView, made by layout inflation through the (Context, AttributeSet) constructor.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
