/*
 * Stand-in for Google Mobile Ads' LoadAdError (not the real library).
 * An AdError raised while loading an ad; the stand-in's loads never fail.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
