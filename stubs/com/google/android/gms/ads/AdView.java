/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: a banner view
 * that never loads an ad, and so stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // No ad service: nothing loads.
    }
}
