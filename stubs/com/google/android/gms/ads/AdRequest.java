/*
 * Stand-in for Google Mobile Ads' AdRequest (not the real library).
 * A request for an ad; it carries no options, since no ad is ever fetched.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
