/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (see AdView): it never loads, so
 * isLoaded() is always false and the screens take their own way out.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // No ad service: the unit is never asked for.
    }

    public void loadAd(AdRequest request) {
        // No ad service: nothing loads.
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Never loaded, so there is nothing to show.
    }

    public void setAdListener(AdListener adListener) {
        // Never loaded, so the ad never closes.
    }
}
