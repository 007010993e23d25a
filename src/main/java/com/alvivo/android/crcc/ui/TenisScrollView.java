package com.alvivo.android.crcc.ui;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Horizontal strip of courts for one date and hour. A court is taken when the busy set holds
 * "fecha hora ID", the key the booking screens build from the stored reservations. Only a free
 * court can be selected; its "ID" is kept in selectedId.
 */
public class TenisScrollView {
	
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	private static final int width=110;
	private Activity context;
	public String selectedId;
	private int selected=-1;
	private List<ImageView> images;
	
	public TenisScrollView(Activity context,HorizontalScrollView scrollView) {
		this.context=context;
		this.scrollView=scrollView;
		this.images=new ArrayList<ImageView>();
		layout=new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.addView(layout,params);
	}
	
	/**
	 * Replaces every court cell and clears the selection, so a court that is taken at the new date
	 * or hour cannot stay selected.
	 */
	public void addContent(String fecha, String hora, Set<String> ocupado, JSONArray canchas) {
		layout.removeAllViews();
		images.clear();
		selected=-1;
		selectedId=null;
		try {
			for(int i=0;i<canchas.length();i++) {
				JSONObject json=canchas.getJSONObject(i);
				String key=String.format("%s %s %s", fecha, hora, json.getString("ID"));
				addCancha(json,i,!ocupado.contains(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addCancha(final JSONObject json,final int pos,boolean libre) throws JSONException {
		View view=context.getLayoutInflater().inflate(R.layout.row_h_cancha, null, false);
		TextView label=view.findViewById(R.id.label1);
		TextView estado=view.findViewById(R.id.label2);
		ImageView image=view.findViewById(R.id.image);
		// images is indexed by pos, so cells must be added in pos order starting at 0, as
		// addContent does.
		images.add(image);
		
		final String id=json.getString("ID");
		label.setTypeface(AppFonts.getRalewayBold(context.getAssets()));
		label.setText(json.optString("NOMBRE", id));
		
		if(libre) {
			image.setImageResource(R.drawable.cancha_libre);
			estado.setText("Disponible");
			view.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(selected!=-1) {
						images.get(selected).setImageResource(R.drawable.cancha_libre);
					}
					selected=pos;
					images.get(selected).setImageResource(R.drawable.cancha_seleccionada);
					selectedId=id;
				}
			});
		} else {
			// Taken courts get no listener, so tapping them changes nothing.
			image.setImageResource(R.drawable.cancha_ocupada);
			estado.setText("Ocupada");
		}
		// Each cell is a fixed 110 x 150 dp, converted to pixels for the screen density.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(UiUtils.dpToPx(context, width), UiUtils.dpToPx(context, width+40));
    	params.setMargins(0, 0, 0, 0);
    	layout.addView(view,params);
	}

}
