/*
 * Lists cart lines as rows showing name, quantity and line price, followed by one extra row with a
 * total supplied by the caller. getView reuses inflated rows through a Holder kept in the view
 * tag. On every bind it hides both the item and total sections, then reveals the one the position
 * calls for. getCount adds one to the array length to make room for the total row.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.AppFonts;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CtgCartAdapter extends ArrayAdapter<JSONObject> {
	Activity context;
	int layoutResourceId;	
	/**
	 * Cart lines in display order; each needs NOMBRE, CANTIDAD and PRECIO, with CANTIDAD and
	 * PRECIO readable as integers.
	 */
	JSONObject data[] = null;
	/**
	 * Shown as is in the last row; the adapter never adds up the lines itself.
	 */
	Integer total = 0;
	DecimalFormat formatter;
	
	public CtgCartAdapter(Activity context, JSONObject[] data, Integer total) {
        super(context, R.layout.row_ctg_cart, data);
        this.context = context;
        this.layoutResourceId = R.layout.row_ctg_cart;
        this.data = data;
        this.total = total;
        
        formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
    	// Whole colón amounts with commas grouping every three digits, so 1234567 formats as "₡
    	// 1,234,567".
    	formatter.applyPattern("₡ #,###,###,###");
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder = null;
        
        // Only a freshly inflated row looks up its views and sets fonts; a recycled row keeps both
        // and gets its Holder back from the tag.
        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new Holder();
            
            holder.totalLayout = row.findViewById(R.id.cart_total_layout);
            holder.totalText = row.findViewById(R.id.label1);
            
            holder.rowLayout = row.findViewById(R.id.cart_row_layout);
            holder.cantidad = row.findViewById(R.id.label2);
            holder.nombre = row.findViewById(R.id.label5);
            holder.precio = row.findViewById(R.id.label4);
            
            holder.nombre.setTypeface(AppFonts.getRaleway(context.getAssets()));
            
            TextView productos = row.findViewById(R.id.label0);
            productos.setTypeface(AppFonts.getRalewayBold(context.getAssets()));
            
            TextView cantidad = row.findViewById(R.id.label3);
            cantidad.setTypeface(AppFonts.getRaleway(context.getAssets()));
            
            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }
        
        // Both sections are hidden first because a recycled row may have shown either one before.
        holder.totalLayout.setVisibility(View.GONE);
        holder.rowLayout.setVisibility(View.GONE);
        
        // The position one past the last line is the total row that getCount adds.
        if (position == data.length)
        {
        	holder.totalLayout.setVisibility(View.VISIBLE);
        	holder.totalText.setText(formatter.format(this.total));
        	return row;
        }
        
        JSONObject layout_item = data[position];
         
        try {
        	holder.rowLayout.setVisibility(View.VISIBLE);
        	
        	holder.nombre.setText(layout_item.getString("NOMBRE"));

        	holder.cantidad.setText(layout_item.getString("CANTIDAD"));
        	
        	int cantidad = layout_item.getInt("CANTIDAD");
        	int precio = layout_item.getInt("PRECIO");
        	// Line price is quantity times unit price, so 3 and 2500 give "₡ 7,500".
        	holder.precio.setText(formatter.format(cantidad * precio));
        	
        } catch (JSONException e) {
			// A missing or non-numeric key is only logged; the row keeps whatever fields were set
			// before the failure.
			e.printStackTrace();
		} 
        return row;
    }

    private class Holder
    {
    	RelativeLayout totalLayout;
    	TextView totalText;
    	
        RelativeLayout rowLayout;
    	TextView nombre;
        TextView precio;
        TextView cantidad;
    }
	
	@Override
	public int getCount() {
		// One more than the number of lines, for the trailing total row.
		return data.length + 1;
	}
}
