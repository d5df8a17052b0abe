/*
 * Looks up device details for one IMEI on a worker thread. run() appends the number to a lookup
 * address and fetches the page. When the body is longer than 1000 characters, filterUnlockerCA
 * converts it to text and copies the values that follow known labels into mInfo. When run() ends
 * it sets finished and calls onPostExecute, which passes the fields to any registered callback on
 * that same worker thread. mInfo is static, so all instances share one array, and each constructor
 * resets every slot to "Unknown".
 */
package com.jaldalor.cpuinformation.utils;

import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadIMEI extends Thread {

    /**
     * Indices into mInfo. getInfo takes one of these, and any value outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int BRAND = 0,
            MODEL = 1,
            BLACKLIST_STATUS = 2,
            MODEL_NUMBER = 3,
            WARRANTY_START = 4,
            WARRANTY_END = 5;
    public static final int MAX_INFO_COUNT = 6;
    public static String[] mInfo = new String[MAX_INFO_COUNT];
    public static final int TEST_DURATION_IN_SEC = 15;
    /**
     * Number of label lines matched by the last parse. onPostExecute reports success only when it
     * reaches MAX_INFO_COUNT.
     */
    public int mFoundInfo = 0;
    public String mTargetURL = "https://lookup.unlockr.ca/imei/";
    public String mIMEINumber = "355455060834881";
    public String mResultString = "";
    public boolean finished = false;
    public HttpURLConnection httpConn = null;
    public OnTaskComplete mCallback = null;

    public DownloadIMEI(String mIMEINumber) {
        this.mIMEINumber = mIMEINumber;
        for (int cntr = 0; cntr < MAX_INFO_COUNT; ++cntr) {
            mInfo[cntr] = "Unknown";
        }
    }

    /**
     * Converts the HTML to plain lines, drops the first line and any line under two characters,
     * then treats each line as a possible label whose value is the next line. For example, lines
     * "Brand:", "X", "Model:", "Y" set BRAND to "X" and MODEL to "Y" and return 2. The count grows
     * once per matched label, so a repeated label counts twice.
     */
    private int filterUnlockerCA(String html) {
        String[] strRemaining = Html.fromHtml(html).toString().split("\\n");
        String[] strFiltered = new String[strRemaining.length];
        int cntr, filteredCount = 0;

        //get rid of the first line
        for (cntr = 1; cntr < strRemaining.length; ++cntr) {
            if (strRemaining[cntr].length() >= 2) {
                strFiltered[filteredCount++] = strRemaining[cntr];
            }
        }
        strRemaining = strFiltered;

        mFoundInfo = 0;

        // each label line is followed by its value line
        for (cntr = 0; cntr < filteredCount - 1; ++cntr) {
            String lcCurrent = strRemaining[cntr].toLowerCase();
            String currentText = strRemaining[cntr + 1];

            if (lcCurrent.contains("brand:")) {
                mInfo[BRAND] = currentText;
            } else if (lcCurrent.contains("model:")) {
                mInfo[MODEL] = currentText;
            } else if (lcCurrent.contains("blacklist status:")) {
                mInfo[BLACKLIST_STATUS] = currentText;
            } else if (lcCurrent.contains("model number:")) {
                mInfo[MODEL_NUMBER] = currentText;
            } else if (lcCurrent.contains("warranty:")) {
                mInfo[WARRANTY_START] = currentText;
            } else if (lcCurrent.contains("warranty end date:")) {
                mInfo[WARRANTY_END] = currentText;
            } else if (lcCurrent.contains("learn more")) {
                break;
            } else {
                continue;
            }

            mFoundInfo++;
        }
        Log.d("IMEI_INFO", "InformationCount= " + mFoundInfo);
        return mFoundInfo;
    }

    /**
     * Reads the stream as UTF-8 in chunks of bufferSize chars. Closing the reader also closes the
     * stream. An IOException discards what was read and returns an empty string.
     */
    public static String slurp(final InputStream is, final int bufferSize) {
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        try {
            Reader in = new InputStreamReader(is, "UTF-8");
            try {
                for (; ; ) {
                    int rsz = in.read(buffer, 0, buffer.length);
                    if (rsz < 0)
                        break;
                    out.append(buffer, 0, rsz);
                }
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            return "";
        }
        return out.toString();
    }

    public String getInfo(int fieldId) {
        return mInfo[fieldId];
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Fields that no label matched keep "Unknown".
     */
    public void onPostExecute() {
        if (mCallback != null)
            mCallback.onCompletion(mFoundInfo >= MAX_INFO_COUNT, mInfo);
    }

    //optional
    public void registerCallback(OnTaskComplete callback) {
        mCallback = callback;
    }

    @Override
    public void run() {
        String link = mTargetURL + mIMEINumber;
        // Stays 0 if opening the connection throws, which leads to the "Link not found" branch
        // instead of a read.
        int responseCode = 0;
        try {
            URL url = new URL(link);
            httpConn = (HttpURLConnection) url.openConnection();
            responseCode = httpConn.getResponseCode();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputstream = httpConn.getInputStream();

                mResultString = slurp(inputstream, 1024);

                // A shorter body leaves mInfo and mFoundInfo as they were.
                if (mResultString.length() > 1000) {
                    filterUnlockerCA(mResultString);
                }

                inputstream.close();
            } else {
                Log.d("IMEI_INFO", "Link not found...");
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (httpConn != null) httpConn.disconnect();
        }

        // finished is set before the callback runs, so a callback that checks isFinished sees
        // true.
        finished = true;
        onPostExecute();
    }

    public void setContent(String content) {
        mResultString = content;
    }

    public interface OnTaskComplete {
        void onCompletion(boolean success, String[] info);
    }
}
