/*
 * Shows one chat conversation and lets the user send text messages to it. When the launching
 * intent carries a conversation JSON, the list is built from its messages and runnableCode starts
 * polling the server every 2000 ms. Otherwise the first tap on send creates the chat, and
 * crearChatResponse then sets up the list, starts the same polling and sends the typed text as the
 * first message. procesandoEnvio is shared by the send button and the response handlers so that
 * one send runs at a time. onPause and onDestroy remove the pending tick and onResume posts it
 * again.
 */
package com.alvivo.android.crcc;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.adapters.ChatViewAdapter;
import com.alvivo.android.crcc.adapters.Mensaje;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends AppCompatActivity {
    EditText newMessageTextEdit;
    ChatViewAdapter adapter;
    Button buttonEnviar;
    Handler handler;
    JSONObject data;
    JSONArray mensajes;
    JSONArray temp;
    /**
     * Holds the last raw poll response. Responses are compared as text, so the list is rebuilt
     * only when the server's JSON string changes.
     */
    String currentData;
    int conversacionId;
    /**
     * Set to true on a send tap and cleared by whichever response handler finishes that request.
     */
    boolean procesandoEnvio;
    RecyclerView mensajesView;
    View view;
    UserPreferences prefs;
    /**
     * Stays true only when the intent carried a conversation; onCreate overwrites the default from
     * the intent.
     */
    Boolean conversacionCreada = true;
    // variables de header
    String chatName;

    TextView textViewChatName;
    // ProgressBar de envio
    ProgressBar progressBar;
    /**
     * The ranges cover UTF-16 surrogate characters, so any character outside the Basic
     * Multilingual Plane matches, not only emoji.
     */
    Pattern EMOJI_PATTERN = Pattern.compile("[\\uD83C-\\uDBFF\\uDC00-\\uDFFF]+");


    // ejecuta el runnable para actualizar los mensajes
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // The next tick is scheduled right after the request is issued, so polls go out every
            // 2000 ms whether or not the previous response has arrived.
            ServerClient.getMensajesConversacion(String.valueOf(conversacionId),mensajesResponse);
            handler.postDelayed(this, 2000);
        }
    };

    // resultado de la llamada al servicio de actualizar los mensajes
    final AsyncHttpResponseHandler mensajesResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            try {
                String response = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    response = new String(bytes,  "UTF-8");
                }

                // Parsing before the comparison means a response that is not a JSON array goes to
                // the catch below and is never stored in currentData.
                JSONArray auxData = new JSONArray(response);
                System.out.println(response);
                System.out.println(currentData);
                // Example: if two polls return the same text, the second does nothing, so no
                // notification is cancelled and no sound plays.
                if(!response.equals(currentData)) {
                    adapter.setData(convertJSONToArrayList(auxData));
                    adapter.notifyDataSetChanged();

                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // getActiveNotifications needs API 23, hence the version check. Each
                        // notification titled with the chat name from prefs is cancelled, and a
                        // sound plays once per cancelled notification.
                        for (StatusBarNotification notiInstance: manager.getActiveNotifications()) {
                            if(prefs.getActualChat().equals(notiInstance.getNotification().extras.getString(Notification.EXTRA_TITLE))) {
                                manager.cancel(notiInstance.getId());
                                MediaPlayer mp = MediaPlayer.create(ChatViewActivity.this, R.raw.efecto_sonido);
                                mp.start();
                            }
                        }
                    }

                    // Stored only after the adapter is updated, so the next identical response is
                    // skipped.
                    currentData = response;
                }
            } catch (Exception e) {
                // Any decoding, parsing or notification error ends up here and is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

        }
    };

    // respuesta de enviar un mensaje
    // usando este para enviar el primer mensaje con la conversacion nueva
    final AsyncHttpResponseHandler enviarMensajeResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            procesandoEnvio = false;
            // Clearing the field runs afterTextChanged, which disables the send button until new
            // text is typed.
            newMessageTextEdit.setText("");
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            procesandoEnvio = false;
            // The typed text is kept on failure, so the same message can be sent again.
            UiUtils.showErrorAlert(ChatViewActivity.this, R.string.ok_label, R.string.error_new_msg);
            progressBar.setVisibility(View.GONE);
        }
    };

    // se llama cuando se actualiza el mensaje como leido
    final AsyncHttpResponseHandler updateMensajeResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {

        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

        }
    };

    /**
     * Runs only for the first send of a new chat. It reads the new conversation id, builds an
     * empty reversed list, starts polling and then sends the text still in the field as the first
     * message.
     */
    final AsyncHttpResponseHandler crearChatResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            procesandoEnvio = false;

            try {
                String responseChat = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    responseChat = new String(bytes, StandardCharsets.UTF_8);
                }

                JSONObject conversacion = new JSONObject(responseChat);
                conversacionId = conversacion.getInt("id");

                // Same list setup as in onCreate, done here because no adapter existed while the
                // chat was new.
                LinearLayoutManager llm = new LinearLayoutManager(ChatViewActivity.this);
                llm.setReverseLayout(true);
                mensajesView.setLayoutManager(llm);

                adapter = new ChatViewAdapter(new ArrayList<Mensaje>(), new UserPreferences(ChatViewActivity.this).getUserId(), ChatViewActivity.this, updateMensajeResponse, view);
                mensajesView.setAdapter(adapter);

                handler.post(runnableCode);

                // Set before the message is sent so that later taps send messages instead of
                // creating another chat.
                conversacionCreada = true;

                // enviando el primer mensaje con el id de la conversacion para que vaya de una vez con el mensaje nuevo
                ServerClient.createNewMessage(new UserPreferences(ChatViewActivity.this).getUserId(), String.valueOf(conversacionId), newMessageTextEdit.getText().toString(), enviarMensajeResponse);
            } catch (Exception e) {
                // If parsing fails before conversacionCreada is set, the flag stays false and the
                // next tap tries to create the chat again.
                progressBar.setVisibility(View.GONE);
                UiUtils.showErrorAlert(ChatViewActivity.this, R.string.ok_label, R.string.error_new_chat);
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            // Clearing the flag lets the user retry creating the chat.
            procesandoEnvio = false;
            progressBar.setVisibility(View.GONE);
            UiUtils.showErrorAlert(ChatViewActivity.this, R.string.ok_label, R.string.error_new_chat);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        procesandoEnvio = false;
        prefs = new UserPreferences(this);
        // The returned action bar view is also passed to each ChatViewAdapter.
        view = UiUtils.setActionBar(this.getSupportActionBar(),getLayoutInflater(), false,"___", this);
        UiUtils.setBackActionBar(view, this);
        UiUtils.setImageTitle(view, R.drawable.tittle_chat);
        handler = new Handler();
        Intent intent = getIntent();
        chatName = intent.getStringExtra("chatName");
        textViewChatName = findViewById(R.id.textViewChatName);
        textViewChatName.setText(chatName);

        // obteniendo ProgressBar de envio
        progressBar = findViewById(R.id.progressBarEnvio);

        //settear currentData por defecto
        currentData = "";

        // obteniendo el edittext
        newMessageTextEdit = findViewById(R.id.newMessageTextEdit);

        // obteniendo el RecyclerView de mensajes
        mensajesView = findViewById(R.id.list_mensajes_2);

        // obteniendo el boton para enviar mensaje
        buttonEnviar = findViewById(R.id.buttonEnviar);

        try {

            String conversacion = intent.getStringExtra("conversacion");

            // A string of two characters or fewer, such as "{}" or "[]", counts as no conversation
            // yet, and the chat is created on the first send.
            if(conversacion.length() > 2) {
                conversacionCreada = true;
                this.data = new JSONObject(conversacion);
                this.conversacionId = data.getInt("id");
                this.mensajes = data.getJSONArray("mensajes");

                // creo el layout para el RecyclerView
                LinearLayoutManager llm = new LinearLayoutManager(this);
                llm.setReverseLayout(true);
                mensajesView.setLayoutManager(llm);

                //creo el adapter pasando id del user y lista de mensajes
                adapter = new ChatViewAdapter(convertJSONToArrayList(mensajes), prefs.getUserId(), ChatViewActivity.this, updateMensajeResponse, view);

                // With a maximum of zero for view type 0, no scrapped rows of that type are kept
                // in the pool, so each such row is inflated again.
                mensajesView.getRecycledViewPool().setMaxRecycledViews(0, 0);
                mensajesView.setAdapter(adapter);

                // Polling starts only when a conversation id exists; for a new chat it starts in
                // crearChatResponse.
                handler.post(runnableCode);
            } else {
                conversacionCreada = false;
            }
        } catch (JSONException e) {
            UiUtils.showErrorAlert(ChatViewActivity.this, "Ok", "No se ha podido cargar la información");
            throw new RuntimeException(e);
        }

        buttonEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while a create or send request is pending.
                if(!procesandoEnvio) {
                    procesandoEnvio = true;

                    if(!conversacionCreada) {
                        // creo el chat
                        ServerClient.createNewChat(new UserPreferences(ChatViewActivity.this).getUserId(), chatName, crearChatResponse);
                    } else {
                        // creo el mensaje
                        ServerClient.createNewMessage(new UserPreferences(ChatViewActivity.this).getUserId(), String.valueOf(conversacionId), newMessageTextEdit.getText().toString(), enviarMensajeResponse);
                    }

                    // escondiendo el teclado al darle clic al boton de enviar
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(),0);
                    // With a reversed layout, position 0 is drawn at the bottom of the list.
                    mensajesView.smoothScrollToPosition(0);

                    // mostrando ProgressBar de envio
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        newMessageTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Example: "" or "\n\n" disables the button, but " " enables it because spaces are
                // not matched.
                if (text.matches("\\n+") || text.isEmpty()) {
                    buttonEnviar.setEnabled(false);
                    buttonEnviar.setAlpha(0.5f);
                } else {
                    buttonEnviar.setEnabled(true);
                    buttonEnviar.setAlpha(1f);
                }

                if (containsEmoji(text)) {
                    String textWithoutEmojis = removeEmojis(text);
                    // setText runs this watcher again, but the cleaned text has no match, so the
                    // second pass leaves the text as it is. The cursor is then moved to the end.
                    newMessageTextEdit.setText(textWithoutEmojis);
                    newMessageTextEdit.setSelection(textWithoutEmojis.length());
                }
            }
        });
    }

    private boolean containsEmoji(String text) {
        return EMOJI_PATTERN.matcher(text).find();
    }

    private String removeEmojis(String text) {
        // replaceAll compiles the pattern's source again instead of reusing EMOJI_PATTERN.
        return text.replaceAll(EMOJI_PATTERN.pattern(), "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // para de actualizar la informacion
        handler.removeCallbacks(runnableCode);
    }

    @Override
    protected void onPause() {
        // Polling stops while the screen is hidden, and onResume starts it again.
        super.onPause();
        // para de actualizar la informacion
        handler.removeCallbacks(runnableCode);
    }

    /**
     * Starts polling again when the screen comes back, once there is a conversation. A tick still
     * pending is removed first, so only one chain runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (conversacionCreada) {
            handler.removeCallbacks(runnableCode);
            handler.post(runnableCode);
        }
    }

    /**
     * Each element must have all seven keys with the types read below. A missing key or a wrong
     * type throws for the whole array, so no partial list is returned. An empty array gives an
     * empty list.
     */
    public ArrayList<Mensaje> convertJSONToArrayList(JSONArray jsonArray) {
        ArrayList<Mensaje> mensajes = new ArrayList<Mensaje>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonMessage = jsonArray.getJSONObject(i);

                String usuarioId = jsonMessage.getString("usuarioId");
                String mensaje = jsonMessage.getString("mensaje");
                String fechaEnvio = jsonMessage.getString("fechaEnvio");
                int leido = jsonMessage.getInt("leido");
                String id = jsonMessage.getString("id");
                String fileURL = jsonMessage.getString("fileURL");
                int imagen = jsonMessage.getInt("imagen");

                mensajes.add(new Mensaje(mensaje, usuarioId, fechaEnvio, leido, id, fileURL, imagen));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        return mensajes;
    }
}
