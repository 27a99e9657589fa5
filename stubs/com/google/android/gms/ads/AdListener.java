/*
 * Stand-in for the Google Mobile Ads SDK's AdListener (see AdView).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
