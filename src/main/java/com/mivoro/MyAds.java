/*
 * Wraps the MoPub SDK so an activity can show either a banner or an interstitial, with one MyAds
 * instance normally driving one of them. The static factories build the instance, register it as
 * the MoPub listener and start SDK initialization. When the SDK reports that it is ready, the
 * callback loads whichever ad object is set, checking the banner first. For interstitials, a
 * remote JSON schedule is read on a background thread into m_strJSON and SharedPreferences, and
 * show() combines it with a call counter to decide whether to display the ad or only report it
 * closed. Ad events are passed on to the single AdListenerCallback.
 */
package com.mivoro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.jaldalor.cpuinformation.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAds implements MoPubInterstitial.InterstitialAdListener,MoPubView.BannerAdListener {
    public static String SHARED_NAME = "CPUInformation";
    public static String TAG = "MyAds-MoPub";
    /**
     * Counts calls to shouldShowInterstitial. It is reset only by initInterstitial, and the modulo
     * schedules read it before it is incremented.
     */
    public int mInterstitialCounter = 0;
    /**
     * The single receiver of relayed ad events. When null, the events are dropped and only logged.
     */
    public AdListenerCallback m_callback = null;
    public MoPubInterstitial moInterstitial = null;
    public MoPubView moPubView = null;
    public Activity m_activity = null;
    public boolean m_initialized = false;
    /**
     * Set to true by either load callback. Nothing shown here sets it back to false.
     */
    public boolean m_AdIsLoaded = false;
    /**
     * Shared between the download thread, which appends to it in readData, and the caller's
     * thread, which reads it in the show logic. Empty means no schedule is available.
     */
    public String m_strJSON = "";
    public URL m_url = null;

    // ---------------------------------------------------------------
    public interface AdListenerCallback {
        void onAdClosed();
        void onAdFailedToLoad(int errorCode, String errorString);
        void onAdLeftApplication();
        void onAdLoaded();
    }

    // ---------------------------------------------------------------
    public static void LOG(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Adds a full-width banner to parent and wires it to a new MyAds. Returns null in the pro
     * build, so callers must null-check. The listener shows or hides the banner's parent
     * container, which is the parent passed in.
     */
    public static MyAds createBannerAds(final RelativeLayout parent, Activity activity) {
        if (isProVersion())
            return null;

        final MoPubView adView = new MoPubView(activity);
        String adUnitId = activity.getResources().getString(MyAds.getAdStringID(false));

        adView.setAdSize(MoPubView.MoPubAdSize.MATCH_VIEW);
        adView.setAdUnitId(adUnitId);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(params);

        parent.addView(adView);

        MyAds myAds = new MyAds(activity);
        myAds.setAdListener(new AdListenerCallback() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode, String errorString) {
            }

            @Override
            public void onAdLeftApplication() {
                RelativeLayout parent = (RelativeLayout)adView.getParent();
                // Leaving the app hides the whole container. Only a later onAdLoaded makes it
                // visible again.
                parent.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                RelativeLayout parent = (RelativeLayout)adView.getParent();
                parent.setVisibility(View.VISIBLE);
            }
        });
        // Must come after setAdListener, because initialization may finish and load the ad, and
        // the load result is relayed to m_callback.
        myAds.initBanner(adView);

        return myAds;
    }

    /**
     * Returns null in the pro build. Otherwise it starts the config download and a delayed SDK
     * initialization.
     */
    public static MyAds createInterstitialAds(Activity activity) {
        if (isProVersion())
            return null;

        MyAds myAds = new MyAds(activity);
        myAds.initInterstitial();
        return myAds;
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must be called from a thread that
     * has one, such as the UI thread. If the SDK has already been initialized when the timer
     * fires, nothing happens.
     */
    private void delayedInitSDK(final boolean bInterstitial, int delayMillis) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                LOG("Inter LOAD Delayed " + m_initialized);
                if (!m_initialized)
                    initSDK(bInterstitial);
            }
        }, delayMillis);                             // milliseconds
    }

    /**
     * Picks the interstitial or banner ad-unit resource ID. The returned value is a resource ID,
     * not the ad-unit string itself.
     */
    public static Integer getAdStringID(boolean bInterstitial) {
        Integer bannerID = 0;
        return bInterstitial ? R.string.full_real : R.string.banner_real;
    }

    /**
     * Reads the cached schedule and clears the cache once it is older than one day. For example,
     * data_date 1000 with now 86,401,001 passes the cutoff of 86,401,000, so the cache is cleared.
     * A data_date of 0 means it was never stored.
     */
    private void getLocalJSON() {
        long nowMillis = System.currentTimeMillis();
        SharedPreferences pref = m_activity.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        String strJSON = pref.getString("data", "");
        long last_update_time = pref.getLong("data_date", 0);
        // At least 1 day (24 * 60 * 60 * 1000)
        if ((last_update_time == 0) || (nowMillis > (last_update_time + (24 * 60 * 60 * 1000)))){
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("data", "");
            editor.apply();
            strJSON = "";
        }
        m_strJSON = strJSON;

        m_strJSON = "";
    }

    /**
     * m_initialized becomes true only in the completion callback, so this guard stops repeat calls
     * only after the SDK has finished initializing.
     */
    private void initSDK(boolean bInterstitial) {
        LOG("initSDK :: INITIALIZED = " + m_initialized);
        if (m_initialized) return;

        LOG("initSDK :: Inter="+bInterstitial);
        String strAdID = getAdString(bInterstitial);

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(strAdID)
            .withLogLevel(MoPubLog.LogLevel.DEBUG)
            .withLegitimateInterestAllowed(false)
            .build();

        MoPub.initializeSdk(m_activity, sdkConfiguration, new SdkInitializationListener() {
             @Override
             public void onInitializationFinished() {
                 LOG("SDK initialized");
                 m_initialized = true;
                 // The consent check runs only after initialization, because
                 // getPersonalInformationManager is read from the initialized SDK.
                 showConsentDialog(m_activity);

                 // The banner takes priority: if both ad objects were set, only the banner is
                 // loaded.
                 if (moPubView != null) {
                     LOG("LOAD Banner.");
                     moPubView.setAdUnitId(strAdID);
                     moPubView.loadAd();
                 } else if (moInterstitial != null){
                     LOG("LOAD Interstitial");
                     moInterstitial.load();
                 }
             }
        });
    }

    /**
     * Always returns false, so every pro-version guard in this class falls through to the ad code.
     */
    public static boolean isProVersion() {
        return false;
    }

    private void loadJSONInBackground() {
        getLocalJSON();
        // getLocalJSON leaves m_strJSON empty, so execution always continues to the download.
        if (! m_strJSON.isEmpty()) return;

        try {
            m_url = new URL("http://ads-config.example/CPUInformation.json");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The network read runs off the calling thread, because Android forbids network I/O on the
        // main thread. Any exception is only printed, which leaves m_strJSON as it was.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    readData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Returns {useFallback, show}. The fallback pair {true, true} is returned when there is no
     * JSON, or when any key or number fails to parse.
     */
    private  boolean[] parseJSONOrUseDefault() {
        if (!m_strJSON.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            int m_dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

            try {
                JSONObject Default;
                JSONObject MON, TUE, WED, THU, FRI, SAT, SUN;
                JSONObject root = new JSONObject(m_strJSON);
                root = root.getJSONObject("CPUInformation");
                Default = root.getJSONObject("Default");
                MON = Default.getJSONObject("mon");
                TUE = Default.getJSONObject("tue");
                WED = Default.getJSONObject("wed");
                THU = Default.getJSONObject("thu");
                FRI = Default.getJSONObject("fri");
                SAT = Default.getJSONObject("sat");
                SUN = Default.getJSONObject("sun");

                // Monday is the initial value, so any day not matched below, including Monday,
                // uses the mon entry.
                JSONObject today = MON;
                switch (m_dayOfWeek) {
                    case Calendar.TUESDAY:
                        today = TUE;
                        break;
                    case Calendar.WEDNESDAY:
                        today = WED;
                        break;
                    case Calendar.THURSDAY:
                        today = THU;
                        break;
                    case Calendar.FRIDAY:
                        today = FRI;
                        break;
                    case Calendar.SATURDAY:
                        today = SAT;
                        break;
                    case Calendar.SUNDAY:
                        today = SUN;
                        break;
                }
                try {
                    String show     = today.getString("show");
                    String show_count= today.getString("show_count");
                    boolean flag = Boolean.parseBoolean(show);
                    if (!flag) {
                        // "show" set to false disables the interstitial for the whole day,
                        // whatever the counter is.
                        return new boolean[]{false, false};
                    }
                    Integer count = Integer.parseInt(show_count);
                    if (count > 0) {
                        // Shows on every count-th call. With count 3, counter values 2, 5, 8 give
                        // true. A count of zero or less leaves flag true, so the ad shows on every
                        // call.
                        flag = (mInterstitialCounter  % count) == count - 1;
                    }
                    return new boolean[]{false, flag};
                } catch (JSONException e) {
                } catch (NumberFormatException e) {
                }
            } catch (JSONException e) {
            }
        }
        return new boolean[] {true, true};
    }

    /**
     * Replaces m_strJSON with the concatenated response lines, dropping the line breaks. The
     * result is cached with a timestamp only when the whole read succeeds.
     */
    private void readData() {
        m_strJSON = "";
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(m_url.openStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null)
                m_strJSON += inputLine;

            in.close();

            // read data was success
            long nowMillis = System.currentTimeMillis();
            SharedPreferences pref = m_activity.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("data", m_strJSON);
            editor.putLong("data_date", nowMillis);
            editor.apply();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether this call may display the interstitial, and advances the counter on every
     * call whatever the result.
     */
    private boolean shouldShowInterstitial() {
        if (isProVersion())
            return false;

        Calendar cal1 = Calendar.getInstance();
        int m_dayOfWeek = cal1.get(Calendar.DAY_OF_WEEK);
        boolean bAlwaysShow = true;

        boolean[] parsed = parseJSONOrUseDefault();
        boolean use_json = parsed[0];
        boolean flag = parsed[1];

        // The built-in weekly schedule applies only when there is no JSON at all. If JSON exists
        // but failed to parse, bAlwaysShow stays true.
        if (use_json) {
            if (m_strJSON.isEmpty()) {
                switch (m_dayOfWeek) {
                    case Calendar.MONDAY:
                    case Calendar.TUESDAY:
                        // Shows on every second call: counter values 1, 3, 5 give true. Friday
                        // through Sunday fall outside this switch and always show.
                        bAlwaysShow = (mInterstitialCounter  % 2) == 1;
                        break;
                    case Calendar.WEDNESDAY:
                    case Calendar.THURSDAY:
                        // Shows on every third call: counter values 2, 5, 8 give true.
                        bAlwaysShow = (mInterstitialCounter  % 3) == 2;
                        break;
                }
            }
        }
        else {
            bAlwaysShow = flag;
        }

        mInterstitialCounter += 1;

        return bAlwaysShow;
    }

    /**
     * Loads the consent dialog asynchronously and shows it only once it has loaded. A failure to
     * load is only logged.
     */
    public static void showConsentDialog(Activity activity) {
        final PersonalInfoManager mPersonalInfoManager = MoPub.getPersonalInformationManager();
        if (mPersonalInfoManager == null) {
            LOG("PersonalInfoManager returned NULL.");
            return;
        }
        if (mPersonalInfoManager.shouldShowConsentDialog()) {
            LOG("mPersonalInfoManager.shouldShowConsentDialog is TUE. Loading ConsentDialog");
            mPersonalInfoManager.loadConsentDialog(new ConsentDialogListener() {
                @Override
                public void onConsentDialogLoaded() {
                    if (mPersonalInfoManager != null) {
                        mPersonalInfoManager.showConsentDialog();
                    }
                }

                @Override
                public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                    MoPubLog.i("Consent dialog failed to load.");
                }
            });
        } else {
            LOG("mPersonalInfoManager.shouldShowConsentDialog is FALSE");
        }
    }

    private void showInterstitial() {
        if (moInterstitial == null || !moInterstitial.isReady())
            LOG("Interstitial NOT READY !");
        // shouldShowInterstitial is evaluated first, so the counter advances even when the ad is
        // not ready.
        if (shouldShowInterstitial() && moInterstitial.isReady()) {
            moInterstitial.show();
        } else {
            // call callback here
            if (m_callback != null) {
                // Reporting the ad as closed when nothing is shown lets the caller continue
                // exactly as if the user had dismissed it.
                m_callback.onAdClosed();
            }
        }
    }

    // ---------------------------------------------------------------
    public MyAds(Activity activity) {
        m_activity = activity;
    }

    /**
     * Releases whichever ad objects exist. After this call, the instance should not be shown or
     * reloaded.
     */
    public void destroy() {
        if (moInterstitial != null) moInterstitial.destroy();
        if (moPubView != null) moPubView.destroy();
    }

    public String getAdString(Integer bannerId) {
        return m_activity.getResources().getString(bannerId);
    }

    public String getAdString(boolean bInterstitial) {
        return getAdString(MyAds.getAdStringID(bInterstitial));
    }

    public void initBanner(MoPubView adView) {
        moPubView = adView;
        moPubView.setBannerAdListener(this);
        initSDK(false);
    }

    public void initBanner(Integer viewID) {
        // The view is looked up before the pro check, so moPubView is set even when no listener or
        // SDK setup follows.
        moPubView = m_activity.findViewById(viewID);
        if (isProVersion())
            return;

        moPubView.setBannerAdListener(this);
        initSDK(false);
    }

    public void initInterstitial() {
        // Starts a fresh schedule for this instance, so the first show call uses counter 0.
        mInterstitialCounter = 0;
        String interID = getAdString(true);
        LOG("InterID = " + interID);
        // The interstitial is created before the pro check, so isReady and show still see a
        // non-null object in the pro build.
        moInterstitial = new MoPubInterstitial(m_activity, interID);

        if (isProVersion())
            return;

        moInterstitial.setInterstitialAdListener(this);
        loadJSONInBackground();

        // --- init the SDK ---
        delayedInitSDK(true, 1200);
    }

    public boolean isLoaded() {
        return m_AdIsLoaded;
    }

    public boolean isReady() {
        // Interstitial readiness comes from MoPub. A banner counts as ready as soon as its view is
        // set, and an instance with neither ad object returns false.
        return moInterstitial != null ? moInterstitial.isReady() : moPubView != null;
    }

    /**
     * Loads directly without checking m_initialized. The SDK callback in initSDK performs the same
     * load once initialization has finished.
     */
    public void load() {
        if (moPubView != null) {
            LOG("LOAD Banner.");
            moPubView.loadAd();
        } else if (moInterstitial != null){
            LOG("LOAD Interstitial");
            moInterstitial.load();
        }
    }

    // MoPub Ads Listener
    @Override
    public void onBannerLoaded(@NonNull MoPubView moPubView) {
        m_AdIsLoaded = true;
        if (m_callback != null) {
            m_callback.onAdLoaded();
        }
    }

    @Override
    public void onBannerFailed(@NonNull MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        LOG("Banner failed " + moPubErrorCode.getIntCode() + " : " + moPubErrorCode.toString());

        if (m_callback != null) {
            m_callback.onAdFailedToLoad(moPubErrorCode.getIntCode(),
                    moPubErrorCode.toString());
        }
    }

    @Override
    public void onBannerClicked(@NonNull MoPubView moPubView) {
    }

    @Override
    public void onBannerExpanded(@NonNull MoPubView moPubView) {
    }

    @Override
    public void onBannerCollapsed(@NonNull MoPubView moPubView) {
    }

    @Override
    public void onInterstitialLoaded(@NonNull MoPubInterstitial moPubInterstitial) {
        LOG("Inter Loaded " + m_callback);
        m_AdIsLoaded = true;
        if (m_callback != null) {
            m_callback.onAdLoaded();
        }
    }

    @Override
    public void onInterstitialFailed(@NonNull MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
        LOG("Inter failed " + moPubErrorCode.getIntCode() + " : " + moPubErrorCode.toString());

        if (m_callback != null) {
            m_callback.onAdFailedToLoad(moPubErrorCode.getIntCode(),
                    moPubErrorCode.toString());
        }
    }

    @Override
    public void onInterstitialShown(@NonNull MoPubInterstitial moPubInterstitial) {
        LOG("Inter SHOWN");
    }

    @Override
    public void onInterstitialClicked(@NonNull MoPubInterstitial moPubInterstitial) {
        LOG("Inter Clicked");
    }

    @Override
    public void onInterstitialDismissed(@NonNull MoPubInterstitial moPubInterstitial) {
        LOG("Inter Dismissed");
        if (m_callback != null) {
            m_callback.onAdClosed();
        }
    }

    /**
     * pause, resume and stop pass the host activity's lifecycle events through to MoPub.
     */
    public void pause() {
        MoPub.onPause(m_activity);
    }

    /**
     * The interstitial takes priority, and for it a refresh is requested instead of a plain load.
     */
    public void reloadAds() {
        if (isProVersion())
            return;

        if (moInterstitial != null)
            moInterstitial.forceRefresh();
        else if (moPubView != null)
            moPubView.forceRefresh();
    }

    public void resume() {
        MoPub.onResume(m_activity);
    }

    // ---------------------------------------------------------------
    public void setAdListener(AdListenerCallback callback){
        m_callback = callback;
    }

    public void SetShowDelay(int seconds) {
    }



    /**
     * For an interstitial, this defers to the schedule in showInterstitial. For a banner, show
     * only forces a refresh of the already visible view.
     */
    public void show() {
        LOG(moInterstitial == null ? "moInter = NULL" : !moInterstitial.isReady() ? "NOT READY !!!" : "Ready");
        if (isProVersion())
            return;

        // Interstitial
        if (moInterstitial != null) {
            showInterstitial();
        } else if (moPubView != null) { // Banner
            moPubView.forceRefresh();
        }
    }

    public void stop() {
        MoPub.onStop(m_activity);
    }
}
