/*
 * Builds a reservation form for one restaurant, which arrives as a JSON string in the
 * "RESTAURANTE" extra. onCreate parses it, indexes its weekly schedule by weekday, and fills the
 * party-size and date spinners. Picking a date stores its yyyy-MM-dd value in fecha and rebuilds
 * the hour spinner from that date's special schedule or its weekly block. Each shown hour is
 * recorded in horasMilitar with its HHmm integer. reservar checks the form with validar, then
 * sends date, hour, party size, restaurant ID and phone to the server; on success, a dialog's OK
 * button closes the activity.
 */
package com.alvivo.android.crcc;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;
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
import org.json.JSONException;
import org.json.JSONObject;

public class RestauranteDetailReservaActivity extends AppCompatActivity {

    private UrlImageView imageView;
    private TextView txtRestauranteDescription;
    private Spinner spinnerCantidadPersonas, spinnerFecha, spinnerHora;
    private EditText telefonoUsuario;
    private Button btnCall;
    private Button btnMenu;
    private Activity context;
    private ProgressDialog progressDialog;
    private String fecha;
    /**
     * Maps each Spanish date label shown in spinnerFecha to its yyyy-MM-dd value; the blank entry
     * maps " " to " ".
     */
    private Map<String, String> fechas;
    /**
     * The blank hour entry maps to 0, which validar treats as "no hour chosen".
     */
    private Map<String, Integer> horasMilitar; //<HORA NORMAL,HORA MILITAR>
    /**
     * Weekly schedule entries keyed by DIA_ID, which loadFecha and loadHorasSpinner look up with
     * Calendar.DAY_OF_WEEK (1 = Sunday to 7 = Saturday).
     */
    private Map<Integer, JSONObject> bloques;
    private JSONObject restaurante;
    /**
     * Stays empty until a date with a readable schedule is chosen; the hour spinner's touch
     * listener and validar both test for that.
     */
    private List<String> horasNormal;
    private String urlMenu;

    public ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurante_detail_reserva);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        View v = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true,"RESERVACIONES", this);
        UiUtils.setBackActionBar(v, this);
        // Uses the title image passed in the "ICONO" extra, or the events title when none is
        // given.
        UiUtils.setImageTitle(v, getIntent().getIntExtra("ICONO", R.drawable.tittle_eventos));

        context = this;

        imageView = findViewById(R.id.imgRestauranteDetail);
        txtRestauranteDescription = findViewById(R.id.txtRestauranteDescripcion);
        spinnerCantidadPersonas = findViewById(R.id.spinnerPersonas);
        spinnerFecha = findViewById(R.id.spinnerFecha);
        spinnerHora = findViewById(R.id.spinnerHora);
        btnCall = findViewById(R.id.servicioAlcliente);
        btnMenu = findViewById(R.id.btnMenu);
        telefonoUsuario = findViewById(R.id.telefonoUsuario);
        fechas = new HashMap<>();
        bloques = new HashMap<>();
        horasNormal = new ArrayList<>();

        try {
            restaurante = new JSONObject(getIntent().getStringExtra("RESTAURANTE"));
            // Must run before loadFecha, which reads bloques. Any missing key in this try block
            // skips every later step, such as the menu check.
            construyeBloques(restaurante.getJSONArray("HORARIOS"));

            txtRestauranteDescription.setText(Html.fromHtml(restaurante.getString("DESCRIPCION")));
            fillSpinner(restaurante.getInt("MAXIMO_PR"));
            UiUtils.loadImageUrl(imageView, restaurante.getString("IMAGEN_WEB"), false, this);
            loadFecha(restaurante.getInt("DIAS_RESERVA"));

            // Without a "MENU" key the menu button is hidden and urlMenu stays null.
            if (!restaurante.has("MENU")) {
                btnMenu.setVisibility(View.GONE);
            }else{
                urlMenu = restaurante.getString("MENU");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        spinnerFecha.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Picking the blank entry sets fecha to " ". The date parse in loadHorasSpinner
                // then throws, and the hour spinner keeps its previous items.
                fecha = (fechas.get(parentView.getSelectedItem()));
                loadHorasSpinner();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        spinnerHora.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
           // Returning false lets the spinner still open normally.
           if ( event.getAction() == MotionEvent.ACTION_UP){
               // Gives a hint when the hour spinner is opened before any hours were loaded.
               if(horasNormal.isEmpty()){
                   UiUtils.showInfoDialog(context, "Ayuda", "Por favor selecione una fecha para cargar las horas correspondientes.");
               }

           }
                return false;
            }
        });

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                try {
                    // TELEFONO is read as an int and dialled through a tel: URI.
                    callIntent.setData(Uri.parse("tel:" + restaurante.getInt("TELEFONO")));
                    if (ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Without CALL_PHONE, this click only requests it (request code 10) and
                        // does not place the call.
                        ActivityCompat.requestPermissions(context,
                                new String[]{Manifest.permission.CALL_PHONE},
                                10);
                    } else {
                        startActivity(callIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Indexes HORARIOS by DIA_ID; a later entry with the same DIA_ID replaces an earlier one. An
     * unreadable entry ends the loop, so entries after it are not added.
     */
    private void construyeBloques(JSONArray horarios) {
        JSONObject bloque;
        try {
            for (int i = 0; i < horarios.length(); i++) {
                bloque = horarios.getJSONObject(i);
                bloques.put(bloque.getInt("DIA_ID"), bloque);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers today plus `dias` more days in GMT-6, so dias = 7 checks 8 dates. A day whose weekly
     * block is CERRADO is listed only if a special entry for that date has CERRADO false; an open
     * day is left out when a special entry for that date has CERRADO true. A day that can't be
     * read is left out and the next is checked. The leading " " entry means "no date".
     */
    private void loadFecha(int dias) {

        // The cursor starts at the current moment in GMT-6 and moves forward one day per pass.
        Calendar calobj = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat formatoUS = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        SimpleDateFormat dFormat = new SimpleDateFormat("EEEE dd MMMM", new Locale("es","ES"));
        List<String> listaFechas  = new ArrayList<>();

        listaFechas.add(" ");
        fechas.put(" ", " ");
        for (int i = 0; i <= dias; i++) {
            Date date = calobj.getTime();
            String fechaConsulta = formatoUS.format(date);

            int diaID = calobj.get(Calendar.DAY_OF_WEEK);
            // Capitalises only the first letter of the Spanish label, e.g. "lunes 05 marzo"
            // becomes "Lunes 05 marzo".
            String fecha = dFormat.format(date).substring(0, 1).toUpperCase(Locale.ROOT) + dFormat.format(date).substring(1);
            try {
                if(bloques.get(diaID).getBoolean("CERRADO")){
                    // Here getJSONArray throws when "HORARIOS_ESPECIALES" is absent, so a
                    // weekly-closed day is dropped. The open-day branch below uses optJSONArray
                    // and keeps the day instead.
                    JSONArray exepciones = restaurante.getJSONArray("HORARIOS_ESPECIALES");
                    for (int j = 0; j < exepciones.length(); j++) {
                        if(exepciones.getJSONObject(j).getString("FECHA").equals(fechaConsulta)){
                            if(!exepciones.getJSONObject(j).getBoolean("CERRADO")){
                                fechas.put(fecha, fechaConsulta);
                                listaFechas.add(fecha);
                            }
                        }
                    }

                }else{
                    boolean cerrado = false;
                    JSONArray exepciones = restaurante.optJSONArray("HORARIOS_ESPECIALES");
                    // If several special entries share the date, the last one's CERRADO decides.
                    for (int j = 0; exepciones != null && j < exepciones.length(); j++) {
                        if(exepciones.getJSONObject(j).getString("FECHA").equals(fechaConsulta)){
                            cerrado = exepciones.getJSONObject(j).getBoolean("CERRADO");
                        }
                    }
                    if(!cerrado){
                        fechas.put(fecha, fechaConsulta);
                        listaFechas.add(fecha);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Moves to the next day even when the current one was skipped or could not be read.
            calobj.add(Calendar.DAY_OF_YEAR, 1);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_reservas, listaFechas);
        spinnerFecha.setAdapter(adapter);
    }

    private void loadHorasSpinner(){
        try {
        SimpleDateFormat formatoUS = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // parse sets the formatter's own calendar, so getCalendar() then returns the weekday of
        // fecha.
        formatoUS.parse(fecha);
        int diaID = formatoUS.getCalendar().get(Calendar.DAY_OF_WEEK);
        JSONObject bloquesDia = bloques.get(diaID);
        JSONArray exepciones = restaurante.optJSONArray("HORARIOS_ESPECIALES");
        // Each rebuild starts fresh, with the blank " " entry mapped to 0.
        horasNormal = new ArrayList<>();
        horasNormal.add(" ");
        horasMilitar = new HashMap<>();
        horasMilitar.put(" ",0);
        for (int i = 0; exepciones != null && i < exepciones.length(); i++) {
                if(exepciones.getJSONObject(i).getString("FECHA").equals(fecha)){
                    // An open special entry for this date replaces the weekly block, and both of
                    // its time ranges are listed. A closed special entry falls through to the
                    // weekly block.
                    if(!exepciones.getJSONObject(i).getBoolean("CERRADO")){
                        fillHorasList(exepciones.getJSONObject(i).getInt("BLOQUE1_INICIO"), exepciones.getJSONObject(i).getInt("BLOQUE1_FINAL"));
                        fillHorasList(exepciones.getJSONObject(i).getInt("BLOQUE2_INICIO"), exepciones.getJSONObject(i).getInt("BLOQUE2_FINAL"));
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_reservas, horasNormal);
                        spinnerHora.setAdapter(adapter);
                        return;
                    }
                }
        }

            // If bloques has no entry for this weekday, the exception is caught and the hour
            // spinner is left unchanged.
            fillHorasList(bloquesDia.getInt("BLOQUE1_INICIO"), bloquesDia.getInt("BLOQUE1_FINAL"));
            fillHorasList(bloquesDia.getInt("BLOQUE2_INICIO"), bloquesDia.getInt("BLOQUE2_FINAL"));

            if(horasNormal.isEmpty()){
                horasNormal.add("No hay horarios ");
            }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_reservas, horasNormal);
        spinnerHora.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends half-hour slots from bloqueInicio to bloqueFin, both HHmm integers such as 1330 for
     * 1:30 PM. The text goes to horasNormal and the text-to-integer pair to horasMilitar.
     */
    private void fillHorasList(int bloqueInicio, int bloqueFin){
        Calendar calobj = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);

        SimpleDateFormat formatoSimple = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat horaFormat = new SimpleDateFormat("HHmm", Locale.ENGLISH);
        // The current time and the "today" check below are both formatted in the device's default
        // time zone.
        int horaActual = Integer.parseInt(horaFormat.format(calobj.getTime()));

        // Si la fecha es hoy, se empieza desde la siguiente media hora
        if(!formatoSimple.format(calobj.getTime()).equals(fecha)){
        }else{
            // Rounds the current time up to a half hour when it is past the block start. For
            // example, 1417 + 30 - 17 gives 1430, while 1445 + 60 - 45 gives 1460, which the loop
            // turns into 1500. 1400 becomes 1430 and 1430 stays 1430.
            if (horaActual > bloqueInicio ){
                int minutos = horaActual%100;
                if(minutos > 30){
                    horaActual = horaActual + 60;
                }
                else
                {
                    horaActual = horaActual + 30;
                }
                horaActual = horaActual - minutos;
                bloqueInicio =  horaActual;
            }
        }

        for (int j = bloqueInicio; j <= bloqueFin; j = j + 30) {
            int min = j%100;
            // Carries minutes of 60 or more into the hour, e.g. 1260 becomes 1300 and 1275 becomes
            // 1315.
            if(min >= 60){
                j = j+100;
                j = j-60;
            }

            SimpleDateFormat militar = null;
            if(j>=1000){
                militar = new SimpleDateFormat("HHmm", Locale.ENGLISH);
            }else{
                // Values under 1000 have three digits, so "Hmm" is needed to read "930" as 9:30,
                // which formats as "9:30 AM".
                militar = new SimpleDateFormat("Hmm", Locale.ENGLISH);
            }
            SimpleDateFormat formatoSal = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
            Date date = null;
            try {
                date = militar.parse(String.valueOf(j));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The carry can push j past the end. With bloqueFin 1250, 1230 is listed, and the next
            // step 1260 becomes 1300, which is skipped.
            if(j<=bloqueFin){
                horasNormal.add(formatoSal.format(date));
                horasMilitar.put(formatoSal.format(date),j);
            }

        }
    }
    /**
     * A blank entry followed by 1 to maxPersonas; a maximum of 0 leaves only the blank.
     */
    private void fillSpinner(Integer maxPersonas) {
        List<String> cantidad = new ArrayList<>();
        cantidad.add(" ");
        for (int i = 1; i <= maxPersonas; i++) {
            cantidad.add(String.valueOf(i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item_reservas, cantidad);
        spinnerCantidadPersonas.setAdapter(adapter);
    }

    public void verMenu(View view) {

        // Passes urlMenu as the url parameter of a document-viewer address, which WebViewActivity
        // receives in its "url" extra.
        String url = "https://drive.google.com/viewerng/viewer?embedded=true&url="+urlMenu;
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("titulo", "MENÚ");
        startActivity(intent);
    }

    public void verCodVestimenta(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://club-storage.example/legal/Codigo_Vestimenta.html");
        intent.putExtra("titulo", "Codigo Vestimenta");
        startActivity(intent);
    }

    public void reservar(View view) {
        if (validar()) {
            progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);

            UserPreferences pUser = new UserPreferences(this);
            // Sends the HHmm integer behind the chosen hour label as text, e.g. "1930".
            String hora = String.valueOf(horasMilitar.get(spinnerHora.getSelectedItem()));
            String cant = String.valueOf(spinnerCantidadPersonas.getSelectedItem());
            String resID = null;
            try {
                resID = restaurante.getString("ID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String phone = telefonoUsuario.getText().toString();
            ServerClient.sendReservaRestaurante(fecha, hora, cant, resID, phone, pUser, reservaResponse);

        }
    }

    /**
     * Returns false after showing the first error it finds, checked in this order: phone, hours
     * loaded, date, hour, party size.
     */
    private boolean validar() {

        // An empty phone passes, and so does one longer than 7 characters. Lengths 1 to 7 are
        // rejected.
        if (!(telefonoUsuario.getText().length() <= 7)  || telefonoUsuario.getText().length() == 0 ){}
        else{
            UiUtils.showErrorAlert(this, "Error", "El número telefónico debe ser de al menos 8 dígitos");
            return false;
        }

        if(horasNormal.isEmpty()){
            UiUtils.showErrorAlert(this, "Error", "Debe selecionar una fecha.");
            return false;
        }

        String hora = String.valueOf(horasMilitar.get(spinnerHora.getSelectedItem()));
        String cant = String.valueOf(spinnerCantidadPersonas.getSelectedItem());
        if(fecha.equals(" ")){
            UiUtils.showErrorAlert(this, "Error", "Debe selecionar una fecha.");
            return false;
        }else if(hora.equals("0")){
            UiUtils.showErrorAlert(this, "Error", "Debe selecionar una hora.");
            return false;
        }else if(cant.equals(" ")){
            UiUtils.showErrorAlert(this, "Error", "Debe selecionar una cantidad.");
            return false;
        }else{
            return true;
        }
    }

    /**
     * On success, shows the server's "EXITO" HTML as plain text, and the OK button finishes this
     * activity. Any failed request shows the generic server error.
     */
    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context, response)) {
                try {
                    String resp = new String(response, "UTF-8");
                    JSONParser jsonParser = new JSONParser(false);
                    JSONObject jObj = jsonParser.getJSONFromString(resp);
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(context)
                                    .setTitle("Éxito").setMessage(Html.fromHtml(jObj.getString("EXITO")).toString())
                                    .setCancelable(true).setNeutralButton(R.string.ok_label,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                }
                                            });
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }

    };

}
