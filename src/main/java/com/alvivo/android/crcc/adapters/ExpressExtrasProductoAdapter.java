/*
 * Lists the extras of one product and lets the user pick 0 to 4 of each with plus and minus
 * buttons. The JSONArray is shared with the product activity, and each extra's COUNT is stored
 * back into its own JSON object. Every tap that changes a count reports the new count and a signed
 * price change to context.addExtra.
 */
package com.alvivo.android.crcc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.ExpressProductoActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressExtrasProductoAdapter extends RecyclerView.Adapter<ExpressExtrasProductoAdapter.Holder> {

    UserPreferences prefs;
    ExpressProductoActivity context;
    /**
     * Owned by the caller and changed in place, so COUNT values written here stay in these objects
     * after their rows scroll away.
     */
    JSONArray extras;
    int layoutResourceId = R.layout.row_extra_producto;
    DecimalFormat formatter;

    public ExpressExtrasProductoAdapter(JSONArray extras, ExpressProductoActivity context){
        this.extras = extras;
        this.context = context;

        prefs = new UserPreferences(this.context);

        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("₡ #,###,###,###.##");
    }

    @NonNull
    @Override
    public ExpressExtrasProductoAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_extra_producto, parent, false);

        return new ExpressExtrasProductoAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ExpressExtrasProductoAdapter.Holder holder, final int position) {
        try{
            // position is final and captured by both click handlers, which report the index this
            // row had when it was bound.
            final JSONObject extra = extras.getJSONObject(position);
            holder.extra.setText(extra.getString("Extra"));
            holder.precio.setText(formatter.format(extra.getDouble("PRECIO")));
            // An extra without COUNT gets 0 written into its object, so the click handlers can
            // read COUNT back.
            int cantidad = 0;
            if(extra.has("COUNT")){
                cantidad = extra.getInt("COUNT");
            }else {
                extra.put("COUNT", 0);
            }
            holder.cantidad.setText("" + cantidad);
            holder.mas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int count = extra.getInt("COUNT");
                        // Caps each extra at 4. From 1 with PRECIO 500, a tap stores 2 and calls
                        // addExtra(position, 2, 500.0); at 4 the tap does nothing.
                        if (count < 4) {
                            count++;
                            extra.put("COUNT", count);
                            holder.cantidad.setText("" + count);
                            // The count is written to the JSON object and to the label before the
                            // activity is told.
                            context.addExtra(position, count, extra.getDouble("PRECIO"));
                        }
                    }catch(JSONException je){
                        je.printStackTrace();
                    }
                }
            });
            holder.menos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int count = extra.getInt("COUNT");
                        // The floor is 0. The price is sent negated, so from 2 with PRECIO 500 the
                        // call is addExtra(position, 1, -500.0).
                        if (count > 0) {
                            count--;
                            extra.put("COUNT", count);
                            holder.cantidad.setText("" + count);
                            context.addExtra(position, count, -extra.getDouble("PRECIO"));
                        }
                    }catch(JSONException je){
                        je.printStackTrace();
                    }
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return extras.length();
    }

    protected class Holder extends RecyclerView.ViewHolder {
        TextView extra;
        TextView precio;
        TextView cantidad;
        ImageButton mas;
        ImageButton menos;

        public Holder(View itemView) {
            super(itemView);
            extra = itemView.findViewById(R.id.extra_label);
            precio = itemView.findViewById(R.id.precio_label);
            cantidad = itemView.findViewById(R.id.cantidad_label);
            mas = itemView.findViewById(R.id.btn_mas);
            menos = itemView.findViewById(R.id.btn_menos);
        }
    }
}
