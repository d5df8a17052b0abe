// Stand-in for the MoPub ad SDK's MoPub entry point (an ad service, discontinued), written from its callers in MyAds:
// initialisation finishes on the main thread with nothing to set up; no ad server is contacted.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static PersonalInfoManager sPersonalInfoManager = null;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     final SdkInitializationListener listener) {
        if (sPersonalInfoManager == null)
            sPersonalInfoManager = new PersonalInfoManager();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onInitializationFinished();
            }
        });
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
