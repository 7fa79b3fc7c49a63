/*
 * Stand-in for Google Mobile Ads' AdView (not the real library).
 * A banner that never touches the network: it takes the full width it is given and the banner's
 * height (50dp for SMART_BANNER, limited by what the parent allows). loadAd() "loads" a
 * placeholder, reported to the listener through the main looper, after which the view draws a
 * solid grey fill with the word "Ad". A load that finishes while the view is paused is reported
 * when it resumes. A destroyed view loads and reports nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loaded;
    private boolean paused;
    private boolean loadPendingResume;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once");
        }
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        if (this.adSize != null) {
            throw new IllegalStateException("The ad size can only be set once");
        }
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adRequest == null) {
            throw new NullPointerException("adRequest");
        }
        if (adUnitId == null || adSize == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    loadPendingResume = true;
                } else {
                    finishLoad();
                }
            }
        });
    }

    private void finishLoad() {
        if (destroyed) {
            return;
        }
        loaded = true;
        invalidate();
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (loadPendingResume) {
            loadPendingResume = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finishLoad();
                }
            });
        }
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        loadPendingResume = false;
        adListener = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width;
        if (adSize == null || adSize.widthDp == AdSize.FULL_WIDTH) {
            width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? getResources().getDisplayMetrics().widthPixels
                    : MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = resolveSize(Math.round(adSize.widthDp * density), widthMeasureSpec);
        }
        int heightDp = adSize != null ? adSize.heightDp : 0;
        int height = resolveSize(Math.round(heightDp * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded) {
            return;
        }
        canvas.drawColor(Color.GRAY);
        textPaint.setTextSize(getHeight() * 0.5f);
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, baseline, textPaint);
    }
}
