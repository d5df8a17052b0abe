/*
 * The download half of the speed test. HttpSpeedTest.run calls transfer on the test thread, which
 * fetches one picture per size in FILE_SIZES, adding every read to mBytes and each finished
 * request to mCount. run then turns those totals into mFinalRate in Mbps.
 */
package com.jaldalor.cpuinformation.utils.speedtest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the server's random pictures (random350x350.jpg ... random4000x4000.jpg, beside its upload.php)
 * one after another for at most TEST_DURATION_IN_SEC seconds and measures the download rate.
 */
public class HttpDownloadTest extends HttpSpeedTest {

    public static final int[] FILE_SIZES = {350, 500, 750, 1000, 1500, 2000, 2500, 3000, 3500, 4000};

    public HttpDownloadTest(String fileURL) {
        super(fileURL);
    }

    public double getFinalDownloadRate() {
        return mFinalRate;
    }

    @Override
    protected boolean transfer() throws Exception {
        byte[] buffer = new byte[10240];
        for (int cntr = 0; cntr < FILE_SIZES.length && !isTimeUp(); ++cntr) {
            // mFileURL is joined directly to the name, so it must end where the file name begins.
            // Index 2 asks for random750x750.jpg.
            URL url = new URL(mFileURL + "random" + FILE_SIZES[cntr] + "x" + FILE_SIZES[cntr] + ".jpg");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            try {
                httpConn.setConnectTimeout(5000);
                httpConn.setReadTimeout(5000);
                // Any status other than 200 ends the whole test as a failure, not just this file.
                if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // This is -1 when the server sends no length; progress inside the file then counts
                // as zero.
                long fileLength = httpConn.getContentLengthLong();
                long fileBytes = 0;
                InputStream inputStream = httpConn.getInputStream();
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    mBytes += len;
                    fileBytes += len;
                    onProgressUpdate(cntr, FILE_SIZES.length, fileBytes, fileLength);
                    // When time runs out mid-file, the partly read file still counts in mCount,
                    // and its bytes in mBytes.
                    if (isTimeUp()) break;
                }
                inputStream.close();
            } finally {
                httpConn.disconnect();
            }
            mCount++;
        }
        return true;
    }
}
