/*
 * On every resume the screen shows its progress bar and asks ServerClient for the signed-in
 * member's conversations, handing it conversacionesResponse. That handler hides the bar whatever
 * the outcome. It then turns the reply body into a JSON array of objects and installs a new
 * ConversacionesAdapter over them, or shows the server error alert when the request fails or the
 * body does not parse. The row listener, set once in onCreate, reads the tapped object back from
 * that adapter, saves the notification title as the current chat and starts ChatViewActivity with
 * the conversation.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.content.Intent;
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
import org.json.JSONObject;

/**
 * The member's conversations, one row per title. A tap opens the conversation in ChatViewActivity.
 * The list is fetched again on every resume.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Push notifications of a conversation are titled with this prefix and the conversation's
     * title (for example "Chat Golf"). The prefix is what routes a tap on them to this screen.
     */
    public static final String PREFIJO_NOTIFICACION = "Chat ";

    /**
     * These are assigned in onCreate and read by the response handler and the row listener, which
     * only run after onResume has sent a request, so they are set by then.
     */
    Activity context;
    UserPreferences prefs;
    ListView listaChats;
    ProgressBar progressBar;
    View view;

    // resultado de la llamada al servicio de conversaciones del usuario
    final AsyncHttpResponseHandler conversacionesResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            progressBar.setVisibility(View.GONE);
            try {
                // The body is read as UTF-8. An empty array gives an empty list with no alert,
                // while any element that is not an object makes getJSONObject throw and ends in
                // the error alert below.
                String response = new String(bytes, StandardCharsets.UTF_8);
                JSONArray conversaciones = new JSONArray(response);

                ArrayList<JSONObject> data = new ArrayList<JSONObject>();
                for (int j = 0; j < conversaciones.length(); j++) {
                    data.add(conversaciones.getJSONObject(j));
                }

                // A fresh adapter per reply replaces the previous list, so each resume shows only
                // the latest server state.
                listaChats.setAdapter(new ConversacionesAdapter(context, data));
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
        view = UiUtils.setActionBar(this.getSupportActionBar(), getLayoutInflater(), false, "___", this);
        UiUtils.setBackActionBar(view, this);
        UiUtils.setImageTitle(view, R.drawable.tittle_chat);

        context = this;
        prefs = new UserPreferences(this);

        listaChats = findViewById(R.id.listViewChats);
        progressBar = findViewById(R.id.progressBarChats);

        listaChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter's items are the JSONObjects themselves, so the cast returns the
                // conversation behind the row.
                JSONObject conversacion = (JSONObject) parent.getItemAtPosition(position);
                // optString yields an empty string when titulo is absent, so the saved chat
                // becomes just the prefix.
                String titulo = conversacion.optString("titulo");

                // ChatViewActivity cancels the notifications whose title equals the saved chat
                prefs.saveActualChat(PREFIJO_NOTIFICACION + titulo);

                Intent intent = new Intent(context, ChatViewActivity.class);
                intent.putExtra("chatName", titulo);
                // The conversation travels as JSON text because an intent extra cannot carry a
                // JSONObject.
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
     * One row per conversation: its title.
     */
    static class ConversacionesAdapter extends ArrayAdapter<JSONObject> {

        ConversacionesAdapter(Activity context, ArrayList<JSONObject> data) {
            super(context, R.layout.row_chat, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its title text is rewritten.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.row_chat, parent, false);
            }
            TextView titulo = row.findViewById(R.id.textViewTituloChat);
            titulo.setText(getItem(position).optString("titulo"));
            return row;
        }
    }
}
