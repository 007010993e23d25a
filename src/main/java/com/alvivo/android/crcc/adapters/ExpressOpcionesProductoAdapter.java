/*
 * Shows a list of product options as single-choice rows with a check image. Tapping a row or its
 * check stores the option text in seleccion, rebinds every row so only the matching one shows as
 * checked, and reports the choice to the product activity. While disabled is set, taps are ignored
 * and unchecked rows are dimmed.
 */
package com.alvivo.android.crcc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.ExpressProductoActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.UserPreferences;

import org.json.JSONArray;

public class ExpressOpcionesProductoAdapter extends RecyclerView.Adapter<ExpressOpcionesProductoAdapter.Holder>  {

	private ExpressProductoActivity context;
	private JSONArray opciones;
	private UserPreferences prefs;
	private int layoutResourceId;
	/**
	 * Text of the chosen option, compared with equals on each bind; the empty string means no row
	 * is checked, unless an option is itself empty.
	 */
	public String seleccion = "";
	/**
	 * Set from outside the adapter; it blocks new selections and dims every row that is not the
	 * current choice.
	 */
	public boolean disabled;

	public ExpressOpcionesProductoAdapter(JSONArray opciones, ExpressProductoActivity context) {

		this.layoutResourceId = R.layout.row_opcion_producto;
		this.opciones = opciones;
		this.context = context;
		this.prefs = new UserPreferences(context);
		seleccion = "";
	}


	@Override
	public ExpressOpcionesProductoAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		View rowView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_opcion_producto, parent, false);
		return new ExpressOpcionesProductoAdapter.Holder(rowView);
	}

	@Override
	public void onBindViewHolder(ExpressOpcionesProductoAdapter.Holder holder, int position) {

		try {

			final String opcion = opciones.getString(position);

			holder.opcion.setText(opcion);

			View.OnClickListener listener = new View.OnClickListener() {
				@Override public void onClick(View v) {
                    if(!disabled) {
                        // Selection is stored before notifyDataSetChanged so the rebind draws the
                        // new check state, and only then is the activity told.
                        seleccion = opcion;

                        notifyDataSetChanged();
                        context.setOpcion(opcion);
                    }
				}
			};

			holder.mainLayout.setOnClickListener(listener);
			holder.check.setOnClickListener(listener);

			if (seleccion.equals(opcion)) {
				holder.check.setImageResource(R.drawable.checkxpress_on);
			} else {
				holder.check.setImageResource(R.drawable.checkxpress_off);

				// Only rows that are both unchecked and bound while disabled are faded to 0.4
				// alpha.
				if (disabled){
                    holder.mainLayout.setAlpha(0.4f);
                }
			}



		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		return opciones.length();
	}

	protected class Holder extends RecyclerView.ViewHolder {

		public RelativeLayout mainLayout;
		public ImageButton check;
		public TextView opcion;

		public Holder(View view) {
			super(view);

			mainLayout = view.findViewById(R.id.main_layout);
			opcion = view.findViewById(R.id.opcion_label);
			check = view.findViewById(R.id.btn_check);
		}


	}



}
