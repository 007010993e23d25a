/*
 * Reads JSON from three sources: a .txt asset, a file in the app's private files directory, and a
 * URL whose response is cached in that directory. refreshDataIfNeeded ties the last two together.
 * A cached file younger than maxAge seconds is parsed and returned. Otherwise the URL is fetched
 * through JSONParser and, on success, written back under the same file name, so the next call
 * within maxAge reads the file instead of the network.
 */
package com.alvivo.android.crcc.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class DataUtils {

    /**
     * The name is given without extension, and ".txt" is appended. Lines are joined with no
     * separator, so the JSON must not depend on line breaks. A read failure is swallowed, and
     * whatever was read so far, possibly an empty string, is still handed to JSONParser.
     */
    public static JSONObject readTxtAssetsFile(String file, Context context) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("");
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(file + ".txt")));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                stringBuilder.append(mLine);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        JSONParser jsonParser = new JSONParser();
        return jsonParser.getJSONFromString(stringBuilder.toString());
    }

    /**
     * Returns null when the file does not exist or when opening, decoding as UTF-8 or parsing
     * fails. The file is read with a single read call into a buffer sized by available().
     */
    public static JSONObject getLocalData(Context context, String fileName) {

        try {
            File path = context.getFilesDir();

            File readFrom = new File(path, fileName);

            if (readFrom.exists()) {
                FileInputStream inStream = context.openFileInput(fileName);
                byte[] jsonBytes = new byte[inStream.available()];
                inStream.read(jsonBytes);
                String json = new String(jsonBytes, "UTF-8");
                return new JSONObject(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject refreshDataIfNeeded(Context context, String url, String fileName, int maxAge, boolean parseProperties) {

        // A maxAge of zero or less skips the cache entirely and also keeps the result from being
        // written back below.
        if (maxAge > 0) {
            try {

                File path = context.getFilesDir();

                File readFrom = new File(path, fileName);

                if (readFrom.exists()) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(readFrom.lastModified()));
                    // Ages are compared in whole seconds. A file written 90 s ago gives seconds =
                    // 90: with maxAge 3600 the file is used, and with maxAge 60 the method falls
                    // through to the network.
                    long lastMod = cal.getTimeInMillis() / 1000;
                    cal.setTime(new Date());
                    long current = cal.getTimeInMillis() / 1000;
                    long seconds = current - lastMod;

                    if (seconds < maxAge) {
                        StringBuilder buf = new StringBuilder();
                        try {
                            BufferedReader in =
                                    new BufferedReader(new FileReader(readFrom));
                            String str;
                            while ((str = in.readLine()) != null) {
                                buf.append(str);
                            }

                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        String text = buf.toString();

                        // An empty cached file counts as a miss and falls through to the fetch.
                        if (!text.isEmpty()) {
                            return new JSONParser(parseProperties).getJSONFromString(buf.toString());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the cache also falls through to the network fetch.
                e.printStackTrace();
            }
        }


        JSONParser jParser = new JSONParser(parseProperties);

        JSONObject obj = jParser.getJSONFromUrl(url);

        // Only a non-null result is cached. Rewriting the file resets its modification time, which
        // restarts the maxAge window.
        if (obj != null && maxAge > 0) {
            try {
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                fos.write(obj.toString().getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }
}
