/*
 * Builds the side menu from two parallel static arrays, titles and icons, indexed by row position,
 * so both must keep the same length and order. The first row is drawn as an icon-only header on a
 * brown background. Every other row shows its icon and title on white.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

public class SideDrawerAdapter extends ArrayAdapter<String> {
	/**
	 * Passed to the superclass, so its eight entries set the row count.
	 */
	static final String titles[] = {"HOME", "RESERVACIONES", "INFORMACIONES", "REGLAMENTOS", "COUNTRY TO GO", "CUENTAS", "COMENTARIOS", "PREFERENCIAS"};
	static final int icons[] = {R.drawable.side_home, R.drawable.side_reservas, R.drawable.side_promos, R.drawable.side_reglamentos, R.drawable.side_ctg, R.drawable.side_cuentas, R.drawable.side_comentarios, R.drawable.side_settings};
	
	Activity context;
	int layoutResourceId;
	
	public SideDrawerAdapter(Activity context) {
		super(context, R.layout.navigation_drawer_row, titles);
		this.context = context;
		layoutResourceId = R.layout.navigation_drawer_row;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		SideRowHolder holder = null;
		
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new SideRowHolder();
			holder.icon = row.findViewById(R.id.drawer_icon);
			holder.label = row.findViewById(R.id.drawer_text);
			holder.layout = row.findViewById(R.id.linearLayout);
			
			row.setTag(holder);
		} else {
			holder = (SideRowHolder)row.getTag();
		}
		
		// A zero icon id hides both icon and label but keeps the row's space, since INVISIBLE
		// views still take layout room.
		if (icons[position] != 0) {
			// Background and label visibility are set on every bind because a recycled header view
			// can come back at another position, and the reverse.
			holder.layout.setBackgroundColor(context.getResources().getColor(position == 0 ?  R.color.divisionBrown : R.color.white));
			holder.icon.setVisibility(View.VISIBLE);
			holder.label.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			
			holder.icon.setImageResource(icons[position]);
			holder.label.setText(titles[position]);
			holder.label.setTypeface(AppFonts.getRaleway(context.getAssets()));
		} else {
			holder.icon.setVisibility(View.INVISIBLE);
			holder.label.setVisibility(View.INVISIBLE);
		}
		
		return row;
	}
	
	private static class SideRowHolder {
		ImageView icon;
		TextView label;
		LinearLayout layout; 
	}
}
