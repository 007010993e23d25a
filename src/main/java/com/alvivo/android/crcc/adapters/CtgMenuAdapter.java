/*
 * Shows an ordering menu in which each element becomes either a section header or an item row with
 * name, price and the quantity held in the host's cart. The host owns the cart: getView reads
 * quantities through getCart. The plus and minus buttons hand the item and its quantity TextView
 * to mas and menos, so the host can change the cart and the shown number. Rows are recycled
 * through a Holder in the view tag, so every bind hides both sections, shows the one that applies
 * and attaches fresh click listeners for the current item.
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
import com.alvivo.android.crcc.ui.AttributedButton;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each element is either a section header, marked by a "HEADER" key, or an orderable item with
 * plus and minus buttons. The quantities come from the cart of the activity or fragment.
 */
public class CtgMenuAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * The screen whose cart the rows show and change (CountryToGoActivity or CountryToGoFragment).
	 */
	public interface Host {
		/**
		 * Maps an item's "ID" string to its ordered quantity; an item with no entry is shown as 0.
		 */
		Map<String, Integer> getCart();
		/**
		 * Receives the item's JSON and the quantity view of the row that showed that item when its
		 * button was tapped, so the host can update the number in place.
		 */
		void mas(JSONObject item, TextView amountTextView);
		void menos(JSONObject item, TextView amountTextView);
	}

	Activity context;
	int layoutResourceId;	
	JSONObject data[] = null;
	ImageCache imageCache;
	Host host;
	DecimalFormat formatter;
	
	public CtgMenuAdapter(Activity context, JSONObject[] data, ImageCache imageCache, Host host) {
        super(context, R.layout.row_ctg_menu, data);
        this.context = context;
        this.layoutResourceId = R.layout.row_ctg_menu;
        this.data = data;
        this.imageCache = imageCache;
        this.host = host;
        
        formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
    	// Whole colón amounts with commas grouping every three digits, so 4500 formats as "₡
    	// 4,500".
    	formatter.applyPattern("₡ #,###,###,###");
    }
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder = null;
        
        // Views and fonts are set up only when a row is first inflated; recycled rows reuse them
        // through the Holder tag.
        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new Holder();
            holder.headerLayout = row.findViewById(R.id.menu_header_layout);
            holder.headerText = row.findViewById(R.id.label0);
            holder.menuLayout = row.findViewById(R.id.menu_row_layout);
            holder.image = row.findViewById(R.id.image);
            holder.nombre = row.findViewById(R.id.label1);
            holder.precio = row.findViewById(R.id.label2);
            holder.cantidad = row.findViewById(R.id.label4);
            holder.menosButton = row.findViewById(R.id.minus_btn);
            holder.masButton = row.findViewById(R.id.plus_btn);
            
            holder.headerText.setTypeface(AppFonts.getRalewayBold(context.getAssets()));
            holder.nombre.setTypeface(AppFonts.getRaleway(context.getAssets()));
            
            TextView cantidad = row.findViewById(R.id.label3);
            cantidad.setTypeface(AppFonts.getRaleway(context.getAssets()));
            
            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }
        
        // A recycled row may have been a header or an item before, so both sections start hidden.
        holder.headerLayout.setVisibility(View.GONE);
        holder.menuLayout.setVisibility(View.GONE);
        
        final JSONObject json = data[position];
         
        try {
        	// Any element with a "HEADER" key is a header row, and only that key's text is read
        	// from it.
        	if(json.has("HEADER"))
        	{
        		holder.headerLayout.setVisibility(View.VISIBLE);
        		holder.headerText.setText(json.getString("HEADER"));
        	}
        	else
        	{
        		holder.menuLayout.setVisibility(View.VISIBLE);
            	holder.nombre.setText(json.getString("NOMBRE"));
            	// PRECIO must be readable as an int.
            	holder.precio.setText(formatter.format(json.getInt("PRECIO")));

            	//Set Cantidad
            	String itemId = json.getString("ID");
            	// The cart is read on every bind, so refreshing the list after the host changes
            	// the cart shows the new counts.
            	Map<String, Integer> cart = host.getCart();
            	if(cart.containsKey(itemId))
            	{
            		holder.cantidad.setText(cart.get(itemId).toString());
            	}
            	else
            	{
            		holder.cantidad.setText("0");
            	}
            	
            	//Set LLamadas
            	final TextView cantidad = holder.cantidad;
            	// Listeners are replaced on every bind because a recycled row would otherwise
            	// still act on the item it showed earlier; the final copies capture this
            	// position's item and view.
            	holder.masButton.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
            			host.mas(json, cantidad);
            		}
            	});

            	holder.menosButton.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
            			host.menos(json, cantidad);
            		}
            	});
        	}
        } catch (Exception e) {
			// Any failure, such as a missing NOMBRE, PRECIO or ID, is only logged and leaves the
			// row partly filled.
			e.printStackTrace();
		} 
        return row;
    }

    private class Holder
    {
        RelativeLayout headerLayout;
    	TextView headerText;

        RelativeLayout menuLayout;
    	UrlImageView image;
        TextView nombre;
        TextView precio;
        TextView cantidad;
        AttributedButton masButton;
        AttributedButton menosButton;
    }
	
	@Override
	public int getCount() {
		return data.length;
	}
}
