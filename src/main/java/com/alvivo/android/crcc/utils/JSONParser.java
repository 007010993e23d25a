package com.alvivo.android.crcc.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSONParser {

    public JSONParser() {
    }

    /** Callers pass parseProperties; the parsing is the same either way. */
    public JSONParser(boolean parseProperties) {
    }

    /**
     * Parses json as one JSON object. Returns null when it is not one.
     */
    public JSONObject getJSONFromString(String json) {
        try {
            return new JSONObject(json.trim());
        } catch (Exception e) {
            Log.e("JSONParser", "Error parsing data " + e);
            return null;
        }
    }

    /**
     * Fetches url with a blocking GET (call it off the main thread) and parses the body as one
     * JSON object. Returns null on any network or parse failure.
     */
    public JSONObject getJSONFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            StringBuilder buf = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                buf.append(line).append('\n');
            }
            in.close();

            return getJSONFromString(buf.toString());
        } catch (Exception e) {
            Log.e("JSONParser", "Error fetching " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
