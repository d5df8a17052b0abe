/*
 * Runs the full-screen 3D dashboard. It builds a Dashboard3DScene on a ModelSurfaceView, puts a
 * sensor-driven parallax background behind it, and sends context-menu picks to info screens,
 * settings, sharing or the 2D screen. SharedPreferences is the shared store for the language,
 * display settings, one-time permission flags and the time of the last share prompt; onResume
 * reads the settings back into the scene and registers the sensors, and onPause unregisters them.
 * In non-pro builds an interstitial ad is shown when an info screen returns (request codes
 * 1000–1009) and on back; the flags mGoingToAd and mIsClosing tell the ad-close callback and
 * onPause what to do. A share prompt appears when the interval set by Remote Config has passed
 * since the stored timestamp.
 */
package com.jaldalor.cpuinformation.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.SettingsUtil;
import com.jaldalor.cpuinformation.utils.Utils;
import com.jaldalor.cpuinformation.utils.Values;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mivoro.MyAds;
import com.mivoro.SettingsDialog;
import com.mivoro.ShareMeDialog;
import com.mivoro.SoundPoolManager;
import com.mivoro.opengl.ModelSurfaceView;
import com.mivoro.widgets.ContextMenu3D;
import com.schibsted.spain.parallaxlayerlayout.ParallaxLayerLayout;
import com.schibsted.spain.parallaxlayerlayout.SensorTranslationUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives accelerometer and rotation-vector events and passes them on to the 3D scene.
 */
public class Dashboard3DActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Request code for the audio picker started by selectMusic; the result is handled in
     * onActivityResult.
     */
    public final static int REQ_MUSIC_FILE = 1050;
    /**
     * Request code for the ACTION_PICK_ACTIVITY share chooser; its result holds the intent the
     * user picked.
     */
    public final static int REQ_INVITE_FRIENDS = 1051;
    /**
     * The permission request codes below are kept apart so that onRequestPermissionsResult knows
     * which screen or action to retry once access is granted.
     */
    public final static int REQ_PHONE_ACCESS = 122334;
    public final static int REQ_CAMERA_ACCESS = 122335;
    public final static int REQ_DEVICE_ACCESS = 122336;
    public final static int REQ_LOCATION_ACCESS = 122337;
    public final static int REQ_RECORD_ACCESS = 122338;

    /**
     * Remote Config key whose value is in hours; getFirebaseExperiment multiplies it by 3600 to
     * get ASK_FOR_INVITES_AFTER in seconds.
     */
    public final static String SHARE_FREQ_CONFIG_KEY = "share_popup_freq_in_hours";
    // seconds between share prompts
    public static int ASK_FOR_INVITES_AFTER = 103680;

    /**
     * Default preferences, opened in onCreate; every later read and write in this class goes
     * through this instance.
     */
    public SharedPreferences mSharedPreferences = null;
    public SensorTranslationUpdater mSensorTranslationUpdater = null;

    /**
     * Created in onCreate and attached to gLView; the lifecycle callbacks use it without a null
     * check, so it must exist before onStart runs.
     */
    public Dashboard3DScene mScene = null;

    /**
     * True when the move button has been toggled to its "up" state; it picks which end of each
     * mMenuButtonPos pair the animation starts from and ends at.
     */
    public boolean mMenuIsUp = false;
    /**
     * Set when back is pressed while an interstitial is loaded, so that onAdClosed finishes the
     * activity once the ad is dismissed; onResume clears it.
     */
    public boolean mIsClosing = false;
    public SettingsDialog mSettingsDialog = null;

    public FusedLocationProviderClient mLocationClient = null;
    /**
     * Fallback coordinates that getLat and getLon return until getLocation receives a last known
     * location.
     */
    public double mLat = 38.9072;
    public double mLon = 77.0369;

    public ModelSurfaceView gLView;

    public MyAds mAds = null;
    public MyAds mInterstitialAds = null;
    /**
     * True while an interstitial is being shown after an info screen returns; onPause skips the
     * scene fade-out in that case, and onAdClosed clears it.
     */
    public boolean mGoingToAd = false;

    /**
     * Tint used for the menu buttons and passed to the scene; applySettings overwrites it from the
     * "main_color" preference.
     */
    public int mCurrentColor = 0xffa2c439;
    public boolean mEnableAudio = true;
    public String mBackgroundMusic = "";
    public boolean mEnableVRing = false;

    public SensorManager mSensorManager;

    public FirebaseAnalytics mFirebaseAnalytics = null;
    public FirebaseRemoteConfig mFirebaseRemoteConfig = null;

    public Sensor mAccelerometer;
    public Sensor mGyroscope;

    public ShareMeDialog mShareMe;

    /**
     * Screen height in pixels from the display metrics; animateButtons uses it to work out the
     * slide positions.
     */
    public int mHeight = 0;

    /**
     * Buttons that slide with the move button; each index i owns the pair mMenuButtonPos[2i] and
     * mMenuButtonPos[2i+1].
     */
    public final int[] mMenuItems = {R.id.iv_menu, R.id.iv_setup};
    /**
     * Bottom-margin pairs per menu item, computed once on the first animateButtons call and reused
     * after that.
     */
    public int[] mMenuButtonPos = null;
    /**
     * Tick counter for the slide animation, from 0 up to 20 ticks of 50 ms each.
     */
    public int mMenuButtonAnimationStep = 0;
    public Timer myTimer;

    /**
     * Accuracy changes are ignored; only onSensorChanged forwards sensor data.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do something here if sensor accuracy changes.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes each returning result by the request code it was started with.
        switch (requestCode) {
            case REQ_INVITE_FRIENDS:
                if (resultCode == RESULT_OK) {
                    userSelectedShareProgram(data);
                }
                break;

            case REQ_MUSIC_FILE:
                // A cancelled pick gives null; if the scene's setBackgroundMusic returns true, the
                // settings dialog also receives null instead of the URI.
                Uri music = (resultCode == RESULT_OK)?data.getData():null;
                if(mScene.setBackgroundMusic(music))
                    music = null;
                if(mSettingsDialog != null)   // Call once settings dialog created
                    mSettingsDialog.musicSelected(music);
                break;

            // Codes 1000–1009 are the ones switchTo uses for the info screens, so returning from
            // any of them shows the interstitial.
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
            case 1009:
                // show Interstitial ad
                mGoingToAd = true;
                mInterstitialAds.show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In pro builds, back restarts SplashActivity on top of the stack with the "EXIT" extra
        // and finishes this screen, with no ad.
        if(MyAds.isProVersion()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            startActivity(intent);
            finish();
            return;
        }

        // If an ad is ready it is shown first and mIsClosing defers the finish to onAdClosed;
        // otherwise the activity finishes and moves its task to the background at once, ignoring a
        // NullPointerException from that call.
        if (mInterstitialAds.isLoaded()) {
            mInterstitialAds.show();
            mIsClosing = true;
        }
        else {
            finish();
            try {
                moveTaskToBack(true);
            } catch (NullPointerException ex) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window changes come before setContentView, because Android rejects
        // requestWindowFeature once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setup the language based on stored settings
        String language = Locale.getDefault().getLanguage();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored language choice overrides the device locale, and it is applied before the
        // layout is inflated.
        language = mSharedPreferences.getString(Values.LANGUAGE, language);
        SettingsUtil.setLanguage(this, language);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // firebase remote config
        getFirebaseExperiment();

        setContentView(R.layout.activity_dashboard3d2);

        gLView = (ModelSurfaceView) findViewById(R.id.activityGLView);
        gLView.setActivity(this);

        mAds = new MyAds(this);
        mAds.initBanner(R.id.adView);

        mInterstitialAds = new MyAds(this);
        mInterstitialAds.initInterstitial();
        // Passes 100 to the wrapper's show delay.
        mInterstitialAds.SetShowDelay(100);
        mInterstitialAds.setAdListener(new MyAds.AdListenerCallback() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorId, String error) {
            }

            @Override
            public void onAdClosed() {
                // Runs after any interstitial closes; it only finishes the activity when the ad
                // was shown from onBackPressed.
                if (mIsClosing) {
                    finish();
                    try {
                        moveTaskToBack(true);
                    } catch (NullPointerException ex) {
                    }
                }
                mGoingToAd = false;
            }

            @Override
            public void onAdLeftApplication() {
            }

        });

        // The scene needs the GL view at construction and must be initialised before it is
        // attached with setScene.
        mScene = new Dashboard3DScene(gLView);
        mScene.init();
        gLView.setScene(mScene);
        // A zero-alpha clear colour together with the surface placed on top of the window lets the
        // parallax layout behind show through the 3D layer.
        gLView.setBackgroundColor(new float[] {0,0,0,0});
        gLView.setZOrderOnTop(true);    // necessary

        ParallaxLayerLayout layout = (ParallaxLayerLayout)findViewById(R.id.parallax);
        // The updater moves the parallax layers from device motion; it is registered and
        // unregistered in onResume and onPause.
        mSensorTranslationUpdater = new SensorTranslationUpdater(this);
        layout.setTranslationUpdater(mSensorTranslationUpdater);

        // Get an instance of the SensorManager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // get a handle to the default accelerometer and rotation vector sensor
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // getDefaultSensor returns null on devices without that sensor.
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mHeight = metrics.heightPixels;

        // adjust main background image
        ImageView main = findViewById(R.id.mainBackground);
        ParallaxLayerLayout.LayoutParams params = (ParallaxLayerLayout.LayoutParams)main.getLayoutParams();
        // With these numbers the background extends 50 px past the left edge, 250 px past the
        // right, and 100 px past the top and bottom, giving the parallax shift room to move it.
        params.height = metrics.heightPixels + 200;
        params.width = metrics.widthPixels + 300;
        params.leftMargin = -50;
        params.topMargin  = -100;
        main.setLayoutParams(params);

        // android green
        int color = Utils.toColor(0.63671875F, 0.76953125F, 0.22265625F, 1f);

        ImageView iv = (ImageView) findViewById(R.id.iv_menu);
        iv.bringToFront();
        iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.clickSound(v);
                final ImageView view = (ImageView) findViewById(R.id.iv_menu);
                final ContextMenu3D menu = mScene.getContextMenu();
                // The arrow image is chosen from the state before the toggle: move_left when the
                // menu is showing and about to hide, move_right otherwise.
                boolean show = menu.isShowing();
                view.setImageResource((show==true)?R.drawable.move_left:R.drawable.move_right);
                // When the CPU graph is up, it is hidden first and the menu opens 2 seconds later,
                // so the two never animate at the same time.
                if(!show && mScene.getCPUGraph().isGraphShowing()) {
                    mScene.getCPUGraph().hideGraph();
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            menu.showMenu(true);
                        }
                    }, 2000);   // give CPU Graph 2 seconds to finish
                }
                else
                    menu.showMenu(!show);
            }
        });

        iv = (ImageView) findViewById(R.id.iv_setup);
        iv.bringToFront();
        iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.clickSound(v);
                // show settings dialog
                if(mSettingsDialog == null)
                    mSettingsDialog = new SettingsDialog();
                mSettingsDialog.launch(Dashboard3DActivity.this);
            }
        });

        iv = (ImageView) findViewById(R.id.iv_move_updown);
        iv.bringToFront();
        iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the up state first; show is then its opposite, so the battery view and
                // the buttons appear when the menu goes down.
                mMenuIsUp = !mMenuIsUp;

                ImageView view = (ImageView)v;
                boolean show = true;
                if(mMenuIsUp) {
                    view.setImageResource(R.drawable.move_down);
                    show = false;
                }
                else
                    view.setImageResource(R.drawable.move_up);

                Utils.clickSound(v);

                // An open context menu is closed first, and the battery and buttons follow after a
                // 2-second delay; otherwise they are updated at once.
                if(show && mScene.getContextMenu().isShowing()) {
                    mScene.getContextMenu().showMenu(false);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showHideBattery(true);
                            animateButtons(true);
                        }
                    }, 2000);   // give Context menu 2 seconds to finish
                }
                else {
                    showHideBattery(show);
                    animateButtons(show);
                }
            }
        });

        // let's get location
        mLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // check permission for location
        boolean hasPermission = true;
        // Runtime permission checks only apply from Android 6.0; on older versions hasPermission
        // stays true and getLocation checks permission again itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Location is requested at most once: "ask_for_location" is cleared right after the
            // first request, and a later grant arrives through onRequestPermissionsResult.
            if( mSharedPreferences.getBoolean("ask_for_location", true)) {
                boolean permission = ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);

                if (!permission) {
                    String[] perm = new String[1];
                    perm[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
                    requestPermissions(perm, REQ_LOCATION_ACCESS);

                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("ask_for_location", false);
                    editor.apply();
                    hasPermission = false;  // don't have permission, yet
                }
                else
                    hasPermission = true;
            } else hasPermission = ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);   // asked before: granted since or not

            if(hasPermission && mSharedPreferences.getBoolean("ask_for_record_audio", true)) hasPermission = true;
            else hasPermission = false;
        }
        // getLocation rechecks the permission, so calling it here cannot read a location without
        // access.
        if(hasPermission)
            getLocation();

        // This overrides the value getFirebaseExperiment just set, and the fetch callback leaves
        // it alone in pro builds.
        if(MyAds.isProVersion())
            ASK_FOR_INVITES_AFTER = 276480;    // ask less often in the pro version

        // time to share
        timeToShare();
    }

    @Override
    public void onDestroy() {

        // The scene is torn down before the ad views, and super.onDestroy runs last.
        mScene.onDestroy();

        mInterstitialAds.destroy();

        mAds.destroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Sensor listeners are removed on pause so no events reach the scene while it is not
        // visible.
        mSensorTranslationUpdater.unregisterSensorManager();
        mSensorManager.unregisterListener(this);

        // The scene fades out unless the pause was caused by the interstitial, so the 3D view is
        // not faded just for an ad.
        if(!mGoingToAd)
            mScene.fadeOut();

        mScene.onPause();
        Utils.freePlayer();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On a grant, each case retries the action that asked for the permission; switchTo checks
        // again and this time goes on. An empty grantResults, as from a cancelled request, counts
        // as denied.
        switch (requestCode){
            case REQ_CAMERA_ACCESS:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)    // CAMERA_INFO
                    switchTo(R.drawable.camera_info);
                break;

            case REQ_PHONE_ACCESS:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)    // NETWORK_INFO
                    switchTo(R.drawable.network_info);
                break;

            case REQ_DEVICE_ACCESS:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)    // DEVICE_INFO
                    switchTo(R.drawable.device_info);
                break;

            case REQ_LOCATION_ACCESS:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)     // LOCATION
                    getLocation();
                break;

            case REQ_RECORD_ACCESS:
                // The audio answer goes back to the scene whether granted or not, since
                // requestAudioPermissions returned false while the request was pending.
                mScene.responseFromAudioRequest( (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) );
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sound pool is rebuilt on each resume, and preferences are reapplied in case the
        // settings dialog or another screen changed them.
        initSoundPool();
        applySettings();
        mScene.onResume();
        mIsClosing = false;
        mSensorTranslationUpdater.registerSensorManager();
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);

        // A share dialog left open across a pause has its in-progress state reset when the user
        // comes back.
        if(mShareMe != null)
            mShareMe.resetWorkInProgress();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        ModelSurfaceView view = gLView;
        // Events from both registered sensors reach the scene attached to the GL view.
        Dashboard3DScene scene = (Dashboard3DScene) view.getScene();
        scene.sensorChanged(sensorEvent);
    }

    /**
     * Copies the launcher icon asset, "icon.png" or "icon_pro.png" in pro builds, through Utils so
     * that a shared message can attach an image.
     */
    private void copyToExternalStorage(File file) {
        String name = "icon";
        if(MyAds.isProVersion())
            name += "_pro";
        name += ".png";
        Utils.copyFromAssetsToExternal(this, name);
    }

    /**
     * Sets up Remote Config and derives the share-prompt interval from it. The first value comes
     * from the XML defaults or from values activated earlier, and a successful fetch updates it
     * and checks the prompt again.
     */
    private void getFirebaseExperiment() {
        // Initializing variable for the Firebase Remote Config.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        mFirebaseRemoteConfig.getLong(SHARE_FREQ_CONFIG_KEY);

        // Creating an Firebase Remote Config settings
        // variable and calling Firebase Remote Config settings.
        FirebaseRemoteConfigSettings remoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build();

        // Setting the Remote Config settings to the
        // Firebase Remote Config Settings variable
        mFirebaseRemoteConfig.setConfigSettings(remoteConfigSettings);

        // setting the default values for variables in the Firebase Remote Config
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // hours converted to seconds
        ASK_FOR_INVITES_AFTER =  (int)(3600 * mFirebaseRemoteConfig.getLong(SHARE_FREQ_CONFIG_KEY));

        Log.d("ASK_FOR_INFITES", "First invite freq = "+ ASK_FOR_INVITES_AFTER);

        // Fetched values are cached for 3600 seconds, and 0 is used only when developer mode is
        // on.
        long cahceExpiration = 3600;
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings()
                .isDeveloperModeEnabled()) {
            cahceExpiration = 0;
        }

        //fetching the values from the Firebase Remote Config.
        mFirebaseRemoteConfig.fetch(cahceExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                       // A failed fetch keeps the earlier interval and skips the second prompt
                       // check.
                       if(task.isSuccessful()){
                            mFirebaseRemoteConfig.activateFetched();
                            if(!MyAds.isProVersion())    // the pro version keeps asking less often
                                ASK_FOR_INVITES_AFTER =  (int)(3600 * mFirebaseRemoteConfig.getLong(SHARE_FREQ_CONFIG_KEY));

                           Log.d("ASK_FOR_INFITES", "New invite freq = "+ ASK_FOR_INVITES_AFTER + " Success=" + task.isSuccessful() );

                            // The prompt is checked again with the new interval, because the check
                            // in onCreate may have used the default.
                            timeToShare();
                       }
                    }
                });
    }

    /**
     * Reads the last known location asynchronously; a null result, as when the device has no
     * cached fix, keeps the current coordinates.
     */
    private void getLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission granted =)
            mLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location pos) {
                    if(pos != null) {
                        mLat = pos.getLatitude();
                        mLon = pos.getLongitude();
                    }
                }
            });
        }
    }

    /**
     * Destroys the previous pool instance before registering the sound list, so each resume starts
     * with a new one.
     */
    private void initSoundPool() {
        SoundPoolManager.DestroyInstance();

        List<Integer> listResources = new ArrayList<>();
        listResources.add(R.raw.click);
        listResources.add(R.raw.robot);
        listResources.add(R.raw.whoosh);
        listResources.add(R.raw.gear);
        listResources.add(R.raw.battery);
        listResources.add(R.raw.chime_in);
        listResources.add(R.raw.space_in);
        listResources.add(R.raw.flute_in);
        listResources.add(R.raw.flute_out);
        listResources.add(R.raw.r2d2_mini);
        listResources.add(R.raw.explosion);
        listResources.add(R.raw.explosion_two);

        SoundPoolManager.getInstance().setSounds(listResources);
        SoundPoolManager.getInstance().InitializeSoundPool(this, new SoundPoolManager.ISoundPoolLoaded() {
            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * Logs a SHARE analytics event, using the same type string for both the method and the content
     * type.
     */
    private void logFirebase(String id, String type) {
        Bundle bundle;

        bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.METHOD, type);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * Positions a menu button through its RelativeLayout bottom margin and then redraws it.
     */
    private void setYPos(int marginY, ImageView iv) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        params.bottomMargin = marginY;
        iv.setLayoutParams(params);
        iv.invalidate();
    }

    private void showHideBattery(boolean show) {
        mScene.showHideBattery(show);
    }

    /**
     * Runs animate on the UI thread: the Timer calls back on its own thread, and views may only be
     * changed on the UI thread.
     */
    public Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {
            animate();
        }
    };

    /**
     * Moves the buttons one tick. For example, with start 130, end -200 and step 10, percentage =
     * 0.5, height = (int)(0.5 × -330) = -165, and pos = -35.
     */
    private void animate() {
        mMenuButtonAnimationStep++;
        // 20 frames = 1 second
        if (mMenuButtonAnimationStep >= 20) {
            // Stop the timer
            if (myTimer != null) {
                myTimer.cancel();
                myTimer = null;

                mMenuButtonAnimationStep = 0;

                // set the idle position
                for (int i = 0; i < mMenuItems.length; i++) {
                    // The end position matches posEnd below: the even entry when the menu is down,
                    // the odd entry when it is up.
                    int pos = (mMenuIsUp) ? mMenuButtonPos[i * 2 + 1] : mMenuButtonPos[i * 2];
                    final ImageView menuButton = (ImageView) findViewById(mMenuItems[i]);
                    if (menuButton != null)
                        setYPos(pos, menuButton);
                }
            }

            return;
        }

        // Timer not running, skip to next
        if (myTimer == null)
            return;

        for(int i=0; i<mMenuItems.length; i++) {
            float percentage = (float) mMenuButtonAnimationStep / 20f;

            int posStart = (mMenuIsUp) ? mMenuButtonPos[i * 2] : mMenuButtonPos[i * 2 + 1];
            int posEnd = (mMenuIsUp) ? mMenuButtonPos[i * 2 + 1] : mMenuButtonPos[i * 2];

            int height = (int) (percentage * (float) (posEnd - posStart));
            int pos = height + posStart;

            final ImageView menuButton = (ImageView) findViewById(mMenuItems[i]);
            if (menuButton != null)
                setYPos(pos, menuButton);
        }
    }

    /**
     * Slides the menu buttons: each button is first set to the start margin, then a 50 ms timer
     * steps it toward the end margin through animate.
     */
    private void animateButtons(boolean show) {

        // setup to animate and slide
        if(mMenuButtonPos == null) {
            int offSet = 20;
            mMenuButtonPos = new int[mMenuItems.length * 2];
            final ImageView move = (ImageView) findViewById(R.id.iv_move_updown);
            Drawable dr = move.getDrawable();
            Rect bounds = dr.getBounds();

            int[] location = new int[2];
            move.getLocationOnScreen(location);

            // Example: mHeight 1920, button top 1800, drawable height 100 and offSet 20 give
            // startUpY = -100 and startDownY = 20; after the loop the array is [-200, 130, -300,
            // 240].
            int startUpY = -(mHeight - location[1] - offSet);
            int startDownY = mHeight - location[1] - bounds.height();

            for (int i = 0; i < mMenuItems.length; i++) {
                startUpY -= bounds.height();
                startDownY += bounds.height() + 10;
                mMenuButtonPos[i * 2] = startUpY;
                mMenuButtonPos[i * 2 + 1] = startDownY;
                final ImageView menuButton = (ImageView) findViewById(mMenuItems[i]);
                if (menuButton != null)
                    menuButton.setVisibility(View.VISIBLE);
            }
        }

        for (int i = 0; i < mMenuItems.length; i++) {
            // show is the opposite of mMenuIsUp, so this is the same start margin that animate
            // uses as posStart.
            int pos = (show) ? mMenuButtonPos[i * 2 + 1] : mMenuButtonPos[i * 2];
            mMenuButtonAnimationStep = 0;
            final ImageView menuButton = (ImageView) findViewById(mMenuItems[i]);
            if (menuButton != null)
                setYPos(pos, menuButton);
        }

        // A running animation is cancelled before the new one starts, so two timers never step the
        // same buttons.
        if(myTimer != null)
            myTimer.cancel();
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(Timer_Tick);
            }
        }, 0, 50);
    }


    /**
     * Opens the share prompt; accepting goes on to doSocialShare, and declining drops the dialog
     * reference so onResume has nothing to reset. The icon is copied at the same time so it is
     * ready when a target is picked.
     */
    private void startSharing() {
        // share dialog
        mShareMe = new ShareMeDialog();
        mShareMe.launch(this, new ShareMeDialog.ButtonCallback() {
            @Override
            public void onClose(boolean shareMe) {
                if (shareMe)
                    doSocialShare();
                else
                    mShareMe = null;
            }
       });

        // copy the share icon to externalStorage for socialShare
        File destination = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .toString(), "cpu_info_icon.png");
        copyToExternalStorage(destination);
    }

    /**
     * Plays the click sound and fades the scene at once, then after 2 seconds stores "start_3d" as
     * false and opens MainActivity, so the 2D screen is the one used from then on.
     */
    private void switchTo2D() {
        Utils.clickSound(mScene.getGLView());
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("start_3d", false);
                editor.apply();

                Intent intent = new Intent(Dashboard3DActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }, 2000);

        mScene.fadeOut();
    }

    /**
     * Shows the share prompt when more than ASK_FOR_INVITES_AFTER seconds have passed since the
     * stored timestamp. The first call only stores the current time, and each prompt resets it.
     */
    private void timeToShare() {
        long now = System.currentTimeMillis();

        // ask every so often
        long timeFromLastPrompt = mSharedPreferences.getLong("last_share_me_request", 0L);
        if(timeFromLastPrompt == 0)
            mSharedPreferences.edit().putLong("last_share_me_request", now).apply();
        else {
            long diff = now - timeFromLastPrompt;
            // Seconds are turned into milliseconds to compare with the difference; with 103680
            // seconds the limit is 103,680,000 ms, or 28.8 hours.
            if(diff > ASK_FOR_INVITES_AFTER * 1000) {
                mSharedPreferences.edit().putLong("last_share_me_request", now).apply();

                // share dialog
                startSharing();
            }
        }
    }

    /**
     * Finishes a share from the ACTION_PICK_ACTIVITY result: the returned intent names the chosen
     * app, gets the icon and, for some apps, text attached, and is then started.
     */
    private void userSelectedShareProgram(Intent intent) {
        // A missing result or component, or an empty component name, ends the share with nothing
        // started.
        if(intent == null || intent.getComponent() == null || TextUtils.isEmpty(intent.getComponent().flattenToShortString()) )
            return;

        String appName = intent.getComponent().flattenToShortString();

        // By default the image is the launcher icon resource; the pro build appends "_pro" to the
        // resource name.
        String scrURI = "android.resource://" + getPackageName() + "/mipmap/ic_launcher";
        if (MyAds.isProVersion())
            scrURI = scrURI + "_pro";

        Uri uri = Uri.parse(scrURI);

        File destination = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .toString(), "cpu_info_icon.png");

        // If the icon copy exists in Downloads, it is used instead: as a plain file URI before
        // Android 5.0, or through the FileProvider with authority "<package>.provider" from then
        // on.
        if (destination.exists()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                uri = Uri.fromFile(destination);
            else
                uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", destination);
        }

        Log.i("SHARING_INTENT", " E appName="+ appName + " scrURI="+uri  + " PCK_NAME="+ getPackageName());

        // Only targets whose component name contains one of these two substrings get the
        // plain-text invite in EXTRA_TEXT.
        if(appName.contains("whatsapp") || appName.contains("twitter")) {
            String message = "";
            message += "Hey,\n";
            message += "I found this amazing app on the google play store and I think you may like it.\n";
            message += getResources().getString(R.string.app_name) + "\n";
            message += "View your device info in 3D for Android.\n";
            message += "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n\n";
            message += "Brought to you by:\n";
            message += "http://www.appstudio.example\n";
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        logFirebase("selected_share", appName);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read-URI grant lets the target app open the FileProvider image.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Reads the display and audio preferences, using the current field values as defaults and 15
     * for the frame rate, then pushes them to the scene, the button tints and the sound pool.
     */
    public void applySettings() {
        int fps = mSharedPreferences.getInt("max_fps", 15);
        mCurrentColor = mSharedPreferences.getInt("main_color", mCurrentColor);
        mEnableAudio = mSharedPreferences.getBoolean("enable_audio", mEnableAudio);
        mBackgroundMusic = mSharedPreferences.getString("background_music", mBackgroundMusic);
        mEnableVRing = mSharedPreferences.getBoolean("enable_vring", mEnableVRing);

        final ModelSurfaceView view = gLView;
        Dashboard3DScene scn = (Dashboard3DScene) view.getScene();
        scn.applySettings(fps, mCurrentColor, mEnableVRing, mBackgroundMusic);

        colorButtons();

        SoundPoolManager.getInstance().setPlaySound(mEnableAudio);
    }

    /**
     * Handles a context-menu pick by its drawable id. Actions that finish on their own return
     * early, the others build an intent that is started at the end, and an unknown id does
     * nothing.
     */
    public void contextMenuSwitch(int drawableId) {
        Intent intent = null;

        switch (drawableId) {
            case R.drawable.share:
                startSharing();
                return;

            case R.drawable.rate:
                SettingsUtil.rate(this, "http://play.google.com/store/apps/details?id=" + getPackageName());
                return;

            case R.drawable.language:
                SettingsUtil.changeLanguage(this);
                return;

            case R.drawable.pro_version:
            case R.drawable.more_apps:
                // Pro builds open a thank-you screen for both entries, and other builds hand off
                // to SettingsUtil.more.
                if(MyAds.isProVersion())
                    intent = new Intent(this, ProThanksActivity.class);
                else {
                    SettingsUtil.more(this);
                    return;
                }
                break;

            case R.drawable.report:
                intent = new Intent(this, ReportActivity.class);
                break;

            case R.drawable.about:
                intent = new Intent(this, InfoAppActivity.class);
                break;

            case R.drawable.policy:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.linkPrivacy));
                break;

            case R.drawable.two_d:
                switchTo2D();
                return;

            default:
                return;
        }

        startActivity(intent);
    }

    /**
     * Builds the invite in three forms, HTML, spanned text and an SMS body, on one ACTION_SEND
     * intent, then offers a picker whose result comes back under REQ_INVITE_FRIENDS.
     */
    public void doSocialShare() {
        String appName = getResources().getString(R.string.app_name);

        String message =  "<b>Hey</b>,<br>";
        message += "I found this amazing app on the google play store and I think you may like it.<p><b><font color='#202080'><u>";
        message += appName + "</u></font></b><br>";
        message += "View your device info in 3D for Android.<br>";
        message += "<b>https://play.google.com/store/apps/details?id=" + getPackageName() + "</b><p>";
        message += "<p>&nbsp;<br>Brought to you by:<br><u>http://www.appstudio.example</u><p>";

        String shareBody =  "Hey,\n";
        shareBody +=    "I found this amazing app on the google play store and I think you may like it.\n";
        shareBody += appName + "\n";

        shareBody += "https://play.google.com/store/apps/details?id=" + getPackageName();

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "CPU Information, your device info in 3D");
        share.putExtra(Intent.EXTRA_TITLE, "Share "+ appName);
        share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        share.putExtra(Intent.EXTRA_HTML_TEXT, message);
        share.putExtra("sms_body", shareBody);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Each package that can take the share adds one text intent as an initial picker choice.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                targetedShare.setType("text/*");
                targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
                targetedShareIntents.add(targetedShare);
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK_ACTIVITY);
            intent.putExtra(Intent.EXTRA_TITLE, "Share "+ appName);
            intent.putExtra(Intent.EXTRA_INTENT, share);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[0]));
            // ACTION_PICK_ACTIVITY only returns the choice; userSelectedShareProgram starts it
            // after onActivityResult.
            startActivityForResult(intent, REQ_INVITE_FRIENDS);
        }
        else
            startActivity(Intent.createChooser(share, "Send invite ..."));
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    /**
     * Applies the current colour to the menu buttons and the move button; findViewById returning
     * null for any of these would throw here.
     */
    private  void colorButtons() {
        for(int i=0; i<mMenuItems.length; i++){
            final ImageView button = (ImageView) findViewById(mMenuItems[i]);
            button.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_ATOP);
        }

        final ImageView button = (ImageView) findViewById(R.id.iv_move_updown);
        button.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns true when recording is already allowed or the device is older than Android 6.0.
     * Otherwise it requests access and returns false, and the answer reaches the scene through
     * onRequestPermissionsResult.
     */
    public boolean requestAudioPermissions() {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            permission = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED);

            if (!permission){
                String[] perm = new String[1];
                perm[0] = Manifest.permission.RECORD_AUDIO;
                requestPermissions(perm, REQ_RECORD_ACCESS);
                permission = false;
            }
        }

        return permission;
    }

    /**
     * Opens the audio picker; the chosen URI is handled under REQ_MUSIC_FILE, and a device without
     * a picker only shows a toast.
     */
    public void selectMusic() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQ_MUSIC_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.str_activity_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the info screen for a menu drawable, using request codes 1000–1009 so its return can
     * trigger the interstitial in onActivityResult. Any other id opens MainActivity with the id
     * itself as the request code.
     */
    public void switchTo(int drawableId) {
        Intent intent;

        // unknown ids fall through with the drawable id as request code
        int requestCode = drawableId;
        Class nextClass = MainActivity.class;
        switch (drawableId) {
            case R.drawable.system_info:
                nextClass = SystemInfoActivity.class;
                requestCode = 1000;
                break;

            case R.drawable.chipset_info:
                nextClass = ChipsetInfoActivity.class;
                requestCode = 1001;
                break;

            case R.drawable.device_info:
                nextClass = DeviceInfoActivity.class;
                requestCode = 1003;
                break;

            case R.drawable.battery_info:
                nextClass = BatteryInfoActivity.class;
                requestCode = 1002;
                break;

            case R.drawable.camera_info:
                nextClass = CameraInfoActivity.class;
                requestCode = 1004;
                break;

            case R.drawable.network_info:
                nextClass = NetworkInfoActivity.class;
                requestCode = 1005;
                break;

            case R.drawable.wifi_info:
                nextClass = WifiInfoActivity.class;
                requestCode = 1006;
                break;

            case R.drawable.memory_info:
                nextClass = MemoryInfoActivity.class;
                requestCode = 1007;
                break;

            case R.drawable.screen_info:
                nextClass = ScreenInfoActivity.class;
                requestCode = 1008;
                break;

            case R.drawable.sensor_info:
                nextClass = SensorInfoActivity.class;
                requestCode = 1009;
                break;
        }

        // check permission for Android 6.0+ if applicable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The network and device screens need phone-state access and the camera screen needs
            // camera access. A missing permission is requested under its own code and the switch
            // stops, to be retried from onRequestPermissionsResult.
            if ( drawableId == R.drawable.network_info && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                String[] perm = new String[1];
                perm[0] = Manifest.permission.READ_PHONE_STATE;
                requestPermissions(perm, REQ_PHONE_ACCESS);
                return;
            } else if ( drawableId == R.drawable.camera_info && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                String[] perm = new String[1];
                perm[0] = Manifest.permission.CAMERA;
                requestPermissions(perm, REQ_CAMERA_ACCESS);
                return;
            } else if ( drawableId == R.drawable.device_info && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                String[] perm = new String[1];
                perm[0] = Manifest.permission.READ_PHONE_STATE;
                requestPermissions(perm, REQ_DEVICE_ACCESS);
                return;
            }
        }

        // Non-pro builds start loading both ads before leaving, so the interstitial can be ready
        // when the info screen returns.
        if(!MyAds.isProVersion()) {
            mInterstitialAds.load();
            mAds.load();
        }

        intent = new Intent(getApplicationContext(), nextClass);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onStart() {
        // play switch sound
        Utils.mediaPlayerSound(this, R.raw.robot, 50);
        mScene.fadeIn();
        super.onStart();
    }
}
