/*
 * Persists the user's profile, notification, promo, home background, golf-question and delivery
 * details, plus a shopping cart, in one private SharedPreferences file, each value under a fixed
 * key constant. Every writer opens an editor, puts or removes its keys and calls apply, so the
 * in-memory values change at once and the disk write happens later. The cart is a single JSON
 * object stored as text. Each product object sits under its NEWKEY, or its ID when it has none,
 * and carries a COUNT. Every cart method re-reads and re-parses that text, and every cart write
 * replaces it whole.
 */
package com.alvivo.android.crcc.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance, built from any Context, reads and writes the same named preferences file, so
 * changes made through one are seen by the others in the same process.
 */
public class UserPreferences {

    private static final String PREFERENCE_KEY = "com.alvivo.android.crcc.PREFERENCES_KEY";

    public static final String KEY_NOMBRE = "NOMBRE";
    public static final String KEY_CARNET = "CARNET";
    public static final String KEY_EMAIL = "EMAIL";
    public static final String KEY_COMUNICADO = "COMUNICADO";
    public static final String KEY_COMUNICADO_ID = "COMUNICADO_ID";
    public static final String KEY_ID = "ID";
    public static final String KEY_NOTIF = "NOTIFS";
    public static final String KEY_APP_VERSION = "APP_VERSION";
    public static final String KEY_NOTIF_MSG = "NOTIFS_MSG";
    public static final String KEY_PROMO_DATA = "PROMO_DATA";
    public static final String KEY_FONDO_HOME = "FONDO_HOME";
    public static final String SHOW_REGLAMENTO_GYM = "MOSTRAR_REGLAMENTO";

    public static final String KEY_PREGUNTA_GOLF = "PREGUNTA_GOLF";

    public static final String KEY_CARRITO = "CARRITO";

    public static final String KEY_TELEFONO = "TELEFONO";
    public static final String KEY_DIRECCION = "DIRECCION";
    public static final String KEY_CREDITO = "CREDITO";
    public static final String KEY_MONTO_EXPRESS = "MONTO_EXPRESS";
    public static final String ACTUAL_CHAT = "ACTUAL_CHAT";


    private SharedPreferences prefs;

    public UserPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, including the user ID (so isEmpty becomes true) and the cart.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Only ever sets the flag to true; nothing here sets it back to false except clear.
     */
    public void showReglamentoGym() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_REGLAMENTO_GYM, true);
        editor.apply();
    }

    public boolean getReglamentoGym() {
        return prefs.getBoolean(SHOW_REGLAMENTO_GYM, false);
    }

    /**
     * Only the user ID decides this, so after registerUser alone it stays true until saveUserId
     * runs.
     */
    public boolean isEmpty() {
        return !prefs.contains(KEY_ID);
    }

    public void registerUser(String name, String carnet, String mail) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_NOMBRE, name);
        editor.putString(KEY_CARNET, carnet);
        editor.putString(KEY_EMAIL, mail);
        editor.apply();
    }

    public void saveComunicado(String comunicado, String id) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_COMUNICADO, comunicado);
        editor.putString(KEY_COMUNICADO_ID, id);
        editor.apply();
    }

    public void saveUserId(String userId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ID, userId);
        editor.apply();
    }

    /**
     * The device ID is kept under NOTIFS together with the app version it was saved for;
     * getAppVersion returns 0 before the first call.
     */
    public void saveDeviceId(String deviceId, int appVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_NOTIF, deviceId);
        editor.putInt(KEY_APP_VERSION, appVersion);
        editor.apply();
    }

    public void saveNotifMsg(String msg) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_NOTIF_MSG, msg);
        editor.apply();
    }

    public void deleteNotif() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_NOTIF_MSG);
        editor.apply();
    }

    public void savePromoData(JSONObject promoData) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PROMO_DATA, promoData.toString());
        editor.apply();
    }

    /**
     * Returns null both when nothing was saved and when the stored text fails to parse.
     */
    public JSONObject getPromoData() {
        String promoData = prefs.getString(KEY_PROMO_DATA, null);
        if (promoData == null) {
            return null;
        } else {
            JSONObject data;
            try {
                data = new JSONObject(promoData);
            } catch (JSONException e) {
                e.printStackTrace();
                data = null;
            }
            return data;
        }
    }

    public void saveFondoHome(String imagenBase64) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_FONDO_HOME, imagenBase64);
        editor.apply();
    }

    public void savePregunta(String pregunta) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PREGUNTA_GOLF, pregunta);
        editor.apply();
    }

    /**
     * True when the server's question differs from the saved one. With nothing saved the
     * comparison is against "NADA", so a first call returns true for any other text. The argument
     * must not be null, since equals is called on it.
     */
    public boolean checkPregunta(String preguntaFromServer) {
        return !preguntaFromServer.equals(prefs.getString(KEY_PREGUNTA_GOLF, "NADA"));
    }

    public String getFondoHome() {
        return prefs.getString(KEY_FONDO_HOME, "");
    }

    public String getComunicado() {
        return prefs.getString(KEY_COMUNICADO, "");
    }

    public String getComunicadoId() {
        return prefs.getString(KEY_COMUNICADO_ID, "");
    }

    public String getNotifMsg() {
        return prefs.getString(KEY_NOTIF_MSG, "");
    }

    /**
     * The profile getters return null when unset, unlike most other string getters here, which
     * return an empty string.
     */
    public String getUserId() {
        return prefs.getString(KEY_ID, null);
    }

    public String getName() {
        return prefs.getString(KEY_NOMBRE, null);
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }

    public String getCarnet() {
        return prefs.getString(KEY_CARNET, null);
    }

    public String getDeviceId() {
        return prefs.getString(KEY_NOTIF, "");
    }

    public int getAppVersion() {
        return prefs.getInt(KEY_APP_VERSION, 0);
    }

    public void clearCart() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_CARRITO);
        editor.apply();
    }

    /**
     * Reads, edits and rewrites the whole cart, and puts COUNT, COMENTARIO and NEWKEY into the
     * caller's producto object itself. If the stored text fails to parse, carrito is still the new
     * empty object and that empty cart is written back.
     */
    public int addToCart(JSONObject producto, int quantity, String comentario) {
        String carritoData = prefs.getString(KEY_CARRITO, "");
        JSONObject carrito = new JSONObject();
        try {
            if (!carritoData.isEmpty()) carrito = new JSONObject(carritoData);
            // A quantity of zero or less removes the entry, found as it is stored: under NEWKEY,
            // or the ID when there is none. Either way the quantity passed in is returned
            // unchanged.
            if (quantity > 0) {
                producto.put("COUNT", quantity);
                if (comentario != null) producto.put("COMENTARIO", comentario);
                // Example: {"ID":"17"} with quantity 2 is stored under "17" as
                // {"ID":"17","COUNT":2,"NEWKEY":"17"}. If ID is also absent, get throws, the
                // product is not added and the cart is written back unchanged.
                if (!producto.has("NEWKEY")) producto.put("NEWKEY", producto.get("ID"));
                carrito.put(producto.getString("NEWKEY"), producto);
            } else carrito.remove(producto.optString("NEWKEY", producto.optString("ID")));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CARRITO, carrito.toString());
        editor.apply();
        return quantity;
    }

    /**
     * Stores the product under the caller's key and overwrites any NEWKEY it had, so one product
     * can sit in the cart several times under different keys, for example with different comments.
     * A quantity of zero or less removes that key. On a parse failure the same empty-cart write as
     * in the other overload happens.
     */
    public int addToCart(String key, JSONObject producto, int quantity, String comentario) {
        String carritoData = prefs.getString(KEY_CARRITO, "");
        JSONObject carrito = new JSONObject();
        try {
            if (!carritoData.isEmpty()) carrito = new JSONObject(carritoData);
            if (quantity > 0) {
                producto.put("COUNT", quantity);
                producto.put("NEWKEY", key);
                if (comentario != null) producto.put("COMENTARIO", comentario);
                carrito.put(key, producto);
            } else carrito.remove(key);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CARRITO, carrito.toString());
        editor.apply();
        return quantity;
    }

    /**
     * Goes through getCart, so a cart whose text fails to parse also counts as empty.
     */
    public boolean isCartEmpty() {
        JSONObject[] carrito = getCart();
        return carrito.length <= 0;
    }

    /**
     * With a null product, returns the number of entries; an empty stored string makes the parse
     * throw, so that case yields 0. Otherwise the lookup uses the product's ID, so an entry stored
     * under a different NEWKEY gives 0. Calling getCartCount(null) needs a cast, because the
     * String overload also accepts null.
     */
    public int getCartCount(JSONObject producto) {
        String carritoData = prefs.getString(KEY_CARRITO, "");
        int count = 0;
        try {
            if (producto == null) {
                JSONObject carrito = new JSONObject(carritoData);
                return carrito.length();
            } else {
                if (!carritoData.isEmpty()) {
                    JSONObject carrito = new JSONObject(carritoData);
                    if (carrito.has(producto.getString("ID")))
                        count = carrito.getJSONObject(producto.getString("ID")).getInt("COUNT");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Same lookup as the keyed branch of getCartCount(String), without the null case that returns
     * the entry count.
     */
    public int getCartCountForKey(String key) {
        String carritoData = prefs.getString(KEY_CARRITO, "");
        int count = 0;
        try {
            if (!carritoData.isEmpty()) {
                JSONObject carrito = new JSONObject(carritoData);
                if (carrito.has(key))
                    count = carrito.getJSONObject(key).getInt("COUNT");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Like the JSONObject overload, but looks the entry up by its cart key rather than by the
     * product's ID.
     */
    public int getCartCount(String key) {
        String carritoData = prefs.getString(KEY_CARRITO, "");
        int count = 0;
        try {
            if (key == null) {
                JSONObject carrito = new JSONObject(carritoData);
                return carrito.length();
            } else {
                if (!carritoData.isEmpty()) {
                    JSONObject carrito = new JSONObject(carritoData);
                    if (carrito.has(key))
                        count = carrito.getJSONObject(key).getInt("COUNT");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Sums COUNT times PRECIO_FINAL over every entry, skipping entries that lack either field.
     * Example: 2 × 3.5 plus 1 × 10.0 gives 17.0.
     */
    public double getCartTotal() {
        JSONObject[] carrito = getCart();
        double total = 0;
        if (carrito.length > 0) {
            for (int i = 0; i < carrito.length; i++) {
                try {
                    int cuenta = carrito[i].getInt("COUNT");
                    double precio = carrito[i].getDouble("PRECIO_FINAL");
                    total += cuenta * precio;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return total;
    }

    /**
     * Returns an empty array when nothing is stored, when the text fails to parse, or when any
     * entry is not a JSON object, because cart is only replaced after the loop finishes.
     */
    public JSONObject[] getCart() {
        String carritoData = prefs.getString(KEY_CARRITO, "");
        JSONObject[] cart = new JSONObject[0];
        try {
            if (!carritoData.isEmpty()) {
                JSONObject carrito = new JSONObject(carritoData);
                Iterator<String> iterator = carrito.keys();
                List<JSONObject> tempList = new ArrayList<>();
                while (iterator.hasNext()) {
                    tempList.add(carrito.getJSONObject(iterator.next()));
                }
                cart = tempList.toArray(new JSONObject[tempList.size()]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cart;
    }

    /**
     * Matches on the ID field, not on the cart key, and returns the first match, skipping entries
     * without an ID. Returns null when none match.
     */
    public JSONObject getCartProduct(String id) {
        JSONObject[] cart = getCart();
        for (int i = 0; i < cart.length; i++) {
            try {
                if (cart[i].getString("ID").equals(id)) return cart[i];
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void saveTelefono(String telefono) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TELEFONO, telefono);
        editor.apply();
    }

    public String getTelefono() {
        return prefs.getString(KEY_TELEFONO, "");
    }

    public void saveDreccion(String direccion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DIRECCION, direccion);
        editor.apply();
    }

    public String getDireccion() {
        return prefs.getString(KEY_DIRECCION, "");
    }

    /**
     * Credit and express amount are kept as the caller's strings, not numbers; their getters
     * return an empty string when unset.
     */
    public void saveCredito(String credito) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CREDITO, credito);
        editor.apply();
    }

    public void saveMontoExpress(String monto) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_MONTO_EXPRESS, monto);
        editor.apply();
    }

    /**
     * Stores whatever string the caller passes as the current chat; getActualChat returns an empty
     * string when unset.
     */
    public void saveActualChat(String chatDate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ACTUAL_CHAT, chatDate);
        editor.apply();
    }

    public String getActualChat() {
        return prefs.getString(ACTUAL_CHAT, "");
    }

    public String getCredito() {
        return prefs.getString(KEY_CREDITO, "");
    }

    public String getMontoExpres() {
        return prefs.getString(KEY_MONTO_EXPRESS, "");
    }
}
