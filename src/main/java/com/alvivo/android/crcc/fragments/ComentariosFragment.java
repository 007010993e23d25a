/*
 * Shows a comment form whose name and email fields start filled from the stored user preferences,
 * and posts the email, name and comment text to the server when the send button is pressed.
 * onCreateView binds the views and listeners. enviar checks validar, opens a progress dialog and
 * hands the text and preferences to ServerClient.sendComment. The shared sendResponse handler then
 * closes that dialog and reports the outcome, clearing all three fields on success and keeping
 * them on failure.
 */
package com.alvivo.android.crcc.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.alvivo.android.crcc.R;
import com.alvivo.android.crcc.utils.ServerClient;
import com.alvivo.android.crcc.utils.UiUtils;
import com.alvivo.android.crcc.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class ComentariosFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set by the caller, not by this class; onCreateView passes it to UiUtils.setDrawerActionBar
     * along with the bar returned by UiUtils.setActionBar.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;
    public ActionBar actionBar;
    private EditText emailField,nombreField,commentField;
    private Button enviarButton;
    /**
     * Captured in onCreateView before any listener is installed, because the touch listener,
     * enviar and sendResponse all read it later.
     */
    private Activity context;
    /**
     * Created in enviar and dismissed in both sendResponse callbacks, so those callbacks depend on
     * enviar having run first.
     */
    private ProgressDialog progressDialog;

    /**
     * Stores the section number in the argument bundle under ARG_SECTION_NUMBER.
     */
    public static ComentariosFragment newInstance(int sectionNumber) {
        ComentariosFragment fragment = new ComentariosFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comentarios, container, false);
        // Configures the activity's action bar with the title "COMENTARIOS" and links it to the
        // navigation drawer.
        UiUtils.setDrawerActionBar(UiUtils.setActionBar(actionBar,getActivity().getLayoutInflater(),false,"COMENTARIOS", getActivity()),
                mNavigationDrawerFragment);

        context = getActivity();
        emailField = rootView.findViewById(R.id.emailField);
        nombreField = rootView.findViewById(R.id.nombreField);
        commentField = rootView.findViewById(R.id.commentField);
        enviarButton = rootView.findViewById(R.id.enviarButton);

        // Hides the soft keyboard whenever the empty area of the layout is touched.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View view = context.getCurrentFocus();
                // With nothing focused, a new View that is not attached to a window is used, so
                // its window token is null.
                if (view == null) {
                    view = new View(context);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so normal touch handling goes on.
                return false;
            }
        });

        enviarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviar();
            }
        });
        // Prefills name and email from preferences; the comment field starts empty.
        UserPreferences prefs = new UserPreferences(context);
        nombreField.setText(prefs.getName());
        emailField.setText(prefs.getEmail());

        return rootView;
    }

    private void enviar() {
        if (validar()) {
            // The dialog is shown before the request starts, so either callback finds it open.
            progressDialog = UiUtils.showSendingDataDialog(context, R.string.send_login_title, R.string.send_login);
            UserPreferences prefs = new UserPreferences(context);
            ServerClient.sendComment(emailField.getText().toString(),
                                     nombreField.getText().toString(),
                                     commentField.getText().toString(),
                                     prefs,
                                     sendResponse);
        }
    }

    /**
     * One handler instance, created with the fragment, serves every send made from this fragment.
     */
    final AsyncHttpResponseHandler sendResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            progressDialog.dismiss();
            UiUtils.showInfoDialog(context, "EXITO", "El comentario fue enviado con exito.");
            // Clearing happens only on success, so after a failure the user can press send again
            // without retyping.
            nombreField.setText("");
            emailField.setText("");
            commentField.setText("");
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            progressDialog.dismiss();
            UiUtils.showErrorAlert(context, R.string.ok_label, R.string.server_error_msg);
        }
    };

    private boolean validar() {
        // Returns false and shows an alert when the email or the name text is empty; enviar then
        // sends nothing.
        if (emailField.getText().toString().isEmpty() ||
            nombreField.getText().toString().isEmpty()) {
            UiUtils.showErrorAlert(context,"ERROR", "Debes llenar todos los campos para continuar.");
            return false;
        }
        return true;
    }
}
