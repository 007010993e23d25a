/*
 * Loads the golf tournament list from the server when the screen is created and shows it in a
 * ListView. onCreate builds the action bar, opens a loading dialog and starts the request. The
 * response handler closes that dialog, decodes the body as UTF-8, parses it and passes the JSON to
 * reload. reload copies the "torneos" entries into an array and installs a new adapter.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.TorneosGolfAdapter;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolfListaTorneoActivity extends AppCompatActivity {
	/**
	 * Holds the tournament objects in server order and is replaced on each reload.
	 */
	private Activity context;
	private ListView list;
	private TorneosGolfAdapter torneosGolfAdapter;
	private JSONObject[] data;
	private ProgressDialog progressDialog;

	/**
	 * Both callbacks use context and progressDialog, so they rely on onCreate setting those fields
	 * before the request starts. A body that ServerClient.validateResponse rejects is dropped
	 * without reloading.
	 */
	final AsyncHttpResponseHandler torneosResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();

			if (ServerClient.validateResponse(context, responseBody)) {
				try {
					String JSONString = new String(responseBody, "UTF-8");
					JSONParser parser = new JSONParser(false);

					JSONObject json = parser.getJSONFromString(JSONString);
					reload(json);

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			progressDialog.dismiss();
			UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_golf_lista_torneo);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

		ActionBar ab = getSupportActionBar();
		View view = UiUtils.setActionBar(ab, getLayoutInflater(), false, "RESERVACIONES GOLF", this);
		UiUtils.setBackActionBar(view, this);
		UiUtils.setImageTitle(view, R.drawable.tittle_golf);

		list = findViewById(R.id.listGolfTorneos);
		// Assigned before the request starts because the response handler passes context to
		// validateResponse and to the error alert.
		context = this;

		progressDialog = UiUtils.showSendingDataDialog(GolfListaTorneoActivity.this, R.string.cargando, R.string.cargando);

		ServerClient.getTorneosGolf(new UserPreferences(this), torneosResponse);


	}

	public void reload(JSONObject json) {
		try {
			JSONArray canchasJSON = json.getJSONArray("torneos");
			data = new JSONObject[canchasJSON.length()];
			
			for (int i = 0; i < canchasJSON.length(); i++) {
				JSONObject obj = canchasJSON.getJSONObject(i);
				data[i] = obj;
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// An empty "torneos" array picks the adapter constructor that takes no data; any other
		// length passes the filled array.
		if (data.length == 0) {
			torneosGolfAdapter = new TorneosGolfAdapter(this);
		}
		else {
			torneosGolfAdapter = new TorneosGolfAdapter(this, data);
		}
		
		list.setAdapter(torneosGolfAdapter);
	}
}
