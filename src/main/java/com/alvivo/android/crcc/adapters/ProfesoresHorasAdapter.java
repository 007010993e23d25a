/*
 * Lists golf lesson times from JSON objects whose POSICION holds a 24-hour time as a number such
 * as 1430, shown in 12-hour form, with RESERVADO marking taken times. Reserved times are dimmed
 * and their button is disabled. Tapping a free time highlights that row and writes the raw time
 * value into the activity's selectedHora. The activity holds the chosen time, while the adapter
 * holds only the highlighted index.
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

import com.alvivo.android.crcc.GolfProfesoresActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

import org.json.JSONObject;

public class ProfesoresHorasAdapter extends ArrayAdapter<JSONObject>{
    private GolfProfesoresActivity activity;
    int layoutResourceId;
    JSONObject[] data;
    /**
     * Index in data of the highlighted row, or -1 before any choice; it is separate from the time
     * value passed to the activity.
     */
    int selected;

    public ProfesoresHorasAdapter(GolfProfesoresActivity context, JSONObject[] data) {
        super(context, R.layout.row_golf_profesor, data);
        this.activity = context;
        layoutResourceId = R.layout.row_golf_profesor;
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
            // Any RESERVADO above zero marks the time as taken.
            boolean reservado = item.getInt("RESERVADO") > 0;
            holder.label1.setText(militaryToTime(posicion));
            holder.selectBtn.setEnabled(!reservado);
            holder.selectBtn.setAlpha(reservado ? 0.5f : 1);
            holder.label1.setAlpha(reservado ? 0.5f : 1);
            if (!reservado) {
                holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selected = position;
                        // The activity receives the raw number, such as 1430, not the label text.
                        activity.selectedHora = posicion;
                        notifyDataSetChanged();
                    }
                });
            }
            // Both branches set the background so a reused row drops any highlight it carried from
            // another position.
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

    /**
     * Splits the number by 100 into hour and minute. For example, 1430 gives hour 14, which is PM
     * and becomes 2, so the result is "02:30 PM". 905 gives "09:05 AM", 1200 keeps hour 12 and
     * reads "12:00 PM", and 0 gives "00:00 AM".
     */
    private String militaryToTime(int time) {
        int hour = time/100;
        String amPm = hour >= 12 ? "PM" : "AM";
        if(hour > 12) {
            hour -= 12;
        }
        int minute = time%100;
        // A "0" is prepended to single-digit hours and minutes, so 9 and 5 show as 09 and 05.
        return String.format("%s%d:%s%d %s", (hour < 10 ? "0" : ""), hour, (minute < 10 ? "0" : ""), minute, amPm);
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
