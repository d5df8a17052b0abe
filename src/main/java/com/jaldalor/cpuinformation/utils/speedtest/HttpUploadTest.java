/*
 * The upload half of the speed test. transfer, called by HttpSpeedTest.run on the test thread,
 * posts one request per size in UPLOAD_SIZES until the sizes run out or time is up. It adds the
 * byte count each server reply confirms to mBytes, from which run computes mFinalRate in Mbps.
 */
package com.jaldalor.cpuinformation.utils.speedtest;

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
public class HttpUploadTest extends HttpSpeedTest {

    /**
     * Whole request body sizes in bytes, from 256 KiB to 8 MiB, including the form field prefix.
     */
    public static final int[] UPLOAD_SIZES = {256 * 1024, 512 * 1024, 1024 * 1024, 2048 * 1024, 4096 * 1024, 8192 * 1024};
    public static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public HttpUploadTest(String fileURL) {
        super(fileURL);
    }

    public double getFinalUploadRate() {
        return mFinalRate;
    }

    @Override
    protected boolean transfer() throws Exception {
        Random random = new Random();
        byte[] buffer = new byte[10240];
        for (int cntr = 0; cntr < UPLOAD_SIZES.length && !isTimeUp(); ++cntr) {
            byte[] prefix = "content1=".getBytes("US-ASCII");
            int length = UPLOAD_SIZES[cntr];
            HttpURLConnection httpConn = (HttpURLConnection) new URL(mFileURL).openConnection();
            try {
                httpConn.setConnectTimeout(5000);
                httpConn.setReadTimeout(5000);
                httpConn.setDoOutput(true);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The declared length must equal the bytes written: the 9-byte prefix plus length
                // - 9 random bytes. For 262144 that is 25 full 10240-byte buffers and a last one
                // of 6135.
                httpConn.setFixedLengthStreamingMode(length);
                OutputStream outputStream = httpConn.getOutputStream();
                outputStream.write(prefix);
                int sent = prefix.length;
                while (sent < length) {
                    int len = Math.min(buffer.length, length - sent);
                    for (int i = 0; i < len; ++i) {
                        // Only letters and digits, so the form value needs no URL encoding.
                        buffer[i] = (byte) CHARS.charAt(random.nextInt(CHARS.length()));
                    }
                    outputStream.write(buffer, 0, len);
                    sent += len;
                    // Progress is the larger of the share of parts done and the share of time
                    // used. Halfway through the second block it is (1 + 0.5) / 6, about 25%,
                    // unless more than 3.75 of the 15 s have passed.
                    onProgressUpdate(cntr, UPLOAD_SIZES.length, sent, length);
                }
                outputStream.close();

                if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                // the server tells how many bytes it received: "size=N"
                String answer = reader.readLine();
                reader.close();
                // A reply of "size=262144" adds 262144, so only bytes the server reports receiving
                // count toward the rate.
                mBytes += Long.parseLong(answer.split("size=")[1].trim());
                // Refreshed after the reply, so the loop's time check includes the wait for the
                // server.
                mElapsedTime = System.currentTimeMillis() - mStartTime;
            } finally {
                httpConn.disconnect();
            }
            mCount++;
        }
        return true;
    }
}
