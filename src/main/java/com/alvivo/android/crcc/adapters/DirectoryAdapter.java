/*
 * Lists directory contacts, each a pair of label and value. Every row shows both texts with an
 * icon chosen from them. Rows are recycled through a Holder in the view tag, and the icon is set
 * on each bind so a reused row shows the icon for its current entry.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

public class DirectoryAdapter extends ArrayAdapter<Pair<String, String>> {
	Activity context;
	int layoutResourceId;	
	/**
	 * In each pair, first is the shown name and second the contact value; the icon check calls
	 * methods on both, so second must not be null.
	 */
	Pair<String, String> data[] = null;
	
	public DirectoryAdapter(Activity context, Pair<String, String>[] data) {
        super(context, R.layout.row_directory, data);
        this.context = context;
        this.layoutResourceId = R.layout.row_directory;
        this.data = data;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder = null;
        
        // Fonts are applied only when a row is first inflated; recycled rows keep them.
        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new Holder();
            holder.nombre = row.findViewById(R.id.label1);
            holder.telefono = row.findViewById(R.id.label2);
            holder.icon = row.findViewById(R.id.icon);
            
            holder.nombre.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
            holder.telefono.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
            
            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }
        
        Pair<String, String> entry = data[position];
         
        try {
        	holder.nombre.setText(entry.first);
        	holder.telefono.setText(entry.second);
        	
        	// A value containing "@" gets the email icon whatever its label. Otherwise the exact
        	// label "Whatsapp" picks the WhatsApp icon, and any other label gets the phone icon.
        	if(entry.second.contains("@"))
        	{
        		holder.icon.setImageResource(R.drawable.icon_email);
        	}
        	else
        	{
        		if(entry.first.equals("Whatsapp"))
        		{
        			holder.icon.setImageResource(R.drawable.icon_whatsapp);	
        		}
        		else
        		{
        			holder.icon.setImageResource(R.drawable.icon_telefono);	
        		}
        	}        	
        } catch (Exception e) {
			// Exceptions from filling the row or choosing the icon are only logged.
			e.printStackTrace();
		} 
        return row;
    }

    private class Holder
    {
    	TextView nombre;
        TextView telefono;
        ImageView icon;
    }
	
	@Override
	public int getCount() {
		// One row per pair.
		return data.length;
	}
}
