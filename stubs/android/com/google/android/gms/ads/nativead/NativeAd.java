// Stand-in for Google Mobile Ads' NativeAd (com.google.android.gms.ads.nativead): an ad made by
// the AdLoader stand-in with plain stand-in texts, a plain icon and empty media content.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {

    private Image icon;
    private MediaContent mediaContent;

    public NativeAd() {
        Drawable drawable = new ColorDrawable(Color.GRAY);
        this.icon = new Image() {
            @Override
            public Drawable getDrawable() {
                return drawable;
            }
        };
        this.mediaContent = new MediaContent() {
        };
    }

    /**
     * This getter and the other text getters return fixed texts, and getIcon a plain gray icon,
     * where the SDK returns the served ad's own assets.
     */
    public String getHeadline() {
        return "Stand-in ad";
    }

    public String getBody() {
        return "An ad from the ad service stand-in.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "Stand-in advertiser";
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void destroy() {
        icon = null;
        mediaContent = null;
    }

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {

        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
