/* Stand-in backend (see Backend): bookings endpoints (courts, classes, restaurants, events, gym, calendar) and their GET data paths. */
package backend;

import static backend.Backend.addMinutes;
import static backend.Backend.date;
import static backend.Backend.day;
import static backend.Backend.db;
import static backend.Backend.error;
import static backend.Backend.find;
import static backend.Backend.number;
import static backend.Backend.rows;
import static backend.Backend.seed;
import static backend.Backend.table;
import static backend.Backend.weekday;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Tables (stubs/seed.json; seed dates are offsets "DIAS" from today, turned into dates at start):
 * resCanchas + resReservasCancha (tennis and padel), resRaquet (the daily slots) + resReservasRaquet,
 * resSpinning + resReservasSpinning, resRestaurantes + resReservasRest (El Ceibo's own screen books
 * a table at the restaurant "el Ceibo"), resEventos + resReservasEvento, resGimnasio (rooms and
 * hours), resClases, resCitas and resReservasGym (room, class and appointment bookings).
 */
class ReservasApi {

    static void register() throws Exception {
        for (String t : new String[]{"resReservasCancha", "resReservasRaquet", "resSpinning", "resReservasRest",
                "resEventos", "resReservasGym"}) {
            seed(table(t), "DIAS", (r, dias) -> r.put("FECHA", day(dias)));
        }
        seed(table("resClases"), "DIAS", (r, dias) -> r.put("DIA", day(dias)));
        seed(table("resCitas"), "DIAS", (r, dias) -> r.put("DIA", day(dias)));
        armarHorarios();

        // Courts
        Backend.GET.put("getTenis", p -> canchas("Tenis"));
        Backend.GET.put("getPadel", p -> canchas("Padel"));
        Backend.POST.put("saveTenis", p -> guardarCancha("Tenis", p));
        Backend.POST.put("savePadel", p -> guardarCancha("Padel", p));

        // Racquetball
        Backend.GET.put("getRaquet", p -> {
            String fecha = day(Integer.parseInt(p.getOrDefault("dia", "0")));
            JSONArray horarios = new JSONArray();
            for (JSONObject slot : slotsRaquet(fecha)) {
                if (reservaRaquet(fecha, slot.getString("CANCHA"), slot.getString("HORA")) == null) {
                    horarios.put(slot);
                }
            }
            return new JSONObject().put("RESULTADOS", new JSONArray().put(
                    new JSONObject().put("FECHA", fecha).put("HORARIOS", horarios)));
        });
        Backend.POST.put("saveRaquet", p -> {
            String[] partes = p.getOrDefault("reservacion", "").split("_");
            JSONObject slot = null;
            if (partes.length == 3 && partes[0].compareTo(day(0)) >= 0) {
                for (JSONObject s : slotsRaquet(partes[0])) {
                    if (s.getString("ID").equals(p.get("reservacion"))) {
                        slot = s;
                    }
                }
            }
            if (slot == null) {
                return error("El horario seleccionado no existe.");
            }
            if (reservaRaquet(partes[0], slot.getString("CANCHA"), slot.getString("HORA")) != null) {
                return error("Ese horario ya fue reservado. Escoge otro.");
            }
            int personas = number(p.get("personas"));
            if (personas < 1 || personas > 4) {
                return error("La cancha de raquetbol admite de 1 a 4 jugadores.");
            }
            table("resReservasRaquet").put(new JSONObject().put("ID", Backend.newId()).put("USER", p.get("user"))
                    .put("FECHA", partes[0]).put("CANCHA", slot.getString("CANCHA")).put("HORA", slot.getString("HORA"))
                    .put("PERSONAS", String.valueOf(personas)));
            return exito("Tu reserva de raquetbol en la cancha " + slot.getString("CANCHA") + " qued&oacute; registrada para el "
                    + partes[0] + " a las " + slot.getString("HORA").substring(0, 5) + ".");
        });

        // Spinning
        Backend.GET.put("getSpinning", p -> {
            JSONArray resultados = new JSONArray();
            JSONObject dia = null;
            for (JSONObject clase : ordenar(table("resSpinning"), "FECHA", "HORA")) {
                if (clase.getString("FECHA").compareTo(day(0)) < 0) {
                    continue;
                }
                if (dia == null || !dia.getString("FECHA").equals(clase.getString("FECHA"))) {
                    dia = new JSONObject().put("FECHA", clase.getString("FECHA")).put("HORARIOS", new JSONArray());
                    resultados.put(dia);
                }
                dia.getJSONArray("HORARIOS").put(new JSONObject().put("ID", clase.getString("ID"))
                        .put("HORA", clase.getString("HORA")).put("INSTRUCTOR", clase.getString("INSTRUCTOR"))
                        .put("ASISTENCIA", String.valueOf(rows("resReservasSpinning", "CLASE", clase.getString("ID")).size()))
                        .put("CUPO", String.valueOf(clase.getInt("CUPO")))
                        .put("ESTADO", (clase.getString("FECHA") + " " + clase.getString("HORA"))
                                .compareTo(date(0, "yyyy-MM-dd HH:mm:ss")) <= 0 ? "PAST" : "OPEN"));
            }
            return new JSONObject().put("RESULTADOS", resultados);
        });
        Backend.POST.put("saveSpinning", p -> {
            JSONObject clase = find("resSpinning", "ID", p.getOrDefault("clase", ""));
            if (clase == null) {
                return error("La clase no existe.");
            }
            if ((clase.getString("FECHA") + " " + clase.getString("HORA")).compareTo(date(0, "yyyy-MM-dd HH:mm:ss")) <= 0) {
                return error("Esta clase ya comenz&oacute;.");
            }
            for (JSONObject r : rows("resReservasSpinning", "CLASE", clase.getString("ID"))) {
                if (r.getString("USER").equals(p.get("user"))) {
                    return error("Ya tienes un espacio en esta clase.");
                }
            }
            if (rows("resReservasSpinning", "CLASE", clase.getString("ID")).size() >= clase.getInt("CUPO")) {
                return error("La clase de las " + clase.getString("HORA").substring(0, 5) + " est&aacute; llena.");
            }
            table("resReservasSpinning").put(new JSONObject().put("ID", Backend.newId()).put("CLASE", clase.getString("ID"))
                    .put("USER", p.get("user")));
            return exito("Tu espacio en la clase de spinning del " + clase.getString("FECHA") + " a las "
                    + clase.getString("HORA").substring(0, 5) + " qued&oacute; reservado.");
        });

        // El Ceibo's own screen: the free times of the restaurant "el Ceibo"
        Backend.GET.put("getHorarioCeibo", p -> {
            JSONObject ceibo = find("resRestaurantes", "NOMBRE", "el Ceibo");
            JSONArray resultados = new JSONArray();
            for (int d = 0; d <= ceibo.getInt("DIAS_RESERVA"); d++) {
                String fecha = day(d);
                JSONArray horario = new JSONArray();
                for (int hora : horas(ceibo, fecha, 30, "BLOQUE1", "BLOQUE2")) {
                    if (ocupacionMesa(ceibo, fecha, hora) < ceibo.getInt("CUPO") && !(fecha.equals(day(0)) && hora <= ahora())) {
                        horario.put(new JSONObject().put("HORA", String.format(Locale.US, "%02d:%02d", hora / 100, hora % 100)));
                    }
                }
                if (horario.length() > 0) {
                    resultados.put(new JSONObject().put("FECHA", fecha).put("HORARIO", horario));
                }
            }
            return new JSONObject().put("RESULTADOS", resultados);
        });
        Backend.POST.put("saveReservaCeibo", p -> {
            String hora = p.getOrDefault("hora", "");
            if (!hora.matches("\\d{1,2}:\\d{2}")) {
                return error("Debes escoger una hora.");
            }
            return reservarMesa(find("resRestaurantes", "NOMBRE", "el Ceibo"), p.get("user"), p.get("fecha"),
                    Integer.parseInt(hora.replace(":", "")), number(p.get("personas")), p.get("telefono"), false);
        });

        // Restaurants and events
        Backend.POST.put("getRestaurantes", p -> {
            JSONArray eventos = new JSONArray();
            for (JSONObject e : ordenar(table("resEventos"), "FECHA", "HORA")) {
                if (e.getString("FECHA").compareTo(day(0)) >= 0) {
                    eventos.put(e);
                }
            }
            return new JSONObject().put("RESTAURATES", table("resRestaurantes")).put("EVENTOS", eventos);
        });
        Backend.POST.put("sendReservaRestaurante", p -> reservarMesa(find("resRestaurantes", "ID", p.getOrDefault("restaurante", "")),
                p.get("idUsuario"), p.get("dia"), number(p.get("hora")), number(p.get("cantidad")), p.get("telefonoUsuario"), true));
        Backend.POST.put("sendReservaEvento", p -> {
            JSONObject evento = find("resEventos", "ID", p.getOrDefault("evento", ""));
            if (evento == null) {
                return error("El evento no existe.");
            }
            if (evento.getString("FECHA").compareTo(day(0)) < 0) {
                return error("Este evento ya pas&oacute;.");
            }
            int socios = number(p.get("socios")), invitados = number(p.get("invitados")), menores = number(p.get("menores"));
            int total = socios + invitados + menores;
            if (socios < 0 || invitados < 0 || menores < 0 || total == 0) {
                return error("Debes indicar cu&aacute;ntas personas asistir&aacute;n.");
            }
            if ((socios > 0 && !evento.getBoolean("TIPO_SOCIOS")) || (menores > 0 && !evento.getBoolean("TIPO_MENORES"))
                    || (invitados > 0 && !evento.getBoolean("TIPO_INVITADOS"))) {
                return error("Este evento no admite ese tipo de asistentes.");
            }
            if (total > evento.getInt("MAXIMO_PR")) {
                return error("El m&aacute;ximo por reserva es de " + evento.getInt("MAXIMO_PR") + " personas.");
            }
            if (evento.getInt("GRATIS") != 1 && p.getOrDefault("formaPago", "").isEmpty()) {
                return error("Debes escoger una forma de pago.");
            }
            int libres = evento.getInt("CUPO") - ocupacionEvento(evento.getString("ID"));
            if (total > libres) {
                return error("El evento ya no tiene espacio para " + total + " personas. Quedan " + libres + " espacios.");
            }
            table("resReservasEvento").put(new JSONObject().put("ID", Backend.newId()).put("USER", p.get("idUsuario"))
                    .put("EVENTO", evento.getString("ID")).put("SOCIOS", socios).put("INVITADOS", invitados)
                    .put("MENORES", menores).put("FORMA_PAGO", p.getOrDefault("formaPago", "")));
            return exito("Tu reserva para " + evento.getString("NOMBRE") + " (" + total + " personas) qued&oacute; registrada.");
        });
        Backend.POST.put("getMisReservasRestEvent", p -> {
            JSONArray resultados = new JSONArray();
            for (JSONObject r : delUsuario("resReservasRest", p.get("userId"))) {
                JSONObject rest = find("resRestaurantes", "ID", r.getString("RESTAURANTE"));
                resultados.put(new JSONObject().put("ID", r.getString("ID")).put("TIPO", "Restaurante")
                        .put("NOMBRE", rest.getString("NOMBRE")).put("CANTIDAD", r.getString("CANTIDAD"))
                        .put("FECHA", r.getString("FECHA")).put("HORA", r.getInt("HORA")));
            }
            for (JSONObject r : rows("resReservasEvento", "USER", p.get("userId"))) {
                JSONObject evento = find("resEventos", "ID", r.getString("EVENTO"));
                if (evento.getString("FECHA").compareTo(day(0)) >= 0) {
                    resultados.put(new JSONObject().put("ID", r.getString("ID")).put("TIPO", "Evento")
                            .put("NOMBRE", evento.getString("NOMBRE")).put("CANTIDAD", String.valueOf(personasEvento(r)))
                            .put("FECHA", evento.getString("FECHA")));
                }
            }
            return new JSONObject().put("RESULTADOS", new JSONArray(ordenar(resultados, "FECHA", "ID")));
        });
        Backend.POST.put("sendCancelReserva", p -> {
            String tabla = "Restaurante".equals(p.get("tipo")) ? "resReservasRest"
                    : "Evento".equals(p.get("tipo")) ? "resReservasEvento" : null;
            return cancelar(tabla, p.get("reservaId"), p.get("userId"), null);
        });

        // Gym: rooms, classes and appointments
        Backend.POST.put("getGimnasio", p -> {
            JSONObject gym = db.getJSONObject("resGimnasio");
            JSONArray salas = new JSONArray();
            for (int i = 0; i < gym.getJSONArray("SALAS").length(); i++) {
                JSONObject sala = gym.getJSONArray("SALAS").getJSONObject(i);
                salas.put(new JSONObject().put("ID", sala.getString("ID")).put("NOMBRE", sala.getString("NOMBRE")));
            }
            return new JSONObject().put("HORARIOS", gym.getJSONArray("HORARIOS")).put("SALAS", salas)
                    .put("GYMCONFIG", gym.getJSONObject("GYMCONFIG")).put("HORARIOS_ESPECIALES", gym.getJSONArray("HORARIOS_ESPECIALES"));
        });
        Backend.POST.put("getClases", p -> {
            JSONArray clases = new JSONArray();
            for (JSONObject c : ordenar(table("resClases"), "DIA", "HORA_INICIO")) {
                if (c.getString("DIA").compareTo(day(0)) >= 0) {
                    clases.put(new JSONObject().put("ID", c.getInt("ID")).put("NOMBRE", c.getString("NOMBRE"))
                            .put("DIA", c.getString("DIA")).put("HORA_INICIO", c.getInt("HORA_INICIO"))
                            .put("HORA_FINAL", c.getInt("HORA_FINAL")).put("DURACION", c.getInt("DURACION"))
                            .put("SALA", c.getInt("SALA")).put("CAPACIDAD", c.getInt("CUPO") - ocupacionClase(c.getString("ID"))));
                }
            }
            return new JSONObject().put("CLASES", clases);
        });
        Backend.POST.put("getCitas", p -> {
            JSONArray citas = new JSONArray();
            for (JSONObject c : ordenar(table("resCitas"), "DIA", "HORA_INICIO")) {
                if (c.getString("DIA").compareTo(day(0)) >= 0 && rows("resReservasGym", "CITA", c.getString("ID")).isEmpty()) {
                    citas.put(new JSONObject(c.toString()).put("CITA", 1));
                }
            }
            return new JSONObject().put("CITAS", citas);
        });
        Backend.POST.put("sendReservaGimnasio", p -> p.containsKey("clase") ? reservarClase(p) : reservarSala(p));
        Backend.POST.put("sendReservaCita", p -> {
            JSONObject cita = find("resCitas", "ID", p.getOrDefault("citaId", ""));
            if (cita == null || cita.getString("DIA").compareTo(day(0)) < 0) {
                return error("La cita no existe.");
            }
            if (!rows("resReservasGym", "CITA", cita.getString("ID")).isEmpty()) {
                return error("Esa cita ya fue reservada. Escoge otra.");
            }
            table("resReservasGym").put(new JSONObject().put("ID", Backend.newId()).put("USER", p.get("userId")).put("TIPO", "Cita")
                    .put("FECHA", cita.getString("DIA")).put("HORA", cita.getInt("HORA_INICIO")).put("TIEMPO", cita.getInt("DURACION"))
                    .put("SALA", "").put("CITA", cita.getInt("ID")).put("NOMBRE_INVITADO", "").put("CEDULA_INVITADO", ""));
            return exito("Tu cita de " + cita.getString("NOMBRE") + " del " + cita.getString("DIA") + " qued&oacute; reservada.");
        });
        Backend.POST.put("sendCancelReservaGimnasio", p -> {
            String tipo = p.getOrDefault("tipo", "");
            return tipo.matches("Gimnasio|Clase|Cita") ? cancelar("resReservasGym", p.get("reservaId"), p.get("userId"), tipo)
                    : error("Tipo de reserva desconocido.");
        });

        // Cancels of courts, racquetball and spinning (and golf, which the golf area answers)
        Backend.POST.put("cancelReserva", p -> {
            String tipo = p.getOrDefault("tipo", "");
            switch (tipo) {
                case "TENIS":
                    return cancelar("resReservasCancha", p.get("reserva"), p.get("user"), "Tenis");
                case "PADEL":
                    return cancelar("resReservasCancha", p.get("reserva"), p.get("user"), "Padel");
                case "RAQUET":
                    return cancelar("resReservasRaquet", p.get("reserva"), p.get("user"), null);
                case "SPINNING":
                    return cancelar("resReservasSpinning", p.get("reserva"), p.get("user"), null);
                case "GOLF":
                    Map<String, String> q = new HashMap<>(p);
                    q.put("reservaId", p.get("reserva"));
                    q.remove("tipo");
                    return Backend.POST.get("golfReservaCancelar").handle(q);
                default:
                    return error("Tipo de reserva desconocido.");
            }
        });

        // Every booking of the member from today on: the week screen and the home badge
        Backend.POST.put("getMisReservas", p -> misReservas(p.get("user")));
        Backend.GET.put("getMisReservas", p -> misReservas(p.get("user")));

        // The activities calendar: the days with events, from two weeks back
        Backend.GET.put("getCalendario", p -> {
            JSONArray resultados = new JSONArray();
            JSONObject dia = null;
            String desde = day(-14);
            for (JSONObject e : ordenar(table("resEventos"), "FECHA", "HORA")) {
                if (e.getString("FECHA").compareTo(desde) < 0) {
                    continue;
                }
                if (dia == null || !dia.getString("FECHA").equals(e.getString("FECHA"))) {
                    dia = new JSONObject().put("FECHA", e.getString("FECHA"))
                            .put("TIPO", e.getString("FECHA").compareTo(day(0)) < 0 ? "PASADO" : "PROXIMO")
                            .put("EVENTOS", new JSONArray());
                    resultados.put(dia);
                }
                dia.getJSONArray("EVENTOS").put(e);
            }
            return new JSONObject().put("RESULTADOS", resultados);
        });
    }

    // ---- courts ----

    private static JSONObject canchas(String deporte) throws Exception {
        JSONArray reservas = new JSONArray();
        for (JSONObject r : rows("resReservasCancha", "DEPORTE", deporte)) {
            if (r.getString("FECHA").compareTo(day(0)) >= 0) {
                reservas.put(new JSONObject().put("FECHA", r.getString("FECHA")).put("HORA", r.getString("INICIO") + ":00")
                        .put("FINAL", r.getString("FINAL") + ":00").put("CANCHA", r.getString("CANCHA")));
            }
        }
        JSONArray canchas = new JSONArray();
        for (JSONObject c : rows("resCanchas", "DEPORTE", deporte)) {
            canchas.put(new JSONObject().put("ID", c.getString("ID")).put("NOMBRE", c.getString("NOMBRE")));
        }
        JSONObject answer = new JSONObject().put("RESULTADOS", reservas).put("CANCHAS", canchas);
        JSONObject condiciones = db.getJSONObject("resCondiciones");
        if (condiciones.has(deporte)) {
            answer.put("CHECK", condiciones.getString(deporte));
        }
        return answer;
    }

    private static JSONObject guardarCancha(String deporte, Map<String, String> p) throws Exception {
        JSONObject cancha = find("resCanchas", "ID", p.getOrDefault("cancha", ""));
        if (cancha == null || !cancha.getString("DEPORTE").equals(deporte)) {
            return error("Debes seleccionar una cancha.");
        }
        String fecha = p.getOrDefault("fecha", "");
        String inicio = p.getOrDefault("inicio", ""), fin = p.getOrDefault("final", "");
        if (!fecha.matches("\\d{4}-\\d{2}-\\d{2}") || fecha.compareTo(day(0)) < 0
                || !inicio.matches("\\d{2}:\\d{2}") || !fin.matches("\\d{2}:\\d{2}")) {
            return error("La fecha o la hora no son v&aacute;lidas.");
        }
        if (p.getOrDefault("jugador", "").isEmpty()) {
            return error("Debes indicar el nombre de tu acompa&ntilde;ante.");
        }
        int[] nueva = minutos(inicio, fin);
        for (JSONObject r : rows("resReservasCancha", "CANCHA", cancha.getString("ID"))) {
            int[] otra = minutos(r.getString("INICIO"), r.getString("FINAL"));
            if (r.getString("FECHA").equals(fecha) && nueva[0] <= otra[1] && otra[0] <= nueva[1]) {
                return error(cancha.getString("NOMBRE") + " ya est&aacute; reservada de " + r.getString("INICIO")
                        + " a " + r.getString("FINAL") + ".");
            }
        }
        table("resReservasCancha").put(new JSONObject().put("ID", Backend.newId()).put("DEPORTE", deporte)
                .put("USER", p.get("user")).put("CANCHA", cancha.getString("ID")).put("FECHA", fecha)
                .put("INICIO", inicio).put("FINAL", fin).put("CADY", "1".equals(p.get("cady")) ? "1" : "0")
                .put("JUGADOR", p.get("jugador")).put("JUGADOR3", p.getOrDefault("jugador3", ""))
                .put("JUGADOR4", p.getOrDefault("jugador4", "")).put("MODO", p.getOrDefault("modoJuego", "")));
        return exito("Tu reserva en " + cancha.getString("NOMBRE") + " qued&oacute; registrada para el " + fecha
                + " de " + inicio + " a " + fin + ".");
    }

    /** Start and end in minutes of the day; an end past midnight counts on the next day. */
    private static int[] minutos(String inicio, String fin) {
        int a = Integer.parseInt(inicio.substring(0, 2)) * 60 + Integer.parseInt(inicio.substring(3, 5));
        int b = Integer.parseInt(fin.substring(0, 2)) * 60 + Integer.parseInt(fin.substring(3, 5));
        return new int[]{a, b < a ? b + 1440 : b};
    }

    // ---- racquetball ----

    private static List<JSONObject> slotsRaquet(String fecha) throws Exception {
        JSONObject raquet = db.getJSONObject("resRaquet");
        List<JSONObject> slots = new ArrayList<>();
        for (int h = 0; h < raquet.getJSONArray("HORAS").length(); h++) {
            String hora = raquet.getJSONArray("HORAS").getString(h);
            for (int c = 0; c < raquet.getJSONArray("CANCHAS").length(); c++) {
                String cancha = raquet.getJSONArray("CANCHAS").getString(c);
                slots.add(new JSONObject().put("ID", fecha + "_" + cancha + "_" + hora.substring(0, 5).replace(":", ""))
                        .put("CANCHA", cancha).put("HORA", hora));
            }
        }
        return slots;
    }

    private static JSONObject reservaRaquet(String fecha, String cancha, String hora) throws Exception {
        for (JSONObject r : rows("resReservasRaquet", "FECHA", fecha)) {
            if (r.getString("CANCHA").equals(cancha) && r.getString("HORA").equals(hora)) {
                return r;
            }
        }
        return null;
    }

    // ---- restaurants ----

    private static int ocupacionMesa(JSONObject rest, String fecha, int hora) throws Exception {
        int personas = 0;
        for (JSONObject r : rows("resReservasRest", "RESTAURANTE", rest.getString("ID"))) {
            if (r.getString("FECHA").equals(fecha) && r.getInt("HORA") == hora) {
                personas += number(r.getString("CANTIDAD"));
            }
        }
        return personas;
    }

    private static JSONObject reservarMesa(JSONObject rest, String user, String fecha, int hora, int personas,
                                           String telefono, boolean conMaximo) throws Exception {
        if (rest == null) {
            return error("El restaurante no existe.");
        }
        fecha = fecha == null ? "" : fecha;
        if (personas < 1 || (conMaximo && personas > rest.getInt("MAXIMO_PR"))) {
            return error("Puedes reservar de 1 a " + rest.getInt("MAXIMO_PR") + " personas.");
        }
        if (fecha.compareTo(day(0)) < 0 || fecha.compareTo(day(rest.getInt("DIAS_RESERVA"))) > 0) {
            return error("Solo se puede reservar hasta " + rest.getInt("DIAS_RESERVA") + " d&iacute;as antes.");
        }
        if (!horas(rest, fecha, 30, "BLOQUE1", "BLOQUE2").contains(hora) || (fecha.equals(day(0)) && hora <= ahora())) {
            return error(rest.getString("NOMBRE") + " no recibe reservas a esa hora.");
        }
        int libres = rest.getInt("CUPO") - ocupacionMesa(rest, fecha, hora);
        if (personas > libres) {
            return error("No hay espacio para " + personas + " personas a esa hora. Quedan " + libres + " espacios.");
        }
        table("resReservasRest").put(new JSONObject().put("ID", Backend.newId()).put("USER", user)
                .put("RESTAURANTE", rest.getString("ID")).put("FECHA", fecha).put("HORA", hora)
                .put("CANTIDAD", String.valueOf(personas)).put("TELEFONO", telefono == null ? "" : telefono));
        return exito("Tu reservaci&oacute;n en " + rest.getString("NOMBRE") + " para " + personas + " personas qued&oacute; registrada para el "
                + fecha + " a las " + String.format(Locale.US, "%d:%02d", hora / 100, hora % 100) + ".");
    }

    // ---- events ----

    private static int personasEvento(JSONObject r) throws Exception {
        return r.getInt("SOCIOS") + r.getInt("INVITADOS") + r.getInt("MENORES");
    }

    private static int ocupacionEvento(String evento) throws Exception {
        int personas = 0;
        for (JSONObject r : rows("resReservasEvento", "EVENTO", evento)) {
            personas += personasEvento(r);
        }
        return personas;
    }

    // ---- gym ----

    private static JSONObject reservarSala(Map<String, String> p) throws Exception {
        JSONObject gym = db.getJSONObject("resGimnasio");
        JSONObject sala = null;
        for (int i = 0; i < gym.getJSONArray("SALAS").length(); i++) {
            if (gym.getJSONArray("SALAS").getJSONObject(i).getString("ID").equals(p.get("sala"))) {
                sala = gym.getJSONArray("SALAS").getJSONObject(i);
            }
        }
        if (sala == null) {
            return error("Debe selecionar una sala.");
        }
        String fecha = p.getOrDefault("dia", "");
        int hora = number(p.get("hora"));
        int dias = gym.getJSONObject("GYMCONFIG").getInt("DIAS_ANTICIPACION");
        if (!fecha.matches("\\d{4}-\\d{2}-\\d{2}") || fecha.compareTo(day(0)) < 0
                || fecha.compareTo(day(dias)) > 0) {
            return error("Solo se puede reservar hasta " + dias + " d&iacute;as antes.");
        }
        int tiempo = gym.getJSONObject("GYMCONFIG").getInt("TIEMPO_RESERVA_1");
        if (!horas(gym, fecha, tiempo, "HORA").contains(hora) || (fecha.equals(day(0)) && hora < ahora())) {
            return error("El gimnasio no recibe reservas a esa hora.");
        }
        String invitado = p.getOrDefault("nombreInvitado", ""), cedula = p.getOrDefault("cedulaInvitado", "");
        if (!invitado.isEmpty() && cedula.length() < 8) {
            return error("La c&eacute;dula del invitado debe tener al menos 8 d&iacute;gitos.");
        }
        int personas = invitado.isEmpty() ? 1 : 2, ocupados = 0;
        for (JSONObject r : rows("resReservasGym", "SALA", sala.getString("ID"))) {
            if (r.getString("TIPO").equals("Gimnasio") && r.getString("FECHA").equals(fecha) && r.getInt("HORA") == hora) {
                if (r.getString("USER").equals(p.get("userId"))) {
                    return error("Ya tienes una reserva en " + sala.getString("NOMBRE") + " a esa hora.");
                }
                ocupados += r.getString("NOMBRE_INVITADO").isEmpty() ? 1 : 2;
            }
        }
        if (ocupados + personas > sala.getInt("CUPO")) {
            return error("La sala " + sala.getString("NOMBRE") + " est&aacute; llena a esa hora.");
        }
        table("resReservasGym").put(new JSONObject().put("ID", Backend.newId()).put("USER", p.get("userId")).put("TIPO", "Gimnasio")
                .put("FECHA", fecha).put("HORA", hora).put("TIEMPO", tiempo).put("SALA", sala.getString("ID"))
                .put("NOMBRE_INVITADO", invitado).put("CEDULA_INVITADO", cedula));
        return exito("Tu reserva en " + sala.getString("NOMBRE") + " qued&oacute; registrada para el " + fecha + ".");
    }

    private static int ocupacionClase(String clase) throws Exception {
        int personas = 0;
        for (JSONObject r : rows("resReservasGym", "CLASE", clase)) {
            personas += r.getString("NOMBRE_INVITADO").isEmpty() ? 1 : 2;
        }
        return personas;
    }

    private static JSONObject reservarClase(Map<String, String> p) throws Exception {
        JSONObject clase = find("resClases", "ID", p.get("clase"));
        if (clase == null || clase.getString("DIA").compareTo(day(0)) < 0
                || (clase.getString("DIA").equals(day(0)) && clase.getInt("HORA_INICIO") < ahora())) {
            return error("La clase no est&aacute; disponible.");
        }
        String invitado = p.getOrDefault("nombreInvitado", ""), cedula = p.getOrDefault("cedulaInvitado", "");
        if (!invitado.isEmpty() && cedula.length() < 8) {
            return error("La c&eacute;dula del invitado debe tener al menos 8 d&iacute;gitos.");
        }
        for (JSONObject r : rows("resReservasGym", "CLASE", clase.getString("ID"))) {
            if (r.getString("USER").equals(p.get("userId"))) {
                return error("Ya est&aacute;s inscrito en esta clase.");
            }
        }
        int personas = invitado.isEmpty() ? 1 : 2;
        if (clase.getInt("CUPO") - ocupacionClase(clase.getString("ID")) < personas) {
            return error("La clase de " + clase.getString("NOMBRE") + " est&aacute; llena.");
        }
        table("resReservasGym").put(new JSONObject().put("ID", Backend.newId()).put("USER", p.get("userId")).put("TIPO", "Clase")
                .put("FECHA", clase.getString("DIA")).put("HORA", clase.getInt("HORA_INICIO")).put("TIEMPO", clase.getInt("DURACION"))
                .put("SALA", String.valueOf(clase.getInt("SALA"))).put("CLASE", clase.getInt("ID"))
                .put("NOMBRE_INVITADO", invitado).put("CEDULA_INVITADO", cedula));
        return exito("Tu espacio en la clase de " + clase.getString("NOMBRE") + " del " + clase.getString("DIA") + " qued&oacute; reservado.");
    }

    private static String nombreSala(String id) throws Exception {
        JSONArray salas = db.getJSONObject("resGimnasio").getJSONArray("SALAS");
        for (int i = 0; i < salas.length(); i++) {
            if (salas.getJSONObject(i).getString("ID").equals(id)) {
                return salas.getJSONObject(i).getString("NOMBRE");
            }
        }
        return "";
    }

    // ---- the member's bookings ----

    private static JSONObject misReservas(String user) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject r : delUsuario("resReservasCancha", user)) {
            rows.put(fila(r.getString("DEPORTE"), r.getString("ID"), r.getString("FECHA"), r.getString("INICIO") + ":00",
                    r.getString("FINAL") + ":00", find("resCanchas", "ID", r.getString("CANCHA")).getString("NOMBRE"))
                    .put("CADY", r.getString("CADY")));
        }
        int duracion = db.getJSONObject("resRaquet").getInt("DURACION");
        for (JSONObject r : delUsuario("resReservasRaquet", user)) {
            int fin = addMinutes(Integer.parseInt(r.getString("HORA").substring(0, 5).replace(":", "")), duracion);
            rows.put(fila("Raquetball", r.getString("ID"), r.getString("FECHA"), r.getString("HORA"),
                    String.format(Locale.US, "%02d:%02d:00", fin / 100, fin % 100), r.getString("CANCHA"))
                    .put("PERSONAS", r.getString("PERSONAS")));
        }
        for (JSONObject r : rows("resReservasSpinning", "USER", user)) {
            JSONObject clase = find("resSpinning", "ID", r.getString("CLASE"));
            if (clase.getString("FECHA").compareTo(day(0)) >= 0) {
                rows.put(fila("Spinning", r.getString("ID"), clase.getString("FECHA"), clase.getString("HORA"), "", "")
                        .put("INSTRUCTOR", clase.getString("INSTRUCTOR")));
            }
        }
        for (JSONObject r : delUsuario("resReservasRest", user)) {
            rows.put(fila("Restaurante", r.getString("ID"), r.getString("FECHA"), String.valueOf(r.getInt("HORA")), "", "")
                    .put("NOMBRE", find("resRestaurantes", "ID", r.getString("RESTAURANTE")).getString("NOMBRE"))
                    .put("CANTIDAD", r.getString("CANTIDAD")));
        }
        for (JSONObject r : rows("resReservasEvento", "USER", user)) {
            JSONObject evento = find("resEventos", "ID", r.getString("EVENTO"));
            if (evento.getString("FECHA").compareTo(day(0)) >= 0) {
                rows.put(fila("Evento", r.getString("ID"), evento.getString("FECHA"), evento.getString("HORA"), "", "")
                        .put("NOMBRE", evento.getString("NOMBRE")).put("CANTIDAD", String.valueOf(personasEvento(r))));
            }
        }
        for (JSONObject r : delUsuario("resReservasGym", user)) {
            String nombre = r.getString("TIPO").equals("Clase") ? find("resClases", "ID", r.getString("CLASE")).getString("NOMBRE")
                    : r.getString("TIPO").equals("Cita") ? find("resCitas", "ID", r.getString("CITA")).getString("NOMBRE")
                    : nombreSala(r.getString("SALA"));
            rows.put(fila(r.getString("TIPO"), r.getString("ID"), r.getString("FECHA"), String.valueOf(r.getInt("HORA")),
                    String.valueOf(addMinutes(r.getInt("HORA"), r.getInt("TIEMPO"))), nombreSala(r.getString("SALA")))
                    .put("NOMBRE", nombre).put("SALA", nombreSala(r.getString("SALA"))));
        }
        golf(user, rows);
        return new JSONObject().put("RESULTADOS", new JSONArray(ordenar(rows, "FECHA", "HORA")));
    }

    private static JSONObject fila(String tipo, String id, String fecha, String hora, String fin, String cancha) throws Exception {
        return new JSONObject().put("TIPO", tipo).put("ID", id).put("FECHA", fecha).put("HORA", hora)
                .put("FIN", fin).put("CANCHA", cancha).put("CADY", "");
    }

    /**
     * The member's golf bookings, read through the golf area's own list (GET getGolfReservas): tee times,
     * practice and lessons with a date and a time this list can show.
     */
    private static void golf(String user, JSONArray rows) {
        try {
            Map<String, String> q = new HashMap<>();
            q.put("user", user);
            Object answer = Backend.GET.get("getGolfReservas").handle(q);
            JSONArray reservas = new JSONObject(answer.toString()).optJSONArray("RESULTADOS");
            for (int i = 0; reservas != null && i < reservas.length(); i++) {
                JSONObject r = reservas.getJSONObject(i);
                String tipo = r.optString("TIPO"), fecha = r.optString("DIA");
                if (tipo.equals("TORNEO") || !fecha.matches("\\d{4}-\\d{2}-\\d{2}") || fecha.compareTo(day(0)) < 0) {
                    continue;
                }
                rows.put(fila("Golf", r.optString("ID"), fecha, hora(r.optString("NOMBRE")), "", "")
                        .put("OTRO", tipo.equals("PRACTICA") ? "Practica" : tipo.equals("CLASE") ? "Clase" : "Salida")
                        .put("PERSONAS", r.optString("PERSONAS")).put("HOYOS", r.optString("HOYOS")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A golf time label ("7:30AM", the only form the golf list gives) as "HH:mm:ss". */
    private static String hora(String texto) throws Exception {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new SimpleDateFormat("h:mma", Locale.US).parse(texto));
    }

    // ---- shared ----

    private static JSONObject cancelar(String tabla, String id, String user, String tipo) throws Exception {
        if (tabla != null) {
            JSONArray rows = table(tabla);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                String suTipo = r.has("DEPORTE") ? r.getString("DEPORTE") : r.optString("TIPO");
                if (r.getString("ID").equals(id) && r.getString("USER").equals(user) && (tipo == null || tipo.equals(suTipo))) {
                    rows.remove(i);
                    return exito("Tu reserva fue cancelada.");
                }
            }
        }
        return error("No se encontr&oacute; la reserva.");
    }

    private static JSONObject exito(String text) throws Exception {
        return new JSONObject().put("EXITO", text);
    }

    /** The member's rows of tabla dated today or later. */
    private static List<JSONObject> delUsuario(String tabla, String user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows(tabla, "USER", user)) {
            if (r.getString("FECHA").compareTo(day(0)) >= 0) {
                out.add(r);
            }
        }
        return out;
    }

    /** The rows sorted by two fields (as text, numbers padded). */
    private static List<JSONObject> ordenar(JSONArray rows, String campo1, String campo2) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            out.add(rows.getJSONObject(i));
        }
        out.sort((a, b) -> clave(a, campo1, campo2).compareTo(clave(b, campo1, campo2)));
        return out;
    }

    private static String clave(JSONObject r, String campo1, String campo2) {
        String b = r.optString(campo2);
        return r.optString(campo1) + " " + (b.matches("\\d+") ? String.format("%08d", Long.parseLong(b)) : b);
    }

    /** The time now as HHmm. */
    private static int ahora() {
        return Integer.parseInt(date(0, "HHmm"));
    }

    /**
     * The times (HHmm) of a restaurant (half-hours, BLOQUE1 and BLOQUE2) or the gym (HORA) on fecha, every paso
     * minutes from each block's _INICIO to its _FINAL: by the special entry of that date, else by the weekday's;
     * none when closed.
     */
    private static List<Integer> horas(JSONObject lugar, String fecha, int paso, String... bloques) throws Exception {
        JSONObject horario = null;
        JSONArray especiales = lugar.getJSONArray("HORARIOS_ESPECIALES"), semana = lugar.getJSONArray("HORARIOS");
        for (int i = 0; horario == null && i < especiales.length(); i++) {
            horario = especiales.getJSONObject(i).getString("FECHA").equals(fecha) ? especiales.getJSONObject(i) : null;
        }
        for (int i = 0; horario == null && i < semana.length(); i++) {
            horario = semana.getJSONObject(i).getInt("DIA_ID") == weekday(fecha) ? semana.getJSONObject(i) : null;
        }
        List<Integer> horas = new ArrayList<>();
        for (int b = 0; horario != null && !horario.getBoolean("CERRADO") && b < bloques.length; b++) {
            for (int h = horario.getInt(bloques[b] + "_INICIO"); h <= horario.getInt(bloques[b] + "_FINAL"); h = addMinutes(h, paso)) {
                horas.add(h);
            }
        }
        return horas;
    }

    /** Builds the restaurants' and the gym's HORARIOS (DIA_ID 1 = Sunday … 7) and dated special hours from the seed. */
    private static void armarHorarios() throws Exception {
        JSONArray restaurantes = table("resRestaurantes");
        for (int i = 0; i < restaurantes.length(); i++) {
            JSONObject rest = restaurantes.getJSONObject(i);
            if (!rest.has("SEMANA")) {
                continue;
            }
            JSONArray semana = new JSONArray();
            for (int dia = 1; dia <= 7; dia++) {
                JSONObject bloque = new JSONObject(rest.getJSONObject("SEMANA").toString()).put("DIA_ID", dia).put("CERRADO", false);
                for (int c = 0; c < rest.getJSONArray("CIERRA").length(); c++) {
                    if (rest.getJSONArray("CIERRA").getInt(c) == dia) {
                        bloque.put("CERRADO", true);
                    }
                }
                semana.put(bloque);
            }
            JSONArray especiales = rest.getJSONArray("ESPECIALES");
            seed(especiales, "DIAS", (r, dias) -> r.put("FECHA", day(dias)));
            rest.put("HORARIOS", semana).put("HORARIOS_ESPECIALES", especiales);
            rest.remove("SEMANA");
            rest.remove("CIERRA");
            rest.remove("ESPECIALES");
        }
        JSONObject gym = db.getJSONObject("resGimnasio");
        if (gym.has("SEMANA")) {
            JSONArray semana = new JSONArray();
            for (int dia = 1; dia <= 7; dia++) {
                semana.put(new JSONObject(gym.getJSONObject(dia == 1 ? "DOMINGO" : "SEMANA").toString())
                        .put("DIA_ID", dia).put("CERRADO", false));
            }
            JSONArray especiales = gym.getJSONArray("ESPECIALES");
            seed(especiales, "DIAS", (r, dias) -> r.put("FECHA", day(dias)));
            gym.put("HORARIOS", semana).put("HORARIOS_ESPECIALES", especiales);
            gym.remove("SEMANA");
            gym.remove("DOMINGO");
            gym.remove("ESPECIALES");
        }
    }
}
