/*
 * Books a tennis court. It loads the user's existing bookings and the court list, lets the user
 * pick a date, start hour, court, companions and options, and sends the booking to the server. On
 * every resume RetrieveData fetches the data in the background. reload turns the bookings into a
 * set of occupied date-hour-court keys, and dateChanged passes that set, with the chosen fecha and
 * hora, to the TenisScrollView, which holds the court selection. loadFechas and loadHoras fill the
 * date and hour spinners from the current time in GMT-6, and each selection updates fecha or hora
 * and redraws the courts. A search dialog fills the companions, and reservar validates the form,
 * works out the end time and posts everything, with the response handlers closing the shared
 * progress dialog.
 */
package com.alvivo.android.crcc;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.SociosAdapter;
import com.alvivo.android.crcc.ui.TenisScrollView;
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

public class ReservaTenisActivity extends AppCompatActivity {
    private EditText jugadorField;
    private EditText acompanante2;
    private EditText acompanante3;
    private EditText acompanante4;

    private Spinner fechaSpinner;
    private Spinner horaSpinner;
    private TextView labelHorario;
    private Button cadySi;
    private Button cadyNo;
    private Button horaSi;
    private Button horaNo;
    private Button tipoSingle;
    private Button tipoDouble;

    private TenisScrollView tenisScrollView;

    /**
     * cady and horas2 start false and tipo starts as "Single", matching the No, No and Single
     * buttons that onCreate paints as selected.
     */
    private boolean cady;
    private boolean horas2;
    private String tipo = "Single";

    private String carnet2;
    private String carnet3;
    private String carnet4;

    /**
     * Companion names sent to the server by reservar, taken either from the NOMBRE of a chosen
     * member or from the name typed for a guest.
     */
    private String nombre2;
    private String nombre3;
    private String nombre4;

    /**
     * Guest ID numbers, set only when a companion is added as a guest without picking a member
     * from the search results.
     */
    private String invitado2;
    private String invitado3;
    private String invitado4;

    private String fecha;
    private String hora;

    /**
     * Maps the date label shown in fechaSpinner to its yyyy-MM-dd value; filled by loadFechas.
     */
    private Map<String, String> fechas;
    /**
     * Maps the hour label shown in horaSpinner, such as "03:00 PM", to its "HH:mm" value, such as
     * "15:00". loadHoras adds to it without clearing, and lookups stay correct because a label
     * always maps to the same time.
     */
    private Map<String, String> horas;
    /**
     * Occupied slots as "FECHA HH:mm CANCHA" strings built by reload; cleared at the start of each
     * reload.
     */
    private Set<String> ocupado;
    /**
     * Court list from the last reload; it stays null until the first successful load, and
     * dateChanged does nothing while it is null.
     */
    private JSONArray canchas;

    private Context context;
    /**
     * Shared by the schedule load and the booking request; each start replaces the reference and
     * each handler dismisses whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    /**
     * Adapter of the most recently opened search dialog; searchResponse and that dialog's handlers
     * both work through this field.
     */
    private SociosAdapter adapter;

    private ImageButton btnChat;
    RelativeLayout checkLayout;
    CheckBox checkbox;
    TextView checkLbl;
    /**
     * Set to true by reload when the server sends CHECK and never reset in this class, so once
     * set, validar demands the checkbox for the rest of the activity's life.
     */
    boolean hasCheck;

    private String localFile = "tenis";
    /**
     * The %s is replaced by the user id from UserPreferences in RetrieveData.
     */
    private final String dataUrl = "https://crcc-api.example/getTenis?user=%s";
    private int interval = 0;

    /**
     * Wires up the form: finds the views, sets fonts, marks the default option buttons, requests
     * the opening hours text, fills the date spinner and installs the listeners; the booking data
     * itself is loaded in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserva_tenis);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        View actionBarLayout = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "TENIS", this);
        UiUtils.setBackActionBar(actionBarLayout, this);
        UiUtils.setImageTitle(actionBarLayout, R.drawable.tittle_tenis);

        checkLayout = findViewById(R.id.checkLayout);
        checkbox = findViewById(R.id.checkbox);
        checkLbl = findViewById(R.id.labelCheck);
        // The condition row stays hidden until reload receives a CHECK text.
        checkLayout.setVisibility(View.GONE);

        btnChat = actionBarLayout.findViewById(R.id.btnchat_crcc);

        context = this;

        fechaSpinner = findViewById(R.id.fechaField);
        horaSpinner = findViewById(R.id.horaField);
        acompanante2 = findViewById(R.id.acompanante2Field);
        acompanante3 = findViewById(R.id.acompanante3Field);
        acompanante4 = findViewById(R.id.acompanante4Field);

        cadySi = findViewById(R.id.btn_cady_si);
        cadyNo = findViewById(R.id.btn_cady_no);
        horaSi = findViewById(R.id.btn_horas_si);
        horaNo = findViewById(R.id.btn_horas_no);
        tipoSingle = findViewById(R.id.btn_tipo_single);
        tipoDouble = findViewById(R.id.btn_tipo_double);
        labelHorario = findViewById(R.id.labelHorario);

        // Asynchronous; horarioResponse later writes the opening hours into labelHorario, and a
        // failure leaves the label as it is.
        ServerClient.getHorario("H_TENIS", horarioResponse);

        btnChat.setVisibility(View.VISIBLE);

        HorizontalScrollView scrollView = findViewById(R.id.horizontalScroll);
        tenisScrollView = new TenisScrollView(this, scrollView);
        TextView title = findViewById(R.id.titulo);
        title.setTypeface(AppFonts.getRalewayExtraBold(getAssets()));
        Typeface raleway = AppFonts.getRalewayBold(getAssets());
        TextView lbl1 = findViewById(R.id.label1);
        lbl1.setTypeface(raleway);
        TextView lbl2 = findViewById(R.id.label2);
        lbl2.setTypeface(raleway);
        TextView lbl3 = findViewById(R.id.label3);
        lbl3.setTypeface(raleway);
        TextView lbl4 = findViewById(R.id.label4);
        lbl4.setTypeface(raleway);
        TextView lbl5 = findViewById(R.id.label5);
        lbl5.setTypeface(raleway);

        horaNo.setTextColor(getResources().getColor(R.color.button_off));
        horaNo.setBackgroundResource(R.drawable.btn_back_small_selected);
        cadyNo.setTextColor(getResources().getColor(R.color.button_off));
        cadyNo.setBackgroundResource(R.drawable.btn_back_small_selected);
        tipoSingle.setTextColor(getResources().getColor(R.color.button_off));
        tipoSingle.setBackgroundResource(R.drawable.btn_back_small_selected);

        // The maps and the set must exist before loadFechas, which writes into fechas.
        fechas = new HashMap<>();
        horas = new HashMap<>();
        ocupado = new HashSet<>();
        loadFechas();

        // Setting the adapter in loadFechas makes the spinner report its initial selection to this
        // listener, which then sets fecha and builds the hour list.
        fechaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                String item = (String) fechaSpinner.getSelectedItem();
                fecha = fechas.get(item);
                // The hour list depends on which date is chosen: position 0 is the first offered
                // day and any other position the second, see loadHoras.
                loadHoras(position);
                dateChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        horaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                String item = (String) horaSpinner.getSelectedItem();
                // The label is looked up in horas, which loadHoras filled for every label it put
                // in the spinner, so hora gets the matching "HH:mm" value.
                hora = horas.get(item);
                dateChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        View layout = findViewById(R.id.contenLayout);
        if (layout != null) {
            // Tapping the form background hides the soft keyboard; returning false means the
            // listener does not consume the touch, so the views underneath still receive it.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager inputMethodManager = (InputMethodManager) ReservaTenisActivity.this.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    View view = ReservaTenisActivity.this.getCurrentFocus();
                    // With nothing focused, a new View is used instead so that view is not null
                    // before the hide call.
                    if (ReservaTenisActivity.this.getCurrentFocus() == null) view = new View(context);
                    if (view != null && inputMethodManager != null)
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return false;
                }
            });
        }

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chatActivity = new Intent(ReservaTenisActivity.this, ChatViewActivity.class);
                chatActivity.putExtra("chatName", "Tennis");
                // The chat screen gets the name "Tennis" and an empty JSON object as the
                // conversation.
                JSONObject conversacion = new JSONObject();
                chatActivity.putExtra("conversacion", conversacion.toString());
                startActivity(chatActivity);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The data is fetched again on every resume, replacing the dialog reference. The dialog is
        // dismissed when the fetch ends, with or without a result.
        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cargando_horario_title,
                R.string.cargando_horario);
        new RetrieveData(false).execute("");
    }

    /**
     * Rebuilds the occupied-slot set from the server data and redraws the courts. RESULTADOS and
     * CANCHAS are required: if either is missing or any entry fails to parse, the catch block ends
     * the method, leaving ocupado with whatever was added before the failure and the view not
     * redrawn.
     */
    public void reload(JSONObject object) {
        ocupado.clear();
        try {
            JSONArray array = object.getJSONArray("RESULTADOS");

            // CHECK is optional; its HTML text becomes the checkbox label and makes the checkbox
            // mandatory in validar.
            if(object.has("CHECK")){
                checkLbl.setText(Html.fromHtml(object.getString("CHECK")));
                checkLayout.setVisibility(View.VISIBLE);
                hasCheck = true;
            }

            canchas = object.getJSONArray("CANCHAS");
            // sdf reads the server's HH:mm:ss times and hsdf writes the HH:mm form used in the
            // slot keys.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            SimpleDateFormat hsdf = new SimpleDateFormat("HH:mm", Locale.US);
            Calendar current = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
            Calendar fin = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);

            for (int i = 0; i < array.length(); i++) {
                JSONObject ob = array.getJSONObject(i);
                String inicio = ob.getString("HORA");
                String fechaStr = ob.getString("FECHA");
                Date inicioDate = sdf.parse(inicio);
                Date finDate = sdf.parse(ob.getString("FINAL"));
                current.setTime(inicioDate);
                fin.setTime(finDate);
                // Marca como ocupada cada hora entre el inicio y el final de la reserva
                while (current.get(Calendar.HOUR_OF_DAY) <= fin.get(Calendar.HOUR_OF_DAY)) {

                    // For example, a booking on court "2" with HORA "08:00:00" and FINAL
                    // "09:59:00" adds "<FECHA> 08:00 2" and then "<FECHA> 09:00 2", since the end
                    // hour itself counts.
                    ocupado.add(String.format("%s %s %s", fechaStr, hsdf.format(inicioDate), ob.getString("CANCHA")));
                    current.add(Calendar.HOUR_OF_DAY, 1);
                    inicioDate = current.getTime();

                }
            }
            // Both spinners go back to their first entry before the courts are redrawn for the
            // current fecha and hora.
            fechaSpinner.setSelection(0);
            horaSpinner.setSelection(0);
            dateChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the court grid for the chosen date and hour from the occupied set and court list;
     * reservar later reads the chosen court from the scroll view's selectedId.
     */
    public void dateChanged() {
        if (canchas != null)
            tenisScrollView.addContent(fecha, hora, ocupado, canchas);
    }

    /**
     * Makes the two cady buttons act as one choice: both are painted unselected, then the pressed
     * one is painted selected, and cady becomes true only when the pressed button is cadySi.
     */
    public void clickCady(View v) {
        Button button = (Button) v;
        cadySi.setTextColor(getResources().getColor(R.color.button_on));
        cadySi.setBackgroundResource(R.drawable.btn_back_small);
        cadyNo.setTextColor(getResources().getColor(R.color.button_on));
        cadyNo.setBackgroundResource(R.drawable.btn_back_small);

        button.setTextColor(getResources().getColor(R.color.button_off));
        button.setBackgroundResource(R.drawable.btn_back_small_selected);
        cady = (button == cadySi);
    }

    /**
     * Only changes the look of the pair; the two callers below set tipo and show or hide the extra
     * companion rows.
     */
    public void clickTipo(View v) {
        Button button = (Button) v;
        tipoSingle.setTextColor(getResources().getColor(R.color.button_on));
        tipoSingle.setBackgroundResource(R.drawable.btn_back_small);
        tipoDouble.setTextColor(getResources().getColor(R.color.button_on));
        tipoDouble.setBackgroundResource(R.drawable.btn_back_small);

        button.setTextColor(getResources().getColor(R.color.button_off));
        button.setBackgroundResource(R.drawable.btn_back_small_selected);
    }

    /**
     * Hiding rows 3 and 4 does not clear their fields or nombre3 and nombre4, and reservar sends
     * those names whatever tipo is.
     */
    public void clickTipoIndividual(View v){
        clickTipo(v);
        RelativeLayout l3 = findViewById(R.id.acompanante3);
        RelativeLayout l4 = findViewById(R.id.acompanante4);
        l3.setVisibility(View.GONE);
        l4.setVisibility(View.GONE);
        tipo = "Single";
    }

    public void clickTipoParejas(View v){
        clickTipo(v);
        RelativeLayout l3 = findViewById(R.id.acompanante3);
        RelativeLayout l4 = findViewById(R.id.acompanante4);
        l3.setVisibility(View.VISIBLE);
        l4.setVisibility(View.VISIBLE);
        tipo = "Doubles";
    }

    /**
     * Opens a dialog for companion slot posicion (2, 3 or 4; other values change nothing). The
     * user either searches the members and taps a row, which fills the slot right away, or types a
     * name and ID and presses OK to add a guest. Each opening stores a new SociosAdapter in the
     * adapter field, so search results always go to the latest dialog.
     */
    private void muestraBuscador(final int posicion){
        LayoutInflater layoutInflaterAndroid = getLayoutInflater();
        View view = layoutInflaterAndroid.inflate(R.layout.dialog_busca_socio, null);
        final EditText searchField = view.findViewById(R.id.search_field);
        Button search = view.findViewById(R.id.search_btn);
        final EditText nombreField = view.findViewById(R.id.nombre_field);
        final EditText cedulaField = view.findViewById(R.id.cedula_field);
        ListView listView = view.findViewById(R.id.listView);
        adapter = new SociosAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the row as chosen so the OK handler skips the guest branch, and fills the
                // slot with the member's CARNET while keeping NOMBRE for the booking.
                adapter.selected = position;
                adapter.notifyDataSetChanged();
                JSONObject row = adapter.getRow(position);
                try {
                    if(posicion == 2){
                        acompanante2.setText(row.getString("CARNET"));
                        nombre2 = row.getString("NOMBRE");
                    }else if(posicion == 3){
                        acompanante3.setText(row.getString("CARNET"));
                        nombre3 = row.getString("NOMBRE");
                    }else if(posicion == 4){
                        acompanante4.setText(row.getString("CARNET"));
                        nombre4 = row.getString("NOMBRE");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty search text is refused with an alert; otherwise the results arrive in
                // searchResponse.
                if(searchField.getText().toString().isEmpty()){
                    UiUtils.showErrorAlert(context, "Alerta", "Debes ingresar un texto para buscar");
                }else
                    ServerClient.buscaSocio(searchField.getText().toString(), new UserPreferences(context), searchResponse);
            }
        });

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

        // If a member row was chosen, OK only closes the dialog, since the slot was already filled
        // on tap.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Sin socio seleccionado: se agrega como invitado con cédula y nombre
                if (adapter.selected == -1) {
                    // Both fields empty adds nothing; only one filled shows an alert; both filled
                    // set the slot text to the ID, a dash and the name, and store the ID and the
                    // name for that slot.
                    if (!nombreField.getText().toString().isEmpty()
                            || !cedulaField.getText().toString().isEmpty()) {
                        if (!nombreField.getText().toString().isEmpty()
                                && !cedulaField.getText().toString().isEmpty()) {
                            String text = cedulaField.getText().toString() + " - " + nombreField.getText().toString();
                            if(posicion == 2){
                                acompanante2.setText(text);
                                invitado2 = cedulaField.getText().toString();
                                nombre2 = nombreField.getText().toString();
                            }else if(posicion == 3){
                                acompanante3.setText(text);
                                invitado3 = cedulaField.getText().toString();
                                nombre3 = nombreField.getText().toString();
                            }else if(posicion == 4){
                                acompanante4.setText(text);
                                invitado4 = cedulaField.getText().toString();
                                nombre4 = nombreField.getText().toString();
                            }
                        } else {
                            UiUtils.showErrorAlert(context, "Alerta",
                                    "Debes ingresar el nombre y la cédula para poder agregar un invitado.");
                        }
                    }
                }
            }
        });

        builder.setView(view);
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Entry points for the three companion slots, each opening the search dialog for its own slot
     * number.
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
     * Same one-choice behaviour for the duration pair; horas2 is true only for horaSi and makes
     * reservar book two hours.
     */
    public void clickHoras(View v) {
        Button button = (Button) v;
        horaSi.setTextColor(getResources().getColor(R.color.button_on));
        horaSi.setBackgroundResource(R.drawable.btn_back_small);
        horaNo.setTextColor(getResources().getColor(R.color.button_on));
        horaNo.setBackgroundResource(R.drawable.btn_back_small);

        button.setTextColor(getResources().getColor(R.color.button_off));
        button.setBackgroundResource(R.drawable.btn_back_small_selected);
        horas2 = (button == horaSi);
    }

    /**
     * Fills fechaSpinner with two consecutive days in GMT-6, showing a long date in the device
     * language and storing the yyyy-MM-dd value in fechas. fecha is set to the first day only
     * while it is still null; after that the spinner listener keeps it current.
     */
    public void loadFechas() {
        Calendar current = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
        List<String> data = new ArrayList<String>();

        // From 21:00 on, the list starts at tomorrow, because no bookable hour remains today
        // (loadHoras starts at the next full hour and stops before 22:00). For example, at 21:15
        // the two entries are tomorrow and the day after.
        if (current.get(Calendar.HOUR_OF_DAY) > 20) {
            current.add(Calendar.DAY_OF_YEAR, 1);
        }

        for (int i = 0; i < 2; i++) {
            Date date = current.getTime();
            String fecha = dateFormat.format(date);
            String displayed = dateFormat2.format(date);
            data.add(displayed);
            fechas.put(displayed, fecha);
            if (this.fecha == null) this.fecha = fecha;
            current.add(Calendar.DAY_OF_YEAR, 1);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.spinner_item, data);
        fechaSpinner.setAdapter(adapter);

    }

    /**
     * Fills horaSpinner with whole hours for the date at position, based on the current hour in
     * GMT-6. Each label is "hh:mm a" and maps to "HH:mm" in horas; hora is set to the first entry
     * only if it is still null, otherwise it keeps its value until the spinner listener sets it.
     */
    public void loadHoras(int position) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a", Locale.US);
        Calendar current = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        int hora = current.get(Calendar.HOUR_OF_DAY);

        // For the second date, hours start at 06:00 and stop after the current hour as well as
        // before 22:00. For example, at 14:30 the list is 06:00 through 14:00, nine entries.
        if (position > 0) {

            current.set(Calendar.HOUR_OF_DAY, 6);
            current.set(Calendar.MINUTE, 0);
            List<String> data = new ArrayList<String>();

            while (current.get(Calendar.HOUR_OF_DAY) < 22) {
                if (current.get(Calendar.HOUR_OF_DAY) <= hora) {
                    Date date = current.getTime();
                    String time = sdf.format(date);
                    String displayed = sdf2.format(date);
                    data.add(displayed);
                    horas.put(displayed, time);
                    current.add(Calendar.HOUR_OF_DAY, 1);
                    if (this.hora == null) this.hora = time;
                } else
                    break;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    R.layout.spinner_item, data);
            horaSpinner.setAdapter(adapter);

        } else {
            // For the first date, hours run from the next full hour to 21:00. For example, at
            // 14:30 the list is 15:00 through 21:00, seven entries. From 21:00 on the first date
            // is tomorrow (see loadFechas), so its hours run from 06:00 to 21:00.
            current.set(Calendar.HOUR_OF_DAY, hora > 20 ? 6 : hora + 1);
            current.set(Calendar.MINUTE, 0);
            List<String> data = new ArrayList<String>();

            while (current.get(Calendar.HOUR_OF_DAY) < 22) {
                Date date = current.getTime();
                String time = sdf.format(date);
                String displayed = sdf2.format(date);
                data.add(displayed);
                horas.put(displayed, time);
                current.add(Calendar.HOUR_OF_DAY, 1);
                if (this.hora == null) this.hora = time;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    R.layout.spinner_item, data);
            horaSpinner.setAdapter(adapter);
        }
    }

    /**
     * Sends the booking once validar passes. The progress dialog opened here is dismissed by
     * reservaResponse on success or failure.
     */
    public void reservar(View v) {
        if (!validar())
            return;

        progressDialog = UiUtils.showSendingDataDialog(context,
                R.string.guardando_reserva_title, R.string.guardando_reserva);

        UserPreferences userPreferences = new UserPreferences(this);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);

        // La reserva termina al minuto 59 de la hora elegida, o de la siguiente si son dos horas
        String fin = hora;
        try {
            // For example, hora "15:00" gives fin "15:59" for one hour and "16:59" with horas2. If
            // parsing fails, fin stays equal to hora.
            c.setTime(df.parse(fin));
            if (horas2) c.add(Calendar.HOUR_OF_DAY, 1);
            c.add(Calendar.MINUTE, 59);
            fin = df.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerClient.reservaTenis(tenisScrollView.selectedId, fecha, hora, fin, cady, nombre2,
                nombre3, nombre4, tipo, userPreferences, reservaResponse);
    }

    /**
     * Checks in order that a court is selected, that the first companion field is not empty and,
     * when the server sent CHECK, that the checkbox is ticked; the first failed check shows its
     * alert and returns false. Companions 3 and 4 are not checked, even for doubles.
     */
    public boolean validar() {
        if (tenisScrollView.selectedId == null) {
            UiUtils.showErrorAlert(this, "ERROR",
                    "Debes seleccionar una cancha para poder reservar.");
            return false;
        }

        if (acompanante2.getText().toString().isEmpty()) {
            UiUtils.showErrorAlert(this, "ERROR",
                    "Debes indicar el nombre de tu acompañante para poder reservar.");
            return false;
        }

        if(hasCheck){
            if(!checkbox.isChecked()){
                UiUtils.showErrorAlert(this, "ERROR",
                        "Debes aceptar la condición para poder reservar.");
                return false;
            }
        }

        return true;
    }

    /**
     * Fills the opening hours label from the "Horario" key; failures are ignored and parse errors
     * only logged, so the label keeps its layout text.
     */
    final AsyncHttpResponseHandler horarioResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            try {
                JSONObject object = new JSONObject(new String(bytes, "UTF-8"));
                labelHorario.setText(object.getString("Horario"));
            } catch (Exception e) {
                System.out.println("No se pudo obtener el horario "
                        + e.getMessage());
            }
        }
    };

    /**
     * Results go into the adapter field, that is, the adapter of the last search dialog opened. A
     * transport failure shows the generic server error; a body that validateResponse rejects
     * changes nothing in this handler.
     */
    final AsyncHttpResponseHandler searchResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                              Throwable throwable) {
            UiUtils.showErrorAlert(context, R.string.ok_label,
                    R.string.server_error_msg);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

            if (ServerClient.validateResponse(context, bytes)) {

                try {
                    String jsonStr = new String(bytes, "UTF-8");
                    JSONParser parser = new JSONParser(false);

                    JSONObject json = parser.getJSONFromString(jsonStr);

                    JSONArray array = json.getJSONArray("RESULTS");
                    adapter.setData(array);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Both paths first dismiss the progress dialog opened by reservar. On success the EXITO text,
     * sent as HTML, is shown as plain text, and closing that alert with OK finishes the activity.
     */
    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                              Throwable throwable) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label,
                    R.string.server_error_msg);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            progressDialog.dismiss();

            if (ServerClient.validateResponse(context, bytes)) {

                try {
                    String jsonStr = new String(bytes, "UTF-8");
                    JSONParser parser = new JSONParser(false);

                    JSONObject json = parser.getJSONFromString(jsonStr);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Éxito")
                            .setMessage(Html.fromHtml(json.getString("EXITO")).toString())
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok_label,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            finish();
                                        }
                                    }).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Loads the booking data off the main thread and hands it to reload on the main thread.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        boolean isRefresh = false;

        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            // The user id fills the %s in dataUrl; localFile and interval go to
            // DataUtils.refreshDataIfNeeded, whose JSONObject result, or null, is passed to
            // onPostExecute.
            String url = String.format(dataUrl, (new UserPreferences(context)).getUserId());

            return DataUtils.refreshDataIfNeeded(context, url,
                    localFile, interval, false);


        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // With a null result, the loading dialog closes, the server error is shown and the
            // screen keeps its previous data.
            if (result != null) {
                try {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // The dialog closes before reload, and reload catches its own
                            // exceptions, so a bad response still leaves the screen usable.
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

}
