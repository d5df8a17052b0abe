package com.jaldalor.cpuinformation.utils.speedtest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Posts blocks of random form data of growing size to the server's upload.php for at most
 * TEST_DURATION_IN_SEC seconds; the server answers "size=N" with the bytes it received.
 */
public class HttpUploadTest extends Thread {

    public static final int TEST_DURATION_IN_SEC = 15;
    public static final int[] UPLOAD_SIZES = {256 * 1024, 512 * 1024, 1024 * 1024, 2048 * 1024, 4096 * 1024, 8192 * 1024};
    public static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    public String mFileURL = "";
    public long mUploadedBytes = 0;
    public long mStartTime = 0;
    public long mElapsedTime = 0;
    public double mFinalUploadRate = 0;
    public int mCount = 0;
    public boolean finished = false;
    public OnTaskComplete mCallback = null;

    public HttpUploadTest(String fileURL) {
        mFileURL = fileURL;
    }

    public double getBPSRate() {
        if (mElapsedTime <= 0) {
            return 0;
        }
        return mUploadedBytes * 8.0 * 1000.0 / mElapsedTime;
    }

    public double getFinalUploadRate() {
        return mFinalUploadRate;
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

    private void onProgressUpdate(int blockIndex, long blockBytes, long blockLength) {
        mElapsedTime = System.currentTimeMillis() - mStartTime;
        float progress = Math.max((blockIndex + (float) blockBytes / blockLength) / UPLOAD_SIZES.length,
                mElapsedTime / (TEST_DURATION_IN_SEC * 1000.0f)) * 100.0f;
        if (mCallback != null)
            mCallback.onProgress(Math.min(progress, 100.0f));
    }

    @Override
    public void run() {
        boolean success = true;
        mStartTime = System.currentTimeMillis();
        Random random = new Random();
        byte[] buffer = new byte[10240];
        try {
            for (int cntr = 0; cntr < UPLOAD_SIZES.length && !isTimeUp(); ++cntr) {
                byte[] prefix = "content1=".getBytes("US-ASCII");
                int length = UPLOAD_SIZES[cntr];
                HttpURLConnection httpConn = (HttpURLConnection) new URL(mFileURL).openConnection();
                httpConn.setConnectTimeout(5000);
                httpConn.setReadTimeout(5000);
                httpConn.setDoOutput(true);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpConn.setFixedLengthStreamingMode(length);
                OutputStream outputStream = httpConn.getOutputStream();
                outputStream.write(prefix);
                int sent = prefix.length;
                while (sent < length) {
                    int len = Math.min(buffer.length, length - sent);
                    for (int i = 0; i < len; ++i) {
                        buffer[i] = (byte) CHARS.charAt(random.nextInt(CHARS.length()));
                    }
                    outputStream.write(buffer, 0, len);
                    sent += len;
                    onProgressUpdate(cntr, sent, length);
                }
                outputStream.close();

                if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    httpConn.disconnect();
                    success = false;
                    break;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                // the server tells how many bytes it received: "size=N"
                String answer = reader.readLine();
                reader.close();
                httpConn.disconnect();
                mUploadedBytes += Long.parseLong(answer.split("size=")[1].trim());
                mElapsedTime = System.currentTimeMillis() - mStartTime;
                mCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        mElapsedTime = System.currentTimeMillis() - mStartTime;
        success = success && mUploadedBytes > 0;
        mFinalUploadRate = getBPSRate() / 1000000.0;
        Log.i("SPEEDTEST", "upload " + mUploadedBytes + " bytes in " + mElapsedTime + " ms = " + mFinalUploadRate + " Mbps");

        finished = true;
        if (mCallback != null)
            mCallback.onCompletion(success, mCount);
    }

    public interface OnTaskComplete {
        void onCompletion(boolean success, int count);

        void onProgress(float progress);
    }
}
