// Stand-in for Google Mobile Ads' banner AdView (com.google.android.gms.ads): a plain View. The
// ad service stand-in has no banners to serve, so it stays empty whatever is loaded; the app shows
// or hides it itself.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing here; the SDK fetches and shows a banner.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
