/*
 * Lists dates in a RecyclerView, binding each one as its capitalised weekday name and its day of
 * the month.
 */
package com.alvivo.android.crcc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MisReservasAdapter extends RecyclerView.Adapter<MisReservasAdapter.ViewHolderMisReservas> {

    SimpleDateFormat dayFormat;
    SimpleDateFormat dateFormat;
    Date[] data;

    public MisReservasAdapter(Date[] data) {
        super();
        this.data = data;
        // Both formats use the device's default locale, so weekday names follow the device
        // language; "d" gives the day with no leading zero, such as 5 rather than 05.
        dayFormat = new SimpleDateFormat("EEEE");
        dateFormat = new SimpleDateFormat("d");
    }

    @Override
    public ViewHolderMisReservas onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_reservas_dias, null, false);
        return new ViewHolderMisReservas(v);
    }

    @Override
    public void onBindViewHolder(ViewHolderMisReservas viewHolderMisReservas, int i) {
        String dayOfTheWeek = dayFormat.format(data[i]);
        // Upper-cases the first letter and lower-cases the rest, so "lunes" becomes "Lunes" and
        // "MONDAY" becomes "Monday".
        dayOfTheWeek = dayOfTheWeek.substring(0,1).toUpperCase() + dayOfTheWeek.substring(1).toLowerCase();
        viewHolderMisReservas.diaSemana.setText(dayOfTheWeek);
        viewHolderMisReservas.numeroDia.setText(dateFormat.format(data[i]));
    }

    @Override
    public int getItemCount() {
        // The array must be non-null; an empty array shows no items.
        return data.length;
    }

    public class ViewHolderMisReservas extends RecyclerView.ViewHolder {

        TextView diaSemana;
        TextView numeroDia;

        public ViewHolderMisReservas(View itemView) {
            super(itemView);
            diaSemana = itemView.findViewById(R.id.textView_dia);
            numeroDia = itemView.findViewById(R.id.textView_dia_num);
        }
    }
}
