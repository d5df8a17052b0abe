package com.mivoro.widgets;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.activity.Dashboard3DActivity;
import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.ModelRenderer;
import com.mivoro.opengl.SceneLoader;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;

/**
 * Audio widget: one of three buttons is visible at a time, and clicking it cycles the state muted
 * → stopped → playing → muted, while a ring visual reacts to the waveform. Without RECORD_AUDIO
 * the ring is fed random bytes from a timer instead of a Visualizer.
 */
public class AudioRingWidget extends BaseWidgetInterface {
    public static final int MAX_VOLUME = 100;

    // parent
    public SceneLoader mParent = null;

    // buttons (0 - play a music file, 1 - mute audio, 2 - stop all
    public Object3DData mButtons[] = { null, null, null };

    // media player
    public MediaPlayer mPlayer = null;
    public Visualizer mVisualizer = null;
    public Equalizer mEqualizer = null;

    // visualizer
    public AudioVisualizer mVisual = null;
    /**
     * Used as the Visualizer capture size, the fake buffer length and the ring point count.
     * Visualizer needs a power of two inside getCaptureSizeRange().
     */
    public int mSampleCount = 128;

    // where to find background music
    public Uri m_backgroundMusic = null;

    // playback state
    public boolean mMuteAudio = false;
    public boolean mPlayMusic = true;
    /**
     * Handshake between capture and render: updateData applies one batch and clears this flag, and
     * updateRing sets it again each frame, so batches arriving between frames are dropped.
     */
    public boolean mDataDisplayed = true;
    /**
     * Starts true and is cleared in the constructor once audio capture is allowed.
     */
    public boolean mFakeData = true;
    /**
     * Set only in onPrepared and cleared before every prepareAsync. start, pause and stop are
     * issued only while it is true.
     */
    public boolean mPlayerIsPrepared = false;

    // Text animation
    public TextAnimation mTextAnim = null;

    // colors
    public int mMainColor = 0xFFA2C439;
    public float mCLR[] = { 1, 1, 1, 1 };

    // some position
    public float mGlobalPos[] = { 2.8f, 5.1f, 0.0f };

    // fake data
    public Timer mFakeTimer = null;
    public byte[] mFakeDataBuffer = null;

    // time from last change
    public long lastChange = 0;

    public AudioRingWidget(SceneLoader scene) {
        mParent = scene;

        // create the first visual
        createRandomVisual();

        // create vector colors
        createColors(mMainColor);

        // create the buttons
        mButtons[0] = createButton( 0.35f, R.drawable.play_audio);
        // Every button starts at x = -1000, out of view. Only the mute button is moved in, because
        // the widget starts muted.
        mButtons[1] = createButton( 0.35f, R.drawable.mute_audio);
        mButtons[2] = createButton( 0.35f, R.drawable.stop_audio);

        // move buttons to other location
        mButtons[1].setGlobalPosition(mGlobalPos[0] + 0.04f, mGlobalPos[1] + 0.1f, mGlobalPos[2] - 0.1f);

        // if we are running Android ver 6 or above:
        // check audio permission so if not, set fake data
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(
                mParent.getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Below Android 6 permissions are granted at install, so real data is used.
            mFakeData = false;
        }

        // update ring
        updateRing();

        // add a listener
        mParent.getGLView().getModelRenderer().setOnSurfaceCreated(new ModelRenderer.SurfaceListener(){
            @Override
            public void onSurfaceCreated() {
                // mTextAnim stays null until this runs, which is why other callers check it.
                mTextAnim = new TextAnimation(mParent, mMainColor);

                // playMusic creates the player, so createVisualizer can read its session id.
                // muteAudio then sets mMuteAudio, which onPrepared reapplies after it starts
                // playback.
                if(mFakeData) {
                    startFakeData();
                }
                else {
                    // initiate the sound player
                    playMusic(mPlayMusic);

                    // start visualizer
                    createVisualizer();

                    // mute the output audio
                    muteAudio();
                }
            }
            @Override
            public void onSurfaceChanged(int width, int height) {
                ;
            }
        });
    }

    /**
     * request for permission to hear the music
     *
     * @return true if need to ask else false
     */
    private boolean askForAudioPermission() {
        // The activity must be a Dashboard3DActivity, otherwise this cast throws.
        Dashboard3DActivity act = (Dashboard3DActivity)mParent.getActivity();
        return !act.requestAudioPermissions();
    }

    /**
     * create a button sprite and add it to the scene
     *
     * @param scale
     * @param buttonResId
     * @return the created button
     */
    private Object3DData createButton(float scale, final int buttonResId) {
        final Object3DData button = createSprite(mParent.getActivity(), buttonResId);
        button.setGlobalPosition(-1000, 0, 0);
        button.setScale(scale, scale, 1f);
        // Uses mCLR, so createColors must run before any button is made.
        button.setColor(mCLR);

        button.setOnClickListener(new Object3DData.OnClickListener() {
            public void onClickListener(Object3DData v, float[] intersectPoint) {
                // The drawable id identifies which button was clicked; switchButtonFrom switches
                // on it.
                Utils.clickSound(mParent.getGLView());
                switchButtonFrom(buttonResId);
            }
        });

        // add object to scene
        mParent.addObject(button);

        return button;
    }

    /**
     * prepare the color lines for the current visual
     *
     * @param mMainColor
     */
    private void createColors(int mMainColor) {
        mCLR = Utils.toFloatColor(mMainColor);
    }

    /**
     * create media player and set its source
     *
     * @param songURL
     * @param rawResId
     * @return true if success else false
     */
    private boolean createMediaPlayer(Uri songURL, int rawResId) {
        boolean isNew = false;

        // set media player and the listeners
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setLooping(true);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (mVisualizer != null)
                        mVisualizer.setEnabled(false);
                }
            });
            // Playback begins here, not in playMusic. The flag must be set before playAudio, which
            // only starts a prepared player. The mute state is saved first because playAudio
            // clears it.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // we need to remember that we called
                    // this function
                    mPlayerIsPrepared = true;

                    // start from current mute
                    boolean mute = mMuteAudio;

                    // start media player
                    playAudio();

                    // mute if we needed to
                    if (mute)
                        muteAudio();
                }
            });

            isNew = true;
        }

        // set source for the media player
        try {
            // make sure stop before we do anything
            if (!isNew && mPlayerIsPrepared)
                mPlayer.stop();

            // reset before we start
            mPlayer.reset();

            // use the given uri or fall back to the raw resource
            if (songURL != null) {
                mPlayer.setDataSource(mParent.getActivity(), songURL);
            } else {
                // openRawResourceFd only works for resources stored uncompressed in the package.
                AssetFileDescriptor afd = mParent.getActivity().getResources().openRawResourceFd(rawResId);
                if (afd == null)
                    return false;

                try {
                    // The descriptor covers the whole package file, so the offset and length
                    // select the resource.
                    mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // initiate the player
            mPlayerIsPrepared = false;
            // Cleared before preparing, so start and pause are skipped until onPrepared fires.
            mPlayer.prepareAsync();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any failure returns false, and setBackgroundMusic then falls back to the built-in track.
        return false;
    }

    /**
     * Create a new visual randomly
     */
    private void createRandomVisual() {
        // chose a visual randomly
        int ind = new Random().nextInt(3);

        // If there is a ring already remove it
        if (mVisual != null)
            mParent.delObject(mVisual.mRing);
        mVisual = null;

        // create a newone
        mVisual = ind == 0 ? new LineVisualizer(mParent) : (ind == 1 ? new PointVisualizer(mParent)
                : new BarVisualizer(mParent));
        // The new visual has no ring yet, so this only prepares its colors for the ring built by
        // updateRing.
        mVisual.applySettings( mMainColor);

        // update ring
        updateRing();
    }

    /**
     * create the visualizer
     */
    private void createVisualizer() {
        // get audio session to link it with a visualizer
        int audioSession = 0;
        // mPlayer must already exist; callers run playMusic(true) first. A player in an invalid
        // state ends here without a visualizer.
        try {
            audioSession = mPlayer.getAudioSessionId();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return;
        }

        // release the previous ones
        if (mVisualizer != null) {
            // Effects from an earlier call are released before new ones are bound to the session.
            mVisualizer.release();
            mVisualizer = null;
        }
        if (mEqualizer != null) {
            mEqualizer.release();
            mEqualizer = null;
        }

        // create visualizer object
        try {
            mVisualizer = new Visualizer(audioSession);
            // The capture size can only be set while the visualizer is disabled, as a new one is.
            // The catch also covers creation failures.
            mVisualizer.setCaptureSize(mSampleCount);
        } catch (RuntimeException runtimeEx) {
            runtimeEx.printStackTrace();
            return;
        }

        // set capture listener
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            // Waveform only, at half the maximum capture rate. Batches are dropped while stopped.
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // if we are not playing skip this step
                if (!mPlayMusic)
                    return;

                // update data
                updateData(bytes, samplingRate);
            }

            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);

        // create equalizer on the same audio session
        try {
            // Priority 0 on the same session. A failure here is not fatal, and the visualizer is
            // still enabled.
            mEqualizer = new Equalizer(0, audioSession);
            mEqualizer.setEnabled(true);
        } catch (RuntimeException runtimeEx) {
            runtimeEx.printStackTrace();
        }

        // enable visualizer
        mVisualizer.setEnabled(true);
    }

    /**
     * this will impersonate the real player when audio recording is not permitted
     */
    private void fakeData() {
        // Allocated once and reused. nextInt(255) - 128 gives values from -128 to 126.
        if(mFakeDataBuffer == null)
            mFakeDataBuffer = new byte[mSampleCount];

        for(int i=0; i<mFakeDataBuffer.length; i++) {
            int val = new Random().nextInt(255) - 128;
            mFakeDataBuffer[i] = (byte)val;
        }

        updateData(mFakeDataBuffer, 0);
    }

    /**
     * mute audio
     */
    private void muteAudio() {
        mMuteAudio = true;
        if (mPlayer != null) {
            try {
                // Mute lowers the volume but keeps the player running, unlike stop, so the ring
                // keeps receiving data. mMuteAudio is set even without a player, so onPrepared can
                // mute it later.
                mPlayer.setVolume(0.002f, 0.002f);
            }catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * just play a local track
     */
    private void playAudio() {
        mMuteAudio = false;
        playMusic(true);
    }

    /**
     * fake player
     */
    private void startFakeData() {
        // Cancels any running timer so at most one feeds data. It fires every 50 ms, about 20
        // updates per second, on the timer thread.
        stopFakeData();
        mFakeTimer = new Timer();
        mFakeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(mFakeTimer == null)
                    cancel();

                fakeData();
            }
        }, 0, 50);
    }

    /**
     * stop button pressed
     */
    private void stopAudio() {
        mMuteAudio = false;
        playMusic(false);
    }

    /**
     * stop fake player
     */
    private void stopFakeData() {
        if(mFakeTimer == null)
            return;

        // Cleared so a second stop does nothing and startFakeData creates a fresh timer.
        mFakeTimer.cancel();
        mFakeTimer.purge();
        mFakeTimer = null;
    }

    /**
     * this function is called when we click on the button
     */
    private void switchButtonFrom(int nPicID) {
        // reset all
        mButtons[0].setGlobalPosition(-1000, 0, 0);
        // All buttons are hidden first; at most one is moved back in below.
        mButtons[1].setGlobalPosition(-1000, 0, 0);
        mButtons[2].setGlobalPosition(-1000, 0, 0);

        // without audio permission the first "button" we need is to activate the data stream
        if(mFakeData && nPicID == R.drawable.stop_audio && askForAudioPermission()) {
            // Stop clicked in fake mode while permission is being asked: the mute button stays and
            // no state changes. responseFromAudioRequest carries on from here.
            mButtons[1].setGlobalPosition(mGlobalPos[0] + 0.04f, mGlobalPos[1] + 0.1f, mGlobalPos[2] - 0.1f);
            return;
        }

        // get the other button and mute
        Object3DData toPlace = mButtons[0];
        // The button shown names the state just entered: play → muted, mute → stopped, stop →
        // playing.
        switch (nPicID) {
            case R.drawable.play_audio:
                toPlace = mButtons[1];
                muteAudio();
                mPlayMusic = true;
                break;
            case R.drawable.mute_audio:
                toPlace = mButtons[2];
                stopAudio();
                mPlayMusic = false;
                break;
            case R.drawable.stop_audio:
                toPlace = mButtons[0];
                playAudio();
                mPlayMusic = true;
                break;
        }

        // set the new positions
        toPlace.setGlobalPosition(mGlobalPos[0] + 0.04f, mGlobalPos[1] + 0.1f, mGlobalPos[2] - 0.1f);

        // animate text from
        mTextAnim.switchFrom(nPicID);
    }

    /**
     * update data
     */
    private void updateData(byte[] bytes, int samplingRate) {
        AudioVisualizer visual = mVisual;   // the render thread may replace it meanwhile
        if (!mDataDisplayed || visual == null)
            return;

        visual.updateData(bytes, samplingRate);

        // Stays cleared until the next updateRing, so only one batch is applied per frame.
        mDataDisplayed = false;
    }

    /**
     * update location and number of points
     */
    private void updateRing() {
        if (mVisual != null)
            mVisual.updateRing( 0.5f, 1, mSampleCount);

        mDataDisplayed = true;
    }

    /**
     * apply new settings that were set in the Dialog
     *
     * @param mainColor
     * @param uri
     */
    public void applySettings(int mainColor, String uri) {
        // set main color
        mMainColor = mainColor;

        // set background music (convert string to uri)
        Uri song = uri==null || uri.length() < 1 ? null : Uri.parse(uri);
        // Recreates the source even for the same URI. Null or empty text selects the built-in
        // track.
        setBackgroundMusic(song);

        // if we made new colors
        createColors( mainColor);
        // Applying settings always resumes playback.
        mPlayMusic = true;

        // set the buttons
        if (mButtons[0] != null) {
            mButtons[0].setColor(mCLR);
            mButtons[1].setColor(mCLR);
            mButtons[2].setColor(mCLR);
        }

        if (mVisual != null)
            mVisual.applySettings( mainColor);

        // Null until the GL surface exists.
        if(mTextAnim != null)
            mTextAnim.setColor(mCLR);

        // initiate the sound player
        playMusic(mPlayMusic);

        if (!mPlayMusic)
            mVisual.resetData();
    }

    /**
     * release resources
     */
    public void onDestroy() {
        // The effects are released before the player whose session they are bound to. stop is only
        // called once the player is prepared.
        if (mPlayerIsPrepared)
            mPlayer.stop();

        if (mVisualizer != null)
            mVisualizer.release();

        if (mEqualizer != null)
            mEqualizer.release();

        if (mPlayer != null)
            mPlayer.release();
    }

    /**
     * stop audio from playing
     */
    public void onPause() {
        // Pauses without touching mPlayMusic, so onResume restores the earlier state.
        playMusic(false);
    }

    /**
     * update point values before paint the frame
     */
    @Override
    public void onPreDrawFrame(long elapsedTime) {
        // get the text animator
        if(mTextAnim != null)
            mTextAnim.animate(elapsedTime);

        // if we are not playing skip visual
        if (!mPlayMusic)
            return;

        // update values
        updateRing();

        // change visual if passed 30 seconds
        lastChange += elapsedTime;
        // Only counts while playing, because the method returns above when stopped. A stopped
        // widget keeps its visual.
        if (lastChange > 30000) {
            createRandomVisual();
            lastChange = 0;
        }
    }

    @Override
    public void onPostDrawFrame(long elapsedTime) {

    }

    /**
     * reset media player after pause
     */
    public void onResume() {
        // Before preparation, onPrepared starts playback, so nothing is done here. The saved mute
        // flag is reapplied because playMusic(true) restores the playing volume.
        if (mPlayerIsPrepared) {
            // select random visual
            createRandomVisual();

            // mute the audio
            boolean muteAudio = mMuteAudio;

            // play audio
            playMusic(mPlayMusic);

            // mute again
            if (muteAudio)
                muteAudio();

            // if stop is needed
            if (!mPlayMusic)
                stopAudio();
        }
    }

    /**
     * play music
     */
    public void playMusic(boolean bPlay) {
        // In fake mode the MediaPlayer is left alone; only the timer is started or stopped.
        if(mFakeData) {
            if(bPlay)
                startFakeData();
            else
                stopFakeData();
            return;
        }

        // create the player if needed
        if (mPlayer == null && bPlay)
            setBackgroundMusic(m_backgroundMusic);

        // calculate level
        final double maxVol = MAX_VOLUME;
        // Log scale: log(80)/log(100) ≈ 0.952, so vol ≈ 0.048 of full volume.
        int volume = 80;
        final float log1 = (float) (Math.log(volume) / Math.log(maxVol));
        final float vol = 1 - log1;

        // enable visualizer
        if (mVisualizer != null)
            mVisualizer.setEnabled(bPlay);

        // play the music
        if (mPlayer != null && mPlayerIsPrepared) {
            try {
                if (bPlay) {
                    // Looping and volume are set again before every start, since mute left the
                    // volume near zero.
                    mPlayer.setLooping(true);
                    mPlayer.setVolume(vol, vol);
                    mPlayer.start();
                } else {
                    mPlayer.setVolume(0, 0);
                    mPlayer.pause();
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void processRotate(float angleDegX, float angleDegY) {
        // nop
    }

    /**
     * we finished waiting for response to the permission from the user
     *
     * @param bAccepted
     */
    public void responseFromAudioRequest(boolean bAccepted) {
        // A grant switches to the real player; a refusal keeps fake data.
        mFakeData = !bAccepted;

        // accepted
        if (bAccepted) {
            // start playing and visualizer
            mPlayMusic = true;
            // The player comes first so createVisualizer can read its session id. Then only the
            // mute button is shown, as at startup.
            playMusic(mPlayMusic);
            createVisualizer();

            mButtons[0].setGlobalPosition(-1000, 0, 0);
            mButtons[2].setGlobalPosition(-1000, 0, 0);

            mButtons[1].setGlobalPosition(mGlobalPos[0] + 0.04f, mGlobalPos[1] + 0.1f, mGlobalPos[2] - 0.1f);
        }
    }

    /**
     * create and set background
     *
     * @param song
     */
    public boolean setBackgroundMusic(Uri song) {
        // If a URI fails, this retries once with the built-in track. The null case never recurses
        // again.
        m_backgroundMusic = song;

        // create player and set source
        // if we failed and we use file, use default audio
        if(!createMediaPlayer(song, R.raw.boxcat) && song != null)
            setBackgroundMusic(null);

        // True when the built-in track is in use, including after a fallback.
        return m_backgroundMusic == null;
    }
}
