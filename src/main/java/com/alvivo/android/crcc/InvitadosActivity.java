/*
 * Collects up to 30 guests, each a cédula and a name typed into a row, plus one visit date, and
 * submits them to a SOAP service that reports which guests may not enter. The parallel lists
 * nombres and cedulas hold the data: paintList rebuilds every row from them, and each row's text
 * watchers write edits back at the same index. nuevoInvitado appends an empty pair and repaints.
 * enviarRequest runs validate, packs the filled rows into one comma-separated string and starts
 * RetrieveData, whose result reaches reload.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.ui.CustomEditText;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class InvitadosActivity extends AppCompatActivity {

    private static final String SOAP_ACTION = "http://tempuri.org/ListaVisitantes";
    private static final String METHOD_NAME = "ListaVisitantes";
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String URL = "https://webservice.example:8085/ws/reginvitado.asmx";

    private LinearLayout linearLayout;
    private ScrollView scrollView;
    private Spinner fechaSpinner;
    private List<String> nombres;
    private List<String> cedulas;
    private ListView list;
    private ProgressDialog sendingDialog;
    private Activity context;
    /**
     * Number of guest rows in the lists; starts at 1 because onCreate seeds one empty row, and
     * nuevoInvitado caps it at 30.
     */
    private int total = 1;
    /**
     * False until the first paintList finishes.
     */
    private boolean activateEditing;
    public ImageView logo;
    /**
     * Visit date in dd/MM/yyyy form that is attached to every guest; loadFechas seeds it with the
     * first generated day and the spinner listener replaces it on each selection.
     */
    private String fecha;
    /**
     * Maps each spinner label (a weekday, day and month description) to its dd/MM/yyyy value.
     */
    private Map<String, String> fechas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invitados);
        View actionBarView = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(),false,"INVITADOS",this);
        UiUtils.setBackActionBar(actionBarView, this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;
        logo = findViewById(R.id.logo);

        RelativeLayout mainLayout = findViewById(R.id.activity_invitados);

        // Tapping the background hides the soft keyboard; returning false leaves the touch
        // unconsumed so normal touch handling still runs.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                //Find the currently focused view, so we can grab the correct window token from it.
                View view = context.getCurrentFocus();
                //If no view currently has focus, create a new one, just so we can grab a window token from it
                if (view == null) {
                    view = new View(context);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }

        });

        //Set header
        TextView label0 = findViewById(R.id.label0);
        label0.setTypeface(AppFonts.getGaramondBold(getAssets()));
        TextView label1 = findViewById(R.id.label1);
        label1.setTypeface(AppFonts.getRaleway(getAssets()));
        TextView label2 = findViewById(R.id.label2);
        label2.setTypeface(AppFonts.getRaleway(getAssets()));

        fechaSpinner = findViewById(R.id.fechaField);
        fechas = new HashMap<String,String>();

        // Fills fechas and the spinner adapter, and gives fecha a default so a date exists even if
        // the user never changes the spinner.
        loadFechas();
        fechaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected item is the description label, so the date string sent to the
                // server comes from looking that label up in fechas.
                String key = (String) adapterView.getSelectedItem();
                fecha = fechas.get(key);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        nombres = new ArrayList<>();
        cedulas = new ArrayList<>();

        // One empty pair so the form opens with a single guest row; both lists must always grow
        // together because paintList reads them with the same index.
        nombres.add("");
        cedulas.add("");

        scrollView = findViewById(R.id.scrollView);
        linearLayout = findViewById(R.id.linearLayout);

        paintList();
    }

    public void nuevoInvitado() {

        // Because total starts at 1, this allows at most 30 rows: once the 30th row exists, the
        // next tap shows the alert instead of adding a row.
        if(total >= 30) {
            UiUtils.showErrorAlert(context,"ALERTA","Existe un límite de 30 invitados.");
        } else {

            nombres.add("");
            cedulas.add("");
            total++;
            paintList();
        }
    }

    public void enviarRequest() {

        if(validate()) {
            // The dialog stays up until reload or onPostExecute dismisses it.
            sendingDialog = UiUtils.showSendingDataDialog(this, R.string.send_login_title, R.string.send_login);
            // Builds a flat list, not nested records: rows ("123456789","Ana Mora"), ("",""),
            // ("111222333444","Luis Soto") with date F give "123456789,Ana
            // Mora,F,111222333444,Luis Soto,F". Rows with an empty cédula are skipped even if a
            // name was typed.
            String param = "";
            // True until the first triple is appended, so a separating comma is only added before
            // the second and later triples.
            boolean empty = true;

            for(int i = 0; i < cedulas.size(); i++) {

                String cedula = cedulas.get(i);
                String nombre = nombres.get(i);

                if(!cedula.isEmpty()) {
                    if (!empty)
                        param += ",";

                    param += String.format("%s,%s,%s", cedula, nombre, fecha);
                    empty = false;
                }
            }

            // The execute argument is not read; the packed guest string reaches the task through
            // its constructor instead.
            new RetrieveData(param).execute("");


        }
    }

    /**
     * Stops at the first problem after showing its alert, so each attempt shows one message. Each
     * non-empty cédula must be exactly 9 or 12 characters (10 fails). Each non-empty name must
     * contain an inner space, whatever its cédula holds. At least one cédula must be filled in.
     */
    private boolean validate() {

        boolean noCedulas = true;
        for(String cedula: cedulas) {
            if(!cedula.isEmpty() && cedula.length() != 9 && cedula.length() != 12) {
                UiUtils.showErrorAlert(InvitadosActivity.this,"ERROR","Las cédulas deben ser de 9 dígitos para nacionales y 12 dígitos para extranjeros.");
                return false;
            }
            if(!cedula.isEmpty())
                noCedulas = false;
        }

        for(String nombre : nombres) {

            // Trimming first means a leading or trailing space alone does not count as a
            // name–surname separator: "Ana " fails, "Ana Mora" passes.
            if(!nombre.isEmpty() && !nombre.trim().contains(" ")) {
                UiUtils.showErrorAlert(InvitadosActivity.this, "ERROR", "El nombre debe incluir apellido.");
                return false;
            }
        }

        if(noCedulas) {
            UiUtils.showErrorAlert(InvitadosActivity.this,"ERROR","No hay cédulas para enviar.");
            return false;
        }

        return true;
    }

    private void paintList() {

        // Rebuilds the whole column from the lists each time, so typed text survives only because
        // the watchers below have already copied it into nombres and cedulas.
        linearLayout.removeAllViews();
        LayoutInflater inflater = context.getLayoutInflater();
        View cell = null;

        for(int i = 0; i < cedulas.size(); i++) {

            // Every row inflates the same row_invitados layout and reveals only its guest section;
            // the add and send rows below reuse that layout with other sections shown.
            cell = inflater.inflate(R.layout.row_invitados, linearLayout, false);
            cell.findViewById(R.id.invitados_row_layout).setVisibility(View.VISIBLE);

            CustomEditText cedulaField = cell.findViewById(R.id.cedulaField);
            CustomEditText nombreField = cell.findViewById(R.id.nombreField);
            TextView label0 = cell.findViewById(R.id.label0);
            label0.setTypeface(AppFonts.getRaleway(context.getAssets()));
            TextView label1 = cell.findViewById(R.id.label1);
            label1.setTypeface(AppFonts.getRaleway(context.getAssets()));

            nombreField.setText(nombres.get(i));
            cedulaField.setText(cedulas.get(i));

            // Copy of the loop index captured by the listeners, so each watcher writes to its own
            // slot after the loop has moved on.
            final int position = i;

            nombreField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(activateEditing) {
                        logo.setVisibility(View.GONE);
                    }
                }
            });
            nombreField.setTextWatcher(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Writes at this row's index; the lists never shrink, so position stays within
                    // range for as long as this view exists.
                    nombres.set(position, s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {}
            });

            cedulaField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(activateEditing) {
                        logo.setVisibility(View.GONE);
                    }
                }
            });
            cedulaField.setTextWatcher(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    cedulas.set(position, s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {}
            });

            linearLayout.addView(cell);
        }

        // After the guest rows, appends the add-another button row and then the send button row,
        // so both always sit at the bottom of the column.
        View otro = inflater.inflate(R.layout.row_invitados, linearLayout, false);
        otro.findViewById(R.id.invitados_otro_layout).setVisibility(View.VISIBLE);
        final Button otroButton = otro.findViewById(R.id.otroInvitadoBtn);
        otroButton.setTypeface(AppFonts.getRaleway(context.getAssets()));
        otroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nuevoInvitado();
            }
        });
        linearLayout.addView(otro);

        View enviar = inflater.inflate(R.layout.row_invitados, linearLayout, false);
        enviar.findViewById(R.id.invitados_enviar_layout).setVisibility(View.VISIBLE);
        Button enviarButton = enviar.findViewById(R.id.enviarButton);
        enviarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviarRequest();
            }
        });
        linearLayout.addView(enviar);
        // Set only after every row is built, so only focus changes that happen once the form is
        // fully painted hide the logo.
        activateEditing = true;
    }

    public void loadFechas() {
        // Counts days in the GMT-6 calendar, starting from now. Each step formats the date twice:
        // as the dd/MM/yyyy value sent to the server, and as a weekday-day-month label in the
        // device locale that the spinner shows.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);
        SimpleDateFormat descriptionFormat = new SimpleDateFormat("EEEE dd MMMM",Locale.getDefault());

        List<String> items = new ArrayList<>();

        for(int i = 0; i < 30; i++) {

            Date date = calendar.getTime();
            String key = format.format(date);
            String value = descriptionFormat.format(date);

            items.add(value);
            fechas.put(value, key);

            // Only the first iteration (today) sets this, and only when fecha has no earlier
            // value.
            if(fecha == null) {
                fecha = key;
            }
            // Moves forward one day, so the 30 entries cover today and the next 29 days.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item_green, items);
        fechaSpinner.setAdapter(adapter);
    }

    /**
     * Reads a dataset-style reply: property 0 of the result, then its property 1, then that
     * object's property 0, which holds one child per guest with nombre, Ingresa and Uingreso
     * fields. Each guest whose Ingresa is exactly "NO" adds a line with the name and last entry
     * date. Any such line turns the outcome into an error alert; otherwise a success dialog
     * appears.
     */
    public void reload(SoapObject result) {

        // Dismissed before parsing, so the dialog closes even when the reply has another shape and
        // the catch below only prints the stack trace without showing any dialog.
        sendingDialog.dismiss();

        try {
            SoapObject body = (SoapObject) result.getProperty(0);

            SoapObject diffgram = (SoapObject) body.getProperty(1);

            SoapObject filas = (SoapObject) diffgram.getProperty(0);
            String msg = "";

            for(int i = 0; i < filas.getPropertyCount(); i++) {

                SoapObject fila = (SoapObject) filas.getProperty(i);

                String inv = ((SoapPrimitive) fila.getProperty("nombre")).toString().trim();
                String pass = ((SoapPrimitive) fila.getProperty("Ingresa")).toString().trim();
                String date = ((SoapPrimitive) fila.getProperty("Uingreso")).toString().trim();

                if(pass.equals("NO")) {
                    msg += String.format(" El invitado %s no puede ingresar porque su último ingreso fue el %s.\n", inv, date);
                }
            }

            if(!msg.isEmpty()) {
                UiUtils.showErrorAlert(InvitadosActivity.this,"NO PERMITIDO",msg);
            } else {
                UiUtils.showInfoDialog(InvitadosActivity.this, "EXITO", "Su solicitud fue enviada con exito.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private class RetrieveData extends AsyncTask<String, Void, SoapObject> {

        /**
         * Packed cédula,name,date string built by enviarRequest.
         */
        String data;
        public RetrieveData(String data) {

            this.data = data;

        }

        @Override
        protected SoapObject doInBackground(String... params) {



            // Runs off the UI thread; sends the member's carnet and name from stored preferences
            // along with the guest string, and creaReg as the literal string "true".
            UserPreferences pref = new UserPreferences(context);
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            request.addProperty("pCarne", pref.getCarnet());
            request.addProperty("pSocio", pref.getName());
            request.addProperty("pListaCedulas",data );
            request.addProperty("creaReg", "true" );

            //Now create Envelope of the request
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The envelope is SOAP 1.1 for a .NET service, without type adornments and with
            // implicit types.
            envelope.setAddAdornments(false);
            //dotnet as we are calling .net webservice
            envelope.dotNet = true;
            envelope.implicitTypes = true;

            //Set Output SOAP Object
            envelope.setOutputSoapObject(request);
            //Create HTTP call object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

            // A failed call is only printed; the return below then yields null unless bodyIn holds
            // a SoapObject, and a non-SoapObject body such as a fault also yields null.
            try {
                //Invoke web service
                androidHttpTransport.call(SOAP_ACTION, envelope);

            } catch (Exception e) {
                //Print error
                e.printStackTrace();
            }
            //Return resulted value
            return envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
        }

        /**
         * onPostExecute already runs on the UI thread, so the Runnable just calls reload there; a
         * null result only closes the dialog, with no message to the user.
         */
        @Override
        protected void onPostExecute(final SoapObject result) {

            if(result != null) {

                try{
                    InvitadosActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(result);
                        }
                    });

                } catch(Exception e) {
                    e.printStackTrace();
                }

            } else {
                sendingDialog.dismiss();
            }
        }
    }
}
