/*
 * Stand-in for Google Mobile Ads' LoadAdError (not the real library).
 * An AdError raised while loading an ad. The stand-in's loads never fail, so it is not raised by
 * the stand-in itself.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
