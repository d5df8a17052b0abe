// Stand-in for the MoPub ad SDK's MoPubErrorCode (an ad service, discontinued), written from its callers.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL(3, "No ads found."),
    NO_CONNECTION(6, "No internet connection detected.");

    private final int mIntCode;
    private final String mMessage;

    MoPubErrorCode(int intCode, String message) {
        mIntCode = intCode;
        mMessage = message;
    }

    public int getIntCode() {
        return mIntCode;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
