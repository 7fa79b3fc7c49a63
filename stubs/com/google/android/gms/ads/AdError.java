/*
 * Stand-in for Google Mobile Ads' AdError (not the real library).
 * Why an ad could not be loaded or shown.
 */
package com.google.android.gms.ads;

public class AdError {
}
