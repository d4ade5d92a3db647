// Stand-in for Google Mobile Ads' MediaContent (com.google.android.gms.ads): the media a native
// ad hands to its MediaView.
package com.google.android.gms.ads;

public interface MediaContent {
}
