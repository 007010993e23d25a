/*
 * Shows class slots with time, instructor and attendance, and tracks one selected slot whose ID
 * getSelected returns. getView colours past slots grey and the others green, stripes rows by
 * position, and paints the selected row. It drops the selection if that slot turns out to be past.
 * formatHora converts the HH:mm:ss HORA value to a 12-hour time.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinningAdapter extends ArrayAdapter<JSONObject> {

	Activity context;
	int layoutResourceId;
	JSONObject data[] = null;
	/**
	 * Row index set by setSelected, or -1 for none; getView may reset it to -1.
	 */
	int selected = -1;
	
	public SpinningAdapter (Activity context, JSONObject[] data) {
		super(context, R.layout.row_spinning, data);
		this.context = context;
		this.layoutResourceId = R.layout.row_spinning;
		this.data = data;
	}
	
	public void setSelected(int position) {
		this.selected = position;
	}
	
	/**
	 * Returns the ID of the selected entry, or null when nothing is selected or the entry has no
	 * ID.
	 */
	public String getSelected() {
		if (selected != -1) {
			try {
				return data[selected].getString("ID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder = null;
		
		if (row == null) {			
			LayoutInflater inflater = context.getLayoutInflater();
			
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new Holder();
			holder.label1 = row.findViewById(R.id.label1);
			holder.label2 = row.findViewById(R.id.label2);
			holder.label3 = row.findViewById(R.id.label3);
			
			holder.label1.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
			holder.label2.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
			holder.label3.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}
		
		final JSONObject json = data[position];
		try {
			String time = json.getString("HORA");	
			String instructor = json.getString("INSTRUCTOR");
			// ASISTENCIA and CUPO arrive as strings and are parsed here. A non-numeric value
			// throws and is caught below, so this call sets none of the row's labels.
			int asistentes = Integer.parseInt(json.getString("ASISTENCIA"));
			int cupos = Integer.parseInt(json.getString("CUPO"));
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			holder.label1.setText(formatHora(time, sdf));
			holder.label2.setText(instructor);
			// With 12 attendees and 20 places this shows "12 / 20".
			holder.label3.setText(String.format("%d / %d", asistentes, cupos));
			boolean past = json.getString("ESTADO").equals("PAST"); 
			
			int color = context.getResources().getColor(past ? R.color.light_gray : R.color.topGreen);
			holder.label1.setTextColor(color);
			holder.label2.setTextColor(color);
			holder.label3.setTextColor(color);
			
			// The stripe is set first so the selection colour below can override it.
			row.setBackgroundColor(context.getResources().getColor(position % 2 == 0 ? R.color.table1 : R.color.table2));
			if (position == selected && !past) {
				row.setBackgroundColor(context.getResources().getColor(R.color.tableSelect));
			} else if (position == selected && past) {
				selected = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return row;
	}

	/**
	 * Reuses one SimpleDateFormat: it parses with HH:mm:ss, switches pattern and formats with
	 * hh:mm a. So "18:30:00" becomes "06:30 PM", with the AM/PM text following the default locale.
	 */
	private String formatHora(String hora, SimpleDateFormat sdf) throws Exception {
		Date date;

		sdf.applyPattern("HH:mm:ss");
		date = sdf.parse(hora);
		sdf.applyPattern("hh:mm a");
		
		return sdf.format(date);
	}
	
	@Override
	public int getCount() {
		return data.length;
	}

	private class Holder {
		TextView label1;
		TextView label2;
		TextView label3;
	}
}
