// Stand-in for Google Mobile Ads' ServerSideVerificationOptions and its Builder
// (com.google.android.gms.ads.rewarded): the user id and custom data a rewarded ad would send
// with its server-side verification; the stand-in ads verify nothing, so neither is kept.
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {

    private ServerSideVerificationOptions() {
    }

    public static class Builder {

        public Builder setUserId(String userId) {
            return this;
        }

        public Builder setCustomData(String customData) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions();
        }
    }
}
