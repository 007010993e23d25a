/*
 * Binds the lines of a placed order into a read-only list, one JSON object per row. It uses the
 * ArrayAdapter getView path with a holder cached on the row tag. Each row shows the name with its
 * option, PRECIO, the image, the quantity as plain text and the same extras summary as the cart.
 * No listeners are attached, so a row cannot change the order.
 */
package com.alvivo.android.crcc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.ExpressDetallesPedidoActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressDetallesAdapter extends ArrayAdapter<JSONObject> {

    ExpressDetallesPedidoActivity context;
    int layoutResourceId = R.layout.row_express_detalles;
    /**
     * Read by index in getView. getCount returns its length, so it must be the same array passed
     * to the superclass.
     */
    JSONObject[] data;
    ImageCache imageCache;
    DecimalFormat formatter;

    UserPreferences prefs;

    public ExpressDetallesAdapter(JSONObject[] data, ImageCache imageCache, ExpressDetallesPedidoActivity context){
        super(context, R.layout.row_express_detalles, data);
        this.data = data;
        this.imageCache = imageCache;
        this.context = context;

        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("₡ #,###,###,###.##");

        prefs = new UserPreferences(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // A non-null convertView is a recycled row. Its Holder comes back from the tag set when
        // the row was created, so findViewById runs once per row.
        View row = convertView;
        Holder holder = null;

        if(row == null){
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();
            holder.menuLayout = row.findViewById(R.id.menu_row_layout);
            holder.image = row.findViewById(R.id.image);
            holder.nombre = row.findViewById(R.id.label1);
            holder.extras = row.findViewById(R.id.label2);
            holder.precio = row.findViewById(R.id.label3);
            holder.cantidad = row.findViewById(R.id.cantidad);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        holder.menuLayout.setVisibility(View.GONE);

        JSONObject json = data[position];

        try{
            holder.menuLayout.setVisibility(View.VISIBLE);
            // NOMBRE "Café" with OPCION "Grande" shows "Café (Grande)". A missing NOMBRE, PRECIO,
            // IMAGEN or COUNT jumps to the catch, and the later fields keep what the recycled row
            // showed.
            String nombre = json.getString("NOMBRE");
            if(json.has("OPCION"))
                nombre += " (" + json.getString("OPCION") + ")";
            holder.nombre.setText(nombre);
            // Here the unit field is PRECIO, formatted as in the cart: 3250 gives "₡ 3,250".
            holder.precio.setText(formatter.format(json.getDouble("PRECIO")));

            UiUtils.loadImageUrl(imageCache, holder.image, json.getString("IMAGEN"), true, context);

            // COUNT is only shown as text; this screen offers no control to change it.
            int cantidad = json.getInt("COUNT");
            holder.cantidad.setText(""+cantidad);

            // Same extras format as the cart: an "Extras:" heading, then one "Nx name" line per
            // extra with COUNT above 0. A recycled row may still show, or hide, another line's.
            holder.extras.setText("");
            holder.extras.setVisibility(View.VISIBLE);
            if(json.has("EXTRAS")){
                StringBuilder extras = new StringBuilder();
                JSONArray array = json.getJSONArray("EXTRAS");
                boolean newExtras = true;
                for(int i = 0; i < array.length(); i++){
                    JSONObject object = array.getJSONObject(i);
                    if(object.has("COUNT")){
                        int count = object.getInt("COUNT");
                        if(count > 0){
                            if(newExtras){
                                extras.append("Extras:\n");
                            }else
                                extras.append("\n");
                            extras.append(object.getString("COUNT")).append("x ").append(object.getString("Extra"));
                            newExtras = false;
                        }
                    }
                }
                if(!extras.toString().isEmpty())
                    holder.extras.setText(extras.toString());
                else
                    holder.extras.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    /**
     * View cache stored in the row tag; the single layout has no title views.
     */
    private class Holder {
        RelativeLayout menuLayout;
        UrlImageView image;
        TextView nombre;
        TextView extras;
        TextView precio;
        TextView cantidad;
    }
}
