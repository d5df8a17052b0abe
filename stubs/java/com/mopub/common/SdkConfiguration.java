// Stand-in for the MoPub ad SDK's SdkConfiguration (an ad service, discontinued), written from its callers in MyAds.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {
    public final String mAdUnitId;
    public final MoPubLog.LogLevel mLogLevel;
    public final boolean mLegitimateInterestAllowed;

    private SdkConfiguration(Builder builder) {
        mAdUnitId = builder.mAdUnitId;
        mLogLevel = builder.mLogLevel;
        mLegitimateInterestAllowed = builder.mLegitimateInterestAllowed;
    }

    public static class Builder {
        private final String mAdUnitId;
        private MoPubLog.LogLevel mLogLevel = null;
        private boolean mLegitimateInterestAllowed = false;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            mLegitimateInterestAllowed = allowed;
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
