/*
 * Drives the club app's commerce and messaging screens under Robolectric. Each test opens
 * activities through the intents their buttons build, taps views and waits for asynchronous server
 * calls to land. It then checks both what the screen shows and what Backend.db, the JSON store
 * those requests read and write, now holds. Tests seed or read Backend.db inside synchronized
 * (Backend.class) blocks when they race the app's own requests, and set Backend.failing to an
 * operation name to drive that call's failure path. The inherited helpers (open, nextStarted,
 * waitFor, idleFor, dialogMessage, clickDialog, prefs) and the private helpers at the end build
 * carts, orders, rows and location fixes.
 */
package com.alvivo.android.crcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import com.alvivo.android.crcc.utils.ServerClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import org.apache.http.Header;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import java.time.Duration;
import java.io.File;
import java.lang.reflect.Field;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.adapters.ChatViewAdapter;
import com.alvivo.android.crcc.adapters.InvitadosAdapter2;
import com.alvivo.android.crcc.adapters.Mensaje;
import com.alvivo.android.crcc.fragments.CountryToGoFragment;
import com.alvivo.android.crcc.fragments.CuentasFragment;
import com.alvivo.android.crcc.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import backend.Backend;

/** Express and To Go orders, bills, guests, invitations and chat, each from its start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CommerceJobsTest extends AppTestSupport {

    // ---------- Job 14: chat ----------

    @Test
    public void chatListOpensAConversationSendsMessagesAndReadsTheClubsReplies() throws Exception {
        // The club opens a conversation with two replies the member has not read.
        int conv;
        // Seeding runs under the Backend class lock so the screen's own requests cannot touch the
        // conversation and message arrays halfway through; count() takes the same lock when it
        // reads them back.
        synchronized (Backend.class) {
            // The id is NEXT_ID, read as text with "0" when absent, plus 500000: a NEXT_ID of 12
            // gives 500012, and an absent one gives 500000.
            conv = Integer.parseInt(Backend.db.optString("NEXT_ID", "0")) + 500000;
            // The conversation belongs to member 1001 and is titled Eventos, which is the text the
            // list row is found by below and the chatName the opened intent must carry.
            Backend.db.getJSONArray("chatConversaciones").put(new JSONObject().put("id", conv).put("userId", "1001").put("titulo", "Eventos"));
            // Both club messages are stored unread (leido 0), so the chat screen must mark them
            // read once it shows them; the wait further down checks exactly that.
            staffSays(conv, "Buen día, la cena de gala es el sábado.", "2020-01-01 10:00:00");
            staffSays(conv, "¿Desea reservar mesa?", "2020-01-01 10:01:00");
        }
        // The list screen is reached through the home screen's chat button, so it gets the intent
        // that button really builds.
        ChatActivity list = open(ChatActivity.class, fromHome(R.id.chatButton));
        ListView chats = list.findViewById(R.id.listViewChats);
        // The adapter is set only after the conversations request answers, so rows are read only
        // once it exists.
        waitFor(() -> chats.getAdapter() != null);
        // Row stays -1 when no row is titled Eventos; if several match, the last one wins because
        // the loop does not stop early.
        int row = -1;
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            if (((JSONObject) chats.getAdapter().getItem(i)).optString("titulo").equals("Eventos")) {
                row = i;
            }
        }
        // The click goes through performItemClick with a freshly built row view, so the list's own
        // item listener decides what to start.
        chats.performItemClick(chats.getAdapter().getView(row, null, chats), row, row);

        Intent opened = nextStarted();
        assertEquals("Eventos", opened.getStringExtra("chatName"));
        // The current chat is stored as "Chat " plus the title; the push title used later is this
        // exact string, which is how the poll recognises its own notification.
        assertEquals("Chat Eventos", prefs.getActualChat());
        ChatViewActivity chat = open(ChatViewActivity.class, opened);
        assertEquals("Eventos", label(chat, R.id.textViewChatName));
        RecyclerView messages = chat.findViewById(R.id.list_mensajes_2);
        // A short idle lets the first messages request answer and bind before its two rows are
        // counted.
        idleFor(100);
        assertEquals(2, messages.getAdapter().getItemCount());
        // Both club messages must now be read in the store; count with true counts only the club's
        // unread ones, so zero means both were marked.
        waitFor(() -> count(conv, true) == 0);

        // Two messages on the same visit (the send guard is released after each).
        send(chat, "Sí, para cuatro personas.");
        // An emptied input box marks the first send as done; the member's stored message count is
        // then 1.
        waitFor(() -> label(chat, R.id.newMessageTextEdit).isEmpty());
        assertEquals(1, count(conv, false));
        send(chat, "A las 8 p.m. por favor.");
        // The second send only goes out if the guard blocking repeat sends was released after the
        // first, so a member count of 2 proves the release.
        waitFor(() -> count(conv, false) == 2);

        // A push for this chat arrives and the club answers: the next poll shows the reply,
        // marks it read, takes the push away and plays the chat sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.efecto_sonido),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        // The push title equals the stored current chat, so this is the notification the next poll
        // must clear; the media info registered just above lets the shadow player prepare the chat
        // sound resource.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("club").setNotification("Chat Eventos", "Mesa reservada").build());
        // Exactly one notification is active after the push, the baseline for the clear checked
        // below.
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getActiveNotifications().length);
        synchronized (Backend.class) {
            // The reply is stamped later than every earlier message and stored unread, under the
            // lock.
            staffSays(conv, "Listo, mesa para cuatro a las 8 p.m.", "2099-01-01 10:00:00");
        }
        // An idle of just over two seconds lets the screen's next poll run; the wait then needs
        // five rows (two club, two member, the new reply) and no club message left unread.
        idleFor(2100);
        waitFor(() -> messages.getAdapter().getItemCount() == 5 && count(conv, true) == 0);
        // With the reply shown and read, the notification titled for this chat is gone.
        assertEquals(0, shadowOf(nm).getActiveNotifications().length);

        // A push without a title (not this chat's) stays while the next poll shows the club's reply.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("club").setNotification(null, "La piscina cierra el lunes").build());
        // A second reply arrives while the notification with no title is active.
        synchronized (Backend.class) {
            staffSays(conv, "Lo esperamos.", "2099-01-01 10:05:00");
        }
        idleFor(2100);
        // Six rows means the poll picked up the second reply.
        waitFor(() -> messages.getAdapter().getItemCount() == 6);
        // The untitled notification does not match the current chat, so the poll leaves it and one
        // stays active.
        assertEquals(1, shadowOf(nm).getActiveNotifications().length);
    }

    @Test
    public void aSportScreensChatButtonStartsANewConversationWithTheFirstMessage() throws Exception {
        // The conversation count before the test is also the index the new conversation will take
        // in the array.
        int convs = Backend.db.getJSONArray("chatConversaciones").length();
        HomeGolfActivity golf = open(HomeGolfActivity.class, null);
        // The chat button lives in the action bar's custom view, not in the activity layout.
        golf.getSupportActionBar().getCustomView().findViewById(R.id.btnchat_crcc).performClick();
        Intent opened = nextStarted();
        // The golf screen may start other activities first, so started intents are skipped until
        // one targets the chat screen; if none does, the loop ends on null.
        while (opened != null && !opened.getComponent().getClassName().equals(ChatViewActivity.class.getName())) {
            opened = nextStarted();
        }
        ChatViewActivity chat = open(ChatViewActivity.class, opened);
        // A push from another chat is showing while this one polls.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("club").setNotification("Chat Tennis", "Hola").build());
        // The first message to a conversation that does not exist yet must create the conversation
        // before the message is stored.
        send(chat, "¿Puedo reservar salida a las 7?");
        // One more conversation in the store means the creation request went through.
        waitFor(() -> Backend.db.optJSONArray("chatConversaciones").length() == convs + 1);
        JSONObject created = Backend.db.getJSONArray("chatConversaciones").getJSONObject(convs);
        // The new conversation is titled after the sport screen it came from and owned by member
        // 1001.
        assertEquals("Golf", created.getString("titulo"));
        assertEquals("1001", created.getString("userId"));
        // The member's first message is stored under the new conversation's id, read back from the
        // created row.
        waitFor(() -> count(created.optInt("id"), false) == 1);
        // An idle of one poll interval lets the screen fetch its messages; the list must show just
        // the one sent, even with another chat's push active.
        idleFor(2100);
        RecyclerView messages = chat.findViewById(R.id.list_mensajes_2);
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        // The layout manager draws the list from its end (reverse layout).
        assertTrue(((LinearLayoutManager) messages.getLayoutManager()).getReverseLayout());
    }

    @Test
    public void aNewChatCanBeRetriedAfterAFailureAndRefreshesAgainWhenTheMemberComesBack() throws Exception {
        int convs = Backend.db.getJSONArray("chatConversaciones").length();
        // The chat is opened directly with the Golf name and an empty conversation object, as for
        // a conversation that has no id yet.
        ActivityController<ChatViewActivity> cc = Robolectric.buildActivity(ChatViewActivity.class,
                new Intent(app(), ChatViewActivity.class).putExtra("chatName", "Golf").putExtra("conversacion", "{}")).setup();
        // With conversation creation failing, the send must stop at an error dialog rather than
        // store a conversation.
        Backend.failing = "crearConversacion";
        send(cc.get(), "¿Hay campo el sábado?");
        waitFor(() -> "No se pudo crear la conversación. Intente de nuevo.".equals(dialogMessage()));
        // Dismissing the dialog and then clearing the failure sets up the retry.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Backend.failing = null;
        // Only the send button is tapped again; the text is not typed a second time, so the retry
        // relies on the input box still holding it.
        cc.get().findViewById(R.id.buttonEnviar).performClick();
        waitFor(() -> Backend.db.optJSONArray("chatConversaciones").length() == convs + 1);
        // The created conversation's id is read back from the store so its messages can be
        // counted.
        int conv = Backend.db.getJSONArray("chatConversaciones").getJSONObject(convs).getInt("id");
        waitFor(() -> count(conv, false) == 1);

        // The member leaves the screen for a moment (polls in flight land); the club answers meanwhile.
        cc.pause().stop();
        // The sleep and short idle let poll requests already in flight return while the screen is
        // stopped.
        Thread.sleep(300);
        idleFor(10);
        // The club's answer lands while the screen is away, stamped later than the member's
        // message.
        synchronized (Backend.class) {
            staffSays(conv, "Sí, desde las 6 a.m.", "2099-01-01 10:00:00");
        }
        // Restarting and resuming must refresh the list on its own, without another send.
        cc.restart().start().resume();
        RecyclerView messages = cc.get().findViewById(R.id.list_mensajes_2);
        // Each check idles 100 ms first so polls get to run between checks, until the reply makes
        // two rows.
        waitFor(() -> {
            idleFor(100);
            return messages.getAdapter().getItemCount() == 2;
        });
    }

    @Test
    public void aChatRowShowsItsTextOrItsImageWhateverItShowedBefore() throws Exception {
        // The two messages differ in text, file URL and last flag: the first has a URL and 1 with
        // no text, the second text with an empty URL and 0.
        ArrayList<Mensaje> both = new ArrayList<>();
        both.add(new Mensaje("", "1001", "2020-01-01 10:00:00", 1, "1", "https://media-store.example/chat/foto.png", 1));
        both.add(new Mensaje("Hola", "1001", "2020-01-01 10:01:00", 1, "2", "", 0));
        // The adapter is built for member 1001 with null for its last two arguments, so binding
        // these rows must not need them.
        ChatViewAdapter adapter = new ChatViewAdapter(both, "1001", app(), null, null);
        // One row's holder bound to an image, then reused for a text and for the image again.
        ChatViewAdapter.ViewHolderChat row = adapter.onCreateViewHolder(new RecyclerView(app()), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // After the text bind the text view must be visible, even though the holder last showed an
        // image.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.textViewChatText).getVisibility());
        adapter.onBindViewHolder(row, 0);
        // Rebinding to the image must give the image view a real size again and show the image's
        // date label, so nothing set by the text bind carries over.
        assertTrue(row.itemView.findViewById(R.id.imageViewMensaje).getLayoutParams().width > 0);
        assertTrue(row.itemView.findViewById(R.id.imageViewMensaje).getLayoutParams().height > 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.textViewFechaImg).getVisibility());
    }

    // ---------- Jobs 1-8: Country Express ----------

    @Test
    public void expressMenuShowsCategoriesProductsAndTheCartBar() throws Exception {
        // Built with setup so the controller can pause and resume the menu later to refresh the
        // cart bar.
        ActivityController<CountryExpressActivity> c = Robolectric.buildActivity(CountryExpressActivity.class).setup();
        CountryExpressActivity menu = c.get();
        RecyclerView grid = menu.findViewById(R.id.categorias_list_view);
        // The category grid's adapter appears only after the menu request answers.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The menu load also stores the member's credit flag and the express fee in preferences,
        // which the cart and payment screens read later.
        assertEquals("TRUE", prefs.getCredito());
        assertEquals("1500", prefs.getMontoExpres());
        // An empty cart shows a zero total and hides the entries count.
        assertEquals("₡ 0", label(menu, R.id.label1));
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.label2).getVisibility());

        // Category 2 has no products, so tapping it gives a toast instead of opening a list.
        item(grid, 2).findViewById(R.id.main_layout).performClick();
        assertEquals("No hay productos disponibles en esta categoria.", ShadowToast.getTextOfLatestToast());
        // Category 0 opens the subcategory panel with five rows: headers at positions 0 and 3,
        // product rows between and after them.
        item(grid, 0).findViewById(R.id.main_layout).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.subcategorias_layout).getVisibility());
        assertEquals("Desayunos", label(menu, R.id.label_categoria));
        ListView products = menu.findViewById(R.id.listView);
        assertEquals(5, products.getAdapter().getCount());
        assertEquals("Tradicionales", label(row(products, 0), R.id.label0));
        assertEquals("Pancakes", label(row(products, 2), R.id.label1));
        // Prices show with the ₡ sign and a comma for thousands: 3000 becomes "₡ 3,000".
        assertEquals("₡ 3,000", label(row(products, 2), R.id.label2));
        assertEquals("Bebidas calientes", label(row(products, 3), R.id.label0));
        // Tapping a product row starts the product screen with the product's JSON in the
        // PRODUCT_INFO extra.
        row(products, 1).findViewById(R.id.menu_row_layout).performClick();
        Intent product = nextStarted();
        assertEquals(ExpressProductoActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("Gallo pinto con huevo", new JSONObject(product.getStringExtra("PRODUCT_INFO")).getString("NOMBRE"));
        // Back while the subcategory panel is open closes the panel instead of leaving the screen.
        menu.onBackPressed();
        assertEquals(View.GONE, menu.findViewById(R.id.subcategorias_layout).getVisibility());

        // With two entries in the cart (3 units), the bar shows the entries and the total.
        addToCart("101", "Huevo frito", 1, 2);
        // Cart bar worked example: the first entry is 3500 plus one 500 extra, 4000 a unit times 2
        // units, 8000; the second is 3000 times 1; total 11,000 over two entries.
        addToCart("102", null, 0, 1);
        // Pausing and resuming makes the screen read the cart written straight to preferences.
        c.pause().resume();
        assertEquals("2", label(menu, R.id.label2));
        assertEquals("₡ 11,000", label(menu, R.id.label1));
    }

    @Test
    public void expressMenuHidesTheProgressBarWhenTheMenuFails() throws Exception {
        // With the menu call failing, the progress bar must still end hidden.
        Backend.failing = "getExpressMenu";
        CountryExpressActivity menu = open(CountryExpressActivity.class, null);
        waitFor(() -> menu.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void expressProductNeedsAnOptionTakesExtrasAndAddsToTheCart() throws Exception {
        // Two rounds with the same option, extras and comment: the second must find the first in
        // the cart and merge with it.
        for (int round = 1; round <= 2; round++) {
            CountryExpressActivity menu = open(CountryExpressActivity.class, null);
            RecyclerView grid = menu.findViewById(R.id.categorias_list_view);
            waitFor(() -> grid.getAdapter() != null);
            item(grid, 0).findViewById(R.id.main_layout).performClick();
            ListView products = menu.findViewById(R.id.listView);
            row(products, 1).findViewById(R.id.menu_row_layout).performClick();
            ExpressProductoActivity product = open(ExpressProductoActivity.class, nextStarted());
            assertEquals("Gallo pinto con huevo", label(product, R.id.nombre));
            assertEquals("₡ 3,500", label(product, R.id.precio));
            // Only the first round tries to add before picking an option, which must be refused
            // with a dialog.
            if (round == 1) {
                product.agregarAlCarrito(null);
                assertEquals("Debe seleccionar una opción para este producto.", dialogMessage());
            }
            // Option 1 is the one the cart later stores as OPCION.
            item(product.findViewById(R.id.lista_opciones), 1).findViewById(R.id.main_layout).performClick();
            RecyclerView extras = product.findViewById(R.id.lista_extras);
            assertEquals("₡ 500", label(item(extras, 0), R.id.precio_label));
            // Two taps on the first extra's plus button add 2 × 500 to the 3500 base, giving
            // 4,500.
            item(extras, 0).findViewById(R.id.btn_mas).performClick();
            item(extras, 0).findViewById(R.id.btn_mas).performClick();
            assertEquals("₡ 4,500", label(product, R.id.precio));
            ((Spinner) product.findViewById(R.id.cantidad)).setSelection(round == 1 ? 1 : 0);
            // Spinner selection 1 means quantity 2 and selection 0 quantity 1; the idle lets the
            // selection listener run, so the price shown is 4,500 × 2 = 9,000 in round one and
            // 4,500 in round two.
            idleFor(100);
            assertEquals(round == 1 ? "₡ 9,000" : "₡ 4,500", label(product, R.id.precio));
            ((TextView) product.findViewById(R.id.comentarios)).setText("sin natilla aparte");
            // The confirmation text tells a first add apart from one whose key is already in the
            // cart.
            product.agregarAlCarrito(null);
            assertEquals(round == 1 ? "¿Seguro que desea agregar el producto al carrito?"
                    : "Este producto ya se encuentra en el carrito, ¿Desea agregar nueva cantidad del producto a la orden?", dialogMessage());
            // Confirming, then dismissing the success dialog, finishes the product screen.
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals("El producto se ha agregado al carrito", dialogMessage());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(product.isFinishing());
        }
        // Both rounds built the same key, so the cart holds one entry with 2 + 1 = 3 units;
        // PRECIO_FINAL is the price of one unit with its extras, 3500 + 2 × 500.
        JSONObject[] cart = prefs.getCart();
        assertEquals(1, cart.length);
        // The key joins the product id, the option, the extra count with its name, and the comment
        // with hyphens.
        assertEquals("101-Huevo revuelto-2Natilla-sin natilla aparte", cart[0].getString("NEWKEY"));
        assertEquals(3, cart[0].getInt("COUNT"));
        assertEquals(4500, cart[0].getDouble("PRECIO_FINAL"), 0.001);
        assertEquals("Huevo revuelto", cart[0].getString("OPCION"));
    }

    @Test
    public void expressProductFromTheCartCountsItsExtrasAndOneWithAnEmptyOptionListIsAdded() throws Exception {
        // A cart item with one natilla, opened again from its cart row: its price has the natilla.
        addToCart("101", "Huevo frito", 1, 2);
        ExpressCartActivity cart = openCart();
        // The cart row opens the product screen with the stored product, whose extras still carry
        // their counts, so the price starts at 4,000 and not 3,500.
        item(cart.findViewById(R.id.listView), 0).findViewById(R.id.menu_row_layout).performClick();
        ExpressProductoActivity again = open(ExpressProductoActivity.class, nextStarted());
        assertEquals("₡ 4,000", label(again, R.id.precio));
        // Adding again with the default quantity merges into the entry: 2 + 1 = 3 units at the
        // same unit price.
        again.agregarAlCarrito(null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, prefs.getCart()[0].getInt("COUNT"));
        assertEquals(4000, prefs.getCart()[0].getDouble("PRECIO_FINAL"), 0.001);

        // A product whose options are an empty list goes to the cart as one without options.
        JSONObject pancakes = new JSONObject().put("ID", "102").put("NOMBRE", "Pancakes").put("PRECIO", 3000)
                .put("IMAGEN", "https://storage.club-app.example/express/pancakes.jpg").put("OPCIONES", new JSONArray());
        // The product's OPCIONES is present but empty, which must be treated like a product
        // without options instead of demanding a choice.
        ExpressProductoActivity product = open(ExpressProductoActivity.class,
                new Intent(app(), ExpressProductoActivity.class).putExtra("PRODUCT_INFO", pancakes.toString()));
        product.agregarAlCarrito(null);
        assertEquals("¿Seguro que desea agregar el producto al carrito?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The entry is keyed by the bare id 102 since there is no option.
        assertEquals(1, prefs.getCartCountForKey("102"));
    }

    @Test
    public void expressCartShowsTotalsChangesRowsAndContinuesOnlyWhileOpen() throws Exception {
        // Entries: 4000 × 2 = 8000 and 3000 × 1 = 3000.
        addToCart("101", "Huevo frito", 1, 2);
        addToCart("102", null, 0, 1);
        // ESTADO "0" in the store closes the express service; the finally block sets it back to
        // "1" so later steps and tests see it open.
        setExpressOpen("0");
        try {
            ExpressCartActivity cart = openCart();
            RecyclerView rows = cart.findViewById(R.id.listView);
            assertEquals(2, rows.getAdapter().getItemCount());
            View gallo = item(rows, 0);
            // The row title puts the option in parentheses after the product name, and label3 is
            // the unit price with extras.
            assertEquals("Gallo pinto con huevo (Huevo frito)", label(gallo, R.id.label1));
            assertEquals("₡ 4,000", label(gallo, R.id.label3));
            assertEquals("Extras:\n1x Natilla", label(gallo, R.id.label2));
            assertEquals("₡ 12,500", label(cart, R.id.subtotal));
            assertEquals("₡ 1,625", label(cart, R.id.iva));
            assertEquals("₡ 14,125", label(cart, R.id.total));
            assertEquals("₡ 1,500", label(cart, R.id.serv_express));

            ((Spinner) item(rows, 1).findViewById(R.id.cantidad)).setSelection(2);
            // Selection 2 is three pancakes: 8000 + 9000 + 1500 = 18,500, plus 13% (2,405) gives
            // 20,905.
            idleFor(100);
            assertEquals("₡ 18,500", label(cart, R.id.subtotal));
            assertEquals("₡ 20,905", label(cart, R.id.total));
            // Removing the first row after confirming leaves one entry: 9000 + 1500 = 10,500, plus
            // 1,365 gives 11,865.
            item(rows, 0).findViewById(R.id.btn_eliminar).performClick();
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals(1, prefs.getCart().length);
            assertEquals("₡ 10,500", label(cart, R.id.subtotal));
            assertEquals("₡ 11,865", label(cart, R.id.total));

            // With the service closed, continuing shows an unavailability dialog and starts
            // nothing.
            cart.continuar(null);
            assertTrue(dialogMessage().startsWith("Lo sentimos, el servicio express no se encuentra disponible"));
            assertNull(nextStarted());
        } finally {
            setExpressOpen("1");
        }
        // Once open again, a fresh cart screen continues to the delivery location screen.
        ExpressCartActivity cart = openCart();
        cart.continuar(null);
        assertEquals(ExpressUbicacionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void expressCartRowsKeepTheChosenQuantityAndShowTheirOwnExtras() throws Exception {
        // Three entries: 4000 × 1, 3500 × 1 and 3000 × 2.
        addToCart("101", "Huevo frito", 1, 1);
        addToCart("101", "Huevo revuelto", 0, 1);
        addToCart("102", null, 0, 2);
        ExpressCartActivity cart = openCart();
        RecyclerView rows = cart.findViewById(R.id.listView);
        // Pancakes from 2 to 3 and back to 2 on the same row.
        Spinner pancakes = item(rows, 2).findViewById(R.id.cantidad);
        // Selections go 2 then 1, so the stored count must end at 2 and the subtotal at 4000 +
        // 3500 + 6000 + 1500 = 15,000, showing the second change replaced the first.
        pancakes.setSelection(2);
        idleFor(100);
        pancakes.setSelection(1);
        idleFor(100);
        assertEquals(2, prefs.getCart()[2].getInt("COUNT"));
        assertEquals("₡ 15,000", label(cart, R.id.subtotal));

        // The list reuses one row for the items in turn, as it does on a scroll.
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        TextView extras = row.itemView.findViewById(R.id.label2);
        // Pancakes have no extras: the label text is left empty.
        rows.getAdapter().bindViewHolder(row, 2);
        assertEquals("", extras.getText().toString());
        // The second gallo entry has all its extras at zero: the label is hidden.
        rows.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.GONE, extras.getVisibility());
        // Back on the first entry, the label must show again with its own single extra rather than
        // stay hidden from the previous bind.
        rows.getAdapter().bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, extras.getVisibility());
        assertEquals("Extras:\n1x Natilla", extras.getText().toString());
    }

    @Test
    public void expressDeliveryPointFollowsTheMapCentreAndNeedsAPhone() throws Exception {
        // A cart entry is needed for continuar to leave the cart screen.
        addToCart("102", null, 0, 1);
        // The permission is granted before the screen opens, so it can ask for a location at once.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ExpressCartActivity cart = openCart();
        cart.continuar(null);
        ExpressUbicacionActivity where = open(ExpressUbicacionActivity.class, nextStarted());
        GoogleMap map = map(where);
        // The simulated fix is what moves the camera onto its coordinates.
        simulateFix();
        idleFor(100);
        assertEquals(9.9381, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-84.0712, map.getCameraPosition().target.longitude, 1e-9);
        // The member moves the map: its centre is the delivery point.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(9.94, -84.07), 16));
        // After the member moves the map, the idle lets the camera listener take the new centre as
        // the delivery point.
        idleFor(100);

        ((TextView) where.findViewById(R.id.direccion)).setText("Casa 14, Los Robles");
        ((TextView) where.findViewById(R.id.telefono)).setText("8899001");
        where.continuar(null);
        // A seven-digit phone is refused; eight digits pass.
        assertEquals("Debe indicar tu número de teléfono válido para continuar", dialogMessage());
        ((TextView) where.findViewById(R.id.telefono)).setText("88990011");
        where.continuar(null);
        // Confirming this dialog leads to the payment screen.
        assertEquals("¿Desea continuar?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent pay = nextStarted();
        assertEquals(ExpressMetodoPagoActivity.class.getName(), pay.getComponent().getClassName());
        // The coordinates travel as strings of the map centre, here 9.94 and -84.07, not of the
        // first fix.
        assertEquals("9.94", pay.getStringExtra("LAT"));
        assertEquals("-84.07", pay.getStringExtra("LON"));
        assertEquals("88990011", pay.getStringExtra("TELEFONO"));
        assertEquals("Casa 14, Los Robles", pay.getStringExtra("DIRECCION"));
        // The phone is also kept in preferences.
        assertEquals("88990011", prefs.getTelefono());
    }

    @Test
    public void expressDeliveryPointWithoutALocationFixUsesTheClub() throws Exception {
        // No provider is on, so no fix can come and the map must fall back to the fixed point
        // asserted below.
        grantedWithoutAProvider();
        ExpressUbicacionActivity where = open(ExpressUbicacionActivity.class, null);
        GoogleMap map = map(where);
        idleFor(100);
        assertEquals(9.922015190124512, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-84.04309844970703, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void expressDeliveryPointWithoutThePermissionWaitsForALocation() throws Exception {
        // Without the permission the map is not set up and the delivery point stays empty.
        ExpressUbicacionActivity where = open(ExpressUbicacionActivity.class, null);
        ((TextView) where.findViewById(R.id.telefono)).setText("88990011");
        where.continuar(null);
        // The phone passes, but with no point the location check refuses.
        assertEquals("Debe indicar tu ubicación en el mapa para continuar", dialogMessage());

        // The member grants the permission and taps the current-location button; the map was never set up.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is set before the button tap so the location request finds it.
        simulateFix();
        where.goToCurrentPoint(null);
        // The point field is set once the location request answers; the sleep and idle let any
        // trailing work run before continuing.
        waitFor(() -> where.point != null);
        Thread.sleep(200);
        idleFor(100);
        where.continuar(null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The payment intent gets the fix's latitude, so the point was taken without a map.
        assertEquals("9.9381", nextStarted().getStringExtra("LAT"));
    }

    @Test
    public void expressDeliveryPointsLocationButtonWithNoFixSaysSo() throws Exception {
        // Permission but no simulated fix: the button's request finds no location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ExpressUbicacionActivity where = open(ExpressUbicacionActivity.class, null);
        where.goToCurrentPoint(null);
        // The toast text is matched exactly as the screen writes it.
        waitFor(() -> "No se puedo acceder a tu ubicación actual".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void expressPaymentChecksTheMethodAndCashThenSendsTheOrder() throws Exception {
        // Cart 8000 + 3000; with the 1500 fee and 13% tax the total to pay is 14,125.
        addToCart("101", "Huevo frito", 1, 2);
        addToCart("102", null, 0, 1);
        ExpressMetodoPagoActivity pay = open(ExpressMetodoPagoActivity.class, paymentIntent());
        assertEquals("Total a pagar: ₡ 14,125", label(pay, R.id.label_total));
        // Member 1001's stored credit flag is TRUE, so the credit choice is enabled.
        assertTrue(pay.findViewById(R.id.btn_check_credito).isEnabled());
        // Checks run in order: a method must be chosen, then a cash amount given, then the amount
        // must cover the total.
        pay.enviarPedido(null);
        assertEquals("Debe seleccionar un método de pago para continuar.", dialogMessage());
        pay.findViewById(R.id.btn_check_efectivo).performClick();
        pay.enviarPedido(null);
        assertEquals("Debe indicar la cantidad con la que desea pagar.", dialogMessage());
        ((TextView) pay.findViewById(R.id.cantidad_efectivo)).setText("14000");
        pay.enviarPedido(null);
        // 14000 is below 14,125 and is refused; 20000 is accepted next.
        assertEquals("El monto a pagar indicado es menor que el total de la orden.", dialogMessage());
        ((TextView) pay.findViewById(R.id.cantidad_efectivo)).setText("20000");
        // The order count before sending is the index the new order takes.
        int orders = Backend.db.getJSONArray("expressPedidos").length();
        pay.enviarPedido(null);
        // An emptied cart marks a sent order.
        waitFor(() -> prefs.isCartEmpty());
        JSONObject order = Backend.db.getJSONArray("expressPedidos").getJSONObject(orders);
        // The cash choice is sent as "3", with the amount paid in PAGA_CON.
        assertEquals("3", order.getString("FORMA_PAGO"));
        assertEquals("20000", order.getString("PAGA_CON"));
        // TOTAL is the products alone, 8000 + 3000, without the fee or tax, written as a double.
        assertEquals("11000.0", order.getString("TOTAL"));
        // LAT comes from the intent paymentIntent builds.
        assertEquals(9.9381, order.getDouble("LAT"), 1e-9);
        assertEquals(2, order.getJSONArray("PRODUCTOS").length());
        assertEquals("Gallo pinto con huevo", order.getJSONArray("PRODUCTOS").getJSONObject(0).getString("NOMBRE"));

        // The success dialog's neutral button opens my orders in a new task that clears the back
        // stack, and finishes the payment screen.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        Intent mine = nextStarted();
        assertEquals(ExpressMisPedidosActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                mine.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void expressPaymentAsksForTheCashAmountWhenItIsNotANumber() throws Exception {
        // A lone dot is not a number and must be treated like no amount, leaving the cart as it
        // was.
        addToCart("102", null, 0, 1);
        ExpressMetodoPagoActivity pay = open(ExpressMetodoPagoActivity.class, paymentIntent());
        pay.findViewById(R.id.btn_check_efectivo).performClick();
        ((TextView) pay.findViewById(R.id.cantidad_efectivo)).setText(".");
        pay.enviarPedido(null);
        assertEquals("Debe indicar la cantidad con la que desea pagar.", dialogMessage());
        assertFalse(prefs.isCartEmpty());
    }

    @Test
    public void expressCreditIsOffForAMemberWithoutCreditAndTheBackendRefusesIt() throws Exception {
        // Registering another member with user id 1002 changes the credit flag the menu load
        // stores.
        prefs.registerUser("Luis Solís Rojas", "3307", "luis.solis@correo.example");
        prefs.saveUserId("1002");
        addToCart("102", null, 0, 1);
        ExpressMetodoPagoActivity pay = open(ExpressMetodoPagoActivity.class, paymentIntent());
        // Credit is off for this member.
        assertFalse(pay.findViewById(R.id.btn_check_credito).isEnabled());
        // Had the app sent credit anyway, the backend refuses it and the cart stays.
        pay.checkFormaPago(pay.findViewById(R.id.btn_check_credito));
        // checkFormaPago is called with the disabled credit button to force a choice the screen
        // would not allow, so the server's refusal path runs.
        pay.enviarPedido(null);
        waitFor(() -> "No tiene crédito disponible para pagar este pedido.".equals(dialogMessage()));
        // On refusal the cart is kept.
        assertFalse(prefs.isCartEmpty());
    }

    @Test
    public void myOrdersAreGroupedWithStateAndTheCourierOfAnOrderOnTheWay() throws Exception {
        // My orders is opened from the menu screen's own button.
        CountryExpressActivity menu = open(CountryExpressActivity.class, null);
        menu.verMisPedidos(null);
        ExpressMisPedidosActivity mine = open(ExpressMisPedidosActivity.class, nextStarted());
        ListView list = mine.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // Order 7001 is the seeded order on its way.
        int enRuta = position(list, "7001");
        // Row 0 is the EN CURSO header; rows carry either an ID or a HEADER key, which position()
        // looks for.
        assertEquals("EN CURSO", label(row(list, 0), R.id.label0));
        View courier = row(list, enRuta);
        assertEquals("Pedido #7001", label(courier, R.id.label1));
        assertEquals("EN RUTA", label(courier, R.id.label3));
        assertEquals(View.VISIBLE, courier.findViewById(R.id.label4).getVisibility());
        assertFalse(label(courier, R.id.label4).isEmpty());
        // The courier's phone is shown as eight digits in parentheses.
        assertTrue(label(courier, R.id.telefono).matches("\\([0-9]{8}\\)"));
        assertEquals(View.VISIBLE, courier.findViewById(R.id.btn_ver_ruta).getVisibility());
        View done = row(list, position(list, "7000"));
        assertEquals("ENTREGADO", label(done, R.id.label3));
        // The ANTERIORES header comes after the on-route order, so past orders are listed under
        // it.
        assertTrue(position(list, "ANTERIORES") > enRuta);

        // The route button opens tracking with the order's JSON in the PEDIDO extra; tapping the
        // row itself opens the order detail.
        courier.findViewById(R.id.btn_ver_ruta).performClick();
        Intent route = nextStarted();
        assertEquals(ExpressTrackingActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("7001", new JSONObject(route.getStringExtra("PEDIDO")).getString("ID"));
        courier.findViewById(R.id.menu_row_layout).performClick();
        assertEquals(ExpressDetallesPedidoActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The action bar's back button restarts the menu screen in a new task that clears the
        // stack.
        mine.getSupportActionBar().getCustomView().findViewById(R.id.backButton).performClick();
        Intent back = nextStarted();
        assertEquals(CountryExpressActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                back.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void myOrdersKeepTheirListOnAnAnswerWithoutACategoryAndHideTheProgressBarOnAFailure() throws Exception {
        // Built with setup so the list can be paused and resumed later.
        ActivityController<ExpressMisPedidosActivity> mc = Robolectric.buildActivity(ExpressMisPedidosActivity.class).setup();
        ListView list = mc.get().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        int rows = list.getAdapter().getCount();
        // The reloaded answer has a single category whose order list is empty; the screen must
        // keep the rows it had, with order 7001 still among them.
        mc.get().reload(new JSONObject().put("PEDIDOS", new JSONArray().put(new JSONObject().put("PEDIDOS", new JSONArray()))));
        assertEquals(rows, list.getAdapter().getCount());
        assertTrue(position(list, "7001") >= 0);

        // With the list call failing, the next resume must still hide the progress bar.
        Backend.failing = "getMisPedidos";
        mc.pause().resume();
        waitFor(() -> mc.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void anOrderShowsItsProductsAndIsCancelledWhileCancellable() throws Exception {
        // sendOrder places a one-pancake card order and returns its ID.
        String id = sendOrder();
        ActivityController<ExpressMisPedidosActivity> mc = Robolectric.buildActivity(ExpressMisPedidosActivity.class).setup();
        ListView list = mc.get().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && position(list, id) >= 0);
        // A new order shows as RECIBIDO.
        assertEquals("RECIBIDO", label(row(list, position(list, id)), R.id.label3));
        row(list, position(list, id)).findViewById(R.id.menu_row_layout).performClick();
        ExpressDetallesPedidoActivity detail = open(ExpressDetallesPedidoActivity.class, nextStarted());
        assertEquals("PEDIDO #" + id, label(detail, R.id.label0));
        // Detail totals: 3000 + the 1500 fee = 4,500, plus 13% (585) = 5,085.
        assertEquals("₡ 4,500", label(detail, R.id.subtotal));
        assertEquals("₡ 5,085", label(detail, R.id.total));
        ListView products = detail.findViewById(R.id.listView);
        waitFor(() -> products.getAdapter() != null);
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("Pancakes", label(row(products, 0), R.id.label1));
        // A received order can be cancelled, so the button shows.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancelar_button).getVisibility());

        // Cancelling asks first, then finishes the detail screen once the server answers.
        detail.cancelarPedido(null);
        assertEquals("¿Seguro que desea cancelar este pedido?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);
        // Resuming the list fetches it again: the order now shows CANCELADO and sits under the
        // ANTERIORES header.
        mc.pause().resume();
        waitFor(() -> "CANCELADO".equals(label(row(list, position(list, id)), R.id.label3)));
        assertTrue(position(list, "ANTERIORES") < position(list, id));
        row(list, position(list, id)).findViewById(R.id.menu_row_layout).performClick();
        detail = open(ExpressDetallesPedidoActivity.class, nextStarted());
        // Reopened, the cancelled order no longer offers cancel.
        assertEquals(View.GONE, detail.findViewById(R.id.cancelar_button).getVisibility());
    }

    @Test
    public void anOrdersLinesShowTheirOwnExtras() throws Exception {
        // Two gallo entries plus the pancake sendOrder adds make three order lines.
        addToCart("101", "Huevo frito", 1, 1);
        addToCart("101", "Huevo revuelto", 0, 1);
        String id = sendOrder();
        ExpressMisPedidosActivity mine = open(ExpressMisPedidosActivity.class, null);
        ListView list = mine.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && position(list, id) >= 0);
        row(list, position(list, id)).findViewById(R.id.menu_row_layout).performClick();
        ExpressDetallesPedidoActivity detail = open(ExpressDetallesPedidoActivity.class, nextStarted());
        ListView products = detail.findViewById(R.id.listView);
        waitFor(() -> products.getAdapter() != null);
        assertEquals(3, products.getAdapter().getCount());

        // The list reuses one row for the lines in turn, as it does on a scroll.
        View line = products.getAdapter().getView(0, null, products);
        assertEquals("Extras:\n1x Natilla", label(line, R.id.label2));
        line = products.getAdapter().getView(2, line, products);
        assertEquals("Pancakes", label(line, R.id.label1));
        // The pancake line has no extras: empty text.
        assertEquals("", label(line, R.id.label2));
        line = products.getAdapter().getView(1, line, products);
        // The second gallo line's extras are all zero: hidden.
        assertEquals(View.GONE, line.findViewById(R.id.label2).getVisibility());
        line = products.getAdapter().getView(0, line, products);
        assertEquals(View.VISIBLE, line.findViewById(R.id.label2).getVisibility());
        assertEquals("Extras:\n1x Natilla", label(line, R.id.label2));
    }

    @Test
    public void trackingShowsTheDeliveryPointAndTheCourierComingCloser() throws Exception {
        // Permission granted so the tracking screen can use location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ExpressMisPedidosActivity mine = open(ExpressMisPedidosActivity.class, null);
        ListView list = mine.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        row(list, position(list, "7001")).findViewById(R.id.btn_ver_ruta).performClick();
        ExpressTrackingActivity track = open(ExpressTrackingActivity.class, nextStarted());
        GoogleMap map = map(track);
        // Two markers: the delivery point first, the courier second.
        waitFor(() -> map.getMarkers().size() == 2);
        Marker home = map.getMarkers().get(0), courier = map.getMarkers().get(1);
        assertEquals("Punto de entrega", home.getTitle());
        assertEquals(9.9381, home.getPosition().latitude, 1e-9);
        assertEquals("Repartidor", courier.getTitle());
        // Distances start at the largest double so the first poll always counts as closer.
        double before = Double.MAX_VALUE;
        for (int poll = 0; poll < 2; poll++) {
            LatLng was = courier.getPosition();
            // Ten seconds of idle is one poll interval; each poll reads the order, which moves the
            // courier a step.
            idleFor(10000);
            waitFor(() -> !courier.getPosition().equals(was));
            // Distance in degrees from the courier to the delivery point (9.9381, -84.0712);
            // adding 84.0712 is subtracting the point's longitude.
            double distance = Math.hypot(courier.getPosition().latitude - 9.9381, courier.getPosition().longitude + 84.0712);
            assertTrue(distance < before);
            before = distance;
        }
    }

    @Test
    public void trackingPollsOnceEveryTenSecondsOnlyWhileShownAndFramesBothPoints() throws Exception {
        grantedWithoutAProvider();
        // A fresh order created 30 minutes ago with no reads yet.
        String id = courierOnTheWay();
        // The tracking intent carries only the order ID.
        ActivityController<ExpressTrackingActivity> tc = Robolectric.buildActivity(ExpressTrackingActivity.class,
                new Intent(app(), ExpressTrackingActivity.class).putExtra("PEDIDO", new JSONObject().put("ID", id).toString())).setup();
        GoogleMap map = map(tc.get());
        waitFor(() -> map.getMarkers().size() == 2);
        Marker home = map.getMarkers().get(0), courier = map.getMarkers().get(1);

        // Hidden, the screen does not poll.
        tc.pause();
        // Twenty paused seconds would be two polls if the timer kept running; the sleep and idle
        // let any request in flight finish, so only the opening fetch counts: 1 read.
        idleFor(20000);
        Thread.sleep(300);
        idleFor(10);
        assertEquals(1, reads(id));

        // Shown again, twice: a fetch each time, then one poll every 10 s.
        LatLng was = courier.getPosition();
        // Resuming fetches at once: read 2.
        tc.resume();
        waitFor(() -> !courier.getPosition().equals(was));
        // The camera frames the courier, south-east of the delivery point, and the point.
        assertEquals((courier.getPosition().longitude + home.getPosition().longitude) / 2, map.getCameraPosition().target.longitude, 1e-9);
        // The camera target is the midpoint of the two markers in latitude and longitude.
        assertEquals((courier.getPosition().latitude + home.getPosition().latitude) / 2, map.getCameraPosition().target.latitude, 1e-9);
        LatLng was2 = courier.getPosition();
        // Pause and resume again: another immediate fetch, read 3.
        tc.pause().resume();
        waitFor(() -> !courier.getPosition().equals(was2));
        LatLng was3 = courier.getPosition();
        // One interval later the scheduled poll makes read 4; the sleep and idle show the two
        // resumes did not queue an extra poll.
        idleFor(10000);
        waitFor(() -> !courier.getPosition().equals(was3));
        Thread.sleep(300);
        idleFor(10);
        assertEquals(4, reads(id));

        // Closed while a fetch is out: nothing polls after.
        tc.pause().resume();
        // The resume starts a fetch (read 5) and the screen is destroyed while it is out; once it
        // lands, a further interval adds no read.
        tc.pause().stop().destroy();
        waitFor(() -> reads(id) == 5);
        Thread.sleep(300);
        idleFor(10);
        idleFor(10000);
        Thread.sleep(300);
        idleFor(10);
        assertEquals(5, reads(id));
    }

    @Test
    public void trackingTakesALocationFixWithoutAMap() throws Exception {
        // The screen opens without the permission, so its map is not set up.
        ExpressTrackingActivity track = open(ExpressTrackingActivity.class,
                new Intent(app(), ExpressTrackingActivity.class).putExtra("PEDIDO", new JSONObject().put("ID", courierOnTheWay()).toString()));
        // The permission comes after the screen opened without its map; the member taps the current-location button.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission and fix come only after opening; the button must take the fix without a map.
        simulateFix();
        track.goToCurrentPoint(null);
        // The sleep and idle let the location request and its callbacks run; the screen must still
        // be open afterwards.
        Thread.sleep(2500);
        idleFor(100);
        assertFalse(track.isFinishing());
    }

    @Test
    public void trackingsLocationButtonWithNoFixSaysSo() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ExpressTrackingActivity track = open(ExpressTrackingActivity.class,
                new Intent(app(), ExpressTrackingActivity.class).putExtra("PEDIDO", new JSONObject().put("ID", courierOnTheWay()).toString()));
        track.goToCurrentPoint(null);
        waitFor(() -> "No se puedo acceder a tu ubicación actual".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A new order of Ana's that left the club 30 minutes ago, its courier at the club (south-east of the point). */
    private static String courierOnTheWay() throws Exception {
        // The id is 900000 plus the microsecond clock modulo 100000, so it falls between 900000
        // and 999999; a clock of 123456789 microseconds gives 956789.
        String id = String.valueOf(900000 + System.nanoTime() / 1000 % 100000);
        synchronized (Backend.class) {
            // PASOS starts at 0 and counts the reads; CREADO is 30 minutes before now; LAT and LON
            // equal the simulated fix.
            Backend.db.getJSONArray("expressPedidos").put(new JSONObject().put("ID", id).put("USER", "1001").put("CARNET", "4521")
                    .put("NOMBRE", "Ana Mora Vargas").put("FORMA_PAGO", "1").put("PAGA_CON", "0").put("TELEFONO_CLIENTE", "88990011")
                    .put("TOTAL", "3000.0").put("DIRECCION", "Casa 14, Los Robles").put("LAT", 9.9381).put("LON", -84.0712)
                    .put("CREADO", System.currentTimeMillis() - 30 * 60000L).put("PASOS", 0).put("CANCELADO", false)
                    .put("PRODUCTOS", new JSONArray()));
        }
        return id;
    }

    /** How many times the app read the order courierOnTheWay made (the backend moves its courier a step each read). */
    private static int reads(String id) {
        // optInt gives 0 if PASOS is absent.
        return backendRow("expressPedidos", "ID", id).optInt("PASOS");
    }

    // ---------- Job 11: guest entry ----------

    @Test
    public void guestEntryIsRefusedForARecentGuestAndSentForNewOnes() throws Exception {
        // The date spinner offers 30 days; selection 3 is three days ahead.
        InvitadosActivity guests = open(InvitadosActivity.class, null);
        Spinner dates = guests.findViewById(R.id.fechaField);
        assertEquals(30, dates.getCount());
        dates.setSelection(3);
        idleFor(100);
        // The screen counts its days in GMT-6 but writes them in the device's zone.
        String fecha = Backend.date(3, "dd/MM/yyyy");

        // A new cédula is 2 followed by the first eight digits of the nano clock, nine digits in
        // all, meeting the national length rule.
        String nuevo = "2" + String.valueOf(System.nanoTime()).substring(0, 8);
        // Row 0 gets the new guest; the otro button on the second-to-last row adds a second row
        // for the recent guest.
        guestRow(guests, 0, nuevo, "Sofía Brenes Mata");
        guestButton(guests, 2, R.id.otroInvitadoBtn);
        guestRow(guests, 1, "109870654", "Marco Rojas Soto");
        // The recent guest's last entry was five days back, so the send is refused with a message
        // naming them and that date.
        guestButton(guests, 1, R.id.enviarButton);
        waitFor(() -> dialogMessage() != null && dialogMessage().contains("Marco Rojas Soto"));
        assertTrue(dialogMessage().contains(" El invitado Marco Rojas Soto no puede ingresar porque su último ingreso fue el "
                + Backend.date(-5, "dd/MM/yyyy") + "."));
        // A refusal stores nobody: even the new guest is absent.
        assertNull(backendRow("visitasInvitados", "cedula", nuevo));

        // Replacing row 1 with another new guest lets the whole list go through.
        String otro = "3" + String.valueOf(System.nanoTime()).substring(0, 8);
        guestRow(guests, 1, otro, "Diego Brenes Mata");
        guestButton(guests, 1, R.id.enviarButton);
        waitFor(() -> "Su solicitud fue enviada con exito.".equals(dialogMessage()));
        assertNotNull(backendRow("visitasInvitados", "cedula", nuevo));
        // The stored date is the one selected, three days ahead, in dd/MM/yyyy.
        assertEquals(fecha, backendRow("visitasInvitados", "cedula", otro).getString("fecha"));
    }

    @Test
    public void guestEntryChecksCedulasAndNames() throws Exception {
        InvitadosActivity guests = open(InvitadosActivity.class, null);
        // An empty list is refused first.
        guestButton(guests, 1, R.id.enviarButton);
        assertEquals("No hay cédulas para enviar.", dialogMessage());
        // Five digits fit neither length, nine for nationals or twelve for foreigners.
        guestRow(guests, 0, "12345", "Pedro Soto");
        guestButton(guests, 1, R.id.enviarButton);
        assertEquals("Las cédulas deben ser de 9 dígitos para nacionales y 12 dígitos para extranjeros.", dialogMessage());
        // Twelve digits pass, but a one-word name lacks a surname.
        guestRow(guests, 0, "123456789012", "Pedro");
        guestButton(guests, 1, R.id.enviarButton);
        assertEquals("El nombre debe incluir apellido.", dialogMessage());
    }

    @Test
    public void guestEntryLetsTheMemberGoOnWhenTheServerFails() throws Exception {
        InvitadosActivity guests = open(InvitadosActivity.class, null);
        // With the guest list call failing, the sending dialog must still close.
        Backend.failing = "ListaVisitantes";
        guestRow(guests, 0, "109870654", "Marco Rojas Soto");
        guestButton(guests, 1, R.id.enviarButton);
        Dialog sending = ShadowDialog.getLatestDialog();
        waitFor(() -> !sending.isShowing());
    }

    // ---------- Job 9: Country To Go ----------

    @Test
    public void countryToGoMenuCartAndOrder() throws Exception {
        // Reached through the home menu's gastronomy and then To Go buttons.
        CountryToGoActivity ctg = open(CountryToGoActivity.class, fromHomeMenu(R.id.buttonGastronomia, R.id.buttonCountryToGo));
        ListView menu = ctg.findViewById(R.id.listView);
        waitFor(() -> menu.getAdapter() != null);
        // Six rows with a header at 0; continuing with an empty cart is refused.
        assertEquals(6, menu.getAdapter().getCount());
        assertEquals("Entradas", label(row(menu, 0), R.id.label0));
        ctg.findViewById(R.id.continuarButton).performClick();
        assertEquals("No hay artículos en el carrito de compras.", dialogMessage());
        // Ceviche gets 2 plus taps, lomito 2 plus and 1 minus: 2 × 4500 + 1 × 9500 = 18,500 over 3
        // units.
        View ceviche = row(menu, 1), lomito = row(menu, 5);
        ceviche.findViewById(R.id.plus_btn).performClick();
        ceviche.findViewById(R.id.plus_btn).performClick();
        lomito.findViewById(R.id.plus_btn).performClick();
        lomito.findViewById(R.id.plus_btn).performClick();
        lomito.findViewById(R.id.minus_btn).performClick();
        assertEquals("2", label(ceviche, R.id.label4));
        assertEquals("₡ 18,500", label(ctg, R.id.label1));
        assertEquals("3", label(ctg, R.id.label2));
        ctg.findViewById(R.id.continuarButton).performClick();

        // The cart screen checks the phone first for presence, then for eight digits.
        CtgCartActivity cart = open(CtgCartActivity.class, nextStarted());
        cart.sendOrder(null);
        assertEquals("Debes llenar el campo de teléfono para poder verificar la orden.", dialogMessage());
        ((TextView) cart.findViewById(R.id.telefonoField)).setText("8877665");
        cart.sendOrder(null);
        assertEquals("El número de teléfono debe ser de 8 dígitos.", dialogMessage());
        ((TextView) cart.findViewById(R.id.telefonoField)).setText("88776655");
        ((TextView) cart.findViewById(R.id.commentField)).setText("Recojo a las 7");
        // Order index before sending.
        int orders = Backend.db.getJSONArray("ctgPedidos").length();
        cart.sendOrder(null);
        waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("Orden #"));
        JSONObject order = Backend.db.getJSONArray("ctgPedidos").getJSONObject(orders);
        // The order text lists each line as count, name and unit price, separated by a literal
        // backslash and n, as the escaped string asserts.
        assertEquals(" - 2 x Ceviche de corvina - Precio:4500 \\n - 1 x Lomito a la parrilla - Precio:9500 \\n", order.getString("ORDEN"));
        assertEquals("Recojo a las 7", order.getString("COMENTARIO"));
        // The reply dialog names the stored order ID and the phone.
        assertEquals("Orden #" + order.getString("ID") + " recibida. Le llamaremos al 88776655 cuando esté lista para recoger.", dialogMessage());
    }

    @Test
    public void countryToGoFragmentShowsTheMenuAndCountsTheCart() throws Exception {
        // A failed load hides the progress bar, on the To Go screen as in the fragment; the next resume loads the menu.
        Backend.failing = "getCtgMenu";
        // The screen version with the menu failing: its progress bar is hidden.
        CountryToGoActivity screen = open(CountryToGoActivity.class, null);
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ActivityController<FragmentActivity> hc = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = hc.get();
        // The fragment is hosted in a bare FragmentActivity and added with commitNow so its view
        // exists at once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, CountryToGoFragment.newInstance(1)).commitNow();
        ListView menu = host.findViewById(R.id.listView);
        waitFor(() -> host.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        Backend.failing = null;
        // Clearing the failure and resuming the host reloads the fragment's menu.
        hc.pause().resume();
        waitFor(() -> menu.getAdapter() != null);
        assertEquals(6, menu.getAdapter().getCount());
        View ceviche = row(menu, 1);
        ceviche.findViewById(R.id.plus_btn).performClick();
        ceviche.findViewById(R.id.plus_btn).performClick();
        assertEquals("2", label(ceviche, R.id.label4));
        // Two ceviches: 2 × 4500 = 9,000 over 2 units.
        assertEquals("₡ 9,000", label(host, R.id.label1));
        assertEquals("2", label(host, R.id.label2));
    }

    // ---------- Job 10: bills ----------

    @Test
    public void billsShowOpenAndMonthAccountsGroupedWithTotalsOrTheEmptyRow() throws Exception {
        // Bills are reached through the admin menu's accounts button.
        ActivityController<CuentasActivity> cc = Robolectric.buildActivity(CuentasActivity.class, fromHomeMenu(R.id.buttonAdmin, R.id.buttonCuentas)).setup();
        CuentasActivity bills = cc.get();
        ListView list = bills.findViewById(R.id.listView);
        // Open accounts give seven rows; row 0 names the first place and time, row 3 the second
        // place.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        assertEquals("Bar El Hoyo 19", label(row(list, 0), R.id.label7));
        assertEquals(Backend.date(0, "yyyy-MM-dd") + " 11:20", label(row(list, 0), R.id.label9));
        assertEquals("Café americano", label(row(list, 1), R.id.label5));
        // Amounts keep their decimal part: 1500.5 shows as 1,500.5.
        assertEquals("₡ 1,500.5", label(row(list, 2), R.id.label1));
        assertEquals("Restaurante La Terraza", label(row(list, 3), R.id.label7));
        assertEquals("₡ 12,200", label(row(list, 6), R.id.label1));

        // The month button switches to the month's accounts, eleven rows.
        bills.findViewById(R.id.cuentasMesButton).performClick();
        waitFor(() -> list.getAdapter().getCount() == 11);
        assertEquals("Gallo pinto con huevo", label(row(list, 4), R.id.label5));
        assertEquals("₡ 6,500", label(row(list, 6), R.id.label1));

        // Registering another member changes the account the next resume asks for; with no bills a
        // single empty row shows.
        prefs.registerUser("Luis Solís Rojas", "3307", "luis.solis@correo.example");
        cc.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.cuentas_empty_layout).getVisibility());
    }

    @Test
    public void billsHideTheProgressBarWhenTheServiceFails() throws Exception {
        // The bills service fails for both the screen and the fragment, and each must hide its
        // progress bar.
        Backend.failing = "ConsultaFactura";
        CuentasActivity bills = open(CuentasActivity.class, null);
        waitFor(() -> bills.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        CuentasFragment fragment = CuentasFragment.newInstance(1);
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        waitFor(() -> fragment.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    // ---------- Jobs 12-13: invitations ----------

    @Test
    public void invitationsAreListedCancelledAndSharedAsAQrImage() throws Exception {
        // The invitation is created straight through ServerClient, waiting for the answer, before
        // the list screen opens.
        call(h -> ServerClient.crearInvitacion("2", Backend.date(1, "dd/MM/yyyy") + " 09:00:00", "Mario Castro Ruiz", "115550123", "1", "4521", "Ana Mora Vargas", h));
        // Its ID_VISITA is read back to check its state later.
        String id = backendRow("invitaciones", "nombreVisita", "Mario Castro Ruiz").getString("ID_VISITA");
        ActivityController<InvitadosActivity2> lc = Robolectric.buildActivity(InvitadosActivity2.class, fromHome(R.id.buttonInvitado)).setup();
        RecyclerView list = lc.get().findViewById(R.id.lista);
        waitFor(() -> list.getAdapter() != null);
        View row = item(list, invitation(list, "Mario Castro Ruiz"));
        // The row shows the visit type by name.
        assertEquals("Tipo de visita: Amigo", label(row, R.id.textView_tipo_visita));

        // Sharing writes the QR as images/image.png in the cache dir and wraps a share intent for
        // it, served through a content provider, in a chooser.
        row.findViewById(R.id.imageButton_compartir).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(app().getPackageManager().resolveContentProvider(uri.getAuthority(), 0));
        assertTrue(new File(app().getCacheDir(), "images/image.png").length() > 0);

        // Cancelling asks, then marks the invitation CANCELADA in the store; a reopened list
        // leaves it out.
        row.findViewById(R.id.imageButton_borrar).performClick();
        assertEquals("¿Seguro que desea cancelar esta invitacion?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "CANCELADA".equals(backendRow("invitaciones", "ID_VISITA", id).optString("estado")));
        InvitadosActivity2 again = open(InvitadosActivity2.class, lc.getIntent());
        RecyclerView list2 = again.findViewById(R.id.lista);
        waitFor(() -> list2.getAdapter() != null);
        assertEquals(-1, invitation(list2, "Mario Castro Ruiz"));
    }

    @Test
    public void anInvitationMissingAShownFieldStillCancelsItself() throws Exception {
        // Both invitations are created through ServerClient so each has a stored id.
        for (String nombre : new String[] {"Laura Mena Quirós", "Jorge Mena Quirós"}) {
            call(h -> ServerClient.crearInvitacion("2", Backend.date(1, "dd/MM/yyyy") + " 09:00:00", nombre, "115550124", "1", "4521", "Ana Mora Vargas", h));
        }
        String laura = backendRow("invitaciones", "nombreVisita", "Laura Mena Quirós").getString("ID_VISITA");
        String jorge = backendRow("invitaciones", "nombreVisita", "Jorge Mena Quirós").getString("ID_VISITA");
        // The rows handed to the adapter: the second lacks FECHA_INGRESO, one of the fields a row
        // shows.
        JSONObject[] rows = {
                new JSONObject().put("ID_VISITA", laura).put("FECHA_INGRESO", "01/01/2099 09:00").put("NOMBRE_VISITA", "Laura Mena Quirós").put("TIPO_VISITA", "Amigo"),
                new JSONObject().put("ID_VISITA", jorge).put("NOMBRE_VISITA", "Jorge Mena Quirós").put("TIPO_VISITA", "Amigo")};
        // One row's holder bound to the first invitation and then reused for the second.
        InvitadosActivity2 screen = open(InvitadosActivity2.class, null);
        // The adapter is built from those rows directly, with the screen as its context.
        RecyclerView.Adapter adapter = new InvitadosAdapter2(rows, screen);
        RecyclerView.ViewHolder row = adapter.createViewHolder(screen.findViewById(R.id.lista), 0);
        adapter.bindViewHolder(row, 0);
        // Binding the holder to the first row and then to the second must leave it tied to the
        // second.
        adapter.bindViewHolder(row, 1);
        assertEquals("Jorge Mena Quirós", label(row.itemView, R.id.textView_nombre));
        // Cancel on the reused holder must cancel the second invitation, not the one it was first
        // bound to; the first stays ACTIVA.
        row.itemView.findViewById(R.id.imageButton_borrar).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "CANCELADA".equals(backendRow("invitaciones", "ID_VISITA", jorge).optString("estado")));
        assertEquals("ACTIVA", backendRow("invitaciones", "ID_VISITA", laura).getString("estado"));
    }

    @Test
    public void aNewInvitationNeedsEachFieldAndThenShowsOnTheList() throws Exception {
        // The list screen is kept as a controller so a result can be delivered to it later.
        ActivityController<InvitadosActivity2> lc = Robolectric.buildActivity(InvitadosActivity2.class).setup();
        lc.get().nuevaInvitacion(null);
        Intent create = nextStarted();
        CrearInvitacionActivity form = open(CrearInvitacionActivity.class, create);
        Spinner visitas = form.findViewById(R.id.spinner_tipo_visita);
        // Three visit types arrive from the server before the form is usable.
        waitFor(() -> visitas.getAdapter() != null && visitas.getAdapter().getCount() == 3);
        // Saving checks, in order, the date, the time, the name and the identification.
        form.guardar(null);
        assertEquals("Debe ingresar la fecha.", dialogMessage());
        // The host's clock: the framework's calendars read Robolectric's clock, which starts at
        // 1970 and stands still; set it to now, a minute ahead so that it stays past the app's
        // own reading of the time however long the picker takes to load.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() + 60000 - ShadowSystem.currentTimeMillis()));
        // The date field opens a DatePickerDialog, set three days ahead and confirmed.
        form.findViewById(R.id.field_fecha).performClick();
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, 3);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        form.guardar(null);
        assertEquals("Debe ingresar la hora.", dialogMessage());
        form.findViewById(R.id.field_hora).performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 15:30 on the picker shows as 03:30 PM and is stored as 15:30:00.
        tp.updateTime(15, 30);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertEquals("03:30 PM", label(form, R.id.field_hora));
        form.guardar(null);
        assertEquals("Debe ingresar el nombre del invitado.", dialogMessage());
        ((TextView) form.findViewById(R.id.editText_nombre)).setText("Elena Vargas Solano");
        form.guardar(null);
        assertEquals("Debe ingresar la identificación.", dialogMessage());
        ((TextView) form.findViewById(R.id.editText_identificacion)).setText("P1234567");
        ((Spinner) form.findViewById(R.id.spinner_tipo_identificacion)).setSelection(1);
        // Identification type selection 1 is stored as "2" and visit type selection 2 as "3": each
        // stored value is its position plus one.
        visitas.setSelection(2);
        form.guardar(null);
        // Saving succeeds with a dialog naming the guest; confirming finishes the form with
        // RESULT_OK.
        waitFor(() -> "La invitación de Elena Vargas Solano fue creada.".equals(dialogMessage()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject stored = backendRow("invitaciones", "nombreVisita", "Elena Vargas Solano");
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(when.getTime()) + " 15:30:00", stored.getString("fecha"));
        assertEquals("2", stored.getString("tipoIdentificacion"));
        assertEquals("3", stored.getString("tipoVisita"));

        // Delivering RESULT_OK to the list screen makes it finish and start itself again, and the
        // reopened list shows the new invitation as Proveedor.
        shadowOf(lc.get()).receiveResult(create, Activity.RESULT_OK, null);
        assertTrue(lc.get().isFinishing());
        InvitadosActivity2 again = open(InvitadosActivity2.class, nextStarted());
        RecyclerView list = again.findViewById(R.id.lista);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Tipo de visita: Proveedor", label(item(list, invitation(list, "Elena Vargas Solano")), R.id.textView_tipo_visita));
    }

    @Test
    public void anInvitationIsNotSavedWithoutItsTypesAndSaysWhy() throws Exception {
        // With the types call failing, the form says so as it opens.
        Backend.failing = "getDatosInvitaciones";
        CrearInvitacionActivity form = open(CrearInvitacionActivity.class, null);
        waitFor(() -> "No se pudo conectar con el servidor. Intente de nuevo más tarde.".equals(dialogMessage()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // As the date and time pickers set them.
        form.fecha = Backend.date(1, "dd/MM/yyyy");
        form.hora = "15:30:00";
        ((TextView) form.findViewById(R.id.editText_nombre)).setText("Elena Vargas Solano");
        ((TextView) form.findViewById(R.id.editText_identificacion)).setText("P1234567");
        // Saving without loaded types must not save: the same server error dialog shows again.
        form.guardar(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No se pudo conectar con el servidor. Intente de nuevo más tarde.", dialogMessage());
    }

    // ---------- helpers ----------

    /** A ListView's row as its adapter makes it. */
    private static View row(ListView list, int position) {
        // Built with no convertView, so each call makes a fresh row.
        return list.getAdapter().getView(position, null, list);
    }

    /** A RecyclerView's item view, laid out as the window would. */
    private static View item(RecyclerView list, int position) {
        // A short idle lets pending adapter updates land; if the holder is missing, a 1080 by 5000
        // measure and layout creates holders for the positions that fit.
        idleFor(20);
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 5000);
        }
        // A position with no holder even after layout throws a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The ListView position of the order ID or header key. */
    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            JSONObject o = (JSONObject) list.getAdapter().getItem(i);
            // Matches an order row by ID or a header row by its HEADER key; -1 when none matches.
            if (key.equals(o.optString("ID")) || key.equals(o.optString("HEADER"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first invitation row whose name label equals nombre, laying the list out as
     * needed; -1 if none.
     */
    private static int invitation(RecyclerView list, String nombre) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (nombre.equals(label(item(list, i), R.id.textView_nombre))) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a menu product in the cart as the product screen stores it (101 with an option and natillas). */
    private void addToCart(String id, String opcion, int natillas, int count) throws Exception {
        // Every category's subcategories' dishes are searched; a later match replaces an earlier
        // one, and the dish is copied from its string so the store's object is left unchanged.
        JSONObject p = null;
        JSONArray menu = Backend.db.getJSONArray("expressMenu");
        for (int i = 0; i < menu.length(); i++) {
            JSONArray subs = menu.getJSONObject(i).getJSONArray("SUB_CATEGORIAS");
            for (int j = 0; j < subs.length(); j++) {
                JSONArray platos = subs.getJSONObject(j).getJSONArray("PLATOS");
                for (int k = 0; k < platos.length(); k++) {
                    p = platos.getJSONObject(k).getString("ID").equals(id) ? new JSONObject(platos.getString(k)) : p;
                }
            }
        }
        // Throws a NullPointerException when the id is not on the menu.
        double precio = p.getDouble("PRECIO");
        String key = id;
        if (opcion != null) {
            // With an option, the first extra gets the natilla count and the second zero, each
            // natilla adding 500: Huevo frito with 1 natilla gives key "101-Huevo frito-1Natilla"
            // and price 3500 + 500 = 4000.
            p.getJSONArray("EXTRAS").getJSONObject(0).put("COUNT", natillas);
            p.getJSONArray("EXTRAS").getJSONObject(1).put("COUNT", 0);
            precio += 500 * natillas;
            key += "-" + opcion + (natillas > 0 ? "-" + natillas + "Natilla" : "");
            p.put("OPCION", opcion);
        }
        // Without an option the key is the bare id and the price the menu price; the comment
        // passed is empty.
        prefs.addToCart(key, p.put("PRECIO_FINAL", precio).put("NEWKEY", key), count, "");
    }

    private static void setExpressOpen(String estado) throws Exception {
        synchronized (Backend.class) {
            // ESTADO "1" opens the service and "0" closes it, as the cart test uses it.
            Backend.db.getJSONObject("expressServicio").put("ESTADO", estado);
        }
    }

    /** The cart as the menu's cart bar opens it, once the service check has answered. */
    private ExpressCartActivity openCart() throws Exception {
        CountryExpressActivity menu = open(CountryExpressActivity.class, null);
        // An empty express fee means the menu's service check has not answered.
        waitFor(() -> !prefs.getMontoExpres().isEmpty());
        menu.goToCart(null);
        ExpressCartActivity cart = open(ExpressCartActivity.class, nextStarted());
        // The cart's private activo flag is read by reflection; the wait ends when it turns true
        // or after 1.5 s, whichever is first, so a closed service does not stall the test.
        Field activo = ExpressCartActivity.class.getDeclaredField("activo");
        activo.setAccessible(true);
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> {
            try {
                return System.currentTimeMillis() > end || activo.getBoolean(cart);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return cart;
    }

    /** What the delivery screen hands to payment, once the menu has stored the credit and fee. */
    private Intent paymentIntent() throws Exception {
        // Opening the menu stores the credit flag and fee the payment screen reads.
        open(CountryExpressActivity.class, null);
        waitFor(() -> !prefs.getCredito().isEmpty() && !prefs.getMontoExpres().isEmpty());
        return new Intent(app(), ExpressMetodoPagoActivity.class).putExtra("LAT", "9.9381").putExtra("LON", "-84.0712")
                .putExtra("TELEFONO", "88990011").putExtra("DIRECCION", "Casa 14, Los Robles");
    }

    /** Sends a one-pancake order by card through the payment screen; answers its ID. */
    private String sendOrder() throws Exception {
        addToCart("102", null, 0, 1);
        // Order index before sending, used to read back the new order's ID.
        int orders = Backend.db.getJSONArray("expressPedidos").length();
        ExpressMetodoPagoActivity pay = open(ExpressMetodoPagoActivity.class, paymentIntent());
        // Card payment needs no cash amount.
        pay.findViewById(R.id.btn_check_tarjeta).performClick();
        pay.enviarPedido(null);
        waitFor(() -> prefs.isCartEmpty());
        return Backend.db.getJSONArray("expressPedidos").getJSONObject(orders).getString("ID");
    }

    private static GoogleMap map(Activity a) {
        // A one-slot array holds the map the async callback delivers; if the callback has not run
        // within the 50 ms idle, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idleFor(50);
        return map[0];
    }

    /** The intent a home button starts. */
    private static Intent fromHome(int button) {
        // Opens home, taps the button and returns the intent it started.
        open(HomeActivity.class, null).findViewById(button).performClick();
        return nextStarted();
    }

    /** Posts through the app's ServerClient and answers the body ("" on failure). */
    private static String call(java.util.function.Consumer<AsyncHttpResponseHandler> request) throws Exception {
        String[] answer = new String[1];
        // Success stores the body decoded with the platform default charset; failure stores an
        // empty string so the wait ends either way.
        request.accept(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                answer[0] = new String(body);
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable e) {
                answer[0] = "";
            }
        });
        // Waits until either callback has set the answer.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static void staffSays(int conv, String text, String when) throws Exception {
        JSONArray all = Backend.db.getJSONArray("chatMensajes");
        // Message id is conv × 10 plus the current message count: conversation 500012 with 40
        // messages gives 5000160. usuarioId 1 marks the club and leido 0 marks it unread.
        all.put(new JSONObject().put("id", String.valueOf(conv * 10 + all.length())).put("conversacionId", conv).put("usuarioId", "1")
                .put("mensaje", text).put("fechaEnvio", when).put("leido", 0).put("fileURL", "").put("imagen", 0));
    }

    /** Messages of conversation conv from the club (1) and unread, or from the member. */
    private static int count(int conv, boolean unreadFromClub) {
        // Reads under the same lock the seeding uses.
        synchronized (Backend.class) {
            JSONArray all = Backend.db.optJSONArray("chatMensajes");
            int n = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.optJSONObject(i);
                // True counts club messages (usuarioId 1) still unread; false counts every message
                // from member 1001, read or not.
                if (m.optInt("conversacionId") == conv && (unreadFromClub
                        ? m.optString("usuarioId").equals("1") && m.optInt("leido") == 0 : m.optString("usuarioId").equals("1001"))) {
                    n++;
                }
            }
            return n;
        }
    }

    private static void send(ChatViewActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.newMessageTextEdit)).setText(text);
        // Sets the text and then taps send, as the member would.
        chat.findViewById(R.id.buttonEnviar).performClick();
    }

    private static void guestRow(InvitadosActivity guests, int row, String cedula, String nombre) {
        // The children of linearLayout are the guest rows in order; the cédula and name are typed
        // into the given one.
        View cell = ((ViewGroup) guests.findViewById(R.id.linearLayout)).getChildAt(row);
        ((TextView) cell.findViewById(R.id.cedulaField)).setText(cedula);
        ((TextView) cell.findViewById(R.id.nombreField)).setText(nombre);
    }

    /** Taps the "otro" (fromEnd 2) or "enviar" (fromEnd 1) row's button. */
    private static void guestButton(InvitadosActivity guests, int fromEnd, int button) {
        ViewGroup rows = guests.findViewById(R.id.linearLayout);
        // Counts from the last child, so the button is found even after rows were added.
        rows.getChildAt(rows.getChildCount() - fromEnd).findViewById(button).performClick();
    }

    /** The location permission is granted, but no provider (GPS or network) is on, so no fix comes. */
    private static void grantedWithoutAProvider() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off on the shadow LocationManager.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** The device's location provider gives a fix in San José (9.9381, -84.0712). */
    private static void simulateFix() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(9.9381);
        here.setLongitude(-84.0712);
        here.setTime(System.currentTimeMillis());
        // The fix is timestamped now, and the shadow LocationManager delivers it as the GPS
        // provider's location.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }
}
