/*
 * Lets the user book a golf tee time by choosing a date, a start time, the number of players and 9
 * or 18 holes. Dates for the next seven days are built on the device in a fixed UTC-6 offset, and
 * times are fixed 10-minute slots. Each onResume, RetrieveData fetches the booked slots. reload
 * stores them in ocupado as "date time" keys, reads whether Saturdays are open and rebuilds the
 * dates. loadHoras hides any slot whose key is in ocupado for the current fecha, and reservar
 * sends the choices together with the player and hole button texts.
 */
package com.alvivo.android.crcc;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReservaGolfActivity extends AppCompatActivity {

    private Context context;

    private Spinner fechaSpinner, horaSpinner;
    private Button jug1, jug2, jug3, jug4, hoy9, hoy18;
    private String hora, fecha;
    /**
     * Defaults that match the buttons highlighted in onCreate; clickJugadores and clickHoyos
     * replace them with the pressed button's text.
     */
    private String jugadores = "1", hoyos = "9";
    private Map<String, String> horas, fechas;
    private JSONArray results;
    /**
     * Set by reload from the SABADOS flag and false until the first load, so the dates built in
     * onCreate leave out Saturday.
     */
    private boolean sabados;

    /**
     * Booked slots stored as the server's FECHA, a space, then HH:mm, the same shape loadHoras
     * builds for each slot.
     */
    private Set<String> ocupado;
    private ProgressDialog progressDialog;



    private String localFile = "golf";
    private int interval = 0;
    private final String dataUrl = "https://reservas.example/getGolf?user=%s";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserva_golf);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(),
                getLayoutInflater(), false, "GOLF", this), this);

        context = this;

        fechaSpinner = findViewById(R.id.fechaField);
        horaSpinner = findViewById(R.id.horaField);
        jug1 = findViewById(R.id.btn_1);
        jug2 = findViewById(R.id.btn_2);
        jug3 = findViewById(R.id.btn_3);
        jug4 = findViewById(R.id.btn_4);
        hoy9 = findViewById(R.id.btn_9);
        hoy18 = findViewById(R.id.btn_18);

        TextView titulo = findViewById(R.id.titulo);
        titulo.setTypeface(AppFonts.getRalewayExtraBold(getAssets()));

        Typeface ralewayBold = AppFonts.getRalewayBold(getAssets());

        ((TextView) findViewById(R.id.label0)).setTypeface(AppFonts.getRaleway(getAssets()));
        ((TextView) findViewById(R.id.label1)).setTypeface(ralewayBold);
        ((TextView) findViewById(R.id.label2)).setTypeface(ralewayBold);
        ((TextView) findViewById(R.id.label3)).setTypeface(ralewayBold);

        // Marks 1 player and 9 holes as selected so the buttons agree with the field defaults.
        jug1.setTextColor(getResources().getColor(R.color.button_off));
        jug1.setBackgroundResource(R.drawable.btn_back_small_selected);

        hoy9.setTextColor(getResources().getColor(R.color.button_off));
        hoy9.setBackgroundResource(R.drawable.btn_back_small_selected);

        fechas = new HashMap<String, String>();
        horas = new HashMap<String, String>();
        ocupado = new HashSet<String>();
        // Fills the dates at once from the local calendar, so the spinner has entries while the
        // server data is still loading.
        loadFechas();

        fechaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // fecha must be updated before loadHoras runs, because loadHoras builds the
                // ocupado keys from it.
                fecha = fechas.get(adapterView.getSelectedItem());
                horaSpinner.setSelection(0);
                loadHoras();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando_horario_title, R.string.cargando_horario);
        new RetrieveData(false).execute("");
    }

    /**
     * Same loading flow as onResume expects: builds the URL from the user id, calls
     * refreshDataIfNeeded, then either reloads or shows a server error; the dialog is dismissed on
     * both paths.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        protected JSONObject doInBackground(final String... args) {
            UserPreferences prefs = new UserPreferences(context);
            String url = String.format(dataUrl, prefs.getUserId());
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, false);
        }

        protected void onPostExecute(final JSONObject result) {
            if(result!=null) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            reload(result);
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

    public void reload(JSONObject result) {
        // Cleared first, so slots that are no longer booked show up again after a reload.
        ocupado.clear();
        try{
            results = result.getJSONArray("RESULTADOS");
            // Only the exact text "TRUE" opens Saturdays. A missing key throws, which skips the
            // rest of reload.
            sabados = result.getString("SABADOS").equals("TRUE");

            // Collect the already booked slots as "date time"
            for(int i = 0; i < results.length(); i++) {
                JSONObject horaObj = results.getJSONObject(i);

                // For example, HORA "07:30:00" is cut to "07:30" so it matches the HH:mm keys
                // built by loadHoras.
                SimpleDateFormat formatFrom = new SimpleDateFormat("HH:mm:ss", Locale.US);
                SimpleDateFormat formatTo = new SimpleDateFormat("HH:mm", Locale.US);
                String fromStr = horaObj.getString("HORA");
                String fecha = horaObj.getString("FECHA");
                Date from = formatFrom.parse(fromStr);
                String toStr = formatTo.format(from);
                ocupado.add(String.format("%s %s", fecha, toStr));
            }
            // Rebuilt here because sabados may have changed since onCreate.
            loadFechas();
            fechaSpinner.setSelection(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists 7 consecutive days from the start day, skipping Saturday unless sabados is true, so 6
     * or 7 dates appear. Each label maps back to its yyyy-MM-dd value in fechas.
     */
    public void loadFechas() {
        fechas.clear();
        // The current hour, weekday and dates are read in a fixed UTC-6 offset, not the device time
        // zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat formatTo = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
        // Both formatters use the calendar's zone, so the printed day is the same day the calendar
        // checks.
        formatFrom.setTimeZone(calendar.getTimeZone());
        formatTo.setTimeZone(calendar.getTimeZone());
        List<String> values = new ArrayList<String>();

        String fromStr, toStr;

        // After noon, booking starts on the next day
        int hora = calendar.get(Calendar.HOUR_OF_DAY);
        // hora > 12 is first true at 13:00. At 12:45 the list still starts today; at 13:00 it
        // starts tomorrow.
        if(hora>12)
            calendar.add(Calendar.DAY_OF_YEAR, 1);


        for(int i = 0; i < 7; i++) {
            Date from;
            if(calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.SATURDAY || sabados){
                from = calendar.getTime();
                fromStr = formatFrom.format(from);
                toStr = formatTo.format(from);
                values.add(toStr);
                fechas.put(toStr, fromStr);
                // Only the first listed date is assigned, and only while fecha is still null;
                // later calls keep the existing value.
                if(fecha==null)
                    fecha = fromStr;
            }

            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, values);
        fechaSpinner.setAdapter(adapter);
    }

    /**
     * Builds the slots for fecha, starting at 06:00 today in UTC-6. The loop continues while the
     * hour is below 12 or the minute is 0, so it yields 06:00 to 11:50 and then 12:00, 37 slots in
     * all. At 12:10 both tests fail and the loop ends. Seconds keep the current value, but neither
     * format prints them.
     */
    public void loadHoras() {
        horas.clear();
        SimpleDateFormat formatFrom = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat formatTo = new SimpleDateFormat("hh:mm a", Locale.US);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        formatFrom.setTimeZone(calendar.getTimeZone());
        formatTo.setTimeZone(calendar.getTimeZone());
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);

        List<String> values = new ArrayList<String>();
        Date from;
        String fromStr, toStr, comp;

        // Slots every 10 minutes from 06:00 to 12:00, skipping booked ones
        while(calendar.get(Calendar.HOUR_OF_DAY)<12 ||
                calendar.get(Calendar.MINUTE)<1) {
            from = calendar.getTime();
            fromStr = formatFrom.format(from);
            toStr = formatTo.format(from);
            // For example, fecha followed by " 06:40"; if that key is in ocupado, the slot is left
            // out.
            comp = String.format("%s %s", fecha, fromStr);
            if(!ocupado.contains(comp)) {
                // A label such as "06:40 AM" maps back to "06:40" for reservar.
                values.add(toStr);
                horas.put(toStr, fromStr);
            }

            calendar.add(Calendar.MINUTE, 10);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, values);
        horaSpinner.setAdapter(adapter);
    }

    /**
     * Accepts every input, so reservar proceeds on each click.
     */
    public boolean validar() {
        return true;
    }


    public void reservar(View view) {
        if(validar()) {
            progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);

            UserPreferences prefs = new UserPreferences(this);

            // Looks up the raw HH:mm for the shown label; jugadores and hoyos are sent as the
            // button texts.
            hora = horas.get(horaSpinner.getSelectedItem());
            ServerClient.reservaGolf(fecha, hora, jugadores, hoyos,  prefs, reservaResponse);
        }
    }

    /**
     * Dismisses the dialog opened by reservar. On success it shows the EXITO text with HTML
     * stripped, if validateResponse accepts the reply; parse errors are only printed.
     */
    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {

            progressDialog.dismiss();
            if(ServerClient.validateResponse(context, bytes)) {
                try {
                    String strResponse = new String(bytes, "UTF-8");
                    JSONParser jsonParser = new JSONParser(false);
                    JSONObject jsonResponse = jsonParser.getJSONFromString(strResponse);
                    String msg = jsonResponse.getString("EXITO");

                    UiUtils.showInfoDialog(context, "EXITO", Html.fromHtml(msg).toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /**
     * Click handler for the player buttons. It stores the pressed button's text, gives all four
     * the unselected look, then gives only the pressed one the selected look.
     */
    public void clickJugadores(View view) {
        Button cb = (Button) view;
        jugadores = (String) cb.getText();
        jug1.setTextColor(getResources().getColor(R.color.button_on));
        jug1.setBackgroundResource(R.drawable.btn_back_small);
        jug2.setTextColor(getResources().getColor(R.color.button_on));
        jug2.setBackgroundResource(R.drawable.btn_back_small);
        jug3.setTextColor(getResources().getColor(R.color.button_on));
        jug3.setBackgroundResource(R.drawable.btn_back_small);
        jug4.setTextColor(getResources().getColor(R.color.button_on));
        jug4.setBackgroundResource(R.drawable.btn_back_small);
        cb.setTextColor(getResources().getColor(R.color.button_off));
        cb.setBackgroundResource(R.drawable.btn_back_small_selected);
    }

    /**
     * Same pattern for the 9 and 18 hole buttons: the pressed button's text becomes hoyos and only
     * that button looks selected.
     */
    public void clickHoyos(View view) {
        Button cb = (Button) view;
        hoyos = (String) cb.getText();
        hoy9.setTextColor(getResources().getColor(R.color.button_on));
        hoy9.setBackgroundResource(R.drawable.btn_back_small);
        hoy18.setTextColor(getResources().getColor(R.color.button_on));
        hoy18.setBackgroundResource(R.drawable.btn_back_small);
        cb.setTextColor(getResources().getColor(R.color.button_off));
        cb.setBackgroundResource(R.drawable.btn_back_small_selected);
    }
}
