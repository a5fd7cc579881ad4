/*
 * Stand-in for the Google Mobile Ads request, which can't be had here: an empty request, built
 * by its Builder and handed to the AdView stand-in.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
