/*
 * Holds one shared set of screen-dependent resources: the screen size, a size suffix picked from
 * it, cached per-bounds suffixes, a sound pool and a font. Drawables are looked up as a name plus
 * a suffix, falling back to the bare name. getDrawable uses the screen-wide suffix, while
 * resolveSuffix picks the largest suffix whose image fits given bounds. setScreenSize drops the
 * screen suffix and has ImageButtonHelper reload the button images.
 */
package by.fenrobex.rubies.generator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.Display;
import android.view.WindowManager;

import by.fenrobex.rubies.free.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Изображения, которые меняют размер в зависимости от соотношения сторон экрана на конкретном
 * устройстве. Найти наибольшее изображение, которое влезет в заданный прямоугольник.
 */
public class ScreenAssets {

    /**
     * Ordinals index soundIds, so the constructor loads one sample per constant.
     */
    public enum SoundEffect {
        BLOP, YAHOO, OOPS, CLANK, CLICK
    }

    private Rect screenRect;
    /**
     * Keys look like "bg_600_900". The bounds are part of the key, so a screen size change leaves
     * these entries valid.
     */
    private Map<String, String> resolvedSuffixes = new HashMap<String, String>();

    /**
     * Null until first use, and again after setScreenSize changes the size.
     */
    private String densitySuffix;
    private Context appContext;

    private static ScreenAssets instance;

    private SoundPool soundPool;
    private int[] soundIds;
    /**
     * Stays false until setSoundEnabled(true), so playSound is silent by default.
     */
    private boolean soundEnabled;

    private Typeface typeface;

    /**
     * Takes the default display size at creation; setScreenSize can replace it later.
     */
    private ScreenAssets(Context context) {
        this.appContext = context;

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();

        int w = disp.getWidth();
        int h = disp.getHeight();

        screenRect = new Rect(0, 0, w, h);

        // The pool plays at most one stream per effect at a time.
        soundPool = new SoundPool(SoundEffect.values().length, AudioManager.STREAM_MUSIC, 0);

        soundIds = new int[SoundEffect.values().length];
        soundIds[SoundEffect.BLOP.ordinal()] = soundPool.load(appContext, R.raw.fx_blop, 1);
        soundIds[SoundEffect.YAHOO.ordinal()] = soundPool.load(appContext, R.raw.fx_yahoo, 1);
        soundIds[SoundEffect.OOPS.ordinal()] = soundPool.load(appContext, R.raw.fx_oops, 1);
        soundIds[SoundEffect.CLANK.ordinal()] = soundPool.load(appContext, R.raw.fx_clank, 1);
        soundIds[SoundEffect.CLICK.ordinal()] = soundPool.load(appContext, R.raw.fx_click, 1);
    }

    /**
     * Steps down through _1440, _1080, _720, _480, _315 and _240. _240 or any other string gives
     * null, which ends the search in resolveSuffix.
     */
    public static String nextSmallerSuffix(String suffix) {
        String smaller = null;

        if ("_1440".equals(suffix)) {
            smaller = "_1080";
        } else if ("_1080".equals(suffix)) {
            smaller = "_720";
        } else if ("_720".equals(suffix)) {
            smaller = "_480";
        } else if ("_480".equals(suffix)) {
            smaller = "_315";
        } else if ("_315".equals(suffix)) {
            smaller = "_240";
        }

        return smaller;
    }

    /**
     * Both sides must reach a tier's limits. For example, 1080 x 1920 fails the first test because
     * 1080 is below 1440, so the second test gives "_1080". 800 x 1280 gives "_720".
     */
    private String getDensitySuffix() {
        if (densitySuffix == null) {

            final int w;
            final int h;

            if (screenRect != null) {
                w = screenRect.width();
                h = screenRect.height();
            } else {
                final WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                final Display disp = wm.getDefaultDisplay();
                w = disp.getWidth();
                h = disp.getHeight();
            }

            final int shortSide = Math.min(w, h);
            final int longSide = Math.max(w, h);

            if (shortSide >= 1440 && longSide >= 1920) {
                densitySuffix = "_1440";
            } else if (shortSide >= 1080 && longSide >= 1440) {
                densitySuffix = "_1080";
            } else if (shortSide >= 720 && longSide >= 960) {
                densitySuffix = "_720";
            } else if (shortSide >= 480 && longSide >= 640) {
                densitySuffix = "_480";
            } else if (shortSide >= 315 && longSide >= 420) {
                densitySuffix = "_315";
            } else {
                densitySuffix = "_240";
            }
        }

        return densitySuffix;
    }

    /**
     * The application context is kept, so the shared instance holds no activity.
     */
    public static ScreenAssets getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenAssets(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * The whole drawable is loaded just to read its intrinsic size.
     */
    private boolean drawableFits(String name, Rect boundsVertical, String suffix) {
        Drawable d = loadDrawable(name, suffix);
        // A size with no image, here or unsuffixed, does not fit, so smaller sizes are tried.
        return d != null && d.getIntrinsicWidth() <= boundsVertical.width()
                && d.getIntrinsicHeight() <= boundsVertical.height();
    }

    /**
     * Zero or negative sizes are ignored, and an unchanged size does nothing. The context goes on
     * to refreshDrawables, which casts it to Activity.
     */
    public static void setScreenSize(Context context, int w, int h) {
        if (w > 0 && h > 0) {
            ScreenAssets instance = getInstance(context);

            if (instance != null) {
                if (instance.screenRect != null) {
                    if (instance.screenRect.width() != w || instance.screenRect.height() != h) {
                        // left and top stay 0, so right and bottom equal the width and height.
                        instance.screenRect.right = w;
                        instance.screenRect.bottom = h;
                        instance.densitySuffix = null;
                        ImageButtonHelper.refreshDrawables(context);
                    }
                } else {
                    instance.screenRect = new Rect(0, 0, w, h);
                    instance.densitySuffix = null;
                    ImageButtonHelper.refreshDrawables(context);
                }
            }
        }
    }

    public void playSound(SoundEffect effect) {
        if (soundEnabled) {
            // Priority 1, no loop and rate 1 play each effect once at normal speed.
            soundPool.play(soundIds[effect.ordinal()], 100, 100, 1, 0, 1);
        }
    }

    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(appContext.getAssets(), "data/fonts/pusab.otf");
        }
        return typeface;
    }

    /**
     * Starts at "_1440" and steps down until an image fits; if even "_240" does not fit, "_240" is
     * returned anyway. For example, with a 720 x 1080 image at "_720", a 480 x 720 one at "_480",
     * and larger sizes too big, bounds of 600 x 900 reject "_720" and cache "_480".
     */
    public String resolveSuffix(String name, Rect boundsVertical) {
        String key = name + "_" + boundsVertical.width() + "_" + boundsVertical.height();
        String suffix = resolvedSuffixes.get(key);

        if (suffix == null) {
            suffix = "_1440";

            while (suffix != null && !drawableFits(name, boundsVertical, suffix)) {
                suffix = nextSmallerSuffix(suffix);
            }

            if (suffix == null) {
                suffix = "_240";
            }

            resolvedSuffixes.put(key, suffix);
        }

        return suffix;
    }

    public Drawable getDrawable(String name) {
        return loadDrawable(name, getDensitySuffix());
    }

    /**
     * getIdentifier returns 0 for an unknown name. The suffixed name is tried first, then the bare
     * name, and null comes back when neither exists.
     */
    public Drawable loadDrawable(String name, String suffix) {
        Resources resources = appContext.getResources();
        int resId = resources.getIdentifier(name + suffix, "drawable", appContext.getPackageName());

        if (resId == 0) {
            resId = resources.getIdentifier(name, "drawable", appContext.getPackageName());
        }

        if (resId != 0) {
            return resources.getDrawable(resId);
        } else {
            return null;
        }
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }
}
