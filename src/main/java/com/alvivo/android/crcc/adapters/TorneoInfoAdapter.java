/*
 * Renders a tournament's detail screen as a list where each JSONObject's "TIPO" picks one of four
 * sections (IMAGEN, FECHA, TEXTO, REGISTRO) inside a single recycled row layout. getView hides
 * every section and then shows only the one that matches the row. A REGISTRO row fills read-only
 * NOMBRE and CARNET fields, builds a category spinner and wires the send button to
 * ServerClient.inscribirTorneo. The click stores a progress dialog in progressDialog, and the
 * shared responseHandler later dismisses it and shows either the server's EXITO text or an error
 * alert. The adapter-wide selected field carries the last spinner choice across rebinds.
 */
package com.alvivo.android.crcc.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Html.fromHtml(String) is deprecated on newer Android versions, and this annotation silences that
 * warning.
 */
@SuppressWarnings("deprecation")
public class TorneoInfoAdapter extends ArrayAdapter<JSONObject> {

	Activity context;
	int layoutResourceId;
	/**
	 * The same array is handed to super, but getCount and getView read it directly.
	 */
	JSONObject data[] = null;
	/**
	 * Holds the last spinner position picked in any REGISTRO row, or -1 until the user picks one.
	 * It lives on the adapter, not on the row, so every rebind of a REGISTRO row restores this one
	 * value.
	 */
	int selected = -1;
	/**
	 * Category names behind the spinner adapter of the REGISTRO row bound last.
	 */
	String[] categorias;
	ImageCache imageCache;
	/**
	 * Assigned by the send button's click and dismissed by responseHandler, so a request must be
	 * sent before the callback can run.
	 */
	ProgressDialog progressDialog;

	public TorneoInfoAdapter(Activity context, JSONObject[] data, ImageCache imageCache) {
		super(context, R.layout.row_torneo_info, data);
		this.context = context;
		this.layoutResourceId = R.layout.row_torneo_info;
		this.data = data;
		this.imageCache = imageCache;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder = null;
		// Inflation and findViewById run only for a fresh view. A recycled view gets its Holder
		// back from its tag.
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
			holder = new Holder();
			holder.imagenLayout = convertView.findViewById(R.id.imagenLayout);
			holder.torneoImg = convertView.findViewById(R.id.imagenTorneo);
			holder.fechaLayout = convertView.findViewById(R.id.fechaLayout);
			holder.fechaLabel = convertView.findViewById(R.id.label1);
			holder.textoLayout = convertView.findViewById(R.id.textoLayout);
			holder.textoLabel = convertView.findViewById(R.id.label2);
			holder.registroLayout = convertView.findViewById(R.id.registroLayout);
			holder.tituloLabel = convertView.findViewById(R.id.label3);
			holder.nombreLabel = convertView.findViewById(R.id.label4);
			holder.nombreField = convertView.findViewById(R.id.nombreField);
			holder.carnetLabel = convertView.findViewById(R.id.label5);
			holder.carnetField = convertView.findViewById(R.id.carnetField);
			holder.categoriaLabel = convertView.findViewById(R.id.label7);
			holder.categoriaField = convertView.findViewById(R.id.categoriaField);
			holder.doblesLayout = convertView.findViewById(R.id.doblesLayout);
			holder.doblesLabel = convertView.findViewById(R.id.label8);
			holder.doblesField = convertView.findViewById(R.id.parejaField);
			holder.mensajeLabel = convertView.findViewById(R.id.label6);
			holder.enviarButton = convertView.findViewById(R.id.inscribirseBtn);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final JSONObject json = data[position];
		// A recycled view may still show the previous row's section, so all four are hidden first.
		// A row with an unknown TIPO stays blank.
		holder.imagenLayout.setVisibility(View.GONE);
		holder.fechaLayout.setVisibility(View.GONE);
		holder.textoLayout.setVisibility(View.GONE);
		holder.registroLayout.setVisibility(View.GONE);

		try {
			// A missing key throws JSONException, which is caught at the end. The row is then
			// returned with whatever was set before the throw.
			String tipo = json.getString("TIPO");

			// TIPO IMAGEN
			if (tipo.equals("IMAGEN")) {
				holder.imagenLayout.setVisibility(View.VISIBLE);
				UiUtils.loadImageUrl(imageCache, holder.torneoImg, json.getString("VALOR"), false, null);
				int width_100 = UiUtils.getScreenWidth(context);
				// The image height keeps a 7:4 ratio using integer division. For example, a 1080
				// px wide screen gives 1080 * 4 / 7 = 617.
				int height_100 = width_100 * 4 / 7;
				UiUtils.setImageHeight100(context, holder.torneoImg, width_100, height_100);
			}

			// TIPO FECHA
			if (tipo.equals("FECHA")) {
				holder.fechaLayout.setVisibility(View.VISIBLE);
				holder.fechaLabel.setText(json.getString("VALOR"));
				holder.fechaLabel.setTypeface(AppFonts.getRalewayLight(this.context.getAssets()));
			}

			// TIPO TEXTO
			if (tipo.equals("TEXTO")) {
				holder.textoLayout.setVisibility(View.VISIBLE);
				holder.textoLabel.setText(json.getString("VALOR"));
				holder.textoLabel.setTypeface(AppFonts.getRaleway(this.context.getAssets()));
			}

			// TIPO REGISTRO
			if (tipo.equals("REGISTRO")) {
				holder.registroLayout.setVisibility(View.VISIBLE);
				
				holder.tituloLabel.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				holder.nombreLabel.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				holder.nombreField.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				holder.carnetLabel.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				holder.carnetField.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				holder.mensajeLabel.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				holder.categoriaLabel.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				holder.doblesLabel.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				holder.doblesField.setTypeface(AppFonts.getRalewayBold(this.context.getAssets()));
				
				holder.nombreField.setText(json.getString("NOMBRE"));
				holder.carnetField.setText(json.getString("CARNET"));
				// Both fields are disabled so the values from the JSON are shown but cannot be
				// edited.
				holder.nombreField.setEnabled(false);
				holder.carnetField.setEnabled(false);
				
				//LISTA CATEGORIAS
				JSONArray categoriasJson = json.getJSONArray("CATEGORIAS");
				// Rebuilt every time a REGISTRO row is bound. The click listener reads its own
				// row's spinner, not this array.
				categorias = new String[categoriasJson.length()];
				for(int i = 0; i < categoriasJson.length() ; i++){
					categorias[i] = categoriasJson.getJSONObject(i).getString("CATEGORIA");
				}
				
				// A new spinner adapter is built on every bind, which puts the spinner back on its
				// first item.
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, categorias);
				
				holder.categoriaField.setAdapter(adapter);
				holder.categoriaField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
						// Writes to the adapter field, so a pick in one REGISTRO row also sets the
						// position restored for the others.
						selected = position;
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
				
				// Reapplies the last pick after the rebind above reset the spinner to its first
				// item.
				if(selected >= 0){
					holder.categoriaField.setSelection(selected);
				}
				
				// getInt throws if DOBLES is not numeric. Only the value 1 shows the partner
				// field.
				boolean dobles = json.getInt("DOBLES") == 1;
				if(dobles){
					holder.doblesLayout.setVisibility(View.VISIBLE);
				} else {
					holder.doblesLayout.setVisibility(View.GONE);
				}
				
				// Registration is blocked when ABIERTO is "0" or INSCRITO is "1". The button is
				// disabled and drawn at 30% opacity, and a disabled button delivers no clicks.
				if(json.getString("ABIERTO").equals("0") || json.getString("INSCRITO").equals("1")){
					holder.enviarButton.setEnabled(false);
					holder.enviarButton.setAlpha(0.3f);
				} else {
					holder.enviarButton.setEnabled(true);
					holder.enviarButton.setAlpha(1f);
					// Final copies let the listener read this row's id and views at click time
					// rather than at bind time.
					final String torneoId = json.getString("ID");
					final Spinner catField = holder.categoriaField;
					final EditText parejaField = holder.doblesField;
					
					holder.enviarButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The user id is read from preferences on each click.
							UserPreferences userPrefs = new UserPreferences(context);
							progressDialog = UiUtils.showSendingDataDialog(context, 
									R.string.send_login_title, R.string.send_inscripcion);
							// The value sent as categoriaId is the CATEGORIA text selected in this
							// row's spinner, not a separate id field.
							String categoriaId = (String) catField.getSelectedItem();
							String pareja = parejaField.getText().toString();
							// The result arrives asynchronously at responseHandler, which every
							// row shares.
							ServerClient.inscribirTorneo(torneoId, userPrefs.getUserId(), categoriaId, pareja, responseHandler);
						}
					});
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Caches this row's views, stored in the view's tag, so rebinding skips the findViewById
	 * lookups.
	 */
	private class Holder {
		RelativeLayout imagenLayout, fechaLayout, textoLayout, registroLayout, doblesLayout;
		TextView fechaLabel, textoLabel, tituloLabel, nombreLabel, carnetLabel, mensajeLabel, categoriaLabel, doblesLabel;
		UrlImageView torneoImg;
		EditText nombreField, carnetField, doblesField;
		Spinner categoriaField;
		Button enviarButton;
	}

	/**
	 * One handler serves every REGISTRO row. It only knows about the dialog last stored in
	 * progressDialog.
	 */
	final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The dialog is dismissed first on both the success and the failure paths.
			progressDialog.dismiss();
			// The body is parsed only when ServerClient.validateResponse accepts it.
			if(ServerClient.validateResponse(context, responseBody)){
				try {
					String responseStr = new String(responseBody, "UTF-8");
					JSONParser jsonParser = new JSONParser(false);
					JSONObject jsonResponse  = jsonParser.getJSONFromString(responseStr);
					
					// EXITO may carry HTML markup. fromHtml renders it and toString keeps only the
					// plain text for the dialog.
					String message = Html.fromHtml(jsonResponse.getString("EXITO")).toString();
					UiUtils.showInfoDialog(context, "EXITO", message);
					
				} catch (Exception e) {
					// Decoding or parsing errors are only printed, so the user sees nothing beyond
					// the dismissed dialog.
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			progressDialog.dismiss();
			UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
		}
	};

}
