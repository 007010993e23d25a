/*
 * Lists on/off preferences from JSON entries with ID, NOMBRE and VALOR, drawing a check icon when
 * VALOR is "1". Each row's button keeps its current state as a "1" or "0" string tag. A tap flips
 * that state, reports the new value to the Host, then updates the tag and icon.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

import org.json.JSONObject;

public class SettingsAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * The screen that sends a toggled preference (PreferenciasActivity or SettingsFragment).
	 */
	public interface Host {
		void cambiarPref(String key, boolean value);
	}

	Activity context;
	Host host;
	int layoutResourceId;
	JSONObject data[] = null;
	
	public SettingsAdapter (Activity context, Host host, JSONObject[] data) {
		super(context, R.layout.row_settings, data);
		this.context = context;
		this.host = host;
		this.layoutResourceId = R.layout.row_settings;
		this.data = data;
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
			holder.button = row.findViewById(R.id.button);
			
			holder.label1.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));				
			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}	
		
		final JSONObject json = data[position];
		try {
			final String id = json.getString("ID");
			String nombre = json.getString("NOMBRE");
			// Only the exact string "1" counts as active.
			boolean active = json.getString("VALOR").equals("1");
			
			holder.label1.setText(nombre);
			holder.button.setBackgroundResource(active ? R.drawable.icon_check : R.drawable.icon_check_off);
			holder.button.setTag(json.getString("VALOR"));
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button b = (Button)v;
					// The new state comes from the tag, not the JSON. A tag of "1" gives isOn
					// false, so cambiarPref(id, false) is sent and the tag becomes "0" with the
					// off icon.
					boolean isOn = !b.getTag().equals("1");
					host.cambiarPref(id, isOn);
					
					b.setTag(!isOn ? "0" : "1");
					b.setBackgroundResource((isOn ? R.drawable.icon_check : R.drawable.icon_check_off));
				}	
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		
		return row;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	private class Holder {
		TextView label1;
		Button button;
	}
}
