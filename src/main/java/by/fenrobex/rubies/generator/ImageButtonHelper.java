/*
 * Keeps up to three images per ImageButton id, loaded from a base name and its "_p" and "_d"
 * variants, each optionally with a second image drawn on top. They live in static sparse arrays
 * that every method here reads. bind fills those arrays and attaches a listener that shows the
 * second image while a button is pressed or focused, and forwards clicks to the activity with an
 * analytics event. refreshDrawables reloads every bound id when ScreenAssets sees a new screen
 * size. startSpinner puts a rotating image behind a button inside a RelativeLayout, and
 * stopSpinner removes it.
 */
package by.fenrobex.rubies.generator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import by.fenrobex.rubies.e.analytics.AnalyticsManager;

import java.util.LinkedList;
import java.util.List;

public class ImageButtonHelper {

	/**
	 * refreshDrawables walks these keys, so only ids bound here are ever reloaded.
	 */
	private static SparseArray<String> names = new SparseArray<String>();
	private static SparseArray<String> secondaryNames = new SparseArray<String>();
	/**
	 * Images are kept in the order normal, pressed, disabled, with missing ones skipped. Index 1
	 * is the pressed image only when the normal one was found.
	 */
	private static SparseArray<List<Drawable>> drawables = new SparseArray<List<Drawable>>();

    /**
     * Если secondaryName не null, то рисуем изображение secondaryName поверх изображения name.
     */
    private static Drawable loadLayeredDrawable(Context context, String name,
                                                String secondaryName) {
		ScreenAssets assets = ScreenAssets.getInstance(context);
        if (secondaryName == null) {
            return assets.getDrawable(name);
        }

		Drawable base = assets.getDrawable(name);
        Drawable overlay = assets.getDrawable(secondaryName);

        if (base != null && overlay != null) {
            // The cast requires the base to be a BitmapDrawable. A bitmap with no known config
            // falls back to ARGB_8888.
            Bitmap.Config config = ((BitmapDrawable) base).getBitmap().getConfig();
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }

            // The composite takes the base size. The overlay is drawn from the top-left at its own
            // size, so any part past the base edge is cut off.
            Bitmap bmp = Bitmap.createBitmap(base.getIntrinsicWidth(), base.getIntrinsicHeight(), config);
            // With no density set on the bitmap, the new BitmapDrawable reports the pixel size as
            // its intrinsic size instead of rescaling it.
            bmp.setDensity(Bitmap.DENSITY_NONE);
            Canvas c = new Canvas(bmp);

            base.setBounds(0, 0, base.getIntrinsicWidth(), base.getIntrinsicHeight());
            base.draw(c);

            overlay.setBounds(0, 0, overlay.getIntrinsicWidth(), overlay.getIntrinsicHeight());
            overlay.draw(c);

            return new BitmapDrawable(bmp);
        } else if (base != null) {
            return base;
        } else {
            // The overlay alone is no image of the button, so a missing base image is skipped.
            return null;
        }
	}

	public static void bind(Activity activity, int btnId, String name) {
        bindWithOverlay(activity, btnId, name, null);
    }

    /**
     * btnId must already be in the activity's layout, since the found view is cast and used
     * directly. Binding the same id again replaces its images and listener.
     */
    public static void bindWithOverlay(Activity activity, int btnId, String name, String secondaryName) {
		names.put(btnId, name);
        if (secondaryName != null) {
            secondaryNames.put(btnId, secondaryName);
        }

		List<Drawable> ds = new LinkedList<Drawable>();

		Drawable dLayer = loadLayeredDrawable(activity, name, secondaryName);
		if (dLayer != null) {
			ds.add(dLayer);
		}

		dLayer = loadLayeredDrawable(activity, name + "_p", secondaryName);
		if (dLayer != null) {
			ds.add(dLayer);
		}

		dLayer = loadLayeredDrawable(activity, name + "_d", secondaryName);
		if (dLayer != null) {
			ds.add(dLayer);
		}

		drawables.put(btnId, ds);

		// The listener keeps the activity only if the activity implements View.OnClickListener.
		ButtonListener listener = new ButtonListener(activity);
		ImageButton btn = (ImageButton) activity.findViewById(btnId);

		// If no image is found, the button keeps its layout image, but the listener is still
		// attached.
		if (ds.size() > 0) {
			btn.setImageDrawable(ds.get(0));
		}

		btn.setOnTouchListener(listener);
		btn.setOnFocusChangeListener(listener);
		btn.setOnClickListener(listener);
	}

	/**
	 * The context is cast to Activity. Bound ids missing from that activity still get their images
	 * reloaded, but their views are skipped.
	 */
	public static void refreshDrawables(Context context) {
		for (int i = 0; i < names.size(); i++) {
			int btnId = names.keyAt(i);

			String name = names.get(btnId);
            String secondaryName = secondaryNames.get(btnId);

			List<Drawable> ds = drawables.get(btnId);

			// set replaces entries in place and never grows the list. A variant found now but
			// missing at bind time pushes dsi past the size, and set throws
			// IndexOutOfBoundsException.
			int dsi = 0;
			Drawable dLayer = loadLayeredDrawable(context, name, secondaryName);
			if (dLayer != null) {
				ds.set(dsi++, dLayer);
			}

			dLayer = loadLayeredDrawable(context, name + "_p", secondaryName);
			if (dLayer != null) {
				ds.set(dsi++, dLayer);
			}

			dLayer = loadLayeredDrawable(context, name + "_d", secondaryName);
			if (dLayer != null) {
				ds.set(dsi, dLayer);
			}

			ImageButton btn = (ImageButton) ((Activity) context).findViewById(btnId);
			if (btn != null && ds.size() > 0) {
				btn.setImageDrawable(ds.get(0));
			}
		}
	}

	/**
	 * Stopping the spinner first leaves the wrapper holding only the button when the check below
	 * runs.
	 */
	public static void setButtonVisible(Activity activity, int btnId, boolean visible) {
		stopSpinner(activity, btnId);

		View btn = activity.findViewById(btnId);
		if (btn != null) {

			// The button is itself an ImageView, so a wrapper made by startSpinner matches here.
			// The wrapper is then hidden or shown along with the button and frees its layout space
			// when gone.
			ViewGroup parent = (ViewGroup) btn.getParent();
			if (parent instanceof RelativeLayout && parent.getChildCount() == 1
					&& parent.getChildAt(0) instanceof ImageView) {
				parent.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

			btn.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Only visible buttons get a spinner. A RelativeLayout parent with one child gets a new image
	 * at index 0. With two children, child 0 is reused if it is an ImageView. Any other child
	 * count starts nothing.
	 */
	public static void startSpinner(Activity activity, int btnId) {
		View btn = activity.findViewById(btnId);
		if (btn != null && btn.getVisibility() == View.VISIBLE) {
			ViewGroup parent = (ViewGroup) btn.getParent();

			ImageView ivSpin = null;

			// The new wrapper takes the button's old index and layout params, so siblings keep
			// their places. The spinner is added first so it draws beneath the button.
			if (!(parent instanceof RelativeLayout)) {
				ViewGroup.LayoutParams lp = btn.getLayoutParams();
				int idx = parent.indexOfChild(btn);

				RelativeLayout layout = new RelativeLayout(activity);

				parent.removeView(btn);

				ivSpin = new ImageView(activity);
				ivSpin.setScaleType(ImageView.ScaleType.CENTER);
				layout.addView(ivSpin);

				layout.addView(btn);

				parent.addView(layout, idx, lp);
			} else {
				if (parent.getChildCount() == 2) {
					View maybeSpin = parent.getChildAt(0);
					if (maybeSpin instanceof ImageView) {
						ivSpin = (ImageView) maybeSpin;
					}
				} else if (parent.getChildCount() == 1) {
					ivSpin = new ImageView(activity);
					parent.addView(ivSpin, 0);
				}
			}

			if (ivSpin != null) {
				ivSpin.setImageDrawable(ScreenAssets.getInstance(activity).getDrawable("btn_ani"));

				ivSpin.setVisibility(View.VISIBLE);

				// Makes one turn about the view centre every 3000 ms at constant speed, repeating
				// until stopSpinner clears it.
				RotateAnimation anim = new RotateAnimation(0.0f, 359.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setInterpolator(new LinearInterpolator());
				anim.setDuration(3000);
				anim.setRepeatCount(RotateAnimation.INFINITE);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				ivSpin.startAnimation(anim);

				List<Drawable> ds = drawables.get(btnId);
				if (ds != null && ds.size() > 1 && btn instanceof ImageButton) {
					((ImageButton) btn).setImageDrawable(ds.get(1));
				}
			}
		}
	}

	/**
	 * Any RelativeLayout parent with exactly two children whose first is an ImageView is treated
	 * as a spinner wrapper. The wrapper stays in place for a later startSpinner.
	 */
	public static void stopSpinner(Activity activity, int btnId) {
		View btn = activity.findViewById(btnId);
		if (btn != null) {
			ViewGroup parent = (ViewGroup) btn.getParent();
			if (parent instanceof RelativeLayout && parent.getChildCount() == 2) {
				View maybeSpin = parent.getChildAt(0);

				if (maybeSpin instanceof ImageView) {
					ImageView ivSpin = (ImageView) maybeSpin;
					ivSpin.clearAnimation();
					parent.removeView(ivSpin);
				}
			}

			// The normal image returns only for buttons bound with at least two images.
			List<Drawable> ds = drawables.get(btnId);
			if (ds != null && ds.size() > 1 && btn instanceof ImageButton) {
				((ImageButton) btn).setImageDrawable(ds.get(0));
			}
		}
	}

	private static class ButtonListener implements View.OnTouchListener, View.OnFocusChangeListener, View.OnClickListener {

		private View.OnClickListener clickListener;

		public ButtonListener(Activity activity) {
			if (activity instanceof View.OnClickListener) {
				clickListener = (View.OnClickListener) activity;
			}
		}

		/**
		 * For registered ImageButtons this consumes every touch event, even while the button is
		 * disabled. A click then happens only through performClick on an ACTION_UP over the button.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// An unbound id, or one with no images, reaches the return false below and keeps
			// default touch handling.
			String name = names.get(v.getId());
			List<Drawable> ds = drawables.get(v.getId());

			if (name != null && ds != null && ds.size() > 0
					&& v instanceof ImageButton) {
				ImageButton btn = (ImageButton) v;
				if (btn.isEnabled()) {
					// getAction is compared unmasked, so multi-touch pointer events match none of
					// these branches.
					if (MotionEvent.ACTION_DOWN == event.getAction()) {
						if (ds.size() > 1) {
							btn.setImageDrawable(ds.get(1));
						}
					} else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
						if (ds.size() > 1) {
							btn.setImageDrawable(ds.get(0));
						}

						// A cancelled press, or one released off the button, is no click.
						if (MotionEvent.ACTION_UP == event.getAction() && event.getX() >= 0 && event.getY() >= 0
								&& event.getX() < v.getWidth() && event.getY() < v.getHeight()) {
							// onClick tracks the tap when it forwards it to the activity.
							if (clickListener == null) {
								AnalyticsManager.getInstance().logEventWithParam("e_action", "d_action", name);
							}

							// performClick reaches onClick below, which logs and forwards only
							// when an activity listener exists.
							v.performClick();
						}
					}
				}
				return true;
			}

			return false;
		}

		@Override
		public void onClick(View v) {
			// Clicks from keys or accessibility also land here without onTouch. The image is reset
			// because no ACTION_UP swapped it back.
			if (clickListener != null) {
				String name = names.get(v.getId());
				List<Drawable> ds = drawables.get(v.getId());

				if (name != null && ds != null && ds.size() > 0
						&& v instanceof ImageButton) {
					ImageButton btn = (ImageButton) v;
					if (btn.isEnabled()) {
						btn.setImageDrawable(ds.get(0));

						AnalyticsManager.getInstance().logEventWithParam("e_action", "d_action", name);

						clickListener.onClick(v);
					}
				}
			}
		}

		/**
		 * Focus swaps images just as a press does, and only when at least two images were found.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			List<Drawable> ds = drawables.get(v.getId());

			if (ds != null && ds.size() > 0 && v instanceof ImageButton) {
				ImageButton btn = (ImageButton) v;
				if (hasFocus) {
					if (ds.size() > 1) {
						btn.setImageDrawable(ds.get(1));
					}
				} else {
					if (ds.size() > 1) {
						btn.setImageDrawable(ds.get(0));
					}
				}
			}
		}

	}

}
