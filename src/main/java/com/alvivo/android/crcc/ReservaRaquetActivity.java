/*
 * Books a racquetball court for today or tomorrow. The date spinner is filled locally with two
 * days. Each time the activity resumes, or once slots exist and a date is picked, RetrieveData
 * fetches that day's slots on a background thread. reload and loadHoras then turn those slots into
 * the hour spinner's labels, and the horas map links each label to its slot ID. reservar sends the
 * chosen ID and the player count from clickJugadores to the server, and reservaResponse shows the
 * server's message and closes the screen on OK. A separate request fills the opening-hours label.
 */
package com.alvivo.android.crcc;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clase que permite realizar una reserva en Raquetball.
 */
public class ReservaRaquetActivity extends AppCompatActivity {
    private String fecha;
    private String hora;
    private Context context;
    private Spinner fechaSpinner;
    private Spinner horaSpinner;
    private Button jug1;
    private Button jug2;
    private Button jug3;
    private Button jug4;
    /**
     * Maps each spinner label to its key: fechas holds shown date to yyyy-MM-dd, and horas holds
     * "court - time" label to slot ID. reservar reads horas to turn the shown choice back into an
     * ID.
     */
    private Map<String, String> fechas;
    private Map<String, String> horas;
    private ProgressDialog progressDialog;
    private TextView horarioLabel;
    /**
     * Stays null until the first successful reload, and the date listener uses that null as its
     * signal that nothing has loaded yet.
     */
    private JSONArray horarios;
    private JSONArray results;
    /**
     * Passed to DataUtils.refreshDataIfNeeded as its file-name and interval arguments.
     */
    private String localFile = "raquet";
    private int interval = 0;
    /**
     * RetrieveData fills the %s with the stored user id and the %d with dia.
     */
    private final String dataUrl = "https://reservas.example/getRaquet?user=%s&dia=%d";
    /**
     * Starts at "1" to match jug1, which onCreate draws as selected.
     */
    private String jugadores = "1";
    /**
     * Position of the chosen entry in fechaSpinner: 0 is today and 1 is tomorrow, as built by
     * loadFechas.
     */
    private int dia = 0;
    private ImageButton btnChat;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserva_raquet);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        View actionBarView = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "RAQUETBALL", this);
        UiUtils.setBackActionBar(actionBarView, this);
        UiUtils.setImageTitle(actionBarView, R.drawable.tittle_racketball);

        context = this;
        fechaSpinner = findViewById(R.id.fechaField);
        horaSpinner = findViewById(R.id.horaField);
        jug1 = findViewById(R.id.btn_1);
        jug2 = findViewById(R.id.btn_2);
        jug3 = findViewById(R.id.btn_3);
        jug4 = findViewById(R.id.btn_4);
        horarioLabel = findViewById(R.id.labelHorario);
        btnChat = actionBarView.findViewById(R.id.btnchat_crcc);
        btnChat.setVisibility(View.VISIBLE);

        // Runs on its own, apart from the slot loading; horarioResponse writes the result into
        // horarioLabel.
        ServerClient.getHorario("H_Raquet", horarioResponse);

        final TextView titulo = findViewById(R.id.titulo);
        titulo.setTypeface(AppFonts.getRalewayExtraBold(getAssets()));
        final TextView label1 = findViewById(R.id.label1);
        final TextView label2 = findViewById(R.id.label2);
        final TextView label3 = findViewById(R.id.label3);
        final Typeface bold = AppFonts.getRalewayBold(getAssets());
        label1.setTypeface(bold);
        label2.setTypeface(bold);
        label3.setTypeface(bold);

        // Highlights jug1 at start so the screen agrees with the default jugadores value.
        jug1.setTextColor(getResources().getColor(R.color.button_off));
        jug1.setBackgroundResource(R.drawable.btn_back_small_selected);

        fechas = new HashMap<String, String>();
        horas = new HashMap<String, String>();
        // Filled before the listener is attached, so the date list exists as soon as the screen is
        // shown.
        loadFechas();
        fechaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // The spinner reports its first selection before any slots have loaded. That event
                // is skipped here, so at startup only onResume fetches.
                if (horarios != null) {
                    dia = i;
                    // Each fetch replaces progressDialog, and RetrieveData closes whichever dialog
                    // is current when it finishes.
                    progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando_horario_title, R.string.cargando_horario);
                    new RetrieveData(false).execute("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ReservaRaquetActivity.this, ChatViewActivity.class);
                intent.putExtra("chatName", "Raquetball");
                intent.putExtra("conversacion", new JSONObject().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the first load and every return to the screen, and uses the last chosen dia.
        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando_horario_title, R.string.cargando_horario);
        new RetrieveData(false).execute("");
    }

    /**
     * Fetches slot data off the UI thread and hands it to reload. A null result shows the server
     * error alert instead.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            String url = String.format(dataUrl, (new UserPreferences(context)).getUserId(), dia);
            // Returns null when no data could be got, which sends onPostExecute to the error
            // branch.
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, false);
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            if (json != null) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            reload(json);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                progressDialog.dismiss();
                UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
            }
        }
    }

    /**
     * Uses only the first entry of RESULTADOS, since each request is for one day. If a key is
     * missing, the exception is logged; results may already be replaced while horarios and the
     * hour spinner keep the previous day.
     */
    public void reload(JSONObject json) {
        try {
            results = json.getJSONArray("RESULTADOS");
            horarios = results.getJSONObject(0).getJSONArray("HORARIOS");
            loadHoras();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadFechas() {
        fechas.clear();
        // Builds two entries, today and tomorrow, from a calendar in the fixed GMT-6 zone,
        // stepping one day each pass.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The label uses the device locale, while the key is always an English yyyy-MM-dd.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
        List<String> fechasList = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            Date date = calendar.getTime();
            String keyFecha = dateFormat.format(date);
            String fecha = formatter.format(date);
            fechasList.add(fecha);
            fechas.put(fecha, keyFecha);
            // Only the first pass sets the field, so it keeps today's key. The local fecha above
            // hides this field, which is why this.fecha is written out.
            if (this.fecha == null) {
                this.fecha = keyFecha;
            }
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        ArrayAdapter<String> fechasAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, fechasList);
        fechaSpinner.setAdapter(fechasAdapter);
    }

    public void loadHoras() {
        horas.clear();
        // Turns a 24-hour HORA into a 12-hour label. For example, CANCHA "2" and HORA "18:30:00"
        // become "2 - 06:30 PM".
        SimpleDateFormat fh = new SimpleDateFormat("HH:mm:ss", Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
        List<String> horasList = new ArrayList<>();

        for (int i = 0; i < horarios.length(); i++) {
            try {
                JSONObject object = horarios.getJSONObject(i);
                Date hora = fh.parse(object.getString("HORA"));
                String key = String.format("%s - %s", object.getString("CANCHA"), format.format(hora));
                horasList.add(key);
                // If two slots share a label, the list shows both but the map keeps only the later
                // ID.
                horas.put(key, object.getString("ID"));

            } catch (Exception e) {
                // A slot with a bad HORA or a missing key is skipped, and the loop goes on with
                // the rest.
                e.printStackTrace();
            }
        }

        ArrayAdapter<String> horasAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, horasList);
        horaSpinner.setAdapter(horasAdapter);
    }

    /**
     * Reads the player count from the tapped button's text. It resets all four buttons first, then
     * highlights the tapped one, so only one button is ever highlighted.
     */
    public void clickJugadores(View btn) {
        Button jugBtn = (Button) btn;
        jugadores = (String) jugBtn.getText();
        jug1.setTextColor(getResources().getColor(R.color.button_on));
        jug1.setBackgroundResource(R.drawable.btn_back_small);
        jug2.setTextColor(getResources().getColor(R.color.button_on));
        jug2.setBackgroundResource(R.drawable.btn_back_small);
        jug3.setTextColor(getResources().getColor(R.color.button_on));
        jug3.setBackgroundResource(R.drawable.btn_back_small);
        jug4.setTextColor(getResources().getColor(R.color.button_on));
        jug4.setBackgroundResource(R.drawable.btn_back_small);
        jugBtn.setTextColor(getResources().getColor(R.color.button_off));
        jugBtn.setBackgroundResource(R.drawable.btn_back_small_selected);
    }

    public void reservar(View view) {
        if (validar()) {
            progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);
            UserPreferences preferences = new UserPreferences(this);
            String key = (String) horaSpinner.getSelectedItem();
            // Turns the shown "court - time" label back into the slot ID that loadHoras stored for
            // it.
            hora = horas.get(key);
            ServerClient.reservaRaquet(hora, jugadores, preferences, reservaResponse);
        }
    }

    public boolean validar() {
        return true;
    }

    /**
     * Handles the reservation reply: it shows the server's EXITO text and closes the activity when
     * OK is pressed.
     */
    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {
        @SuppressLint("DefaultLocale")
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Closes the dialog before the check, so it goes away whether or not the reply passes
            // validation.
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, responseBody)) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    JSONParser parser = new JSONParser(false);
                    JSONObject json = parser.getJSONFromString(response);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // EXITO may hold HTML, so it is reduced to plain text. Because the dialog is
                    // cancelable, dismissing it with back leaves the activity open; only the OK
                    // button calls finish.
                    builder.setTitle("Éxito")
                            .setMessage(Html.fromHtml(json.getString("EXITO")).toString())
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Any HTTP failure closes the progress dialog and shows the generic server error.
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /**
     * Sets the opening-hours label from the "Horario" key. A parse error only prints a message,
     * and a failure does nothing, so the label keeps its layout text.
     */
    final AsyncHttpResponseHandler horarioResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String response = new String(responseBody, "UTF-8");
                JSONObject json = new JSONObject(response);
                horarioLabel.setText(json.getString("Horario"));

            } catch (Exception e) {
                System.out.println("No se pudo obtener el horario");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }
    };
}
