package com.jaldalor.cpuinformation.utils.speedtest;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the server's random pictures (random350x350.jpg ... random4000x4000.jpg, beside its upload.php)
 * one after another for at most TEST_DURATION_IN_SEC seconds and measures the download rate.
 */
public class HttpDownloadTest extends Thread {

    public static final int TEST_DURATION_IN_SEC = 15;
    public static final int[] FILE_SIZES = {350, 500, 750, 1000, 1500, 2000, 2500, 3000, 3500, 4000};
    public String mFileURL = "";
    public long mDownloadedBytes = 0;
    public long mStartTime = 0;
    public long mElapsedTime = 0;
    public double mFinalDownloadRate = 0;
    public int mCount = 0;
    public boolean finished = false;
    public OnTaskComplete mCallback = null;

    public HttpDownloadTest(String fileURL) {
        mFileURL = fileURL;
    }

    public double getBPSRate() {
        if (mElapsedTime <= 0) {
            return 0;
        }
        return mDownloadedBytes * 8.0 * 1000.0 / mElapsedTime;
    }

    public double getFinalDownloadRate() {
        return mFinalDownloadRate;
    }

    public boolean isFinished() {
        return finished;
    }

    //optional
    public void registerCallback(OnTaskComplete context) {
        mCallback = context;
    }

    private boolean isTimeUp() {
        return mElapsedTime >= TEST_DURATION_IN_SEC * 1000L;
    }

    private void onProgressUpdate(int fileIndex, long fileBytes, long fileLength) {
        mElapsedTime = System.currentTimeMillis() - mStartTime;
        float filePart = fileLength > 0 ? (float) fileBytes / fileLength : 0;
        float progress = Math.max((fileIndex + filePart) / FILE_SIZES.length,
                mElapsedTime / (TEST_DURATION_IN_SEC * 1000.0f)) * 100.0f;
        if (mCallback != null)
            mCallback.onProgress(Math.min(progress, 100.0f));
    }

    @Override
    public void run() {
        boolean success = true;
        mStartTime = System.currentTimeMillis();
        byte[] buffer = new byte[10240];
        try {
            for (int cntr = 0; cntr < FILE_SIZES.length && !isTimeUp(); ++cntr) {
                URL url = new URL(mFileURL + "random" + FILE_SIZES[cntr] + "x" + FILE_SIZES[cntr] + ".jpg");
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setConnectTimeout(5000);
                httpConn.setReadTimeout(5000);
                if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    httpConn.disconnect();
                    success = false;
                    break;
                }
                long fileLength = httpConn.getContentLengthLong();
                long fileBytes = 0;
                InputStream inputStream = httpConn.getInputStream();
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    mDownloadedBytes += len;
                    fileBytes += len;
                    onProgressUpdate(cntr, fileBytes, fileLength);
                    if (isTimeUp()) break;
                }
                inputStream.close();
                httpConn.disconnect();
                mCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        mElapsedTime = System.currentTimeMillis() - mStartTime;
        success = success && mDownloadedBytes > 0;
        mFinalDownloadRate = getBPSRate() / 1000000.0;
        Log.i("SPEEDTEST", "download " + mDownloadedBytes + " bytes in " + mElapsedTime + " ms = " + mFinalDownloadRate + " Mbps");

        finished = true;
        if (mCallback != null)
            mCallback.onCompletion(success, mCount);
    }

    public interface OnTaskComplete {
        void onCompletion(boolean success, int count);

        void onProgress(float progress);
    }
}
