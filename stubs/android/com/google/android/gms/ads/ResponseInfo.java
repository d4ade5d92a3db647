// Stand-in for Google Mobile Ads' ResponseInfo (com.google.android.gms.ads): what a LoadAdError
// tells of the response; the stand-in service has no network, so it only names itself.
package com.google.android.gms.ads;

public class ResponseInfo {

    private final String responseId;

    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    @Override
    public String toString() {
        return "ResponseInfo{responseId=" + responseId + "}";
    }
}
