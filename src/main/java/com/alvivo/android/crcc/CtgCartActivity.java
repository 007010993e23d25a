/*
 * Shows the cart built by CountryToGoActivity and sends it as an order. onCreate parses the DATA
 * extra into the dish array and total and gives both to CtgCartAdapter. sendOrder checks the phone
 * field, turns each dish into one text line and submits the lines, phone and comment through
 * ServerClient.sendCtgOrder. reservaResponse dismisses the sending dialog and shows the server's
 * success text or an error.
 */
package com.alvivo.android.crcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.adapters.CtgCartAdapter;
import com.alvivo.android.crcc.utils.AppFonts;
import com.alvivo.android.crcc.utils.JSONParser;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CtgCartActivity extends AppCompatActivity {

    Activity context;
    /**
     * Ordered dishes, each carrying CANTIDAD, NOMBRE and PRECIO as put there by
     * CountryToGoActivity.
     */
    JSONObject[] data;
    ProgressDialog sendingDialog;
    EditText telefonoField;
    EditText comentField;


    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ctg_cart);
        ActionBar supportActionBar = getSupportActionBar();

        LayoutInflater inflater = getLayoutInflater();
        View customActionBar = UiUtils.setActionBar(supportActionBar, inflater, false, "COUNTRY TO GO", this);
        UiUtils.setBackActionBar(customActionBar, this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        int total = 0;
        // If ITEMS is absent, the error is only logged, data stays null and total stays 0. If only
        // TOTAL is absent, data is filled and total stays 0.
        JSONObject cart = (new JSONParser()).getJSONFromString(getIntent().getStringExtra("DATA"));
        try {
            JSONArray jsonArray = cart.getJSONArray("ITEMS");
            data = new JSONObject[jsonArray.length()];
            for (int i=0; i < jsonArray.length(); i++) {
                data[i] = jsonArray.getJSONObject(i);
            }
            total = cart.getInt("TOTAL");
        } catch (JSONException je) {
            je.printStackTrace();
        }



        ListView list = findViewById(R.id.listView);
        CtgCartAdapter adapter = new CtgCartAdapter(this, data, total);
        list.setAdapter(adapter);
        ((TextView)findViewById(R.id.label0)).setTypeface(AppFonts.getRalewayBold(getAssets()));
        ((TextView)findViewById(R.id.label1)).setTypeface(AppFonts.getRaleway(getAssets()));
        ((TextView)findViewById(R.id.label2)).setTypeface(AppFonts.getRalewayBold(getAssets()));
        ((TextView)findViewById(R.id.label3)).setTypeface(AppFonts.getRalewayBold(getAssets()));
        telefonoField = findViewById(R.id.telefonoField);
        comentField = findViewById(R.id.commentField);
        context = this;

        RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
        // Tapping the background hides the keyboard. A throwaway View stands in when nothing has
        // focus, and returning false lets the touch carry on to other handlers.
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                View focused = context.getCurrentFocus();
                if (context.getCurrentFocus() == null) {
                    focused = new View(context);
                }
                inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                return false;
            }
        });

    }

    public void sendOrder(View view) {

        // Nothing is sent until the phone check passes.
        if (validar()) {
            JSONObject[] orderItems = data;
            String orderStr = "";
            JSONObject item;
            for (int i = 0; i < orderItems.length; i++) {
                item = orderItems[i];
                try {
                    // The \\n in source yields the two characters backslash and n, not a line
                    // break. For example, 2 of "Sopa" at 1500 gives " - 2 x Sopa - Precio:1500
                    // \n". An item missing a key is logged and left out of the string.
                    orderStr += String.format(" - %s x %s - Precio:%s \\n", item.getString("CANTIDAD"), item.getString("NOMBRE"), item.getString("PRECIO"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Assigned before the request so both handlers can dismiss it.
            sendingDialog = UiUtils.showSendingDataDialog(this, R.string.send_login_title, R.string.send_order);
            UserPreferences pref = new UserPreferences(this);
            ServerClient.sendCtgOrder(orderStr, telefonoField.getText().toString(), comentField.getText().toString(), pref, reservaResponse);
        }
    }

    /**
     * Only presence and length are checked: exactly 8 characters, of any kind, so 7 or 9
     * characters are rejected.
     */
    private boolean validar() {

        if (telefonoField.getText().toString().isEmpty()) {
            UiUtils.showErrorAlert(this,"ERROR","Debes llenar el campo de teléfono para poder verificar la orden.");
            return false;
        }

        if (telefonoField.getText().toString().length() != 8) {
            UiUtils.showErrorAlert(this,"ERROR","El número de teléfono debe ser de 8 dígitos.");
            return false;
        }

        return true;
    }

    final AsyncHttpResponseHandler reservaResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            sendingDialog.dismiss();

            // Only a body that ServerClient.validateResponse accepts is parsed. The EXITO text may
            // carry HTML, so it is converted to plain text before it is shown.
            if (ServerClient.validateResponse(context, responseBody)) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    JSONObject jsonReq = new JSONParser(false).getJSONFromString(response);
                    UiUtils.showInfoDialog(context, "EXITO", Html.fromHtml(jsonReq.getString("EXITO")).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable e) {
            sendingDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

}
