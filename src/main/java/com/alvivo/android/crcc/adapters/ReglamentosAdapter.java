/*
 * Shows each regulation JSON object as a row holding its TITULO. The bold typeface is applied
 * once, when the row is inflated, and rows are recycled through a Holder kept in the view tag.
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

import org.json.JSONObject;

public class ReglamentosAdapter extends ArrayAdapter<JSONObject>
{
	Activity	context;
	int			layoutResourceId;
	JSONObject	data[];
	
	public ReglamentosAdapter (	Activity context,
	                            JSONObject[] data)
	{
		super (context, R.layout.row_reglamento, data);
		this.context = context;
		layoutResourceId = R.layout.row_reglamento;
		this.data = data;
	}
	
	@Override
	public View getView (	int position,
	                     View convertView,
	                     ViewGroup parent)
	{
		View row = convertView;
		Holder holder;
		
		if (row == null)
		{
			LayoutInflater inflater = context.getLayoutInflater ();
			row = inflater.inflate (layoutResourceId, parent, false);
			
			holder = new Holder ();
			holder.titulo = row.findViewById (R.id.label1);
			
			holder.titulo.setTypeface (AppFonts.getRalewayBold (context.getAssets ()));
			
			row.setTag (holder);
		}
		else
		{
			holder = (Holder) row.getTag ();
		}
		
		JSONObject reglamento = data[position];
		
		try
		{
			// An item without TITULO only logs the error, and the row is returned without a new
			// title.
			holder.titulo.setText (reglamento.getString ("TITULO"));
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		
		return row;
	}
	
	@Override
	public int getCount ()
	{
		// The count comes from the array kept here, which is the same array passed to the
		// superclass constructor.
		return data.length;
	}
	
	private class Holder
	{
		TextView	titulo;
	}
}
