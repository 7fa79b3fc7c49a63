/*
 * Stand-in for Google Mobile Ads' AdSize (not the real library).
 * A banner size in dp; SMART_BANNER spans the full width and is 50dp tall.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** Width value meaning "as wide as the space the banner gets". */
    static final int FULL_WIDTH = -1;

    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    @Override
    public String toString() {
        return (widthDp == FULL_WIDTH ? "FULL_WIDTH" : widthDp + "dp") + "x" + heightDp + "dp";
    }
}
