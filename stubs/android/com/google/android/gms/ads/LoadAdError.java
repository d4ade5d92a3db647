// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads): an AdError raised
// while loading, with the response it came from.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    private final ResponseInfo responseInfo;

    /**
     * The cause is dropped here; the SDK keeps it for getCause().
     */
    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
