/*
 * Lets the user redeem a promotion code. The title, background image and color, and two texts with
 * their fonts and colors all come from the promo JSON stored in UserPreferences. enviar checks
 * that the code field is not empty, shows a sending dialog, and posts the code with the user id
 * through ServerClient.savePromoCode. saveResponse dismisses that dialog, and on an accepted
 * response it shows the RESULT message as plain text and clears the field. Touching the content
 * area hides the keyboard.
 */
package com.alvivo.android.crcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.ImageCache;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoActivity  extends AppCompatActivity {
	Activity context;
	ProgressDialog progressDialog;
	UserPreferences prefs;
	EditText codigoField;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo);

		// Keeps the keyboard closed when the screen opens, even though codigoField can take focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		context = this;

		prefs = new UserPreferences(this);
		JSONObject promoData = prefs.getPromoData();
		// Falls back to an empty action-bar title when TITULO is missing.
		String nombre = "";
		try {
			nombre = promoData.getString("TITULO");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		View actionBarView = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, nombre, this);
		UiUtils.setBackActionBar(actionBarView, this);

		codigoField = findViewById(R.id.codigoField);
		View contentLayout = findViewById(R.id.contenLayout);
		TextView labelTexto1 = findViewById(R.id.label1);
		TextView labelTexto2 = findViewById(R.id.label2);
		UrlImageView imagen = findViewById(R.id.fondo);
		codigoField.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
		ImageCache imageCache = new ImageCache(this);
		try {
			String url = promoData.getString("FONDO");
			UiUtils.loadImageUrl(imageCache, imagen, url, false, null);
			// COLOR_FONDO and TEXTO_COLOR must be strings Color.parseColor understands, such as
			// "#1A2B3C".
			contentLayout.setBackgroundColor(Color.parseColor(promoData.getString("COLOR_FONDO")));
			UiUtils.setImageHeight100(this, imagen, 1, 1);
			labelTexto1.setTypeface(AppFonts.getSourceSansBold(getAssets()));
			labelTexto1.setText(promoData.getString("TEXTO_TOP"));
			labelTexto2.setTypeface(AppFonts.getSourceSansRegular(getAssets()));
			labelTexto2.setText(promoData.getString("TEXTO"));
			labelTexto2.setTextColor(Color.parseColor(promoData.getString("TEXTO_COLOR")));
		} catch (JSONException e) {
			// A missing key stops setup at that point, so labels after it keep their layout
			// defaults.
			e.printStackTrace();
		}

		if (contentLayout != null) {
			contentLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					View view = getCurrentFocus();
					if (getCurrentFocus() == null) {
						// With nothing focused, a new View gives the hide call a view to read a
						// window token from.
						view = new View(context);
					}
					inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
					// Returning false leaves the touch unconsumed, so other handling of the event
					// still runs.
					return false;
				}
			});
		}

	}

	public void enviar(View v) {
		if (validate()) {
			// Kept in a field so saveResponse can dismiss it on both success and failure.
			progressDialog = UiUtils.showSendingDataDialog(context, R.string.enviando_promo_title, R.string.enviando_promo_mensaje);
			UserPreferences prefs = new UserPreferences(this);
			ServerClient.savePromoCode(this.codigoField.getText().toString(), prefs.getUserId(), saveResponse);
		}
	}

	final AsyncHttpResponseHandler saveResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			progressDialog.dismiss();
			// validateResponse decides whether the body counts as success; when it returns false
			// nothing more happens here.
			boolean result = ServerClient.validateResponse(context, responseBody);
			if (result) {
				try {
					String content = new String(responseBody, "UTF-8");
					JSONParser parser = new JSONParser(false);
					JSONObject obj = parser.getJSONFromString(content);
					// RESULT may hold HTML, and Html.fromHtml(...).toString() strips the markup,
					// so "<b>Listo</b>" shows as "Listo".
					UiUtils.showInfoDialog(context, "EXITO", Html.fromHtml(obj.getString("RESULT")).toString());
					// The field is cleared only after an accepted redemption, so a rejected code
					// stays in place for editing.
					codigoField.setText("");
				} catch (Exception e) {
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


	private boolean validate() {
		// Only emptiness is checked, so input made only of spaces passes.
		if (codigoField.getText().length() == 0) {
			UiUtils.showErrorAlert(this, "ERROR", "Debes ingresar el código de la promoción en el campo de texto.");
			return false;
		}
		return true;
	}
}
