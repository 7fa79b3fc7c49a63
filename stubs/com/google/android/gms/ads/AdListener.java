/*
 * Stand-in for Google Mobile Ads' AdListener (not the real library).
 * Told by an AdView when its ad has loaded; does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
