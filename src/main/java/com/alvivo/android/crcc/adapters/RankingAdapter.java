/*
 * Renders a ranking list in which each JSON item is either a header, with a banner image and a
 * name, or a standings entry, with a name, a position and points. getView picks the layout section
 * by TIPO and hides the other one. It marks an entry with an arrow when the item's ME field reads
 * TRUE. Rows are recycled through a Holder stored as the view tag.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingAdapter extends ArrayAdapter<JSONObject>
{
	Activity		context;
	int				layoutResourceId;
	JSONObject		data[];
	ProgressDialog	progressDialog;
	ImageCache		imageCache;
	String			userId;
	
	public RankingAdapter (Activity context,
	                       JSONObject[] data,
	                       ImageCache imageCache,
	                       String userId)
	{
		super (context, R.layout.row_ranking, data);
		this.context = context;
		layoutResourceId = R.layout.row_ranking;
		this.data = data;
		this.imageCache = imageCache;
		this.userId = userId;
	}
	
	@Override
	public View getView (int position,
	                     View convertView,
	                     ViewGroup parent)
	{
		View row = convertView;
		Holder holder = null;
		
		if (row == null)
		{
			LayoutInflater inflater = context.getLayoutInflater ();
			row = inflater.inflate (layoutResourceId, parent, false);
			
			holder = new Holder ();
			holder.headerLayout = row.findViewById (R.id.headerLayout);
			holder.rankingImg = row.findViewById (R.id.imagenRanking);
			holder.tituloLabel = row.findViewById (R.id.label1);
			holder.rankingLayout = row.findViewById (R.id.rankingLayout);
			holder.flechaImg = row.findViewById (R.id.flechaImg);
			holder.nombreLabel = row.findViewById (R.id.label4);
			holder.posicionLabel = row.findViewById (R.id.label2);
			holder.puntosLabel = row.findViewById (R.id.label3);
			row.setTag (holder);
		}
		else
		{
			holder = (Holder) row.getTag ();
		}
		
		JSONObject ranking = data[position];
		
		// Both sections are hidden before binding, so a recycled row does not keep the section of
		// the item it showed before. Only the section chosen below is made visible again.
		holder.headerLayout.setVisibility (View.GONE);
		holder.rankingLayout.setVisibility (View.GONE);
		
		try
		{
			// Only an item whose TIPO is exactly HEADER becomes a header. Items with no TIPO, or
			// any other value, fall to the standings branch.
			if (ranking.has ("TIPO") && ranking.getString ("TIPO").equals ("HEADER"))
			{
				holder.headerLayout.setVisibility (View.VISIBLE);
				String imageUrl = ranking.getString ("IMAGEN");
				UiUtils.loadImageUrl (imageCache,
				                      holder.rankingImg,
				                      imageUrl,
				                      false,
				                      null);
				int width = UiUtils.getScreenWidth (context);
				// Keeps the banner at a 7:4 width-to-height ratio of the screen width. For
				// example, a screen 1080 px wide gives 1080 * 4 / 7 = 617 px after integer
				// division.
				int height = width * 4 / 7;
				UiUtils.setImageHeight100 (context, holder.rankingImg, width, height);
				
				holder.tituloLabel.setText (ranking.getString ("NOMBRE"));
				holder.tituloLabel.setTypeface (AppFonts.getRalewayBold (context.getAssets ()));
			}
			else
			{
				holder.rankingLayout.setVisibility (View.VISIBLE);
				
				// These typefaces are applied on every bind, not only when the row is inflated.
				holder.nombreLabel.setTypeface (AppFonts.getRaleway (context.getAssets ()));
				holder.posicionLabel.setTypeface (AppFonts.getRalewayBold (context.getAssets ()));
				holder.puntosLabel.setTypeface (AppFonts.getRalewayBold (context.getAssets ()));
				
				holder.nombreLabel.setText (ranking.getString ("NOMBRE"));
				holder.posicionLabel.setText (ranking.getString ("POS"));
				holder.puntosLabel.setText (ranking.getString ("PTS"));
				
				// The arrow is reset to INVISIBLE first because a recycled row may still show it
				// from a previous item. INVISIBLE keeps the view's layout space, unlike GONE.
				holder.flechaImg.setVisibility (View.INVISIBLE);
				// ME is required for standings items. If it is missing, getString throws and the
				// arrow stays hidden.
				if (ranking.getString ("ME").equals ("TRUE"))
				{
					holder.flechaImg.setVisibility (View.VISIBLE);
				}
			}
		}
		catch (JSONException e)
		{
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
		RelativeLayout	headerLayout;
		UrlImageView	rankingImg;
		TextView		tituloLabel;
		RelativeLayout	rankingLayout;
		ImageView		flechaImg;
		TextView		nombreLabel;
		TextView		posicionLabel;
		TextView		puntosLabel;
		
	}
}
