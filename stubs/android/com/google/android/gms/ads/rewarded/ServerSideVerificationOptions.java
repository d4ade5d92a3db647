// Stand-in for Google Mobile Ads' ServerSideVerificationOptions and its Builder
// (com.google.android.gms.ads.rewarded): the user id and custom data a rewarded ad would send
// with its server-side verification.
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {

    private final String userId;
    private final String customData;

    private ServerSideVerificationOptions(Builder builder) {
        this.userId = builder.userId;
        this.customData = builder.customData;
    }

    public static class Builder {

        private String userId = "";
        private String customData = "";

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(this);
        }
    }
}
