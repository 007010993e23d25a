/*
 * Binds cart lines, held as an array of JSON objects, into RecyclerView rows that are either a
 * section title (any object with a HEADER key) or a product line. A product row shows name and
 * option, price, an extras summary, the image and a quantity spinner of 1 to 20. Each product row
 * gets three actions: a spinner change sends the new quantity to UserPreferences and then calls
 * the activity's reloadTotal; the delete button asks for confirmation, writes a quantity of 0 and
 * then calls the activity's reload; tapping the row opens the product screen with the line's JSON.
 * The adapter only reads its array and never replaces or edits it.
 */
package com.alvivo.android.crcc.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.ExpressCartActivity;
import com.alvivo.android.crcc.ExpressProductoActivity;
import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressCartAdapter extends RecyclerView.Adapter<ExpressCartAdapter.Holder> {

    /**
     * Cart store shared by the spinner handler and the delete handler; both write through it.
     */
    UserPreferences prefs;
    ExpressCartActivity context;
    /**
     * One entry per row, in display order, with titles and products as separate entries;
     * getItemCount returns its length.
     */
    JSONObject[] data;
    int layoutResourceId = R.layout.row_express_cart;
    ImageCache imageCache;
    DecimalFormat formatter;

    public ExpressCartAdapter(JSONObject[] data, ImageCache imageCache, ExpressCartActivity context){
        this.data = data;
        this.imageCache = imageCache;
        this.context = context;

        // Prices print with a ₡ prefix, US grouping and at most two decimals: 1500.5 gives "₡
        // 1,500.5" and 2000 gives "₡ 2,000".
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("₡ #,###,###,###.##");

        prefs = new UserPreferences(this.context);
    }

    /**
     * Fills the spinner with the strings from count up to "20". With count 1, as bound here,
     * position p stands for quantity p + 1, which is the mapping spinnerSelection relies on. A new
     * adapter is set on every bind, so setSelection has to run after this call, on the fresh
     * adapter.
     */
    private void fillCantidadesStartingWith(int count, Spinner cantidades, JSONObject json){
        List<String> list = new ArrayList<>();
        for(int i = count; i <= 20; i++){
            list.add("" + i);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this.context, R.layout.spinner_item_cantidades, list);
        cantidades.setAdapter(arrayAdapter);
    }

    @NonNull
    @Override
    public ExpressCartAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses one layout; whether a row is a title or a product is decided at bind time
        // by toggling visibility, so viewType is not used.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_express_cart, parent, false);

        return new ExpressCartAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ExpressCartAdapter.Holder holder, int position) {
        final JSONObject json = data[position];

        // A missing key or a type mismatch below jumps to the catch at the end. The catch prints
        // the error, and the row keeps whatever was set before the line that failed.
        try{
            // A HEADER key alone marks a section title; the product views are hidden, not cleared.
            if(json.has("HEADER")){
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.menuLayout.setVisibility(View.GONE);
                holder.headerText.setText(json.getString("HEADER"));
            }else{
                holder.menuLayout.setVisibility(View.VISIBLE);
                holder.headerLayout.setVisibility(View.GONE);
                String nombre = json.getString("NOMBRE");
                // The option goes in parentheses: NOMBRE "Café" with OPCION "Grande" shows "Café
                // (Grande)".
                if(json.has("OPCION"))
                    nombre += " (" + json.getString("OPCION") + ")";
                holder.nombre.setText(nombre);
                // The cart row shows the PRECIO_FINAL field.
                holder.precio.setText(formatter.format(json.getDouble("PRECIO_FINAL")));

                // A recycled row may still show, or hide, another item's extras.
                holder.extras.setText("");
                holder.extras.setVisibility(View.VISIBLE);
                // Only extras whose COUNT is above 0 are listed, under one "Extras:" heading, each
                // as "Nx name". For example, counts 2 and 0 for Queso and Salsa give "Extras:\n2x
                // Queso". When every count is 0 the text view is hidden.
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

                UiUtils.loadImageUrl(imageCache, holder.image, json.getString("IMAGEN"), true, context);

                fillCantidadesStartingWith(1, holder.cantidades, json);
                // A quantity of 3 selects position 2. The listener is attached after this call,
                // and any reported selection that matches the stored quantity is dropped by
                // spinnerSelection.
                final int cantidad = json.getInt("COUNT");
                holder.cantidades.setSelection(cantidad-1, false);

                holder.cantidades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // spinnerSelection writes each change into json's COUNT, so the
                        // quantity compared against is the current one, not the one at bind time.
                        spinnerSelection(json.optInt("COUNT", cantidad), position, json);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                holder.eliminar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.showAceptanceAlert(context, "ELIMINAR DEL CARRITO",
                                "¿Está seguro que desea eliminar el producto del carrito?",
                                "Eliminar",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A line with an option is written under a composite key:
                                        // NEWKEY when present, otherwise ID, a dash and the
                                        // option. For example, ID 12 with OPCION Grande gives
                                        // "12-Grande". If reading those fields throws, newKey
                                        // stays null and is still passed on.
                                        if(json.has("OPCION")){
                                            String newKey = null;
                                            try {
                                                if (json.has("NEWKEY"))
                                                    newKey = json.getString("NEWKEY");
                                                else
                                                    newKey = json.getString("ID") + "-" + json.getString("OPCION");
                                            } catch (JSONException je) {
                                                je.printStackTrace();
                                            }
                                            prefs.addToCart(newKey, json, 0, null);
                                        }else
                                            prefs.addToCart(json, 0, null);
                                        // Deletion calls the activity's full reload, while a
                                        // spinner change only calls reloadTotal.
                                        context.reload();
                                    }
                                },
                                "Cancelar",
                                null
                                );
                    }
                });

                holder.menuLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The product screen receives the whole line as a JSON string under
                        // PRODUCT_INFO, including its current COUNT and EXTRAS; NEW_TASK is added
                        // to the intent.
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
    }

    /**
     * Turns a spinner position into a quantity and writes it to the cart only when it differs from
     * the row's current quantity.
     */
    private void spinnerSelection(int oldCount, int newPosition, JSONObject json){
        // Spinner positions start at a quantity of 1
        int newCount = newPosition + 1;

        // This guard covers selections that match the current quantity, such as the spinner
        // reporting its initial selection, so they never write to the cart.
        if(oldCount == newCount)
            return;

        // Unlike the delete handler, no key argument is given here, whether or not the line has
        // OPCION.
        prefs.addToCart(json, newCount, null);

        // Only the total is refreshed; this row keeps its spinner state and is not rebound.
        context.reloadTotal();
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    /**
     * Caches the row's views. Both layouts start hidden, and onBindViewHolder shows one of them.
     */
    protected class Holder extends RecyclerView.ViewHolder {

        RelativeLayout headerLayout;
        TextView headerText;
        RelativeLayout menuLayout;
        UrlImageView image;
        TextView nombre;
        TextView precio;
        TextView extras;
        ImageButton eliminar;
        Spinner cantidades;

        public Holder(View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(R.id.menu_header_layout);
            headerText = itemView.findViewById(R.id.label0);
            menuLayout = itemView.findViewById(R.id.menu_row_layout);
            image = itemView.findViewById(R.id.image);
            nombre = itemView.findViewById(R.id.label1);
            precio = itemView.findViewById(R.id.label3);
            extras = itemView.findViewById(R.id.label2);
            eliminar = itemView.findViewById(R.id.btn_eliminar);
            cantidades = itemView.findViewById(R.id.cantidad);
            headerLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
        }
    }
}
