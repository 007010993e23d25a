/*
 * Builds one list with two sections, tournaments first and then rankings, from two separate
 * arrays. Positions below torneos.length map to torneos, and the remaining positions map to
 * rankings after subtracting torneos.length. Every row inflates the same layout, which holds a
 * header, a tournament block and a ranking block. getView hides all three and then shows the block
 * for the row's section, plus the header on the first item of that section. Tournament buttons
 * open TorneoInfoActivity and ranking buttons open RankingInfoActivity, each with the row's JSON
 * as the "DATA" extra, and a non-empty MAS_INFO opens a URL dialog.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.RankingInfoActivity;
import com.alvivo.android.crcc.TorneoInfoActivity;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TorneosAdapter extends ArrayAdapter<JSONObject> {

	Activity context;
	int layoutResourceId;
	
	JSONObject torneos[] = null;
	JSONObject rankings[] = null;
	
	ImageCache imageCache;

	public TorneosAdapter(Activity context, JSONObject[] torneos, JSONObject[] rankings, ImageCache imageCache) {
		// Only torneos reaches the base class, so getItem, which is not overridden, knows nothing
		// about rankings.
		super(context, R.layout.row_torneos, torneos);
		
		this.context = context;
		this.layoutResourceId = R.layout.row_torneos;
		
		this.torneos = torneos;
		this.rankings = rankings;
		
		this.imageCache = imageCache;
	}

	@Override
	public int getCount() {
		// The list spans both arrays. For example, 3 tournaments and 2 rankings give 5 rows.
		return torneos.length + rankings.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder = null;
		// Views are looked up once per inflated row and cached in the tag for reuse.
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
			holder = new Holder();
			holder.headerLayout = convertView.findViewById(R.id.headerLayout);
			holder.headerLabel = convertView.findViewById(R.id.label1);
			holder.torneoLayout = convertView.findViewById(R.id.torneoLayout);
			holder.torneoImg = convertView.findViewById(R.id.imagenTorneo);
			holder.nombreTorneo = convertView.findViewById(R.id.label2);
			holder.fechaTorneo = convertView.findViewById(R.id.label3);
			holder.infoButton = convertView.findViewById(R.id.masInfoBtn);
			holder.torneoButton = convertView.findViewById(R.id.inscribirseBtn);
			holder.checkImg = convertView.findViewById(R.id.checkImg);
			holder.rankingLayout = convertView.findViewById(R.id.rankingLayout);
			holder.rankingImg = convertView.findViewById(R.id.imagenRanking);
			holder.nombreRanking = convertView.findViewById(R.id.label4);
			holder.descRanking = convertView.findViewById(R.id.label5);
			holder.infoButton2 = convertView.findViewById(R.id.masInfoBtn2);
			holder.rankingButton = convertView.findViewById(R.id.verRankingBtn);
			holder.circuloRojo = convertView.findViewById(R.id.circuloRojo);
			holder.posicionLabel = convertView.findViewById(R.id.label6);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// A recycled row may come from either section, so every block is hidden before the
		// matching one is shown.
		holder.headerLayout.setVisibility(View.GONE);
		holder.torneoLayout.setVisibility(View.GONE);
		holder.rankingLayout.setVisibility(View.GONE);
		
		// When torneos is empty, position 0 falls into the ranking branch and gets the "RANKINGS"
		// header there.
		if(position < torneos.length) {
			if(position == 0) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.headerLabel.setText("TORNEOS");
				holder.headerLabel.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
			}
			
			holder.torneoLayout.setVisibility(View.VISIBLE);
			
			final JSONObject torneo = torneos[position]; 
			try {
				//llenar imagen
				holder.torneoImg.setImageBitmap(null);
				UiUtils.loadImageUrl(imageCache, holder.torneoImg, torneo.getString("IMAGEN"), false, null);
				
				//llenar titulo
				holder.nombreTorneo.setText(torneo.getString("NOMBRE"));
				holder.nombreTorneo.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				
				//llenar fecha
				holder.fechaTorneo.setText(UiUtils.getFecha(torneo.getString("INICIO"), torneo.getString("FINAL")));
				holder.fechaTorneo.setTypeface(AppFonts.getRalewayLight(this.context.getAssets()));
				
				//boton de mas info
				final String masInfo = torneo.getString("MAS_INFO");
				if(!masInfo.isEmpty()){
					holder.infoButton.setVisibility(View.VISIBLE);
					holder.infoButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							UiUtils.showURLDialog(context, masInfo, true, false);		
						}
					});
				} else {
					// INVISIBLE rather than GONE keeps the button's space, so the row layout does
					// not shift.
					holder.infoButton.setVisibility(View.INVISIBLE);
				}
				
				//boton inscribirse
				holder.torneoButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, TorneoInfoActivity.class);
						// The context is an Activity, so the NEW_TASK flag is not required to
						// start the activity from it.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The whole tournament object is passed as a JSON string for the target
						// activity to parse.
						intent.putExtra("DATA", torneo.toString());
						context.startActivity(intent);
					}
				});
				
				// The check mark appears for any INSCRITO value other than "0".
				holder.checkImg.setVisibility("0".equals(torneo.getString("INSCRITO")) ? View.GONE : View.VISIBLE);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Shifts the index into rankings. For example, with 3 tournaments, position 4 becomes
			// rankings[1].
			position = position - torneos.length;
			
			if(position == 0) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.headerLabel.setText("RANKINGS");
				holder.headerLabel.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
			}
			
			holder.rankingLayout.setVisibility(View.VISIBLE);
			
			// Captured as final so the click listener below sends this row's ranking.
			final JSONObject ranking = rankings[position];
			try {
				//llenar imagen
				holder.rankingImg.setImageBitmap(null);
				UiUtils.loadImageUrl(imageCache, holder.rankingImg, ranking.getString("IMAGEN"), false, null);
				
				//llenar nombre
				holder.nombreRanking.setText(ranking.getString("NOMBRE"));
				holder.nombreRanking.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				
				//llenar descripcion
				holder.descRanking.setText(ranking.getString("DESC"));
				holder.descRanking.setTypeface(AppFonts.getRalewayLight(this.context.getAssets()));
				
				//boton de mas info
				final String masInfo = ranking.getString("MAS_INFO");
				if(!masInfo.isEmpty()){
					holder.infoButton2.setVisibility(View.VISIBLE);
					holder.infoButton2.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							UiUtils.showURLDialog(context, masInfo, true, false);		
						}
					});
				} else {
					holder.infoButton2.setVisibility(View.INVISIBLE);
				}
				
				//boton ver ranking
				holder.rankingButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, RankingInfoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("DATA", ranking.toString());
						context.startActivity(intent);
					}
				});
				
				// POSICION "0" hides both the red circle and the number. Any other value is shown
				// as text inside the circle.
				holder.circuloRojo.setVisibility("0".equals(ranking.getString("POSICION")) ? View.GONE : View.VISIBLE);
				holder.posicionLabel.setVisibility("0".equals(ranking.getString("POSICION")) ? View.GONE : View.VISIBLE);
				holder.posicionLabel.setText(ranking.getString("POSICION"));
				holder.posicionLabel.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

	private class Holder {
		RelativeLayout headerLayout, torneoLayout, rankingLayout;
		TextView headerLabel, nombreTorneo, fechaTorneo, nombreRanking, descRanking, posicionLabel;
		UrlImageView torneoImg, rankingImg;
		Button infoButton, torneoButton, infoButton2, rankingButton;
		ImageView checkImg, circuloRojo;
	}

}
