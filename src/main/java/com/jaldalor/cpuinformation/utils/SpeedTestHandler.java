/*
 * Finds the speed-test server nearest to a latitude and longitude inside an AsyncTask.
 * doInBackground first fetches the location from a remote config when both coordinates are 0. It
 * then tries the server data cached in shared preferences, which is valid for 24 hours. Otherwise
 * it downloads a server list, parses each entry into mapValue, picks the nearest with
 * findClosestServer and caches the result through storeData. Each entry holds eight strings, in
 * order: the lat, lon, name, country, cc, sponsor, host and url attributes. onPostExecute passes
 * the success flag, upload address, chosen entry and distance to the registered callback.
 */
package com.jaldalor.cpuinformation.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speed Test Handler, which handles all utility assistance for Internet test.
 * It's extend from AsyncTask as a background emulator.
 */
public class SpeedTestHandler extends AsyncTask<Integer, Integer, Long> {
    public static final String LAST_LOADING_TIME = "last_servers_info";
    public static final String SERVER_INFOS = "server_infos";
    public static final String LAST_USED_SERVER = "last_used_server";
    public static final String USER_LAT = "user_lat";
    public static final String USER_LON = "user_lon";
    public boolean mSuccessGettingServer = true;
    public Activity mActivity = null;
    /**
     * Maps a server index to its eight fields. Keys run from 0 upward when readFromServer fills
     * the map, or are whatever the cached JSON holds.
     */
    public HashMap<Integer, List<String>> mapValue = new HashMap<>();
    public double selfLat = 0, selfLon = 0;
    public int mMaxSpeed = 0;
    //counters and flags
    public int mCount = 0;
    public boolean finished = false;
    //events handler
    public OnTaskComplete mCallback = null;
    public String uploadAddr = "";
    public List<String> info = null;
    public double distance = 0;

    public SpeedTestHandler(Activity activity, double selfLat, double selfLon) {
        mActivity = activity;
        mSuccessGettingServer = true; // saves a flag for future use
        this.selfLat = selfLat;
        this.selfLon = selfLon;
        Log.i("SPEEDTEST", "CONSTRUCTOR :: LAT=" + this.selfLat + " LON=" + this.selfLon);
    }

    /**
     * Measures the distance in metres to every server with Location.distanceTo and keeps only a
     * strictly smaller one, so on a tie the first in HashMap order wins. For example, servers at
     * 500 m and 300 m give 300 m. With an empty map serverID stays 0, get(0) returns null and the
     * success flag is cleared. mCount is counted here only when it starts at 0.
     */
    private boolean findClosestServer() {
        double tempDistance = 0 ;
        double closestDistance = 0;
        double tempMinDis = 99999999;
        int serverID = 0;
        Location locationA = new Location("Source");
        locationA.setLatitude(selfLat);
        locationA.setLongitude(selfLon);
        boolean needToCount = (mCount == 0);
        for (Integer key : mapValue.keySet()) {
            List<String> data = mapValue.get(key);
            Location locationB = new Location("Dest");
            locationB.setLatitude(Double.parseDouble(data.get(0)));
            locationB.setLongitude(Double.parseDouble(data.get(1)));
            if (needToCount) {
                mCount++;
            }
            tempDistance = locationA.distanceTo(locationB);
            if (tempMinDis > tempDistance) {
                closestDistance = tempDistance;
                tempMinDis = tempDistance;
                serverID = key;
            }
        }
        info = mapValue.get(serverID);
        distance = closestDistance;
        if (info == null) {
            mSuccessGettingServer = false;
            return false;
        } else {
            // Index 7 is the url attribute, which readFromServer stores last.
            uploadAddr = info.get(7);
            return true;
        }
    }

    /**
     * Returns true when the cache is under 24 hours old, that is 86,400,000 ms after
     * LAST_LOADING_TIME; a missing time of 0 counts as expired. It also needs either a saved
     * server for these exact coordinates, compared as floats, or at least one rebuilt server
     * entry. In the first case only uploadAddr is set, so info stays null and distance stays 0 in
     * the callback.
     */
    private boolean getDataLocally() {
        //preference
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        //current time
        long timeNow = System.currentTimeMillis();
        long expiredTime = prefs.getLong(LAST_LOADING_TIME, 0) + (1000 * 60 * 60 * 24);
        if (expiredTime < timeNow) {
            return false;
        } else {
            // unexpired data, just get it
            float oldLat = prefs.getFloat(USER_LAT, 0);
            float oldLon = prefs.getFloat(USER_LON, 0);
            if (oldLat != 0 && oldLon != 0 && (float) selfLat == oldLat && (float) selfLon == oldLon) {
                uploadAddr = prefs.getString(LAST_USED_SERVER, "");
                if (!uploadAddr.isEmpty()) {
                    return true;
                }
            }
            String values = prefs.getString(SERVER_INFOS, "");
            if (values == null || values.isEmpty()) {
                return false;
            }
            mapValue = convertToHashMap(values);
            return mapValue.size() >= 1;
        }
    }

    /**
     * Parses each server line by splitting on each attribute's opening and keeping the text up to
     * the next quote. Commas are replaced first because storeData joins fields with commas and
     * convertToHashMap splits on them. Any exception, including a missing attribute, discards
     * every entry read so far.
     */
    private void readFromServer(URL url) {
        mCount = 0;
        try (InputStream is = url.openStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("<server url")) {
                    line = line.replace(',', ' ');
                    String domain = line.split("server url=\"")[1].split("\"")[0];
                    List<String> data = Arrays.asList(line.split("lat=\"")[1].split("\"")[0],
                            line.split("lon=\"")[1].split("\"")[0], line.split("name=\"")[1].split("\"")[0],
                            line.split("country=\"")[1].split("\"")[0], line.split("cc=\"")[1].split("\"")[0],
                            line.split("sponsor=\"")[1].split("\"")[0], line.split("host=\"")[1].split("\"")[0],
                            domain);
                    mapValue.put(mCount, data);
                    mCount++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mapValue.clear();
        }
    }

    /**
     * Writes mapValue as a JSON array of one-key objects, such as [{"0":"1.0,2.0,..."}], together
     * with the time, the chosen server and the coordinates. It runs only after findClosestServer
     * succeeds, so the map is non-empty and setLength removes a trailing comma.
     */
    private void storeData() {
        mCount = 0;
        //preference
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        final SharedPreferences.Editor editor = prefs.edit();
        //saving final result to the preference
        StringBuilder builder = new StringBuilder(mapValue.size() * 100);
        builder.append("[");
        for (Map.Entry<Integer, List<String>> entry : mapValue.entrySet()) {
            mCount++;
            int key = entry.getKey();
            String newData = TextUtils.join(",", entry.getValue());
            builder.append("{\"" + key + "\":\"" + newData + "\"},");
        }
        builder.setLength(builder.length() - 1);
        builder.append("]");
        String mapValues = builder.toString();
        long timeNow = System.currentTimeMillis();
        editor.putLong(LAST_LOADING_TIME, timeNow);
        editor.putString(SERVER_INFOS, mapValues);
        editor.putString(LAST_USED_SERVER, uploadAddr);
        editor.putFloat(USER_LAT, (float) selfLat);
        editor.putFloat(USER_LON, (float) selfLon);
        editor.apply();
    }

    /**
     * Each object's single key becomes the integer index, and its value is split back into fields
     * on commas. A JSONException returns the entries parsed so far, which may be none.
     */
    public HashMap<Integer, List<String>> convertToHashMap(String data) {
        HashMap<Integer, List<String>> output = new HashMap<>();
        try {
            JSONArray jsonarray = new JSONArray(data);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                // getting the key as string that contains the value
                String key = jsonobject.names().get(0).toString();
                List<String> value = Arrays.asList(jsonobject.
                        getString(key).split(","));
                output.put(Integer.parseInt(key), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

    public int getCount() {
        return mCount;
    }

    public HashMap<Integer, List<String>> getMapValue() {
        return mapValue;
    }

    public double getSelfLat() {
        return selfLat;
    }

    public double getSelfLon() {
        return selfLon;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public Long doInBackground(Integer... values) {
        // values[0] must be present. onPostExecute does not read this method's return value.
        mMaxSpeed = values[0];
        mSuccessGettingServer = true;
        if (selfLat == 0 && selfLon == 0) {
            try (InputStream is = new URL("https://www.speedtest.net/speedtest-config.php").openStream()) {
                int ch;
                StringBuffer sb = new StringBuffer();
                // Reads one character at a time and stops once the text contains "isp=", so lat
                // and lon must come before it. For example, lat="1.5" lon="2.5" isp= gives 1.5
                // after cutting at the space and dropping the quote.
                while ((ch = is.read()) != (-1)) {
                    //Something here to avoid full loading.
                    sb.append((char) ch);
                    if (sb.toString().contains("isp=")) {
                        selfLat = Double.parseDouble(sb.toString().split("lat=\"")[1].split(" ")[0].replace("\"", ""));
                        selfLon = Double.parseDouble(sb.toString().split("lon=\"")[1].split(" ")[0].replace("\"", ""));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mSuccessGettingServer = false;
                return 0L;
            }
        }

        if (getDataLocally()) {
            // A cache hit with no saved address means only the map was loaded, so the nearest
            // server is chosen from it without storing again.
            if (uploadAddr.isEmpty()) {
                findClosestServer();
            }
            finished = true;
            return 10L;
        }

        try {
            readFromServer(new URL("https://www.speedtest.net/speedtest-servers-static.php"));
            // The second list is read only when the first gives no entries, either because it was
            // empty or because an error cleared the map.
            if (mapValue.size() < 1)
                readFromServer(new URL("http://www.mivoro.com/server_list.xml"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (findClosestServer()) storeData();
        finished = true;
        return 10L;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        //No need to do something
    }

    @Override
    public void onPostExecute(Long result) {
        if (mCallback != null)
            mCallback.onCompletion(mSuccessGettingServer, uploadAddr, info, distance);
    }

    //optional
    public void registerCallback(OnTaskComplete callback) {
        mCallback = callback;
    }

    public interface OnTaskComplete {
        void onCompletion(boolean success, String url, List<String> info, double distance);
    }
}
