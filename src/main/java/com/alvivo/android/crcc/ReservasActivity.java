package com.alvivo.android.crcc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.adapters.FechasReservasAdapter;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one Monday-to-Sunday week of the user's bookings. indexSemana counts weeks ahead of the
 * current one and is never negative. The fetched bookings are kept in resultadosReservasArray, so
 * a swipe filters them again without a new request.
 */
public class ReservasActivity extends AppCompatActivity {
    int indexSemana;
    TextView label_mes,label_lunes,label_martes,label_miercoles,label_jueves,label_viernes,label_sabado,label_domingo;
    SimpleDateFormat dateFormat;
    LinearLayout backgrounds[];
    private ProgressDialog progressDialog;
    ProgressBar progressBar;
    RecyclerView recyclerDeportes,recyclerGastronomia;
    Context context;
    JSONArray resultadosReservasArray;
    ArrayList<JSONObject> deportesArray,restaurantesArray;
    /**-------para efectos de swippe--------*/
    private GestureDetector gestureDetector;//detects swipes
    /**
     * The seven dates of the displayed week, with Monday at index 0. The day labels read from it,
     * so it must be rebuilt before updateDayLabels runs.
     */
    Date daysOfWeek[];
    /**-------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservas);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);}

        indexSemana=0;
        /*** configura la barra de herramientas **/
        View actionBarView = UiUtils.setActionBar(  getSupportActionBar(), getLayoutInflater(), false,"___", this);
        UiUtils.setBackActionBar(actionBarView, this);
        UiUtils.setImageTitle(actionBarView,R.drawable.tittle_misreservas);
        Calendar c = Calendar.getInstance();//para obtener la fecha actual
        gestureDetector = new GestureDetector(this, new EscuchaGestos());
        // daysOfWeek must exist before updateDayLabels below reads it.
        daysOfWeek = createWeekDates(c);
        context = this;
        progressBar=findViewById(R.id.progressBarReservas_n);
        updateDayLabels();

        //link con los backgrounds
        backgrounds = new LinearLayout[7];
        backgrounds[0]=findViewById(R.id.bg_lunes);
        backgrounds[1]=findViewById(R.id.bg_martes);
        backgrounds[2]=findViewById(R.id.bg_miercoles);
        backgrounds[3]=findViewById(R.id.bg_jueves);
        backgrounds[4]=findViewById(R.id.bg_viernes);
        backgrounds[5]=findViewById(R.id.bg_sabado);
        backgrounds[6]=findViewById(R.id.bg_domingo);

        recyclerDeportes = findViewById(R.id.list_deportes);
        recyclerDeportes.setLayoutManager(new LinearLayoutManager(this));

        recyclerGastronomia = findViewById(R.id.list_gastronomia);
        recyclerGastronomia.setLayoutManager(new LinearLayoutManager(this));

        // Issued last because its handler touches backgrounds and both recyclers, which are set
        // above.
        ServerClient.getMisReservasService(new UserPreferences(context),reservasResponse);
    }

    /**----------------------------para el swippeeeeee---------------------------*/
    /**
     * this methode checkes for ongoing motion event
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Swipes reach this only when no child view consumed the touch. The detector's result is
        // ignored.
        this.gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * this class detects kind of swippe gesture
     */
    class EscuchaGestos extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e2.getX()>e1.getX()){
                //deslizar hacia la derecha: semana anterior
                System.out.println(" ir izquierda");
                // Stops at the current week. There is no upper limit going forward.
                if(indexSemana>0){
                    indexSemana--;
                }
            }else{
                //deslizar hacia la izquierda: semana siguiente
                indexSemana++;
            }
            /*para cada caso debes avanzar/regresar segun el indiceSemana*/
            Calendar c = Calendar.getInstance();//para obtener la fecha actual
            // Rebuilt from today's date with the new indexSemana, not shifted from the previous
            // week.
            daysOfWeek = createWeekDates(c);
            // Clear first so marks from the previous week do not remain.
            // updateBackgroundsForLabels only paints days and never resets them.
            cleanBackgrounds();
            updateDayLabels();
            updateBackgroundsForLabels();
            return true;
        }
    }

    /** Metodo para obtener los dias de la semana a partir de la fecha actual */
    private Date[] createWeekDates(Calendar c) {

        // The passed calendar is modified in place. DAY_OF_WEEK runs from Sunday=1 to Saturday=7,
        // so (d + 5) % 7 is the number of days since Monday: Wednesday (4) gives 2 and Sunday (1)
        // gives 6.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        // retrocede al lunes de la semana (el domingo es el ultimo dia) y avanza indexSemana semanas
        int index = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Example: on a Wednesday with indexSemana 1, this moves -2 + 7 = 5 days, to next week's
        // Monday. The time of day is kept.
        c.add(Calendar.DAY_OF_YEAR,(-index+(indexSemana*7)));

        // Each entry is a separate Date taken before the next add.
        Date[] days = new Date[7];
        for(int i = 0; i < 7 ; i++) {
            days[i] = c.getTime();
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return days;
    }

    /**
     * Metodo para actualizar el titulo del mes junto con los dias de la semana seleccionada
     */
    public void updateDayLabels(){
        Calendar c = Calendar.getInstance();//para obtener la fecha actual
        c.setFirstDayOfWeek(Calendar.MONDAY);
        // The title uses today shifted by whole weeks, not the week's Monday. A week spanning two
        // months is therefore titled by the month that holds today's weekday. Adding to
        // DAY_OF_WEEK moves by days.
        c.add(Calendar.DAY_OF_WEEK,(indexSemana*7));
        int month=c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        /*****************obtener el mes con capitalización********************************/
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String months[] = dateFormatSymbols.getMonths();
        String s = months[month];
        // Only the first letter is upper-cased. Month names come from the default locale.
        s= s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
        /**********************************************************************************/
        /*1.    CARGAMOS EL MES EN EL LABEL*/
        label_mes = findViewById(R.id.labelMes);
        label_mes.setText(s+" "+String.valueOf(year));
        /*2.    CARGAMOS LOS DIAS EN EL LABEL*/
        dateFormat = new SimpleDateFormat("d");
        label_lunes = findViewById(R.id.lunes);
        label_lunes.setText(dateFormat.format(daysOfWeek[0]));

        label_martes = findViewById(R.id.martes);
        label_martes.setText(dateFormat.format(daysOfWeek[1]));

        label_miercoles = findViewById(R.id.miercoles);
        label_miercoles.setText(dateFormat.format(daysOfWeek[2]));

        label_jueves = findViewById(R.id.jueves);
        label_jueves.setText(dateFormat.format(daysOfWeek[3]));

        label_viernes = findViewById(R.id.viernes);
        label_viernes.setText(dateFormat.format(daysOfWeek[4]));

        label_sabado = findViewById(R.id.sabado);
        label_sabado.setText(dateFormat.format(daysOfWeek[5]));

        label_domingo = findViewById(R.id.domingo);
        label_domingo.setText(dateFormat.format(daysOfWeek[6]));
    }

    /*
     * Web service de Server que hace las cancelaciones de Reservas
     */
    public void cancelar(final String tipo,final String reserva){
        // Asks for confirmation, then sends the cancel request that matches tipo. tipo is compared
        // exactly and case-sensitively, and every branch reports to cancelResponse.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // set title
        alertDialogBuilder.setTitle("CANCELAR");
        // set dialog message
        alertDialogBuilder
                .setMessage("Est\u00e1s seguro que deseas cancelar esta reservaci\u00f3n?")
                .setCancelable(true)
                .setNegativeButton("Si",new DialogInterface.OnClickListener() {
                    // The confirming "Si" is attached to the negative button and "No" to the
                    // positive one. Swapping the labels means moving this listener too.
                    public void onClick(DialogInterface dialog,int id) {
                        // Shown before the request starts because only cancelResponse dismisses
                        // it.
                        progressDialog = UiUtils.showSendingDataDialog(context, R.string.cancelando_reserva_title,R.string.cancelando_reserva);
                        //cargar los datos desde el espacio de preferencias (usuario)
                        UserPreferences userPrefs = new UserPreferences(context);
                        if(tipo.equals("Raquetball")){ServerClient.cancelRaquet(reserva,userPrefs,cancelResponse);}
                        if(tipo.equals("Spinning")){ServerClient.cancelSpinning(reserva,userPrefs,cancelResponse);}
                        if(tipo.equals("Tenis")){ServerClient.cancelTenis(reserva,userPrefs,cancelResponse);}
                        if(tipo.equals("Padel")){ServerClient.cancelPadel(reserva,userPrefs,cancelResponse);}
                        if(tipo.equals("Golf")){ServerClient.golfReservaCancelar(reserva,userPrefs,cancelResponse);}
                        if(tipo.equals("Evento")||tipo.equals("Restaurante")){ServerClient.sendCancelReservas(userPrefs,reserva,tipo,cancelResponse);}
                        if(tipo.equals("Cita")||tipo.equals("Clase")||tipo.equals("Gimnasio")){ServerClient.sendCancelReservaGimnasio(userPrefs,reserva,tipo,cancelResponse);}
                        if(tipo.equals("golf-Clase")){ServerClient.golfClaseCancelar(reserva,userPrefs,cancelResponse);}
                        if(tipo.equals("golf-Practica")){ServerClient.golfPracticaCancelar(reserva,userPrefs,cancelResponse);}
                    }
                })
                .setPositiveButton("No",null);
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /*
     * Espera del Web Service de Server que hace las cancelaciones de todos los tipos de Reservas
     */
    final AsyncHttpResponseHandler cancelResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Dismissed before validation so it closes whatever the server answered.
            progressDialog.dismiss();
            if (ServerClient.validateResponse(context,responseBody)) {
                // Shows the bar and clears the marks while the full list is fetched again.
                // reservasResponse repaints the days and hides the bar.
                progressBar.setVisibility(View.VISIBLE);
                cleanBackgrounds();
                //recargamos las reservas
                ServerClient.getMisReservasService(new UserPreferences(context), reservasResponse);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    /*
     * Espera del Web Service que carga las Reservas
     */
    final AsyncHttpResponseHandler reservasResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (ServerClient.validateResponse(context,responseBody)) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    JSONObject jRoot = new JSONObject(response);
                    // Kept for later swipes. A missing RESULTADOS key throws and is caught below,
                    // leaving the previous array in place.
                    resultadosReservasArray = jRoot.getJSONArray("RESULTADOS");
                    //marcar los dias de la semana con las reservas obtenidas
                    updateBackgroundsForLabels();
                    progressBar.setVisibility(View.GONE);
                }catch (Exception e){e.printStackTrace();}
            }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Paints the days of the displayed week that have bookings and rebuilds both lists from
     * scratch. Entries with an unparseable FECHA, or outside the week, are skipped. A missing TIPO
     * or FECHA aborts the whole pass, and both lists keep their old adapters.
     */
    public void updateBackgroundsForLabels() {
        // aun no se han cargado las reservas
        if (resultadosReservasArray == null) {
            // Swipes can arrive before the first response.
            return;
        }
        deportesArray = new ArrayList<>();
        restaurantesArray = new ArrayList<>();
        try {
            for (int i=0; i<resultadosReservasArray.length(); i++) {
                JSONObject json = resultadosReservasArray.getJSONObject(i);
                String tipo = json.getString("TIPO");
                // obtener el indice del día
                int dia = obtenerDiaDeSemana(json.getString("FECHA"));

                // En caso de que el día este dentro de la semana actual
                if (dia != -1 && perteneceSemanaActual(json.getString("FECHA"))) {
                    // Children 0 and 1 of each day cell are expected to be TextViews.
                    backgrounds[dia].setBackgroundResource(R.drawable.rounded_shape_green);
                    ((TextView) backgrounds[dia].getChildAt(0)).setTextColor(Color.WHITE);
                    ((TextView) backgrounds[dia].getChildAt(1)).setTextColor(Color.WHITE);
                    // Only "Restaurante" goes to the gastronomy list. Every other type is treated
                    // as sport.
                    if(tipo.equals("Restaurante")){
                        restaurantesArray.add(json);
                    } else {
                        deportesArray.add(json);
                    }

                }
            }

            JSONArray deportes = agruparPorFecha(deportesArray);
            JSONArray restaurantes = agruparPorFecha(restaurantesArray);
            recyclerDeportes.setAdapter(new FechasReservasAdapter(deportes, this));

            recyclerGastronomia.setAdapter(new FechasReservasAdapter(restaurantes, this));
        }catch(JSONException e){
            Log.e("ERROR",e.getMessage());
        }
    }

    // Método para limpiar todos los días de los background
    private void cleanBackgrounds() {
        for (int i=0; i<7; i++) {
            backgrounds[i].setBackgroundResource(R.drawable.rounded_shape_white);
            ((TextView) backgrounds[i].getChildAt(0)).setTextColor(ContextCompat.getColor(this, android.R.color.secondary_text_light));
            ((TextView) backgrounds[i].getChildAt(1)).setTextColor(ContextCompat.getColor(this, android.R.color.secondary_text_light));
        }
    }

    // Método que devuelve 0 = Lunes, 1 = Martes, 2 = Miercoles, 3 = Jueves, 4 = Viernes, 5 = Sabado, 6 = Domingo
    private int obtenerDiaDeSemana(String fecha) {
        int weekNum;
        // sdf: formato en el que se encuentra el string de fecha
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date dt; // Convertir a objeto date
            dt = sdf.parse(fecha);
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            weekNum = c.get(Calendar.DAY_OF_WEEK);
        } catch (ParseException e) {
            e.printStackTrace();
            // -1 tells the caller to skip the entry.
            return -1;
        }
        // Calendar gives Sunday=1 through Saturday=7. Sunday becomes 6 and the rest shift down by
        // 2, so Monday 2 becomes 0 and Saturday 7 becomes 5.
        if(weekNum == 1) {
            weekNum = 6;
        } else {
            weekNum-=2;
        }
        return weekNum;
    }

    /**
     * True when fecha falls in the same Monday-based week as today shifted by indexSemana weeks:
     * the Mondays of both weeks have the same calendar year and WEEK_OF_YEAR. An unparseable date
     * counts as outside the week.
     */
    private boolean perteneceSemanaActual(String fecha) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int semanaEvento=0;
        int añoEvento=0;
        int semanaActual=0;
        int añoActual=0;
        try {
            Date dt; // Convertir a objeto date
            dt = sdf.parse(fecha);
            Calendar c = Calendar.getInstance();
            // Set on both calendars so that their week numbers follow the same rule.
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.setTime(dt);
            // Both calendars move to the Monday of their week, so every day of a week spanning New
            // Year gives the year of that Monday.
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            añoEvento = c.get(Calendar.YEAR);
            semanaEvento = c.get(Calendar.WEEK_OF_YEAR);

            Calendar c1 = Calendar.getInstance();
            c1.setFirstDayOfWeek(Calendar.MONDAY);
            c1.add(Calendar.DAY_OF_WEEK,(indexSemana*7));
            c1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            añoActual = c1.get(Calendar.YEAR);
            semanaActual = c1.get(Calendar.WEEK_OF_YEAR);

            if(añoEvento==añoActual&&semanaEvento == semanaActual) {
                return true;
            }
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Groups bookings into [{"Fecha": date, "Reservas": [...]}], one entry per distinct FECHA.
     * TreeSet sorts the strings, which for yyyy-MM-dd is date order. Bookings inside a group keep
     * their input order. Empty input gives an empty array. A JSONException returns the groups
     * built so far.
     */
    private JSONArray agruparPorFecha(ArrayList<JSONObject> reservas) {
        JSONArray jsonArray=new JSONArray();
        try {
            // Se crea un nuevo SortedSet
            // (para eliminar duplicados se usa el Set)
            // (para ordenar se usa el SortedSet o el TreeSet)
            Set<String> sortedSet = new TreeSet<>();
            for (JSONObject reserva : reservas) {
                // Se añade el campo por el cual se va a agrupar al SortedSet
                sortedSet.add(reserva.getString("FECHA"));
            }
            // Para cada uno de esos campos, se clasifican los json por ese campo
            for (String fecha : sortedSet) {
                JSONObject jsonCluster = new JSONObject(); // Objeto "cluster"
                jsonCluster.put("Fecha", fecha); // Se le pone un nombre al "cluster" = FECHA y se le añade ese valor
                // Dentro de cada cluster se crea una lista que tendrá los json correspondientes al cluster
                JSONArray cluster = new JSONArray();
                // Para cada uno de los data, revisar si pertenece al cluster actual
                for (JSONObject reserva : reservas) {
                    if (reserva.getString("FECHA").equals(fecha)) {
                        cluster.put(reserva);
                    }
                }
                jsonCluster.put("Reservas",cluster);

                // Se añade la lista de objetos del cluster al jsonArray final, se agregan todos los clusters
                jsonArray.put(jsonCluster);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

}
