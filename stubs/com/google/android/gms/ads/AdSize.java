/*
 * Stand-in for Google Mobile Ads' AdSize (not the real library).
 * A banner's height in dp; SMART_BANNER spans the full width and is 50dp tall.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
