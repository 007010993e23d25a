/*
 * Lets the user book at EL CEIBO by choosing a date, a time, a party size and a phone number. Each
 * onResume shows a progress dialog and runs RetrieveData off the main thread. Its JSON result goes
 * to reload, which fills the date spinner from the RESULTADOS array. Picking a date calls
 * loadHoras, which reads the HORARIO list of the entry at the same position in results. The fechas
 * and horas maps turn the shown labels back into raw server strings, which reservar sends;
 * reservaResponse reports the outcome.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReservaCeiboActivity extends AppCompatActivity {

    private Spinner fechaSpinner, horaSpinner, personasSpinner;
    private EditText telefonoField;

    private Activity context;
    private ProgressDialog progressDialog;
    /**
     * Maps each displayed date label back to the server's yyyy-MM-dd string; reload fills it and
     * the date listener reads it.
     */
    private Map<String, String> fechas;
    private JSONArray results;
    /**
     * Maps each displayed 12-hour time label back to the server's HH:mm string; loadHoras rebuilds
     * it on every date change.
     */
    private Map<String, String> horas;

    private String localFile = "ceibo";
    private int interval = 0;
    private final String dataUrl = "https://reservas.example/getHorarioCeibo?user=%s";
    String fecha, hora, personas, telefono;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserva_ceibo);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(),
                getLayoutInflater(), false, "EL CEIBO", this), this);
        // Keeps the keyboard closed when the screen opens, so it appears only once the phone field
        // is tapped.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;

        fechaSpinner = findViewById(R.id.fechaField);
        horaSpinner = findViewById(R.id.horaField);
        personasSpinner = findViewById(R.id.personasField);
        telefonoField = findViewById(R.id.telefonoField);

        // Hide the keyboard when the background is touched
        LinearLayout ll = findViewById(R.id.activity_reserva_ceibo);
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager)  context.getSystemService(Context.INPUT_METHOD_SERVICE);
                View v = context.getCurrentFocus();
                // When nothing has focus, a fresh View is created so there is still a view to take
                // a window token from.
                if(v==null)
                    v = new View(context);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                // Returning false leaves the touch unconsumed, so the layout's normal touch
                // handling still runs.
                return false;
            }
        });

        TextView titulo = findViewById(R.id.titulo);
        titulo.setTypeface(AppFonts.getRalewayExtraBold(getAssets()));

        Typeface bold = AppFonts.getRalewayBold(getAssets());

        ((TextView) findViewById(R.id.label0)).setTypeface(AppFonts.getRaleway(getAssets()));
        ((TextView) findViewById(R.id.label1)).setTypeface(bold);
        ((TextView) findViewById(R.id.label2)).setTypeface(bold);
        ((TextView) findViewById(R.id.label3)).setTypeface(bold);

        fechas = new HashMap<String, String>();
        horas = new HashMap<String, String>();

        List<String> personas = new ArrayList<String>();
        // Party sizes run from 2 to 30, which is 29 entries, so position p stands for p + 2
        // people; reservar relies on this.
        for(int i = 2; i <= 30; i++)
            personas.add(String.format("%d", i));
        ArrayAdapter<String> personasAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, personas);

        personasSpinner.setAdapter(personasAdapter);

        fechaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner holds labels, so the raw date is looked up through fechas; reservar
                // later sends this field as is.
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
        // Stored in the shared progressDialog field, which RetrieveData dismisses on both success
        // and failure.
        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando_horario_title, R.string.cargando_horario);
        new RetrieveData(false).execute("");
    }

    /**
     * Booking button handler. After validar passes, it reads the raw time from horas, the party
     * size from the spinner position and the phone text. It hands these and the user preferences
     * to ServerClient, and the reply arrives in reservaResponse.
     */
    public void reservar(View view) {
        if(validar()) {
            progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);

            UserPreferences prefs = new UserPreferences(this);

            hora = horas.get(horaSpinner.getSelectedItem());
            // Converts the index back into a count; for example, position 3 sends "5".
            String personas = String.valueOf(personasSpinner.getSelectedItemPosition()+2);
            String telefono = telefonoField.getText().toString();
            ServerClient.sendReservaCeibo(fecha, hora, personas, telefono, prefs, reservaResponse);
        }
    }

    /**
     * Only the phone field is checked: it must be non-empty and exactly 8 characters long. Each
     * failure shows an alert and returns false.
     */
    private boolean validar() {
        String telefono = telefonoField.getText().toString();
        if (telefono.isEmpty()) {
            UiUtils.showErrorAlert(this, "ERROR", "Debes llenar todos los campos para poder reservar.");
            return false;
        }
        if(telefono.length()!=8) {
            UiUtils.showErrorAlert(this, "ERROR", "El número de teléfono debe ser de 8 dígitos.");
            return false;
        }
        return true;
    }

    /**
     * Shared by every booking attempt; both callbacks first dismiss the dialog that reservar
     * opened.
     */
    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {

            progressDialog.dismiss();
            // A dialog appears only when validateResponse accepts the bytes and the reply parses
            // to a JSON object with an EXITO string. Its HTML is reduced to plain text; any
            // parsing error is only printed and no dialog is shown.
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
     * Fetches the schedule off the main thread. The user id fills the dataUrl template, and
     * refreshDataIfNeeded's JSON result, or null, goes to onPostExecute.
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

        /**
         * A null result is shown as a server error; in both branches the loading dialog is
         * dismissed.
         */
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

    /**
     * Fills the date spinner in the same order as RESULTADOS, since loadHoras indexes results by
     * spinner position.
     */
    public void reload(JSONObject result) {
        try{
            results = result.getJSONArray("RESULTADOS");

            SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // Labels use the device locale and the full weekday name, so the text depends on the
            // device language, while fechas keeps the raw string.
            SimpleDateFormat formatTo = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
            List<String> values = new ArrayList<String>();

            String fromStr, toStr;
            for(int i = 0; i < results.length(); i++) {
                JSONObject obj = results.getJSONObject(i);
                fromStr = obj.getString("FECHA");
                toStr = formatTo.format(formatFrom.parse(fromStr));
                values.add(toStr);
                fechas.put(toStr, fromStr);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, values);
            fechaSpinner.setAdapter(adapter);
            fechaSpinner.setSelection(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the times for the date at the current spinner position. Each HORA becomes a 12-hour
     * label, for example "19:30" becomes "07:30 PM", and horas maps it back.
     */
    public void loadHoras() {
        horas.clear();
        SimpleDateFormat formatFrom = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat formatTo = new SimpleDateFormat("hh:mm a", Locale.US);
        List<String> values = new ArrayList<String>();
        String fromStr, toStr;

        int selected = fechaSpinner.getSelectedItemPosition();

        try {
            JSONObject fecha = results.getJSONObject(selected);
            JSONArray horario = fecha.getJSONArray("HORARIO");
            for(int i = 0; i < horario.length(); i++) {
                JSONObject obj = horario.getJSONObject(i);
                fromStr = obj.getString("HORA");
                toStr = formatTo.format(formatFrom.parse(fromStr));
                values.add(toStr);
                horas.put(toStr, fromStr);
            }
        } catch (Exception e) {
            // If results is not loaded yet or an entry fails to parse, the times read so far still
            // go into the adapter, possibly as an empty list.
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, values);
        horaSpinner.setAdapter(adapter);
    }
}
