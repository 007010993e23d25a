/*
 * Shows the club's contact directory as a fixed list of label and value pairs and acts on a tapped
 * entry. A value containing "@" opens an email chooser, the entry at index 1 opens a WhatsApp
 * conversation and any other entry places a phone call. The adapter and the click handler are
 * built again on every resume.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.alvivo.android.crcc.adapters.DirectoryAdapter;
import com.alvivo.android.crcc.utils.UiUtils;

public class DirectoryActivity extends AppCompatActivity {

    private Activity context;
    private ListView list;
    private DirectoryAdapter adapter;

    /**
     * The order matters: the click handler treats index 1 as the WhatsApp number, so moving
     * entries changes what a tap does.
     */
    Pair<String, String>[] data = new Pair[] {
            new Pair("Contacto","info@club.example"),
            new Pair("Whatsapp","5555-0100"),
            new Pair("General - Lobby","5555-0101"),
            new Pair("Administración","5555-0102"),
            new Pair("Alimentos y Bebidas","5555-0103"),
            new Pair("Alimentos y Bebidas","alimentos@club.example"),
            new Pair("Boliche","5555-0104"),
            new Pair("Caseta","5555-0105"),
            new Pair("Comunicaciones","5555-0106"),
            new Pair("Cuentas por Cobrar","5555-0107"),
            new Pair("Cuentas por cobrar","cobros@club.example"),
            new Pair("Eventos","5555-0108"),
            new Pair("Eventos","ventas@club.example"),
            new Pair("Gimnasio","5555-0109"),
            new Pair("Golf","5555-0110"),
            new Pair("Junta Directiva","5555-0111"),
            new Pair("Lockers Caballeros","5555-0112"),
            new Pair("Lockers Damas","5555-0113"),
            new Pair("Natación","5555-0114"),
            new Pair("Servicio al socio","5555-0115"),
            new Pair("Servicio al Socio","socios@club.example"),
            new Pair("Tenis","5555-0116")
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory);

        var whiteActionBarView = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "DIRECTORIO", this);
        UiUtils.setBackActionBar(whiteActionBarView, this);

        context = this;

        // Para los datos
        list = findViewById(R.id.listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on every return to the screen.
        reload();
    }

    public void reload() {
        adapter = new DirectoryAdapter(DirectoryActivity.this, data);
        list.setAdapter(adapter);

        // Click de la lista
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter , View v, int position, long id) {

                // Checked first, so any value holding "@" opens email whatever its position,
                // including index 1.
                if (data[position].second.contains("@")) {
                    var intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", data[position].second, null));
                    startActivity(Intent.createChooser(intent, "Enviar Correo"));
                } else if (position == 1) {
                    try {
                        var intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(new ComponentName("com.whatsapp","com.whatsapp.Conversation"));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        intent.putExtra("jid", data[position].second + "@s.whatsapp.net");
                        intent.setPackage("com.whatsapp");
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        UiUtils.showErrorAlert(context, "ERROR", "No se pudo conectar con whatsapp.");
                    }
                } else {
                    try {
                        String uri = "tel:" + data[position].second;
                        // ACTION_CALL dials right away and needs the phone call permission;
                        // without it startActivity throws SecurityException, which is reported in
                        // an alert instead of crashing.
                        var intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(uri));
                        context.startActivity(intent); //call activity and make phone call
                    }
                    catch (SecurityException ex) {
                        UiUtils.showErrorAlert(context, "ERROR", "No se pudo realizar la llamada. Revisa los permisos en el Administrador de Aplicaciones.");
                    }
                }
            }
        });
    }
}
