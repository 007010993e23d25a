/*
 * Lists the member's bills from a SOAP service, switching between the views of mesButton and
 * abiertasButton through one isMes flag. Each button press and each onResume starts RetrieveData
 * with the current flag, which calls ConsultaFactura with the stored carnet as idSocio and the
 * flag as hist. reload digs the bill rows out of the response, groups consecutive rows that share
 * table, point of sale and date, and turns them into HEADER, ROW and TOTAL JSON objects for a
 * CuentasAdapter. isMes starts true, so the mesButton view loads first.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.adapters.CuentasAdapter;
import com.alvivo.android.crcc.utils.AppFonts;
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

public class CuentasFragment extends Fragment {

    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String URL = "https://ws.club-app.example/wscrcc/reginvitado.asmx?WSDL";
    private static final String METHOD_NAME = "ConsultaFactura";
    /**
     * The SOAP action is the namespace followed by the method name.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;

    private static final String ARG_SECTION_NUMBER = "section_number";
    public NavigationDrawerFragment mNavigationDrawerFragment;
    public ActionBar actionBar;
    private Button abiertasButton,mesButton;
    private Activity context;
    private UserPreferences prefs;
    private ListView list;
    private JSONObject[] data;
    private ProgressBar progressBar;
    private DecimalFormat formatter;
    /**
     * Shared by both buttons and onResume, so a resume reloads whichever view was last chosen.
     */
    private boolean isMes;

    public static CuentasFragment newInstance(int sectionNumber) {
        CuentasFragment fragment = new CuentasFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cuentas, container, false);
        context = getActivity();

        list = rootView.findViewById(R.id.listView);
        progressBar  = rootView.findViewById(R.id.progressBar);

        abiertasButton = rootView.findViewById(R.id.cuentasAbiertasButton);
        mesButton = rootView.findViewById(R.id.cuentasMesButton);

        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        // US grouping with up to two decimals, so 1234.5 shows its digits as 1,234.5 after the
        // symbol in the pattern.
        formatter.applyPattern("\u20A1 #,###,###,###.##");

        abiertasButton.setTypeface(AppFonts.getRalewayBold(context.getAssets()));
        mesButton.setTypeface(AppFonts.getRalewayBold(context.getAssets()));

        // Matches the initial highlight to the flag: the mesButton text is shown in the highlight
        // colour.
        isMes = true;
        mesButton.setTextColor(context.getResources().getColor(R.color.divisionBrown));

        abiertasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMes = false;
                abiertasButton.setTextColor(context.getResources().getColor(R.color.divisionBrown));
                mesButton.setTextColor(context.getResources().getColor(R.color.white));
                progressBar.setVisibility(View.VISIBLE);
                // Each press starts a new task without stopping earlier ones, so the last task to
                // finish decides which rows the list shows.
                new RetrieveData(isMes).execute("");
            }
        });

        mesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMes = true;
                abiertasButton.setTextColor(context.getResources().getColor(R.color.white));
                mesButton.setTextColor(context.getResources().getColor(R.color.divisionBrown));
                progressBar.setVisibility(View.VISIBLE);
                new RetrieveData(isMes).execute("");
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        new RetrieveData(isMes).execute("");
    }

    /**
     * Expects the bill rows at child 1 of child 0 of the response; if that path fails, facturas
     * keeps the whole response and the code below reads it instead.
     */
    public void reload(SoapObject soapObject) {
        progressBar.setVisibility(View.GONE);

        SoapObject facturas = soapObject;
        try {
            facturas = (SoapObject)((SoapObject)soapObject.getProperty(0)).getProperty(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // si no hay datos, me salgo
        if ( facturas.getPropertyCount() == 0 ) {
            list.setAdapter(new CuentasAdapter(context));
            return;
        }

        // The first child of facturas holds one SoapObject per bill line.
        SoapObject cuentas = (SoapObject)facturas.getProperty(0);
        List<JSONObject> dataList = new ArrayList<JSONObject>();

        try {
            String lastKey = "";
            double total = 0;
            for(int i=0;i<cuentas.getPropertyCount();i++)
            {
                SoapObject cuenta = (SoapObject)cuentas.getProperty(i);
                // The group key joins table, point of sale and date; rows keyed A, A, B give
                // HEADER A, ROW, ROW, TOTAL, HEADER B, ROW, TOTAL.
                String key = String.format("%s-%s-%s",
                                ((SoapPrimitive)cuenta.getProperty("id_mesa")).toString().trim(),
                                ((SoapPrimitive)cuenta.getProperty("id_pos")).toString().trim(),
                                ((SoapPrimitive)cuenta.getProperty("fecha")).toString().trim());
                // si entro en un nuevo grupo, pongo el encabezado
                if ( !lastKey.equals(key) ) {
                    lastKey = key;
                    // si hubo una pos anterior, imprimo el total
                    if ( i > 0 ) {
                        JSONObject jsonO = new JSONObject();
                        jsonO.put("TIPO","TOTAL");
                        jsonO.put("VALOR",total);
                        dataList.add(jsonO);
                        total = 0;
                    }
                    // pongo el encabezado de la nueva Pos
                    JSONObject jsonE = new JSONObject();
                    jsonE.put("TIPO","HEADER");
                    jsonE.put("POS", ((SoapPrimitive)cuenta.getProperty("nombre_pos")).toString().trim());
                    jsonE.put("CLIENTE", ((SoapPrimitive)cuenta.getProperty("nombre")).toString().trim());
                    jsonE.put("FECHA", ((SoapPrimitive)cuenta.getProperty("fecha")).toString().trim());
                    dataList.add(jsonE);
                }

                String sPrecio = ((SoapPrimitive) cuenta.getProperty("Precio")).toString().trim();
                // The running total uses the parsed number, while the row keeps the trimmed text
                // as its PRECIO.
                double precio = Double.parseDouble(sPrecio);
                total += precio;

                // imprimo la linea normal, que se repite
                JSONObject json = new JSONObject();
                json.put("TIPO","ROW");
                json.put("CANTIDAD", ((SoapPrimitive) cuenta.getProperty("cantidad")).toString().trim());
                json.put("NOMBRE", ((SoapPrimitive) cuenta.getProperty("nombre_plu")).toString().trim());
                json.put("PRECIO", sPrecio);
                dataList.add(json);
            }
            // Closes the last group; if cuentas has no children, the loop never runs and the list
            // gets only a TOTAL row of 0.
            JSONObject jsonO = new JSONObject();
            jsonO.put("TIPO","TOTAL");
            jsonO.put("VALOR",total);
            dataList.add(jsonO);
            JSONObject[] data = dataList.toArray(new JSONObject[dataList.size()]);
            CuentasAdapter adapter = new CuentasAdapter(context,data);
            list.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the SOAP call off the main thread; the flag is copied at construction, so later button
     * presses do not change a request already started.
     */
    private class RetrieveData extends AsyncTask<String, Void, SoapObject> {

        boolean isMes = false;

        public RetrieveData(boolean isMes) {
            this.isMes = isMes;
        }

        @Override
        protected SoapObject doInBackground(String... params) {
            UserPreferences prefs = new UserPreferences(context);
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("idSocio", prefs.getCarnet());
            // hist carries the flag: true for the mesButton view, false for the abiertasButton
            // view.
            request.addProperty("hist", isMes);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Set for a .NET service with implicit types, so elements carry no explicit type
            // attributes.
            envelope.setAddAdornments(false);
            envelope.dotNet = true;
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            try {
                // A failed call is only printed, and the result is then bodyIn if it holds a
                // SoapObject, else null.
                androidHttpTransport.call(SOAP_ACTION, envelope);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
        }
        @Override
        protected void onPostExecute(final SoapObject result) {
            // A null result only hides the progress bar.
            if ( result == null ) {
                progressBar.setVisibility(View.GONE);
            } else {
                try {
                    // If the fragment is detached, getActivity() returns null; the exception is
                    // caught and printed and the list is left as it was.
                    getActivity().runOnUiThread(new Runnable() {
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
