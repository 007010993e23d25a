/*
 * Gym room booking screen. onCreateView parses the JSON string passed under "data" into weekly
 * schedules, rooms and gym settings. It then fills a date spinner, starting from today, that
 * leaves out closed days, and a reservation-length spinner. Choosing a date rebuilds the hour
 * spinner from that date's special schedule or its weekday schedule, and this fills fecha,
 * horasNormal and horasMilitar. The send button reads those same fields, runs validar and posts
 * the booking through ServerClient. reservaResponse then shows either the gym rules page or a
 * success message, and both close the activity.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.GimnasioScrollView;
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GimnasioFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GimnasioFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private Spinner spinnerHora;
    private Spinner spinnerFecha;
    private Spinner spinnerTiempoReserva;

    private Button enviarReserva;
    private GimnasioScrollView gimnasioScrollView;

    /**
     * Holds the parsed argument; HORARIOS_ESPECIALES is read from it again on every date and hour
     * build.
     */
    private JSONObject data;
    private JSONArray horarios;
    private JSONArray salas;

    private JSONObject gimConfig;
    private ProgressDialog progressDialog;

    /**
     * Keyed by DIA_ID and looked up with Calendar.DAY_OF_WEEK, so DIA_ID values follow Calendar
     * numbering (1 is Sunday, 7 is Saturday). Every weekday that the offered dates reach needs an
     * entry here.
     */
    private Map<Integer,JSONObject> horariosMap;
    /**
     * Maps the spinner label of a date to its yyyy-MM-dd value; the blank placeholder maps to " ".
     */
    private Map<String,String> fechas;
    /**
     * Maps an hour label such as "9:30 AM" to its HHmm integer (930); the blank placeholder maps
     * to 0, which validar reads as no hour chosen.
     */
    private Map<String,Integer> horasMilitar;
    /**
     * Hour labels in spinner order. The list stays empty until a date parses successfully, and the
     * touch help and validar both test for that empty state.
     */
    private List<String> horasNormal;
    /**
     * The selected date as yyyy-MM-dd, or " " while the blank entry is selected; it is sent to the
     * server as-is.
     */
    private String fecha;

    private Activity context;

    private ImageButton btnAgregaInvitado;
    private EditText nombreInvitado;
    private EditText cedulaInvitado;

    /**
     * Toggled by btnAgregaInvitado; while true, validar also checks the guest name and cédula.
     */
    private boolean selectedInvitado = false;

    public GimnasioFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GimnasioFragment.
     */
    public static GimnasioFragment newInstance(String param1, String param2) {
        GimnasioFragment fragment = new GimnasioFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gimnasio, container, false);
        // Kept for dialogs and for the response handler, which calls finish() on this activity.
        context = getActivity();

        try {

            // The arguments must carry a JSON string under "data". newInstance stores only param1
            // and param2, so this key has to be added by whoever builds the fragment.
            data = new JSONObject(getArguments().getString("data"));
            HorizontalScrollView horizontalScrollView = view.findViewById(R.id.horizontalScroll);
            // Must exist before initData, which hands the rooms to it through addContent.
            gimnasioScrollView = new GimnasioScrollView(context,horizontalScrollView);
            initData();

            btnAgregaInvitado = view.findViewById(R.id.btnAgregaInvitado);
            nombreInvitado = view.findViewById(R.id.nombreInvitado);
            cedulaInvitado = view.findViewById(R.id.cedulaInvitado);

            // The guest fields stay hidden until the guest toggle is switched on.
            nombreInvitado.setVisibility(View.GONE);
            cedulaInvitado.setVisibility(View.GONE);

            enviarReserva = view.findViewById(R.id.btnEnviarReserva);
            spinnerHora = view.findViewById(R.id.spinnerHoraGimnasio);
            spinnerFecha = view.findViewById(R.id.spinnerDiaGimnasio);
            spinnerTiempoReserva = view.findViewById(R.id.spinnerTiempoGimnasio);

            // loadFecha needs horariosMap and fechas from initData and the spinnerFecha view found
            // above, so this order matters.
            int diasAnticipacion = gimConfig.getInt("DIAS_ANTICIPACION");
            loadFecha(diasAnticipacion);

            fillTiempoReserva();

        } catch (JSONException e) {
            // On a JSON error only the stack trace is printed, and the listener setup below still
            // runs.
            e.printStackTrace();
        }

        // Choosing the blank date sets fecha to " ". loadHorasSpinner then fails to parse it and
        // leaves the hour list as it was.
        spinnerFecha.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                fecha = fechas.get(parent.getSelectedItem());
                loadHorasSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerTiempoReserva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Returning false lets the spinner still open. The help message appears only while no date
        // has produced hours yet.
        spinnerHora.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (horasNormal.isEmpty()) {
                        UiUtils.showInfoDialog(context, "Ayuda", "Por favor selecione una fecha para cargar las horas correspondientes.");
                    }
                }
                return false;
            }
        });

        btnAgregaInvitado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching off clears both texts, so no hidden guest data is sent; enviarReserva
                // always sends these two fields, empty or not.
                if(!selectedInvitado) {
                    selectedInvitado = true;
                    btnAgregaInvitado.setBackgroundResource(R.drawable.checkgym_on);
                    nombreInvitado.setVisibility(View.VISIBLE);
                    cedulaInvitado.setVisibility(View.VISIBLE);
                } else {
                    selectedInvitado = false;
                    btnAgregaInvitado.setBackgroundResource(R.drawable.checkgym_off);
                    nombreInvitado.setText("");
                    cedulaInvitado.setText("");
                    nombreInvitado.setVisibility(View.GONE);
                    cedulaInvitado.setVisibility(View.GONE);
                }
            }
        });

        enviarReserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviarReserva();
            }
        });

        return view;
    }

    /**
     * HORARIOS, SALAS and GYMCONFIG must all be present, or getJSONArray or getJSONObject throws
     * and setup stops. If two schedules share a DIA_ID, the later one wins.
     */
    private void initData() throws JSONException {
        horarios = data.getJSONArray("HORARIOS");
        salas = data.getJSONArray("SALAS");
        gimConfig = data.getJSONObject("GYMCONFIG");

        gimnasioScrollView.addContent(salas);

        horariosMap = new HashMap<>();
        fechas = new HashMap<>();
        horasMilitar = new HashMap<>();
        horasNormal = new ArrayList<>();
        int id;

        for(int i = 0; i < horarios.length(); i++) {
            id = horarios.getJSONObject(i).getInt("DIA_ID");
            horariosMap.put(id,horarios.getJSONObject(i));
        }
    }

    /**
     * Lists today through today plus diasAnticipacion days, preceded by a blank entry; for
     * example, 2 gives three candidate days. A special schedule for a date overrides the weekday's
     * CERRADO flag both ways: an open special date is listed even on a closed weekday, and a
     * closed one is hidden even on an open weekday.
     */
    private void loadFecha(int diasAnticipacion) {
        // The day is tracked on a GMT-6 calendar that moves forward one day per candidate;
        // DAY_OF_WEEK is read from it to pick the weekday schedule.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat stfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat stfDisplay = new SimpleDateFormat("EEEE dd MMMM", new Locale("es", "ES"));
        List<String> fechasLista = new ArrayList<>();
        // The blank first item is selected by default, so the user must pick a real date before
        // validar accepts one.
        fechasLista.add(" ");

        fechas.put(" "," ");

        for(int i = 0; i <= diasAnticipacion; i++) {

            Date date = calendar.getTime();
            String fechaConsulta = stfDate.format(date);
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            // Formats the Spanish weekday, day and month, then capitalises only the first letter
            // of the label.
            String display = stfDisplay.format(date).substring(0, 1).toUpperCase(Locale.ROOT) + stfDisplay.format(date).substring(1);
            boolean dateExist = false;

            try {
                // If HORARIOS_ESPECIALES is missing, this throws before the calendar moves on each
                // pass, so only the blank entry ends up listed.
                JSONArray horariosEspeciales = data.getJSONArray("HORARIOS_ESPECIALES");

                for (int j = 0; j < horariosEspeciales.length(); j++) {
                    if (horariosEspeciales.getJSONObject(j).getString("FECHA").equals(fechaConsulta) && horariosEspeciales.getJSONObject(j).getBoolean("CERRADO")) {
                        calendar.add(Calendar.DATE, 1);
                        dateExist = true;
                    }

                    if (horariosEspeciales.getJSONObject(j).getString("FECHA").equals(fechaConsulta) && !horariosEspeciales.getJSONObject(j).getBoolean("CERRADO")) {
                        fechas.put(display,fechaConsulta);
                        fechasLista.add(display);
                        calendar.add(Calendar.DATE, 1);
                        dateExist = true;
                    }
                }

                // Without a special entry the weekday schedule decides. The calendar still
                // advances for a closed weekday, so that day uses up one of the candidate days.
                if (!dateExist) {
                    if (!horariosMap.get(day).getBoolean("CERRADO")) {
                        fechas.put(display,fechaConsulta);
                        fechasLista.add(display);
                    }
                    calendar.add(Calendar.DATE, 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,R.layout.spinner_item_green_center, fechasLista);
        spinnerFecha.setAdapter(dataAdapter);
    }

    /**
     * Rebuilds the hour spinner for fecha. An open special entry for that exact date is used
     * first, and only the first match counts because of the break. Otherwise the hours come from
     * the weekday schedule. Closed special dates are never offered by loadFecha, so only open ones
     * are matched here.
     */
    private void loadHorasSpinner() {
        try {
            SimpleDateFormat stfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // Parsing sets the format's calendar to the selected date
            stfDate.parse(fecha);
            int day = stfDate.getCalendar().get(Calendar.DAY_OF_WEEK);
            JSONObject horarioJSON = horariosMap.get(day);
            JSONArray horariosEspeciales = data.getJSONArray("HORARIOS_ESPECIALES");
            boolean dateExist = false;

            // Fresh collections replace the old ones, so hours from a previously chosen date do
            // not remain. Because this runs after the parse, a failed parse keeps the old list.
            horasNormal = new ArrayList<>();
            horasNormal.add(" ");

            horasMilitar = new HashMap<>();
            horasMilitar.put(" ",0);

            for (int j = 0; j < horariosEspeciales.length(); j++) {
                if (horariosEspeciales.getJSONObject(j).getString("FECHA").equals(fecha) && !horariosEspeciales.getJSONObject(j).getBoolean("CERRADO")) {
                    fillHorasList(horariosEspeciales.getJSONObject(j).getInt("HORA_INICIO"), horariosEspeciales.getJSONObject(j).getInt("HORA_FINAL"));
                    dateExist = true;
                    // Load the spinner with the filled data
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,R.layout.spinner_item_green_center, horasNormal);
                    spinnerHora.setAdapter(dataAdapter);
                    break;
                }
            }

            if (!dateExist) {
                fillHorasList(horarioJSON.getInt("HORA_INICIO"), horarioJSON.getInt("HORA_FINAL"));
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,R.layout.spinner_item_green_center, horasNormal);
                spinnerHora.setAdapter(dataAdapter);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hours are integers in HHmm form, for example 930 is 9:30 and 1400 is 14:00. Slots run from
     * horaInicial to horaFinal inclusive, stepping by TIEMPO_RESERVA_1 minutes. For example, 600
     * to 800 with a step of 60 gives 6:00 AM, 7:00 AM and 8:00 AM. The list ends at midnight, and
     * a step that is not positive ends it after the first slot.
     */
    private void fillHorasList(int horaInicial, int horaFinal) throws JSONException {

        // TIEMPO RESERVA ***********************
        int tiempoReserva = gimConfig.getInt("TIEMPO_RESERVA_1");

        // Used only to add the step in minutes to each parsed slot time.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat stfDisplay = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

        while (horaInicial <= horaFinal) {

            SimpleDateFormat stfMilitar;

            // 1400 is parsed with "HHmm" and 930 with "Hmm". The same pattern then formats the
            // next slot: 930 plus 60 minutes formats as "1030".
            if (horaInicial >= 1000) {
                stfMilitar = new SimpleDateFormat("HHmm", Locale.ENGLISH);
            } else {
                stfMilitar = new SimpleDateFormat("Hmm", Locale.ENGLISH);
            }

            try {
                Date date = stfMilitar.parse(String.valueOf(horaInicial));
                calendar.setTime(date);
                calendar.add(Calendar.MINUTE, tiempoReserva);

                if (horaInicial <= horaFinal) {
                    // The display label, such as "9:30 AM", is both the spinner text and the key
                    // back to the HHmm value.
                    horasNormal.add(stfDisplay.format(date));
                    horasMilitar.put(stfDisplay.format(date),horaInicial);
                }

                int siguiente = Integer.parseInt(stfMilitar.format(calendar.getTime()));
                // A slot past midnight wraps to a smaller value; it ends the list.
                horaInicial = siguiente > horaInicial ? siguiente : horaFinal + 1;


            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing is sent unless validar passes. The progress dialog opened here is dismissed by both
     * callbacks of reservaResponse.
     */
    private void enviarReserva() {
        if (validar()) {

            progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);

            // Obtener Informacion de Usuario
            UserPreferences prefs = new UserPreferences(context);

            // Converts the chosen label back to its HHmm value as text, for example "9:30 AM"
            // becomes "930".
            String horaSeleccionada = String.valueOf(horasMilitar.get(spinnerHora.getSelectedItem()));
            // The spinner text is the TIEMPO_RESERVA_1 value as a string, since fillTiempoReserva
            // offers no other option.
            String tiempoReserva = String.valueOf(spinnerTiempoReserva.getSelectedItem());

            // Send request to the server
            ServerClient.sendReservaGimnasio(fecha, horaSeleccionada, tiempoReserva, gimnasioScrollView.selectedId, nombreInvitado.getText().toString(), cedulaInvitado.getText().toString(), prefs, reservaResponse);
        }
    }

    /**
     * Handles the booking reply. After a reply that ServerClient.validateResponse accepts, both
     * branches show a dialog whose button finishes the activity.
     */
    AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            progressDialog.dismiss();
            // When ServerClient.validateResponse returns false, the handler stops here, after the
            // progress dialog has already been closed.
            if (!ServerClient.validateResponse(context, responseBody)) {
                return;
            }

            try {

                String content = new String(responseBody, "UTF-8");
                JSONParser parser = new JSONParser(false);
                JSONObject result = parser.getJSONFromString(content);
                final UserPreferences prefs = new UserPreferences(context);

                // When getReglamentoGym() is false, prefs.showReglamentoGym() is called and the
                // rules page is shown instead of the EXITO message.
                if (!prefs.getReglamentoGym()) {
                    prefs.showReglamentoGym();
                    UiUtils.showURLDialog(context, "https://files.example/legal/reglamento_gym.htm", true,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    context.finish();
                                }
                            });
                }  else {
                    // EXITO may contain HTML; Html.fromHtml turns it into plain text for the
                    // dialog.
                    new AlertDialog.Builder(context)
                            .setTitle("Éxito")
                            .setMessage(Html.fromHtml(result.getString("EXITO")).toString())
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    context.finish();
                                }
                            })
                            .show();
                }

            } catch (Exception e) {
                // Any failure to decode or parse the reply only prints a trace, so no dialog
                // appears and the activity stays open.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            progressDialog.dismiss();
            // Any non-success reply gets the same generic server error message.
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }

    };

    /**
     * Offers only a blank entry and TIEMPO_RESERVA_1. fillHorasList uses that same value as its
     * slot step, so the reservation length matches the gap between slots.
     */
    private void fillTiempoReserva() {
        List<String> tiempoReserva = new ArrayList<>();

        try {
            tiempoReserva.add(" ");
            tiempoReserva.add(gimConfig.getString("TIEMPO_RESERVA_1"));

            // Load the spinner with the filled data
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,R.layout.spinner_item_green_center, tiempoReserva);
            spinnerTiempoReserva.setAdapter(dataAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows its message and returns false. fecha
     * must be checked before the hour lookup, because the hour lookup needs hours built for a
     * date.
     */
    private boolean validar() {

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"), Locale.US);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat stfMilitar = new SimpleDateFormat("HHmm", Locale.ENGLISH);

        // The current time as an HHmm integer, for example 14:05 becomes 1405, so it compares
        // directly with the slot values.
        int horaActual = Integer.parseInt(stfMilitar.format(calendar.getTime()));
        String horaActualFecha = simpleDateFormat.format(calendar.getTime());
        String tiempoReserva = String.valueOf(spinnerTiempoReserva.getSelectedItem());


        if (fecha.equals(" ")) {

            UiUtils.showErrorAlert(context, "Error", "Debe selecionar una fecha.");
            return false;
        }

        if (horasNormal.isEmpty()) {

            UiUtils.showErrorAlert(context, "Error", "Debe selecionar una fecha.");
            return false;
        }

        String horaSeleccionada = String.valueOf(horasMilitar.get(spinnerHora.getSelectedItem()));

        // Only for today, a slot earlier than now is refused: at 1015, slot 930 fails and slot
        // 1030 passes. For today the blank hour maps to 0, so it is caught here rather than by the
        // next check.
        if (horaActualFecha.equals(fecha) && horaActual > Integer.parseInt(horaSeleccionada)) {

            UiUtils.showErrorAlert(context, "Error", "La hora selecionada no esta disponible para el día de hoy.");
            return false;
        }

        if (horaSeleccionada.equals("0")) {

            UiUtils.showErrorAlert(context, "Error", "Debe selecionar una hora.");
            return false;
        }

        if (tiempoReserva.equals(" ")) {

            UiUtils.showErrorAlert(context, "Error", "Debe selecionar un tiempo de reserva.");
            return false;
        }

        if (selectedInvitado) {

            if (nombreInvitado.getText().length() == 0) {

                UiUtils.showErrorAlert(context, "Error", "Debe ingresar el nombre del invitado");
                return false;
            }

            if (cedulaInvitado.getText().length() == 0) {

                UiUtils.showErrorAlert(context, "Error", "Debe ingresar la cédula del invitado");
                return false;
            }

            // Counts characters, so the cédula must have at least 8 of them.
            if (cedulaInvitado.getText().length() <= 7) {

                UiUtils.showErrorAlert(context, "Error", "La cédula debe contener al menos 8 dígitos");
                return false;
            }
        }

        // A null selectedId is treated as no room chosen.
        if(gimnasioScrollView.selectedId == null) {

            UiUtils.showErrorAlert(context, "Error", "Debe selecionar una sala");
            return false;
        }

        return true;
    }

}
