/*
 * Shows a splash screen for 1500 ms, then opens LoginActivity when no user preferences are stored;
 * otherwise it sends the user and device ids to the server and opens HomeActivity. Meanwhile, if
 * Google Play Services are available, it reuses the stored device id only when that id was saved
 * under the current app version code. Otherwise it requests a Firebase messaging token in the
 * background and saves it with that version. The token request and the timer are not ordered, so
 * the id sent may be the one stored before a new token arrives.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class SplashActivity extends AppCompatActivity {
    Activity activity;
    Context context;
    GoogleCloudMessaging gcm;
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    String regid;
    /**
     * Request code given to the Play Services error dialog when the problem is one the user can
     * resolve.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Holds the delayed launch so onDestroy can cancel it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Hide action bar
        getSupportActionBar().hide();

        // References
        context = getApplicationContext();
        activity = this;
        final UserPreferences prefs = new UserPreferences(this);

        // When Play Services are unavailable, no token is fetched but the timer below still runs.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context, prefs);

            // Empty means either no id was stored or it belongs to another version code, as
            // decided by getRegistrationId.
            if (regid.isEmpty()) {
                registerInBackground(prefs);
            }
        }

        // Timer for splash
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty preferences store sends the user to log in; the device id is sent only
                // in the other branch.
                if (prefs.isEmpty()) {
                    Intent mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);

                    // close current activity
                    finish();
                } else {
                    // Send device ID to server
                    ServerClient.sendDeviceId(prefs.getUserId(), prefs.getDeviceId(), noHandler);

                    // Launch main activity
                    Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);

                    // close current activity
                    finish();
                }
            }
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early (back) drops the pending launch.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Verify if device have the necessary Google Play Services installed
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false; a dialog is shown only for errors the user
        // can resolve, such as an outdated Play Services install.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    private void registerInBackground(final UserPreferences prefs) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                    // On failure nothing is saved, so the next launch still finds no id and
                    // requests a token again.
                    if (!task.isSuccessful()) {
                        Log.w("DEBUG - TOKEN", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    // The token is stored with the current version code so that getRegistrationId
                    // can later tell whether it still applies.
                    prefs.saveDeviceId(token, getAppVersion(context));

                    // Log without exposing the token
                    Log.e("DEBUG - TOKEN", "FCM registration token received");
                }
        });
    }

    private String getRegistrationId(Context context, UserPreferences prefs) {
        String registrationId = prefs.getDeviceId();
        // Example: an id saved under version code 7 is discarded once the app reports 8, which
        // makes onCreate request a new token.
        if (registrationId.isEmpty())
            return "";

        int registeredVersion = prefs.getAppVersion();
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
            return "";

        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Reads the version code of the app's own package; the checked lookup exception is
            // rethrown as an unchecked one, so callers need no handler.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Both callbacks are empty, so the outcome of sending the device id is ignored.
     */
    AsyncHttpResponseHandler noHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {}

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {}
    };
}
