package com.alvivo.android.crcc;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.alvivo.android.crcc.utils.UserPreferences;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** What the tests share: the stand-in backend, the host's part of the start, waiting, and reading and tapping screens. */
public abstract class AppTestSupport {

    private static boolean pickerStarted;

    /** The signed-in member's preferences. */
    protected UserPreferences prefs;

    /** Every test starts with the app started and Ana (1001) signed in. */
    @Before
    public void setUp() throws Exception {
        startApp();
        prefs = signIn("1001");
    }

    /** Starts the stand-in backend and does the host's part: it creates the app's providers. */
    public static void startApp() throws Exception {
        Backend.start();
        Backend.failing = null;
        // Replies to requests that an earlier test left in flight reach the main looper, which the
        // tests share, late: let them land before this test begins and forget what they started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        while (nextStarted() != null) {
        }
        if (!pickerStarted) {
            Robolectric.setupContentProvider(PicassoProvider.class, "com.alvivo.android.crcc.com.squareup.picasso");
            pickerStarted = true;
        }
    }

    /** Signs the member in as LoginActivity stores a member, from the backend's members. */
    public static UserPreferences signIn(String id) throws Exception {
        JSONObject socio = backendRow("socios", "ID", id);
        UserPreferences prefs = new UserPreferences(app());
        prefs.registerUser(socio.getString("NOMBRE"), socio.getString("CARNET"), socio.getString("EMAIL"));
        prefs.saveUserId(id);
        return prefs;
    }

    /** The backend's first row of table whose field equals value, or null. */
    public static JSONObject backendRow(String table, String field, String value) {
        synchronized (Backend.class) {
            JSONArray rows = Backend.db.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                if (rows.optJSONObject(i).optString(field).equals(value)) {
                    return rows.optJSONObject(i);
                }
            }
            return null;
        }
    }

    /** The app under test. */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until condition holds, for at most 15 s (replies arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Lets delayed work on the main looper (timers) run. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and answers its class name. */
    public static String waitForStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                || (next[0] = nextStarted()) != null);
        return next[0].getComponent().getClassName();
    }

    /** The message of the dialog showing last (appcompat or framework AlertDialog). */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Waits for the server error of a screen's failed load and checks that no loading dialog is left showing. */
    public static void loadFails() throws Exception {
        waitFor(() -> app().getString(R.string.server_error_msg).equals(dialogMessage()));
        assertFalse(loading());
    }

    /** Whether a loading (progress) dialog is showing. */
    public static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Creates, starts and shows an activity of type (intent null: as its launcher starts it). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Presses a button of the dialog showing last (appcompat or framework). */
    public static void clickDialog(int which) {
        clickDialog(ShadowDialog.getLatestDialog(), which);
    }

    /** Presses a button of dialog (appcompat or framework) and lets what it posts run. */
    public static void clickDialog(Dialog dialog, int which) {
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idleFor(10);
    }

    /** The items of a spinner or list, as text. */
    public static List<String> items(AdapterView<?> view) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            items.add(String.valueOf(view.getAdapter().getItem(i)));
        }
        return items;
    }

    /** The text of the TextView id in an activity or under a view. */
    public static String label(Object from, int id) {
        View view = from instanceof Activity ? ((Activity) from).findViewById(id) : ((View) from).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Opens the home's menu and answers its popup. */
    public static View openMenu(HomeActivity home) {
        home.findViewById(R.id.buttonMenu).performClick();
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /**
     * From a new home, opens the menu and taps buttons in turn (a section, then its button); the last is tapped
     * again until the app starts its screen, as a restaurant's button asks while the restaurants load. The home's
     * request for the location permission is passed over. Answers the screen's intent.
     */
    public static Intent fromHomeMenu(int... buttons) throws InterruptedException {
        View menu = openMenu(open(HomeActivity.class, null));
        for (int i = 0; i < buttons.length - 1; i++) {
            menu.findViewById(buttons[i]).performClick();
        }
        Intent[] next = new Intent[1];
        waitFor(() -> {
            menu.findViewById(buttons[buttons.length - 1]).performClick();
            while ((next[0] = nextStarted()) != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction())) {
            }
            return next[0] != null;
        });
        return next[0];
    }
}
