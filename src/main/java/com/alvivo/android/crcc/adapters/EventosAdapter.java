/*
 * Lists events; each row shows an image loaded from its IMAGEN_APP URL, its HTML description after
 * a bold label, and a reserve button. Tapping the button opens EventoDetailReservaActivity with
 * the whole event passed as a JSON string in the "EVENTO" extra. Rows are recycled through a
 * Holder kept in the view tag, so every bind resets the image and the listener for the current
 * event.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.alvivo.android.crcc.EventoDetailReservaActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONObject;

public class EventosAdapter extends ArrayAdapter<JSONObject> {
	
    Activity context;
	int layoutResourceId;	
	JSONObject data[] = null;
	/**
	 * Passed to UiUtils.loadImageUrl for each row's image.
	 */
	ImageCache imageCache;
    
    public EventosAdapter(Activity context, JSONObject[] data, ImageCache imageCache) {
    	super(context, R.layout.row_eventos, data);
    	this.context = context;
        this.layoutResourceId = R.layout.row_eventos;
        this.data = data;
        this.imageCache = imageCache;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder = null;
        
        // Only a new row looks up its three views; recycled rows reuse them from the tag.
        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new Holder();
            
            holder.image = row.findViewById(R.id.imgEvento);
            holder.btnReserva = row.findViewById(R.id.btnReservaEvento);
            holder.descripcion = row.findViewById(R.id.txtEventoDescripcion);
            
            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }
        
        final JSONObject evento = data[position];
        
        // The listener is replaced on each bind so that a recycled row reserves the current event,
        // also when a field below is missing.
        holder.btnReserva.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(context, EventoDetailReservaActivity.class);
                // The event goes in as text because a JSONObject is neither Parcelable nor
                // Serializable and so cannot be put in an Intent directly.
                intent.putExtra("EVENTO", evento.toString());
                context.startActivity(intent);
            }
        });

        try {
        	holder.image.setImageBitmap(null); //Clear the previous image of a recycled row before loading
        	UiUtils.loadImageUrl(imageCache, holder.image, evento.getString("IMAGEN_APP"), false, null);
        	
        	final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        	// The label is added before the HTML conversion; it has no markup, so its characters
        	// keep positions 0 to 11 in the result.
        	SpannableStringBuilder str = new SpannableStringBuilder(Html.fromHtml("Descripción: " + evento.getString("DESCRIPCION")));
        	// "Descripción:" is 12 characters, so the bold span covers the label and colon but not
        	// the following space or the description.
        	str.setSpan(boldSpan, 0, 12, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        	holder.descripcion.setText(str);
        	        	
        } catch (Exception e) {
			// A missing IMAGEN_APP or DESCRIPCION is only logged; if IMAGEN_APP is the one
			// missing, the image cleared above stays empty.
			e.printStackTrace();
		}
        return row;
    }
	
	class Holder
	{
		UrlImageView image;
		TextView descripcion;
		Button btnReserva;
	}

	@Override
	public int getCount() {
		// One row per event.
		return data.length;
	}
}
