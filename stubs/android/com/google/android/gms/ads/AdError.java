// Stand-in for Google Mobile Ads' AdError (com.google.android.gms.ads): an error from the ad
// service stand-ins (a code, a message and the domain that raised it).
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
