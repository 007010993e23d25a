/*
 * Lists golf practice positions from JSON objects that carry POSICION and RESERVADO, and lets the
 * user pick one free position. Reserved positions are dimmed and their button is disabled. Tapping
 * a free position's button records its list index in selected and redraws the whole list, which
 * moves the teal highlight to that row. The choice is kept only in this adapter's selected field.
 */
package com.alvivo.android.crcc.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.GolfPracticaActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

import org.json.JSONObject;

public class PracticaHorasAdapter extends ArrayAdapter<JSONObject>{
    private GolfPracticaActivity activity;
    int layoutResourceId;
    JSONObject[] data;
    /**
     * Index in data of the chosen row, or -1 when nothing is chosen yet; holding one index means
     * at most one row is highlighted.
     */
    int selected;

    public PracticaHorasAdapter(GolfPracticaActivity context, JSONObject[] data) {
        super(context, R.layout.row_golf_practica, data);
        this.activity = context;
        layoutResourceId = R.layout.row_golf_practica;
        this.data = data;
        selected = -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        Holder holder;

        if(row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();
            holder.content = row.findViewById(R.id.container);
            holder.label1 = row.findViewById(R.id.label1);
            holder.selectBtn = row.findViewById(R.id.selectButton);
            holder.label1.setTypeface(AppFonts.getSourceSansBold(activity.getAssets()));
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        JSONObject item = data[position];
        try {
            final int posicion = item.getInt("POSICION");
            // Any RESERVADO above zero counts as reserved; zero or a negative value leaves the
            // position selectable.
            boolean reservado = item.getInt("RESERVADO") > 0;
            // POSICION 7, for example, shows as "POSICIÓN 7".
            holder.label1.setText(String.format("POSICIÓN %d", posicion));
            holder.selectBtn.setEnabled(!reservado);
            // Reserved rows are drawn at half opacity, both button and label, alongside the
            // disabled button.
            holder.selectBtn.setAlpha(reservado ? 0.5f : 1);
            holder.label1.setAlpha(reservado ? 0.5f : 1);
            if (!reservado) {
                holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selected = position;
                        // Redraws every visible row, so the previously chosen row is repainted
                        // white and the new one teal.
                        notifyDataSetChanged();
                    }
                });
            }
            // The background is set in both branches because a reused row may still carry another
            // position's highlight.
            if(selected == position) {
                holder.content.setBackgroundColor(Color.parseColor("#4caaa8"));
            } else {
                holder.content.setBackgroundColor(Color.WHITE);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    private class Holder {
        RelativeLayout content;
        TextView label1;
        Button selectBtn;
    }
}
