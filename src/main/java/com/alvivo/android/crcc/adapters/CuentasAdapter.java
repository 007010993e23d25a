/*
 * Shows account statements from a flat list in which each element's TIPO decides how it renders.
 * It can be a header with point of sale, client and date, a total, or a product line. A second
 * constructor builds an adapter with no data that renders one placeholder row instead. Every row
 * inflates one layout holding all four sections; getView hides them all, reveals one, and reuses
 * views through a Holder in the tag. getCount returns 1 in the empty case so the placeholder
 * appears.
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

public class CuentasAdapter extends ArrayAdapter<JSONObject> {
	Activity context;
	int layoutResourceId;	
	JSONObject data[] = null;
	DecimalFormat formatter;
	/**
	 * True only after the no-data constructor; getView and getCount then ignore data.
	 */
	boolean isEmpty = false;
	
	public CuentasAdapter(Activity context, JSONObject[] data) {
        super(context, R.layout.row_cuentas, data);
        this.context = context;
        this.layoutResourceId = R.layout.row_cuentas;
        this.data = data;
        
        formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
    	// Amounts keep up to two decimals and drop them when zero: 1500 formats as "₡ 1,500" and
    	// 1234.567 as "₡ 1,234.57".
    	formatter.applyPattern("₡ #,###,###,###.##");
    	formatter.setMaximumFractionDigits(2);
    }
	
	/**
	 * No-data adapter whose single row is the empty-state section.
	 */
	public CuentasAdapter(Activity context) {
        super(context, R.layout.row_cuentas, new JSONObject[0]);
        this.context = context;
        this.layoutResourceId = R.layout.row_cuentas;
        this.data = new JSONObject[0];
        this.isEmpty = true;
        
        formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
    	// Whole amounts only; the placeholder row formats no amount, because getView returns
    	// before any formatting.
    	formatter.applyPattern("₡ #,###,###,###");
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder = null;
        
        // Views and fonts are set up only for a newly inflated row; recycled rows get them back
        // from the tag.
        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new Holder();
            
            holder.emptyLayout = row.findViewById(R.id.cuentas_empty_layout);
            
            holder.totalLayout = row.findViewById(R.id.cuentas_total_layout);
            holder.totalText = row.findViewById(R.id.label1);
            
            holder.rowLayout = row.findViewById(R.id.cuentas_row_layout);
            holder.cantidad = row.findViewById(R.id.label2);
            holder.nombre = row.findViewById(R.id.label5);
            holder.precio = row.findViewById(R.id.label4);
            
            holder.headerLayout = row.findViewById(R.id.cuentas_header_layout);
            holder.local = row.findViewById(R.id.label7);
            holder.cliente = row.findViewById(R.id.label8);
            holder.fecha = row.findViewById(R.id.label9);
            
            TextView productos = row.findViewById(R.id.label0);
            productos.setTypeface(AppFonts.getRalewayBold(context.getAssets()));
            
            holder.nombre.setTypeface(AppFonts.getRaleway(context.getAssets()));
            
            TextView cantidad = row.findViewById(R.id.label3);
            cantidad.setTypeface(AppFonts.getRaleway(context.getAssets()));
            
            holder.local.setTypeface(AppFonts.getSourceSansBold(context.getAssets()));
            holder.cliente.setTypeface(AppFonts.getRaleway(context.getAssets()));
            holder.fecha.setTypeface(AppFonts.getSourceSansRegular(context.getAssets()));
            
            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }
        
        // All four sections start hidden, since a recycled row may have shown any of them.
        holder.emptyLayout.setVisibility(View.GONE);
        holder.totalLayout.setVisibility(View.GONE);
        holder.rowLayout.setVisibility(View.GONE);
        holder.headerLayout.setVisibility(View.GONE);
        
        // Returns before touching data, which is empty here even though position 0 is still
        // requested.
        if (isEmpty)
        {
        	holder.emptyLayout.setVisibility(View.VISIBLE);
        	return row;
        }
        JSONObject layout_item = data[position];
        try {      	
        	// A missing TIPO throws before any section is shown, which leaves the row blank.
        	String tipo = layout_item.getString("TIPO");
        	if ("TOTAL".equals(tipo))
            {
            	holder.totalLayout.setVisibility(View.VISIBLE);
            	holder.totalText.setText(formatter.format(layout_item.getDouble("VALOR")));
            }
            else if ("HEADER".equals(tipo))
            {
            	// Header rows carry POS, CLIENTE and FECHA, which are set as text without
            	// formatting.
            	holder.headerLayout.setVisibility(View.VISIBLE);
            	holder.local.setText(layout_item.getString("POS"));
            	holder.cliente.setText(layout_item.getString("CLIENTE"));
            	holder.fecha.setText(layout_item.getString("FECHA"));
            }
            else
            {
            	// Any other TIPO is a product line with NOMBRE, CANTIDAD and a PRECIO read as a
            	// double.
            	holder.rowLayout.setVisibility(View.VISIBLE);
            	holder.nombre.setText(layout_item.getString("NOMBRE"));

            	holder.cantidad.setText(layout_item.getString("CANTIDAD"));
            	holder.precio.setText(formatter.format(layout_item.getDouble("PRECIO")));
            }
        } catch (JSONException e) {
			// A missing key is only logged; the section already made visible keeps the fields set
			// before the failure.
			e.printStackTrace();
		} 
        return row;
    }

    private class Holder
    {
        RelativeLayout emptyLayout;
    	RelativeLayout totalLayout;
    	TextView totalText;
    	
        RelativeLayout rowLayout;
    	TextView nombre;
        TextView precio;
        TextView cantidad;
        
        RelativeLayout headerLayout;
        TextView local;
        TextView cliente;
        TextView fecha;
    }
	
	@Override
	public int getCount() {
		// One placeholder row when empty, otherwise one row per element.
		return isEmpty ? 1 : data.length;
	}
}
