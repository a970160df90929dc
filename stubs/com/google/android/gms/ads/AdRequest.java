// Stand-in for the Google Mobile Ads SDK's AdRequest (see MobileAds).
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        /**
         * The device id is ignored, unlike the SDK.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
