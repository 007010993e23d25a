/*
 * Lists classes or appointments from JSON objects and lets the user tick one. Each row shows the
 * name and a start time converted from a whole number such as 1430 into 2:30PM. Entries with a
 * CITA key show the time in a separate view and hide the capacity; other entries show the capacity
 * and the regular time view. Tapping a row's check button stores the position and the object in
 * selectedJson, which callers read. It then redraws the list so only that row shows the checked
 * image.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.ImageCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ClasesAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    int layoutResourceId;
    JSONObject[] data;
    ImageCache imageCache;

    /**
     * Object of the ticked row, read from outside the adapter; null until the user taps a row.
     */
    public JSONObject selectedJson;

    /**
     * Position of the ticked row, -1 when none is ticked.
     */
    int selected;

    public ClasesAdapter(Activity context, JSONObject[] data) {
        super(context, R.layout.row_clases_data, data);
        this.context = context;
        this.layoutResourceId = R.layout.row_clases_data;
        this.data = data;
        selectedJson = null;
        this.selected = -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder;

        // Views are found once per new row and cached in a Holder on its tag; recycled rows reuse
        // that holder.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();

            row = inflater.inflate(layoutResourceId, parent,false);
            holder = new Holder();

            holder.selectedBtn = row.findViewById(R.id.btnSelected);
            holder.nombre = row.findViewById(R.id.nombreClase);
            holder.espacioDIsponible = row.findViewById(R.id.espacioDisponible);
            holder.label = row.findViewById(R.id.labelDisponible);
            holder.hora = row.findViewById(R.id.horaClase);
            holder.horaCita = row.findViewById(R.id.horaCita);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        final JSONObject json = data[position];

        try {
            // Both branches set the visibility of every view, because a recycled row may have last
            // shown the other kind of entry.
            if (json.has("CITA")) {
                holder.nombre.setText(Html.fromHtml(json.getString("NOMBRE")));
                holder.hora.setVisibility(View.GONE);
                holder.espacioDIsponible.setVisibility(View.GONE);
                holder.horaCita.setText(militaryToNormal(String.valueOf(json.getInt("HORA_INICIO"))));
                holder.horaCita.setVisibility(View.VISIBLE);
                holder.label.setVisibility(View.GONE);
            } else {
                holder.nombre.setText(Html.fromHtml(json.getString("NOMBRE")));
                // json.get accepts CAPACIDAD as either a number or a string, and String.valueOf
                // shows either as text.
                holder.espacioDIsponible.setText(String.valueOf(json.get("CAPACIDAD")));
                holder.hora.setText(militaryToNormal(String.valueOf(json.getInt("HORA_INICIO"))));
                holder.hora.setVisibility(View.VISIBLE);
                holder.espacioDIsponible.setVisibility(View.VISIBLE);
                holder.horaCita.setVisibility(View.GONE);
                holder.label.setVisibility(View.VISIBLE);
            }

            // Replaced on each bind so the click stores this row's position and object.
            holder.selectedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selected = position;
                    selectedJson = json;
                    notifyDataSetChanged();
                }
            });

            // Both drawables are set explicitly so a recycled row does not keep another position's
            // checked state.
            if (selected == position) {
                holder.selectedBtn.setBackgroundResource(R.drawable.checkgym_on);
            } else {
                holder.selectedBtn.setBackgroundResource(R.drawable.checkgym_off);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Replaces the first space-separated word with espacios; for example, 10 disponibles with
     * espacios 3 becomes 3 disponibles.
     */
    private String reemplazaEspaciosDisponibles(String disponible, String espacios) {
        String[] disponibleArray = disponible.split(" ");
        disponibleArray[0] = espacios;
        return TextUtils.join(" ", disponibleArray);
    }

    /**
     * Converts a 24-hour time written as a number into 12-hour text. getInt drops any leading
     * zero, so 9:30 arrives as 930. Three digits use the Hmm pattern, which reads 9 and 30 and
     * gives 9:30AM; four digits use HHmm, so 1430 becomes 2:30PM. Locale.ENGLISH keeps the AM/PM
     * marker in English.
     */
    private String militaryToNormal(String string) {
        SimpleDateFormat normal_date_format = new SimpleDateFormat("h:mma", Locale.ENGLISH);
        SimpleDateFormat mil_date_format;

        if (string.length() > 3) {
            mil_date_format = new SimpleDateFormat("HHmm", Locale.ENGLISH);
        } else {
            mil_date_format = new SimpleDateFormat("Hmm", Locale.ENGLISH);
        }

        Date mil;

        try {
            mil = mil_date_format.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
            mil = null;
        }

        return normal_date_format.format(mil);
    }

    @Override
    public int getCount() {
        return this.data.length;
    }

    class Holder {
        ImageButton selectedBtn;

        TextView nombre;
        TextView label;
        TextView espacioDIsponible;
        TextView hora;
        TextView horaCita;
    }
}
