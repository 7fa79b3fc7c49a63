/*
 * Stand-in for Google Mobile Ads' InterstitialAd (not the real library).
 * No network and no real ad: load() hands a ready ad to the callback through the main looper.
 * show() has nothing to display, so the ad counts as shown and dismissed at once: the
 * FullScreenContentCallback hears onAdDismissedFullScreenContent through the main looper. An ad
 * shows only once; showing it again reports onAdFailedToShowFullScreenContent instead.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialAd {
    /** Error code of a show() on an ad that was already shown. */
    private static final int ERROR_ALREADY_SHOWN = 1;
    private static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
        if (context == null || adUnitId == null || adRequest == null || loadCallback == null) {
            throw new NullPointerException("context, adUnitId, adRequest and loadCallback are required");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity");
        }
        final boolean firstShow = !shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback == null) {
                    return;
                }
                if (firstShow) {
                    callback.onAdDismissedFullScreenContent();
                } else {
                    callback.onAdFailedToShowFullScreenContent(new AdError(ERROR_ALREADY_SHOWN,
                            "The interstitial ad for " + adUnitId + " was already shown", ERROR_DOMAIN));
                }
            }
        });
    }
}
