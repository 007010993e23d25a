/*
 * Renders each promo JSON object as a row with an image taken from IMAGEN and a title taken from
 * TITULO. Inflated rows are reused through a Holder stored as the view tag. getView fills a row by
 * position and attaches a click handler that opens the promo's LINK in a URL dialog, or shows the
 * image itself when there is no usable link.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONObject;

public class PromosAdapter extends ArrayAdapter<JSONObject>
{
	Activity	context;
	int			layoutResourceId;
	JSONObject	data[];
	ImageCache	imageCache;
	
	public PromosAdapter (Activity context,
	                      JSONObject[] data,
	                      ImageCache imageCache)
	{
		super (context, R.layout.row_promo, data);
		this.context = context;
		layoutResourceId = R.layout.row_promo;
		this.data = data;
		this.imageCache = imageCache;
	}
	
	@Override
	public View getView (int position,
	                     View convertView,
	                     ViewGroup parent)
	{
		View row = convertView;
		Holder holder;
		
		// A row is inflated only when the list has none to recycle. The title typeface is set here
		// once, so recycled rows keep it without loading the font again.
		if (row == null)
		{
			LayoutInflater inflater = context.getLayoutInflater ();
			row = inflater.inflate (layoutResourceId, parent, false);
			
			holder = new Holder ();
			holder.image = row.findViewById (R.id.image);
			holder.titulo = row.findViewById (R.id.label1);
			
			holder.titulo.setTypeface (AppFonts.getRalewayExtraBold (context.getAssets ()));
			
			row.setTag (holder);
		}
		else
		{
			holder = (Holder) row.getTag ();
		}
		
		JSONObject promo = data[position];
		
		try
		{
			// Clears the bitmap a recycled row still shows, before loadImageUrl sets this promo's
			// image.
			holder.image.setImageBitmap (null);
			final String url = promo.getString ("IMAGEN");
			UiUtils.loadImageUrl (imageCache, holder.image, url, false, null);
			holder.titulo.setText (promo.getString ("TITULO"));
			
			// LINK is optional. A missing key and an empty string both send the click to the image
			// dialog instead of a URL dialog.
			final String link = promo.has ("LINK") ? promo.getString ("LINK") : null;
			
			row.setOnClickListener (new View.OnClickListener ()
			{
				@Override
				public void onClick (View v)
				{
					if (link != null && !link.isEmpty ())
						UiUtils.showURLDialog (context, link, true, true);
					else
						UiUtils.showImageDialog (context, url, true);
				}
			});
		}
		catch (Exception e)
		{
			// A missing IMAGEN or TITULO is only logged. The row is returned with whatever was set
			// before the failure.
			e.printStackTrace ();
		}
		
		return row;
	}
	
	@Override
	public int getCount ()
	{
		return data.length;
	}
	
	private class Holder
	{
		UrlImageView	image;
		TextView		titulo;
	}
}
