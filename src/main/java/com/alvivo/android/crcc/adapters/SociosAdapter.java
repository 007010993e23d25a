/*
 * Lists members by NOMBRE and highlights the row at selected; when there is nothing to show it
 * draws a single "No Hay Resultados" row. The list lives in this class's own data array, not the
 * one passed to the superclass. setData replaces that array, resets selected and redraws, and
 * getCount and getRow read it directly.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SociosAdapter extends ArrayAdapter<JSONObject> {
	private Activity activity;
	int layoutResourceId;
	JSONObject data[] = null;
	boolean isEmpty;
	/**
	 * Index of the highlighted row, or -1 for none. getView reads it on every bind, so a change
	 * shows once rows are redrawn.
	 */
	public int selected = -1;
	
	/**
	 * Empty form: data stays null, and getCount returns 1 so the placeholder row is drawn instead
	 * of reading the array.
	 */
	public SociosAdapter (Activity activity) {
		super(activity, R.layout.row_golf_socio, new JSONObject[] {});
		this.activity = activity;
		this.layoutResourceId = R.layout.row_golf_socio;
		this.data = null;
		isEmpty = true;
	}
	
	public SociosAdapter (Activity activity, JSONObject[] data) {
		super(activity, R.layout.row_golf_socio, data);
		this.activity = activity;
		this.layoutResourceId = R.layout.row_golf_socio;
		this.data = data;
		isEmpty = false;
		selected = -1;
	}
	
	public JSONObject getRow(int position) {
		return data[position];
	}
	
	public void setData(JSONArray jsonArray) {
		this.data = new JSONObject[jsonArray.length()];
		// A zero-length array switches to the placeholder row. An entry that fails to read is left
		// null in data.
		isEmpty = jsonArray.length() == 0;
		selected = -1;
		
		for (int i=0; i<jsonArray.length(); i++) {
			try {
				data[i] = jsonArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return isEmpty ? 1 : data.length;
	}
	
	private class Holder {
		TextView label;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder = null;
		
		if (row == null) {			
			LayoutInflater inflater = activity.getLayoutInflater();
			
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new Holder();
			holder.label = row.findViewById(R.id.label1);
			holder.label.setTypeface(AppFonts.getSourceSansBold(activity.getAssets()));
			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}
		
		if (isEmpty) {
			holder.label.setText("No Hay Resultados");
			return row;
		}
		
		final JSONObject json = data[position];
		try {
			holder.label.setText(json.getString("NOMBRE"));
			// Both branches set a colour so a recycled view does not keep another row's highlight.
			if (selected == position) {
				row.setBackgroundColor(Color.parseColor("#AAAAAA"));
			} else {
				row.setBackgroundColor(Color.WHITE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return row;
	}
}
