/*
 * Shows one row per restaurant with its image and a reserve button. getView reuses a holder stored
 * in each row's tag and loads the IMAGEN_WEB picture through the shared ImageCache. It binds the
 * button so a tap opens RestauranteDetailReservaActivity with that restaurant's full JSON as the
 * RESTAURANTE extra.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.RestauranteDetailReservaActivity;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONObject;

public class RestaurantesAdapter extends ArrayAdapter<JSONObject> {

	Activity context;
	int layoutResourceId;
	JSONObject data[] = null;
	ImageCache imageCache;
	
	public RestaurantesAdapter (Activity context, JSONObject[] data, ImageCache imageCache) {
		super(context, R.layout.row_restaurantes, data);
		this.context = context;
		this.layoutResourceId = R.layout.row_restaurantes;
		this.data = data;
		this.imageCache = imageCache;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder = null;
		
		if (row == null) {			
			LayoutInflater inflater = context.getLayoutInflater();
			
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new Holder();
			holder.image = row.findViewById(R.id.imgRestaurante);
			holder.btnReserva = row.findViewById(R.id.btnReservaRestaurantes);
			
			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}
		
		final JSONObject json = data[position];
		try {
			// Clears the bitmap a recycled row may still hold before the new image is requested.
			holder.image.setImageBitmap(null);
			UiUtils.loadImageUrl(imageCache, holder.image, json.getString("IMAGEN_WEB"), false, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set outside the try so the button still works when the image URL is missing. It is
		// rebound on every call so it carries this row's json.
		holder.btnReserva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RestauranteDetailReservaActivity.class);
				intent.putExtra("RESTAURANTE", json.toString());
				context.startActivity(intent);
			}
		});
		 
		
		return row;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	static class Holder {
		UrlImageView image;
		Button btnReserva;
	}
}
