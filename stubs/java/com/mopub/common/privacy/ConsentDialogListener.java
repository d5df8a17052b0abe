// Stand-in for the MoPub ad SDK's ConsentDialogListener (an ad service, discontinued), written from its callers.
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

public interface ConsentDialogListener {
    void onConsentDialogLoaded();

    void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode);
}
