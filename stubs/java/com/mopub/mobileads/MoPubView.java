// Stand-in for the MoPub ad SDK's MoPubView banner (an ad service, discontinued), written from its callers in MyAds
// and the dashboard layout: an empty view in which no banner is ever served, so every load reports NETWORK_NO_FILL to
// the listener.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public enum MoPubAdSize {
        MATCH_VIEW
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public BannerAdListener mListener = null;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(MoPubAdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public void forceRefresh() {
        loadAd();
    }

    public void destroy() {
        mListener = null;
    }
}
