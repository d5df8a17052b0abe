package com.jaldalor.cpuinformation.utils.speedtest;

import android.util.Log;

/**
 * Common part of HttpDownloadTest and HttpUploadTest: a thread that moves data to or from the server for at most
 * TEST_DURATION_IN_SEC seconds, reports its progress and completion and measures the rate.
 */
public abstract class HttpSpeedTest extends Thread {

    /**
     * Upper limit on a test's duration, checked between reads and between parts.
     */
    public static final int TEST_DURATION_IN_SEC = 15;
    public String mFileURL = "";
    public long mBytes = 0;
    public long mStartTime = 0;
    public long mElapsedTime = 0;
    public double mFinalRate = 0;
    public int mCount = 0;
    public boolean finished = false;
    public OnTaskComplete mCallback = null;

    public HttpSpeedTest(String fileURL) {
        mFileURL = fileURL;
    }

    public double getBPSRate() {
        if (mElapsedTime <= 0) {
            return 0;
        }
        // Bits per second: 1,250,000 bytes in 1000 ms gives 10,000,000 bps, i.e. mFinalRate 10.0
        // Mbps.
        return mBytes * 8.0 * 1000.0 / mElapsedTime;
    }

    public boolean isFinished() {
        return finished;
    }

    //optional
    public void registerCallback(OnTaskComplete callback) {
        mCallback = callback;
    }

    protected boolean isTimeUp() {
        // Checks mElapsedTime, which changes only when progress is reported or a part finishes,
        // not the live clock.
        return mElapsedTime >= TEST_DURATION_IN_SEC * 1000L;
    }

    // part partIndex of partCount, partBytes of its partLength bytes done
    protected void onProgressUpdate(int partIndex, int partCount, long partBytes, long partLength) {
        mElapsedTime = System.currentTimeMillis() - mStartTime;
        // The greater of parts done and time used: part 2 of 10 half done is 25%, at 6 s of 15 s
        // it is 40%, so 40 is reported.
        float part = partLength > 0 ? (float) partBytes / partLength : 0;
        float progress = Math.max((partIndex + part) / partCount,
                mElapsedTime / (TEST_DURATION_IN_SEC * 1000.0f)) * 100.0f;
        if (mCallback != null)
            mCallback.onProgress(Math.min(progress, 100.0f));
    }

    // moves the data, counting it in mBytes and the finished parts in mCount; false when the server refuses a part
    protected abstract boolean transfer() throws Exception;

    @Override
    public void run() {
        boolean success;
        // Set before transfer() so progress updates measure from the start.
        mStartTime = System.currentTimeMillis();
        try {
            success = transfer();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        mElapsedTime = System.currentTimeMillis() - mStartTime;
        // A run with no bytes counts as failed even if transfer() returned true.
        success = success && mBytes > 0;
        mFinalRate = getBPSRate() / 1000000.0;
        Log.i("SPEEDTEST", getClass().getSimpleName() + ": " + mBytes + " bytes in " + mElapsedTime + " ms = " + mFinalRate + " Mbps");

        // Set before the callback, which runs on this worker thread, not the UI thread.
        finished = true;
        if (mCallback != null)
            mCallback.onCompletion(success, mCount);
    }

    public interface OnTaskComplete {
        void onCompletion(boolean success, int count);

        void onProgress(float progress);
    }
}
