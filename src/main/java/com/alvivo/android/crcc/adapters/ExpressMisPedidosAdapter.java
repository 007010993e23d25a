/*
 * Binds order rows for a list where each JSONObject is either a section header (it has a "HEADER"
 * key) or an order. getView reuses inflated rows through the Holder tag, hides both layouts, then
 * shows and fills the one that fits the object. Order rows show the courier and a tappable phone
 * only when "REPARTIDOR" is non-empty, and the route button only for state "EN RUTA". Taps start
 * the tracking or detail activity with the whole order JSON as a string extra.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.ExpressDetallesPedidoActivity;
import com.alvivo.android.crcc.ExpressMisPedidosActivity;
import com.alvivo.android.crcc.ExpressTrackingActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class ExpressMisPedidosAdapter extends ArrayAdapter<JSONObject> {

	Activity context;
	int layoutResourceId; 
	JSONObject[] data;
	ImageCache imageCache;
	Activity activity;

	DecimalFormat formatter;
	
	public ExpressMisPedidosAdapter(Activity context, JSONObject[] data, ImageCache imageCache, ExpressMisPedidosActivity activity) {
		super(context, R.layout.row_express_mis_pedidos, data);
		this.context = context; 
		this.layoutResourceId = R.layout.row_express_mis_pedidos;
		this.data = data;
		this.imageCache = imageCache;
		this.activity = activity;
		
		formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		formatter.applyPattern("\u20A1 #,###,###,###.##");
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder = null;
		
		// A new row is inflated only when the list has none to recycle; the Holder stored in the
		// tag saves repeating findViewById on later binds.
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new Holder();

			holder.headerLayout = row.findViewById(R.id.menu_header_layout);
			holder.headerText = row.findViewById(R.id.label0);

			holder.menuLayout = row.findViewById(R.id.menu_row_layout);
			holder.button = row.findViewById(R.id.btn_ver_ruta);

			holder.pedido = row.findViewById(R.id.label1);
			holder.fecha = row.findViewById(R.id.label2);
			holder.estado = row.findViewById(R.id.label3);
			holder.mensajero = row.findViewById(R.id.label4);
			holder.telefono = row.findViewById(R.id.telefono);

			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}


		
		// Recycled rows may still show the other layout from an earlier bind, so both are hidden
		// before the one that fits is shown.
		holder.headerLayout.setVisibility(View.GONE);
		holder.menuLayout.setVisibility(View.GONE);

		final JSONObject json = data[position];
		
		try {
			if (json.has("HEADER")) {

				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.headerText.setText(json.getString("HEADER"));
				
			} else {

				holder.menuLayout.setVisibility(View.VISIBLE);


				holder.pedido.setText("Pedido #" + json.getString("ID"));
				holder.fecha.setText(json.getString("FECHA_P"));
				holder.estado.setText(json.getString("ESTADO"));

				// Courier name and phone are shown only when the key exists and is non-empty;
				// otherwise both views are hidden, even if a recycled row still holds an older
				// listener.
				if (json.has("REPARTIDOR") && !json.getString("REPARTIDOR").isEmpty()) {
					holder.mensajero.setVisibility(View.VISIBLE);
					holder.telefono.setVisibility(View.VISIBLE);

					holder.mensajero.setText(json.getString("REPARTIDOR"));

					holder.telefono.setText("("+json.getString("TELEFONO")+")");
					// Copied into a final local so the anonymous click listener can capture it.
					final String telefono = json.getString("TELEFONO");
					holder.telefono.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								String dial = "tel:" + telefono;
								// ACTION_CALL dials straight away and needs the call permission;
								// when it is refused, the SecurityException is turned into an
								// error alert.
								Intent intent = new Intent(Intent.ACTION_CALL);
								intent.setData(Uri.parse(dial));
								context.startActivity(intent);
							} catch (SecurityException e) {
								UiUtils.showErrorAlert(context, "ERROR", "No se pudo realizar la llamada. Revisa los permisos en el Administrador de Aplicaciones.");
							}
						}
					});

				} else {
					holder.mensajero.setVisibility(View.GONE);
					holder.telefono.setVisibility(View.GONE);
				}

				// Exact, case-sensitive match: only an order in state "EN RUTA" shows the enabled
				// tracking button.
				if (json.getString("ESTADO").equals("EN RUTA")) {
					holder.button.setVisibility(View.VISIBLE);
					holder.button.setEnabled(true);
					holder.button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, ExpressTrackingActivity.class);
							// The order travels as its JSON text, so the receiving activity has to
							// parse it back.
							intent.putExtra("PEDIDO", json.toString());
							context.startActivity(intent);
						}
					});
				} else {
					holder.button.setVisibility(View.GONE);
				}

				holder.menuLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ExpressDetallesPedidoActivity.class);
						intent.putExtra("PEDIDO", json.toString());
						context.startActivity(intent);
					}
				});
			}
        } catch (Exception e) {
            e.printStackTrace();
        }

				
		return row;
	}
	
	private class Holder {
		RelativeLayout menuLayout;
		ImageButton button;
		TextView pedido;
		TextView fecha;
		TextView estado;
		TextView mensajero;
		Button telefono;
		RelativeLayout headerLayout;
		TextView headerText;
	}

	@Override
	public int getCount() {
		// The count comes from the array passed in, so header and order entries each take one row.
		return data.length;
	}
	
}
