// Stand-in for Google Mobile Ads' InitializationStatus (com.google.android.gms.ads.initialization):
// the app only receives it, so it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
