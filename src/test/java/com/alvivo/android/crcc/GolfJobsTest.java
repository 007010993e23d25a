/*
 * Drives the golf screens of the app under Robolectric. Each test opens an activity, taps its
 * views or calls its click handlers directly, then waits for the asynchronous load or save and
 * checks both the views and the rows the Backend keeps in Backend.db. Screens hand off through
 * intents: started() takes the next intent a screen launched for a given class, and the test opens
 * that intent itself, because Robolectric only records started activities. Backend.failing names
 * one call to fail and is set back to null before a retry, and every direct read of Backend.db
 * holds the Backend class lock.
 */
package com.alvivo.android.crcc;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Golf jobs, each from where the app starts it, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class GolfJobsTest extends AppTestSupport {

    @Test
    public void golfHomeFromTheMenuShowsScheduleReservationsAndAsksTheQuestionOnce() throws Exception {
        // Opens the golf home with the intent the home menu's golf button produces, so the path
        // from the menu is what gets tested.
        HomeGolfActivity golf = open(HomeGolfActivity.class, fromHomeMenu(R.id.buttonGolf));
        // The schedule label fills in asynchronously, so the test polls on its prefix instead of
        // reading it at once.
        waitFor(() -> label(golf, R.id.labelHorario).startsWith("Campo abierto de martes a domingo"));
        ListView list = loaded(golf);
        // Once the list has loaded, the Saturday league question is the latest dialog shown.
        assertEquals("¿Le gustaría participar en la liga de golf de los sábados?", dialogMessage());
        // The negative button records the answer SI, so the yes choice sits on the negative
        // button. The save is asynchronous, which is why the next line polls for the row keyed by
        // the member's USER.
        clickDialog(BUTTON_NEGATIVE);
        waitFor(() -> backendRow("golfRespuestas", "USER", "1001") != null);
        assertEquals("SI", backendRow("golfRespuestas", "USER", "1001").getString("RESP"));

        View salida = rowView(list, "G501");
        // Time, place and holes come from three separate labels of the same row, joined with
        // spaces for a single comparison.
        assertEquals("6:30AM SALIDA HOYO 1 18 HOYOS", label(salida, R.id.label3) + " " + label(salida, R.id.label4) + " " + label(salida, R.id.label5));
        assertEquals("TORNEO", label(rowView(list, "TR802"), R.id.label4));
        // The dialog count is taken before the home is opened again; an unchanged count shows the
        // league question is not asked after an answer is stored.
        int dialogs = ShadowDialog.getShownDialogs().size();
        loaded(home());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void golfHomeRowsCancelPracticeAndLessonAndOpenTheirEditScreens() throws Exception {
        HomeGolfActivity golf = home();
        ListView list = loaded(golf);
        // The practice row and the lesson row both answer their edit button with a cancel
        // confirmation rather than an edit screen. Each is confirmed with the negative button and
        // then waited on until the row leaves the list.
        for (String id : new String[]{"P601", "K701"}) {
            rowView(list, id).findViewById(R.id.editButton).performClick();
            assertEquals("Estás seguro que deseas cancelar esta reservación?", dialogMessage());
            clickDialog(BUTTON_NEGATIVE);
            waitFor(() -> position(list, id) < 0);
        }
        // The rows are gone from both Backend tables, not only from the screen.
        assertNull(backendRow("golfPracticas", "ID", "P601"));
        assertNull(backendRow("golfClases", "ID", "K701"));

        // A single tee time opens the single edit screen with CONFIRM false, because it is an
        // existing booking and not one awaiting confirmation.
        rowView(list, "G501").findViewById(R.id.editButton).performClick();
        Intent single = started(golf, EditReservaGolfActivity.class);
        assertEquals("G501", single.getStringExtra("RESERVA"));
        assertFalse(single.getBooleanExtra("CONFIRM", true));
        rowView(list, "G502").findViewById(R.id.editButton).performClick();
        // A group reservation opens the group edit screen instead, with the same RESERVA extra.
        assertEquals("G502", started(golf, EditReservaGolfGrupoActivity.class).getStringExtra("RESERVA"));
        rowView(list, "TR802").findViewById(R.id.editButton).performClick();
        Intent torneo = started(golf, GolfCrearReservaTorneoActivity.class);
        assertEquals("TR802", torneo.getStringExtra("RESERVA"));
        // The tournament screen is reused for editing; the nueva extra is the string "false", not
        // a boolean, so it is read with getStringExtra.
        assertEquals("false", torneo.getStringExtra("nueva"));
    }

    @Test
    public void bookOneTeeTimeThenConfirmItsCart() throws Exception {
        HomeGolfActivity golf = home();
        // Click handlers are called with a null View, so they must not use their argument.
        golf.reservar(null);
        Intent intent = started(golf, NewReservaGolfActivity.class);
        NewReservaGolfActivity nueva = open(NewReservaGolfActivity.class, intent);
        // The first dialog on the booking screen asks for holes; btn_18 is chosen inside it before
        // it is accepted.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_18).performClick();
        clickDialog(BUTTON_POSITIVE);
        ListView list = loaded(nueva);
        // The horizontal strip holds one cell per bookable day, seven in all.
        assertEquals(7, strip(nueva.findViewById(R.id.horizontalScroll)).getChildCount());
        // Full times still show but with their select button disabled; the time goes in the
        // assertion message so a failure names the slot.
        for (String lleno : new String[]{"7:20", "12:00", "1:00"}) {
            assertFalse(lleno, select(list, lleno).isEnabled());
        }
        assertTrue(select(list, "7:30").isEnabled());
        // label3 of a row gives its free places; 7:30 has exactly one left.
        assertEquals("1 disponible", label(rowWith(list, R.id.label1, "7:30"), R.id.label3));

        // Booking with no time selected shows a message and starts nothing.
        nueva.reservar(null);
        assertEquals("Debes seleccionar un horario para poder reservar.", dialogMessage());
        select(list, "6:40").performClick();
        // The selected block's ID is read from the activity field before booking, to match it
        // against the BLOQUE of the row the Backend creates.
        String bloque = nueva.selectedBloque.getString("ID");
        nueva.reservar(null);
        Intent edit = started(nueva, EditReservaGolfActivity.class);
        // A new booking opens the single edit screen with CONFIRM true, the reverse of opening one
        // from the home.
        assertTrue(edit.getBooleanExtra("CONFIRM", false));
        String id = edit.getStringExtra("RESERVA");
        assertEquals(bloque, reserva(id).getString("BLOQUE"));
        // Reopening the same booking intent reloads the counts, and the 6:40 block now reports 3
        // places, which includes the booking just made.
        assertEquals("3 disponible", label(rowWith(loaded(open(NewReservaGolfActivity.class, intent)), R.id.label1, "6:40"), R.id.label3));

        EditReservaGolfActivity confirm = open(EditReservaGolfActivity.class, edit);
        // The confirm screen shows the booked time once loaded. The first dialog after loading is
        // answered with the negative button. The next one offers the resources, where the cart is
        // chosen and accepted.
        waitFor(() -> "6:40AM".equals(label(confirm, R.id.label3)));
        clickDialog(BUTTON_NEGATIVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_carrito).performClick();
        clickDialog(BUTTON_POSITIVE);
        confirm.reservar(null);
        // reservar saves asynchronously and then finishes the activity, so isFinishing marks the
        // end of the save.
        waitFor(confirm::isFinishing);
        // Confirming sets CONFIRMADA and stores the chosen cart as CARRITO 1 on the same row.
        assertTrue(reserva(id).getBoolean("CONFIRMADA"));
        assertEquals(1, reserva(id).getInt("CARRITO"));
    }

    @Test
    public void playingGroupIsCheckedVerifiedSavedAndBooked() throws Exception {
        HomeGolfActivity golf = home();
        golf.reservaGrupal(null);
        GolfGrupoActivity grupo = open(GolfGrupoActivity.class, started(golf, GolfGrupoActivity.class));
        // The saved-groups spinner gets its adapter after loading; idleFor then lets the screen's
        // remaining startup posts run before fields are touched.
        waitFor(() -> ((Spinner) grupo.findViewById(R.id.grupoField)).getAdapter() != null);
        idleFor(200);
        EditText jugador2 = grupo.findViewById(R.id.jugador2), jugador3 = grupo.findViewById(R.id.jugador3);
        // With only the member in the group, asking for times is refused with the two-player
        // minimum.
        grupo.verHorarios(null);
        assertEquals("Tú grupo debe tener al menos 2 jugadores.", dialogMessage());
        // An unknown carnet is rejected only by verification, which is asynchronous, so the
        // message is polled; the field is then cleared for the search path.
        jugador3.setText("9999");
        grupo.verificarGrupo(null);
        waitFor(() -> "El carnet 9999 no pertenece a ningún socio.".equals(dialogMessage()));
        jugador3.setText("");

        grupo.buscaSocio2(null);
        Dialog buscador = ShadowDialog.getLatestDialog();
        // Searching with an empty field is refused before any call is made.
        buscador.findViewById(R.id.search_btn).performClick();
        assertEquals("Debes ingresar un texto para buscar", dialogMessage());
        ((EditText) buscador.findViewById(R.id.search_field)).setText("solis");
        buscador.findViewById(R.id.search_btn).performClick();
        ListView socios = buscador.findViewById(R.id.listView);
        // Results arrive asynchronously; the first row is built from the adapter to read its name.
        waitFor(() -> "Luis Solís Rojas".equals(label(at(socios, 0), R.id.label1)));
        // Picking a result writes that member's carnet into player 2's field, and the positive
        // button closes the search dialog.
        socios.performItemClick(at(socios, 0), 0, 0);
        assertEquals("3307", jugador2.getText().toString());
        clickDialog(buscador, BUTTON_POSITIVE);

        grupo.verHorarios(null);
        // A group changed since the last verification cannot go on to times until it is verified
        // again.
        assertEquals("Debes verificar tú grupo para poder continuar.", dialogMessage());
        grupo.verificarGrupo(null);
        // Verification rewrites each field as "(carnet) name", which is how the test knows it
        // finished.
        waitFor(() -> "(3307) Luis Solís Rojas".equals(jugador2.getText().toString()));
        ((CheckBox) grupo.findViewById(R.id.guardarCheck)).setChecked(true);
        grupo.verHorarios(null);
        assertEquals("Para guardar este grupo debes digitar un nombre.", dialogMessage());
        ((EditText) grupo.findViewById(R.id.nombreGrupo)).setText("Martes");
        grupo.verHorarios(null);
        Intent intent = started(grupo, NewReservaGolfActivity.class);
        assertEquals("3307", intent.getStringExtra("carnet2"));
        // The saved group keeps the member's own carnet first and player 2's second.
        assertEquals("[\"4521\",\"3307\"]", backendRow("golfGrupos", "NOMBRE", "Martes").getJSONArray("CARNETS").toString());

        NewReservaGolfActivity nueva = open(NewReservaGolfActivity.class, intent);
        // Accepts the holes dialog as it comes.
        clickDialog(BUTTON_POSITIVE);
        ListView list = loaded(nueva);
        // For a group of two, the 7:30 block with a single free place is disabled, unlike in the
        // one-player booking above.
        assertFalse(select(list, "7:30").isEnabled());
        // Cell 1 of the strip is the second day; the time list is reloaded for it before 6:30 is
        // picked.
        strip(nueva.findViewById(R.id.horizontalScroll)).getChildAt(1).performClick();
        select(list, "6:30").performClick();
        nueva.reservar(null);
        Intent edit = started(nueva, EditReservaGolfGrupoActivity.class);
        assertEquals(2, edit.getIntExtra("JUGADORES", 0));
        JSONObject reserva = reserva(edit.getStringExtra("RESERVA"));
        assertTrue(reserva.getBoolean("GRUPO"));
        assertEquals(nueva.selectedBloque.getString("ID"), reserva.getString("BLOQUE"));
        // The second player is stored by USER, and carnet 3307 resolves to user 1002.
        assertEquals("1002", reserva.getJSONArray("JUGADORES").getJSONObject(1).getString("USER"));

        GolfGrupoActivity otro = open(GolfGrupoActivity.class, new Intent(app(), GolfGrupoActivity.class));
        Spinner guardados = otro.findViewById(R.id.grupoField);
        // The saved groups spinner must include the new group; the index 1 chosen next is a saved
        // group, not the blank first entry.
        waitFor(() -> guardados.getAdapter() != null && guardados.getAdapter().getCount() >= 3);
        guardados.setSelection(1);
        // Picking a saved group fills the player fields through the spinner's selection callback,
        // which runs after a layout pass; settle advances the clock until player 3 is filled.
        settle(() -> !label(otro, R.id.jugador3).isEmpty());
        otro.verHorarios(null);
        Intent guardado = started(otro, NewReservaGolfActivity.class);
        // String concatenation turns the missing invitado2 extra into the text "null", so one
        // string checks all three extras.
        assertEquals("2210 5178 null", guardado.getStringExtra("carnet2") + " " + guardado.getStringExtra("carnet3") + " "
                + guardado.getStringExtra("invitado2"));
    }

    @Test
    public void aPlayerSearchedAgainReplacesTheGuestOrMemberPickedBefore() throws Exception {
        HomeGolfActivity golf = home();
        golf.reservaGrupal(null);
        GolfGrupoActivity grupo = open(GolfGrupoActivity.class, started(golf, GolfGrupoActivity.class));
        waitFor(() -> ((Spinner) grupo.findViewById(R.id.grupoField)).getAdapter() != null);
        idleFor(200);
        EditText jugador2 = grupo.findViewById(R.id.jugador2);
        // A guest is entered first, then a member is searched for the same slot; after
        // verification the field shows the member, so the guest was replaced.
        guestAsPlayer2(grupo);
        grupo.buscaSocio2(null);
        Dialog buscador = ShadowDialog.getLatestDialog();
        ((EditText) buscador.findViewById(R.id.search_field)).setText("solis");
        buscador.findViewById(R.id.search_btn).performClick();
        ListView socios = buscador.findViewById(R.id.listView);
        waitFor(() -> socios.getAdapter().getCount() > 0);
        socios.performItemClick(at(socios, 0), 0, 0);
        clickDialog(buscador, BUTTON_POSITIVE);
        grupo.verificarGrupo(null);
        waitFor(() -> "(3307) Luis Solís Rojas".equals(jugador2.getText().toString()));

        // Entering the guest again must in turn replace the member. The verification dialog is
        // waited on until it closes because no message is checked here.
        guestAsPlayer2(grupo);
        grupo.verificarGrupo(null);
        Dialog verificando = ShadowDialog.getLatestDialog();
        waitFor(() -> !verificando.isShowing());
        grupo.verHorarios(null);
        Intent intent = started(grupo, NewReservaGolfActivity.class);
        // The booking intent carries no carnet2, only the guest's cedula in invitado2.
        assertEquals("null 112340567", intent.getStringExtra("carnet2") + " " + intent.getStringExtra("invitado2"));
    }

    @Test
    public void singleReservationChangesCartDropsCaddieAndIsCancelled() throws Exception {
        Intent intent = editFromHome("G503", EditReservaGolfActivity.class);
        EditReservaGolfActivity edit = open(EditReservaGolfActivity.class, intent);
        // label8 shows the assigned caddie's name once the reservation has loaded.
        waitFor(() -> "José Araya Solís".equals(label(edit, R.id.label8)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.cancelCaddieBtn).getVisibility());
        // highlighted compares text colour, and btn_nada, meaning no resource, is the one chosen
        // for this reservation.
        assertTrue(highlighted(edit.findViewById(R.id.btn_nada)));
        // clickRecurso takes the button that was tapped, so the carreta view is passed in
        // directly.
        edit.clickRecurso(edit.findViewById(R.id.btn_carreta));
        edit.reservar(null);
        waitFor(edit::isFinishing);
        // The chosen resource is saved as CARRETA 1 on the reservation row.
        assertEquals(1, reserva("G503").getInt("CARRETA"));

        EditReservaGolfActivity again = open(EditReservaGolfActivity.class, intent);
        // Reopening shows the saved choice, proving it was read back from the Backend.
        waitFor(() -> highlighted(again.findViewById(R.id.btn_carreta)));
        again.editCaddie(null);
        Intent picker = started(again, GolfCaddiesActivity.class);
        assertEquals("G503", picker.getStringExtra("RESERVA"));
        // The caddie picker is told the reservation is not a group one.
        assertFalse(picker.getBooleanExtra("GRUPO", true));
        again.cancelarCaddie(null);
        // Cancelling the caddie asks for confirmation, and the negative button confirms. The label
        // then goes back to the assign prompt, the cancel button is hidden and the CADDIES array
        // is emptied.
        clickDialog(BUTTON_NEGATIVE);
        waitFor(() -> "Asignar Caddie".equals(label(again, R.id.label8)));
        assertEquals(View.GONE, again.findViewById(R.id.cancelCaddieBtn).getVisibility());
        assertEquals(0, reserva("G503").getJSONArray("CADDIES").length());

        again.cancelarReserva(null);
        clickDialog(BUTTON_NEGATIVE);
        waitFor(again::isFinishing);
        // Cancelling the whole single reservation deletes its row.
        assertNull(reserva("G503"));
    }

    @Test
    public void caddiePickerListsFreeCaddiesAssignsOneAndShowsTheEmptyRow() throws Exception {
        Intent intent = editFromHome("G508", EditReservaGolfActivity.class);
        EditReservaGolfActivity edit = open(EditReservaGolfActivity.class, intent);
        edit.editCaddie(null);
        GolfCaddiesActivity picker = open(GolfCaddiesActivity.class, started(edit, GolfCaddiesActivity.class));
        ListView list = loaded(picker);
        List<String> libres = new ArrayList<>();
        // Collects the names in adapter order, so the assertion checks both which caddies are free
        // and their order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            libres.add(label(at(list, i), R.id.label1));
        }
        assertEquals("[Mario Vargas Mora, José Araya Solís, Andrés Solano Brenes]", libres.toString());
        picker.reservar(null);
        // Booking without a selected caddie is refused with a message.
        assertEquals("Debes seleccionar un caddie para poder reservar.", dialogMessage());
        rowWith(list, R.id.label1, "José Araya Solís").findViewById(R.id.selectButton).performClick();
        picker.reservar(null);
        waitFor(picker::isFinishing);
        // The picker stores the chosen caddie's ID, not the name, in CADDIES.
        assertEquals("[\"C2\"]", caddies("G508"));
        EditReservaGolfActivity back = open(EditReservaGolfActivity.class, intent);
        // Reopening the edit screen from the same intent shows the new caddie's name.
        waitFor(() -> "José Araya Solís".equals(label(back, R.id.label8)));

        EditReservaGolfActivity sinServicio = open(EditReservaGolfActivity.class, editFromHome("G510", EditReservaGolfActivity.class));
        sinServicio.editCaddie(null);
        ListView empty = loaded(open(GolfCaddiesActivity.class, started(sinServicio, GolfCaddiesActivity.class)));
        // With no caddies free, the adapter still holds one row, the notice in label0. That is
        // also why loaded() finds a non-empty list.
        assertEquals(1, empty.getAdapter().getCount());
        assertEquals("No hay caddies disponibles para esta fecha.", label(at(empty, 0), R.id.label0));
    }

    @Test
    public void groupCreatorPicksPackageCountsAndCaddiesThenCancels() throws Exception {
        Intent intent = editFromHome("G504", EditReservaGolfGrupoActivity.class);
        EditReservaGolfGrupoActivity edit = open(EditReservaGolfGrupoActivity.class, intent);
        ViewGroup jugadores = edit.findViewById(R.id.grupoLayout), caddies = edit.findViewById(R.id.caddiesLayout);
        // Three player rows mark the load as complete; the group's one caddie and its one cart are
        // shown then.
        waitFor(() -> jugadores.getChildCount() == 3);
        assertEquals("Mario Vargas Mora", label(caddies.getChildAt(0), R.id.caddieLabel));
        assertTrue(highlighted(edit.findViewById(R.id.carrito1)));

        ((Spinner) edit.findViewById(R.id.paquetesField)).setSelection(10);
        settle(() -> caddies.getChildCount() == 2);
        assertEquals("Asignar Caddie", label(caddies.getChildAt(1), R.id.caddieLabel));
        assertTrue(highlighted(edit.findViewById(R.id.carrito3)));
        // Tapping cart 4 and then cart 1 leaves only cart 1 highlighted; the loop checks all five
        // counts, 0 to 4, so the buttons act as a single choice.
        edit.clickCarritos(edit.findViewById(R.id.carrito4));
        edit.clickCarritos(edit.findViewById(R.id.carrito1));
        int[] carritos = {R.id.carrito0, R.id.carrito1, R.id.carrito2, R.id.carrito3, R.id.carrito4};
        for (int i = 0; i < carritos.length; i++) {
            assertEquals("carrito" + i, i == 1, highlighted(edit.findViewById(carritos[i])));
        }
        caddies.getChildAt(1).findViewById(R.id.caddieButton).performClick();
        // The empty slot opens the picker for a new caddie, with GRUPO true and no OLD_CADDIE.
        Intent nuevo = started(edit, GolfCaddiesActivity.class);
        assertTrue(nuevo.getBooleanExtra("GRUPO", false));
        assertNull(nuevo.getStringExtra("OLD_CADDIE"));
        caddies.getChildAt(0).findViewById(R.id.caddieButton).performClick();
        Intent cambio = started(edit, GolfCaddiesActivity.class);
        // A filled slot passes the caddie it replaces as OLD_CADDIE.
        assertEquals("C1", cambio.getStringExtra("OLD_CADDIE"));
        edit.reservar(null);
        waitFor(edit::isFinishing);
        JSONObject reserva = reserva("G504");
        // The counts saved with the reservation: 1 cart and 0 pull or electric carts.
        assertEquals("1 0 0", reserva.getInt("CARRITOS") + " " + reserva.getInt("CARRETAS") + " " + reserva.getInt("ECARTS"));

        // Both picker intents were taken before the save and are opened only now. Replacing C1
        // keeps one entry, and the new slot then appends C2 after C4.
        pickCaddie(cambio, "Diego Rojas Castro");
        assertEquals("[\"C4\"]", caddies("G504"));
        pickCaddie(nuevo, "José Araya Solís");
        assertEquals("[\"C4\",\"C2\"]", caddies("G504"));

        EditReservaGolfGrupoActivity again = open(EditReservaGolfGrupoActivity.class, intent);
        ViewGroup lista = again.findViewById(R.id.caddiesLayout);
        waitFor(() -> lista.getChildCount() == 2);
        // The cancel button of the second caddie row removes just that caddie; C4 stays.
        lista.getChildAt(1).findViewById(R.id.cancelCaddieBtn).performClick();
        clickDialog(BUTTON_NEGATIVE);
        waitFor(() -> lista.getChildCount() == 1);
        assertEquals("[\"C4\"]", caddies("G504"));
        // The creator gets the plain cancel question, and confirming deletes the whole row, unlike
        // the member case further down.
        again.cancelarReserva(null);
        assertEquals("Estás seguro que deseas cancelar esta reservación?", dialogMessage());
        clickDialog(BUTTON_NEGATIVE);
        waitFor(again::isFinishing);
        assertNull(reserva("G504"));
    }

    @Test
    public void fourGolferPackagesOfOnlyPullCartsOrOnlyElectricCartsGiveFour() throws Exception {
        // Signs in as member 1002 for this test; G506 is opened by its ID instead of through the
        // home.
        prefs = signIn("1002");
        Intent intent = new Intent(app(), EditReservaGolfGrupoActivity.class).putExtra("RESERVA", "G506");
        EditReservaGolfGrupoActivity edit = open(EditReservaGolfGrupoActivity.class, intent);
        waitFor(() -> ((ViewGroup) edit.findViewById(R.id.grupoLayout)).getChildCount() == 4);
        Spinner paquetes = edit.findViewById(R.id.paquetesField);
        // Package indexes 5 and 6 are the only-pull-cart and only-electric-cart packages.
        assertEquals("Solo Carretas, Solo Carretas Eléctricas", items(paquetes).get(5) + ", " + items(paquetes).get(6));
        paquetes.setSelection(5);
        // Each package shows its own cart layout. With four players the count 4 is the one
        // highlighted.
        settle(() -> edit.findViewById(R.id.carretasLayout).getVisibility() == View.VISIBLE);
        assertTrue(highlighted(edit.findViewById(R.id.carreta4)));
        paquetes.setSelection(6);
        settle(() -> edit.findViewById(R.id.ecartLayout).getVisibility() == View.VISIBLE);
        assertTrue(highlighted(edit.findViewById(R.id.ecart4)));
    }

    @Test
    public void groupMemberCannotEditAndLeavesTheGroup() throws Exception {
        EditReservaGolfGrupoActivity edit = open(EditReservaGolfGrupoActivity.class, editFromHome("G505", EditReservaGolfGrupoActivity.class));
        waitFor(() -> ((ViewGroup) edit.findViewById(R.id.grupoLayout)).getChildCount() == 3);
        // Member 1001 is not the creator of G505, so saving and cart buttons are disabled and the
        // package layout is hidden.
        assertFalse(edit.findViewById(R.id.reservaButton).isEnabled());
        assertFalse(edit.findViewById(R.id.carrito0).isEnabled());
        assertEquals(View.GONE, edit.findViewById(R.id.paqueteLayout).getVisibility());
        // reservar does nothing for a non-creator; an unchanged dialog count shows no message or
        // progress dialog was raised.
        int dialogs = ShadowDialog.getShownDialogs().size();
        edit.reservar(null);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        edit.cancelarReserva(null);
        // A member gets a leave-the-group question instead of the cancel-reservation one.
        assertEquals("Estás seguro que deseas cancelar tú reservación dentro de este grupo?", dialogMessage());
        clickDialog(BUTTON_NEGATIVE);
        waitFor(edit::isFinishing);
        // The reservation remains with the other two players in their original order; only the
        // member's entry is removed.
        JSONArray quedan = reserva("G505").getJSONArray("JUGADORES");
        assertEquals(2, quedan.length());
        assertEquals("1003 1004", quedan.getJSONObject(0).getString("USER") + " " + quedan.getJSONObject(1).getString("USER"));
    }

    @Test
    public void practiceRangeHoursSkipBlocksAndABookingShowsOnTheGolfHome() throws Exception {
        HomeGolfActivity golf = home();
        golf.reservaPractica(null);
        Intent intent = started(golf, GolfPracticaActivity.class);
        GolfPracticaActivity practica = open(GolfPracticaActivity.class, intent);
        View horas = practica.findViewById(R.id.horizontalScroll2);
        // The hours strip first holds a single cell, so more than one cell means the hours have
        // loaded.
        waitFor(() -> labels(horas).size() > 1);
        assertEquals(5, labels(practica.findViewById(R.id.horizontalScroll)).size());
        // Of the 21 hours, the block from 12:00 PM up to but not including 2:00 PM is skipped,
        // with 11:30 AM and 2:00 PM kept on either side.
        assertEquals(21, labels(horas).size());
        assertTrue(labels(horas).contains("11:30 AM") && labels(horas).contains("02:00 PM"));
        assertFalse(labels(horas).contains("12:00 PM") || labels(horas).contains("01:30 PM"));
        // Booking without an hour selected is refused.
        practica.reservar(null);
        assertEquals("Debes seleccionar una hora para poder reservar.", dialogMessage());
        cell(horas, "09:00 AM").performClick();
        practica.reservar(null);
        waitFor(practica::isFinishing);
        // The 09:00 AM cell is stored as HORA "900", hours and minutes with no separator; mine()
        // limits the lookup to member 1001.
        JSONObject reserva = mine("golfPracticas", "HORA", "900");
        assertNotNull(reserva);

        GolfPracticaActivity llena = open(GolfPracticaActivity.class, intent);
        View horas2 = llena.findViewById(R.id.horizontalScroll2);
        waitFor(() -> labels(horas2).size() > 1);
        // The 08:00 AM hour has no places left, which only the server reports after the booking is
        // sent.
        cell(horas2, "08:00 AM").performClick();
        llena.reservar(null);
        waitFor(() -> "No hay espacios disponibles en la práctica a esa hora.".equals(dialogMessage()));

        View fila = rowView(loaded(home()), reserva.getString("ID"));
        // The new practice booking appears on the golf home under its ID, with time and type in
        // two labels.
        assertEquals("9:00AM PRACTICA", label(fila, R.id.label3) + " " + label(fila, R.id.label4));
    }

    @Test
    public void lessonHoursShowBookedOnesAndATakenHourIsRefused() throws Exception {
        HomeGolfActivity golf = home();
        golf.reservaProfesor(null);
        Intent intent = started(golf, GolfProfesoresActivity.class);
        // Two screens are opened from the same intent before any booking, so the second one still
        // shows 09:00 AM as free after the first books it.
        GolfProfesoresActivity clase = open(GolfProfesoresActivity.class, intent), vieja = open(GolfProfesoresActivity.class, intent);
        ListView horas = dayOfFirstTeacher(clase), horasViejas = dayOfFirstTeacher(vieja);
        // The cost label uses the colón sign, written as a Unicode escape.
        assertEquals("Costo de la clase: \u20a125000", label(clase, R.id.label7));
        assertEquals(4, horas.getAdapter().getCount());
        // An hour already booked shows with its select button disabled.
        assertFalse(select(horas, "08:00 AM").isEnabled());
        clase.reservar(null);
        assertEquals("Debes seleccionar una hora para poder reservar.", dialogMessage());
        select(horas, "09:00 AM").performClick();
        clase.reservar(null);
        waitFor(clase::isFinishing);
        // The stored HORARIO is checked as the exact value the Backend holds for this booking.
        assertEquals(11, mine("golfClases", "HORA", "900").getInt("HORARIO"));

        select(horasViejas, "09:00 AM").performClick();
        vieja.reservar(null);
        // The second screen's booking of the same hour is refused by the server.
        waitFor(() -> "Esa hora ya fue reservada. Escoge otra.".equals(dialogMessage()));
        // A freshly opened screen shows the hour as taken.
        assertFalse(select(dayOfFirstTeacher(open(GolfProfesoresActivity.class, intent)), "09:00 AM").isEnabled());
    }

    @Test
    public void golfTournamentSignUpWithCartAndCaddieLowersItsPlaces() throws Exception {
        HomeGolfActivity golf = home();
        golf.listaTorneos(null);
        Intent listaIntent = started(golf, GolfListaTorneoActivity.class);
        GolfListaTorneoActivity lista = open(GolfListaTorneoActivity.class, listaIntent);
        View copa = rowWith(loaded(lista), R.id.titulo, "Copa Aniversario");
        // Places and start time are read from two labels of the tournament row.
        assertEquals("Cupos: 40 Inicio: 7:30 AM", label(copa, R.id.cupos) + " " + label(copa, R.id.hora));
        copa.findViewById(R.id.btnSelecionar).performClick();
        GolfCrearReservaTorneoActivity nueva = open(GolfCrearReservaTorneoActivity.class, started(lista, GolfCrearReservaTorneoActivity.class));
        assertEquals("Copa Aniversario", label(nueva, R.id.titleTorneo));
        nueva.editCaddie(null);
        GolfTorneosCaddiesActivity picker = open(GolfTorneosCaddiesActivity.class, started(nueva, GolfTorneosCaddiesActivity.class));
        ListView caddies = loaded(picker);
        // The tournament caddie picker lists five rows for this date.
        assertEquals(5, caddies.getAdapter().getCount());
        picker.reservar(null);
        assertEquals("Debes seleccionar un caddie para poder reservar.", dialogMessage());
        rowWith(caddies, R.id.label1, "Luis Mena Quirós").findViewById(R.id.selectButton).performClick();
        picker.reservar(null);
        // Choosing a caddie starts a new tournament screen carrying the choice, and label8 of that
        // screen shows the name.
        GolfCrearReservaTorneoActivity conCaddie = open(GolfCrearReservaTorneoActivity.class, started(picker, GolfCrearReservaTorneoActivity.class));
        assertEquals("Luis Mena Quirós", label(conCaddie, R.id.label8));
        conCaddie.findViewById(R.id.btn_carrito).performClick();
        conCaddie.findViewById(R.id.btnCrearReserva).performClick();
        waitFor(() -> "Tu reserva para el torneo Copa Aniversario fue creada.".equals(dialogMessage()));
        JSONObject reserva = mine("golfTorneoReservas", "TORNEO", "T1");
        // The reservation stores the caddie's ID and the resource as text.
        assertEquals("C3 carrito", reserva.getString("CADDIE") + " " + reserva.getString("RECURSO"));

        GolfListaTorneoActivity otra = open(GolfListaTorneoActivity.class, listaIntent);
        ListView torneos = loaded(otra);
        // The place count drops from 40 to 39 after the sign-up.
        assertEquals("Cupos: 39", label(rowWith(torneos, R.id.titulo, "Copa Aniversario"), R.id.cupos));
        View senior = rowWith(torneos, R.id.titulo, "Torneo Senior");
        assertEquals("Cupos: 0", label(senior, R.id.cupos));
        senior.findViewById(R.id.btnSelecionar).performClick();
        // A tournament with 0 places still opens the sign-up screen; the server refuses it and no
        // row is created for T2.
        open(GolfCrearReservaTorneoActivity.class, started(otra, GolfCrearReservaTorneoActivity.class)).findViewById(R.id.btnCrearReserva).performClick();
        waitFor(() -> "No hay cupos disponibles en este torneo.".equals(dialogMessage()));
        assertNull(mine("golfTorneoReservas", "TORNEO", "T2"));
    }

    @Test
    public void golfTournamentSignUpSentAgainWithoutCartAfterAFailureBooksNoCart() throws Exception {
        // Member 1004 is used, so this sign-up does not meet the one the member makes in the test
        // above.
        prefs = signIn("1004");
        GolfListaTorneoActivity lista = open(GolfListaTorneoActivity.class, new Intent(app(), GolfListaTorneoActivity.class));
        rowWith(loaded(lista), R.id.titulo, "Copa Invierno").findViewById(R.id.btnSelecionar).performClick();
        GolfCrearReservaTorneoActivity nueva = open(GolfCrearReservaTorneoActivity.class, started(lista, GolfCrearReservaTorneoActivity.class));
        // The create call fails for the first attempt; the test waits only for the sending dialog
        // to close before clearing the failure.
        Backend.failing = "golfCrearReservaTorneoMoviles";
        nueva.findViewById(R.id.btn_carrito).performClick();
        nueva.findViewById(R.id.btnCrearReserva).performClick();
        Dialog enviando = ShadowDialog.getLatestDialog();
        waitFor(() -> !enviando.isShowing());
        Backend.failing = null;
        // The retry switches from cart to nothing. The stored RECURSO nada shows the second send
        // uses the current choice and not the one from the failed attempt.
        nueva.findViewById(R.id.btn_nada).performClick();
        nueva.findViewById(R.id.btnCrearReserva).performClick();
        waitFor(() -> "Tu reserva para el torneo Copa Invierno fue creada.".equals(dialogMessage()));
        assertEquals("nada", backendRow("golfTorneoReservas", "USER", "1004").getString("RECURSO"));
    }

    @Test
    public void golfTournamentReservationFromTheHomeIsUpdatedAndCancelled() throws Exception {
        Intent intent = editFromHome("TR801", GolfCrearReservaTorneoActivity.class);
        GolfCrearReservaTorneoActivity edit = open(GolfCrearReservaTorneoActivity.class, intent);
        waitFor(() -> "Torneo Nocturno".equals(label(edit, R.id.titleTorneo)));
        // TR801 was booked with a pull cart; switching to a cart and updating stores carrito.
        assertTrue(highlighted(edit.findViewById(R.id.btn_carreta)));
        edit.findViewById(R.id.btn_carrito).performClick();
        edit.findViewById(R.id.btnActualizarReserva).performClick();
        waitFor(() -> "Se ha realizado la actualización con éxito".equals(dialogMessage()));
        assertEquals("carrito", backendRow("golfTorneoReservas", "ID", "TR801").getString("RECURSO"));

        edit.editCaddie(null);
        ListView vacia = loaded(open(GolfTorneosCaddiesActivity.class, started(edit, GolfTorneosCaddiesActivity.class)));
        // No caddies are free on this tournament's date, so only the notice row is listed.
        assertEquals(1, vacia.getAdapter().getCount());
        assertEquals("No hay caddies disponibles para esta fecha.", label(at(vacia, 0), R.id.label0));

        GolfCrearReservaTorneoActivity again = open(GolfCrearReservaTorneoActivity.class, intent);
        // Reopening shows the updated resource, then cancelling deletes the row.
        waitFor(() -> highlighted(again.findViewById(R.id.btn_carrito)));
        again.findViewById(R.id.btnCancelarReserva).performClick();
        waitFor(() -> "Se ha cancelado la reserva con éxito".equals(dialogMessage()));
        assertNull(backendRow("golfTorneoReservas", "ID", "TR801"));
    }

    @Test
    public void golfTournamentReservationThatFailsToLoadOrToSaveLeavesNoStaleChange() throws Exception {
        Intent intent = editFromHome("TR802", GolfCrearReservaTorneoActivity.class);
        // Loading the reservation fails, so the screen shows the server error and Back must still
        // close it.
        Backend.failing = "golfGetReservaTorneoMovil";
        GolfCrearReservaTorneoActivity vacia = open(GolfCrearReservaTorneoActivity.class, intent);
        waitFor(() -> app().getString(R.string.server_error_msg).equals(dialogMessage()));
        vacia.onBackPressed();
        assertTrue(vacia.isFinishing());

        // The load now succeeds, which is why the screen highlights the stored cart; only the
        // update call fails.
        Backend.failing = "golfUpdateReservaTorneoMovil";
        GolfCrearReservaTorneoActivity edit = open(GolfCrearReservaTorneoActivity.class, intent);
        waitFor(() -> highlighted(edit.findViewById(R.id.btn_carrito)));
        // A pull cart is sent while the update fails; once the failure is cleared, the cart is
        // chosen again and sent, and the row ends with carrito.
        edit.findViewById(R.id.btn_carreta).performClick();
        edit.findViewById(R.id.btnActualizarReserva).performClick();
        Dialog enviando = ShadowDialog.getLatestDialog();
        waitFor(() -> !enviando.isShowing());
        Backend.failing = null;
        edit.findViewById(R.id.btn_carrito).performClick();
        edit.findViewById(R.id.btnActualizarReserva).performClick();
        waitFor(() -> "Se ha realizado la actualización con éxito".equals(dialogMessage()));
        assertEquals("carrito", backendRow("golfTorneoReservas", "ID", "TR802").getString("RECURSO"));
    }

    @Test
    public void clubTournamentSignUpMarksItJoinedAndRankingMarksTheMember() throws Exception {
        TorneosActivity torneos = open(TorneosActivity.class, new Intent(app(), TorneosActivity.class));
        ListView list = loaded(torneos);
        View parejas = at(list, 1);
        // In the club list, row 1 is the pairs tournament; its check mark is hidden while the
        // member has not joined.
        assertEquals(View.GONE, parejas.findViewById(R.id.checkImg).getVisibility());
        parejas.findViewById(R.id.inscribirseBtn).performClick();
        ListView filas = loaded(open(TorneoInfoActivity.class, started(torneos, TorneoInfoActivity.class)));
        // Row 4 of the info list holds the sign-up controls; without a partner name the pairs
        // tournament refuses the sign-up.
        View registro = at(filas, 4);
        registro.findViewById(R.id.inscribirseBtn).performClick();
        waitFor(() -> "Este torneo es de parejas: debes indicar el nombre de tu pareja.".equals(dialogMessage()));
        ((Spinner) registro.findViewById(R.id.categoriaField)).setSelection(1);
        ((EditText) registro.findViewById(R.id.parejaField)).setText("Laura Chaves Mora");
        registro.findViewById(R.id.inscribirseBtn).performClick();
        waitFor(() -> "Tu inscripción en el Torneo de Parejas fue recibida.".equals(dialogMessage()));
        JSONObject inscripcion = mine("golfInscripciones", "TORNEO", "TC2");
        assertEquals("Caballeros Laura Chaves Mora", inscripcion.getString("CATEGORIA") + " " + inscripcion.getString("PAREJA"));

        TorneosActivity again = open(TorneosActivity.class, new Intent(app(), TorneosActivity.class));
        ListView list2 = loaded(again);
        View unido = at(list2, 1);
        // After signing up, the same list row shows the check mark, and the info screen disables
        // the button and explains why in row 5.
        assertEquals(View.VISIBLE, unido.findViewById(R.id.checkImg).getVisibility());
        unido.findViewById(R.id.inscribirseBtn).performClick();
        ListView filas2 = loaded(open(TorneoInfoActivity.class, started(again, TorneoInfoActivity.class)));
        assertFalse(at(filas2, 4).findViewById(R.id.inscribirseBtn).isEnabled());
        assertEquals("Ya estas inscrito en este torneo", label(at(filas2, 5), R.id.label2));
        at(list2, 2).findViewById(R.id.inscribirseBtn).performClick();
        ListView cerrado = loaded(open(TorneoInfoActivity.class, started(again, TorneoInfoActivity.class)));
        // Row 2 of the list is a tournament with closed sign-ups, so its button is disabled with a
        // notice one row below.
        assertFalse(at(cerrado, 3).findViewById(R.id.inscribirseBtn).isEnabled());
        assertEquals("Las inscripciones se encuentran cerradas.", label(at(cerrado, 4), R.id.label2));

        View ranking = at(list2, 3);
        // Row 3 of the list is a ranking; its label6 reads 2.
        assertEquals("2", label(ranking, R.id.label6));
        ranking.findViewById(R.id.verRankingBtn).performClick();
        ListView puestos = loaded(open(RankingInfoActivity.class, started(again, RankingInfoActivity.class)));
        assertEquals(4, puestos.getAdapter().getCount());
        View ana = at(puestos, 2);
        assertEquals("Ana Mora Vargas", label(ana, R.id.label4));
        // In the ranking, the row at index 2 shows the arrow and the row at index 1 does not; the
        // arrow marks the member's place.
        assertEquals(View.VISIBLE, ana.findViewById(R.id.flechaImg).getVisibility());
        assertEquals(View.INVISIBLE, at(puestos, 1).findViewById(R.id.flechaImg).getVisibility());
    }

    @Test
    public void olderTeeTimeScreenBooksAFreeTimeThatThenIsTaken() throws Exception {
        // The date comes from member 1003's existing booking. It is formatted as the day spinner
        // labels it in the device locale, and parsed with Locale.US so the ISO date parses in any
        // locale.
        String fecha = backendRow("golfLegado", "USER", "1003").getString("FECHA");
        String dia = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault())
                .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(fecha));
        ReservaGolfActivity reserva = open(ReservaGolfActivity.class, new Intent(app(), ReservaGolfActivity.class));
        Spinner horas = showDay(reserva, dia);
        // 07:00 AM is member 1003's booking, so it is left out of the times for that day.
        assertFalse(items(horas).contains("07:00 AM"));
        // clickJugadores and clickHoyos take the tapped button, so the 2-player and 18-hole views
        // are passed in.
        horas.setSelection(items(horas).indexOf("07:10 AM"));
        reserva.clickJugadores(reserva.findViewById(R.id.btn_2));
        reserva.clickHoyos(reserva.findViewById(R.id.btn_18));
        reserva.reservar(null);
        waitFor(() -> ("Tu salida del " + fecha + " a las 07:10 quedó reservada.").equals(dialogMessage()));
        JSONObject guardada = mine("golfLegado", "FECHA", fecha);
        // The row stores the time as 24-hour HH:mm text and the counts as numbers.
        assertEquals("07:10 2 18", guardada.getString("HORA") + " " + guardada.getInt("PERSONAS") + " " + guardada.getInt("HOYOS"));

        // Sending the same booking again is refused because 07:10 is now taken, and a fresh screen
        // no longer lists it.
        reserva.reservar(null);
        waitFor(() -> "La salida de las 07:10 ya fue reservada.".equals(dialogMessage()));
        assertFalse(items(showDay(open(ReservaGolfActivity.class, new Intent(app(), ReservaGolfActivity.class)), dia)).contains("07:10 AM"));
    }

    @Test
    public void olderTeeTimeScreenShowsTheClubsTimesOnADeviceInAnotherZone() throws Exception {
        TimeZone zona = TimeZone.getDefault();
        // The default zone is changed for this test only and restored in finally, so other tests
        // keep the zone they started with.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Parsing and formatting both use the changed zone, so the day label still matches the
            // stored date.
            String dia = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(backendRow("golfLegado", "USER", "1003").getString("FECHA")));
            List<String> horas = items(showDay(open(ReservaGolfActivity.class, new Intent(app(), ReservaGolfActivity.class)), dia));
            // The times start at 06:00 AM and still leave out 07:00 AM, so they are the club's
            // times and are not shifted into the device's zone.
            assertEquals("06:00 AM", horas.get(0));
            assertFalse(horas.contains("07:00 AM"));
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void olderTeeTimeScreenClosesItsLoadingDialogWhenItsTimesFail() throws Exception {
        // The times call fails; loadFails then checks how the screen handles it.
        Backend.failing = "getGolf";
        open(ReservaGolfActivity.class, new Intent(app(), ReservaGolfActivity.class));
        loadFails();
    }

    /** Written last: it needs ListaVisitantes (CommerceApi), which refuses a guest seen less than 30 days before. */
    @Test
    public void groupWithAGuestIsCheckedThroughTheVisitorsListBeforeBooking() throws Exception {
        // The third argument saves the group under a name; the guest's name travels as nombre2 in
        // the booking intent.
        Intent intent = groupWithGuest("112340567", "Marta Rojas Vega", "Con Marta");
        assertEquals("Marta Rojas Vega", intent.getStringExtra("nombre2"));
        NewReservaGolfActivity nueva = bookOnThirdDay(intent, "7:00");
        Intent edit = started(nueva, EditReservaGolfGrupoActivity.class);
        assertEquals(2, edit.getIntExtra("JUGADORES", 0));
        // The guest is the second player, stored by cedula and name instead of USER, and a visitor
        // row is recorded for the cedula.
        JSONObject invitado = reserva(edit.getStringExtra("RESERVA")).getJSONArray("JUGADORES").getJSONObject(1);
        assertEquals("112340567 Marta Rojas Vega", invitado.getString("CEDULA") + " " + invitado.getString("NOMBRE"));
        assertNotNull(backendRow("visitasInvitados", "cedula", "112340567"));

        bookOnThirdDay(groupWithGuest("109870654", "Marco Rojas Soto", null), "7:10");
        // A second guest is refused by the visitors check. The message starts with a space, and
        // String.valueOf keeps a null message from throwing while polling.
        waitFor(() -> String.valueOf(dialogMessage()).startsWith(" El invitado Marco Rojas Soto no puede ingresar porque su último ingreso fue el "));
        synchronized (Backend.class) {
            // No reservation holds the refused guest's cedula anywhere in its JSON text.
            assertFalse(Backend.db.getJSONArray("golfReservas").toString().contains("109870654"));
        }
    }

    @Test
    public void guestCheckThatFailsClosesItsDialogAndSaysSo() throws Exception {
        Intent intent = groupWithGuest("112340567", "Marta Rojas Vega", null);
        // The visitors check fails instead of refusing. Its validating dialog must be closed when
        // the server error shows.
        Backend.failing = "ListaVisitantes";
        bookOnThirdDay(intent, "7:40");
        Dialog validando = ShadowDialog.getLatestDialog();
        waitFor(() -> app().getString(R.string.server_error_msg).equals(dialogMessage()));
        assertFalse(validando.isShowing());
    }

    // ---- helpers ----

    /** The golf home, once its list (and the question dialog, if any) has come. */
    private static HomeGolfActivity home() throws Exception {
        // loaded() waits for the list, so callers get a home whose rows can be found.
        HomeGolfActivity golf = open(HomeGolfActivity.class, new Intent(app(), HomeGolfActivity.class));
        loaded(golf);
        return golf;
    }

    /** The next intent the app started for target (others started meanwhile are skipped). */
    private static Intent started(Activity from, Class<?> target) throws Exception {
        // A one-slot array carries the match out of the lambda, because locals used in a lambda
        // must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the launching screen's started intents. Any that do not target the class are
            // consumed and lost, and if none match waitFor keeps polling for later ones.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(target.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The intent that the golf home's row of reservation id opens with its edit button. */
    private static Intent editFromHome(String id, Class<?> screen) throws Exception {
        // Each call opens a fresh home and keeps only the intent, so the caller opens the edit
        // screen itself.
        HomeGolfActivity golf = home();
        rowView(loaded(golf), id).findViewById(R.id.editButton).performClick();
        return started(golf, screen);
    }

    /** From the golf home: a group of the member and one guest, verified and saved as name unless it is null; the intent to book it. */
    private static Intent groupWithGuest(String cedula, String nombre, String name) throws Exception {
        HomeGolfActivity golf = home();
        golf.reservaGrupal(null);
        GolfGrupoActivity grupo = open(GolfGrupoActivity.class, started(golf, GolfGrupoActivity.class));
        waitFor(() -> ((Spinner) grupo.findViewById(R.id.grupoField)).getAdapter() != null);
        idleFor(200);
        grupo.buscaSocio2(null);
        Dialog buscador = ShadowDialog.getLatestDialog();
        ((EditText) buscador.findViewById(R.id.nombre_field)).setText(nombre);
        ((EditText) buscador.findViewById(R.id.cedula_field)).setText(cedula);
        clickDialog(buscador, BUTTON_POSITIVE);
        assertEquals(cedula + " - " + nombre, label(grupo, R.id.jugador2));
        grupo.verificarGrupo(null);
        // Verification succeeds with "Grupo Verificado", which also checks the guest was accepted
        // at this step.
        waitFor(() -> "Grupo Verificado".equals(dialogMessage()));
        // A null name leaves the save box unticked, so no group is stored.
        if (name != null) {
            ((CheckBox) grupo.findViewById(R.id.guardarCheck)).setChecked(true);
            ((EditText) grupo.findViewById(R.id.nombreGrupo)).setText(name);
        }
        grupo.verHorarios(null);
        return started(grupo, NewReservaGolfActivity.class);
    }

    /** Enters Marta Rojas Vega (112340567) as a guest through player 2's search on grupo. */
    private static void guestAsPlayer2(GolfGrupoActivity grupo) {
        grupo.buscaSocio2(null);
        Dialog buscador = ShadowDialog.getLatestDialog();
        ((EditText) buscador.findViewById(R.id.nombre_field)).setText("Marta Rojas Vega");
        ((EditText) buscador.findViewById(R.id.cedula_field)).setText("112340567");
        clickDialog(buscador, BUTTON_POSITIVE);
    }

    /** Opens the booking screen of intent with 18 holes, picks time on the third day and books it. */
    private static NewReservaGolfActivity bookOnThirdDay(Intent intent, String time) throws Exception {
        NewReservaGolfActivity nueva = open(NewReservaGolfActivity.class, intent);
        // Accepts the holes dialog that opens the booking screen.
        clickDialog(BUTTON_POSITIVE);
        ListView list = loaded(nueva);
        // Cell 2 is the third day of the strip; the list is tapped before the time is looked up in
        // it.
        strip(nueva.findViewById(R.id.horizontalScroll)).getChildAt(2).performClick();
        select(list, time).performClick();
        // Returns right after reservar without waiting; callers wait for the intent or the message
        // they expect.
        nueva.reservar(null);
        return nueva;
    }

    /** Picks the caddie named in the picker the intent opens, and waits for the picker to close. */
    private static void pickCaddie(Intent intent, String nombre) throws Exception {
        GolfCaddiesActivity picker = open(GolfCaddiesActivity.class, intent);
        // Opens a picker from an intent recorded earlier, picks the row by name and saves;
        // isFinishing marks the save as done.
        rowWith(loaded(picker), R.id.label1, nombre).findViewById(R.id.selectButton).performClick();
        picker.reservar(null);
        waitFor(picker::isFinishing);
    }

    /** The first teacher's first day, tapped once the screen has loaded: its hours list. */
    private static ListView dayOfFirstTeacher(GolfProfesoresActivity clase) throws Exception {
        View dias = clase.findViewById(R.id.horizontalScroll2);
        // The days strip is ready when it holds exactly two cells; tapping the first loads its
        // hours into the list.
        waitFor(() -> labels(dias).size() == 2);
        strip(dias).getChildAt(0).performClick();
        return loaded(clase);
    }

    /** Picks the day labelled dia on the older tee-time screen once it has loaded; answers the times spinner. */
    private static Spinner showDay(ReservaGolfActivity reserva, String dia) throws Exception {
        Spinner fechas = reserva.findViewById(R.id.fechaField), horas = reserva.findViewById(R.id.horaField);
        // Waits for the loading dialog to close and the times spinner to get its first adapter;
        // idleFor then lets startup posts finish.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && horas.getAdapter() != null);
        idleFor(200);
        // Keeps the current adapter to compare by identity. Selecting a day is expected to set a
        // new adapter, and settle polls for that change.
        Object antes = horas.getAdapter();
        fechas.setSelection(items(fechas).indexOf(dia));
        settle(() -> horas.getAdapter() != antes);
        return horas;
    }

    /** Waits for a condition that a layout pass brings about (spinner selections), moving the clock on. */
    private static void settle(BooleanSupplier condition) throws Exception {
        // Each poll moves the clock 20 ms first, so posted work and layout passes run before the
        // condition is checked.
        waitFor(() -> {
            idleFor(20);
            return condition.getAsBoolean();
        });
    }

    private static boolean highlighted(View button) {
        // A button counts as highlighted when its text colour equals R.color.button_off; the view
        // must be a Button or the cast throws.
        return ((Button) button).getCurrentTextColor() == app().getResources().getColor(R.color.button_off);
    }

    private static ListView loaded(Activity a) throws Exception {
        // The tournament list screen uses its own list ID. The wait ends only when the adapter has
        // at least one row, so notice rows count too.
        ListView list = a.findViewById(a instanceof GolfListaTorneoActivity ? R.id.listGolfTorneos : R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static int position(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only JSONObject items are matched, by their ID field; others are skipped, and -1
            // means no match.
            Object item = list.getAdapter().getItem(i);
            if (item instanceof JSONObject && id.equals(((JSONObject) item).optString("ID"))) {
                return i;
            }
        }
        return -1;
    }

    private static View rowView(ListView list, String id) {
        // The assertion message names the missing ID; position is then computed again to fetch the
        // row.
        assertTrue("no row " + id, position(list, id) >= 0);
        return at(list, position(list, id));
    }

    private static View at(ListView list, int i) {
        // Builds a new row view from the adapter, with no view to reuse. It is not the view on
        // screen, but the listeners the adapter sets on it still run when its buttons are clicked.
        return list.getAdapter().getView(i, null, list);
    }

    private static View rowWith(ListView list, int textId, String text) {
        // Returns the first row whose given label matches, building each row in turn; no match
        // fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = at(list, i);
            if (text.equals(label(v, textId))) {
                return v;
            }
        }
        throw new AssertionError("no row showing " + text);
    }

    private static Button select(ListView list, String text) {
        // Rows match on label1 and the row's selectButton is returned.
        return rowWith(list, R.id.label1, text).findViewById(R.id.selectButton);
    }

    private static ViewGroup strip(View scroll) {
        // The scroll view's single child is the container that holds the cells.
        return (ViewGroup) ((ViewGroup) scroll).getChildAt(0);
    }

    private static List<String> labels(View scroll) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < strip(scroll).getChildCount(); i++) {
            // Reads label1 of each cell in the strip, in order.
            texts.add(label(strip(scroll).getChildAt(i), R.id.label1));
        }
        return texts;
    }

    private static View cell(View scroll, String text) {
        // Finds the cell by its label text and fails the test when it is absent.
        int i = labels(scroll).indexOf(text);
        assertTrue("no cell " + text, i >= 0);
        return strip(scroll).getChildAt(i);
    }

    /** The backend's first row of table whose field equals value (and, if mine, whose USER is the member). */
    private static JSONObject find(String table, String field, String value, boolean mine) {
        // Holds the Backend class lock while scanning, the same lock the test above takes to read
        // Backend.db. A missing table gives null, and the first matching row is returned.
        synchronized (Backend.class) {
            JSONArray rows = Backend.db.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                // Fields are compared as text through optString; with mine set, only USER 1001
                // rows match.
                if (r.optString(field).equals(value) && (!mine || r.optString("USER").equals("1001"))) {
                    return r;
                }
            }
            return null;
        }
    }

    private static String caddies(String id) {
        // The CADDIES array as JSON text, for example ["C4","C2"], so order and IDs are checked
        // together.
        return reserva(id).optJSONArray("CADDIES").toString();
    }

    private static JSONObject reserva(String id) {
        // Looks up a reservation by ID for any user; null means it was deleted.
        return find("golfReservas", "ID", id, false);
    }

    private static JSONObject mine(String table, String field, String value) {
        // Limits the lookup to member 1001's rows, so rows of other members with the same field
        // value are ignored.
        return find(table, field, value, true);
    }
}
