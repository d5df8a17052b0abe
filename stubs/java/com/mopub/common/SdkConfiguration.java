// Stand-in for the MoPub ad SDK's SdkConfiguration (an ad service, discontinued), written from its callers in MyAds:
// no ad server is contacted, so the settings are not kept.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            return this;
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
