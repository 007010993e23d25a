/*
 * Robolectric tests that drive each booking screen from where a member reaches it, and check the
 * outcome in three places: on screen, in the answer dialog, and as rows in the in-memory tables of
 * Backend.db. Each test clicks views or sets spinner selections directly, then waits for the
 * asynchronous loads with waitFor or selectAndWait. Answers are read through dialogMessage: alert
 * reads it at once, while says waits for it. Saved rows are checked with last, count and
 * backendRow, which hold the Backend.class lock while reading. Setting Backend.failing to a load
 * call's name makes that screen's failure path run. Two tests that append rows to Backend.db
 * remove them again at their end.
 */
package com.alvivo.android.crcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.crcc.adapters.ClasesAdapter;
import com.alvivo.android.crcc.adapters.EventosAdapter;
import com.alvivo.android.crcc.adapters.RestaurantesAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.Backend;

/** Bookings jobs (courts, classes, restaurants, events, gym, calendar), each from its start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ReservasJobsTest extends AppTestSupport {

    // ---- 1. My reservations this week ----

    @Test
    public void weekShowsTheBookingsAndACancelRemovesOne() throws Exception {
        // Member 1003's week holds what both week tests cancel: a tennis court, racquetball,
        // spinning and gym bookings, plus a dinner in the gastronomy list.
        signIn("1003");
        HomeActivity home = open(HomeActivity.class, null);
        TextView badge = home.findViewById(R.id.circuloReservasHome);
        // The badge's text is read only after it becomes visible, so before holds the loaded count
        // that the later check subtracts one from.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        int before = Integer.parseInt(badge.getText().toString());
        home.findViewById(R.id.misReservasButton).performClick();
        // getNextStartedActivity answers the intent the button click started, so the week screen
        // is opened exactly as the home menu asks for it.
        ReservasActivity week = open(ReservasActivity.class, shadowOf(home).getNextStartedActivity());
        // The lists fill asynchronously; shown joins every visible text under the list, so
        // contains works on the flattened text.
        waitFor(() -> shown(week, R.id.list_deportes).contains("Tenis"));
        assertTrue(shown(week, R.id.list_gastronomia).contains("Faroles"));
        // dayCell maps today's Calendar weekday to the Monday-first cell ids.
        ViewGroup today = dayCell(week);
        assertEquals(Color.WHITE, ((TextView) today.getChildAt(0)).getCurrentTextColor());

        // row picks the row titled exactly Tenis that has its own cancel button, not the outer
        // group holding all the sports rows.
        row(week.findViewById(R.id.list_deportes), "Tenis").findViewById(R.id.cancelButon).performClick();
        assertEquals("Estás seguro que deseas cancelar esta reservación?", dialogMessage());
        // The cancel is carried out through the dialog's negative button, as the following checks
        // show the booking leaves both the list and the table.
        clickDialog(Dialog.BUTTON_NEGATIVE);
        waitFor(() -> !shown(week, R.id.list_deportes).contains("Tenis"));
        // The cancel reaches the backend: no resReservasCancha row with ID C3 is left.
        assertNull(backendRow("resReservasCancha", "ID", "C3"));

        // The home badge counts one booking fewer.
        HomeActivity again = open(HomeActivity.class, null);
        TextView badge2 = again.findViewById(R.id.circuloReservasHome);
        // The count arrives asynchronously, so the test waits for the expected text rather than
        // reading it once.
        waitFor(() -> badge2.getText().toString().equals(String.valueOf(before - 1)));

        // A fling to the left shows next week (Monday seven days later, without this week's dinner); one back returns.
        fling(week, -1);
        Calendar monday = Calendar.getInstance();
        // Moves back to this week's Monday, then seven days ahead. For example, on a Wednesday
        // (DAY_OF_WEEK 4) the shift is -((4+5)%7)+7 = -2+7 = +5, which lands on next Monday.
        monday.add(Calendar.DAY_OF_YEAR, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 7);
        // The Monday cell's label is the day of the month, so it must match next Monday's day.
        assertEquals(String.valueOf(monday.get(Calendar.DAY_OF_MONTH)), label(week, R.id.lunes));
        assertFalse(shown(week, R.id.list_gastronomia).contains("Faroles"));
        // A fling in the other direction must bring back this week, with its dinner.
        fling(week, 1);
        assertTrue(shown(week, R.id.list_gastronomia).contains("Faroles"));
    }

    @Test
    public void weekCancelsEachKindWithItsOwnCall() throws Exception {
        // Same member as the test above, so the racquetball, spinning and gym bookings are
        // present.
        signIn("1003");
        ReservasActivity week = open(ReservasActivity.class, null);
        waitFor(() -> shown(week, R.id.list_deportes).contains("Raquetball"));
        // Each entry holds the row title, the Backend.db table that kind is stored in, and the
        // booking's ID there.
        String[][] rows = {{"Raquetball", "resReservasRaquet", "R2"}, {"Spinning", "resReservasSpinning", "SP3"}, {"Gimnasio", "resReservasGym", "G1"}};
        for (String[] r : rows) {
            row(week.findViewById(R.id.list_deportes), r[0]).findViewById(R.id.cancelButon).performClick();
            clickDialog(Dialog.BUTTON_NEGATIVE);
            // texts puts a "|" after every text, so matching title plus "|" finds a text that ends
            // with the title, not any longer text that merely holds it.
            waitFor(() -> !shown(week, R.id.list_deportes).contains(r[0] + "|"));
            // Each kind's cancel has to remove its row from its own table, which shows that the
            // screen picked the call for that kind.
            assertNull(backendRow(r[1], "ID", r[2]));
        }
    }

    @Test
    public void aWeekSpanningNewYearShowsItsBookingsFromBothYears() throws Exception {
        // The first week ahead that spans New Year, shown from today's weekday, and its day in the other year.
        Calendar shown = Calendar.getInstance(), day = null;
        int weeks = 0;
        // Each pass moves shown a week ahead and scans that Monday-to-Sunday week; the loop ends
        // once a scanned day's year differs from shown's year. weeks counts the passes, which is
        // also the number of left flings needed later.
        while (day == null) {
            weeks++;
            shown.add(Calendar.DAY_OF_YEAR, 7);
            Calendar d = (Calendar) shown.clone();
            // Back to the Monday of shown's week, using the same Sunday=1 to Monday=0 shift that
            // dayCell uses.
            d.add(Calendar.DAY_OF_YEAR, -((d.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            for (int i = 0; i < 7 && day == null; i++, d.add(Calendar.DAY_OF_YEAR, 1)) {
                day = d.get(Calendar.YEAR) != shown.get(Calendar.YEAR) ? d : null;
            }
        }
        // Formatted with a fixed US locale as yyyy-MM-dd, the form the FECHA fields carry in the
        // rest of these tests.
        String fecha = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(day.getTime());
        // A dinner for member 1002 at restaurant 2 on that date; HORA is an HHmm number as in the
        // other restaurant rows (1930).
        JSONObject booking = new JSONObject().put("ID", "RRNY").put("USER", "1002").put("RESTAURANTE", "2").put("FECHA", fecha)
                .put("HORA", 1930).put("CANTIDAD", "2").put("TELEFONO", "88886666");
        // The row is appended while holding the Backend.class lock, the same lock last and count
        // take before they read.
        synchronized (Backend.class) {
            Backend.db.getJSONArray("resReservasRest").put(booking);
        }
        signIn("1002");
        ReservasActivity week = open(ReservasActivity.class, null);
        // One fling to the left per week counted above brings the screen to the week that holds
        // the other year's day.
        for (int i = 0; i < weeks; i++) {
            fling(week, -1);
        }
        // The screen loads the shown week asynchronously, so the test waits for the inserted
        // dinner to appear in the gastronomy list.
        waitFor(() -> shown(week, R.id.list_gastronomia).contains("Faroles"));
        int[] ids = {R.id.bg_lunes, R.id.bg_martes, R.id.bg_miercoles, R.id.bg_jueves, R.id.bg_viernes, R.id.bg_sabado, R.id.bg_domingo};
        // day's weekday picks the cell through the Monday-first index, e.g. a Tuesday (DAY_OF_WEEK
        // 3) gives (3+5)%7 = 1, the martes cell.
        ViewGroup cell = week.findViewById(ids[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7]);
        // Same white text that the first test checks on today's cell, here on the day across the
        // year's end.
        assertEquals(Color.WHITE, ((TextView) cell.getChildAt(0)).getCurrentTextColor());
        // Removes the row appended above, which is the last row unless something was appended
        // since, so later tests see the table as before.
        synchronized (Backend.class) {
            Backend.db.getJSONArray("resReservasRest").remove(Backend.db.getJSONArray("resReservasRest").length() - 1);
        }
    }

    // ---- 2-3. Tennis and padel ----

    @Test
    public void tennisBooksAFreeCourtWithAMemberAsPartner() throws Exception {
        // fromHomeMenu yields the intent the home menu's tennis button starts; keeping it lets the
        // screen be opened again the same way.
        Intent start = fromHomeMenu(R.id.buttonTennis);
        ReservaTenisActivity t = open(ReservaTenisActivity.class, start);
        // Three courts in the horizontal strip and the tennis heading mean both the courts and the
        // hours have loaded.
        waitFor(() -> courts(t).size() == 3 && label(t, R.id.labelHorario).startsWith("Canchas de tenis"));
        // date picks today or tomorrow, whichever first offers at least one hour, and answers its
        // position in the date spinner.
        int dia = date(t, 1);
        // The club's hours, 06:00 to 21:00, as the member's phone shows them.
        Spinner hours = t.findViewById(R.id.horaField);
        // Today's earlier hours may be gone, so on today only the last entry is checked against
        // closing; on tomorrow the first entry is checked against opening.
        assertEquals(dia == 0 ? "09:00 PM" : "06:00 AM", hours.getItemAtPosition(dia == 0 ? hours.getCount() - 1 : 0));
        // The first court whose second label reads Disponible is chosen, so the test does not
        // depend on which courts are booked already.
        View court = null;
        for (View c : courts(t)) {
            if (court == null && label(c, R.id.label2).equals("Disponible")) {
                court = c;
            }
        }
        String name = label(court, R.id.label1);
        // Tapping the partner field opens the search dialog, which ShadowDialog.getLatestDialog
        // then hands back.
        t.findViewById(R.id.acompanante2Field).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        type(search, R.id.search_field, "luis");
        search.findViewById(R.id.search_btn).performClick();
        ListView socios = search.findViewById(R.id.listView);
        // Search results arrive asynchronously; the test waits until the first result row is the
        // member being searched for.
        waitFor(() -> label(socios.getAdapter().getView(0, null, socios), R.id.label1).startsWith("Luis"));
        socios.performItemClick(socios.getAdapter().getView(0, null, socios), 0, 0);
        // The positive button takes the selected member as partner; the field then shows that
        // member's number.
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertEquals("3307", label(t, R.id.acompanante2Field));
        ((CheckBox) t.findViewById(R.id.checkbox)).setChecked(true);
        court.performClick();
        // The caddie "yes" button is what makes the saved CADY field "1".
        t.findViewById(R.id.btn_cady_si).performClick();
        // reservar is called directly with a null view instead of through the layout's button.
        t.reservar(null);
        says("Tu reserva en " + name);
        JSONObject saved = last("resReservasCancha");
        assertEquals("1001", saved.getString("USER"));
        // CANCHA stores the court's resCanchas ID, found by the name shown in the strip.
        assertEquals(backendRow("resCanchas", "NOMBRE", name).getString("ID"), saved.getString("CANCHA"));
        assertTrue(saved.getString("JUGADOR").startsWith("Luis Sol"));
        assertEquals("1", saved.getString("CADY"));
        // The neutral button dismisses the success answer, and the screen finishes.
        clickDialog(Dialog.BUTTON_NEUTRAL);
        assertTrue(t.isFinishing());

        // Opened again at the same date and hour, the court is taken and can't be chosen.
        ReservaTenisActivity again = open(ReservaTenisActivity.class, start);
        waitFor(() -> courts(again).size() == 3);
        // Choosing the same date again also brings back the same default hour, so the court just
        // booked is shown as taken.
        select(again, R.id.fechaField, dia);
        View taken = courtNamed(again, name);
        assertEquals("Ocupada", label(taken, R.id.label2));
        // Tapping a taken court does not select it, so reservar still asks for a court.
        taken.performClick();
        alert(() -> again.reservar(null), "Debes seleccionar una cancha para poder reservar.");
    }

    @Test
    public void tennisAlertsAndAnOverlappingTwoHourBookingIsRefused() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonTennis);
        ReservaTenisActivity t = open(ReservaTenisActivity.class, start);
        waitFor(() -> courts(t).size() == 3);
        // With nothing chosen the first check is the court.
        alert(() -> t.reservar(null), "Debes seleccionar una cancha para poder reservar.");
        // A date with two hours, which follow each other in the club's zone.
        int dia = date(t, 2);
        select(t, R.id.horaField, 1);
        courtNamed(t, "Cancha 3").performClick();
        alert(() -> t.reservar(null), "Debes indicar el nombre de tu acompañante para poder reservar.");

        t.findViewById(R.id.acompanante2Field).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        // An empty search is refused before any request is made.
        alert(() -> search.findViewById(R.id.search_btn).performClick(), "Debes ingresar un texto para buscar");
        // A name without a cédula cannot add a guest; the positive button answers with the message
        // checked next.
        type(search, R.id.nombre_field, "Mario Soto");
        clickDialog(search, Dialog.BUTTON_POSITIVE);
        assertEquals("Debes ingresar el nombre y la cédula para poder agregar un invitado.", dialogMessage());
        guest(t, "Mario Soto", "109870654");
        // A guest partner is shown as cédula, then " - ", then name.
        assertEquals("109870654 - Mario Soto", label(t, R.id.acompanante2Field));
        alert(() -> t.reservar(null), "Debes aceptar la condición para poder reservar.");
        ((CheckBox) t.findViewById(R.id.checkbox)).setChecked(true);
        t.reservar(null);
        says("Tu reserva en Cancha 3");

        // Court 3 is free at the hour before, but two hours from then overlap the booking above.
        ReservaTenisActivity two = open(ReservaTenisActivity.class, start);
        waitFor(() -> courts(two).size() == 3);
        select(two, R.id.fechaField, dia);
        courtNamed(two, "Cancha 3").performClick();
        guest(two, "Mario Soto", "109870654");
        ((CheckBox) two.findViewById(R.id.checkbox)).setChecked(true);
        // The two-hours button makes this booking run from the first hour into the second, which
        // is booked already.
        two.findViewById(R.id.btn_horas_si).performClick();
        // Read without the Backend.class lock, unlike in last and count.
        int before = Backend.db.getJSONArray("resReservasCancha").length();
        two.reservar(null);
        says("Cancha 3 ya está reservada");
        // The refusal adds no row to the court bookings.
        assertEquals(before, Backend.db.getJSONArray("resReservasCancha").length());
    }

    @Test
    public void tennisFailedLoadClosesTheLoadingDialog() throws Exception {
        // Makes the tennis load call fail; loadFails then checks the screen's failure handling.
        Backend.failing = "getTenis";
        open(ReservaTenisActivity.class, null);
        loadFails();
    }

    @Test
    public void padelBooksACourtWithAGuestAsPartner() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonPadel);
        ReservaPadelActivity p = open(ReservaPadelActivity.class, start);
        // Padel uses the same strip as tennis, with two courts and its own heading.
        waitFor(() -> courts(p).size() == 2 && label(p, R.id.labelHorario).startsWith("Canchas de pádel"));
        int dia = date(p, 1);
        courtNamed(p, "Pádel 1").performClick();
        guest(p, "Eva Brenes", "205550111");
        // With the court and partner set, the condition checkbox is the only thing missing.
        alert(() -> p.reservar(null), "Debes aceptar la condición para poder reservar.");
        ((CheckBox) p.findViewById(R.id.checkbox)).setChecked(true);
        p.reservar(null);
        says("Tu reserva en Pádel 1");
        JSONObject saved = last("resReservasCancha");
        assertEquals("Padel", saved.getString("DEPORTE"));
        // CANCHA is the padel court's ID, 4; a guest partner is saved by name alone in JUGADOR.
        assertEquals("4", saved.getString("CANCHA"));
        assertEquals("Eva Brenes", saved.getString("JUGADOR"));

        ReservaPadelActivity again = open(ReservaPadelActivity.class, start);
        waitFor(() -> courts(again).size() == 2);
        // Reopened on the same date, the court just booked is labeled Ocupada.
        select(again, R.id.fechaField, dia);
        assertEquals("Ocupada", label(courtNamed(again, "Pádel 1"), R.id.label2));
    }

    @Test
    public void padelFailedLoadClosesTheLoadingDialog() throws Exception {
        // Makes the padel load call fail.
        Backend.failing = "getPadel";
        open(ReservaPadelActivity.class, null);
        loadFails();
    }

    // ---- 4. Racquetball ----

    @Test
    public void racquetballBooksAFreeSlotThatThenLeavesTheList() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonRacket);
        ReservaRaquetActivity r = open(ReservaRaquetActivity.class, start);
        Spinner hours = r.findViewById(R.id.horaField);
        // Hours load asynchronously into horaField; the heading shows the racquetball data
        // arrived.
        waitFor(() -> hours.getAdapter() != null && hours.getCount() > 0 && label(r, R.id.labelHorario).startsWith("Raquetbol"));
        // Tomorrow court 1 is taken at 7:00 by another member.
        ((Spinner) r.findViewById(R.id.fechaField)).setSelection(1);
        // Entries read court number, " - ", then hour; with court 1 taken at 7:00 the first free
        // slot is court 2 at 7:00.
        waitFor(() -> hours.getItemAtPosition(0).equals("2 - 07:00 AM"));
        // btn_3 sets the number of people to three, saved as PERSONAS "3".
        r.findViewById(R.id.btn_3).performClick();
        r.reservar(null);
        says("Tu reserva de raquetbol en la cancha 2");
        JSONObject saved = last("resReservasRaquet");
        // Backend.date(1, pattern) formats tomorrow's date, matching the date chosen at position
        // 1.
        assertEquals(Backend.date(1, "yyyy-MM-dd"), saved.getString("FECHA"));
        // HORA is kept as an HH:mm:ss text in this table, unlike the HHmm numbers of restaurants
        // and the gym.
        assertEquals("07:00:00", saved.getString("HORA"));
        assertEquals("3", saved.getString("PERSONAS"));

        ReservaRaquetActivity again = open(ReservaRaquetActivity.class, start);
        Spinner hours2 = again.findViewById(R.id.horaField);
        waitFor(() -> hours2.getAdapter() != null && hours2.getCount() > 0);
        ((Spinner) again.findViewById(R.id.fechaField)).setSelection(1);
        // With both courts taken at 7:00, tomorrow's first slot becomes court 1 at 8:00.
        waitFor(() -> hours2.getItemAtPosition(0).equals("1 - 08:00 AM"));
        // The booked slot must be absent from the whole list, not only from its first entry.
        for (int i = 0; i < hours2.getCount(); i++) {
            assertFalse(hours2.getItemAtPosition(i).equals("2 - 07:00 AM"));
        }
        // The first screen's list is now stale: booking its slot again is refused.
        r.reservar(null);
        says("Ese horario ya fue reservado. Escoge otro.");
    }

    @Test
    public void racquetballFailedLoadClosesTheLoadingDialog() throws Exception {
        Backend.failing = "getRaquet";
        open(ReservaRaquetActivity.class, null);
        loadFails();
    }

    // ---- 5. Spinning ----

    @Test
    public void spinningBooksAClassAndItsAttendanceGoesUp() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonSpinning);
        ReservaSpinningActivity s = open(ReservaSpinningActivity.class, start);
        ListView list = s.findViewById(R.id.listView);
        // The class list is ready once its adapter is set.
        waitFor(() -> list.getAdapter() != null);
        // The first check is that a class was chosen.
        alert(() -> s.reservar(null), "Debes seleccionar una clase para poder reservar.");
        select(s, R.id.fechaField, 1);
        // label3 shows attendance as "taken / capacity"; the text before booking is kept for the
        // later comparison.
        String antes = label(rowAt(list, 1), R.id.label3);
        // performItemClick is what selects a class; merely building the row does not.
        list.performItemClick(rowAt(list, 1), 1, 1);
        s.reservar(null);
        says("Tu espacio en la clase de spinning");
        assertEquals("S4", last("resReservasSpinning").getString("CLASE"));

        ReservaSpinningActivity again = open(ReservaSpinningActivity.class, start);
        ListView list2 = again.findViewById(R.id.listView);
        waitFor(() -> list2.getAdapter() != null);
        select(again, R.id.fechaField, 1);
        // The first number rises by one, e.g. "5 / 12" before becomes "6 / 12" after.
        assertEquals((Integer.parseInt(antes.split(" / ")[0]) + 1) + " / 12", label(rowAt(list2, 1), R.id.label3));
    }

    @Test
    public void spinningRefusesAFullClassAndAPastOneCantBeChosen() throws Exception {
        ReservaSpinningActivity s = open(ReservaSpinningActivity.class, fromHomeMenu(R.id.buttonSpinning));
        ListView list = s.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // Today's 5:30 class is over once it is past 5:30.
        if (Backend.date(0, "HH:mm").compareTo("05:30") > 0) {
            list.performItemClick(rowAt(list, 0), 0, 0);
            rowAt(list, 0);
            // Clicking a class that is over leaves nothing selected, so reservar still asks for a
            // class.
            alert(() -> s.reservar(null), "Debes seleccionar una clase para poder reservar.");
        }
        select(s, R.id.fechaField, 1);
        // "2 / 2" is tomorrow's 06:00 class, already full.
        assertEquals("2 / 2", label(rowAt(list, 0), R.id.label3));
        list.performItemClick(rowAt(list, 0), 0, 0);
        s.reservar(null);
        says("La clase de las 06:00 está llena.");
        // The refusal adds no third row for class S3.
        assertEquals(2, count("resReservasSpinning", "CLASE", "S3"));
    }

    @Test
    public void spinningFailedLoadClosesTheLoadingDialogAndReserveAsksForAClass() throws Exception {
        // With the spinning load failing, nothing can be selected, so reserving still asks for a
        // class.
        Backend.failing = "getSpinning";
        ReservaSpinningActivity s = open(ReservaSpinningActivity.class, null);
        loadFails();
        alert(() -> s.reservar(null), "Debes seleccionar una clase para poder reservar.");
    }

    // ---- 6. El Ceibo ----

    @Test
    public void ceiboBooksATableWithAPhone() throws Exception {
        // Opened without an intent; the screen loads its own hours.
        ReservaCeiboActivity c = open(ReservaCeiboActivity.class, null);
        Spinner hours = c.findViewById(R.id.horaField);
        // More than one entry means the hours arrived, since the list holds more than a single
        // item.
        waitFor(() -> hours.getAdapter() != null && hours.getCount() > 1);
        // Empty fields are checked first, as a whole.
        alert(() -> c.reservar(null), "Debes llenar todos los campos para poder reservar.");
        type(c, R.id.telefonoField, "8800112");
        // Seven digits are refused; the check wants exactly 8.
        alert(() -> c.reservar(null), "El número de teléfono debe ser de 8 dígitos.");
        type(c, R.id.telefonoField, "88001122");
        // Position 2 of the people spinner gives the 4 people named in the answer and saved in
        // CANTIDAD.
        select(c, R.id.personasField, 2);
        // selectAndWait gives the hour selection's listeners time to run before reserving.
        selectAndWait(hours, 1);
        c.reservar(null);
        says("Tu reservación en el Ceibo para 4 personas");
        JSONObject saved = last("resReservasRest");
        // Bookings made on this screen are stored as restaurant 1.
        assertEquals("1", saved.getString("RESTAURANTE"));
        assertEquals("4", saved.getString("CANTIDAD"));
        assertEquals("88001122", saved.getString("TELEFONO"));
    }

    @Test
    public void ceiboFailedLoadClosesTheLoadingDialog() throws Exception {
        // Makes the load call for this restaurant's hours fail.
        Backend.failing = "getHorarioCeibo";
        open(ReservaCeiboActivity.class, null);
        loadFails();
    }


    // ---- 7-10. Restaurants and events ----

    @Test
    public void restaurantsAndEventsListsOpenTheirBookingScreens() throws Exception {
        // The events button opens the list screen showing events first, through EventosAdapter.
        ReservasRestaurantesActivity r = open(ReservasRestaurantesActivity.class, fromHomeMenu(R.id.buttonReservaEventos));
        ListView list = r.findViewById(R.id.listViewRestaurantes);
        waitFor(() -> list.getAdapter() instanceof EventosAdapter);
        // The count label shows the number of events; the info text stays hidden while there are
        // events.
        assertEquals("3", label(r, R.id.txtCantidadEventos));
        assertEquals(View.GONE, r.findViewById(R.id.textViewInfoEventos).getVisibility());
        View first = rowAt(list, 0);
        assertTrue(label(first, R.id.txtEventoDescripcion).contains("Cena con música en vivo"));
        // The row's booking button starts the event detail screen, passing the whole event as JSON
        // in the EVENTO extra.
        first.findViewById(R.id.btnReservaEvento).performClick();
        Intent evento = shadowOf(r).getNextStartedActivity();
        assertEquals(EventoDetailReservaActivity.class.getName(), evento.getComponent().getClassName());
        assertEquals("E1", new JSONObject(evento.getStringExtra("EVENTO")).getString("ID"));

        // The restaurants button swaps the same list to RestaurantesAdapter, with five
        // restaurants.
        r.findViewById(R.id.btnMenuRestaurantes).performClick();
        assertTrue(list.getAdapter() instanceof RestaurantesAdapter);
        assertEquals(5, list.getAdapter().getCount());
        // Row 1's button passes that restaurant as JSON in the RESTAURANTE extra.
        rowAt(list, 1).findViewById(R.id.btnReservaRestaurantes).performClick();
        Intent mesa = shadowOf(r).getNextStartedActivity();
        assertEquals(RestauranteDetailReservaActivity.class.getName(), mesa.getComponent().getClassName());
        assertEquals("Faroles", new JSONObject(mesa.getStringExtra("RESTAURANTE")).getString("NOMBRE"));
        // Switching back restores the events adapter on the same list.
        r.findViewById(R.id.btnMenuEventos).performClick();
        assertTrue(list.getAdapter() instanceof EventosAdapter);
        // loadMisReservas starts the member's own bookings screen.
        r.loadMisReservas(null);
        assertEquals(ReservasMisReservasActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRestaurantOrEventRowReusedForOneWithoutImageOpensItsOwnBooking() throws Exception {
        ReservasRestaurantesActivity r = open(ReservasRestaurantesActivity.class, fromHomeMenu(R.id.buttonReservaEventos));
        ListView list = r.findViewById(R.id.listViewRestaurantes);
        waitFor(() -> list.getAdapter() instanceof EventosAdapter);
        // The second event is taken from the adapter itself, so its text matches what the adapter
        // binds.
        JSONObject second = (JSONObject) list.getAdapter().getItem(1);
        second.remove("IMAGEN_APP");
        // The row built for position 0 is passed as convertView for position 1, as a recycled list
        // row would be, so the button must be bound to position 1 and not keep its first binding.
        list.getAdapter().getView(1, rowAt(list, 0), list).findViewById(R.id.btnReservaEvento).performClick();
        // The extra equals the second event's JSON, so the reused row opens the second event.
        assertEquals(second.toString(), shadowOf(r).getNextStartedActivity().getStringExtra("EVENTO"));
        r.findViewById(R.id.btnMenuRestaurantes).performClick();
        // Faroles without its image, shown in the row first shown for the restaurant before it.
        ((JSONObject) list.getAdapter().getItem(1)).remove("IMAGEN_WEB");
        View row = rowAt(list, 0);
        list.getAdapter().getView(1, row, list).findViewById(R.id.btnReservaRestaurantes).performClick();
        assertEquals("Faroles", new JSONObject(shadowOf(r).getNextStartedActivity().getStringExtra("RESTAURANTE")).getString("NOMBRE"));
    }

    @Test
    public void restaurantTableWithSpecialHoursMenuDressCodeAndCall() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonFaroles);
        // The home menu sets the restaurant's title drawable in the ICONO extra.
        assertEquals(R.drawable.tittle_faroles, start.getIntExtra("ICONO", 0));
        RestauranteDetailReservaActivity d = open(RestauranteDetailReservaActivity.class, start);
        Spinner dates = d.findViewById(R.id.spinnerFecha), hours = d.findViewById(R.id.spinnerHora), people = d.findViewById(R.id.spinnerPersonas);
        // Nine entries: the date spinner starts with a blank entry, as the hour list's leading " "
        // does too.
        assertEquals(9, dates.getCount());
        TextView phone = d.findViewById(R.id.telefonoUsuario);
        phone.setText("8811");
        // A phone that is too short is refused before the date is checked.
        alert(() -> d.reservar(null), "El número telefónico debe ser de al menos 8 dígitos");
        phone.setText("");
        // An empty phone is not refused at this step; the missing date is.
        alert(() -> d.reservar(null), "Debe selecionar una fecha.");
        // In two days Faroles opens only 1:00-2:00 pm and 7:00-7:30 pm.
        selectAndWait(dates, 3);
        // The special hours replace the day's usual hours, with a blank entry first.
        assertEquals("[ , 1:00 PM, 1:30 PM, 2:00 PM, 7:00 PM, 7:30 PM]", items(hours).toString());
        alert(() -> d.reservar(null), "Debe selecionar una hora.");
        // Position 4 is "7:00 PM", which is saved as the HHmm number 1900.
        selectAndWait(hours, 4);
        alert(() -> d.reservar(null), "Debe selecionar una cantidad.");
        // Position 2 of people gives the 2 people named in the answer.
        selectAndWait(people, 2);
        phone.setText("88112233");
        d.reservar(null);
        says("Tu reservación en Faroles para 2 personas");
        JSONObject saved = last("resReservasRest");
        assertEquals(Backend.date(2, "yyyy-MM-dd"), saved.getString("FECHA"));
        assertEquals(1900, saved.getInt("HORA"));
        assertEquals("88112233", saved.getString("TELEFONO"));
        clickDialog(Dialog.BUTTON_NEUTRAL);
        assertTrue(d.isFinishing());

        RestauranteDetailReservaActivity d2 = open(RestauranteDetailReservaActivity.class, start);
        // verMenu starts a web screen whose url extra ends with the menu document's address.
        d2.verMenu(null);
        Intent web = shadowOf(d2).getNextStartedActivity();
        assertTrue(web.getStringExtra("url").endsWith("url=https://club-storage.example/menus/faroles.pdf"));
        // The dress-code view starts a screen titled through the titulo extra.
        d2.verCodVestimenta(null);
        assertEquals("Codigo Vestimenta", shadowOf(d2).getNextStartedActivity().getStringExtra("titulo"));
        d2.findViewById(R.id.servicioAlcliente).performClick();
        // Without the permission, the call button first requests CALL_PHONE.
        assertEquals(android.Manifest.permission.CALL_PHONE, shadowOf(d2).getLastRequestedPermission().requestedPermissions[0]);
        // Discards any activity already started, so the next read returns the call intent.
        shadowOf(d2).getNextStartedActivity();
        shadowOf(app()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        d2.findViewById(R.id.servicioAlcliente).performClick();
        // With the permission granted, the button starts an ACTION_CALL intent to the club's tel:
        // number.
        Intent call = shadowOf(d2).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:22081002", call.getDataString());
    }

    @Test
    public void aFullRestaurantTimeIsRefused() throws Exception {
        // The same restaurant is booked twice in a loop with identical choices: the first time
        // succeeds, the second is refused for lack of space.
        Intent start = fromHomeMenu(R.id.buttonHoyo19);
        for (int i = 0; i < 2; i++) {
            RestauranteDetailReservaActivity d = open(RestauranteDetailReservaActivity.class, start);
            select(d, R.id.spinnerFecha, 2);
            Spinner hours = d.findViewById(R.id.spinnerHora);
            // indexOf finds the position of "5:00 PM" in the loaded hours, so the test does not
            // depend on where it sits.
            selectAndWait(hours, items(hours).indexOf("5:00 PM"));
            // Position 4 asks for 4 people; after the first booking only 2 places are left.
            select(d, R.id.spinnerPersonas, 4);
            d.reservar(null);
            if (i == 0) says("Tu reservación");
        }
        says("No hay espacio para 4 personas a esa hora. Quedan 2 espacios.");
        // Only the first booking was saved for restaurant 5.
        assertEquals(1, count("resReservasRest", "RESTAURANTE", "5"));
    }

    @Test
    public void restaurantDatesLeaveOutClosedDaysAndGoOnAfterThem() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonFaroles);
        // The restaurant JSON from the home menu's intent is the base each variant below changes.
        JSONObject faroles = new JSONObject(start.getStringExtra("RESTAURANTE"));
        Calendar tomorrow = Calendar.getInstance(), inThree = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        inThree.add(Calendar.DAY_OF_YEAR, 3);
        // Closed every week on tomorrow's weekday, with no special hours: the other days are all offered, with their hours.
        JSONObject cerrado = new JSONObject(faroles.toString());
        cerrado.remove("HORARIOS_ESPECIALES");
        JSONArray semana = cerrado.getJSONArray("HORARIOS");
        for (int i = 0; i < semana.length(); i++) {
            // DIA_ID is compared with Calendar's DAY_OF_WEEK, where Sunday is 1 and Saturday is 7.
            if (semana.getJSONObject(i).getInt("DIA_ID") == tomorrow.get(Calendar.DAY_OF_WEEK)) {
                semana.getJSONObject(i).put("CERRADO", true);
            }
        }
        RestauranteDetailReservaActivity d = open(RestauranteDetailReservaActivity.class, new Intent(start).putExtra("RESTAURANTE", cerrado.toString()));
        Spinner dates = d.findViewById(R.id.spinnerFecha), hours = d.findViewById(R.id.spinnerHora);
        // One of the eight days is closed, so the spinner holds 8 entries instead of 9.
        assertEquals(8, dates.getCount());
        assertFalse(items(dates).contains(dateLabel(tomorrow)));
        // With tomorrow gone, position 2 is the day after tomorrow; its first hour is the regular
        // noon start, as no special hours remain.
        selectAndWait(dates, 2);
        assertEquals("12:00 PM", hours.getItemAtPosition(1));

        // A holiday closes the day in three days, open every week: that date is not offered.
        JSONObject feriado = new JSONObject(faroles.toString());
        // A special entry with a FECHA and CERRADO true closes that single date.
        feriado.getJSONArray("HORARIOS_ESPECIALES").put(new JSONObject().put("FECHA", Backend.date(3, "yyyy-MM-dd")).put("CERRADO", true));
        RestauranteDetailReservaActivity d2 = open(RestauranteDetailReservaActivity.class, new Intent(start).putExtra("RESTAURANTE", feriado.toString()));
        Spinner dates2 = d2.findViewById(R.id.spinnerFecha);
        assertEquals(8, dates2.getCount());
        assertFalse(items(dates2).contains(dateLabel(inThree)));
    }

    @Test
    public void eventBookingChecksCountsAndPayment() throws Exception {
        // eventScreen opens the detail screen from the events list row whose description holds the
        // given text.
        EventoDetailReservaActivity e = eventScreen("Cocina italiana");
        // This event hides the children count and shows the payment choice.
        assertEquals(View.GONE, e.findViewById(R.id.layoutCantidadNinos).getVisibility());
        assertEquals(View.VISIBLE, e.findViewById(R.id.layoutFormadePago).getVisibility());
        alert(() -> e.reservar(null), "Por favor selecione al menos una cantidad.");
        // Three members plus two guests exceed the event's limit; three plus one is accepted
        // further down.
        select(e, R.id.spinnerSocios, 3);
        select(e, R.id.spinnerInvitados, 2);
        alert(() -> e.reservar(null), "La cantidad de personas sobrepasa el límite permitido para el evento.");
        select(e, R.id.spinnerInvitados, 1);
        alert(() -> e.reservar(null), "Por favor selecione una forma de pago");
        // Position 1 of the payment spinner is saved as the FORMA_PAGO text checked below.
        select(e, R.id.spinnerFormaDePago, 1);
        e.reservar(null);
        // Three members and one guest are the four people the answer names.
        says("Tu reserva para Clase de cocina (4 personas)");
        JSONObject saved = last("resReservasEvento");
        assertEquals("E4", saved.getString("EVENTO"));
        assertEquals(3, saved.getInt("SOCIOS"));
        assertEquals("Cargo a la cuenta del club", saved.getString("FORMA_PAGO"));
        // The positive button dismisses the answer, and the screen finishes.
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertTrue(e.isFinishing());
    }

    @Test
    public void aFullEventIsRefused() throws Exception {
        EventoDetailReservaActivity e = eventScreen("Película al aire libre");
        // This event asks for no payment method.
        assertEquals(View.GONE, e.findViewById(R.id.layoutFormadePago).getVisibility());
        // Four members and four children make the 8 people named in the refusal; only 6 places are
        // left.
        select(e, R.id.spinnerSocios, 4);
        select(e, R.id.spinnerNiños, 4);
        e.reservar(null);
        says("El evento ya no tiene espacio para 8 personas. Quedan 6 espacios.");
        // The refused booking adds no row for event E2 beyond the one already there.
        assertEquals(1, count("resReservasEvento", "EVENTO", "E2"));
    }

    @Test
    public void myRestaurantAndEventBookingsDeleteOne() throws Exception {
        // Member 1004 has one restaurant booking and one event booking.
        signIn("1004");
        ReservasRestaurantesActivity r = open(ReservasRestaurantesActivity.class, fromHomeMenu(R.id.buttonReservaEventos));
        r.loadMisReservas(null);
        ReservasMisReservasActivity mine = open(ReservasMisReservasActivity.class, shadowOf(r).getNextStartedActivity());
        ListView list = mine.findViewById(R.id.listMisReservas);
        // Two rows means the member's bookings have loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View pinrojo = rowAt(list, 0);
        assertEquals("Restaurante PINROJO", label(pinrojo, R.id.txtRestaurante));
        // Restaurant bookings show their time; the later test checks that event rows show none.
        assertEquals("12:00 PM", label(pinrojo, R.id.txtHora));
        assertEquals("Noche de trío", label(rowAt(list, 1), R.id.txtRestaurante));
        // The delete button first asks for confirmation; only the positive button goes on to
        // cancel.
        alert(() -> pinrojo.findViewById(R.id.btnBorrar).performClick(), "¿Está seguro que desea elimiar la reserva?");
        clickDialog(Dialog.BUTTON_POSITIVE);
        says("Tu reserva fue cancelada.");
        // The restaurant booking RR3 is gone from the table.
        assertNull(backendRow("resReservasRest", "ID", "RR3"));
        // The list is fetched again once the cancel is answered, so the deleted booking is gone.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Noche de trío", label(rowAt(list, 0), R.id.txtRestaurante));
    }

    @Test
    public void myBookingsRowsReusedShowOnlyTheirOwnTime() throws Exception {
        signIn("1002");
        ReservasMisReservasActivity mine = open(ReservasMisReservasActivity.class, null);
        ListView list = mine.findViewById(R.id.listMisReservas);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The dinner is whichever item has a HORA field; the other item is the event.
        int dinner = ((JSONObject) list.getAdapter().getItem(0)).has("HORA") ? 0 : 1;
        // The event's row (no time) reused for the dinner shows its time, and reused back for the event shows none.
        View row = list.getAdapter().getView(1 - dinner, null, list);
        list.getAdapter().getView(dinner, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.hora).getVisibility());
        assertEquals("12:00 PM", label(row, R.id.txtHora));
        list.getAdapter().getView(1 - dinner, row, list);
        // Reused back for the event, the time text is emptied instead of keeping the dinner's
        // time.
        assertEquals("", label(row, R.id.txtHora));
    }


    // ---- 11-13. Gym: rooms, classes and appointments ----

    @Test
    public void gymRoomBookingShowsTheRulesFirstAndThenSuccess() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonGimnasio);
        // gym with tab 0 waits for the room data and taps no tab.
        GimnasioReservasActivity g = gym(start, 0);
        assertTrue(label(g, R.id.labelHorario).startsWith("Gimnasio:"));
        View send = g.findViewById(R.id.btnEnviarReserva);
        // Checks run in order: date, hour, length of stay, room.
        alert(() -> send.performClick(), "Debe selecionar una fecha.");
        // In three days the gym opens only from 8 to 11.
        select(g, R.id.spinnerDiaGimnasio, 4);
        assertEquals("[ , 8:00 AM, 9:00 AM, 10:00 AM, 11:00 AM]", items(g.findViewById(R.id.spinnerHoraGimnasio)).toString());
        // Position 2 is tomorrow, which is saved as Backend.date(1, ...).
        select(g, R.id.spinnerDiaGimnasio, 2);
        alert(() -> send.performClick(), "Debe selecionar una hora.");
        select(g, R.id.spinnerHoraGimnasio, 2);
        alert(() -> send.performClick(), "Debe selecionar un tiempo de reserva.");
        select(g, R.id.spinnerTiempoGimnasio, 1);
        alert(() -> send.performClick(), "Debe selecionar una sala");
        // The rooms are found in the same horizontal strip that courts reads on the court screens.
        courtNamed(g, "Cardio").performClick();
        send.performClick();
        // This first booking answers with the rules dialog holding a WebView, not with a text
        // message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView) != null);
        WebView rules = ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView);
        // The WebView was asked to load the gym rules page.
        assertEquals("https://files.example/legal/reglamento_gym.htm", shadowOf(rules).getLastLoadedUrl());
        JSONObject saved = last("resReservasGym");
        assertEquals("Gimnasio", saved.getString("TIPO"));
        // The chosen room is saved as SALA "2".
        assertEquals("2", saved.getString("SALA"));
        assertEquals(Backend.date(1, "yyyy-MM-dd"), saved.getString("FECHA"));
        // hhmm turns the chosen "h:mm a" entry into the HHmm number the row stores, e.g. "9:00 AM"
        // becomes 900.
        assertEquals(hhmm(g.findViewById(R.id.spinnerHoraGimnasio)), saved.getInt("HORA"));
        // Accepting the rules with the positive button finishes the screen.
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertTrue(g.isFinishing());

        // Later bookings answer with the server's text.
        GimnasioReservasActivity g2 = gym(start, 0);
        select(g2, R.id.spinnerDiaGimnasio, 2);
        select(g2, R.id.spinnerHoraGimnasio, 3);
        select(g2, R.id.spinnerTiempoGimnasio, 1);
        courtNamed(g2, "Cardio").performClick();
        g2.findViewById(R.id.btnEnviarReserva).performClick();
        says("Tu reserva en Cardio");
        // The second booking is at position 3, one hour after the first, and is saved the same
        // way.
        assertEquals(hhmm(g2.findViewById(R.id.spinnerHoraGimnasio)), last("resReservasGym").getInt("HORA"));
    }

    @Test
    public void gymGuestChecksAndAFullRoomIsRefused() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonGimnasio);
        // Two members book the same room at the same hour, one after the other, with the session
        // switched between them.
        for (String member : new String[]{"1001", "1002"}) {
            signIn(member);
            GimnasioReservasActivity g = gym(start, 0);
            select(g, R.id.spinnerDiaGimnasio, 2);
            select(g, R.id.spinnerHoraGimnasio, 1);
            select(g, R.id.spinnerTiempoGimnasio, 1);
            courtNamed(g, "Pesas").performClick();
            View send = g.findViewById(R.id.btnEnviarReserva);
            if (member.equals("1001")) {
                // The add-guest button shows the guest name and cédula fields, which are then
                // checked in order.
                g.findViewById(R.id.btnAgregaInvitado).performClick();
                alert(() -> send.performClick(), "Debe ingresar el nombre del invitado");
                type(g, R.id.nombreInvitado, "Rita Mora");
                alert(() -> send.performClick(), "Debe ingresar la cédula del invitado");
                type(g, R.id.cedulaInvitado, "1234567");
                // Seven digits are refused; nine are accepted.
                alert(() -> send.performClick(), "La cédula debe contener al menos 8 dígitos");
                type(g, R.id.cedulaInvitado, "112340567");
                send.performClick();
                // The first booking answers with the rules dialog, so the wait is on its WebView.
                waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView) != null);
                // The guest travels in the same row as NOMBRE_INVITADO, so one row takes both of
                // the room's places.
                assertEquals("Rita Mora", last("resReservasGym").getString("NOMBRE_INVITADO"));
            } else {
                // The member and the guest above fill the room's two places.
                send.performClick();
                says("La sala Pesas está llena a esa hora.");
            }
        }
        // Only the first member's row exists for room 1.
        assertEquals(1, count("resReservasGym", "SALA", "1"));
    }

    @Test
    public void gymTabWithoutDataAndARecreatedScreenShowOneRoomView() throws Exception {
        // Tapped after the gym data failed, the gym tab shows nothing.
        Backend.failing = "getGimnasio";
        GimnasioReservasActivity g = open(GimnasioReservasActivity.class, null);
        says("No se pudo conectar con el servidor");
        g.findViewById(R.id.btnGim).performClick();
        // idleFor gives the tab tap time to run; the send button must still be absent.
        idleFor(100);
        assertNull(g.findViewById(R.id.btnEnviarReserva));

        // Recreated (as on a rotation), the screen loads the data again and shows it once.
        Backend.failing = null;
        // ActivityController builds the screen through its full start-up, which is needed for
        // recreate.
        org.robolectric.android.controller.ActivityController<GimnasioReservasActivity> c =
                org.robolectric.Robolectric.buildActivity(GimnasioReservasActivity.class, null).setup();
        waitFor(() -> c.get().findViewById(R.id.btnEnviarReserva) != null);
        c.recreate();
        // After recreate the screen loads again; the wait is on the loading indicator ending.
        waitFor(() -> !loading());
        idleFor(100);
        // The gym container must hold exactly one child, so the recreated screen does not add a
        // second room view.
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fragmentGim)).getChildCount());
    }

    @Test
    public void gymDayClosingAt23ListsItsHoursToThen() throws Exception {
        // A special day two days ahead opening 21:00 and closing 23:00, given as HHmm numbers.
        JSONObject late = new JSONObject().put("FECHA", Backend.date(2, "yyyy-MM-dd")).put("CERRADO", false)
                .put("HORA_INICIO", 2100).put("HORA_FINAL", 2300);
        JSONArray especiales;
        synchronized (Backend.class) {
            // JSONArray.put returns the array itself, so especiales points to the live list and
            // the added entry can be removed later.
            especiales = Backend.db.getJSONObject("resGimnasio").getJSONArray("HORARIOS_ESPECIALES").put(late);
        }
        // The finally block removes the added entry even when an assertion fails.
        try {
            GimnasioReservasActivity g = gym(null, 0);
            // Position 3 is two days ahead, with the blank entry first.
            select(g, R.id.spinnerDiaGimnasio, 3);
            // The list runs from the opening hour through the closing hour itself, 11 PM included.
            assertEquals("[ , 9:00 PM, 10:00 PM, 11:00 PM]", items(g.findViewById(R.id.spinnerHoraGimnasio)).toString());
        } finally {
            synchronized (Backend.class) {
                especiales.remove(especiales.length() - 1);
            }
        }
    }

    @Test
    public void gymClassBookingTakesOnePlace() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonGimnasio);
        // The classes tab shares listviewCLases with the appointments tab.
        GimnasioReservasActivity g = gym(start, R.id.btnClases);
        ListView list = g.findViewById(R.id.listviewCLases);
        // Sending with no class selected is refused.
        alert(() -> g.findViewById(R.id.btnEnviarReservaClases).performClick(), "Por favor selecione una clase");
        // A tapped day lights its month label too and the one before goes back to normal.
        List<View> days = courts(g);
        days.get(1).performClick();
        // The tapped day's label3 takes divisionBrown, while the day tapped before goes back to
        // texto_golf.
        assertEquals(g.getResources().getColor(R.color.divisionBrown), ((TextView) days.get(1).findViewById(R.id.label3)).getCurrentTextColor());
        assertEquals(g.getResources().getColor(R.color.texto_golf), ((TextView) days.get(0).findViewById(R.id.label3)).getCurrentTextColor());
        assertEquals("Pilates", label(rowAt(list, 0), R.id.nombreClase));
        days.get(0).performClick();
        assertEquals(g.getResources().getColor(R.color.texto_golf), ((TextView) days.get(1).findViewById(R.id.label3)).getCurrentTextColor());
        View yoga = rowAt(list, 0);
        assertEquals("Yoga", label(yoga, R.id.nombreClase));
        // espacioDisponible holds the free places as a number.
        int places = Integer.parseInt(label(yoga, R.id.espacioDisponible));
        // btnSelected in a row is what chooses the class.
        yoga.findViewById(R.id.btnSelected).performClick();
        g.findViewById(R.id.btnEnviarReservaClases).performClick();
        says("Tu espacio en la clase de Yoga");
        // CLASE is saved as the class's number, 501.
        assertEquals(501, last("resReservasGym").getInt("CLASE"));
        clickDialog(Dialog.BUTTON_NEUTRAL);
        assertTrue(g.isFinishing());

        GimnasioReservasActivity again = gym(start, R.id.btnClases);
        // Reopened, the class shows one place fewer.
        assertEquals(String.valueOf(places - 1), label(rowAt(again.findViewById(R.id.listviewCLases), 0), R.id.espacioDisponible));
    }

    @Test
    public void gymClassRowReusedFromAnAppointmentShowsTheClassTimeAndPlaces() throws Exception {
        GimnasioReservasActivity g = gym(fromHomeMenu(R.id.buttonGimnasio), R.id.btnClases);
        // The adapter is built directly with an appointment (it has CITA) and a class (it has
        // CAPACIDAD), to test row reuse between the two kinds.
        ClasesAdapter adapter = new ClasesAdapter(g, new JSONObject[]{
                new JSONObject().put("CITA", 701).put("NOMBRE", "Valoración física").put("HORA_INICIO", 900),
                new JSONObject().put("NOMBRE", "Yoga").put("CAPACIDAD", 8).put("HORA_INICIO", 630)});
        ListView list = g.findViewById(R.id.listviewCLases);
        View row = adapter.getView(0, null, list);
        // The row built for the appointment is reused for the class, as a recycled row would be.
        adapter.getView(1, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.horaClase).getVisibility());
        // HORA_INICIO 630 is shown as "6:30AM", with no space before AM.
        assertEquals("6:30AM", label(row, R.id.horaClase));
        assertEquals(View.VISIBLE, row.findViewById(R.id.espacioDisponible).getVisibility());
        // The appointment-only time view is hidden again once the row shows a class.
        assertEquals(View.GONE, row.findViewById(R.id.horaCita).getVisibility());
    }

    @Test
    public void aFullGymClassIsRefused() throws Exception {
        GimnasioReservasActivity g = gym(fromHomeMenu(R.id.buttonGimnasio), R.id.btnClases);
        // Row 1 is a class with no free places left.
        View funcional = rowAt(g.findViewById(R.id.listviewCLases), 1);
        assertEquals("0", label(funcional, R.id.espacioDisponible));
        funcional.findViewById(R.id.btnSelected).performClick();
        g.findViewById(R.id.btnEnviarReservaClases).performClick();
        says("La clase de Funcional está llena.");
        // The refusal leaves only the existing row for class 502.
        assertEquals(1, count("resReservasGym", "CLASE", "502"));
    }

    @Test
    public void gymAppointmentIsTakenOnceBooked() throws Exception {
        Intent start = fromHomeMenu(R.id.buttonGimnasio);
        // The appointments tab fills the same list with free appointment times.
        GimnasioReservasActivity g = gym(start, R.id.btnCitas);
        ListView list = g.findViewById(R.id.listviewCLases);
        // The prompt reads the same as on the classes tab.
        alert(() -> g.findViewById(R.id.btnEnviarReservaClases).performClick(), "Por favor selecione una clase");
        View first = rowAt(list, 0);
        assertEquals("9:00AM", label(first, R.id.horaCita));
        first.findViewById(R.id.btnSelected).performClick();
        g.findViewById(R.id.btnEnviarReservaClases).performClick();
        says("Tu cita de Valoración física");
        JSONObject saved = last("resReservasGym");
        assertEquals("Cita", saved.getString("TIPO"));
        // An appointment is saved with TIPO "Cita" and its number in CITA.
        assertEquals(701, saved.getInt("CITA"));

        GimnasioReservasActivity again = gym(start, R.id.btnCitas);
        // Reopened, the booked 9:00 slot is gone, so the first slot is 9:30.
        assertEquals("9:30AM", label(rowAt(again.findViewById(R.id.listviewCLases), 0), R.id.horaCita));
    }

    // ---- 14. Activities calendar ----

    @Test
    public void calendarOpensOnTheNextDayWithActivitiesAndReservesOne() throws Exception {
        CalendarActivity c = open(CalendarActivity.class, fromHomeMenu(R.id.buttonActividades));
        ListView list = c.findViewById(R.id.listView);
        // The activities list loads asynchronously; at least one row means it has loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<View> days = courts(c);
        assertEquals(3, days.size());
        // The strip holds three days; the middle one is three days ahead and its activities are
        // listed when the screen opens.
        assertEquals(Backend.date(3, "dd"), label(days.get(1), R.id.label2));
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(label(rowAt(list, 0), R.id.txtEventoDescripcion).contains("Cena con música"));
        days.get(0).performClick();
        assertTrue(label(rowAt(list, 0), R.id.txtEventoDescripcion).contains("Torneo de dominó"));
        days.get(2).performClick();
        // The third day lists two activities, so the list changes with each tapped day.
        assertEquals(2, list.getAdapter().getCount());
        days.get(1).performClick();
        // The list row's button starts the event detail screen with that event's JSON, as on the
        // events list.
        rowAt(list, 0).findViewById(R.id.btnReservaEvento).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(EventoDetailReservaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("E1", new JSONObject(next.getStringExtra("EVENTO")).getString("ID"));
    }

    // ---- helpers ----

    /** Does action and checks the alert it shows. */
    private static void alert(Runnable action, String message) {
        // The action runs synchronously and the message is read right away, so this fits only
        // checks whose dialog is shown during the action itself.
        action.run();
        assertEquals(message, dialogMessage());
    }

    /** Waits for the answer's dialog, whose message starts with text. */
    private static void says(String text) throws Exception {
        // String.valueOf turns a missing message into "null" instead of throwing, so waitFor keeps
        // polling until the answer arrives.
        waitFor(() -> String.valueOf(dialogMessage()).startsWith(text));
    }

    private static void select(Activity a, int spinner, int position) throws Exception {
        // Finds the spinner by id and gives its selection time to take effect.
        selectAndWait(a.findViewById(spinner), position);
    }

    /** The event screen opened from the events list's row whose description holds text. */
    private static EventoDetailReservaActivity eventScreen(String text) throws Exception {
        // Opens the events list from the home menu first, as a member would.
        ReservasRestaurantesActivity r = open(ReservasRestaurantesActivity.class, fromHomeMenu(R.id.buttonReservaEventos));
        ListView list = r.findViewById(R.id.listViewRestaurantes);
        waitFor(() -> list.getAdapter() instanceof EventosAdapter);
        // The rows are scanned in order; the first row whose description holds the text is opened.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = rowAt(list, i);
            if (label(row, R.id.txtEventoDescripcion).contains(text)) {
                row.findViewById(R.id.btnReservaEvento).performClick();
                return open(EventoDetailReservaActivity.class, shadowOf(r).getNextStartedActivity());
            }
        }
        // No event row matched, so the test fails here.
        throw new AssertionError("no event " + text);
    }

    /** The gym screen from start, once its room data is shown; tab (if not 0) is tapped and its list awaited. */
    private static GimnasioReservasActivity gym(Intent start, int tab) throws Exception {
        // Waiting for the send button is how the loaded room data shows.
        GimnasioReservasActivity g = open(GimnasioReservasActivity.class, start);
        waitFor(() -> g.findViewById(R.id.btnEnviarReserva) != null);
        // 0 means no tab is tapped and the rooms view stays shown.
        if (tab != 0) {
            g.findViewById(tab).performClick();
            // The tab's list is shown and given its adapter asynchronously, so both are awaited.
            waitFor(() -> g.findViewById(R.id.listviewCLases) != null && ((ListView) g.findViewById(R.id.listviewCLases)).getAdapter() != null);
        }
        return g;
    }

    /** A date as the restaurant screen lists it, e.g. "Martes 05 marzo". */
    private static String dateLabel(Calendar day) {
        // Spanish long weekday, two-digit day and long month name, as the date spinner lists them.
        String s = new java.text.SimpleDateFormat("EEEE dd MMMM", new java.util.Locale("es", "ES")).format(day.getTime());
        // Only the first letter is capitalised, e.g. "lunes 04 marzo" becomes "Lunes 04 marzo".
        return s.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + s.substring(1);
    }

    /** The chosen "h:mm a" hour as HHmm. */
    private static int hhmm(Spinner hours) throws Exception {
        // The entry is parsed in English so that AM and PM are read.
        java.util.Date d = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.ENGLISH).parse((String) hours.getSelectedItem());
        // Formatted as HHmm and parsed as an int, so "7:00 PM" gives 1900 and "8:00 AM" gives
        // "0800", which becomes 800.
        return Integer.parseInt(new java.text.SimpleDateFormat("HHmm", java.util.Locale.US).format(d));
    }

    /**
     * Reads the children of the first child of horizontalScroll, whether they are courts, gym
     * rooms or calendar days.
     */
    private static List<View> courts(Activity a) {
        List<View> out = new ArrayList<>();
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.horizontalScroll)).getChildAt(0);
        // A strip not yet filled gives an empty list, so waits on its size can simply poll.
        for (int i = 0; strip != null && i < strip.getChildCount(); i++) {
            out.add(strip.getChildAt(i));
        }
        return out;
    }

    private static View courtNamed(Activity a, String name) {
        for (View c : courts(a)) {
            // Matches label1 exactly; the first matching view is returned.
            if (label(c, R.id.label1).equals(name)) {
                return c;
            }
        }
        // No child of the strip has that name, so the test fails here.
        throw new AssertionError("no court " + name);
    }

    /** Chooses the first date that offers at least n hours (the hours depend on the time of day); answers its position. */
    private static int date(Activity a, int n) throws Exception {
        Spinner hours = a.findViewById(R.id.horaField);
        // Only the first two dates, today and tomorrow, are tried.
        for (int i = 0; i < 2; i++) {
            select(a, R.id.fechaField, i);
            // The hours list may not have its adapter yet, which counts as too few hours.
            if (hours.getAdapter() != null && hours.getCount() >= n) {
                return i;
            }
        }
        // Neither date offers enough hours.
        throw new AssertionError("no date with " + n + " hours");
    }

    private static void selectAndWait(View spinner, int position) throws Exception {
        ((Spinner) spinner).setSelection(position);
        // idleFor gives the selection listener and any load it starts time to run before the
        // caller reads the result.
        idleFor(100);
        // An always-true condition makes waitFor run once more before returning.
        waitFor(() -> true);
    }

    /** Adds a guest partner (name and cédula) through the partner dialog of a court screen. */
    private static void guest(Activity a, String name, String cedula) {
        // The partner field opens the dialog that takes either a member search or a guest's name
        // and cédula.
        a.findViewById(R.id.acompanante2Field).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.nombre_field, name);
        type(d, R.id.cedula_field, cedula);
        // The positive button adds the guest as partner.
        clickDialog(d, Dialog.BUTTON_POSITIVE);
    }

    private static View rowAt(ListView list, int position) {
        // Each call builds a new row with no convertView, so the views returned are not the ones
        // the list shows, but they carry the adapter's bindings.
        return list.getAdapter().getView(position, null, list);
    }

    private static JSONObject last(String table) throws Exception {
        // Reads under the Backend.class lock, the same lock used when rows are appended.
        synchronized (Backend.class) {
            JSONArray rows = Backend.db.getJSONArray(table);
            // On an empty table the index is -1 and getJSONObject throws a JSONException.
            return rows.getJSONObject(rows.length() - 1);
        }
    }

    private static int count(String table, String field, String value) throws Exception {
        synchronized (Backend.class) {
            JSONArray rows = Backend.db.getJSONArray(table);
            int n = 0;
            for (int i = 0; i < rows.length(); i++) {
                // optString gives "" when the field is missing, so rows without the field never
                // match a non-empty value.
                n += rows.getJSONObject(i).optString(field).equals(value) ? 1 : 0;
            }
            return n;
        }
    }

    private static String shown(Activity a, int id) {
        // All visible texts under the view with that id, joined by "|".
        return texts(a.findViewById(id));
    }

    /**
     * The view is looked up in an Activity, a Dialog or any other View, whichever from is.
     */
    private static void type(Object from, int id, String text) {
        ((TextView) (from instanceof Activity ? ((Activity) from).findViewById(id)
                : from instanceof Dialog ? ((Dialog) from).findViewById(id) : ((View) from).findViewById(id))).setText(text);
    }

    /** Every text shown under view, joined by "|" (recycler rows are laid out first). */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A RecyclerView only gets row children once measured and laid out, so it is given a
        // 1080-pixel width and up to 5000 pixels of height first.
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 1080, view.getMeasuredHeight());
        }
        // Only each TextView's own visibility is checked when deciding whether its text is
        // collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        }
        // Descends depth-first, so texts come in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The innermost row under root whose R.id.titulo reads title. */
    private static View row(View root, String title) {
        // Called only for its side effect: laying out the recycler views so their rows exist
        // before they are searched.
        texts(root);
        List<View> all = new ArrayList<>();
        // all lists the root first and then its descendants depth-first.
        all(root, all);
        for (View v : all) {
            TextView t = v.findViewById(R.id.titulo);
            // The candidate must hold both a title and a cancel button, and must not contain the
            // nested sports list, which rules out the outer container.
            if (t != null && v.findViewById(R.id.cancelButon) != null && t.getText().toString().equals(title)
                    && (!(v instanceof ViewGroup) || v.findViewById(R.id.list_reservas_deportes) == null)) {
                return v;
            }
        }
        // No row carries that title.
        throw new AssertionError("no row " + title);
    }

    private static void all(View view, List<View> out) {
        // The view comes before its children, so outer groups are checked before the rows inside
        // them.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static ViewGroup dayCell(Activity week) {
        // Monday-first order, matching (DAY_OF_WEEK + 5) % 7: Monday (2) maps to 0 and Sunday (1)
        // to 6.
        int[] ids = {R.id.bg_lunes, R.id.bg_martes, R.id.bg_miercoles, R.id.bg_jueves, R.id.bg_viernes, R.id.bg_sabado, R.id.bg_domingo};
        return week.findViewById(ids[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7]);
    }

    /** A horizontal fling on the screen, as the framework passes it when no view takes it (-1 = to the left). */
    private static void fling(Activity activity, int direction) {
        // The down, move and up events are 10 ms apart, so the 600-pixel movement is quick enough
        // to count as a fling.
        long t = SystemClock.uptimeMillis();
        // A leftward fling starts at the right (x 800) and ends at 200; a rightward one starts at
        // 100 and ends at 700, all at y 500.
        float x = direction < 0 ? 800 : 100;
        // The events go straight to the activity's onTouchEvent instead of being dispatched
        // through its views.
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 500, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + direction * 300, 500, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + direction * 600, 500, 0));
    }
}
