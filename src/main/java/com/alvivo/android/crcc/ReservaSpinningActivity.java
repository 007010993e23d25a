/*
 * Books a spinning class. On each resume, RetrieveData loads a list of days for the user in the
 * background. reload fills the date spinner from each day's FECHA and shows the first day's
 * classes in a list through SpinningAdapter. Picking another date rebuilds the list from that
 * day's HORARIOS, and tapping a row marks it as the adapter's selection. reservar checks that a
 * class is selected, then sends it to the server, and reservaResponse shows the server's message
 * and closes the screen on OK.
 */
package com.alvivo.android.crcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.alvivo.android.crcc.adapters.SpinningAdapter;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que permite realizar una reserva en Spinning.
 */
public class ReservaSpinningActivity extends AppCompatActivity {
    private String fecha;
    private Activity context;
    private Spinner fechaSpinner;
    /**
     * Maps each shown date label to the raw FECHA string. reload never clears it, so entries from
     * earlier loads stay, and repeated labels just overwrite.
     */
    private Map<String, String> fechas;
    private ListView listView;
    private SpinningAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Null until the first successful reload. Its index matches the date spinner's positions
     * because both come from the same loop.
     */
    private JSONArray results;
    private ScrollView scrollView;
    /**
     * Passed to DataUtils.refreshDataIfNeeded as its file-name and interval arguments.
     */
    private String localFile = "spinning";
    private int interval = 0;
    private final String dataUrl = "https://reservas.example/getSpinning?user=%s";
    private ImageButton btnChat;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserva_spinning);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        View actionBarView = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "SPINNING", this);
        UiUtils.setBackActionBar(actionBarView, this);
        UiUtils.setImageTitle(actionBarView, R.drawable.tittle_spinning);

        context = this;
        fechaSpinner = findViewById(R.id.fechaField);
        listView = findViewById(R.id.listView);
        btnChat = actionBarView.findViewById(R.id.btnchat_crcc);
        btnChat.setVisibility(View.VISIBLE);

        // Turns on nested scrolling for the list and starts a vertical nested scroll at once, so
        // it can work with the scrolling parent in the layout.
        NestedScrollingChildHelper helper = new NestedScrollingChildHelper(listView);
        helper.setNestedScrollingEnabled(true);

        helper.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

        final TextView titulo = findViewById(R.id.titulo);
        titulo.setTypeface(AppFonts.getRalewayExtraBold(getAssets()));
        final TextView label1 = findViewById(R.id.label1);
        final TextView label2 = findViewById(R.id.label2);
        final Typeface bold = AppFonts.getRalewayBold(getAssets());
        label1.setTypeface(bold);
        label2.setTypeface(bold);
        final TextView label3 = findViewById(R.id.label3);
        final TextView label4 = findViewById(R.id.label4);
        final TextView label5 = findViewById(R.id.label5);
        final Typeface thin = AppFonts.getRaleway(getAssets());
        label3.setTypeface(thin);
        label4.setTypeface(thin);
        label5.setTypeface(thin);
        fechas = new HashMap<String, String>();

        fechaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Skips the spinner's first selection event and any that come before data has
                // loaded.
                if (results == null) {
                    return;
                }

                fecha = fechas.get(parent.getSelectedItem());

                try {
                    // The spinner position i indexes results directly, since reload built the
                    // spinner entries in the same order.
                    JSONArray horarios = results.getJSONObject(i).getJSONArray("HORARIOS");
                    JSONObject[] array = new JSONObject[horarios.length()];

                    for (int x = 0; x < horarios.length(); x++) {
                        array[x] = horarios.getJSONObject(x);
                    }

                    // A new adapter is made for each date, so a class chosen on another day is
                    // dropped when the date changes.
                    adapter = new SpinningAdapter(context, array);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The adapter stores the tapped row, and the refresh redraws it as
                            // selected.
                            adapter.setSelected(position);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ReservaSpinningActivity.this, ChatViewActivity.class);
                intent.putExtra("chatName", "Spinning");
                intent.putExtra("conversacion", new JSONObject().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also the only load at startup, because the date listener ignores selections until
        // results exist.
        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando_horario_title, R.string.cargando_horario);
        new RetrieveData(false).execute("");
    }

    /**
     * Fetches the day list off the UI thread for reload. A null result shows the server error
     * alert.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // Only the user id is sent, so the reply holds every day on offer at once.
            String url = String.format(dataUrl, (new UserPreferences(context)).getUserId());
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
     * Takes each FECHA in yyyy-MM-dd and shows it in the device locale, with full weekday,
     * two-digit day and full month name. Then it selects the first date and shows that day's
     * classes. If a FECHA does not parse or a key is missing, the catch below skips the rest,
     * leaving the spinner and list as they were.
     */
    public void reload(JSONObject json) {
        try {
            results = json.getJSONArray("RESULTADOS");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
            List<String> fechasList = new ArrayList<>();

            for (int i = 0; i < results.length(); i++) {
                String date = results.getJSONObject(i).getString("FECHA");
                String fecha = formatter.format(dateFormat.parse(date));
                fechasList.add(fecha);
                fechas.put(fecha, date);
                // Set only once, to the first day of the first load.
                if (this.fecha == null) {
                    this.fecha = date;
                }
            }

            ArrayAdapter<String> fechasAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, fechasList);
            fechaSpinner.setAdapter(fechasAdapter);
            // Resets to the first date on every reload, even if another date was picked before.
            fechaSpinner.setSelection(0);

            JSONArray horarios = results.getJSONObject(0).getJSONArray("HORARIOS");
            JSONObject[] array = new JSONObject[horarios.length()];

            for (int i = 0; i < horarios.length(); i++) {
                array[i] = horarios.getJSONObject(i);
            }

            adapter = new SpinningAdapter(this, array);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.setSelected(position);
                    adapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reservar(View view) {
        if (validar()) {
            progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);
            UserPreferences preferences = new UserPreferences(this);
            // Sends whatever the adapter holds as selected; validar has already made sure it is
            // not null.
            ServerClient.reservaSpinning(adapter.getSelected(), preferences, reservaResponse);
        }
    }

    public boolean validar() {
        // Blocks booking before data has loaded, when adapter is null, and when no row has been
        // tapped. In both cases an explanation is shown instead.
        if (adapter == null || adapter.getSelected() == null) {
            UiUtils.showErrorAlert(this, "ERROR", "Debes seleccionar una clase para poder reservar.");
            return false;
        }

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
                    // EXITO may hold HTML, so it is reduced to plain text. Only the OK button
                    // calls finish; dismissing the cancelable dialog with back keeps the screen
                    // open.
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
}
