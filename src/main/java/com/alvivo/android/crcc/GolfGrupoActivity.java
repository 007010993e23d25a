/*
 * Lets the signed-in member build a golf group of up to four players, check it with the server,
 * optionally save it, and then open the reservation screen with the group attached. Each time the
 * screen resumes, RetrieveData loads the member's saved groups and reload lists them in the
 * spinner. Choosing a saved group, searching for a member or adding a guest fills slots 2 to 4 and
 * the shared carnet, invitado and nombre fields. getCarnets turns those slots into the list that
 * verificarGrupo and verHorarios send. The verificado flag links the steps: verifying sets it, any
 * edit clears it, and validar will not continue without it.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.SociosAdapter;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-slot state for players 2 to 4, because player 1 is always the signed-in member and is
 * never sent in the carnet list.
 */
public class GolfGrupoActivity extends AppCompatActivity {

    private Spinner grupos;
    private EditText jugador1;
    private EditText jugador2;
    private EditText jugador3;
    private EditText jugador4;
    private Button verificarBtn;
    private CheckBox guardarCheck;
    private EditText nombreGrupo;
    /**
     * The saved group chosen in the spinner, or null when "NUEVO GRUPO" is chosen; when set, its
     * USUARIOS entries take precedence over the fields in getCarnets.
     */
    public JSONObject grupo;

    /**
     * Member carnet confirmed for each slot, set from a saved group or from the verification
     * reply; null when the slot holds free text, a guest or nothing.
     */
    private String carnet2;
    private String carnet3;
    private String carnet4;

    /**
     * Guest cédula for each slot; when it is non-null, getCarnets prefixes that slot's field text
     * with "INVITADO_".
     */
    private String invitado2;
    private String invitado3;
    private String invitado4;

    /**
     * Guest name for each slot; it is only passed on to the reservation screen as an extra.
     */
    private String nombre2;
    private String nombre3;
    private String nombre4;

    // Datos del modulo de reservas
    private String localFile = "golf_grupos";
    /**
     * Passed unchanged to DataUtils.refreshDataIfNeeded together with localFile.
     */
    private int interval = 0;
    /**
     * The %s is replaced with the user id from UserPreferences in RetrieveData.
     */
    private String dataUrl = "https://reservas.example/getGolfGrupos?user=%s";
    private ProgressDialog progressDialog;

    /**
     * Required by validar before the reservation screen can open; set by a saved-group pick or a
     * successful verification, and cleared by any edit to slots 2 to 4.
     */
    private boolean verificado = false;
    /**
     * Set only while verificaResponse writes into the fields, so the text watcher does not undo
     * the verification that is being applied.
     */
    private boolean enviando = false;
    /**
     * The RESULTADOS array of saved groups; spinner position i maps to results index i-1 because
     * position 0 is "NUEVO GRUPO".
     */
    public JSONArray results;

    /**
     * Replaced every time a search dialog opens, so searchResponse always fills the list of the
     * dialog opened most recently.
     */
    private SociosAdapter adapter;

    private Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_golf_grupo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        View contentActionBar = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "RESERVACIONES GOLF", this);
        UiUtils.setBackActionBar(contentActionBar, this);
        UiUtils.setImageTitle(contentActionBar, R.drawable.tittle_golf);

        grupos = findViewById(R.id.grupoField);
        jugador1 = findViewById(R.id.jugador1);
        jugador2 = findViewById(R.id.jugador2);
        jugador3 = findViewById(R.id.jugador3);
        jugador4 = findViewById(R.id.jugador4);
        verificarBtn = findViewById(R.id.verificarBtn);
        guardarCheck = findViewById(R.id.guardarCheck);
        nombreGrupo = findViewById(R.id.nombreGrupo);
        context = this;

        TextView label1 = findViewById(R.id.label1);
        TextView label2 = findViewById(R.id.label2);
        TextView label3 = findViewById(R.id.label3);
        TextView label4 = findViewById(R.id.label4);
        TextView label5 = findViewById(R.id.label5);
        TextView label6 = findViewById(R.id.label6);
        TextView label7 = findViewById(R.id.label7);
        TextView label8 = findViewById(R.id.label8);

        label1.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        label2.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        label3.setTypeface(AppFonts.getSourceSansBold(getAssets()));
        label4.setTypeface(AppFonts.getSourceSansBold(getAssets()));
        label5.setTypeface(AppFonts.getSourceSansBold(getAssets()));
        label6.setTypeface(AppFonts.getSourceSansBold(getAssets()));
        label7.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
        label8.setTypeface(AppFonts.getSourceSansRegular(getAssets()));

        // Tapping the background hides the soft keyboard.
        findViewById(R.id.contenLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                View v = context.getCurrentFocus();
                // When nothing has focus, a new unattached View supplies the window token so the
                // hide call can still be made.
                if (v == null) v = new View(context);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the layout's other touch
                // handling still runs.
                return false;
            }
        });

        UserPreferences preferences = new UserPreferences(context);
        // Slot 1 shows "(carnet) name" for the signed-in member and is disabled, so the user can
        // never change it.
        jugador1.setText(String.format("(%s) %s",preferences.getCarnet(), preferences.getName()));
        jugador1.setEnabled(false);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Any edit, including the setText calls made by this class, marks the group unverified
            // unless enviando is set.
            @Override
            public void afterTextChanged(Editable editable) {
                if (!enviando) {
                    verificarBtn.setBackgroundResource(R.drawable.btn_verificar);
                    verificado = false;
                }
            }
        };

        // Only slots 2 to 4 are watched, because slot 1 cannot be edited.
        jugador2.addTextChangedListener(watcher);
        jugador3.addTextChangedListener(watcher);
        jugador4.addTextChangedListener(watcher);

        grupos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is "NUEVO GRUPO", so any higher position selects a saved group.
                if (i > 0) {
                    try {
                        // Spinner position 3, for example, reads results index 2, because of the
                        // leading "NUEVO GRUPO" entry.
                        grupo = results.getJSONObject(i-1);
                        JSONArray users = grupo.getJSONArray("USUARIOS");
                        // USUARIOS entry 0 is not read; entries 1 to 3 fill slots 2 to 4. A group
                        // of 3 users fills and locks slots 2 and 3 and clears slot 4 for editing.
                        if (users.length() > 1) {
                            jugador2.setText(String.format("(%s) %s", users.getJSONObject(1).getString("CARNET"), users.getJSONObject(1).getString("NOMBRE")));
                            jugador2.setEnabled(false);
                            carnet2 = users.getJSONObject(1).getString("CARNET");
                        } else {
                            jugador2.setText("");
                            jugador2.setEnabled(true);
                            carnet2 = null;
                        }

                        if (users.length() > 2) {
                            jugador3.setText(String.format("(%s) %s", users.getJSONObject(2).getString("CARNET"), users.getJSONObject(2).getString("NOMBRE")));
                            jugador3.setEnabled(false);
                            carnet3 = users.getJSONObject(2).getString("CARNET");
                        } else {
                            jugador3.setText("");
                            jugador3.setEnabled(true);
                            carnet3 = null;
                        }

                        if (users.length() > 3) {
                            jugador4.setText(String.format("(%s) %s", users.getJSONObject(3).getString("CARNET"), users.getJSONObject(3).getString("NOMBRE")));
                            jugador4.setEnabled(false);
                            carnet4 = users.getJSONObject(3).getString("CARNET");
                        } else {
                            jugador4.setText("");
                            jugador4.setEnabled(true);
                            carnet4 = null;
                        }

                        // This has to come after the setText calls above, because each of them
                        // fires the watcher, which resets verificado to false.
                        verificarBtn.setBackgroundResource(R.drawable.btn_verificado);
                        verificado = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Going back to "NUEVO GRUPO" clears the group, the carnets and the fields,
                    // and leaves the group unverified; guest fields are left as they are.
                    grupo = null;
                    carnet2 = null;
                    carnet3 = null;
                    carnet4 = null;

                    jugador2.setText("");
                    jugador2.setEnabled(true);

                    jugador3.setText("");
                    jugador3.setEnabled(true);

                    jugador4.setText("");
                    jugador4.setEnabled(true);

                    verificarBtn.setBackgroundResource(R.drawable.btn_verificar);
                    verificado = false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the saved-group list is reloaded each time the user comes back
        // to this screen.
        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando_horario_title, R.string.cargando);
        new RetrieveData(false).execute("");
    }

    /**
     * Rebuilds the spinner from a RetrieveData result; a missing RESULTADOS array or NOMBRE field
     * is only logged and leaves the spinner unchanged.
     */
    public void reload(JSONObject json){
        try {
            results = json.getJSONArray("RESULTADOS");
            // One extra slot for the "NUEVO GRUPO" entry at position 0, so 2 saved groups give 3
            // items.
            String[] items = new String[results.length() + 1];
            items[0] = "NUEVO GRUPO";

            for (int i = 0; i < results.length(); i++) {
                items[i+1] = results.getJSONObject(i).getString("NOMBRE");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
            grupos.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The three handlers differ only in the slot number they pass to muestraBuscador.
     */
    public void buscaSocio2(View view) {
        muestraBuscador(2);
    }

    public void buscaSocio3(View view) {
        muestraBuscador(3);
    }

    public void buscaSocio4(View view) {
        muestraBuscador(4);
    }

    /**
     * Shows a dialog where the user either searches for a member and taps a row, or types a
     * guest's name and cédula; the result goes into the slot given by posicion (2, 3 or 4).
     */
    private void muestraBuscador(int posicion)
    {
        View myView = getLayoutInflater().inflate(R.layout.dialog_busca_socio, null);
        final Button searchBtn = myView.findViewById(R.id.search_btn);
        final EditText searchField = myView.findViewById(R.id.search_field);
        final EditText nombreField = myView.findViewById(R.id.nombre_field);
        final EditText cedulaField = myView.findViewById(R.id.cedula_field);
        ListView listView = myView.findViewById(R.id.listView);
        // A new adapter for each dialog, stored in the field so that searchResponse and the OK
        // handler use this dialog's list.
        adapter = new SociosAdapter(GolfGrupoActivity.this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selected stays -1 until a row is tapped; the OK handler relies on that value.
                // Picking a member writes only the carnet into the field. It clears carnetN and any
                // guest entered earlier for that slot, so getCarnets sends the new carnet.
                adapter.selected = position;
                adapter.notifyDataSetChanged();

                // Taking the carnet here writes it into the slot field, which also triggers the
                // watcher and clears verificado.
                JSONObject obj = adapter.getRow(position);

                try {
                    if (posicion == 2) {
                        jugador2.setText(obj.getString("CARNET"));
                        carnet2 = null;
                        invitado2 = null;
                        nombre2 = null;
                    } else if (posicion == 3) {
                        jugador3.setText(obj.getString("CARNET"));
                        carnet3 = null;
                        invitado3 = null;
                        nombre3 = null;
                    } else if (posicion == 4) {
                        jugador4.setText(obj.getString("CARNET"));
                        carnet4 = null;
                        invitado4 = null;
                        nombre4 = null;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // An empty query is rejected with an alert and no request is sent; otherwise the results
        // arrive in searchResponse.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchField.getText().toString().isEmpty()) {
                    UiUtils.showErrorAlert(context, "Alerta", "Debes ingresar un texto para buscar");
                    return;
                }

                ServerClient.buscaSocio(searchField.getText().toString(), new UserPreferences(context), searchResponse);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The guest branch runs only when no row was tapped and at least one guest
                        // field has text; if a row was tapped, the slot was already filled by the
                        // click handler, and with nothing entered OK changes nothing.
                        if (adapter.selected == -1 && (!nombreField.getText().toString().isEmpty() || !cedulaField.getText().toString().isEmpty())) {
                            if (!nombreField.getText().toString().isEmpty() && !cedulaField.getText().toString().isEmpty()) {
                                // Cédula "123" and name "Ana" give the field text "123 - Ana",
                                // which getCarnets later sends as "INVITADO_123 - Ana".
                                String logName = String.format("%s - %s", cedulaField.getText().toString(), nombreField.getText().toString());
                                if (posicion == 2) {
                                    jugador2.setText(logName);
                                    carnet2 = null;
                                    invitado2 = cedulaField.getText().toString();
                                    nombre2 = nombreField.getText().toString();
                                } else if (posicion == 3) {
                                    jugador3.setText(logName);
                                    carnet3 = null;
                                    invitado3 = cedulaField.getText().toString();
                                    nombre3 = nombreField.getText().toString();
                                } else if (posicion == 4) {
                                    jugador4.setText(logName);
                                    carnet4 = null;
                                    invitado4 = cedulaField.getText().toString();
                                    nombre4 = nombreField.getText().toString();
                                }
                            } else {
                                UiUtils.showErrorAlert(context, "Alerta", "Debes ingresar el nombre y la cédula para poder agregar un invitado.");
                            }
                        }
                    }
                })
                .setView(myView)
                .create();
        dialog.show();
    }

    /**
     * Sends the user on to reservations: after validar passes, it either saves the group first and
     * lets saveResponse open the reservation screen, or opens it directly.
     */
    public void verHorarios(View view) {
        try {
            List<String> carnets = getCarnets();
            if (!validar(carnets)) return;

            if (guardarCheck.isChecked()) {
                progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando_horario_title, R.string.cargando);
                // The group name is sent only on this path, and validar has already made sure it
                // is not empty.
                ServerClient.golfSaveGrupo(carnets, nombreGrupo.getText().toString(), new UserPreferences(context), saveResponse);
            } else {
                abrirHorarios();
            }

        } catch (JSONException e) { }
    }

    /**
     * Opens the reservation screen for the group: its members' carnets and its guests.
     */
    private void abrirHorarios() {
        Intent intent = new Intent(context, NewReservaGolfActivity.class);

        // NO_HISTORY means the reservation activity is not kept on the back stack once the user
        // leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("isGrupo", true);
        // Every slot's carnet, guest cédula and guest name is sent, including nulls, so the
        // receiving screen can tell member slots from guest slots.
        intent.putExtra("carnet2", carnet2);
        intent.putExtra("carnet3", carnet3);
        intent.putExtra("carnet4", carnet4);

        intent.putExtra("invitado2", invitado2);
        intent.putExtra("invitado3", invitado3);
        intent.putExtra("invitado4", invitado4);

        intent.putExtra("nombre2", nombre2);
        intent.putExtra("nombre3", nombre3);
        intent.putExtra("nombre4", nombre4);

        // Trigger the startActivity
        context.startActivity(intent);
    }

    /**
     * The checks run in order and only the first failing one is shown: at least one player besides
     * the member, then verification, then a group name if saving was requested.
     */
    private boolean validar(List<String> carnets) {
        if (carnets.size() == 0) {
            UiUtils.showErrorAlert(this, "ERROR", "Tú grupo debe tener al menos 2 jugadores.");
            return false;
        }

        // verificado is false after any edit to slots 2 to 4, so the user has to verify again
        // after changing the group.
        if (!verificado) {
            UiUtils.showErrorAlert(this, "ERROR", "Debes verificar tú grupo para poder continuar.");
            return false;
        }

        if (guardarCheck.isChecked() && nombreGrupo.getText().toString().isEmpty()) {
            UiUtils.showErrorAlert(this, "ERROR", "Para guardar este grupo debes digitar un nombre.");
            return false;
        }

        return true;
    }

    /**
     * Sends the current carnet list to the server; the reply is handled by verificaResponse. An
     * empty list means only the member is in the group.
     */
    public void verificarGrupo(View view){
        try {
            List<String> carnets = getCarnets();
            if (carnets.size() == 0){
                if (invitado2 != null || invitado3 != null || invitado4 != null) {
                } else {
                    UiUtils.showErrorAlert(this, "ERROR", "Tú grupo debe tener al menos 2 jugadores.");
                }
            } else {
                progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando_horario_title, R.string.cargando);
                ServerClient.golfVerificaGrupo(carnets, new UserPreferences(context), verificaResponse);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one entry for each non-empty slot 2 to 4, choosing the source in this order: the
     * saved group's user, then the confirmed carnet, then the raw field text. The list can hold 0
     * to 3 entries and never includes player 1.
     */
    private List<String> getCarnets() throws JSONException {
        List<String> carnets = new ArrayList<>();

        JSONArray users = null;

        if (grupo != null)
            users = grupo.getJSONArray("USUARIOS");

        // A saved group overrides the slot even if the user has since filled the field through the
        // search dialog.
        if (users != null && users.length() > 1) {
            carnets.add(users.getJSONObject(1).getString("CARNET"));
        } else if (carnet2 != null) {
            carnets.add(carnet2);
        } else if (!jugador2.getText().toString().isEmpty()) {
            // Field text is sent as it is, so a member picked from search sends the bare carnet,
            // while a guest slot sends "INVITADO_" plus the "cédula - name" text.
            carnets.add(String.format("%s%s", (invitado2 == null ? "" : "INVITADO_"), jugador2.getText().toString()));
        }

        if (users != null && users.length() > 2) {
            carnets.add(users.getJSONObject(2).getString("CARNET"));
        } else if (carnet3 != null) {
            carnets.add(carnet3);
        } else if (!jugador3.getText().toString().isEmpty()) {
            carnets.add(String.format("%s%s", (invitado3 == null ? "" : "INVITADO_"), jugador3.getText().toString()));
        }

        if (users != null && users.length() > 3) {
            carnets.add(users.getJSONObject(3).getString("CARNET"));
        } else if (carnet4 != null) {
            carnets.add(carnet4);
        } else if (!jugador4.getText().toString().isEmpty()) {
            carnets.add(String.format("%s%s", (invitado4 == null ? "" : "INVITADO_"), jugador4.getText().toString()));
        }

        return carnets;
    }

    /**
     * Loads the saved groups off the UI thread and passes them to reload; isRefresh is stored but
     * never read here.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        boolean isRefresh = false;

        public RetrieveData(boolean refresh) {
            this.isRefresh = refresh;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            UserPreferences preferences = new UserPreferences(context);
            // For example, the user id fills the user= query parameter of dataUrl.
            String url = String.format(dataUrl, preferences.getUserId());
            return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, false);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // The dialog opened in onResume is dismissed whether or not data came back; a null
            // result leaves the spinner as it was.
            progressDialog.dismiss();
            if (result != null) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            reload(result);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Handles the verification reply: a reply that has RESULT marks the group verified and fills
     * in the server's carnet and name for each slot it returns.
     */
    final AsyncHttpResponseHandler verificaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, responseBody)) {
                try {
                    String response = new String(responseBody, "UTF-8");

                    JSONParser parser = new JSONParser(false);
                    JSONObject obj = parser.getJSONFromString(response);

                    if (obj.has("RESULT")) {
                        verificarBtn.setBackgroundResource(R.drawable.btn_verificado);
                        verificado = true;
                        // Set before the setText calls below so that the watcher leaves verificado
                        // at true while the fields are rewritten.
                        enviando = true;
                        UiUtils.showInfoDialog(context, "Verificado", "Grupo Verificado");

                        // Reply keys are numbered from 1 but map to slots 2 to 4, so CARNET_1 and
                        // NOMBRE_1 fill slot 2.
                        if (obj.has("CARNET_1")) {
                            jugador2.setText(String.format("(%s) %s", obj.getString("CARNET_1"), obj.getString("NOMBRE_1")));
                            jugador2.setEnabled(false);
                            carnet2 = obj.getString("CARNET_1");
                        } else {
                            // When the reply has no carnet for a slot, the field text stays and
                            // getCarnets keeps sending it, for example a guest entry.
                            carnet2 = null;
                        }

                        if (obj.has("CARNET_2")) {
                            jugador3.setText(String.format("(%s) %s", obj.getString("CARNET_2"), obj.getString("NOMBRE_2")));
                            jugador3.setEnabled(false);
                            carnet3 = obj.getString("CARNET_2");
                        } else {
                            carnet3 = null;
                        }

                        if (obj.has("CARNET_3")) {
                            jugador4.setText(String.format("(%s) %s", obj.getString("CARNET_3"), obj.getString("NOMBRE_3")));
                            jugador4.setEnabled(false);
                            carnet4 = obj.getString("CARNET_3");
                        } else {
                            carnet4 = null;
                        }

                        // Cleared again so that later user edits mark the group unverified once
                        // more. If an exception is thrown above, it stays set.
                        enviando = false;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /**
     * Handles the save reply; the reservation screen opens only when ServerClient.validateResponse
     * accepts the body.
     */
    final AsyncHttpResponseHandler saveResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, responseBody)) {
                abrirHorarios();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /**
     * Fills the current search dialog's list from the RESULTS array; no progress dialog was shown
     * for searches, so none is dismissed here.
     */
    final AsyncHttpResponseHandler searchResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (ServerClient.validateResponse(context, responseBody)) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    JSONParser parser = new JSONParser(false);
                    JSONObject obj = parser.getJSONFromString(response);
                    adapter.setData(obj.getJSONArray("RESULTS"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Shows the same server error alert as the other handlers, but does not dismiss a progress
        // dialog, because a search does not open one.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }

    };
}
