/*
 * Keeps one shared SoundPool that loads a list of raw sound resources, plays them by resource id,
 * and stops or fades the streams it started. Call setSounds, then InitializeSoundPool, then
 * playSound once the ready callback has fired; playSound ignores any resource that was not in the
 * load list. Started stream ids are remembered so that stop, stopByID and the fade steps can act
 * on them. DestroyInstance releases the pool and drops the singleton, while the sound on/off flag
 * stays in a static field outside the instance.
 */
package com.mivoro;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * keeps the short sounds of a screen loaded in one SoundPool
 */
public class SoundPoolManager {

    /**
     * Called once, when every issued load has reported back.
     */
    public interface ISoundPoolLoaded {
        void onSuccess();
    }

    /**
     * At most six streams play at once. A fade runs eleven volume steps 40 ms apart, spanning 400
     * ms.
     */
    public static final int MAX_STREAMS = 6;
    public static final int FADE_STEPS = 10;
    public static final long FADE_STEP_MS = 40;

    /**
     * Created lazily by getInstance and cleared by DestroyInstance; both methods are synchronized
     * on the class.
     */
    private static SoundPoolManager instance = null;

    // global sound switch, kept when the pool is created again
    private static boolean mPlaySound = true;

    public SoundPool mSoundPool = null;

    // raw resource ids to load and their sound ids in the pool
    public List<Integer> mSounds = new ArrayList<>();
    /**
     * Maps each raw resource id to the sample id that load returned. Its size is the number of
     * load answers the ready check waits for.
     */
    public Map<Integer, Integer> mSoundIds = new HashMap<>();
    /**
     * Counts load answers, including failed ones.
     */
    public int mLoadedCount = 0;
    public boolean mInitialized = false;

    // streams that were started and the last one
    public List<Integer> mStreams = new ArrayList<>();
    /**
     * Zero means no stream is remembered, which matches the zero SoundPool returns for a failed
     * play.
     */
    public int mLastStreamID = 0;

    /**
     * Fade steps are posted to this handler, so they run on the main thread.
     */
    public Handler mFadeHandler = new Handler(Looper.getMainLooper());

    private SoundPoolManager() {
    }

    public static synchronized SoundPoolManager getInstance() {
        if (instance == null) {
            instance = new SoundPoolManager();
        }
        return instance;
    }

    /**
     * The next getInstance call builds a fresh manager with no pool. The sound switch survives
     * because it is static.
     */
    public static synchronized void DestroyInstance() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    public void setSounds(List<Integer> sounds) {
        mSounds = sounds;
    }

    /**
     * Builds a new pool for game sonification, then issues one background load per entry of
     * mSounds at priority 1. The listener reports when the pool is ready.
     */
    public void InitializeSoundPool(Context context, final ISoundPoolLoaded callback) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(attributes)
                .build();

        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // A failed load is only logged and still counts toward readiness, so one bad
                // resource does not stop the callback from firing.
                if (status != 0) {
                    Log.e("SoundPoolManager", "sound " + sampleId + " failed to load");
                }

                // every sound answered: the pool is ready
                mLoadedCount++;
                // The mInitialized guard limits the callback to a single call. With an empty sound
                // list, no load ever answers and the callback never fires.
                if (mLoadedCount == mSoundIds.size() && !mInitialized) {
                    mInitialized = true;
                    callback.onSuccess();
                }
            }
        });

        for (Integer rawId : mSounds) {
            mSoundIds.put(rawId, mSoundPool.load(context, rawId, 1));
        }
    }

    public boolean initialized() {
        return mInitialized;
    }

    public synchronized void playSound(int rawResId, float volume, boolean loop) {
        Integer soundId = mSoundIds.get(rawResId);
        if (mSoundPool == null || soundId == null) {
            return;
        }

        // Both channels get the same volume. A loop count of -1 repeats until stopped and 0 plays
        // once, at normal rate and priority 1.
        int streamID = mSoundPool.play(soundId, volume, volume, 1, loop ? -1 : 0, 1.0f);
        // A zero stream id means the play failed, so it is not remembered.
        if (streamID != 0) {
            mStreams.add(streamID);
            mLastStreamID = streamID;
        }
    }

    public synchronized void stop() {
        // Pending fade steps are cancelled as well, so a fade in progress ends with the stop.
        mFadeHandler.removeCallbacksAndMessages(null);
        if (mSoundPool != null) {
            for (Integer streamID : mStreams) {
                mSoundPool.stop(streamID);
            }
        }
        mStreams.clear();
        mLastStreamID = 0;
    }

    // stop only the last started sound
    public synchronized void stopByID() {
        if (mSoundPool != null && mLastStreamID != 0) {
            mSoundPool.stop(mLastStreamID);
            // Boxing the id makes remove match by value; passing a plain int would treat it as a
            // list index.
            mStreams.remove(Integer.valueOf(mLastStreamID));
        }
        mLastStreamID = 0;
    }

    // change the volume of the playing sounds step by step: from -> to when fading in, to -> from when fading out
    public void fade(boolean fadeIn, float from, float to) {
        final float start = fadeIn ? from : to;
        final float end = fadeIn ? to : from;

        // Clearing pending posts first lets a new fade replace one that is still running instead
        // of interleaving with it.
        mFadeHandler.removeCallbacksAndMessages(null);
        for (int i = 0; i <= FADE_STEPS; i++) {
            // The steps are linear. For example, fading out with from 0 and to 1 runs from 1 down
            // to 0, and step 5, posted at 200 ms, sets 1 + (0 - 1) * 5 / 10 = 0.5.
            final float volume = start + (end - start) * i / FADE_STEPS;
            mFadeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVolume(volume);
                }
            }, i * FADE_STEP_MS);
        }
    }

    private synchronized void setVolume(float volume) {
        for (Integer streamID : mStreams) {
            mSoundPool.setVolume(streamID, volume, volume);
        }
    }

    public void setPlaySound(boolean playSound) {
        mPlaySound = playSound;
    }

    public boolean isPlaySound() {
        return mPlaySound;
    }

    private synchronized void release() {
        // Streams are stopped before the pool is released. mInitialized is reset so initialized()
        // reports false until a new pool has loaded.
        stop();
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        mInitialized = false;
    }
}
