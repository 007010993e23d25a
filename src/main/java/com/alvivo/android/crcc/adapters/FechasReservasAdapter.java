/*
 * Groups reservations by date: each item of the JSONArray holds a "Fecha" string and a "Reservas"
 * array. Each date row shows a Spanish day label and holds its own vertical RecyclerView, which
 * gets a new ReservaInfoAdapter for that date's reservations on every bind. The holder turns the
 * yyyy-MM-dd date into "weekday day-of-month" text.
 */
package com.alvivo.android.crcc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ReservasActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class FechasReservasAdapter extends RecyclerView.Adapter<FechasReservasAdapter.ViewHolderFechas> {

    JSONArray data;
    ReservasActivity activity;

    public FechasReservasAdapter(JSONArray data,ReservasActivity activity) {
        this.data = data;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolderFechas onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fechas_mis_reservas,null,false);

        return new ViewHolderFechas(vista) ;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderFechas holder, int position) {
        try {
            // A new nested adapter is built on each bind, so a recycled row shows the reservations
            // of its new position.
            holder.labelFecha.setText( holder.obtenerFecha(data.getJSONObject(position).getString("Fecha")));
            ReservaInfoAdapter adapter = new ReservaInfoAdapter(data.getJSONObject(position).getJSONArray("Reservas"),activity);
            holder.recyclerReservas.setAdapter(adapter);
        } catch (JSONException e) {
            // Malformed date entries are not skipped: the JSONException is rethrown unchecked and
            // stops the bind.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int  getItemCount() {

        return  data.length();
    }

    public class ViewHolderFechas extends  RecyclerView.ViewHolder {

        TextView labelFecha;
        RecyclerView recyclerReservas;

        public ViewHolderFechas(@NonNull View itemView) {
            super(itemView);
            labelFecha = itemView.findViewById(R.id.label_dia_deporte);
            recyclerReservas = itemView.findViewById(R.id.list_reservas_deportes);
            // The layout manager is set once per holder, since the nested list cannot lay out
            // without one.
            recyclerReservas.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        }

        /**
         * Parses yyyy-MM-dd and returns the Spanish weekday plus the unpadded day of month; a date
         * that falls on a Tuesday the 5th gives "Martes 5". Returns null when parsing fails.
         */
        public String obtenerFecha(String inputDateStr) {
            String formattedDate = null;

            // Formato de entrada
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");

            try {
                // Echoes each input date to standard output before parsing.
                System.out.println(inputDateStr);
                // Parsear la cadena de fecha al objeto Date
                Date date = inputFormat.parse(inputDateStr);

                // Obtener la instancia de Calendar y establecer la fecha
                Calendar calendar = Calendar.getInstance();
                // The calendar uses the default time zone, the same one SimpleDateFormat parsed
                // with, so the weekday matches the written date.
                calendar.setTime(date);

                // Obtener el día de la semana y el día del mes
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                // Obtener el nombre del día de la semana en español
                String dayOfWeekString = obtenerNombreDiaSemana(dayOfWeek);

                // Formatear la fecha
                formattedDate = dayOfWeekString + " " + dayOfMonth;

            } catch (ParseException e) {
                e.printStackTrace();
            }

            return formattedDate;
        }
        // Método para obtener el nombre del día de la semana
        public String obtenerNombreDiaSemana(int dayOfWeek) {
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    return "Domingo";
                case Calendar.MONDAY:
                    return "Lunes";
                case Calendar.TUESDAY:
                    return "Martes";
                case Calendar.WEDNESDAY:
                    return "Mi\u00e9rcoles";
                case Calendar.THURSDAY:
                    return "Jueves";
                case Calendar.FRIDAY:
                    return "Viernes";
                case Calendar.SATURDAY:
                    return "S\u00e1bado";
                default:
                    return "";
            }
        }
        }
    }
