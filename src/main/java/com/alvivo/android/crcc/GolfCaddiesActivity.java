/*
 * Caddie selection screen for an existing golf reservation: it loads the available caddies into a
 * list and sends the chosen one back to the server. The reservation id, the previous caddie and a
 * group flag arrive as intent extras in onCreate, and both the list request and the booking call
 * reuse them. Each onResume runs RetrieveData in the background, and its result reaches reload,
 * which builds the adapter and hides the progress bar. reservar posts the selection, and
 * reservaResponse closes the screen when the reply contains EXITO.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.CaddiesAdapter;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.DataUtils;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfCaddiesActivity extends AppCompatActivity {

    private ListView list;
    private String localFile ="reservas_golf";
    private int interval = 0;
    /**
     * Caddie records copied from the RESULTADOS array in server order; when the array is empty,
     * the adapter's no-data constructor is used instead.
     */
    private JSONObject[] data;
    private CaddiesAdapter adapter;
    private Activity context;
    private ProgressDialog progressDialog;
    /**
     * The caddie to book; reservar refuses to send while it is null and reads its ID key.
     */
    public JSONObject selected;
	private String reservaId;
	private ProgressBar progressBar;
	/**
	 * The two %s placeholders are filled in order with the user id and reservaId; for example,
	 * user 42 and reservation 7 give user=42&reserva=7.
	 */
	private final String dataUrl = "https://crcc-server.example/getGolfCaddies?user=%s&reserva=%s";

	final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();

			if(ServerClient.validateResponse(context, responseBody)) {

				try {
					String response = new String(responseBody, "UTF-8");
					JSONObject json = new JSONParser(false).getJSONFromString(response);
					// Only a reply with an EXITO key closes the screen; any other valid reply
					// leaves it open with the dialog already dismissed.
					if (json.has("EXITO")) {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
			progressDialog.dismiss();
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);

		}
	};
	private String oldCaddie;
	private boolean grupo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_golf_caddies);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        }

		View customNav = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, "RESERVACIONES GOLF", this);
        UiUtils.setBackActionBar(customNav, this);
        UiUtils.setImageTitle(customNav, R.drawable.tittle_golf);

		this.context  = this;
        list = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);

        reservaId = getIntent().getStringExtra("RESERVA");
		oldCaddie = getIntent().getStringExtra("OLD_CADDIE");
		grupo = getIntent().getBooleanExtra("GRUPO", false);


		TextView label = findViewById(R.id.label1);
		label.setTypeface(AppFonts.getSourceSansRegular(getAssets()));

    }

    /**
     * The list is reloaded on every resume, not only on creation, so returning to this screen
     * requests it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.progressBar.setVisibility(View.VISIBLE);
        new RetrieveData(false).execute("");
    }

    public void reservar(View v)
    {
        if(this.selected == null)
            UiUtils.showErrorAlert(this, "ERROR", "Debes seleccionar un caddie para poder reservar.");
        else {
			progressDialog = UiUtils.showSendingDataDialog(context, R.string.guardando_reserva_title, R.string.guardando_reserva);
			UserPreferences userPreferences = new UserPreferences(this);
			// If the selected record has no ID string, getString throws before any request is
			// sent, so the dialog is dismissed here because no handler will run.
			try {
				ServerClient.golfReservaCaddie(selected.getString("ID"), reservaId, grupo, oldCaddie, userPreferences, reservaResponse);
			} catch (JSONException e) {
				e.printStackTrace();
				progressDialog.dismiss();
			}
		}
    }

    public void reload(JSONObject json)
    {
        try {
            JSONArray result = json.getJSONArray("RESULTADOS");
            // For a result of 3 caddies the array gets length 3 and is filled index by index; a
            // missing RESULTADOS key throws before data is replaced.
            data = new JSONObject[result.length()];
            if (result != null && result.length() > 0) {
                for(int i = 0; i < result.length(); i++)
					data[i] = result.getJSONObject(i);
            }
        } catch (JSONException e) {
                e.printStackTrace();
                // Returning here skips the adapter update, so the list keeps its previous adapter
                // and the progress bar stays visible.
                return;
        }
        adapter = data.length > 0 ? new CaddiesAdapter(this, data) : new CaddiesAdapter(this);
        list.setAdapter(adapter);
        this.progressBar.setVisibility(View.GONE);

    }

    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        boolean isRefresh = false;
        public RetrieveData(boolean refresh) {
            this.isRefresh = refresh;
        }

        @Override
        protected JSONObject doInBackground(String... uri) {
			String url = String.format(dataUrl, new UserPreferences(context).getUserId(), reservaId);
			// The user id, reservaId, localFile and interval are passed to
			// DataUtils.refreshDataIfNeeded, and the JSON it returns is handed to onPostExecute on
			// the main thread.
			return DataUtils.refreshDataIfNeeded(context, url, localFile, interval, true);
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            try {
                // A null result skips reload, so the progress bar shown in onResume stays visible.
                if(json != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            reload(json);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
