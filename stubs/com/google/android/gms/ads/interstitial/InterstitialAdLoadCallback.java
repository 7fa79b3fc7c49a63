/*
 * Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (not the real library).
 * Told when InterstitialAd.load has an ad ready, or could not load one; does nothing unless
 * overridden.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
