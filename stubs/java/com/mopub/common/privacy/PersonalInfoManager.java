// Stand-in for the MoPub ad SDK's PersonalInfoManager (an ad service, discontinued), written from its callers in
// MyAds: no consent server is reachable, so no consent dialog is due and loading one fails.
package com.mopub.common.privacy;

import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;

public class PersonalInfoManager {
    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(final ConsentDialogListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onConsentDialogLoadFailed(MoPubErrorCode.NO_CONNECTION);
            }
        });
    }

    public boolean showConsentDialog() {
        return false;
    }
}
