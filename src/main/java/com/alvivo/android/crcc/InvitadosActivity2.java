/*
 * Lists the member's invitations, fetched from the server for their stored carnet, and shows a
 * loading dialog until the response arrives. invitadosResponse turns the body into an array of
 * JSON objects and hands it to InvitadosAdapter2 on a vertical RecyclerView. Creating a new
 * invitation opens CrearInvitacionActivity for a result. When that activity reports success, this
 * screen finishes and restarts with its own intent, which repeats the fetch in onCreate.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.adapters.InvitadosAdapter2;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class InvitadosActivity2 extends AppCompatActivity {

    private static final int REQUEST_CODE = 1;

    private RecyclerView list;
    private InvitadosAdapter2 adapter;
    private JSONObject[] invitados;
    private ProgressDialog progress;
    private Activity context;
    private UserPreferences pref;

    public ImageView logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invitados2);

        // Sets the light-status-bar flag on the decor view, which asks for dark status bar icons,
        // on Lollipop and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            View decorView = window.getDecorView();

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        View actionBarView = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(),false,"___",this);
        UiUtils.setBackActionBar(actionBarView, this);
        UiUtils.setImageTitle(actionBarView, R.drawable.tittle_misreservas);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;
        logo = findViewById(R.id.logo);

        list = findViewById(R.id.lista);
        pref = new UserPreferences(context);

        // Shown before the request starts; both the success and the failure callbacks dismiss it.
        progress = UiUtils.showSendingDataDialog(context,"","Cargando");

        ServerClient.getInvitados(pref.getCarnet(), invitadosResponse);
    }


    /**
     * Created when the activity is constructed, before onCreate runs, so it already exists when
     * onCreate passes it to ServerClient.
     */
    AsyncHttpResponseHandler invitadosResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] response) {
            progress.dismiss();

            try {
                String responseStr = new String(response, "UTF-8");
                // The body is first decoded as HTML, turning entities such as &quot; into plain
                // characters. It is then parsed as a JSON object whose RESULTADO array holds one
                // object per invitation.
                responseStr = Html.fromHtml(responseStr).toString();
                JSONObject responseJSON = new JSONObject(responseStr);

                JSONArray resultado = responseJSON.getJSONArray("RESULTADO");

                invitados = new JSONObject[resultado.length()];

                for (int j = 0; j < resultado.length(); j++) {
                    invitados[j] = resultado.getJSONObject(j);
                }
                adapter = new InvitadosAdapter2(invitados, context);
                list.setAdapter(adapter);

                // Layout Manager
                LinearLayoutManager llm = new LinearLayoutManager(context);
                llm.setOrientation(LinearLayoutManager.VERTICAL);
                list.setLayoutManager(llm);


            } catch (Exception e) {
                // Any decoding or parsing error is only printed, which leaves the list without an
                // adapter or layout manager.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            progress.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    public void nuevaInvitacion(View v) {
        Intent newInvitadoIntent = new Intent(context, CrearInvitacionActivity.class);
        // Started from this activity so the result comes back to onActivityResult tagged with
        // REQUEST_CODE.
        context.startActivityForResult(newInvitadoIntent, REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                // Restarting with the same intent reloads the list instead of updating the adapter
                // in place; any other result code leaves the screen unchanged.
                finish();
                startActivity(getIntent());
            }
        }

    }
}
