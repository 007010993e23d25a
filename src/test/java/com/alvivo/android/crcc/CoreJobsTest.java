/*
 * Robolectric tests that drive the club app's start, login, home, menu and information screens
 * from their entry points and check the results against the data in Backend.db. Tests open
 * activities or fragments through helpers inherited from AppTestSupport and act on their views.
 * They then poll with waitFor, because backend replies arrive asynchronously, and read started
 * intents, shown dialogs, posted notifications and saved prefs. Backend.db is shared by all tests,
 * so a test that changes it either restores the old value in a finally block or adds rows of its
 * own, and naming an endpoint in Backend.failing makes that load fail. The private helpers at the
 * end read stored tokens and preferences under the Backend.class lock, find rows, host fragments
 * and decode barcodes.
 */
package com.alvivo.android.crcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvivo.android.crcc.fragments.ComentariosFragment;
import com.alvivo.android.crcc.fragments.PromosFragment;
import com.alvivo.android.crcc.fragments.SettingsFragment;
import com.alvivo.android.crcc.services.MyFirebaseMessagingService;
import com.alvivo.android.crcc.ui.UrlImageView;
import com.alvivo.android.crcc.utils.ImageCache;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Start, account, home and information jobs, each from its start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest extends AppTestSupport {

    // Job 1: start.

    @Test
    public void startWithNoUserOpensLogin() throws Exception {
        // Clearing prefs removes the signed-in member, so the splash is expected to hand over to
        // the login screen; idleFor(1500) lets the splash's timed step run before the started
        // activity is read.
        prefs.clear();
        SplashActivity splash = open(SplashActivity.class, null);
        idleFor(1500);
        assertEquals(LoginActivity.class.getName(), waitForStarted(splash));
    }

    /**
     * Unlike the test above, prefs are left as the test support sets them up, with a member
     * present. The splash must then create a device token, record app version 1 with it, post it,
     * and open home; the posted token is looked up under user 1001.
     */
    @Test
    public void startWithAUserStoresTheTokenPostsItAndOpensHome() throws Exception {
        SplashActivity splash = open(SplashActivity.class, null);
        idleFor(1500);
        assertEquals(HomeActivity.class.getName(), waitForStarted(splash));
        String token = prefs.getDeviceId();
        assertFalse(token.isEmpty());
        assertEquals(1, prefs.getAppVersion());
        // The post reaches the backend asynchronously, so the test polls storedToken rather than
        // reading it once.
        waitFor(() -> token.equals(storedToken("1001")));
    }

    @Test
    public void startKeepsThisVersionsTokenAndReplacesAnOlderOne() throws Exception {
        // Saved with version 1, the same as the app version asserted above, so the splash must
        // reuse this token and post it unchanged.
        prefs.saveDeviceId("token-guardado", 1);
        open(SplashActivity.class, null);
        idleFor(1500);
        waitFor(() -> "token-guardado".equals(storedToken("1001")));
        assertEquals("token-guardado", prefs.getDeviceId());

        // Saved with version 0, older than the app's 1, so the splash must drop it, generate a new
        // token, store it with version 1 and post that one; e.g. prefs hold ("token-viejo", 0)
        // before and (new token, 1) after.
        prefs.saveDeviceId("token-viejo", 0);
        open(SplashActivity.class, null);
        idleFor(1500);
        String token = prefs.getDeviceId();
        assertNotEquals("token-viejo", token);
        assertEquals(1, prefs.getAppVersion());
        waitFor(() -> token.equals(storedToken("1001")));
    }

    // Jobs 2 and 3: log in, request an account.

    @Test
    public void loginWithAnEmptyFieldShowsItsAlertAndSendsNothing() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        login.login(null);
        assertEquals("Debes llenar todos los campos para continuar.", dialogMessage());
        // Exactly one dialog is expected here: the missing-fields alert.
        assertTrue(ShadowDialog.getShownDialogs().size() == 1);
    }

    @Test
    public void loginWithTheRightPairStoresTheMemberNotifiesAndOpensHome() throws Exception {
        // Prefs are cleared so every member value asserted below must come from the login reply,
        // not earlier state; these credentials belong to member 1002, not the default 1001.
        prefs.clear();
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.emailField)).setText("luis.solis@correo.example");
        ((EditText) login.findViewById(R.id.carnetField)).setText("3307");
        login.login(null);
        assertEquals(HomeActivity.class.getName(), waitForStarted(login));
        assertEquals("1002", prefs.getUserId());
        assertEquals("Luis Solís Rojas", prefs.getName());
        assertEquals("3307", prefs.getCarnet());
        assertEquals("luis.solis@correo.example", prefs.getEmail());
        // The welcome notification carries the member's name as its text, and its tap target, read
        // from the intent saved behind its PendingIntent, is the home screen.
        Notification welcome = notification();
        assertEquals("Bienvenido", welcome.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Luis Solís Rojas", welcome.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(welcome.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithAWrongCarnetShowsTheBackendsErrorAndStaysSignedOut() throws Exception {
        prefs.clear();
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.emailField)).setText("ana.mora@correo.example");
        ((EditText) login.findViewById(R.id.carnetField)).setText("0000");
        login.login(null);
        waitFor(() -> "El correo o el carnet no son correctos.".equals(dialogMessage()));
        // A rejected login leaves prefs empty and starts no activity, so the member stays signed
        // out.
        assertTrue(prefs.isEmpty());
        assertNull(nextStarted());
    }

    @Test
    public void requestAnAccountOpensTheClubsPage() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        login.openWebsite(null);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page is handed to an ACTION_VIEW intent, so it opens outside the app rather than in
        // an in-app web view.
        assertEquals("http://www.club.example/socios/solicitar-cuenta", page.getDataString());
    }

    // Jobs 4-6: home.

    @Test
    public void homeShowsTheMemberPhotoComunicadoOncePerIdBackgroundAndSurvey() throws Exception {
        // Location permission is granted before the home is built, so its setup runs with location
        // access.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is kept, not just the activity, so the test can later pause and resume
        // the same home to replay its loading on resume.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals("Ana Mora Vargas", label(home, R.id.textView_nombre));
        ImageView photo = home.findViewById(R.id.imageView2);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

        // Expected values come from the comunicado and promoCount objects in Backend.db, so the
        // test follows whatever the seed data holds.
        JSONObject comunicado = Backend.db.getJSONObject("comunicado");
        // Waiting until prefs hold the comunicado ID shows it was displayed and recorded; the
        // latest dialog's web view must then have loaded the comunicado URL.
        waitFor(() -> comunicado.optString("ID").equals(prefs.getComunicadoId()));
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView);
        assertEquals(comunicado.getString("URL"), shadowOf(page).getLastLoadedUrl());

        JSONObject promo = Backend.db.getJSONObject("promoCount");
        // FONDO_ALTERNO from promoCount becomes the home background: it is saved to prefs and set
        // as the UrlImageView's url.
        waitFor(() -> promo.optString("FONDO_ALTERNO").equals(prefs.getFondoHome()));
        assertEquals(promo.getString("FONDO_ALTERNO"), ((UrlImageView) home.findViewById(R.id.fondo)).url);
        Button survey = home.findViewById(R.id.buttonEncuesta);
        // The survey button only becomes visible after the promo data arrives; its click must
        // start WebViewActivity with ENCUESTA_HOME as the url extra.
        waitFor(() -> survey.getVisibility() == View.VISIBLE);
        survey.performClick();
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(promo.getString("ENCUESTA_HOME"), web.getStringExtra("url"));

        // Back on the home screen: the same comunicado is not shown again; a new one is.
        int shown = ShadowDialog.getShownDialogs().size();
        // Blanking name and email while keeping carnet 4521 makes the reload on resume observable.
        // Once the name is back, the reload has run, and the dialog count must still equal shown
        // because the comunicado ID matches the one saved in prefs.
        prefs.registerUser("", "4521", "");
        controller.pause().resume();
        waitFor(() -> "Ana Mora Vargas".equals(prefs.getName()));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        String oldId = comunicado.getString("ID");
        String oldUrl = comunicado.getString("URL");
        try {
            // Changing the shared entry to a new ID makes the next resume see an unseen
            // comunicado, which must add exactly one dialog loading the new URL.
            comunicado.put("ID", "COM-8").put("URL", "https://clubapp.example/comunicados/8.html");
            controller.pause().resume();
            waitFor(() -> "COM-8".equals(prefs.getComunicadoId()));
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            page = ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView);
            assertEquals("https://clubapp.example/comunicados/8.html", shadowOf(page).getLastLoadedUrl());
        } finally {
            // The original ID and URL are put back because Backend.db is shared by every test;
            // without this, later tests would see COM-8.
            comunicado.put("ID", oldId).put("URL", oldUrl);
        }
    }

    @Test
    public void imageCacheReadAfterARestartStillDropsTheOldestImageFirst() throws Exception {
        // One 1x1 bitmap is stored under 21 different URLs; only the keys matter for the eviction
        // order.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ImageCache cache = new ImageCache(app());
        for (int i = 0; i < 20; i++) {
            cache.addImage(bitmap, "https://media-store.example/" + i + ".png");
        }
        // A fresh ImageCache over the same context must rebuild its order from what the first
        // instance stored. With entries 0 to 19 kept, adding 20 is expected to drop 0, the oldest,
        // and keep 19, the newest before it.
        cache = new ImageCache(app());
        cache.addImage(bitmap, "https://media-store.example/20.png");
        assertFalse(cache.hasImage("https://media-store.example/0.png"));
        assertTrue(cache.hasImage("https://media-store.example/19.png"));
    }

    @Test
    public void accessCodeShowsTheBarcodeOfCodigoForThirtySeconds() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        View button = home.findViewById(R.id.generateCodeButton);
        ImageView barcode = home.findViewById(R.id.barcodeImageView);
        TextView countdown = home.findViewById(R.id.textViewTime);
        button.performClick();
        waitFor(() -> barcode.getVisibility() == View.VISIBLE);
        // The shown bitmap is decoded back with zxing, so the test checks the barcode's real
        // content, not just that an image appeared.
        Result read = readBarcode(((BitmapDrawable) barcode.getDrawable()).getBitmap());
        assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
        JSONArray codigos = Backend.db.getJSONArray("codigos");
        // The last entry in codigos is taken as the code this click issued, since each new code is
        // appended; its CARNET must be the member's 4521.
        JSONObject issued = codigos.getJSONObject(codigos.length() - 1);
        assertEquals(issued.getString("CODIGO"), read.getText());
        assertEquals("4521", issued.getString("CARNET"));
        int seconds = Integer.parseInt(countdown.getText().toString());
        // Either 29 or 30 is accepted because one countdown tick may already have passed by the
        // time the barcode is visible.
        assertTrue(seconds == 29 || seconds == 30);
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Worked through: from 30, ten idle seconds leave 20. A further 21 seconds bring the total
        // to 31, past the thirty seconds, so the button returns and the barcode and countdown
        // hide.
        idleFor(10000);
        assertEquals(String.valueOf(seconds - 10), countdown.getText().toString());
        idleFor(21000);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.INVISIBLE, barcode.getVisibility());
        assertEquals(View.INVISIBLE, countdown.getVisibility());
    }

    @Test
    public void accessCodeRefusedForAnUnknownCarnetShowsTheErrorWithoutCrashing() throws Exception {
        // Carnet 9999 is one the backend does not know, so the request is refused with the
        // backend's message and no barcode becomes visible.
        prefs.registerUser("Ana Mora Vargas", "9999", "ana.mora@correo.example");
        HomeActivity home = open(HomeActivity.class, null);
        home.findViewById(R.id.generateCodeButton).performClick();
        waitFor(() -> "Carnet no encontrado.".equals(dialogMessage()));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.barcodeImageView).getVisibility());
    }

    @Test
    public void accessCodeRefusedGivesTheButtonBackForAnotherTry() throws Exception {
        prefs.registerUser("Ana Mora Vargas", "9999", "ana.mora@correo.example");
        HomeActivity home = open(HomeActivity.class, null);
        View button = home.findViewById(R.id.generateCodeButton);
        button.performClick();
        waitFor(() -> "Carnet no encontrado.".equals(dialogMessage()));
        // After a refusal the button must be visible again and the progress bar gone, so the
        // member can try again.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.progressBarCode).getVisibility());
    }

    @Test
    public void menuSectionsShowTheirButtonsAndEachButtonOpensItsScreen() throws Exception {
        View menu = openMenu(open(HomeActivity.class, null));
        // Each pair is a section header button and the layout it expands. Every layout starts GONE
        // and one tap makes it VISIBLE, and the loop opens all four, so every target button below
        // is reachable.
        int[][] sections = {{R.id.buttonDeportes, R.id.layout_deportes}, {R.id.buttonGastronomia, R.id.layout_gastronomia},
                {R.id.buttonSocial, R.id.layout_social}, {R.id.buttonAdmin, R.id.layout_admin}};
        for (int[] section : sections) {
            assertEquals(View.GONE, menu.findViewById(section[1]).getVisibility());
            menu.findViewById(section[0]).performClick();
            assertEquals(View.VISIBLE, menu.findViewById(section[1]).getVisibility());
        }
        // Each pair maps a menu button to the activity its click must start, compared by the class
        // name of the next started intent.
        Object[][] targets = {{R.id.buttonGolf, HomeGolfActivity.class}, {R.id.buttonRacket, ReservaRaquetActivity.class},
                {R.id.buttonTennis, ReservaTenisActivity.class}, {R.id.buttonSpinning, ReservaSpinningActivity.class},
                {R.id.buttonGimnasio, GimnasioReservasActivity.class}, {R.id.buttonPadel, ReservaPadelActivity.class},
                {R.id.buttonCountryToGo, CountryToGoActivity.class}, {R.id.buttonReservaEventos, ReservasRestaurantesActivity.class},
                {R.id.buttonActividades, CalendarActivity.class}, {R.id.buttonRevista, RevistaActivity.class},
                {R.id.buttonNoticias, NewsActivity.class}, {R.id.buttonCuentas, CuentasActivity.class},
                {R.id.buttonInfo, Info2Activity.class}, {R.id.buttonReglamentos, ReglamentosActivity.class},
                {R.id.buttonPreferencias, PreferenciasActivity.class}};
        for (Object[] target : targets) {
            menu.findViewById((Integer) target[0]).performClick();
            Intent started = nextStarted();
            assertEquals(((Class<?>) target[1]).getName(), started.getComponent().getClassName());
            // Only the events booking entry carries an extra: showEventsFirst as the string
            // "True", not a boolean.
            if (target[1] == ReservasRestaurantesActivity.class) {
                assertEquals("True", started.getStringExtra("showEventsFirst"));
            }
        }
        // A second tap on an open section's header collapses it again.
        menu.findViewById(R.id.buttonSocial).performClick();
        assertEquals(View.GONE, menu.findViewById(R.id.layout_social).getVisibility());
    }

    // Jobs 7-12: the home's call button and the menu's information screens.

    @Test
    public void callTheClubListsTheDirectoryAndATapCallsMailsOrOpensWhatsapp() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        home.findViewById(R.id.buttonLlamar).performClick();
        // The intent started by the call button is fed straight into LlamarActivity, so the screen
        // opens the way a user reaches it.
        LlamarActivity llamar = open(LlamarActivity.class, nextStarted());
        RecyclerView list = llamar.findViewById(R.id.list_llamar);
        JSONArray directorio = Backend.db.getJSONArray("directorio");
        // The RecyclerView fills after the directorio loads. The wait ends when the child count
        // equals the array length, so every row is laid out and findViewHolderForAdapterPosition
        // returns a holder.
        waitFor(() -> list.getChildCount() == directorio.length());
        for (int i = 0; i < directorio.length(); i++) {
            String nombre = directorio.getJSONObject(i).getString("NOMBRE");
            String numero = directorio.getJSONObject(i).getString("NUMERO");
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(nombre, label(row, R.id.label1));
            assertEquals(numero, label(row, R.id.label2));
            row.performClick();
            Intent fired = nextStarted();
            // The action depends on the row. A NUMERO containing "@" opens a chooser wrapping an
            // intent whose data's scheme-specific part is that address. The row named Whatsapp
            // targets com.whatsapp with the number plus "@s.whatsapp.net" as jid. Any other row
            // places a tel: call.
            if (numero.contains("@")) {
                Intent mail = fired.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(numero, mail.getData().getSchemeSpecificPart());
            } else if (nombre.equals("Whatsapp")) {
                assertEquals("com.whatsapp", fired.getPackage());
                assertEquals(numero + "@s.whatsapp.net", fired.getStringExtra("jid"));
            } else {
                assertEquals(Intent.ACTION_CALL, fired.getAction());
                assertEquals("tel:" + numero, fired.getDataString());
            }
        }
    }

    @Test
    public void informationShowsCategoriesTheirPromosAndOpensALinkOrTheImage() throws Exception {
        // The intent comes from tapping the Info button inside the admin section, so the screen
        // opens as the menu opens it.
        Intent intent = fromHomeMenu(R.id.buttonAdmin, R.id.buttonInfo);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Info2Activity info = open(Info2Activity.class, intent);
        ListView list = info.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // The horizontal scroll holds one container whose children are the category buttons, one
        // per entry in promos; the first is Restaurantes, with two promos.
        ViewGroup buttons = (ViewGroup) ((HorizontalScrollView) info.findViewById(R.id.horizontalScroll)).getChildAt(0);
        JSONArray promos = Backend.db.getJSONArray("promos");
        assertEquals(promos.length(), buttons.getChildCount());
        assertEquals("Restaurantes", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Noche de mariscos", label(row, R.id.label1));
        // The first promo has a link, so its tap shows a dialog whose web view loads that URL. The
        // second has only an image, so its dialog loads HTML data that embeds the image URL.
        row.performClick();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView);
        assertEquals("https://clubapp.example/promos/mariscos.html", shadowOf(web).getLastLoadedUrl());
        list.getAdapter().getView(1, null, list).performClick();
        web = ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("https://media-store.example/promos/desayuno.png"));

        // Tapping the second category swaps the list to that category's single promo.
        buttons.getChildAt(1).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Clínica de tenis", label(list.getAdapter().getView(0, null, list), R.id.label1));
    }

    @Test
    public void informationFragmentShowsTheCategoryButtonsAndATapShowsItsPromos() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // PromosFragment inside a fresh home must match Info2Activity: the same category buttons,
        // two promos first, and one after switching.
        View view = showFragment(PromosFragment.newInstance(0)).getView();
        ListView list = view.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        ViewGroup buttons = (ViewGroup) ((HorizontalScrollView) view.findViewById(R.id.horizontalScroll)).getChildAt(0);
        assertEquals(Backend.db.getJSONArray("promos").length(), buttons.getChildCount());
        assertEquals(2, list.getAdapter().getCount());
        buttons.getChildAt(1).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Clínica de tenis", label(list.getAdapter().getView(0, null, list), R.id.label1));
    }

    @Test
    public void informationWhosePromosFailHidesTheSpinnerOnTheScreenAndTheFragment() throws Exception {
        // Both the activity and the fragment load promos through getPromos. With that call named
        // in Backend.failing, each must still hide its progress bar rather than leave it spinning.
        Backend.failing = "getPromos";
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View spinner = open(Info2Activity.class, null).findViewById(R.id.progressBar);
        View fragmentSpinner = showFragment(PromosFragment.newInstance(0)).getView().findViewById(R.id.progressBar);
        waitFor(() -> spinner.getVisibility() == View.GONE && fragmentSpinner.getVisibility() == View.GONE);
    }

    @Test
    public void newsListsTheItemsAndTheDetailShowsContentShareAndLinks() throws Exception {
        NewsActivity news = open(NewsActivity.class, fromHomeMenu(R.id.buttonSocial, R.id.buttonNoticias));
        ListView list = news.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Torneo de aniversario", label(row, R.id.titulo));
        assertEquals("El torneo de aniversario se juega el próximo sábado.", label(row, R.id.texto));
        // performItemClick runs the list's click listener as a real tap would; the intent it
        // starts opens the detail below.
        list.performItemClick(row, 0, 0);

        NewsDetailsActivity detail = open(NewsDetailsActivity.class, nextStarted());
        ViewGroup content = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.scrollView)).getChildAt(0);
        // The detail builds six children in a fixed order: image at 0, share bar at 1, title at 2,
        // text at 4 and link at 5. Every index below depends on that order.
        assertEquals(6, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof UrlImageView);
        assertEquals("Torneo de aniversario", ((TextView) content.getChildAt(2)).getText().toString());
        assertEquals("El torneo de aniversario se juega el próximo sábado.", ((TextView) content.getChildAt(4)).getText().toString());
        ViewGroup share = (ViewGroup) content.getChildAt(1);
        ((ViewGroup) share.getChildAt(1)).getChildAt(0).performClick();
        Intent shared = nextStarted();
        // The share may arrive wrapped in a chooser, so the inner intent is unwrapped before
        // ACTION_SEND and the image URL as shared text are checked.
        if (Intent.ACTION_CHOOSER.equals(shared.getAction())) {
            shared = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("https://media-store.example/noticias/aniversario.png", shared.getStringExtra(Intent.EXTRA_TEXT));
        content.getChildAt(5).performClick();
        Intent link = nextStarted();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://clubapp.example/noticias/bases.html", link.getStringExtra("url"));
    }

    @Test
    public void magazineShowsThePagesWithBackAndNext() throws Exception {
        RevistaActivity revista = open(RevistaActivity.class, fromHomeMenu(R.id.buttonSocial, R.id.buttonRevista));
        ViewPager pager = revista.findViewById(R.id.viewPager);
        // Waits for both an adapter and at least one page view, since the first page's WebView is
        // read right after.
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        JSONArray pages = Backend.db.getJSONArray("revista");
        assertEquals(pages.length(), pager.getAdapter().getCount());
        WebView first = pager.getChildAt(0).findViewById(R.id.webView);
        assertEquals(pages.getJSONObject(0).getString("IMAGEN"), shadowOf(first).getLastLoadedUrl());
        View back = revista.findViewById(R.id.backButton);
        View next = revista.findViewById(R.id.nextButton);
        // Back on the first page must leave the pager at 0.
        back.performClick();
        assertEquals(0, pager.getCurrentItem());
        // The loop clicks next pages.length() + 1 times, two more than needed to reach the last
        // page; e.g. with 3 pages it clicks 4 times, the pager must stop at index 2, and one back
        // lands on 1.
        for (int i = 1; i < pages.length() + 2; i++) {
            next.performClick();
        }
        assertEquals(pages.length() - 1, pager.getCurrentItem());
        back.performClick();
        assertEquals(pages.length() - 2, pager.getCurrentItem());
    }

    @Test
    public void regulationsListTheRulesAndARowOpensItsPage() throws Exception {
        ReglamentosActivity reglamentos = open(ReglamentosActivity.class, fromHomeMenu(R.id.buttonAdmin, R.id.buttonReglamentos));
        ListView list = reglamentos.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        JSONArray rules = Backend.db.getJSONArray("reglamentos");
        assertEquals(rules.length(), list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(rules.getJSONObject(1).getString("TITULO"), label(row, R.id.label1));
        // Row 1 is used so the check covers a row other than the first; its click starts
        // WebViewActivity, which must load that rule's URL.
        list.performItemClick(row, 1, 1);
        WebViewActivity web = open(WebViewActivity.class, nextStarted());
        assertEquals(rules.getJSONObject(1).getString("URL"),
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void preferencesToggleIsSavedAndShownOnTheNextLoad() throws Exception {
        // The controller is kept so the same screen can be paused and resumed to force preferences
        // to reload.
        ActivityController<PreferenciasActivity> controller = Robolectric.buildActivity(PreferenciasActivity.class,
                fromHomeMenu(R.id.buttonAdmin, R.id.buttonPreferencias)).setup();
        ListView list = controller.get().findViewById(R.id.listView);
        String changed = togglePromos(list);

        // The old adapter is held so the wait can tell when the reload installs a new one; row 2
        // must then show the value the toggle saved.
        Object before = list.getAdapter();
        controller.pause().resume();
        waitFor(() -> list.getAdapter() != before);
        assertEquals(changed, list.getAdapter().getView(2, null, list).findViewById(R.id.button).getTag());
    }

    @Test
    public void preferencesFragmentListsThePreferencesAndSavesAToggle() throws Exception {
        // togglePromos runs the screen's checks against the fragment's list, so it too must list
        // every preference and save the toggle.
        togglePromos(showFragment(SettingsFragment.newInstance(0)).getView().findViewById(R.id.listView));
    }

    @Test
    public void preferencesScreenAndFragmentWhoseLoadFailsHideTheSpinner() throws Exception {
        // With getPreferences failing, both the screen's and the fragment's progress bars must
        // still end GONE.
        Backend.failing = "getPreferences";
        PreferenciasActivity screen = open(PreferenciasActivity.class, null);
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        View spinner = showFragment(SettingsFragment.newInstance(0)).getView().findViewById(R.id.progressBar);
        waitFor(() -> spinner.getVisibility() == View.GONE);
    }

    // Jobs 13-16.

    @Test
    public void commentNeedsEmailAndNameAndASentOneIsStoredAndClearsTheFields() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        ComentariosFragment fragment = ComentariosFragment.newInstance(0);
        // The fragment's actionBar field is filled from the hosting home before commitNow, which
        // creates the fragment's view at once, so getView is non-null right after.
        fragment.actionBar = home.getSupportActionBar();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        View view = fragment.getView();
        EditText email = view.findViewById(R.id.emailField);
        EditText nombre = view.findViewById(R.id.nombreField);
        EditText comment = view.findViewById(R.id.commentField);
        // The email and name fields start filled in from the signed-in member.
        assertEquals("ana.mora@correo.example", email.getText().toString());
        assertEquals("Ana Mora Vargas", nombre.getText().toString());
        email.setText("");
        view.findViewById(R.id.enviarButton).performClick();
        assertEquals("Debes llenar todos los campos para continuar.", dialogMessage());

        // System.nanoTime makes the text unique per run, so find picks this send's row among any
        // earlier ones in the shared comentarios array.
        String texto = "Sugerencia " + System.nanoTime();
        email.setText("ana.mora@correo.example");
        comment.setText(texto);
        view.findViewById(R.id.enviarButton).performClick();
        waitFor(() -> "El comentario fue enviado con exito.".equals(dialogMessage()));
        JSONObject stored = find(Backend.db.getJSONArray("comentarios"), "texto", texto);
        assertEquals("1001", stored.getString("user"));
        assertEquals("ana.mora@correo.example", stored.getString("email"));
        assertEquals("Ana Mora Vargas", stored.getString("nombre"));
        // Concatenating all three fields and expecting "" checks that each one was cleared after
        // sending.
        assertEquals("", email.getText().toString() + nombre.getText() + comment.getText());
    }

    @Test
    public void promoCodeShowsThePromoAndRedeemsACodeOnce() throws Exception {
        // The home is opened first, and the wait holds until it has stored promo data in prefs;
        // PromoActivity's two labels must then match TEXTO_TOP and TEXTO of promoCount.
        open(HomeActivity.class, null);
        waitFor(() -> prefs.getPromoData() != null);
        JSONObject promo = Backend.db.getJSONObject("promoCount");
        PromoActivity activity = open(PromoActivity.class, null);
        assertEquals(promo.getString("TEXTO_TOP"), label(activity, R.id.label1));
        assertEquals(promo.getString("TEXTO"), label(activity, R.id.label2));

        // With an empty field the alert appears at once; an unknown code gets the backend's
        // rejection, naming the code.
        activity.enviar(null);
        assertEquals("Debes ingresar el código de la promoción en el campo de texto.", dialogMessage());
        EditText code = activity.findViewById(R.id.codigoField);
        code.setText("NOEXISTE");
        activity.enviar(null);
        waitFor(() -> "El código NOEXISTE no es válido.".equals(dialogMessage()));

        JSONObject codigo = find(Backend.db.getJSONArray("codigosPromo"), "CODIGO", "VERANO25");
        // The code is typed in lower case, so the match must ignore case. The dialog then shows
        // its PREMIO, the field is cleared, and member 1001 is added to USADO_POR.
        code.setText("verano25");
        activity.enviar(null);
        waitFor(() -> codigo.optString("PREMIO").equals(dialogMessage()));
        assertEquals("", code.getText().toString());
        assertTrue(codigo.getJSONArray("USADO_POR").toString().contains("\"1001\""));
        // The same member redeeming the same code again is refused with the already-used message.
        code.setText("VERANO25");
        activity.enviar(null);
        waitFor(() -> "Ya usaste el código VERANO25.".equals(dialogMessage()));
    }

    @Test
    public void directoryTapMailsOpensWhatsappOrCalls() throws Exception {
        DirectoryActivity directory = open(DirectoryActivity.class, null);
        ListView list = directory.findViewById(R.id.listView);
        // The directory is a fixed list of 22 rows, present with no wait for a load; rows 0, 1 and
        // 2 cover the mail, Whatsapp and call cases.
        assertEquals(22, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Contacto", label(row, R.id.label1));
        list.performItemClick(row, 0, 0);
        Intent chooser = nextStarted();
        assertEquals("info@club.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent whatsapp = nextStarted();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("5555-0100@s.whatsapp.net", whatsapp.getStringExtra("jid"));
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5555-0101", call.getDataString());
    }

    @Test
    public void pushMessageNotifiesAndItsTapOpensChatOrHome() throws Exception {
        // Each row is a title, a body and the activity the tap must open: the chat-titled message
        // goes to ChatActivity, the other to HomeActivity.
        String[][] messages = {{"Chat de golf", "Tienes un mensaje nuevo", ChatActivity.class.getName()},
                {"Aviso del club", "La piscina cierra el lunes", HomeActivity.class.getName()}};
        for (String[] message : messages) {
            // setupService creates the service through its lifecycle before onMessageReceived is
            // called directly with a built message.
            Robolectric.setupService(MyFirebaseMessagingService.class)
                    .onMessageReceived(new RemoteMessage.Builder("123").setNotification(message[0], message[1]).build());
            Notification posted = notification();
            assertEquals(message[0], posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(message[1], posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(message[2], shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void pushMessageWithoutATitleNotifiesAndItsTapOpensHome() throws Exception {
        // A null title must still post a notification with the body and a tap target of
        // HomeActivity.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("123").setNotification(null, "La piscina cierra el lunes").build());
        Notification posted = notification();
        assertEquals("La piscina cierra el lunes", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // These rest on getMisReservas, getConversaciones and getRestaurantes (other areas' endpoints).

    @Test
    public void homeBadgesCountTheMembersBookingsAndUnreadMessages() throws Exception {
        // A member of this test's own, whose rows no other test changes: three bookings, and of four messages
        // the two that the club sent and the member has not read (not the read one, nor the member's own).
        prefs.saveUserId("1099");
        // Rows are appended under the Backend.class lock, the same lock the read helpers below
        // take, so none of them sees a half-written batch.
        synchronized (Backend.class) {
            for (String id : new String[]{"RR97", "RR98", "RR99"}) {
                Backend.db.getJSONArray("resReservasRest").put(new JSONObject().put("ID", id).put("USER", "1099")
                        .put("RESTAURANTE", "3").put("FECHA", Backend.date(6, "yyyy-MM-dd")).put("HORA", 1200).put("CANTIDAD", "1"));
            }
            Backend.db.getJSONArray("chatConversaciones").put(new JSONObject().put("id", 990).put("userId", "1099").put("titulo", "Golf"));
            // Each entry is a sender id and a read flag; message ids become "9900" to "9903" by
            // appending the index to "990".
            Object[][] sent = {{"1", 0}, {"1", 0}, {"1", 1}, {"1099", 0}};
            for (int i = 0; i < sent.length; i++) {
                Backend.db.getJSONArray("chatMensajes").put(new JSONObject().put("id", "990" + i).put("conversacionId", 990)
                        .put("usuarioId", sent[i][0]).put("leido", sent[i][1]).put("mensaje", "Hola")
                        .put("fechaEnvio", "2020-01-01 10:00:00"));
            }
        }
        HomeActivity home = open(HomeActivity.class, null);
        TextView reservas = home.findViewById(R.id.circuloReservasHome);
        TextView mensajes = home.findViewById(R.id.circuloMensajesHome);
        // Both badges are waited on until visible, which happens once the bookings and messages
        // have loaded.
        waitFor(() -> reservas.getVisibility() == View.VISIBLE && mensajes.getVisibility() == View.VISIBLE);
        assertEquals("3", reservas.getText().toString());
        assertEquals("2", mensajes.getText().toString());
    }

    @Test
    public void menuRestaurantButtonsOpenThatRestaurantsDetail() throws Exception {
        // Each row is a gastronomy menu button, the NOMBRE expected inside the RESTAURANTE JSON
        // extra (kept as written, entity included), and the drawable expected as ICONO.
        Object[][] restaurants = {{R.id.buttonCeibo, "el Ceibo", R.drawable.tittle_elceibo},
                {R.id.buttonFaroles, "Faroles", R.drawable.tittle_faroles},
                {R.id.buttonCBrava, "Ca&ntilde;a Brava", R.drawable.tittle_canabrava},
                {R.id.buttonPinRojo, "PINROJO", R.drawable.tittle_pinrojo},
                {R.id.buttonHoyo19, "Hoyo19", R.drawable.tittle_hoyo19}};
        for (Object[] restaurant : restaurants) {
            Intent started = fromHomeMenu(R.id.buttonGastronomia, (Integer) restaurant[0]);
            assertEquals(RestauranteDetailReservaActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(restaurant[1], new JSONObject(started.getStringExtra("RESTAURANTE")).getString("NOMBRE"));
            // getIntExtra falls back to 0, so a missing ICONO fails the comparison rather than
            // throwing.
            assertEquals(restaurant[2], started.getIntExtra("ICONO", 0));
        }
    }

    // Helpers.

    /** A new home with fragment in place of its own. */
    private static <T extends Fragment> T showFragment(T fragment) {
        // commitNow applies the replace synchronously, so the fragment's view exists when the
        // fragment is returned.
        open(HomeActivity.class, null).getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        return fragment;
    }

    private static String storedToken(String user) {
        synchronized (Backend.class) {
            // The tokens object is keyed by user id. optString with a null fallback answers null
            // until a token has been posted, which keeps waitFor polling.
            return Backend.db.optJSONObject("tokens").optString(user, null);
        }
    }

    /** Waits for the preferences list, checks it lists them all, taps the Promociones toggle and waits for the backend to store it; answers the new value. */
    private static String togglePromos(ListView list) throws Exception {
        // Row 2 is taken to be Promociones; the label check makes a reordered list fail here
        // rather than toggle the wrong preference.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Backend.db.getJSONArray("preferencias").length(), list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Promociones", label(row, R.id.label1));
        Button toggle = row.findViewById(R.id.button);
        // The new value is the opposite of the button's tag: "1" becomes "0", and any other tag,
        // including none, becomes "1".
        String changed = "1".equals(toggle.getTag()) ? "0" : "1";
        toggle.performClick();
        // The save is confirmed from the value the backend stored for member 1001 under
        // NOTIF_PROMOS, not from the button.
        waitFor(() -> changed.equals(storedPreference("1001", "NOTIF_PROMOS")));
        return changed;
    }

    private static String storedPreference(String user, String id) {
        synchronized (Backend.class) {
            // valoresPreferencias maps a user id to that user's values; null is answered when the
            // user has no values yet or the id is absent.
            JSONObject values = Backend.db.optJSONObject("valoresPreferencias").optJSONObject(user);
            return values == null ? null : values.optString(id, null);
        }
    }

    private static Notification notification() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Notifications are read by id 1, so each call reads whatever was last posted under that
        // id.
        return shadowOf(manager).getNotification(1);
    }

    private static JSONObject find(JSONArray rows, String key, String value) {
        for (int i = 0; i < rows.length(); i++) {
            // Linear scan returning the first row whose key equals value; with no match it throws
            // an AssertionError naming key and value, so the test fails with that text.
            if (value.equals(rows.optJSONObject(i).optString(key))) {
                return rows.optJSONObject(i);
            }
        }
        throw new AssertionError(key + "=" + value + " not found");
    }

    private static Result readBarcode(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels fills the array row by row with stride width, one ARGB int per pixel, as
        // RGBLuminanceSource expects. HybridBinarizer turns it into black and white, and
        // MultiFormatReader tries its formats, throwing if no code is found.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels))));
    }
}
