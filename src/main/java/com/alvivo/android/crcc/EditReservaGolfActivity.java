/*
 * Shows one golf reservation, lets the member pick a cart option and a caddie, and sends the
 * choice, a cancellation or a caddie cancellation to the server. onCreate reads the reservation id
 * and a CONFIRM flag from the intent. Each onResume fetches the reservation again in a background
 * task, and reload paints the result. While CONFIRM is true, leaving is blocked and onResume leads
 * the member through a caddie prompt and then a resource prompt, with popup1 and popup2 recording
 * which prompts have appeared. The carrito, carreta and carretaE flags are shared by the screen
 * buttons, the dialog buttons and reload, and reservar sends whatever they hold; three response
 * handlers dismiss the shared progress dialog and either close the screen or fetch the reservation
 * again.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.ui.UrlButton;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Activity del Detalle de la Reserva de Golf.
 */
public class EditReservaGolfActivity extends AppCompatActivity {

    /**
     * Always this activity; kept in a field so the anonymous listeners and response handlers can
     * use it as the Context and call finish on it.
     */
    private Activity context;
    /**
     * Image cache handed to UiUtils.loadImageUrl when the caddie photo is shown.
     */
    private ImageCache cache;
    /**
     * Reservation id from the RESERVA extra; used in the data URL, in each server request and in
     * each launch of the caddie screen.
     */
    private String reservaId;
    /**
     * One progress dialog shared by the reserve, cancel and caddie-cancel requests; each response
     * handler dismisses whichever dialog was stored last.
     */
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    /**
     * Last reservation JSON handed to reload.
     */
    public JSONObject data;
    private UrlButton btnCaddie;
    private Button btnNada;
    private Button btnCarrito;
    private Button btnCarreta;
    private Button btnCarretaE;
    private Button btnNada2;
    private Button btnCarrito2;
    private Button btnCarreta2;
    private Button btnCarretaE2;
    /**
     * At most one of these three flags is true at a time, and all false means no resource. reload,
     * clickRecurso and clickRecurso2 write them, and reservar reads them.
     */
    private boolean carrito;
    private boolean carreta;
    private boolean carretaE;
    /**
     * False means the caddie prompt is still due on the next onResume; set true once it has been
     * shown, or from the start when not confirming.
     */
    private boolean popup1;
    /**
     * Same rule for the resource prompt, which onResume only considers once popup1 is true.
     */
    private boolean popup2;
    /**
     * True while the reservation awaits confirmation: back shows an alert instead of leaving, and
     * the two prompts run. Only a successful reserve request clears it.
     */
    private boolean confirmar;
    /**
     * File name handed to DataUtils.refreshDataIfNeeded together with the URL on each fetch.
     */
    private String localFile = "reserva_golf";
    /**
     * Passed unchanged to DataUtils.refreshDataIfNeeded on each fetch.
     */
    private int interval = 0;
    /**
     * Filled by String.format with the user id first and the reservation id second.
     */
    private final String dataUrl = "https://golf-app.example/getGolfReserva?user=%s&reservaId=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_reserva_golf);
        // Dark status bar icons are only requested on Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        View customActionBar = UiUtils.setActionBar(getSupportActionBar(),
                getLayoutInflater(), false, "RESERVACIONES GOLF", this);
        UiUtils.setBackActionBar(customActionBar, this);
        UiUtils.setImageTitle(customActionBar, R.drawable.tittle_golf);

        // Get Data from intent
        context = this;
        cache = new ImageCache(this);
        reservaId = getIntent().getStringExtra("RESERVA");
        // A missing CONFIRM extra defaults to false, so the screen opens in edit mode.
        confirmar = getIntent().getBooleanExtra("CONFIRM", false);

        // In edit mode the main button shows the save artwork and both prompt flags start true, so
        // onResume never opens either prompt.
        if (!confirmar) {
            Button button = findViewById(R.id.reservaButton);
            button.setBackgroundResource(R.drawable.btn_guardar);
            popup1 = true;
            popup2 = true;
        }

        ImageButton backBtn = customActionBar.findViewById(R.id.backButton);
        backBtn.setVisibility(View.VISIBLE);
        // Follows the same rule as onBackPressed, so the toolbar arrow and the system back key
        // behave alike.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmar) {
                    UiUtils.showInfoDialog(context,
                            "ALERTA",
                            "No has confirmado tu reservación, debes hacer clic en el boton de confirmar para asegurar tu campo.");
                } else {
                    context.finish();
                }
            }
        });
        // Get layout objects
        this.progressBar = this.findViewById(R.id.progressBar);
        this.btnNada = this.findViewById(R.id.btn_nada);
        this.btnCarrito = this.findViewById(R.id.btn_carrito);
        this.btnCarreta = this.findViewById(R.id.btn_carreta);
        this.btnCarretaE = this.findViewById(R.id.btn_carretaE);
        this.btnCaddie = this.findViewById(R.id.caddieButton);
        // Set defaults
        this.btnNada.setTextColor(getResources().getColor(R.color.button_off));
        // Until the reservation arrives, the no-resource button is drawn as selected to match the
        // three flags being false.
        this.btnNada.setBackgroundResource(R.drawable.btn_back_small_selected);
        this.carrito = false;
        this.carreta = false;
        this.carretaE = false;

        TextView tv;
        tv = this.findViewById(R.id.label5);
        tv.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        tv = this.findViewById(R.id.label7);
        tv.setTypeface(AppFonts.getSourceSansBold(getAssets()));
        tv = this.findViewById(R.id.label8);
        tv.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        tv = this.findViewById(R.id.label9);
        tv.setTypeface(AppFonts.getSourceSansBold(getAssets()));
        tv = this.findViewById(R.id.label10);
        tv.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the return from the caddie screen, fetches the reservation again
        // so a newly chosen caddie shows up.
        this.progressBar.setVisibility(View.VISIBLE);
        RetrieveData asyncTask = new RetrieveData(false);
        // The empty string is only there because execute needs an argument; doInBackground does
        // not read it.
        asyncTask.execute("");
        // At most one prompt opens per resume. Example: on the first resume popup1 is false, so
        // the caddie prompt opens and sets popup1; if the member taps SI and later returns from
        // the caddie screen, popup2 is still false and the resource prompt opens. Tapping NO opens
        // the resource prompt at once, which sets popup2, so the next resume shows neither.
        if (!popup1) {
            showCaddiePopup();
        } else if (!popup2) {
            showRecursosPopup();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while the reservation is unconfirmed; the reserve reply is the only
        // place that clears confirmar.
        if (confirmar) {
            UiUtils.showInfoDialog(context,
                    "ALERTA",
                    "No has confirmado tu reservación, debes hacer clic en el boton de confirmar para asegurar tu campo.");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks whether to pick a caddie. SI opens the caddie list for this reservation, and NO moves
     * straight on to the resource prompt. popup1 is set as soon as the dialog is shown, whichever
     * answer follows.
     */
    private void showCaddiePopup() {
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View convertView = layoutInflater.inflate(R.layout.dialog_caddie, null);
        TextView tv = convertView.findViewById(R.id.label1);
        tv.setTypeface(AppFonts.getSourceSansBold(getAssets()));
        // Create dialog view
        new AlertDialog.Builder(this)
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent(context, GolfCaddiesActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("RESERVA", reservaId);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showRecursosPopup();
                    }
                }).setView(convertView).create().show();
        popup1 = true;
    }

    /**
     * Builds a dialog with its own copy of the four resource buttons. Each tap is applied twice:
     * clickRecurso updates the matching screen button and clickRecurso2 updates the dialog copy,
     * so both sets show the same choice. Because clickRecurso2 runs last, the flags end up taken
     * from the dialog button's text. OK only closes the dialog; nothing is sent until reservar
     * runs.
     */
    private void showRecursosPopup() {
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View convertView = layoutInflater.inflate(R.layout.dialog_recursos, null);
        TextView tv = convertView.findViewById(R.id.label1);
        tv.setTypeface(AppFonts.getSourceSansBold(getAssets()));
        // These fields are replaced each time the dialog is built and are what clickRecurso2
        // resets.
        btnNada2 = convertView.findViewById(R.id.btn_nada);
        btnCarrito2 = convertView.findViewById(R.id.btn_carrito);
        btnCarreta2 = convertView.findViewById(R.id.btn_carreta);
        btnCarretaE2 = convertView.findViewById(R.id.btn_carretaE);

        btnNada2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickRecurso(btnNada);
                clickRecurso2(btnNada2);
            }
        });
        btnCarrito2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickRecurso(btnCarrito);
                clickRecurso2(btnCarrito2);
            }
        });
        btnCarreta2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickRecurso(btnCarreta);
                clickRecurso2(btnCarreta2);
            }
        });
        btnCarretaE2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickRecurso(btnCarretaE);
                clickRecurso2(btnCarretaE2);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).setView(convertView).create();
        dialog.show();
        popup2 = true;
    }

    /**
     * Paints the reservation. A missing key or a wrong value type throws, and the catch ends the
     * update at that point, so the views after it keep their previous content. The progress bar is
     * hidden before the try, so it disappears even then.
     */
    public void reload(JSONObject data) {
        // Ocultar progress
        progressBar.setVisibility(View.GONE);
        try {
            this.data = data;
            TextView tv;
            tv = this.findViewById(R.id.label1);
            tv.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
            // getDia turns DIA_ID into a weekday name; an unknown number gives an empty label.
            tv.setText(getDia(this.data.getInt("DIA_ID")));
            String dia = this.data.getString("DIA");
            tv = this.findViewById(R.id.label2);
            tv.setTypeface(AppFonts.getSourceSansBold(getAssets()));
            // Only the last two characters of DIA are shown; for example, a value ending in "14"
            // shows 14. A value shorter than two characters throws and ends the update here.
            tv.setText(dia.substring(dia.length() - 2));
            tv = this.findViewById(R.id.label3);
            tv.setTypeface(AppFonts.getSourceSansBold(getAssets()));
            tv.setText(this.data.getString("NOMBRE"));
            tv = this.findViewById(R.id.label4);
            tv.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
            tv.setText(this.data.getString("TIPO"));
            tv = this.findViewById(R.id.label6);
            tv.setTypeface(AppFonts.getSourceSansBold(getAssets()));
            tv.setText(this.data.getString("HOYOS"));
            // Caddie
            Button cancelCaddieBtn = findViewById(R.id.cancelCaddieBtn);
            String caddieName = this.data.getString("CADDIE_N");
            tv = this.findViewById(R.id.label8);
            tv.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
            // An empty CADDIE_N means no caddie: the label invites the member to assign one and
            // the cancel-caddie button is hidden.
            if (!caddieName.isEmpty()) {
                tv.setText(String.format("%s %s", caddieName, this.data.getString("CADDIE_A")));
                cancelCaddieBtn.setVisibility(View.VISIBLE);
            } else {
                tv.setText("Asignar Caddie");
                cancelCaddieBtn.setVisibility(View.GONE);
            }
            String caddieFoto = this.data.getString("CADDIE_F");
            ImageView roundedCornersIV = findViewById(R.id.roundedCorners);
            // Clean images
            this.btnCaddie.setImage(null);
            this.btnCaddie.setBackground(null);
            // With a photo URL the image is loaded into the caddie button and the rounded-corner
            // overlay is shown; without one the add-caddie artwork is used and the overlay is
            // hidden.
            if (!caddieFoto.isEmpty()) {
                UiUtils.loadImageUrl(this.cache, this.btnCaddie, caddieFoto, true, this);
                roundedCornersIV.setVisibility(View.VISIBLE);
            } else {
                this.btnCaddie.setBackgroundResource(R.drawable.btn_add_caddie2);
                roundedCornersIV.setVisibility(View.GONE);
            }
            // Selecciona el recurso usado
            btnNada.setTextColor(getResources().getColor(R.color.button_on));
            btnNada.setBackgroundResource(R.drawable.btn_back_small);
            btnCarrito.setTextColor(getResources().getColor(R.color.button_on));
            btnCarrito.setBackgroundResource(R.drawable.btn_back_small);
            btnCarreta.setTextColor(getResources().getColor(R.color.button_on));
            btnCarreta.setBackgroundResource(R.drawable.btn_back_small);
            btnCarretaE.setTextColor(getResources().getColor(R.color.button_on));
            btnCarretaE.setBackgroundResource(R.drawable.btn_back_small);
            // The first of CARRITO, CARRETA and ECART equal to 1 wins, checked in that order; for
            // example, CARRITO 0, CARRETA 1, ECART 1 selects the carreta. If none is 1, the flags
            // are cleared and the no-resource button is selected.
            if (this.data.getInt("CARRITO") == 1) {
                carrito = true;
                carreta = false;
                carretaE = false;
                btnCarrito.setTextColor(getResources().getColor(R.color.button_off));
                btnCarrito.setBackgroundResource(R.drawable.btn_back_small_selected);
            } else if (this.data.getInt("CARRETA") == 1) {
                carrito = false;
                carreta = true;
                carretaE = false;
                btnCarreta.setTextColor(getResources().getColor(R.color.button_off));
                btnCarreta.setBackgroundResource(R.drawable.btn_back_small_selected);
            } else if (this.data.getInt("ECART") == 1) {
                carrito = false;
                carreta = false;
                carretaE = true;
                btnCarretaE.setTextColor(getResources().getColor(R.color.button_off));
                btnCarretaE.setBackgroundResource(R.drawable.btn_back_small_selected);
            } else {
                carrito = false;
                carreta = false;
                carretaE = false;
                btnNada.setTextColor(getResources().getColor(R.color.button_off));
                btnNada.setBackgroundResource(R.drawable.btn_back_small_selected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the resource dialog also calls it with the
     * matching screen button. The flags come from the button text, so a label's wording decides
     * what is sent. Example: a button reading "Carreta Eléctrica" sets carretaE true and the other
     * two false, and the no-resource button matches none of the three texts and clears them all.
     */
    public void clickRecurso(View arg0) {
        final Button btn = (Button) arg0;
        final String text = (String) btn.getText();
        carreta = text.equals("Carreta");
        carrito = text.equals("Carrito");
        carretaE = text.equals("Carreta Eléctrica");
        // Actualiza todos los botones a default
        this.btnNada.setTextColor(getResources().getColor(R.color.button_on));
        this.btnNada.setBackgroundResource(R.drawable.btn_back_small);
        this.btnCarrito.setTextColor(getResources().getColor(R.color.button_on));
        this.btnCarrito.setBackgroundResource(R.drawable.btn_back_small);
        this.btnCarreta.setTextColor(getResources().getColor(R.color.button_on));
        this.btnCarreta.setBackgroundResource(R.drawable.btn_back_small);
        this.btnCarretaE.setTextColor(getResources().getColor(R.color.button_on));
        this.btnCarretaE.setBackgroundResource(R.drawable.btn_back_small);
        // The tapped button is styled last so its selected look overrides the reset above.
        btn.setTextColor(getResources().getColor(R.color.button_off));
        btn.setBackgroundResource(R.drawable.btn_back_small_selected);
    }

    /**
     * Same rule as clickRecurso, applied to the copies inside the resource dialog. It needs
     * showRecursosPopup to have filled those fields first, since they start null.
     */
    public void clickRecurso2(View arg0) {
        final Button btn = (Button) arg0;
        final String text = (String) btn.getText();
        carreta = text.equals("Carreta");
        carrito = text.equals("Carrito");
        carretaE = text.equals("Carreta Eléctrica");
        // Actualiza todos los botones a default
        this.btnNada2.setTextColor(getResources().getColor(R.color.button_on));
        this.btnNada2.setBackgroundResource(R.drawable.btn_back_small);
        this.btnCarrito2.setTextColor(getResources().getColor(R.color.button_on));
        this.btnCarrito2.setBackgroundResource(R.drawable.btn_back_small);
        this.btnCarreta2.setTextColor(getResources().getColor(R.color.button_on));
        this.btnCarreta2.setBackgroundResource(R.drawable.btn_back_small);
        this.btnCarretaE2.setTextColor(getResources().getColor(R.color.button_on));
        this.btnCarretaE2.setBackgroundResource(R.drawable.btn_back_small);
        btn.setTextColor(getResources().getColor(R.color.button_off));
        btn.setBackgroundResource(R.drawable.btn_back_small_selected);
    }

    /**
     * Opens the caddie list for this reservation with GRUPO set to false; onResume fetches the
     * reservation again when the member comes back.
     */
    public void editCaddie(View arg0) {
        Intent intent = new Intent(context, GolfCaddiesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("RESERVA", reservaId);
        intent.putExtra("GRUPO", false);
        context.startActivity(intent);
    }

    /**
     * Asks before cancelling. The affirmative Si sits on the negative button, and No sits on the
     * positive one with no listener, so it only closes the dialog. On Si the progress dialog is
     * shown and the cancel request is sent; cancelResponse handles the reply.
     */
    public void cancelarReserva(View arg0) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("CANCELAR")
                .setMessage("Estás seguro que deseas cancelar esta reservación?")
                .setCancelable(true)
                .setNegativeButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog = UiUtils.showSendingDataDialog(context,
                                R.string.cancelando_reserva_title, R.string.cancelando_reserva);
                        UserPreferences userPreferences = new UserPreferences(context);
                        ServerClient.golfReservaCancelar(reservaId, userPreferences, cancelResponse);
                    }
                })
                .setPositiveButton("No", null)
                .show();
    }

    /**
     * Same confirmation pattern as cancelarReserva, but the request removes the caddie, and
     * cancelCaddieResponse fetches the reservation again afterwards.
     */
    public void cancelarCaddie(View arg0) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("CANCELAR CADDIE")
                .setMessage("Estás seguro que deseas cancelar tú caddie?")
                .setCancelable(true)
                .setNegativeButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog = UiUtils.showSendingDataDialog(context,
                                R.string.cancelando_reserva_title, R.string.cancelando_caddie);
                        UserPreferences userPreferences = new UserPreferences(context);
                        ServerClient.golfCaddieCancelar(reservaId, userPreferences, cancelCaddieResponse);
                    }
                })
                .setPositiveButton("No", null)
                .show();
    }

    /**
     * Sends the current resource choice. carrito and carreta go as "1" or an empty string, and
     * carretaE as "1" or "0"; for example, with only carreta true the call gets "", "1", "0".
     */
    public void reservar(View arg0) {
        progressDialog = UiUtils.showSendingDataDialog(this, R.string.guardando_reserva_title,
                R.string.guardando_reserva);
        UserPreferences userPreferences = new UserPreferences(this);
        ServerClient.golfReservaRecurso(reservaId, carrito ? "1" : "",
                carreta ? "1" : "", carretaE ? "1" : "0", userPreferences, reservaResponse);
    }

    /**
     * Reply to reservar. On EXITO it clears confirmar, which lifts the back block, and then
     * finishes. The fetch below runs after every success callback, even right after finish, and
     * also when validation or parsing fails.
     */
    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, response)) {
                try {
                    // The body is decoded as UTF-8 before parsing; any exception while decoding or
                    // reading the result is caught and only logged.
                    String content = new String(response, "UTF-8");
                    JSONParser parser = new JSONParser(false);
                    JSONObject result = parser.getJSONFromString(content);

                    if (result.has("EXITO")) {
                        // Cleared only once the server confirms; until then back stays blocked.
                        confirmar = false;
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Recarga la reserva
            progressBar.setVisibility(View.VISIBLE);
            RetrieveData asyncTask = new RetrieveData(false);
            asyncTask.execute("");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };
    /**
     * Reply to cancelarReserva. It closes the screen only when the reply has EXITO; otherwise the
     * screen stays as it was and nothing is fetched again.
     */
    final AsyncHttpResponseHandler cancelResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, response)) {
                try {
                    String content = new String(response, "UTF-8");
                    JSONParser parser = new JSONParser(false);
                    JSONObject result = parser.getJSONFromString(content);
                    if (result.has("EXITO")) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };
    /**
     * Reply to cancelarCaddie. Whether or not validation passes, the reservation is fetched again
     * after onSuccess, so reload shows the caddie state the server now reports.
     */
    final AsyncHttpResponseHandler cancelCaddieResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, response)) {
                try {
                    String content = new String(response, "UTF-8");
                    JSONParser parser = new JSONParser(false);
                    JSONObject result = parser.getJSONFromString(content);
                    result.has("EXITO");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Recarga la reserva
            progressBar.setVisibility(View.VISIBLE);
            RetrieveData asyncTask = new RetrieveData(false);
            asyncTask.execute("");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /**
     * Maps 1 to 7 onto Sunday through Saturday, the same numbering as
     * java.util.Calendar.DAY_OF_WEEK; any other value gives an empty string.
     */
    private String getDia(int id) {
        switch (id) {
            case 1:
                return "DOMINGO";
            case 2:
                return "LUNES";
            case 3:
                return "MARTES";
            case 4:
                return "MIÉRCOLES";
            case 5:
                return "JUEVES";
            case 6:
                return "VIERNES";
            case 7:
                return "SABADO";
            default:
                return "";
        }
    }

    /**
     * Fetches the reservation off the main thread and hands it to reload. Every caller here passes
     * false for isRefresh, which is forwarded to DataUtils.refreshDataIfNeeded.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // The user id is read inside the background step, and it fills the first placeholder
            // of dataUrl, ahead of the reservation id.
            String url = String.format(dataUrl, new UserPreferences(context).getUserId(), reservaId);
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, isRefresh);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // A null result skips reload, so the progress bar that the caller made visible stays
            // on screen.
            if (result != null) {
                try {
                    // Run process on UI Thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(result);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
