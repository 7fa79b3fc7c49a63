/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback (not the real library).
 * Told when a full-screen ad has been dismissed or could not be shown; does nothing unless
 * overridden.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
