/*
 * Sends GET and POST requests through one static AsyncHttpClient shared by all callers. Each
 * relative path becomes a full URL by plain concatenation onto BASE_URL. Since BASE_URL ends with
 * a slash, a path "login" gives BASE_URL + "login", while a path starting with a slash would
 * produce a double slash.
 */
package com.alvivo.android.crcc.utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient {
  private static final String BASE_URL = "https://backend.example/";

  private static AsyncHttpClient client = new AsyncHttpClient();

  public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    client.get(getAbsoluteUrl(url), params, responseHandler);
  }

  public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    // Only post logs, and it logs the relative path at error level.
    Log.e( "DEBUG - URL", url );
    client.post(getAbsoluteUrl(url), params, responseHandler);
  }

  private static String getAbsoluteUrl(String relativeUrl) {
    return BASE_URL + relativeUrl;
  }
}
