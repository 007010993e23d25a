/*
 * Lets a member book a padel court: pick one of two dates and a start hour, choose a court drawn
 * by PadelScrollView, name up to three companions and send the booking. onResume fetches the court
 * data through RetrieveData, and reload turns its reservations into the ocupado set of taken hour
 * blocks and keeps CANCHAS, after which dateChanged redraws the courts for the current fecha and
 * hora. The date spinner's listener rebuilds the hour spinner through loadHoras, and both spinner
 * listeners update fecha or hora before redrawing. Companions come from a search dialog whose
 * shared adapter field is filled by searchResponse, or are typed in as guests. reservar validates,
 * computes an end time and hands everything to ServerClient, and reservaResponse closes the
 * activity on success.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.SociosAdapter;
import com.alvivo.android.crcc.ui.PadelScrollView;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ReservaPadelActivity extends AppCompatActivity {
    private Spinner fechaSpinner, horaSpinner;
    /**
     * fechas maps a date label in the device locale to its "yyyy-MM-dd" value; horas maps a label
     * such as "03:00 PM" to "15:00". The spinners show the labels and the listeners look the
     * server values up here, so the labels act as keys.
     */
    private Map<String, String> fechas, horas;
    private EditText acompanante2, acompanante3, acompanante4, jugadorField;
    /**
     * nombre2 to nombre4 are the companion names that reservar sends; they are set when a member
     * is picked in the search dialog or a guest is typed in.
     */
    private String carnet2, carnet3, carnet4, nombre2, nombre3, nombre4;
    private Button horaSi, horaNo;

    private TextView labelHorario;
    private PadelScrollView padelScrollView;
    private Context context;
    /**
     * Selected date ("yyyy-MM-dd") and start hour ("HH:mm") in the form sent to the server; they
     * are first seeded with the first date and hour that loadFechas and loadHoras build.
     */
    private String fecha, hora;
    /**
     * True when the two-hour button (horaSi) is chosen; reservar then adds an extra hour to the
     * end time.
     */
    private boolean horas2;
    private ImageButton btnChat;
    /**
     * Taken hour blocks, each keyed as "<FECHA> <HH:mm> <CANCHA>"; rebuilt from scratch by every
     * reload and passed to PadelScrollView.
     */
    private Set<String> ocupado;
    private SociosAdapter adapter;
    /**
     * Stays null until the first successful reload, so dateChanged draws nothing before the data
     * arrives.
     */
    private JSONArray canchas;
    private ProgressDialog progressDialog;

    /**
     * Holds the ID typed for a guest in each companion slot; the request in reservar sends only
     * the names.
     */
    private String invitado2, invitado3, invitado4;

    RelativeLayout checkLayout;
    CheckBox checkbox;
    TextView checkLbl;
    /**
     * Set to true only in reload, when the data carries a CHECK text; validar then requires the
     * checkbox to be ticked.
     */
    boolean hasCheck;

    /**
     * localFile and interval are passed to DataUtils.refreshDataIfNeeded along with dataUrl, whose
     * %s receives the user ID from UserPreferences.
     */
    private String localFile = "padel";
    private int interval = 0;
    private final String dataUrl = "https://padel-app.example/getPadel?user=%s";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserva_padel);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        ActionBar actionBar = getSupportActionBar();
        // setActionBar returns the inflated bar view, which is needed to find the chat button and
        // to hook up the back action.
        View actionBarView = UiUtils.setActionBar(actionBar, this.getLayoutInflater(),
                false, "PADEL", this);
        UiUtils.setBackActionBar(actionBarView, this);

        checkLayout = findViewById(R.id.checkLayout);
        checkbox = findViewById(R.id.checkbox);
        checkLbl = findViewById(R.id.labelCheck);

        // Hidden until reload finds a CHECK entry in the server data.
        checkLayout.setVisibility(View.GONE);

        btnChat = actionBarView.findViewById(R.id.btnchat_crcc);
        context = this;
        fechaSpinner = findViewById(R.id.fechaField);
        horaSpinner = findViewById(R.id.horaField);
        acompanante2 = findViewById(R.id.acompanante2Field);
        acompanante3 = findViewById(R.id.acompanante3Field);
        acompanante4 = findViewById(R.id.acompanante4Field);

        horaSi = findViewById(R.id.btn_horas_si);
        horaNo = findViewById(R.id.btn_horas_no);

        labelHorario = findViewById(R.id.labelHorario);
        // Asynchronous request; labelHorario is looked up just before it so horarioResponse has a
        // view to fill.
        ServerClient.getHorario("H_PADEL", horarioResponse);

        btnChat.setVisibility(View.VISIBLE);
        HorizontalScrollView horizontalScroll = findViewById(R.id.horizontalScroll);
        // The scroll view draws the courts; its selectedId is what validar checks and reservar
        // sends.
        padelScrollView = new PadelScrollView(this, horizontalScroll);

        TextView titulo = findViewById(R.id.titulo);
        titulo.setTypeface(AppFonts.getRalewayExtraBold(getAssets()));

        Typeface bold = AppFonts.getRalewayBold(getAssets());
        ((TextView) findViewById(R.id.label1)).setTypeface(bold);
        ((TextView) findViewById(R.id.label3)).setTypeface(bold);
        ((TextView) findViewById(R.id.label4)).setTypeface(bold);
        ((TextView) findViewById(R.id.label5)).setTypeface(bold);

        // The one-hour button starts with the selected styling, which matches horas2 starting as
        // false.
        horaNo.setTextColor(getResources().getColor(R.color.button_off));
        horaNo.setBackgroundResource(R.drawable.btn_back_small_selected);
        // The maps and the set must exist before loadFechas fills fechas and before any listener
        // or reload uses them.
        fechas = new HashMap<String, String>();
        horas = new HashMap<String,  String>();

        ocupado = new HashSet<String>();

        // Only the date spinner is filled here; the hour list is built by the date listener, via
        // loadHoras, once the spinner reports its selection.
        loadFechas();
        fechaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The selected label is turned back into its SQL date, the hour list is rebuilt
                // for that position, then the courts are redrawn.
                fecha = fechas.get(parent.getSelectedItem());
                loadHoras(pos);
                dateChanged();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        horaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                hora = horas.get(parent.getSelectedItem());
                dateChanged();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        View contentView = findViewById(R.id.contenLayout);
        if (contentView != null) {
            // Any touch on the content hides the soft keyboard; returning false lets the touch
            // carry on to the views underneath.
            contentView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    View v2 = getCurrentFocus();
                    if (getCurrentFocus() == null) {
                        // With nothing focused, a new unattached View stands in so the hide call
                        // still receives a window token argument.
                        v2 = new View(context);
                    }
                    if (v2 != null && mgr != null) {
                        mgr.hideSoftInputFromWindow(v2.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }

        btnChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the chat screen with the name "Tennis" and an empty JSON object, "{}", as
                // the conversation.
                Intent intent = new Intent(ReservaPadelActivity.this, ChatViewActivity.class);
                intent.putExtra("chatName", "Tennis");
                intent.putExtra("conversacion", (new JSONObject()).toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen shows the loading dialog and fetches the data again; reload
        // then resets both spinners to their first items.
        progressDialog = UiUtils.showSendingDataDialog(context,
                R.string.cargando_horario_title, R.string.cargando_horario);
        new RetrieveData(false).execute("");
    }

    /**
     * Fetches the court data off the UI thread and hands it to reload; isRefresh is stored from
     * the constructor but not read in this class.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        protected JSONObject doInBackground(String... f_url) {
            // doInBackground runs on a worker thread, so only context is touched here, not views.
            String url = String.format(dataUrl,
                    (new UserPreferences(context)).getUserId());
            return DataUtils.refreshDataIfNeeded(context, url, localFile,
                    interval, false);
        }

        protected void onPostExecute(final JSONObject result) {
            // On a null result the progress dialog closes, the server error is shown and the
            // courts are not drawn.
            if (result != null) {
                try {
                    runOnUiThread(new Runnable() {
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
                UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
            }
        }

    }

    public void reload(JSONObject data) {
        // Cleared first so blocks from an earlier load don't stay marked as taken.
        ocupado.clear();

        try {
            // RESULTADOS and CANCHAS are required; if either is missing, the JSONException lands
            // in the catch below and the courts are not redrawn.
            JSONArray results = data.getJSONArray("RESULTADOS");
            if(data.has("CHECK")){
                // CHECK is HTML text; showing it makes the acceptance checkbox part of validation.
                checkLbl.setText(Html.fromHtml(data.getString("CHECK")));
                checkLayout.setVisibility(View.VISIBLE);
                hasCheck = true;
            }
            canchas = data.getJSONArray("CANCHAS");

            SimpleDateFormat sqlTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            SimpleDateFormat dbTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
            // Both calendars are only used to step through and compare hour-of-day values for each
            // reservation.
            Calendar startTimeCal = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
            Calendar endTimeCal = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);

            for (int i = 0; i < results.length(); i++) {
                JSONObject reservation = results.getJSONObject(i);

                String sqlStartTimeText = reservation.getString("HORA");
                String fecha = reservation.getString("FECHA");
                Date startDate = sqlTimeFormat.parse(sqlStartTimeText);
                Date endDate = sqlTimeFormat.parse(reservation.getString("FINAL"));
                startTimeCal.setTime(startDate);
                endTimeCal.setTime(endDate);
                // Marks every whole hour from the start hour through the end hour, inclusive.
                // Example: HORA "08:00:00" and FINAL "09:59:00" add "<FECHA> 08:00 <CANCHA>" and
                // "<FECHA> 09:00 <CANCHA>"; an end hour before the start hour adds nothing.
                while (startTimeCal.get(Calendar.HOUR_OF_DAY) <= endTimeCal.get(Calendar.HOUR_OF_DAY)) {
                    Date blockDate = startTimeCal.getTime();
                    ocupado.add(String.format("%s %s %s", fecha, dbTimeFormat.format(blockDate), reservation.getString("CANCHA")));

                    startTimeCal.add(Calendar.HOUR_OF_DAY, 1);
                }
            }

            // Spinner selections go back to the first date and hour, and dateChanged is called
            // directly so the courts are drawn with the new data.
            fechaSpinner.setSelection(0);
            horaSpinner.setSelection(0);

            dateChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void dateChanged() {
        // Redraw the courts for the selected date and hour
        if (canchas != null) {
            padelScrollView.addContent(fecha, hora, ocupado, canchas);
        }
    }

    /**
     * posicion chooses which companion slot (2, 3 or 4) the dialog fills; any other value fills
     * nothing.
     */
    private void muestraBuscador(final int posicion) {
        LayoutInflater inflater = this.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_busca_socio, null);
        final EditText searchField = v.findViewById(R.id.search_field);
        Button search_btn = v.findViewById(R.id.search_btn);

        final EditText nombreField = v.findViewById(R.id.nombre_field);
        final EditText cedulaField = v.findViewById(R.id.cedula_field);

        ListView lv = v.findViewById(R.id.listView);
        // A new adapter is kept in the field so that searchResponse, which arrives later, fills
        // the list of the dialog opened most recently.
        lv.setAdapter(adapter = new SociosAdapter(this));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Recording the pick in adapter.selected is what makes the OK handler skip the
                // guest path.
                adapter.selected = position;
                adapter.notifyDataSetChanged();
                JSONObject o = adapter.getRow(position);
                try {
                    if (posicion == 2) {
                        // The field shows the member's CARNET, while NOMBRE is kept for the
                        // reservation request.
                        acompanante2.setText(o.getString("CARNET"));
                        nombre2 = o.getString("NOMBRE");
                    } else if (posicion == 3) {
                        acompanante3.setText(o.getString("CARNET"));
                        nombre3 = o.getString("NOMBRE");
                    } else if (posicion == 4) {
                        acompanante4.setText(o.getString("CARNET"));
                        nombre4 = o.getString("NOMBRE");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty search text is rejected before any request goes out.
                if (searchField.getText().toString().isEmpty()) {
                    UiUtils.showErrorAlert(context, "Alerta", "Debes ingresar un texto para buscar");
                } else {
                    ServerClient.buscaSocio(searchField.getText().toString(), new UserPreferences(context), searchResponse);
                }
            }
        });

        // Only an OK button is offered; a member picked from the list already fills the slot, and
        // pressing OK with nothing picked and both guest fields empty just closes the dialog.
        new android.app.AlertDialog.Builder(context).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // No member picked: add a guest from the typed name and ID
                if (adapter.selected == -1
                        && (!nombreField.getText().toString().isEmpty() || !cedulaField.getText().toString().isEmpty())) {
                    // Both name and ID are needed for a guest; the slot then shows "<cedula> -
                    // <nombre>" and keeps the ID and name separately.
                    if (!nombreField.getText().toString().isEmpty() && !cedulaField.getText().toString().isEmpty()) {
                        String str_invitado = cedulaField.getText().toString() + " - " + nombreField.getText().toString();
                        if (posicion == 2) {
                            acompanante2.setText(str_invitado);
                            invitado2 = cedulaField.getText().toString();
                            nombre2 = nombreField.getText().toString();
                        } else if (posicion == 3) {
                            acompanante3.setText(str_invitado);
                            invitado3 = cedulaField.getText().toString();
                            nombre3 = nombreField.getText().toString();
                        } else if (posicion == 4) {
                            acompanante4.setText(str_invitado);
                            invitado4 = cedulaField.getText().toString();
                            nombre4 = nombreField.getText().toString();
                        }
                    } else {
                        UiUtils.showErrorAlert(context, "Alerta", "Debes ingresar el nombre y la cédula para poder agregar un invitado.");
                    }
                }
            }
        }).setView(v).create().show();
    }

    /**
     * The three handlers take a View so they can serve as click handlers, each opening the search
     * dialog for its companion slot.
     */
    public void buscaSocioTenis2(View v) {
        muestraBuscador(2);
    }

    public void buscaSocioTenis3(View v) {
        muestraBuscador(3);
    }

    public void buscaSocioTenis4(View v) {
        muestraBuscador(4);
    }

    /**
     * Both buttons are first reset to the unselected style, then the clicked one gets the selected
     * style; horas2 ends true only when horaSi was the one clicked.
     */
    public void clickHoras(View v) {
        Button btn_sel = (Button) v;

        horaSi.setTextColor(getResources().getColor(R.color.button_on));
        horaSi.setBackgroundResource(R.drawable.btn_back_small);
        horaNo.setTextColor(getResources().getColor(R.color.button_on));
        horaNo.setBackgroundResource(R.drawable.btn_back_small);

        btn_sel.setTextColor(getResources().getColor(R.color.button_off));
        btn_sel.setBackgroundResource(R.drawable.btn_back_small_selected);

        horas2 = (btn_sel == horaSi);
    }

    /**
     * Builds exactly two consecutive dates, starting today or tomorrow. Example: at 21:30 the
     * spinner lists tomorrow and the day after.
     */
    public void loadFechas() {
        Calendar todayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat uiDateFormat = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());

        // From 21:00 local time, when no hour from the next full hour on is left today, today is
        // no longer offered and the list starts tomorrow.
        if (todayCal.get(Calendar.HOUR_OF_DAY) > 20) {
            todayCal.add(Calendar.DAY_OF_YEAR, 1);
        }
        List<String> fechaLabels = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            Date today = todayCal.getTime();
            // The server value uses a fixed "yyyy-MM-dd" pattern in English, while the label
            // follows the device locale, such as weekday, day and month name.
            String sqlDate = sqlDateFormat.format(today);
            String uiDate = uiDateFormat.format(today);
            fechaLabels.add(uiDate);
            fechas.put(uiDate, sqlDate);
            // fecha is seeded only once, with the first date, so later calls don't move the
            // selection.
            if (fecha == null) {
                fecha = sqlDate;
            }
            todayCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, fechaLabels);
        fechaSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Fills the hour spinner with hourly labels for the date at position, measured against the
     * current hour in GMT-6; hours run no later than 21:00.
     */
    public void loadHoras(int position) {
        SimpleDateFormat sqlDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat uiDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        Calendar todayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        int hour = todayCal.get(Calendar.HOUR_OF_DAY);
        // Position 0 is the first date loadFechas() produced: today, or tomorrow from 21:00 on.
        // Any later position is the day after it.
        if (position > 0) {
            // Next day: from 6 am up to the current hour, before 10 pm
            todayCal.set(Calendar.HOUR_OF_DAY, 6);
            todayCal.set(Calendar.MINUTE, 0);
            List<String> hourLabels = new ArrayList<String>();
            while (todayCal.get(Calendar.HOUR_OF_DAY) < 22
                    && todayCal.get(Calendar.HOUR_OF_DAY) <= hour) {
                Date today = todayCal.getTime();
                String sqlHour = sqlDateFormat.format(today);
                String uiDate = uiDateFormat.format(today);
                hourLabels.add(uiDate);
                horas.put(uiDate, sqlHour);
                todayCal.add(Calendar.HOUR_OF_DAY, 1);
                if (hora == null) {
                    hora = sqlHour;
                }
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, hourLabels);
            horaSpinner.setAdapter(spinnerArrayAdapter);
        } else {
            // From the next hour until 10 pm; from 6 am when the first date is tomorrow
            todayCal.set(Calendar.HOUR_OF_DAY, hour > 20 ? 6 : hour + 1);
            todayCal.set(Calendar.MINUTE, 0);
            List<String> hourLabels = new ArrayList<String>();
            while (todayCal.get(Calendar.HOUR_OF_DAY) < 22) {
                Date today = todayCal.getTime();
                String sqlHour = sqlDateFormat.format(today);
                String uiDate = uiDateFormat.format(today);
                hourLabels.add(uiDate);
                horas.put(uiDate, sqlHour);
                todayCal.add(Calendar.HOUR_OF_DAY, 1);
                // hora keeps the first hour ever produced; later changes come through the hour
                // spinner's listener.
                if (hora == null) {
                    hora = sqlHour;
                }
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, hourLabels);
            horaSpinner.setAdapter(spinnerArrayAdapter);
        }
    }


    /**
     * Sends the booking only after validar passes; the progress dialog opened here is dismissed in
     * both paths of reservaResponse.
     */
    public void reservar(View v) {
        if (validar()) {
            progressDialog = UiUtils.showSendingDataDialog(context,
                    R.string.guardando_reserva_title, R.string.guardando_reserva);

            UserPreferences prefs = new UserPreferences(this);


            Calendar startTimeCal = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
            SimpleDateFormat sqlTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);

            // If hora can't be parsed, endTime stays equal to hora.
            String endTime = hora;
            try {
                Date startTime = sqlTimeFormat.parse(hora);
                startTimeCal.setTime(startTime);
                if (horas2) {
                    startTimeCal.add(Calendar.HOUR_OF_DAY, 1);
                }
                // The end is the start plus 59 minutes, or 1 h 59 min for two hours. Example:
                // "19:00" gives "19:59", or "20:59" with horas2; reload reads such a range back as
                // the blocks 19:00 and 20:00.
                startTimeCal.add(Calendar.MINUTE, 59);
                endTime = sqlTimeFormat.format(startTimeCal.getTime());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ServerClient.reservaPadel(padelScrollView.selectedId, fecha, hora, endTime, nombre2, nombre3, nombre4, prefs, reservaResponse);
        }
    }

    /**
     * Checks in order: a court is selected, the first companion field is not empty, then the
     * checkbox when hasCheck is set; the first failure shows an alert and returns false.
     * Companions 3 and 4 are optional.
     */
    public boolean validar(){
        if(padelScrollView.selectedId == null){
            UiUtils.showErrorAlert(this,"ERROR", "Debes seleccionar una cancha para poder reservar.");
            return false;
        }else if(acompanante2.getText().toString().isEmpty()){
            UiUtils.showErrorAlert(this,"ERROR", "Debes indicar el nombre de tu acompañante para poder reservar.");
            return false;
        }else if(hasCheck){
            if(!checkbox.isChecked()){
                UiUtils.showErrorAlert(this,"ERROR", "Debes aceptar la condición para poder reservar.");
                return false;
            }else{
                return true;
            }
        }else{
            return true;
        }
    }

    /**
     * Field initializers run when the activity is constructed, so this handler already exists when
     * onCreate passes it to getHorario. On failure the label keeps its layout text.
     */
    final AsyncHttpResponseHandler horarioResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
            try {
                String response = new String(binaryData, "UTF-8");
                JSONObject jsonS = new JSONObject(response);
                labelHorario.setText(jsonS.getString("Horario"));
            } catch (Exception e) {
                System.out.println("No se pudo obtener el horario " + e.getMessage());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        }
    };

    final AsyncHttpResponseHandler searchResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
            // Only a response accepted by validateResponse is parsed; its RESULTS array replaces
            // the rows of the current search adapter.
            if(ServerClient.validateResponse(context, binaryData)) {
                try {
                    String response = new String(binaryData, "UTF-8");
                    JSONObject jsonS = (new JSONParser(false)).getJSONFromString(response);
                    adapter.setData(jsonS.getJSONArray("RESULTS"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };


    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
            // The dialog is dismissed before the response is checked, so it closes even when
            // validation or parsing fails.
            progressDialog.dismiss();
            if(ServerClient.validateResponse(context, binaryData)) {
                try {
                    String response = new String(binaryData, "UTF-8");
                    JSONObject jsonS = (new JSONParser(false)).getJSONFromString(response);
                    // EXITO is HTML and is turned into plain text for the message; pressing OK
                    // closes the booking screen.
                    String msg = Html.fromHtml(jsonS.getString("EXITO")).toString();

                    new AlertDialog.Builder(context)
                            .setTitle("Éxito")
                            .setMessage(msg)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };
}
