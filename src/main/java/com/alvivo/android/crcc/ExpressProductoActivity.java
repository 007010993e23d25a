/*
 * Shows one product, received as JSON in the "PRODUCT_INFO" intent extra, and lets the user pick a
 * quantity, an option, extras and a comment before putting it in the cart kept by UserPreferences.
 * onCreate parses the JSON, fills the views, builds the option and extra lists and computes a unit
 * price. addExtra and setOpcion are public entry points that write changes back into the same
 * JSON, and addExtra and the quantity spinner both refresh the displayed total. agregarAlCarrito
 * checks the option, builds a cart key with creaKey, and after a confirmation dialog stores
 * productData with the quantity and comment, then closes the screen. productData is the shared
 * state: it is mutated in place and is the object finally stored.
 */
package com.alvivo.android.crcc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.adapters.ExpressExtrasProductoAdapter;
import com.alvivo.android.crcc.adapters.ExpressOpcionesProductoAdapter;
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

public class ExpressProductoActivity extends AppCompatActivity {

    /**
     * Holds this activity so it can be used as the Context inside the anonymous dialog and spinner
     * listeners.
     */
    private ExpressProductoActivity context;
    private UserPreferences prefs;
    private DecimalFormat formatter;
    /**
     * Parsed product JSON; addExtra, setOpcion and agregarAlCarrito write keys into it in place,
     * and the same object is what goes into the cart.
     */
    private JSONObject productData;
    private JSONArray extras;
    private JSONArray opciones;

    private ImageCache imageCache;
    private UrlImageView image;
    private TextView nombre, descripcion, precio;
    private Spinner cantidades;
    private EditText comentarios;

    private ExpressExtrasProductoAdapter adapterExtras;
    private ExpressOpcionesProductoAdapter adapterOpciones;

    private RecyclerView listaExtras, listaOpciones;

    private LinearLayout descripcionLayout, opcionesLayout, extrasLayout;

    /**
     * precioFinal is the unit price including extras, never multiplied by quantity; the displayed
     * total is always precioFinal times productCount.
     */
    private double precioProd, precioFinal;

    private boolean isEdit, reqSeleccion;
    /**
     * Quantity picked in the spinner; only onCreate and the spinner listener change it.
     */
    private int productCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_producto);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false,
                "COUNTRY EXPRESS", this), this);
        // Keeps the soft keyboard closed when the screen opens, even though it contains the
        // comment EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;
        prefs = new UserPreferences(context);
        imageCache = new ImageCache(context);

        image = findViewById(R.id.image);
        nombre = findViewById(R.id.nombre);
        descripcion = findViewById(R.id.descripcion);
        precio = findViewById(R.id.precio);
        cantidades = findViewById(R.id.cantidad);
        comentarios = findViewById(R.id.comentarios);

        descripcionLayout = findViewById(R.id.descripcion_layout);
        opcionesLayout = findViewById(R.id.opciones_layout);
        extrasLayout = findViewById(R.id.extras_layout);


        listaOpciones = findViewById(R.id.lista_opciones);
        listaExtras = findViewById(R.id.lista_extras);

        // The cast is needed to call applyPattern; the US locale fixes ',' as grouping and '.' as
        // decimal separator whatever the device locale, so 3500.5 shows as "₡ 3,500.5".
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern("₡ #,###,###,###.##");

        Intent intent = getIntent();
        String jsonString = intent.getStringExtra("PRODUCT_INFO");

        // A missing PRECIO, IMAGEN or NOMBRE key ends setup in the catch, leaving later views as
        // laid out and the price text unset.
        try {
            productData = new JSONObject(jsonString);
            precioProd = productData.getDouble("PRECIO");
            UiUtils.loadImageUrl(imageCache, image, productData.getString("IMAGEN"), true, context);
            nombre.setText(productData.getString("NOMBRE"));

            // A missing key and an empty string both hide the description block.
            if (productData.has("DESCRIPCION") && !productData.getString("DESCRIPCION").equals("")) {
                descripcionLayout.setVisibility(View.VISIBLE);
                descripcion.setText(productData.getString("DESCRIPCION"));
            } else {
                descripcionLayout.setVisibility(View.GONE);
            }

            // getString on an array returns its JSON text, so this only rules out a missing key or
            // an empty string; an empty array still passes, and setOciones then builds no adapter.
            if (productData.has("OPCIONES") && !productData.getString("OPCIONES").equals("")) {
                opcionesLayout.setVisibility(View.VISIBLE);
                opciones = productData.getJSONArray("OPCIONES");
                setOciones();

                // When the JSON already carries OPCION, the list starts with that selection and
                // the adapter is marked disabled.
                if (productData.has("OPCION")) {
                    adapterOpciones.seleccion = productData.getString("OPCION");
                    adapterOpciones.disabled = true;
                }

            } else {
                opcionesLayout.setVisibility(View.GONE);
            }

            if (productData.has("EXTRAS") && !productData.getString("EXTRAS").equals("")) {
                extrasLayout.setVisibility(View.VISIBLE);
                extras = productData.getJSONArray("EXTRAS");
                setExtras();

                // Extras that already carry COUNT add PRECIO times COUNT to the unit price, e.g.
                // an extra at 500 with COUNT 2 adds 1000; extras without COUNT add nothing.
                for (int e = 0; e < extras.length(); e++) {
                    JSONObject extra = extras.getJSONObject(e);
                    if (extra.has("COUNT")) {
                        precioFinal += (extra.getDouble("PRECIO")*extra.getInt("COUNT"));
                    }
                }

            } else {
                extrasLayout.setVisibility(View.GONE);
            }

            // Always starts at one, whatever the JSON holds, matching the first spinner entry.
            productCount = 1;
            fillCantidadesStartingWith(productCount);
            // From here precioFinal is the unit price: the base price plus the extras already
            // counted (a cart item's), and addExtra changes it as extras are picked.
            precioFinal += productData.getDouble("PRECIO");
            precio.setText(formatter.format(precioFinal * productCount));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the new count for the extra at position and adds pr to the unit price as given, so
     * pr must be the price change (negative to lower it), not the extra's total; e.g. precioFinal
     * 3500, pr 500 and productCount 2 show "₡ 8,000".
     */
    public void addExtra(int position, int count, double pr) {

        try {
            extras.getJSONObject(position).put("COUNT", count);
            // extras was taken from productData with getJSONArray, so this put stores the same
            // array again; the COUNT change is already visible through productData.
            productData.put("EXTRAS", extras);
            precioFinal += pr;
            precio.setText(formatter.format(productCount * precioFinal));
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Stores the chosen option text under OPCION; creaKey takes the selection from
     * adapterOpciones, not from this key.
     */
    public void setOpcion(String txt) {
        try {
            productData.put("OPCION", txt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the quantity spinner with the numbers start through 20 as strings; with start 1 that
     * is 20 entries and position p means quantity p+1.
     */
    private void fillCantidadesStartingWith(int start) {
        List<String> list = new ArrayList<>();
        for (int i = start; i<=20; i++) {
            list.add("" + i);
        }
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_cantidades, list);

        cantidades.setAdapter(dataAdapter);
        cantidades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label text is parsed back, so the quantity matches what is shown, and the
                // total is recomputed from the unit price each time.
                productCount = Integer.parseInt(dataAdapter.getItem(position));
                precio.setText(formatter.format(precioFinal * productCount));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setOciones() {
        // Builds the list only for a non-empty array; otherwise adapterOpciones stays null.
        if (opciones != null && opciones.length() > 0) {
            adapterOpciones = new ExpressOpcionesProductoAdapter(opciones, ExpressProductoActivity.this);
            listaOpciones.setAdapter(adapterOpciones);
            LinearLayoutManager layoutManager = new LinearLayoutManager(ExpressProductoActivity.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            listaOpciones.setLayoutManager(layoutManager);
        }
    }

    private void setExtras() {
        // Builds the list only for a non-empty array; otherwise adapterExtras stays null.
        if (extras != null && extras.length() > 0) {
            adapterExtras = new ExpressExtrasProductoAdapter(extras, ExpressProductoActivity.this);
            listaExtras.setAdapter(adapterExtras);
            LinearLayoutManager layoutManager = new LinearLayoutManager(ExpressProductoActivity.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            listaExtras.setLayoutManager(layoutManager);
        }
    }




    /**
     * Each path that writes the cart first asks for confirmation, passing no listener for the
     * negative choice, and closes the screen once the success dialog is acknowledged.
     */
    public void agregarAlCarrito(View v) {

        // When options are shown, a non-empty selection is required before anything is written.
        if (opciones != null && opciones.length() > 0) {
            if (adapterOpciones.seleccion == null || adapterOpciones.seleccion.isEmpty()) {
                UiUtils.showErrorAlert(context, "Alerta", "Debe seleccionar una opción para este producto.");
                listaOpciones.requestFocus();
                return;
            }
        }

        final int cantidad = productCount;

        // Quantity zero means removal: after confirmation the product is written with count 0 and
        // an empty comment.
        if (cantidad == 0) {
            UiUtils.showAceptanceAlert(context, "ELIMINAR DEL CARRITO", "¿Seguro que desea eliminar el producto del carrito?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.addToCart(productData, 0, "");
                    UiUtils.showAceptanceAlert(context, "ELIMINAR DEL CARRITO", "El producto se ha eliminado del carrito", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }, null);
        } else {
            try {
                // PRECIO_FINAL is the unit price, not multiplied by quantity; both keys are set
                // before any dialog, so they stay on productData even if the user cancels, and the
                // next tap overwrites them.
                productData.put("PRECIO_FINAL", precioFinal);
                productData.put("NEWKEY", creaKey());
                // The comment is read once here, so the dialog listeners store the text present at
                // the tap.
                final String comenatrio = comentarios.getText().toString();

                // A positive count for the full key merges quantities: e.g. 2 already stored plus
                // 3 chosen stores 5.
                int prodCount = prefs.getCartCountForKey(creaKey());
                if (prodCount > 0) {
                    final int nuevaCant = cantidad + prodCount;
                    UiUtils.showAceptanceAlert(context, "AGREGAR AL CARRITO", "Este producto ya se encuentra en el carrito, ¿Desea agregar nueva cantidad del producto a la orden?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.addToCart(productData, nuevaCant, comenatrio);
                            UiUtils.showAceptanceAlert(context, null, "El producto se ha agregado al carrito", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        }
                    }, null);

                } else {

                    // Without options the product is stored through the overload that takes no
                    // explicit key.
                    if (opciones == null || opciones.length() == 0) {
                        UiUtils.showAceptanceAlert(context, "AGREGAR AL CARRITO",
                                "¿Seguro que desea agregar el producto al carrito?", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        prefs.addToCart(productData, cantidad, comenatrio);
                                        UiUtils.showAceptanceAlert(context, null, "El producto se ha agregado al carrito", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                    }
                                }, null);

                    } else {
                        // With options the key is passed explicitly, and its count is checked
                        // again with getCartCount before storing.
                        final String finalNewKey = creaKey();
                        prodCount = prefs.getCartCount(finalNewKey);
                        if (prodCount > 0) {
                            final int nuevaCant = cantidad + prodCount;
                            UiUtils.showAceptanceAlert(context, "AGREGAR AL CARRITO", "Este producto ya se encuentra en el carrito con la misma opción seleccionada, ¿Desea agregar nueva cantidad del producto a la orden?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.addToCart(finalNewKey, productData, nuevaCant, comenatrio);
                                    UiUtils.showAceptanceAlert(context, null, "El producto se ha agregado al carrito", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                }
                            }, null);

                        } else {
                            UiUtils.showAceptanceAlert(context, "AGREGAR AL CARRITO",
                                    "¿Seguro que desea agregar el producto al carrito?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            prefs.addToCart(finalNewKey, productData, cantidad, comenatrio);
                                            UiUtils.showAceptanceAlert(context, null, "El producto se ha agregado al carrito", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                        }
                                    }, null);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    // Cart key built from the product id, selected option, chosen extras and comment
    private String creaKey() throws JSONException {
        // Segments are joined with '-' and always start with ID, e.g. ID 15, option Grande, extra
        // Queso with COUNT 2 and comment "sin sal" give "15-Grande-2Queso-sin sal".
        String newKey = productData.getString("ID");

        if (opciones != null && opciones.length() > 0) {
            // adapterOpciones is non-null here because setOciones builds it whenever opciones is
            // non-empty.
            newKey += "-" + adapterOpciones.seleccion;
        }

        if (extras != null && extras.length() > 0) {
            for (int i = 0; i < extras.length(); i++) {
                JSONObject extra = extras.getJSONObject(i);
                // getInt throws JSONException for an extra without COUNT, which sends
                // agregarAlCarrito to its catch with no dialog shown; extras with COUNT 0 leave
                // the key unchanged.
                if (extra.getInt("COUNT") > 0) {
                    newKey += "-" + extra.getInt("COUNT") + extra.getString("Extra");
                }
            }
        }

        // A different comment gives a different key, so the lookups in agregarAlCarrito find no
        // match for the same product with another comment.
        if (!comentarios.getText().toString().isEmpty()) {
            newKey += "-" + comentarios.getText().toString();
        }

        return newKey;
    }


}
