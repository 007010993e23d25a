/*
 * Shows the sign-in screen and sends the typed email and member card (carnet) to the server with
 * the device id. `login` checks that both fields are filled, opens a progress dialog and passes
 * the shared `loginResponse` handler to `ServerClient.login`. On success the handler reads
 * `NOMBRE` and `ID` from the JSON reply, posts a welcome notification, stores the user in
 * `UserPreferences`, then opens `HomeActivity` and closes this screen. Both callbacks dismiss the
 * dialog that `login` created, so they depend on `login` having run first.
 */
package com.alvivo.android.crcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText emailField;
    EditText carnetField;

    /**
     * Assigned in `login` and dismissed in both callbacks of `loginResponse`. A response arriving
     * before `login` ran would hit a null dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Holds this activity so the anonymous handler and touch listener can reach it, since `this`
     * inside them is the inner object.
     */
    Activity context;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        // Keeps the keyboard closed when the screen opens, even though the text fields can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;

        emailField = findViewById(R.id.emailField);
        carnetField = findViewById(R.id.carnetField);

        // A touch anywhere on the root layout hides the keyboard. Returning false leaves the event
        // unconsumed, so normal touch handling still happens.
        View view = findViewById(R.id.activity_login);
        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    View view = getCurrentFocus();
                    // With no focused view, a new View is used so the call still has a view to ask
                    // for a window token.
                    if (getCurrentFocus() == null)
                        view = new View(context);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return false;
                }
            });
        }

        ((TextView)findViewById(R.id.label1)).setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        ((TextView)findViewById(R.id.label2)).setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        ((TextView)findViewById(R.id.label3)).setTypeface(AppFonts.getGaramondBold(getAssets()));
        ((TextView)findViewById(R.id.label4)).setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        ((TextView)findViewById(R.id.label5)).setTypeface(AppFonts.getSourceSansRegular(getAssets()));
    }

    final AsyncHttpResponseHandler loginResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {
            progressDialog.dismiss();

            // If the server reply fails this check, nothing more happens here; the dialog is
            // already closed and the user stays on this screen.
            if (ServerClient.validateResponse(context, rawResponse)) {
                try {
                    // An unsupported-encoding or parse error lands in the outer catch and is only
                    // printed.
                    String jsonString = new String(rawResponse, "UTF-8");
                    JSONParser parser = new JSONParser(true);
                    JSONObject jsonObject = parser.getJSONFromString(jsonString);
                    // If `NOMBRE` is missing, nothing is stored and no screen change happens. If
                    // only `ID` is missing, the notification is shown and the user is registered,
                    // but no id is saved and this screen stays open.
                    try {

                        UserPreferences userPref = new UserPreferences(context);
                        // Html.fromHtml decodes markup and entities, so a reply of "Jos&eacute;"
                        // is stored and shown as "José".
                        String fullName = Html.fromHtml(jsonObject.getString("NOMBRE")).toString();

                        mostrarNotificacion("Bienvenido",fullName);

                        // The fields are read when the reply arrives, not when the request was
                        // sent, so edits made while waiting are what get stored.
                        String carnet = carnetField.getText().toString();
                        String email = emailField.getText().toString();
                        userPref.registerUser(fullName, carnet, email);

                        userPref.saveUserId(jsonObject.getString("ID"));

                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        // `finish()` after the start removes the login screen, so Back from home
                        // does not return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();

                    } catch(JSONException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] rawResponse, Throwable e) {
            // Every failure, whatever the status code or body, shows the same generic server-error
            // alert.
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /**
     * Takes a View so it can serve as a click handler. It sends nothing unless `validate` passes.
     */
    public void login(View view) {
        if (validate()) {
            progressDialog = UiUtils.showSendingDataDialog(this, R.string.send_login_title, R.string.send_login);

            String carnet = this.carnetField.getText().toString();
            String email = this.emailField.getText().toString();
            String deviceId = new UserPreferences(this).getDeviceId();

            // Call to web service
            ServerClient.login(email, carnet, deviceId, loginResponse);
        }
    }

    public void openWebsite(View view) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.club.example/socios/solicitar-cuenta"));
        startActivity(browserIntent);

    }

    /**
     * Only checks for empty text: a field holding a single space passes, and the email format is
     * not checked.
     */
    private boolean validate() {

        if (emailField.getText().toString().isEmpty() || carnetField.getText().toString().isEmpty()) {
            // Show error
            UiUtils.showErrorAlert(this, "ERROR", "Debes llenar todos los campos para continuar.");
            return false;
        }

        return true;
    }

    /**
     * A title containing "Chat" makes a tap open `ChatActivity`; any other title opens
     * `HomeActivity`. The only call here passes "Bienvenido", so a tap opens the home screen.
     */
    private void mostrarNotificacion(String titulo,String mensaje)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent;
        if (titulo.contains("Chat") )
        {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ChatActivity.class), PendingIntent.FLAG_IMMUTABLE);

        }
        else
        {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);

        }

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        String CHANNEL_ID = "my_channel_01";
        // Notification channels exist only from Android 8.0 (API 26). Creating a channel whose id
        // already exists does not create a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Create a Builder object using NotificationCompat
        // class. This will allow control over all the flags
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(titulo)
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(uri)
                .setChannelId(CHANNEL_ID)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
                .setAutoCancel(true)
                .setContentText(mensaje);

        builder.setContentIntent(pendingIntent);
        // The fixed id 1 makes each new notification from here replace the previous one instead of
        // stacking.
        notificationManager.notify(1, builder.build());

        // Log text to show notification has been sent
        Log.d("AlarmService", "Notification sent.");
    }
}
