// Stand-in for the MoPub ad SDK's SdkInitializationListener (an ad service, discontinued), written from its callers.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
