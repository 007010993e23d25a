/*
 * Shows the signed-in member's bills, fetched from a SOAP web service and grouped into per-bill
 * sections in a list. Each resume and each tap on one of the two tab buttons starts a RetrieveData
 * task, which posts the member's card number and the chosen mode off the UI thread. The result
 * goes back to reload, which walks the returned lines and flattens them into HEADER, ROW and TOTAL
 * JSON objects for CuentasAdapter. The isMes field is the only state the buttons, onResume and the
 * task share.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.CuentasAdapter;
import com.alvivo.android.crcc.fragments.NavigationDrawerFragment;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CuentasActivity extends AppCompatActivity {
	
	private static final String ARG_SECTION_NUMBER = "section_number";

	public ActionBar actionBar;
	public NavigationDrawerFragment mNavigationDrawerFragment;

    private Activity context;
    private JSONObject[] data;
    private ListView list;
    private ProgressBar progressBar;
    private UserPreferences prefs;

    private Button abiertasButton;
    private Button mesButton;
    /**
     * Tab state: false for the "abiertas" button and true for the "mes" button; it is sent as the
     * "hist" flag and survives a pause, so onResume reloads the last chosen tab.
     */
    private boolean isMes;

    /**
     * Action, method name and namespace must match the service's contract exactly or the call
     * fails.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/ConsultaFactura";
    private static final String METHOD_NAME = "ConsultaFactura";
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String URL = "https://ws.club.example/wscrcc/reginvitado.asmx?WSDL";

    // Format currency
    private DecimalFormat formatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuentas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Options para status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        var view = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "___", this);

        UiUtils.setBackActionBar(view, this);
        UiUtils.setImageTitle(view, R.drawable.tittle_cuentas);

        context = this;

        list = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
        abiertasButton = findViewById(R.id.cuentasAbiertasButton);
        mesButton = findViewById(R.id.cuentasMesButton);

        // Define currency
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        // Locale.US fixes comma grouping and a dot decimal separator whatever the device locale;
        // the pattern prints at most two decimals, so 1234.5 becomes "₡ 1,234.5".
        formatter.applyPattern("₡ #,###,###,###.##");

        // Fonts
        abiertasButton.setTypeface(AppFonts.getRalewayBold(context.getAssets()));
        mesButton.setTypeface(AppFonts.getRalewayBold(context.getAssets()));

        // Starts on the "abiertas" tab, highlighted to match, before onResume runs the first
        // fetch.
        isMes = false;
        abiertasButton.setTextColor(context.getResources().getColor(R.color.divisionBrown));

        abiertasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set the field before the task is built, because onResume reads it later to
                // repeat the same query.
                isMes = false;
                abiertasButton.setTextColor(context.getResources().getColor(R.color.divisionBrown));
                mesButton.setTextColor(context.getResources().getColor(R.color.white));
                progressBar.setVisibility(View.VISIBLE);
                new RetrieveData(isMes).execute("");
            }
        });

        mesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isMes = true;
                abiertasButton.setTextColor(context.getResources().getColor(R.color.white));
                mesButton.setTextColor(context.getResources().getColor(R.color.divisionBrown));
                progressBar.setVisibility(View.VISIBLE);
                new RetrieveData(isMes).execute("");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is where the first load happens, and
        // returning to the screen always refetches.
        progressBar.setVisibility(View.VISIBLE);
        new RetrieveData(isMes).execute("");
    }

    /**
     * Runs on the UI thread once a non-null response arrives; it hides the spinner and replaces
     * the list adapter, using the plain constructor when there are no lines.
     */
    public void reload(SoapObject result) {
        progressBar.setVisibility(View.GONE);

        var data = result;

        try {
            // Tag con los datos
            data = (SoapObject) ((SoapObject) result.getProperty(0)).getProperty(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (data.getPropertyCount() == 0) {
            list.setAdapter(new CuentasAdapter(context));
        } else {
            // Tag <line> con los datos
            var cuentas = (SoapObject) data.getProperty(0);

            var finalList = new ArrayList<JSONObject>();

            try {
                String lastKey = "";
                var total = 0.0;

                for (int i = 0; i < cuentas.getPropertyCount(); i++) {
                    // Cada registro <eLin>
                    var eLin = (SoapObject) cuentas.getProperty(i);

                    // Mesa, punto de venta y fecha identifican cada cuenta
                    String key = String.format("%s-%s-%s",
                            ((SoapPrimitive) eLin.getProperty("id_mesa")).toString().trim(),
                            ((SoapPrimitive) eLin.getProperty("id_pos")).toString().trim(),
                            ((SoapPrimitive) eLin.getProperty("fecha")).toString().trim());

                    // Lines are grouped only while consecutive records share table, point of sale
                    // and date, so the service must return each bill's lines together; a key seen
                    // again later starts a new section.
                    if (!lastKey.equals(key)) {

                        lastKey = key;

                        // Skipped for the first record so no total appears before the first
                        // header. Example: keys A, A, B with prices 10, 5, 7 give HEADER A, ROW
                        // 10, ROW 5, TOTAL 15, HEADER B, ROW 7, TOTAL 7.
                        if (i > 0) {
                            // Totales
                            JSONObject dataTotal = new JSONObject();
                            dataTotal.put("TIPO", "TOTAL");
                            dataTotal.put("VALOR", total);
                            finalList.add(dataTotal);
                            total = 0;
                        }

                        JSONObject dataHeader = new JSONObject();
                        dataHeader.put("TIPO", "HEADER");
                        dataHeader.put("POS", ((SoapPrimitive) eLin.getProperty("nombre_pos")).toString().trim());
                        dataHeader.put("CLIENTE", ((SoapPrimitive) eLin.getProperty("nombre")).toString().trim());
                        dataHeader.put("FECHA", ((SoapPrimitive) eLin.getProperty("fecha")).toString().trim());
                        finalList.add(dataHeader);
                    }

                    var precio = ((SoapPrimitive) eLin.getProperty("Precio")).toString().trim();
                    // Precio must be a plain decimal number for Double.parseDouble; the row keeps
                    // the trimmed text while the running total keeps the parsed value.
                    total += Double.parseDouble(precio);

                    JSONObject dataRow = new JSONObject();
                    dataRow.put("TIPO", "ROW");
                    dataRow.put("CANTIDAD", ((SoapPrimitive) eLin.getProperty("cantidad")).toString().trim());
                    dataRow.put("NOMBRE", ((SoapPrimitive) eLin.getProperty("nombre_plu")).toString().trim());
                    dataRow.put("PRECIO", precio);
                    finalList.add(dataRow);
                }

                // Closes the last group, which the loop never closes because no key change follows
                // it.
                JSONObject dataTotal = new JSONObject();
                dataTotal.put("TIPO", "TOTAL");
                dataTotal.put("VALOR", total);
                finalList.add(dataTotal);

                JSONObject[] rows = finalList.toArray(new JSONObject[finalList.size()]);

                var adapter = new CuentasAdapter(context, rows);
                list.setAdapter(adapter);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Carries its own copy of the tab flag so a task keeps the mode it was started with, even if
     * the user switches tabs while it runs.
     */
    private class RetrieveData extends AsyncTask<String, Void, SoapObject> {

        boolean isMes = false;

        public RetrieveData(boolean isMes) {
            this.isMes = isMes;
        }

        @Override
        protected SoapObject doInBackground(String... params) {

            // Reads the card number fresh on each run, so the query uses whatever is stored at
            // that moment.
            UserPreferences prefs = new UserPreferences(context);

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // Crea request y parámetros
            request.addProperty("idSocio", prefs.getCarnet());
            request.addProperty("hist", isMes ? Boolean.TRUE : Boolean.FALSE);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // These envelope settings format the request the way a .NET ASMX service expects: no
            // type adornments on the request, implicit types and .NET-style encoding.
            envelope.setAddAdornments(false);
            envelope.dotNet = true;
            envelope.implicitTypes =true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE(URL);

            try {
                // A failure is only logged. The task then returns bodyIn if it holds a
                // SoapObject, else null, and a null result only hides the progress bar.
                transport.call(SOAP_ACTION, envelope);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Obtiene la respuesta
            return envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
        }

        @Override
        protected void onPostExecute(final SoapObject result) {

            // A null result leaves the list as it was and hides the progress bar.
            if (result == null) {
                progressBar.setVisibility(View.GONE);
            } else {
                try {
                    // onPostExecute already runs on the UI thread, so this only queues reload
                    // there.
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
