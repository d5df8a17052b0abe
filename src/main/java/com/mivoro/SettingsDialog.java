/*
 * Shows a settings dialog for the dashboard activity and keeps five values in fields that mirror
 * the default shared preferences: color, frame-rate cap, audio, background music and the vring
 * flag. launch stores the activity and builds the dialog. showSettingsDialog wires the listeners,
 * then initializeValues loads the saved values, snapshots them into the mInit fields and pushes
 * them into the views. Each storeSettings call writes all five fields and asks the activity to
 * apply them, so color and vring changes take effect at once. Okay reads the frame-rate spinner
 * and saves, while dismiss restores the snapshot and saves that.
 */
package com.mivoro;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.activity.Dashboard3DActivity;

public class SettingsDialog {
    public Dialog mDialog = null;
    /**
     * Default frame cap until a saved max_fps is read; any value other than 10, 15, 20, 25, 30 or
     * 60 shows as spinner entry 1.
     */
    public int mMaxFPS = 15;
    public int mCurrentColor = 0xFFA2C439;
    public boolean mEnableAudio = true;
    public String mBackgroundMusic = "";
    public boolean mEnableVRing = false;

    /**
     * Snapshot taken in initializeValues after the preferences are loaded; the dismiss button
     * writes these back to revert the session's changes.
     */
    public int         mInitMaxFPS = mMaxFPS;
    public int         mInitCurrentColor = mCurrentColor;
    public boolean     mInitEnableAudio = mEnableAudio;
    public String      mInitBackgroundMusic = mBackgroundMusic;
    public boolean     mInitEnableVRing = false;

    public SharedPreferences mSharedPreferences;
    public Dashboard3DActivity mActivity;

    /**
     * Pairs each button with the color at the same index, so both arrays must keep the same length
     * and order. A click saves the color at once, which also persists whatever the other fields
     * hold at that moment.
     */
    private void colorButtons() {
        final Button colorIdent = mDialog.findViewById(R.id.current_color);

        final int[] buttonIds = {
                R.id.btn_green,
                R.id.btn_azure,
                R.id.btn_orange,
                R.id.btn_yellow,
        };
        final int[] colorIds = {
                R.color.main_green,
                R.color.main_azure,
                R.color.main_orange,
                R.color.main_yellow,
        };

        for (int i = 0; i < buttonIds.length; i++) {
            final int idx = i;
            Button b = mDialog.findViewById(buttonIds[i]);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCurrentColor = mActivity.getResources().getColor(colorIds[idx]);
                    colorIdent.setBackgroundColor(mCurrentColor);

                    storeSettings();
                }
            });
        }
    }

    private void initializeValues() {
        // The current field values act as defaults, so when no keys are saved yet the field
        // initializers stay in force.
        mCurrentColor = mSharedPreferences.getInt("main_color", mCurrentColor);
        mEnableAudio = mSharedPreferences.getBoolean("enable_audio", mEnableAudio);
        mBackgroundMusic = mSharedPreferences.getString("background_music", mBackgroundMusic);
        mEnableVRing = mSharedPreferences.getBoolean("enable_vring", mEnableVRing);
        mMaxFPS = mSharedPreferences.getInt("max_fps", mMaxFPS);

        // The snapshot must come after the loads, so that dismiss reverts to what was saved when
        // the dialog opened rather than to the built-in defaults.
        mInitCurrentColor = mCurrentColor;
        mInitEnableAudio = mEnableAudio;
        mInitBackgroundMusic = mBackgroundMusic;
        mInitEnableVRing = mEnableVRing;
        mInitMaxFPS = mMaxFPS;

        Button b = mDialog.findViewById(R.id.current_color);
        b.setBackgroundColor(mCurrentColor);

        // The listeners are already attached when these setChecked calls run, and a switch
        // notifies its listener when its state changes. Restoring vring can therefore itself
        // trigger storeSettings.
        Switch sw = mDialog.findViewById(R.id.switch_audio);
        sw.setChecked(mEnableAudio);

        String musicSource = mActivity.getResources().getString(R.string.caps_default);
        if( mBackgroundMusic.length() > 1 ) {
            musicSource = mBackgroundMusic.substring(1 + mBackgroundMusic.lastIndexOf("/"));
        }
        TextView tv = mDialog.findViewById(R.id.tv_music);
        tv.setText(musicSource);

        sw = mDialog.findViewById(R.id.switch_vring);
        sw.setChecked(mEnableVRing);

        // Inverse of the okay-button mapping: 10→0, 20→2, 25→3, 30→4, 60→5, and anything else,
        // including 15, →1.
        int fpsSelection = 1;
        if (mMaxFPS == 10) {
            fpsSelection = 0;
        } else if (mMaxFPS == 20) {
            fpsSelection = 2;
        } else if (mMaxFPS == 25) {
            fpsSelection = 3;
        } else if (mMaxFPS == 30) {
            fpsSelection = 4;
        } else if  (mMaxFPS == 60) {
            fpsSelection = 5;
        }
        Spinner sp = mDialog.findViewById(R.id.spinner);
        sp.setSelection(fpsSelection);
    }

    /**
     * commit writes synchronously before applySettings runs, so the activity sees the new values
     * if it reloads them from preferences.
     */
    private void storeSettings() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("main_color", mCurrentColor);
        editor.putInt("max_fps", mMaxFPS);
        editor.putBoolean("enable_audio", mEnableAudio);
        editor.putBoolean("enable_vring", mEnableVRing);
        editor.putString("background_music", mBackgroundMusic);

        editor.commit();

        mActivity.applySettings();
    }

    /**
     * mActivity must be set before showSettingsDialog, which reads the package name and resources
     * from it.
     */
    public void launch(Dashboard3DActivity activity) {
        mActivity = activity;
        showSettingsDialog(mActivity);
    }

    /**
     * Receives the chosen track; a null uri falls back to the empty default source. Only the field
     * and the label change here, and the value is persisted on the next storeSettings call.
     */
    public void musicSelected(Uri uri) {
        mBackgroundMusic = (uri != null) ? uri.toString() : "";

        String musicSource = mActivity.getResources().getString(R.string.caps_default);
        if( mBackgroundMusic.length() > 1 ) {
            musicSource = mBackgroundMusic.substring(1 + mBackgroundMusic.lastIndexOf("/"));
        }
        TextView tv = mDialog.findViewById(R.id.tv_music);
        tv.setText(musicSource);
    }

    public void showSettingsDialog(final Activity activity) {
        String myPackage = mActivity.getPackageName();

        // custom dialog
        mDialog = new Dialog(activity);
        // Must be assigned before initializeValues reads the preferences at the end of this
        // method.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        mDialog.setTitle(activity.getResources().getString(R.string.settings_dialog) + " " + myPackage);
        mDialog.setContentView(R.layout.settings_dialog);
        try {
            // getWindow can return null; the catch then leaves the default background in place.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.blue_light)));
        } catch (NullPointerException nope) {}


        colorButtons();

        Button bt = mDialog.findViewById(R.id.btn_okay);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner sp = mDialog.findViewById(R.id.spinner);
                // The item id is treated as a position index: 0→10, 2→20, 3→25, 4→30, 5→60 fps,
                // and any other value, such as 1, →15.
                long spinnerValue = sp.getSelectedItemId();
                mMaxFPS = 15;
                if (spinnerValue == 0) {
                    mMaxFPS = 10;
                } else if (spinnerValue == 2) {
                    mMaxFPS = 20;
                } else if (spinnerValue == 3) {
                    mMaxFPS = 25;
                } else if (spinnerValue == 4) {
                    mMaxFPS = 30;
                } else if (spinnerValue == 5) {
                    mMaxFPS = 60;
                }

                storeSettings();
                mActivity.applySettings();
                mDialog.dismiss();
                mActivity.mSettingsDialog = null;
            }
        });
        bt = mDialog.findViewById(R.id.btn_dismiss);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the snapshot and stores it, which undoes color and vring changes that
                // were already saved during the session.
                mCurrentColor = mInitCurrentColor;
                mEnableAudio = mInitEnableAudio;
                mBackgroundMusic = mInitBackgroundMusic;
                mEnableVRing = mInitEnableVRing;
                mMaxFPS = mInitMaxFPS;
                storeSettings();

                mDialog.dismiss();
                mActivity.mSettingsDialog = null;
            }
        });

        bt = mDialog.findViewById(R.id.btn_background_music);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.selectMusic();
            }
        });

        Switch sw = mDialog.findViewById(R.id.switch_audio);
        sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // An audio toggle only updates the field; it is saved on okay or along with the
                // next color or vring change.
                mEnableAudio = isChecked;
            }
        });

        sw = mDialog.findViewById(R.id.switch_vring);
        sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mEnableVRing = isChecked;
                storeSettings();
            }
        });

        // Runs after every listener is attached, so the views it sets may fire those listeners.
        initializeValues();
        mDialog.show();
    }
}
