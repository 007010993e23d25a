/*
 * Shows the express menu through an ArrayAdapter over JSON objects. An object with a HEADER key
 * renders as a section title, and any other object renders as a product with name, PRECIO and
 * image. Rows are recycled through a holder kept on the row tag. Tapping a product starts
 * ExpressProductoActivity with that product's JSON string under PRODUCT_INFO, the same extra the
 * cart adapter sends.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.CountryExpressActivity;
import com.alvivo.android.crcc.ExpressProductoActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class ExpressMenuAdapter extends ArrayAdapter<JSONObject>{

    /**
     * Used to inflate rows, load images and start the product screen.
     */
    Activity context;
    int layoutResourceId;
    JSONObject[] data;
    ImageCache imageCache;
    Activity activity;
    DecimalFormat formatter;

    public ExpressMenuAdapter(Activity context, JSONObject[] data, ImageCache imageCache, CountryExpressActivity activity) {
        super(context, R.layout.row_express_menu, data);
        this.context = context;
        this.layoutResourceId = R.layout.row_express_menu;
        this.data = data;
        this.imageCache = imageCache;
        this.activity = activity;

        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("₡ #,###,###,###.##");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View row = convertView;
        Holder holder = null;

        if(row == null){
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();
            holder.headerLayout = row.findViewById(R.id.menu_header_layout);
            holder.headerText = row.findViewById(R.id.label0);
            holder.menuLayout = row.findViewById(R.id.menu_row_layout);
            holder.image = row.findViewById(R.id.image);
            holder.nombre = row.findViewById(R.id.label1);
            holder.precio = row.findViewById(R.id.label2);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // Both sections are hidden before binding, so a recycled row cannot show a title and a
        // product at once.
        holder.headerLayout.setVisibility(View.GONE);
        holder.menuLayout.setVisibility(View.GONE);

        final JSONObject json = data[position];

        try{
            if(json.has("HEADER")){
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.headerText.setText(json.getString("HEADER"));
            }else{
                holder.menuLayout.setVisibility(View.VISIBLE);
                holder.nombre.setText(json.getString("NOMBRE"));
                // Menu rows show PRECIO; for example, 4200 appears as "₡ 4,200".
                holder.precio.setText(formatter.format(json.getDouble("PRECIO")));

                UiUtils.loadImageUrl(imageCache, holder.image, json.getString("IMAGEN"), true, context);

                // A new listener replaces the recycled row's listener on each product bind, so a
                // click opens the json of this position.
                holder.menuLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ExpressProductoActivity.class);
                        i.putExtra("PRODUCT_INFO", json.toString());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                });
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
     * Holds one row's views between getView calls through the row tag.
     */
    private class Holder {
        RelativeLayout headerLayout;
        TextView headerText;
        RelativeLayout menuLayout;
        UrlImageView image;
        TextView nombre;
        TextView precio;
    }

}
