package com.alvivo.android.crcc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's conversations. Each row shows the conversation title and how many messages from
 * others are still unread. A tap opens the conversation in ChatViewActivity. The list is fetched
 * again on every resume, so the counts are current after coming back from a conversation.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Push notifications of a conversation are titled with this prefix and the conversation's
     * title (for example "Chat Golf"). The prefix is what routes a tap on them to this screen.
     */
    public static final String PREFIJO_NOTIFICACION = "Chat ";

    Activity context;
    UserPreferences prefs;
    ListView listaChats;
    ProgressBar progressBar;
    TextView textViewSinChats;
    View view;

    // resultado de la llamada al servicio de conversaciones del usuario
    final AsyncHttpResponseHandler conversacionesResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            progressBar.setVisibility(View.GONE);
            try {
                String response = new String(bytes, StandardCharsets.UTF_8);
                JSONArray conversaciones = new JSONArray(response);

                ArrayList<JSONObject> data = new ArrayList<JSONObject>();
                for (int j = 0; j < conversaciones.length(); j++) {
                    data.add(conversaciones.getJSONObject(j));
                }

                listaChats.setAdapter(new ConversacionesAdapter(context, data, prefs.getUserId()));
                textViewSinChats.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            progressBar.setVisibility(View.GONE);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        view = UiUtils.setActionBar(this.getSupportActionBar(), getLayoutInflater(), false, "___", this);
        UiUtils.setBackActionBar(view, this);
        UiUtils.setImageTitle(view, R.drawable.tittle_chat);

        context = this;
        prefs = new UserPreferences(this);

        listaChats = (ListView) findViewById(R.id.listViewChats);
        progressBar = (ProgressBar) findViewById(R.id.progressBarChats);
        textViewSinChats = (TextView) findViewById(R.id.textViewSinChats);

        listaChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                JSONObject conversacion = (JSONObject) parent.getItemAtPosition(position);
                String titulo = conversacion.optString("titulo");

                // ChatViewActivity cancels the notifications whose title equals the saved chat
                prefs.saveActualChat(PREFIJO_NOTIFICACION + titulo);

                Intent intent = new Intent(context, ChatViewActivity.class);
                intent.putExtra("chatName", titulo);
                intent.putExtra("conversacion", conversacion.toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        ServerClient.getConversacionesUser(prefs.getUserId(), conversacionesResponse);
    }

    /**
     * Messages not read yet (leido 0) that were sent by someone other than the member, counted the
     * same way as the badge on the home screen.
     */
    static int contarNoLeidos(JSONObject conversacion, String userId) {
        int noLeidos = 0;
        JSONArray mensajes = conversacion.optJSONArray("mensajes");
        if (mensajes == null) {
            return 0;
        }
        for (int i = 0; i < mensajes.length(); i++) {
            try {
                JSONObject mensaje = mensajes.getJSONObject(i);
                if (mensaje.getInt("leido") == 0 && !mensaje.getString("usuarioId").equals(userId)) {
                    noLeidos++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return noLeidos;
    }

    /**
     * One row per conversation: its title and, when there are any, the number of unread messages.
     */
    static class ConversacionesAdapter extends ArrayAdapter<JSONObject> {
        String userId;

        ConversacionesAdapter(Activity context, ArrayList<JSONObject> data, String userId) {
            super(context, R.layout.row_chat, data);
            this.userId = userId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.row_chat, parent, false);
            }
            TextView titulo = (TextView) row.findViewById(R.id.textViewTituloChat);
            TextView noLeidos = (TextView) row.findViewById(R.id.textViewNoLeidos);

            JSONObject conversacion = getItem(position);
            titulo.setText(conversacion.optString("titulo"));

            int cantidad = contarNoLeidos(conversacion, userId);
            if (cantidad > 0) {
                noLeidos.setText(String.valueOf(cantidad));
                noLeidos.setVisibility(View.VISIBLE);
            } else {
                noLeidos.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
