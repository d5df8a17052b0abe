// Stand-in for the MoPub ad SDK's MoPubInterstitial (an ad service, discontinued), written from its callers in MyAds:
// no ad is ever served, so every load reports NETWORK_NO_FILL to the listener, isReady() stays false and show() has
// nothing to show.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public InterstitialAdListener mListener = null;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public void forceRefresh() {
        load();
    }

    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return isReady();
    }

    public void destroy() {
        mListener = null;
    }
}
