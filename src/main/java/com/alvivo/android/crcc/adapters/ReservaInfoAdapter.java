/*
 * Binds a JSONArray of reservations to RecyclerView rows, building a title plus start, end and
 * court lines according to each item's TIPO. onBindViewHolder reads the fields by position. It
 * formats times through the holder's formatearHora and names through formatearTexto. It wires the
 * cancel button to the hosting ReservasActivity's cancelar, passing a type string and the item ID.
 * Any missing field raises an unchecked exception out of the bind.
 */
package com.alvivo.android.crcc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ReservasActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class ReservaInfoAdapter extends RecyclerView.Adapter<ReservaInfoAdapter.ViewHolderPersonajes> {

    /**
     * The array is indexed directly by adapter position, so its order is the display order.
     */
    JSONArray data;
    ReservasActivity activity;

    public ReservaInfoAdapter(JSONArray data,ReservasActivity activity) {
        this.data = data;
        this.activity=activity;
    }

    @Override
    public ViewHolderPersonajes onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.row_reservacion,null,false);
        return new ViewHolderPersonajes(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderPersonajes holder, int position) {


        try {

            String tipo = data.getJSONObject(position).getString("TIPO");
            String id = data.getJSONObject(position).getString("ID");
            // Campos obligatorios: si falta alguno se aborta el enlace
            data.getJSONObject(position).getString("CANCHA");
            data.getJSONObject(position).getString("HORA");
            data.getJSONObject(position).getString("FIN");
            data.getJSONObject(position).getString("CADY");
            // The end, court and caddy labels are blanked first because only some types fill them
            // and the holder may be reused from another item. caddyLbl is never filled here, so it
            // stays empty.
            holder.horaFinLbl.setText("");
            holder.canchaLbl.setText("");
            holder.caddyLbl.setText("");
            String finalOtro="";
            // Restaurant items show their NOMBRE with each word capitalised, so "la terraza"
            // becomes "La Terraza". They use a "Hora:" prefix instead of "Inicio".
            if (tipo.equals("Restaurante")){
                holder.nombreLbl.setText(holder.formatearTexto(data.getJSONObject(position).getString("NOMBRE")));
                String hora = holder.formatearHora(data.getJSONObject(position).getString("HORA"));
                holder.horaIniLbl.setText("Hora: "+hora);
            }else {
                String hora = holder.formatearHora(data.getJSONObject(position).getString("HORA"));
                holder.horaIniLbl.setText("Inicio "+hora);
                // Golf and Restaurante are matched case-sensitively, while Tenis and Padel match
                // in any letter case.
                if (tipo.equals("Golf")){
                    String otro=data.getJSONObject(position).getString("OTRO");
                    // Only the exact subtypes Practica and Clase are kept in finalOtro. Any other
                    // OTRO value shows the raw HORA string in the title and cancels as plain Golf.
                    if (otro.equals("Practica")){
                        holder.nombreLbl.setText(tipo+" - Práctica");
                        finalOtro=otro;
                    }else if (otro.equals("Clase")){
                        holder.nombreLbl.setText(tipo+" - Clase");
                        finalOtro=otro;
                    }else {

                        holder.nombreLbl.setText(tipo+" - "+data.getJSONObject(position).getString("HORA"));
                    }
                }else if (tipo.equalsIgnoreCase("Tenis")){
                    holder.nombreLbl.setText(tipo);
                    hora = holder.formatearHora(data.getJSONObject(position).getString("FIN"));
                    holder.horaFinLbl.setText("Fin: "+hora);
                    holder.canchaLbl.setText("Cancha: "+data.getJSONObject(position).getString("CANCHA"));

                }else if (tipo.equalsIgnoreCase("Padel")){
                    holder.nombreLbl.setText("Pádel");
                    hora = holder.formatearHora(data.getJSONObject(position).getString("FIN"));
                    holder.horaFinLbl.setText("Fin: "+hora);
                    holder.canchaLbl.setText("Cancha: "+data.getJSONObject(position).getString("CANCHA"));

                }else {
                    // Any other type shows its TIPO as the title and its court, with no end time.
                    holder.nombreLbl.setText(tipo);

                    holder.canchaLbl.setText("Cancha: "+data.getJSONObject(position).getString("CANCHA"));
                }
            }
            // finalOtro is assigned more than once, so it is copied into a single-assignment local
            // that the click listener can capture.
            String finalOtro1 = finalOtro;
            holder.cancelReserva.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // finalOtro1 still holds the initial empty literal unless a golf subtype was
                    // chosen. In that case the cancel type becomes, for example, "golf-Practica";
                    // otherwise the raw TIPO is sent.
                    if (finalOtro1 !="") {
                        activity.cancelar("golf-" + finalOtro1, id);
                    }else {
                        activity.cancelar(tipo, id);

                    }
                }
            });

        } catch (JSONException e) {
            // A missing key or a wrong JSON type is rethrown unchecked, so it propagates out of
            // the bind instead of being logged.
            throw new RuntimeException(e);
        }

    }

    @Override
    public int getItemCount() {
        return data.length();
    }
    public class ViewHolderPersonajes extends RecyclerView.ViewHolder{

        TextView nombreLbl,horaIniLbl,horaFinLbl,canchaLbl,caddyLbl;
        Button cancelReserva;
        public ViewHolderPersonajes(View itemView) {
            super(itemView);
            nombreLbl=itemView.findViewById(R.id.titulo);
            horaIniLbl=itemView.findViewById(R.id.label1);
            horaFinLbl=itemView.findViewById(R.id.label2);
            canchaLbl=itemView.findViewById(R.id.label3);
            caddyLbl=itemView.findViewById(R.id.label4);
            cancelReserva=itemView.findViewById(R.id.cancelButon);

        }

        /**
         * Converts a compact or colon-separated time to 12-hour text. For example, "930" parses
         * with Hmm and "1415" with HHmm, giving "09:30" and "02:15" plus the default locale's
         * AM/PM marker; length 8 uses HH:mm:ss. Any other length throws IllegalArgumentException,
         * which is not caught here, while a ParseException is logged and yields null.
         */
        public String formatearHora(String hora) {

            try {
                Date dateTime;

                // Intentar parsear el formato "Hmm", "HHmm" o "HH:mm:ss"
                if (hora.length() == 3) {
                    // Parsear el formato "Hmm"
                    SimpleDateFormat inputFormat = new SimpleDateFormat("Hmm");
                    dateTime = inputFormat.parse(hora);
                } else if (hora.length() == 4) {
                    // Parsear el formato "HHmm"
                    SimpleDateFormat inputFormat = new SimpleDateFormat("HHmm");
                    dateTime = inputFormat.parse(hora);
                } else if (hora.length() == 8) {
                    // Parsear el formato "HH:mm:ss"
                    SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss");
                    dateTime = inputFormat.parse(hora);
                } else {
                    throw new IllegalArgumentException("Formato de hora no válido");
                }

                // Formatear la hora a "hh:mm am" o "hh:mm pm"
                SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a");
                return outputFormat.format(dateTime);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Uppercases the first character and every character that follows whitespace, leaving the
         * rest as given. For example, "CLUB house" becomes "CLUB House".
         */
        public String formatearTexto(String texto) {
            StringBuilder resultado = new StringBuilder();
            boolean capitalizarSiguiente = true;

            for (char caracter : texto.toCharArray()) {
                if (Character.isWhitespace(caracter)) {
                    resultado.append(caracter);
                    capitalizarSiguiente = true;
                } else if (capitalizarSiguiente) {
                    resultado.append(Character.toUpperCase(caracter));
                    capitalizarSiguiente = false;
                } else {
                    resultado.append(caracter);
                }
            }

            return resultado.toString();
        }

    }
}
