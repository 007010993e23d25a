/*
 * Shows product categories from a JSON array as RecyclerView rows, each with a name and an icon
 * loaded through the shared image cache. Tapping a row passes that category's JSON object to the
 * activity's showCategoria.
 */
package com.alvivo.android.crcc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.CountryExpressActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlView;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryCategoriesAdapter extends RecyclerView.Adapter<CountryCategoriesAdapter.Holder> {

    CountryExpressActivity context;
    int layoutResourceId;
    JSONArray data;
    ImageCache imageCache;
    DecimalFormat formatter;

    public CountryCategoriesAdapter(CountryExpressActivity context, JSONArray data, ImageCache imageCache) {
        super();
        this.context = context;
        this.layoutResourceId = R.layout.row_express_categoria;
        this.data = data;
        this.imageCache = imageCache;

        // The US locale fixes the grouping separator to a comma and the decimal separator to a
        // point, whatever the device locale.
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("₡ #,###,###,###.##");
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_express_categoria, parent, false);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final JSONObject json;

        // A bad index or a missing key throws and is only logged, so the row keeps what it showed
        // before, including a click listener left from an earlier entry if the throw comes first.
        try {
            json = data.getJSONObject(position);
            holder.nombre.setText(json.getString("CATEGORIA"));
            UiUtils.loadImageUrl(imageCache, holder.image, json.getString("ICONO"), true, context);
            // The listener captures this position's object, replacing any listener the recycled
            // holder carried.
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.showCategoria(json);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    /**
     * Finds the row's three views once, when RecyclerView creates the holder.
     */
    protected class Holder extends RecyclerView.ViewHolder {
        ViewGroup mainLayout;
        UrlView image;
        TextView nombre;

        public Holder(View view) {
            super(view);
            this.mainLayout = view.findViewById(R.id.main_layout);
            this.image = view.findViewById(R.id.imagen);
            this.nombre = view.findViewById(R.id.categoria_name);
        }
    }
}
