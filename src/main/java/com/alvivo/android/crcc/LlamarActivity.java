/*
 * Loads a directory from the server and shows it as a list. onCreate styles the action bar and
 * requests the data through ServerClient. directorioResponse parses the body as a JSON array,
 * attaches it to a RecyclerView through NumerosAdapter and then hides the progress bar.
 */
package com.alvivo.android.crcc;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.adapters.NumerosAdapter;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;

public class LlamarActivity extends AppCompatActivity {

    RecyclerView numerosList;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_llamar);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            View decorView = window.getDecorView();

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        View actionBarView = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false,"___",this);
        UiUtils.setBackActionBar(actionBarView, this);
        UiUtils.setImageTitle(actionBarView, R.drawable.tittle_llamar);

        progressBar = findViewById(R.id.progressBarLlamar);

        ServerClient.getDirectorio(directorioResponse);
    }


    /**
     * Final field created when the activity is constructed, so it exists before onCreate hands it
     * to the request.
     */
    final AsyncHttpResponseHandler directorioResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

            try {
                // The body must be a top-level JSON array; a parse error is only printed and
                // leaves the progress bar showing with an empty list.
                String responseStr = new String(response, "UTF-8");
                JSONArray numerosArray = new JSONArray(responseStr);

                numerosList = findViewById(R.id.list_llamar);
                LinearLayoutManager llm = new LinearLayoutManager(LlamarActivity.this);
                numerosList.setLayoutManager(llm);
                NumerosAdapter adapter = new NumerosAdapter(numerosArray);
                numerosList.setAdapter(adapter);

                // Hidden only after the adapter is attached, so the bar stays visible until the
                // data is on screen.
                progressBar.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            // The progress bar is not hidden here, so it stays visible behind the alert.
            UiUtils.showErrorAlert(LlamarActivity.this, R.string.ok_label, R.string.server_error_msg);
        }
    };
}
