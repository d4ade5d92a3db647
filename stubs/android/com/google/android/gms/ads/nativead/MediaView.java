// Stand-in for Google Mobile Ads' MediaView (com.google.android.gms.ads.nativead): a FrameLayout
// where the media content of a native ad would show (the stand-in ads have none to draw).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws nothing here, unlike the SDK, which shows the media.
     */
    public void setMediaContent(MediaContent mediaContent) {
    }
}
