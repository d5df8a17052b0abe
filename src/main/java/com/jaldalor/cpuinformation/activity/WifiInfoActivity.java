/*
 * Shows details of the current Wi-Fi connection and runs an HTTP download-then-upload speed test
 * on a SpeedTestWidget, with optional looping sound effects. onCreate fills the info views, finds
 * the last known location and hands it to a SpeedTestHandler that searches for a server while a
 * blinker animates the widget. The handler's callback stores the upload address and turns the
 * widget into a pulsing Start button. Each tap that passes readyToTest runs startSpeedTests, which
 * plays an intro sound and then calls startSpeedTestInternal. That method runs the download test
 * and then the upload test, polling their progress fields every 100 ms until the results are
 * shown. mPlayingSound and mAudioVolume hold the current sound, so the sound-pool, pause and
 * resume callbacks can stop or restart it.
 */
package com.jaldalor.cpuinformation.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.SpeedTestHandler;
import com.jaldalor.cpuinformation.utils.SystemUtil;
import com.jaldalor.cpuinformation.utils.Utils;
import com.jaldalor.cpuinformation.utils.deviceinfoutils.WifiInfoUtil;
import com.jaldalor.cpuinformation.utils.speedtest.HttpDownloadTest;
import com.jaldalor.cpuinformation.utils.speedtest.HttpUploadTest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.mivoro.MyAds;
import com.mivoro.SoundPoolManager;
import com.mivoro.SpeedTestWidget;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class WifiInfoActivity extends AppCompatActivity {
    public Toolbar toolbar;
    /**
     * Set only when the server search succeeds; startSpeedTestInternal derives both test URLs from
     * it.
     */
    public String mUploadAddr = "";
    public List<String> mInfo;
    /**
     * mInfo and mDistance keep the rest of the successful server-search result; only the
     * assignments in onCompletion touch them here.
     */
    public double mDistance = 0.0;
    /**
     * Opaque ARGB colours, used for the download and upload arcs of the widget and the matching
     * result labels.
     */
    public int mColorDownload = 0xFF5555AA;
    public int mColorUpload = 0xFF55AA55;
    /**
     * Raw resource id of the sound that callbacks should restart, or 0 when nothing should play.
     */
    public int mPlayingSound = 0;
    /**
     * Volume passed with mPlayingSound to Utils.playSound; startSpeedTests and the server-search
     * callback change it along with the sound.
     */
    public int mAudioVolume = 55;


    public TextView mWifiInfoSignal;
    public TextView mWifiInfoFreq;
    public TextView mWifiInfoName;
    public TextView mWifiInfoIPAddress;
    public TextView mWifiInfoSpeed;
    public TextView mWifiInfoMACAddress;
    public TextView mWifiInfoConnected;

    public TextView mDNSOne;
    public TextView mDNSTwo;

    public TextView mTXBytes;
    public TextView mRXBytes;
    public MyAds m_adView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_info);
        // Banner ad view; onDestroy releases it.
        m_adView = MyAds.createBannerAds(findViewById(R.id.layout_ads_wifi),this);

        toolbar = findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.wifi_information));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Any existing pool instance is discarded before this screen's four raw sounds are
        // registered and loaded.
        SoundPoolManager.DestroyInstance();

        List<Integer> arrSound = new ArrayList<Integer>();
        arrSound.add(R.raw.bass_pad);
        arrSound.add(R.raw.artemis_docking_complete);
        arrSound.add(R.raw.start_speedtest);
        arrSound.add(R.raw.spaceship);

        SoundPoolManager.getInstance().setSounds(arrSound);
        // Loading finishes asynchronously, so a sound chosen before then is restarted here,
        // looping, once the pool is ready and audio is on.
        SoundPoolManager.getInstance().InitializeSoundPool(this, new SoundPoolManager.ISoundPoolLoaded() {
            @Override
            public void onSuccess() {

                if (mPlayingSound != 0) {
                    Utils.stopSound();
                    if (mPlayAudio == true) {
                        Utils.playSound(WifiInfoActivity.this, mPlayingSound, mAudioVolume, true);
                    }
                }
            }
        });

        TextView tvConnection = findViewById(R.id.tv_connection);
        // Html.fromHtml with a mode flag exists only from API 24, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvConnection.setText(Html.fromHtml("Connection<br>&nbsp;&nbsp;&nbsp;Speed",Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvConnection.setText(Html.fromHtml("Connection<br>&nbsp;&nbsp;&nbsp;Speed"));
        }

        final ImageView iv = findViewById(R.id.iv_audio_button);
        iv.setColorFilter(mColorDownload, PorterDuff.Mode.SRC_ATOP);

        // Toggles audio and swaps the icon; the drawable id is also stored as the view's tag.
        // Turning audio on restarts whatever mPlayingSound holds, looping.
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPlayAudio = !mPlayAudio;
                int res;
                if (mPlayAudio == true) {
                    res = R.drawable.play_audio;
                    Utils.playSound(WifiInfoActivity.this, mPlayingSound, mAudioVolume, true);
                } else {
                    res = R.drawable.mute_audio;
                    Utils.stopSound();
                }
                iv.setImageResource(res);
                iv.setTag(res);
            }
        });

        mWifiInfoSignal = findViewById(R.id.wifi_signal);
        mWifiInfoFreq = findViewById(R.id.wifi_freq);
        mWifiInfoName = findViewById(R.id.wifi_name);
        mWifiInfoIPAddress = findViewById(R.id.wifi_ip_address);
        mWifiInfoSpeed = findViewById(R.id.wifi_speed);
        mWifiInfoMACAddress = findViewById(R.id.wifi_mac_address);
        mWifiInfoConnected = findViewById(R.id.wifi_is_connected);
        mDNSOne = findViewById(R.id.wifi_dns_one);
        mDNSTwo = findViewById(R.id.wifi_dns_two);
        mTXBytes = findViewById(R.id.wifi_tx_bytes);
        mRXBytes = findViewById(R.id.wifi_rx_bytes);

        // The frequency row is hidden below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.ll_wifi_freq).setVisibility(View.GONE);
        }

        mLocationClient = LocationServices.getFusedLocationProviderClient(this);
        Task<Location> locationTask = null;
        // The last location is asked for only with coarse-location permission; otherwise
        // locationTask stays null and the server search starts at once with mLat and mLon at 0.0.
        if (mLocationClient != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationTask = mLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // getLastLocation can succeed with a null location, in which case the
                        // coordinates keep their 0.0 defaults.
                        if (location != null) {
                            mLat = location.getLatitude();
                            mLon = location.getLongitude();
                        }
                    }
                });
            }
        }

        // Above API 28 location services must be on; the user is sent to the settings screen and
        // onCreate stops here. Nothing below, including the speed widget setup, runs until
        // onResume sees location enabled and recreates the activity.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (!isLocationEnabled(this)) {
                Toast.makeText(this, getResources().getString(R.string.wifi_need_loc_for_ssid), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                mWaitingForLocation = true;
                return;
            }
        }

        // Fills all eleven text views with the current Wi-Fi details.
        SystemUtil.getWifiInfo(this, mWifiInfoSignal, mWifiInfoFreq, mWifiInfoName, mWifiInfoIPAddress, mWifiInfoSpeed, mWifiInfoMACAddress, mWifiInfoConnected, mDNSOne, mDNSTwo, mTXBytes, mRXBytes);

        int color = getResources().getColor(R.color.text_color_info);
        final SpeedTestWidget stw = findViewById(R.id.wifi_internet_speed);

        stw.setColors(color, mColorDownload, mColorUpload);

        // The speed test is offered only on a Wi-Fi connection; otherwise its section is hidden.
        if (SystemUtil.isConnectedViaWifi(this)) {
            int wifi_connection_status_speed = WifiInfoUtil.getWifiSpeedInt(this);

            // The coordinates passed here may still be 0.0 because the location request is
            // asynchronous; selfLat and selfLon are set again before execute when a location task
            // exists.
            final SpeedTestHandler sth = new SpeedTestHandler(this, mLat, mLon);

            // The blinker reposts itself every 100 ms until the search callback removes it.
            final Handler timerHandler = new Handler();
            final Runnable blinker = new Runnable() {
                @Override
                public void run() {

                    // Alternates the "Please" / "Wait" labels while the server search runs
                    if (mFlip++ >= 10) mFlip = -10;
                    if (mFlip == 0) {
                        stw.setText("<u><b>Please</b></u>");
                    } else if (mFlip == -10) {
                        stw.setText("<u><b>Wait</b></u>");
                    }
                    // The handler count is scaled to a percentage and capped at 100, e.g. a count
                    // of 4000 gives 50.
                    float fCount = sth.getCount() / 80.0f;
                    if (fCount > 100.0f) fCount = 100.0f;
                    stw.setProgress(fCount, false);
                    stw.refresh();
                    timerHandler.postDelayed(this, 100);
                }
            };

            timerHandler.postDelayed(blinker, 100);
            sth.registerCallback(new SpeedTestHandler.OnTaskComplete() {
                @Override
                public void onCompletion(boolean success, final String uploadaddress, List<String> info, double distance) {
                    // Stops the waiting animation whether or not the search succeeded.
                    timerHandler.removeCallbacks(blinker);
                    final SpeedTestWidget widget = (SpeedTestWidget) findViewById(R.id.wifi_internet_speed);

                    if (success) {
                        mUploadAddr = uploadaddress;
                        mInfo = info;
                        mDistance = distance;
                        mPlayingSound = R.raw.bass_pad;
                        mAudioVolume = 55;
                        widget.setStyle(SpeedTestWidget.STYLE_PULSING);
                        final Handler pulsingHandler = new Handler();

                        // Redraws the pulsing widget every 40 ms and stops rescheduling once the
                        // activity is destroyed.
                        final Runnable runPulsing = new Runnable() {
                            @Override
                            public void run() {
                                widget.refresh();
                                if (!isDestroyed()) pulsingHandler.postDelayed(this, 40);

                            }
                        };

                        pulsingHandler.postDelayed(runPulsing, 40);
                        if (mPlayAudio) {
                            Utils.playSound(WifiInfoActivity.this, mPlayingSound, mAudioVolume, true);
                        }

                        widget.setText(getResources().getString(R.string.start));
                        widget.setProgress(100.0f, false);
                        // The widget now acts as the Start button. Before startSpeedTests runs,
                        // both tests are cleared and mStartingTest is set, so readyToTest rejects
                        // further taps during the intro delay.
                        widget.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (readyToTest()) {
                                    mStartingTest = true;
                                    pulsingHandler.removeCallbacks(runPulsing);
                                    widget.setStyle(SpeedTestWidget.STYLE_DUAL_PROGRESS);
                                    downloadTest = null;
                                    uploadTest = null;
                                    mDownProgress = 0;
                                    mUpProgress = 0;
                                    widget.setProgress(0.0f, 0.0f);
                                    widget.refresh();
                                    startSpeedTests();
                                }
                            }
                        });
                    } else {
                        // On failure no sound stays selected, so resume and sound-pool callbacks
                        // will not restart one.
                        mPlayingSound = 0;
                        Utils.stopSound();
                        widget.setText(getResources().getString(R.string.failed));
                        final String message = getResources().getString(R.string.str_failed_to_get_server);
                        Toast.makeText(WifiInfoActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // the closest server is looked for once the last location is known
            if (locationTask == null) {
                sth.execute(wifi_connection_status_speed);
            } else {
                locationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        sth.selfLat = mLat;
                        sth.selfLon = mLon;
                        sth.execute(wifi_connection_status_speed);
                    }
                });
            }
        } else {
            findViewById(R.id.ll_speed).setVisibility(View.GONE);
        }
    }

    /**
     * Reports true when at least one location provider is enabled; any exception, such as a
     * missing service, yields false.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.getProviders(true).size() != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops the pool's current sound, plays the intro sound once at full volume, then after 2.2 s
     * switches to the looping spaceship sound and starts the tests. With audio off the tests start
     * at once, with no delay.
     */
    private void startSpeedTests() {
        SoundPoolManager.getInstance().stopByID();
        mPlayingSound = R.raw.start_speedtest;
        mAudioVolume = 99;

        TextView tvTest = (TextView) findViewById(R.id.wifi_freq);
        // Haptic feedback confirms the tap; the frequency view is used only as the view to vibrate
        // from.
        tvTest.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        Utils.stopSound();
        if (mPlayAudio == true) {
            Utils.playSound(this, mPlayingSound, mAudioVolume);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    mPlayingSound = R.raw.spaceship;
                    mAudioVolume = 80;

                    Utils.playSound(WifiInfoActivity.this, mPlayingSound, mAudioVolume, true);
                    startSpeedTestInternal();
                }
            }, 2200L);
        } else {
            mPlayingSound = R.raw.spaceship;
            mAudioVolume = 80;
            startSpeedTestInternal();
        }
    }


    /**
     * Builds and wires both tests, then starts only the download; its completion callback starts
     * the upload. mStartingTest is cleared here, once the tests exist, so readyToTest can later
     * check isFinished on them.
     */
    private void startSpeedTestInternal() {
        String spliturl = mUploadAddr;
        // The download address is the upload address with its last path segment removed
        String downloadaddr = spliturl.replace(spliturl.split("/")[spliturl.split("/").length - 1], "");
        downloadTest = new HttpDownloadTest(downloadaddr);
        uploadTest = new HttpUploadTest(mUploadAddr);
        mStartingTest = false;
        final SpeedTestWidget stw = (SpeedTestWidget) findViewById(R.id.wifi_internet_speed);

        stw.setText("");

        Log.i("SPEEDTEST", "init WITH : DOWN=" + mDownProgress + " UP=" + mUpProgress);

        final Handler timerHandler = new Handler();
        // Polls every 100 ms because the tests only record progress into mDownProgress and
        // mUpProgress. A finished test is forced to 100 in case its last report fell short, and
        // the loop stops rescheduling if either test is null.
        final Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (downloadTest != null && uploadTest != null) {
                    if (downloadTest.isFinished()) {
                        mDownProgress = 100.f;
                    }
                    if (uploadTest.isFinished()) {
                        mUpProgress = 100.f;
                    }
                    stw.setProgress(mDownProgress, mUpProgress);
                    stw.refresh();
                    timerHandler.postDelayed(this, 100);
                    Log.i("SPEEDTEST", "DOWN=" + mDownProgress + " UP=" + mUpProgress);
                }
            }
        };
        timerHandler.postDelayed(progressUpdater, 100);
        // The download completion is moved to the UI thread before it updates the widget and
        // starts the upload.
        downloadTest.registerCallback(new HttpDownloadTest.OnTaskComplete() {
            @Override
            public void onCompletion(boolean success, final int count) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        stw.setText("<center><b>Testing<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Up</b></center>");
                        try {
                            uploadTest.start();
                        } catch (IllegalThreadStateException e) {
                            String message = getResources().getString(R.string.str_something_went_wrong);
                            Toast.makeText(WifiInfoActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
                mDownProgress = progress;
            }
        });

        uploadTest.registerCallback(new HttpUploadTest.OnTaskComplete() {
            @Override
            public void onCompletion(boolean success, final int count) {
                runOnUiThread(new Runnable() {
                    public void run() {

                        // The looping sound is faded first, then 500 ms later replaced by a single
                        // completion sound. mPlayingSound is reset to 0 so resume or reload
                        // callbacks do not replay it.
                        Utils.fade(true, 0.03f, 0.8f);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mPlayingSound = R.raw.artemis_docking_complete;
                                Utils.stopSound();
                                if (mPlayAudio == true) {
                                    Utils.playSound(WifiInfoActivity.this, mPlayingSound, 99);
                                }
                                mPlayingSound = 0;
                            }
                        }, 500L);

                        // "#.##" keeps at most two decimals and drops trailing zeros, e.g. 40.0
                        // prints "40" and 12.5 prints "12.5".
                        DecimalFormat format = new DecimalFormat("#.##");
                        try {

                            String downloadRe = "<b>DOWNLOAD</b><br><u>"
                                + format.format(downloadTest.getFinalDownloadRate())
                                + " Mbps</u>";

                            TextView tv = (TextView) findViewById(R.id.tv_down_rate);

                            tv.setText(Html.fromHtml(downloadRe));
                            tv.setTextColor(mColorDownload);

                            String uploadRe = "<b>UPLOAD</b><br><u>"
                                + format.format(uploadTest.getFinalUploadRate())
                                + " Mbps</u>";

                            tv = (TextView) findViewById(R.id.tv_up_rate);
                            tv.setTextColor(mColorUpload);
                            tv.setText(Html.fromHtml(uploadRe));

                            stw.setText(uploadRe);
                            // The progress loop is removed before the final 100/100 state is
                            // drawn, so it cannot overwrite the result. The widget then switches
                            // to showing both rates.
                            timerHandler.removeCallbacks(progressUpdater);
                            stw.setProgress(100.f, 100.f);
                            stw.refresh();
                            stw.setStyle(SpeedTestWidget.STYLE_DUAL_SPEED);
                            stw.setRates(downloadTest.getBPSRate(), uploadTest.getBPSRate());

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
                mUpProgress = progress;
            }
        });
        stw.setText("<center><b>Testing<br>&nbsp;&nbsp;Down</b></center>");
        stw.setProgress(0.0f, 0.0f);
        downloadTest.start();
    }

    /**
     * Allows a test only when none is starting. That means either no tests exist yet, or both the
     * download and upload have finished.
     */
    private boolean readyToTest() {
        if (mStartingTest) {
            return false;
        }
        if (downloadTest == null && uploadTest == null) {
            return true;
        }

        return downloadTest.isFinished() && uploadTest.isFinished();
    }

    /**
     * Last known coordinates, 0.0 until the location callback sets them.
     */
    public double mLat = 0.0;
    public double mLon = 0.0;
    public FusedLocationProviderClient mLocationClient = null;
    /**
     * Set when onCreate sends the user to location settings; onResume then recreates the activity
     * once location is on.
     */
    public boolean mWaitingForLocation = false;
    /**
     * True from the Start tap until startSpeedTestInternal creates the tests, covering the 2.2 s
     * intro delay.
     */
    public boolean mStartingTest = false;
    public boolean mPlayAudio = true;
    /**
     * Tick counter for the "Please"/"Wait" blinker, cycling from -10 to 10.
     */
    public int mFlip = -10;
    public HttpDownloadTest downloadTest = null;
    public HttpUploadTest uploadTest = null;
    /**
     * Latest progress percentages reported by the test callbacks, read by the 100 ms progress
     * loop.
     */
    public float mDownProgress = 0;
    public float mUpProgress = 0;

    @Override
    public void onDestroy() {
        if (m_adView != null) m_adView.destroy();
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Sound stops whenever the screen leaves the foreground; onResume restarts it.
        Utils.stopSound();
    }

    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so the intro sound plays on first launch as
        // well as on return.
        super.onResume();

        // back from the location settings: set the screen up again with location on
        if (mWaitingForLocation && isLocationEnabled(this)) {
            recreate();
            return;
        }

        Utils.stopSound();
        if (mPlayAudio == true) {
            // Plays the intro sound once. If the pulsing Start state's bass pad is selected, it
            // resumes looping 2.2 s later, after the intro.
            Utils.playSound(this, R.raw.start_speedtest, 80);

            if (mPlayingSound == R.raw.bass_pad) {

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Utils.playSound(WifiInfoActivity.this, mPlayingSound, mAudioVolume, true);
                    }
                }, 2200L);
            }
        }
    }
}
