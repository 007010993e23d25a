/*
 * Shows the details of one tournament, passed as a JSON string in the DATA extra. NOMBRE titles
 * the action bar, and the other fields become an ordered list of typed entries: image, dates,
 * description paragraphs, registration data and status notices. TorneoInfoAdapter renders these in
 * a ListView, and each entry is a JSONObject whose TIPO names its kind.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.TorneoInfoAdapter;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TorneoInfoActivity extends AppCompatActivity {
    private Activity context;
    private JSONObject[] data;
    private TorneoInfoAdapter adapter;
    private ListView list;
    private ImageCache imageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torneo_info);

        // Get received data
        Intent received = getIntent();
        JSONObject dataJSON = new JSONParser().getJSONFromString(received.getStringExtra("DATA"));

        try {
            // Set custom action bar
            View actionBar = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, dataJSON.getString("NOMBRE"), this);
            UiUtils.setBackActionBar(actionBar, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // References
        context = this;
        imageCache = new ImageCache(this);
        list = findViewById(R.id.listView);

        // Parse data
        List<JSONObject> infoList = new ArrayList<>();

        try {
            // Temporary JSONObject
            JSONObject entry = new JSONObject();

            // Entry 0: image
            entry.put("TIPO", "IMAGEN");
            entry.put("VALOR", dataJSON.getString("IMAGEN"));
            infoList.add(entry);

            // Entry 1: fecha
            entry = new JSONObject();
            entry.put("TIPO", "FECHA");
            // UiUtils.getFecha combines the start and end values into the single text shown for
            // the dates.
            entry.put("VALOR", UiUtils.getFecha(dataJSON.getString("INICIO"), dataJSON.getString("FINAL")));
            infoList.add(entry);

            // Entry 2: descrip
            String[] textos = dataJSON.getString("DESC").split("<br>");
            for (String texto: textos) {
                if (!texto.isEmpty()) {
                    entry = new JSONObject();
                    entry.put("TIPO", "TEXTO");
                    entry.put("VALOR", Html.fromHtml(texto).toString());
                    infoList.add(entry);
                }
            }

            // Entry 3: registration
            UserPreferences preferences = new UserPreferences(this);
            entry = new JSONObject();
            entry.put("TIPO", "REGISTRO");
            entry.put("ID", dataJSON.getString("ID"));
            entry.put("NOMBRE", preferences.getName());
            entry.put("CARNET", preferences.getCarnet());
            entry.put("CATEGORIAS", dataJSON.getJSONArray("CATEGORIAS"));
            entry.put("DOBLES", dataJSON.getInt("DOBLE"));
            entry.put("ABIERTO", dataJSON.getString("ABIERTO"));
            entry.put("INSCRITO", dataJSON.getString("INSCRITO"));
            infoList.add(entry);
            // Both notices follow the registration entry and can appear together.
            if (dataJSON.getString("INSCRITO").equals("1")) {
                entry = new JSONObject();
                entry.put("TIPO", "TEXTO");
                entry.put("VALOR", "Ya estas inscrito en este torneo");
                infoList.add(entry);
            }
            if (dataJSON.getString("ABIERTO").equals("0")) {
                entry = new JSONObject();
                entry.put("TIPO", "TEXTO");
                entry.put("VALOR", "Las inscripciones se encuentran cerradas.");
                infoList.add(entry);
            }
        } catch (Exception e) {
            // A missing field or a failed put stops the building here; the entries added before it
            // are still shown.
            e.printStackTrace();
        }

        // Store data
        data = new JSONObject[infoList.size()];
        int index = 0;
        for(JSONObject item: infoList) {
            data[index] = item;
            index++;
        }

        // Load data to list
        adapter = new TorneoInfoAdapter(this, data, imageCache);
        list.setAdapter(adapter);
    }
}
