/* Stand-in backend (see Backend): golf endpoints, the golf GET data paths. */
package backend;

import static backend.Backend.addMinutes;
import static backend.Backend.day;
import static backend.Backend.days;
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

import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves the golf screens from the tables and settings held by Backend. First, register seeds the
 * golf tables: it turns each row's day offset into a date through day, and turns seeded player ids
 * and guest records into player objects. It then maps endpoint names to handlers in Backend.GET
 * and Backend.POST. Each handler takes the request parameters as a string map, reads and changes
 * rows through find, rows, table and remove, and returns either a JSON answer or the result of
 * error. Tee-time blocks are not stored: bloque resolves an id of the form date_section_hour
 * against the golfSalidas settings, and the tee-time, caddie and home handlers look blocks up that
 * way. Reservations keep their players as objects whose USER is empty for guests; jugador finds a
 * user among them, which is how the tee-time and caddie handlers check access. register has to run
 * before any handler, since both the seeded dates and the handler maps come from it.
 */
class GolfApi {

    /** Tee times are offered from tomorrow for this many days. */
    private static final int SEMANA = 7;
    private static final String[] DIAS = {"DOMINGO", "LUNES", "MARTES", "MIÉRCOLES", "JUEVES", "VIERNES", "SÁBADO"};

    static void register() throws Exception {
        // Seed: day offsets become dates, player ids become player rows.
        seed(table("golfReservas"), "DIA", (r, dia) -> {
            r.put("BLOQUE", bloqueId(day(dia), (int) r.remove("SECCION"), (int) r.remove("HORA")));
            JSONArray jugadores = new JSONArray();
            JSONArray seed = r.getJSONArray("JUGADORES");
            for (int i = 0; i < seed.length(); i++) {
                Object j = seed.get(i);
                jugadores.put(j instanceof String ? socioJugador(find("socios", "ID", (String) j))
                        : invitado(((JSONObject) j).getString("CEDULA"), ((JSONObject) j).getString("NOMBRE")));
            }
            r.put("JUGADORES", jugadores);
        });
        seed(table("golfPracticas"), "DIA", (p, dia) -> p.put("FECHA", day(dia)));
        seed(table("golfTorneos"), "DIA", (t, dia) -> t.put("fechaInicio", day(dia)));
        seed(table("golfTorneosClub"), "INICIO", (t, dia) -> t.put("INICIO", day(dia)));
        seed(table("golfTorneosClub"), "FINAL", (t, dia) -> t.put("FINAL", day(dia)));
        seed(table("golfLegado"), "DIA", (l, dia) -> l.put("FECHA", day(dia)));

        Backend.POST.put("saveGolfRespuesta", GolfApi::saveRespuesta);
        Backend.POST.put("searchSocio", GolfApi::searchSocio); // also the tennis and padel partner search
        Backend.GET.put("getGolfReservas", GolfApi::misReservas);

        Backend.GET.put("getGolfSemana", GolfApi::semana);
        Backend.POST.put("golfReservaDia", p -> reservarSalida(p, false));
        Backend.POST.put("golfReservaDiaGrupo", p -> reservarSalida(p, true));
        Backend.GET.put("getGolfReserva", GolfApi::reserva);
        Backend.POST.put("golfReservaRecurso", GolfApi::recursos);
        Backend.POST.put("golfReservaCancelar", GolfApi::cancelar);

        Backend.GET.put("getGolfGrupos", GolfApi::grupos);
        Backend.POST.put("golfVerifyGrupo", GolfApi::verificarGrupo);
        Backend.POST.put("golfSaveGrupo", GolfApi::guardarGrupo);

        Backend.GET.put("getGolfCaddies", GolfApi::caddiesLibres);
        Backend.POST.put("golfReservaCaddie", GolfApi::asignarCaddie);
        Backend.POST.put("golfCaddieCancelar", GolfApi::quitarCaddie);

        Backend.GET.put("getGolfPractica", GolfApi::practica);
        Backend.POST.put("golfReservaPractica", GolfApi::reservarPractica);
        Backend.GET.put("getGolfProfesores", GolfApi::profesores);
        Backend.POST.put("golfReservaProfesor", GolfApi::reservarClase);

        Backend.POST.put("golfGetTorneosMovil", GolfApi::torneosGolf);
        Backend.POST.put("golfGetCaddiesTorneoMovil", GolfApi::caddiesTorneo);
        Backend.POST.put("golfCrearReservaTorneoMoviles", GolfApi::crearReservaTorneo);
        Backend.POST.put("golfGetReservaTorneoMovil", GolfApi::reservaTorneo);
        Backend.POST.put("golfUpdateReservaTorneoMovil", GolfApi::actualizarReservaTorneo);
        Backend.POST.put("golfCancelarReservaTorneoMoviles", GolfApi::cancelarReservaTorneo);

        Backend.GET.put("getTorneos", GolfApi::torneosClub);
        Backend.POST.put("inscribirTorneo", GolfApi::inscribir);

        Backend.GET.put("getGolf", GolfApi::legado);
        Backend.POST.put("saveGolf", GolfApi::guardarLegado);
    }

    // ---- Golf home ----

    private static Object misReservas(Map<String, String> p) throws Exception {
        String user = p.get("user");
        List<JSONObject> lista = new ArrayList<>();
        for (JSONObject r : rows("golfReservas")) {
            JSONObject b = bloque(r.getString("BLOQUE"));
            if (jugador(r, user) != null && b != null) {
                lista.add(fila(r.getString("ID"), b.getString("FECHA"), b.getString("NOMBRE"), b.getString("SECCION"))
                        .put("HOYOS", String.valueOf(r.getInt("HOYOS"))).put("GRUPO", r.getBoolean("GRUPO") ? "TRUE" : "FALSE")
                        .put("ORDEN", b.getString("FECHA") + orden(b.getString("NOMBRE"))));
            }
        }
        for (JSONObject r : rows("golfPracticas")) {
            if (r.getString("USER").equals(user) && days(r.getString("FECHA")) >= 0) {
                lista.add(fila(r.getString("ID"), r.getString("FECHA"), etiqueta(r.getInt("HORA")), "PRACTICA")
                        .put("ORDEN", r.getString("FECHA") + String.format("%04d", r.getInt("HORA"))));
            }
        }
        for (JSONObject r : rows("golfClases")) {
            JSONObject dia = diaProfesor(r.getInt("HORARIO"));
            if (r.getString("USER").equals(user) && dia != null) {
                lista.add(fila(r.getString("ID"), dia.getString("FECHA"), etiqueta(r.getInt("HORA")), "CLASE")
                        .put("HOYOS", "Clase con " + dia.getString("PROFESOR")).put("GRUPO", "FALSE")
                        .put("ORDEN", dia.getString("FECHA") + String.format("%04d", r.getInt("HORA"))));
            }
        }
        for (JSONObject r : rows("golfTorneoReservas")) {
            JSONObject t = find("golfTorneos", "id", r.getString("TORNEO"));
            if (r.getString("USER").equals(user) && t != null && days(t.getString("fechaInicio")) >= 0) {
                lista.add(fila(r.getString("ID"), t.getString("fechaInicio"), etiqueta(t.getInt("horaInicio")), "TORNEO")
                        .put("HOYOS", String.valueOf(t.getInt("cantidadHoyos"))).put("GRUPO", "FALSE")
                        .put("ORDEN", t.getString("fechaInicio") + String.format("%04d", t.getInt("horaInicio"))));
            }
        }
        lista.sort((a, b) -> a.optString("ORDEN").compareTo(b.optString("ORDEN")));
        JSONArray resultados = new JSONArray();
        for (JSONObject f : lista) {
            f.remove("ORDEN");
            resultados.put(f);
        }
        JSONObject answer = new JSONObject().put("RESULTADOS", resultados).put("MENSAJE", db.optString("golfMensaje"));
        JSONObject pregunta = db.optJSONObject("golfPregunta");
        if (pregunta != null) {
            answer.put("PREGUNTA", pregunta.getString("PREGUNTA")).put("RESP1", pregunta.getString("RESP1"))
                    .put("RESP2", pregunta.getString("RESP2"));
        }
        return answer;
    }

    private static JSONObject fila(String id, String fecha, String nombre, String tipo) throws Exception {
        return new JSONObject().put("ID", id).put("DIA_ID", weekday(fecha)).put("DIA", fecha).put("NOMBRE", nombre).put("TIPO", tipo);
    }

    private static Object saveRespuesta(Map<String, String> p) throws Exception {
        JSONObject pregunta = db.optJSONObject("golfPregunta");
        if (pregunta == null) {
            return error("No hay una pregunta activa.");
        }
        String resp = p.getOrDefault("resp", "");
        if (!resp.equals(pregunta.getString("RESP1")) && !resp.equals(pregunta.getString("RESP2"))) {
            return error("Respuesta no válida.");
        }
        Backend.remove("golfRespuestas", "USER", p.get("user"));
        table("golfRespuestas").put(new JSONObject().put("USER", p.get("user"))
                .put("PREGUNTA", pregunta.getString("PREGUNTA")).put("RESP", resp));
        return new JSONObject().put("RESULT", "OK");
    }

    private static Object searchSocio(Map<String, String> p) throws Exception {
        String search = plano(p.getOrDefault("search", "")).trim();
        if (search.isEmpty()) {
            return error("Debes ingresar un texto para buscar");
        }
        JSONArray results = new JSONArray();
        for (JSONObject s : rows("socios")) {
            if (!s.getString("ID").equals(p.get("user"))
                    && (plano(texto(s.getString("NOMBRE"))).contains(search) || s.getString("CARNET").equals(search))) {
                results.put(new JSONObject().put("NOMBRE", texto(s.getString("NOMBRE"))).put("CARNET", s.getString("CARNET")));
            }
        }
        return new JSONObject().put("RESULTS", results);
    }

    // ---- Tee times ----

    private static Object semana(Map<String, String> p) throws Exception {
        JSONArray dias = new JSONArray();
        JSONArray salidas = db.getJSONArray("golfSalidas");
        for (int d = 1; d <= SEMANA; d++) {
            String fecha = day(d);
            JSONArray secciones = new JSONArray();
            for (int s = 0; s < salidas.length(); s++) {
                JSONArray bloques = new JSONArray();
                for (int h = 0; h < salidas.getJSONObject(s).getJSONArray("HORAS").length(); h++) {
                    JSONObject b = bloque(bloqueId(fecha, s, h));
                    JSONArray jugadores = new JSONArray();
                    for (JSONObject r : rows("golfReservas", "BLOQUE", b.getString("ID"))) {
                        JSONArray js = r.getJSONArray("JUGADORES");
                        for (int i = 0; i < js.length(); i++) {
                            jugadores.put(new JSONObject().put("JUGADOR", js.getJSONObject(i).getString("NOMBRE")));
                        }
                    }
                    bloques.put(new JSONObject().put("ID", b.getString("ID")).put("NOMBRE", b.getString("NOMBRE"))
                            .put("CAPACIDAD", b.getInt("CAPACIDAD")).put("OCUPADO", jugadores.length())
                            .put("MAX_HOYOS", b.getInt("MAX_HOYOS")).put("HOYOS", b.getInt("HOYOS")).put("JUGADORES", jugadores));
                }
                secciones.put(new JSONObject().put("NOMBRE", salidas.getJSONObject(s).getString("SECCION")).put("BLOQUES", bloques));
            }
            dias.put(new JSONObject().put("DIA_ID", weekday(fecha)).put("DIA", fecha).put("BLOQUES", secciones));
        }
        return new JSONObject().put("RESULTADOS", dias);
    }

    private static Object reservarSalida(Map<String, String> p, boolean grupo) throws Exception {
        JSONObject b = bloque(p.getOrDefault("bloque", ""));
        if (b == null || days(b.getString("FECHA")) < 1 || days(b.getString("FECHA")) > SEMANA) {
            return error("El horario seleccionado no está disponible.");
        }
        int hoyos = number(p.get("hoyos"));
        if (b.getInt("HOYOS") > 0 ? hoyos != b.getInt("HOYOS") : hoyos > b.getInt("MAX_HOYOS") || hoyos < 9 || hoyos % 9 != 0) {
            return error("Este horario no permite jugar " + hoyos + " hoyos.");
        }
        JSONObject socio = find("socios", "ID", p.get("user"));
        if (socio == null) {
            return error("Socio no encontrado.");
        }
        JSONArray jugadores = new JSONArray().put(socioJugador(socio));
        if (grupo) {
            for (int i = 1; i < number(p.get("count")); i++) {
                JSONObject s = find("socios", "CARNET", p.getOrDefault("carnet_" + i, ""));
                if (s == null) {
                    return error("El carnet " + p.get("carnet_" + i) + " no pertenece a ningún socio.");
                }
                jugadores.put(socioJugador(s));
            }
            for (int i = 1; i <= number(p.get("invitados")); i++) {
                String[] inv = p.getOrDefault("invitado_" + i, "").split("-", 2);
                if (inv.length < 2 || inv[0].trim().isEmpty() || inv[1].trim().isEmpty()) {
                    return error("Los invitados deben tener cédula y nombre.");
                }
                jugadores.put(invitado(inv[0].trim(), inv[1].trim()));
            }
        }
        int ocupado = 0;
        for (JSONObject r : rows("golfReservas", "BLOQUE", b.getString("ID"))) {
            ocupado += r.getJSONArray("JUGADORES").length();
            for (int i = 0; i < jugadores.length(); i++) {
                JSONObject j = jugadores.getJSONObject(i);
                if (!j.getString("USER").isEmpty() && jugador(r, j.getString("USER")) != null) {
                    return error(j.getString("NOMBRE") + " ya tiene una reservación en este horario.");
                }
            }
        }
        if (ocupado + jugadores.length() > b.getInt("CAPACIDAD")) {
            return error("Este horario ya no tiene espacio para " + jugadores.length() + " jugador(es).");
        }
        String id = "G" + Backend.newId();
        table("golfReservas").put(new JSONObject().put("ID", id).put("BLOQUE", b.getString("ID")).put("HOYOS", hoyos)
                .put("CREADOR", socio.getString("ID")).put("GRUPO", grupo).put("CONFIRMADA", false)
                .put("JUGADORES", jugadores).put("CADDIES", new JSONArray())
                .put("CARRITO", 0).put("CARRETA", 0).put("ECART", 0).put("CARRITOS", 0).put("CARRETAS", 0).put("ECARTS", 0));
        return new JSONObject().put("ID", id);
    }

    private static Object reserva(Map<String, String> p) throws Exception {
        JSONObject r = find("golfReservas", "ID", p.getOrDefault("reservaId", ""));
        if (r == null || jugador(r, p.get("user")) == null) {
            return error("Reservación no encontrada.");
        }
        JSONObject b = bloque(r.getString("BLOQUE"));
        JSONObject answer = new JSONObject().put("DIA_ID", weekday(b.getString("FECHA"))).put("DIA", b.getString("FECHA"))
                .put("NOMBRE", b.getString("NOMBRE")).put("TIPO", b.getString("SECCION")).put("HOYOS", String.valueOf(r.getInt("HOYOS")));
        JSONArray caddies = r.getJSONArray("CADDIES");
        if ("1".equals(p.get("grupo"))) {
            JSONArray nombres = new JSONArray();
            JSONArray js = r.getJSONArray("JUGADORES");
            for (int i = 0; i < js.length(); i++) {
                nombres.put(new JSONObject().put("NOMBRE", js.getJSONObject(i).getString("NOMBRE")));
            }
            JSONArray cs = new JSONArray();
            for (int i = 0; i < caddies.length(); i++) {
                JSONObject c = find("golfCaddies", "ID", caddies.getString(i));
                cs.put(new JSONObject().put("CADDIE_ID", c.getString("ID")).put("CADDIE_N", c.getString("NOMBRE"))
                        .put("CADDIE_A", c.getString("APELLIDOS")).put("CADDIE_F", c.getString("FOTO")));
            }
            return answer.put("CREADOR", r.getString("CREADOR")).put("JUGADORES", js.length()).put("NOMBRES", nombres)
                    .put("CADDIES", cs).put("CARRITOS", r.optInt("CARRITOS")).put("CARRETAS", r.optInt("CARRETAS"))
                    .put("ECARTS", r.optInt("ECARTS"));
        }
        JSONObject c = caddies.length() > 0 ? find("golfCaddies", "ID", caddies.getString(0)) : null;
        return answer.put("CADDIE_N", c == null ? "" : c.getString("NOMBRE")).put("CADDIE_A", c == null ? "" : c.getString("APELLIDOS"))
                .put("CADDIE_F", c == null ? "" : c.getString("FOTO"))
                .put("CARRITO", r.optInt("CARRITO")).put("CARRETA", r.optInt("CARRETA")).put("ECART", r.optInt("ECART"));
    }

    private static Object recursos(Map<String, String> p) throws Exception {
        JSONObject r = find("golfReservas", "ID", p.getOrDefault("reservaId", ""));
        if (r == null || jugador(r, p.get("user")) == null) {
            return error("Reservación no encontrada.");
        }
        if (r.getBoolean("GRUPO")) {
            if (!r.getString("CREADOR").equals(p.get("user"))) {
                return error("Solo quien creó la reservación puede cambiar los recursos.");
            }
            int jugadores = r.getJSONArray("JUGADORES").length();
            int carritos = number(p.get("carrito")), carretas = number(p.get("carreta")), ecarts = number(p.get("ecart"));
            if (carritos < 0 || carretas < 0 || ecarts < 0 || carritos + carretas + ecarts > jugadores) {
                return error("Los recursos solicitados superan los jugadores del grupo.");
            }
            r.put("CARRITOS", carritos).put("CARRETAS", carretas).put("ECARTS", ecarts);
        } else {
            int carrito = "1".equals(p.get("carrito")) ? 1 : 0, carreta = "1".equals(p.get("carreta")) ? 1 : 0;
            int ecart = "1".equals(p.get("ecart")) ? 1 : 0;
            if (carrito + carreta + ecart > 1) {
                return error("Solo puedes escoger un recurso.");
            }
            r.put("CARRITO", carrito).put("CARRETA", carreta).put("ECART", ecart);
        }
        r.put("CONFIRMADA", true);
        return new JSONObject().put("EXITO", "Tu reservación quedó confirmada.");
    }

    private static Object cancelar(Map<String, String> p) throws Exception {
        String user = p.get("user"), id = p.getOrDefault("reservaId", "");
        String tipo = p.getOrDefault("tipo", "");
        if (tipo.equals("PRACTICA") || tipo.equals("CLASE")) {
            String tabla = tipo.equals("PRACTICA") ? "golfPracticas" : "golfClases";
            JSONObject r = find(tabla, "ID", id);
            if (r == null || !r.getString("USER").equals(user)) {
                return error("Reservación no encontrada.");
            }
            Backend.remove(tabla, "ID", id);
            return new JSONObject().put("EXITO", "Tu reservación fue cancelada.");
        }
        JSONObject r = find("golfReservas", "ID", id);
        if (r == null || jugador(r, user) == null) {
            return error("Reservación no encontrada.");
        }
        if (r.getString("CREADOR").equals(user)) {
            Backend.remove("golfReservas", "ID", id);
            return new JSONObject().put("EXITO", "La reservación fue cancelada.");
        }
        JSONArray js = r.getJSONArray("JUGADORES");
        for (int i = 0; i < js.length(); i++) {
            if (js.getJSONObject(i).getString("USER").equals(user)) {
                js.remove(i);
                break;
            }
        }
        return new JSONObject().put("EXITO", "Saliste de la reservación del grupo.");
    }

    // ---- Playing groups ----

    private static Object grupos(Map<String, String> p) throws Exception {
        JSONArray resultados = new JSONArray();
        for (JSONObject g : rows("golfGrupos", "USER", p.get("user"))) {
            JSONArray usuarios = new JSONArray();
            JSONArray carnets = g.getJSONArray("CARNETS");
            for (int i = 0; i < carnets.length(); i++) {
                JSONObject s = find("socios", "CARNET", carnets.getString(i));
                usuarios.put(new JSONObject().put("CARNET", s.getString("CARNET")).put("NOMBRE", texto(s.getString("NOMBRE"))));
            }
            resultados.put(new JSONObject().put("NOMBRE", g.getString("NOMBRE")).put("USUARIOS", usuarios));
        }
        return new JSONObject().put("RESULTADOS", resultados);
    }

    /** The members of a group request (carnet_1..count), or an ERROR; guests (INVITADO_) are null. */
    private static Object miembros(Map<String, String> p) throws Exception {
        List<JSONObject> miembros = new ArrayList<>();
        List<String> vistos = new ArrayList<>();
        vistos.add(p.get("carnet"));
        int count = number(p.get("count"));
        if (count < 1 || count > 3) {
            return error("Tú grupo debe tener de 2 a 4 jugadores.");
        }
        for (int i = 1; i <= count; i++) {
            String carnet = p.getOrDefault("carnet_" + i, "").trim();
            if (carnet.startsWith("INVITADO_")) {
                miembros.add(null);
                continue;
            }
            JSONObject s = find("socios", "CARNET", carnet);
            if (s == null) {
                return error("El carnet " + carnet + " no pertenece a ningún socio.");
            }
            if (vistos.contains(carnet)) {
                return error("El socio " + texto(s.getString("NOMBRE")) + " está repetido en el grupo.");
            }
            vistos.add(carnet);
            miembros.add(s);
        }
        return miembros;
    }

    @SuppressWarnings("unchecked")
    private static Object verificarGrupo(Map<String, String> p) throws Exception {
        Object miembros = miembros(p);
        if (miembros instanceof JSONObject) {
            return miembros;
        }
        JSONObject answer = new JSONObject().put("RESULT", "OK");
        List<JSONObject> lista = (List<JSONObject>) miembros;
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i) != null) {
                answer.put("CARNET_" + (i + 1), lista.get(i).getString("CARNET")).put("NOMBRE_" + (i + 1), texto(lista.get(i).getString("NOMBRE")));
            }
        }
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static Object guardarGrupo(Map<String, String> p) throws Exception {
        String nombre = p.getOrDefault("nombre", "").trim();
        if (nombre.isEmpty()) {
            return error("Para guardar este grupo debes digitar un nombre.");
        }
        for (JSONObject g : rows("golfGrupos")) {
            if (g.getString("USER").equals(p.get("user")) && g.getString("NOMBRE").equalsIgnoreCase(nombre)) {
                return error("Ya tienes un grupo llamado " + nombre + ".");
            }
        }
        Object miembros = miembros(p);
        if (miembros instanceof JSONObject) {
            return miembros;
        }
        JSONArray carnets = new JSONArray().put(p.get("carnet"));
        for (JSONObject s : (List<JSONObject>) miembros) {
            if (s != null) {
                carnets.put(s.getString("CARNET"));
            }
        }
        table("golfGrupos").put(new JSONObject().put("ID", "GR" + Backend.newId()).put("USER", p.get("user"))
                .put("NOMBRE", nombre).put("CARNETS", carnets));
        return new JSONObject().put("EXITO", "Grupo guardado.");
    }

    // ---- Caddies ----

    private static Object caddiesLibres(Map<String, String> p) throws Exception {
        JSONObject r = find("golfReservas", "ID", p.getOrDefault("reserva", ""));
        if (r == null || jugador(r, p.get("user")) == null) {
            return error("Reservación no encontrada.");
        }
        String fecha = bloque(r.getString("BLOQUE")).getString("FECHA");
        JSONArray resultados = new JSONArray();
        for (JSONObject c : rows("golfCaddies")) {
            if (libre(c, fecha)) {
                resultados.put(caddie(c));
            }
        }
        return new JSONObject().put("RESULTADOS", resultados);
    }

    /** The caddie works that day and carries no other bag that day. */
    private static boolean libre(JSONObject c, String fecha) throws Exception {
        int dia = days(fecha);
        if (contiene(db.getJSONArray("golfCaddiesSinServicio"), dia) || contiene(c.getJSONArray("DESCANSOS"), dia)) {
            return false;
        }
        for (JSONObject r : rows("golfReservas")) {
            if (bloque(r.getString("BLOQUE")).getString("FECHA").equals(fecha) && contiene(r.getJSONArray("CADDIES"), c.getString("ID"))) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject caddie(JSONObject c) throws Exception {
        return new JSONObject().put("ID", c.getString("ID")).put("FOTO", c.getString("FOTO")).put("NOMBRE", c.getString("NOMBRE"))
                .put("APELLIDOS", c.getString("APELLIDOS")).put("HORARIO1", c.getString("HORARIO1")).put("HORARIO2", c.getString("HORARIO2"));
    }

    private static Object asignarCaddie(Map<String, String> p) throws Exception {
        JSONObject r = find("golfReservas", "ID", p.getOrDefault("reservaId", ""));
        if (r == null || jugador(r, p.get("user")) == null) {
            return error("Reservación no encontrada.");
        }
        if (r.getBoolean("GRUPO") && !r.getString("CREADOR").equals(p.get("user"))) {
            return error("Solo quien creó la reservación puede asignar caddies.");
        }
        JSONObject c = find("golfCaddies", "ID", p.getOrDefault("caddieId", ""));
        if (c == null || !libre(c, bloque(r.getString("BLOQUE")).getString("FECHA"))) {
            return error("Ese caddie no está disponible para el día de tu reservación.");
        }
        JSONArray caddies = r.getJSONArray("CADDIES");
        String viejo = p.getOrDefault("oldCaddie", "0");
        if (!r.getBoolean("GRUPO")) {
            r.put("CADDIES", new JSONArray().put(c.getString("ID")));
        } else if (!viejo.equals("0")) {
            int i = indice(caddies, viejo);
            if (i < 0) {
                return error("El caddie que quieres cambiar ya no está en la reservación.");
            }
            caddies.put(i, c.getString("ID"));
        } else if (caddies.length() >= r.getJSONArray("JUGADORES").length()) {
            return error("Ya tienes un caddie por cada jugador.");
        } else {
            caddies.put(c.getString("ID"));
        }
        return new JSONObject().put("EXITO", "Caddie asignado.");
    }

    private static Object quitarCaddie(Map<String, String> p) throws Exception {
        JSONObject r = find("golfReservas", "ID", p.getOrDefault("reservaId", ""));
        if (r == null || jugador(r, p.get("user")) == null) {
            return error("Reservación no encontrada.");
        }
        if (!r.getBoolean("GRUPO")) {
            r.put("CADDIES", new JSONArray());
            return new JSONObject().put("EXITO", "Caddie cancelado.");
        }
        if (!r.getString("CREADOR").equals(p.get("user"))) {
            return error("Solo quien creó la reservación puede cancelar caddies.");
        }
        int i = indice(r.getJSONArray("CADDIES"), p.getOrDefault("caddie", ""));
        if (i < 0) {
            return error("Ese caddie no está en la reservación.");
        }
        r.getJSONArray("CADDIES").remove(i);
        return new JSONObject().put("EXITO", "Caddie cancelado.");
    }

    // ---- Practice range ----

    private static Object practica(Map<String, String> p) throws Exception {
        int cada = db.getInt("golfPracticaCada");
        JSONArray resultados = new JSONArray();
        for (JSONObject d : rows("golfPracticaDias")) {
            String fecha = day(d.getInt("DIA"));
            JSONArray reservas = new JSONArray();
            for (JSONObject r : rows("golfPracticas", "FECHA", fecha)) {
                reservas.put(new JSONObject().put("INICIA", r.getInt("HORA")).put("TERMINA", addMinutes(r.getInt("HORA"), cada))
                        .put("POSICION", String.valueOf(r.getInt("POSICION"))));
            }
            resultados.put(new JSONObject().put("DIA", DIAS[weekday(fecha) - 1]).put("FECHA", fecha).put("INICIO", d.getInt("INICIO"))
                    .put("FIN", d.getInt("FIN")).put("BLOQUEOS", d.getJSONArray("BLOQUEOS")).put("RESERVAS", reservas));
        }
        return new JSONObject().put("CUPOS", db.getInt("golfPracticaCupos")).put("CADA", cada).put("RESULTADOS", resultados);
    }

    private static Object reservarPractica(Map<String, String> p) throws Exception {
        String fecha = p.getOrDefault("fecha", "");
        int hora = number(p.get("hora"));
        JSONObject dia = null;
        for (JSONObject d : rows("golfPracticaDias")) {
            if (day(d.getInt("DIA")).equals(fecha)) {
                dia = d;
            }
        }
        boolean valida = false;
        for (int t = dia == null ? 1 : dia.getInt("INICIO"); dia != null && t <= dia.getInt("FIN"); t = addMinutes(t, db.getInt("golfPracticaCada"))) {
            valida |= t == hora;
        }
        JSONArray bloqueos = dia == null ? new JSONArray() : dia.getJSONArray("BLOQUEOS");
        for (int i = 0; i < bloqueos.length(); i++) {
            valida &= hora < bloqueos.getJSONObject(i).getInt("INICIA") || hora > bloqueos.getJSONObject(i).getInt("TERMINA");
        }
        if (!valida) {
            return error("La práctica no está abierta a esa hora.");
        }
        List<Integer> posiciones = new ArrayList<>();
        for (JSONObject r : rows("golfPracticas")) {
            if (r.getString("FECHA").equals(fecha) && r.getInt("HORA") == hora) {
                if (r.getString("USER").equals(p.get("user"))) {
                    return error("Ya tienes una reservación de práctica a esa hora.");
                }
                posiciones.add(r.getInt("POSICION"));
            }
        }
        int cupos = db.getInt("golfPracticaCupos");
        int posicion = number(p.get("posicion"));
        if (posicion == 0) {
            for (posicion = 1; posiciones.contains(posicion); posicion++) {
            }
        }
        if (posicion > cupos || posiciones.contains(posicion)) {
            return error("No hay espacios disponibles en la práctica a esa hora.");
        }
        table("golfPracticas").put(new JSONObject().put("ID", "P" + Backend.newId()).put("USER", p.get("user"))
                .put("FECHA", fecha).put("HORA", hora).put("POSICION", posicion));
        return new JSONObject().put("EXITO", "Tu espacio en la práctica quedó reservado (posición " + posicion + ").");
    }

    // ---- Lessons ----

    private static Object profesores(Map<String, String> p) throws Exception {
        JSONArray resultados = new JSONArray();
        for (JSONObject pr : rows("golfProfesores")) {
            JSONArray dias = new JSONArray();
            JSONArray reservas = new JSONArray();
            JSONArray ds = pr.getJSONArray("DIAS");
            for (int i = 0; i < ds.length(); i++) {
                JSONObject d = diaProfesor(ds.getJSONObject(i).getInt("ID"));
                dias.put(new JSONObject().put("ID", d.getInt("ID")).put("DIA", DIAS[weekday(d.getString("FECHA")) - 1])
                        .put("FECHA", d.getString("FECHA")).put("INICIO", d.getInt("INICIO")).put("FIN", d.getInt("FIN")));
                for (JSONObject c : rows("golfClases")) {
                    if (c.getInt("HORARIO") == d.getInt("ID")) {
                        reservas.put(new JSONObject().put("FECHA", d.getString("FECHA")).put("INICIO", String.valueOf(c.getInt("HORA"))));
                    }
                }
            }
            resultados.put(new JSONObject().put("PROFESOR", pr.getString("PROFESOR")).put("FOTO", pr.getString("FOTO"))
                    .put("COSTO", pr.getInt("COSTO")).put("DIAS", dias).put("RESERVAS", reservas));
        }
        return new JSONObject().put("CADA", db.getInt("golfClaseCada")).put("DURACION", db.getInt("golfClaseDuracion"))
                .put("RESULTADOS", resultados);
    }

    private static Object reservarClase(Map<String, String> p) throws Exception {
        JSONObject d = diaProfesor(number(p.get("horario")));
        if (d == null || !d.getString("FECHA").equals(p.get("fecha"))) {
            return error("El profesor no da clases ese día.");
        }
        int hora = number(p.get("hora")), cada = db.getInt("golfClaseCada");
        boolean valida = false;
        for (int t = d.getInt("INICIO"); addMinutes(t, cada) < d.getInt("FIN"); t = addMinutes(t, cada)) {
            valida |= t == hora;
        }
        if (!valida) {
            return error("El profesor no tiene clases a esa hora.");
        }
        for (JSONObject c : rows("golfClases")) {
            JSONObject otro = diaProfesor(c.getInt("HORARIO"));
            if (c.getInt("HORA") == hora && c.getInt("HORARIO") == d.getInt("ID")) {
                return error("Esa hora ya fue reservada. Escoge otra.");
            }
            if (c.getInt("HORA") == hora && c.getString("USER").equals(p.get("user")) && otro.getString("FECHA").equals(d.getString("FECHA"))) {
                return error("Ya tienes una clase a esa hora.");
            }
        }
        table("golfClases").put(new JSONObject().put("ID", "K" + Backend.newId()).put("USER", p.get("user"))
                .put("HORARIO", d.getInt("ID")).put("HORA", hora));
        return new JSONObject().put("EXITO", "Tu clase con " + d.getString("PROFESOR") + " quedó reservada.");
    }

    /** A teacher's day by its ID, with FECHA and PROFESOR. */
    private static JSONObject diaProfesor(int id) throws Exception {
        for (JSONObject pr : rows("golfProfesores")) {
            JSONArray ds = pr.getJSONArray("DIAS");
            for (int i = 0; i < ds.length(); i++) {
                if (ds.getJSONObject(i).getInt("ID") == id) {
                    JSONObject d = ds.getJSONObject(i);
                    return new JSONObject().put("ID", id).put("FECHA", day(d.getInt("DIA"))).put("INICIO", d.getInt("INICIO"))
                            .put("FIN", d.getInt("FIN")).put("PROFESOR", pr.getString("PROFESOR"));
                }
            }
        }
        return null;
    }

    // ---- Golf tournaments ----

    private static Object torneosGolf(Map<String, String> p) throws Exception {
        JSONArray torneos = new JSONArray();
        for (JSONObject t : rows("golfTorneos")) {
            if (days(t.getString("fechaInicio")) >= 0) {
                torneos.put(new JSONObject().put("id", t.getString("id")).put("nombre", t.getString("nombre"))
                        .put("fechaInicio", t.getString("fechaInicio")).put("horaInicio", t.getInt("horaInicio"))
                        .put("cantidadHoyos", t.getInt("cantidadHoyos")).put("modalidad", t.getString("modalidad"))
                        .put("dispParticipantes", t.getInt("CAPACIDAD") - rows("golfTorneoReservas", "TORNEO", t.getString("id")).size()));
            }
        }
        return new JSONObject().put("torneos", torneos);
    }

    private static Object caddiesTorneo(Map<String, String> p) throws Exception {
        JSONObject t = find("golfTorneos", "id", p.getOrDefault("torneoId", ""));
        if (t == null) {
            return error("Torneo no encontrado.");
        }
        JSONArray caddies = new JSONArray();
        for (JSONObject c : rows("golfCaddies")) {
            if (caddieDeTorneo(t, c.getString("ID"), null)) {
                caddies.put(caddie(c));
            }
        }
        return new JSONObject().put("caddies", caddies);
    }

    /** The caddie serves the tournament and carries no other bag in it (but the one of reserva). */
    private static boolean caddieDeTorneo(JSONObject t, String caddie, String reserva) throws Exception {
        if (!contiene(t.getJSONArray("CADDIES"), caddie)) {
            return false;
        }
        for (JSONObject r : rows("golfTorneoReservas")) {
            if (r.getString("TORNEO").equals(t.getString("id")) && r.getString("CADDIE").equals(caddie) && !r.getString("ID").equals(reserva)) {
                return false;
            }
        }
        return true;
    }

    private static final List<String> RECURSOS = List.of("nada", "carrito", "carreta", "carretaElectrica");

    private static Object crearReservaTorneo(Map<String, String> p) throws Exception {
        JSONObject t = find("golfTorneos", "id", p.getOrDefault("torneos", ""));
        if (t == null || days(t.getString("fechaInicio")) < 0) {
            return error("Torneo no encontrado.");
        }
        for (JSONObject r : rows("golfTorneoReservas")) {
            if (r.getString("TORNEO").equals(t.getString("id")) && r.getString("USER").equals(p.get("idUsuario"))) {
                return error("Ya estás inscrito en este torneo.");
            }
        }
        if (rows("golfTorneoReservas", "TORNEO", t.getString("id")).size() >= t.getInt("CAPACIDAD")) {
            return error("No hay cupos disponibles en este torneo.");
        }
        String recurso = p.getOrDefault("recursos", "nada"), caddie = p.getOrDefault("caddies", "");
        if (!RECURSOS.contains(recurso)) {
            return error("Recurso no válido.");
        }
        if (!caddie.isEmpty() && !caddieDeTorneo(t, caddie, null)) {
            return error("Ese caddie ya no está disponible para el torneo.");
        }
        table("golfTorneoReservas").put(new JSONObject().put("ID", "TR" + Backend.newId()).put("TORNEO", t.getString("id"))
                .put("USER", p.get("idUsuario")).put("CADDIE", caddie).put("RECURSO", recurso));
        return new JSONObject().put("EXITO", "Tu reserva para el torneo " + t.getString("nombre") + " fue creada.");
    }

    private static Object reservaTorneo(Map<String, String> p) throws Exception {
        JSONObject r = find("golfTorneoReservas", "ID", p.getOrDefault("reservaId", ""));
        if (r == null) {
            return error("Reserva no encontrada.");
        }
        JSONObject t = find("golfTorneos", "id", r.getString("TORNEO"));
        String recurso = r.getString("RECURSO");
        JSONObject answer = new JSONObject().put("TorneoId", t.getString("id")).put("Nombre", t.getString("nombre"))
                .put("FechaInicio", t.getString("fechaInicio")).put("HoraInicio", t.getInt("horaInicio"))
                .put("Modalidad", t.getString("modalidad")).put("CantidadHoyos", String.valueOf(t.getInt("cantidadHoyos")))
                .put("Carrito", recurso.equals("carrito") ? 1 : 0).put("Carreta", recurso.equals("carreta") ? 1 : 0)
                .put("CarretaElectrica", recurso.equals("carretaElectrica") ? 1 : 0);
        JSONObject c = find("golfCaddies", "ID", r.getString("CADDIE"));
        if (c != null) {
            answer.put("CaddieId", c.getString("ID")).put("CaddieNombre", c.getString("NOMBRE"))
                    .put("Apellidos", c.getString("APELLIDOS")).put("Foto", c.getString("FOTO"));
        }
        return answer;
    }

    private static Object actualizarReservaTorneo(Map<String, String> p) throws Exception {
        JSONObject r = find("golfTorneoReservas", "ID", p.getOrDefault("reservaId", ""));
        if (r == null || !r.getString("USER").equals(p.get("idUsuario"))) {
            return error("Reserva no encontrada.");
        }
        JSONObject t = find("golfTorneos", "id", r.getString("TORNEO"));
        String caddie = p.getOrDefault("caddies", "");
        if (!caddie.isEmpty() && !caddieDeTorneo(t, caddie, r.getString("ID"))) {
            return error("Ese caddie ya no está disponible para el torneo.");
        }
        if (p.containsKey("recursos") && !RECURSOS.contains(p.get("recursos"))) {
            return error("Recurso no válido.");
        }
        r.put("CADDIE", caddie).put("RECURSO", p.getOrDefault("recursos", r.getString("RECURSO")));
        return new JSONObject().put("EXITO", "Reserva actualizada.");
    }

    private static Object cancelarReservaTorneo(Map<String, String> p) throws Exception {
        JSONObject r = find("golfTorneoReservas", "ID", p.getOrDefault("reservaId", ""));
        if (r == null || !r.getString("USER").equals(p.get("idUsuario"))) {
            return error("Reserva no encontrada.");
        }
        Backend.remove("golfTorneoReservas", "ID", r.getString("ID"));
        return new JSONObject().put("EXITO", "Reserva cancelada.");
    }

    // ---- Club tournaments and rankings ----

    private static Object torneosClub(Map<String, String> p) throws Exception {
        String user = p.get("user");
        JSONArray torneos = new JSONArray();
        for (JSONObject t : rows("golfTorneosClub")) {
            JSONObject copia = new JSONObject(t.toString());
            copia.put("INSCRITO", inscripcion(t.getString("ID"), user) != null ? "1" : "0");
            torneos.put(copia);
        }
        JSONArray rankings = new JSONArray();
        for (JSONObject rk : rows("golfRankings")) {
            String posicion = "0";
            JSONArray lista = new JSONArray();
            JSONArray rs = rk.getJSONArray("RANKING");
            for (int i = 0; i < rs.length(); i++) {
                JSONObject e = rs.getJSONObject(i);
                boolean yo = e.getString("USER").equals(user);
                posicion = yo ? e.getString("POS") : posicion;
                lista.put(new JSONObject().put("NOMBRE", texto(find("socios", "ID", e.getString("USER")).getString("NOMBRE")))
                        .put("POS", e.getString("POS")).put("PTS", e.getString("PTS")).put("ME", yo ? "TRUE" : "FALSE"));
            }
            rankings.put(new JSONObject().put("NOMBRE", rk.getString("NOMBRE")).put("IMAGEN", rk.getString("IMAGEN"))
                    .put("DESC", rk.getString("DESC")).put("MAS_INFO", rk.getString("MAS_INFO")).put("POSICION", posicion)
                    .put("RANKING", lista));
        }
        return new JSONObject().put("TORNEOS", torneos).put("RANKINGS", rankings);
    }

    private static JSONObject inscripcion(String torneo, String user) throws Exception {
        for (JSONObject i : rows("golfInscripciones")) {
            if (i.getString("TORNEO").equals(torneo) && i.getString("USER").equals(user)) {
                return i;
            }
        }
        return null;
    }

    private static Object inscribir(Map<String, String> p) throws Exception {
        JSONObject t = find("golfTorneosClub", "ID", p.getOrDefault("torneo", ""));
        if (t == null) {
            return error("Torneo no encontrado.");
        }
        if (!t.getString("ABIERTO").equals("1")) {
            return error("Las inscripciones se encuentran cerradas.");
        }
        if (inscripcion(t.getString("ID"), p.get("user")) != null) {
            return error("Ya estas inscrito en este torneo.");
        }
        String categoria = p.getOrDefault("categoria", ""), pareja = p.getOrDefault("pareja", "").trim();
        boolean valida = false;
        JSONArray cs = t.getJSONArray("CATEGORIAS");
        for (int i = 0; i < cs.length(); i++) {
            valida |= cs.getJSONObject(i).getString("CATEGORIA").equals(categoria);
        }
        if (!valida) {
            return error("Debes escoger una categoría del torneo.");
        }
        if (t.getInt("DOBLE") == 1 && pareja.isEmpty()) {
            return error("Este torneo es de parejas: debes indicar el nombre de tu pareja.");
        }
        table("golfInscripciones").put(new JSONObject().put("TORNEO", t.getString("ID")).put("USER", p.get("user"))
                .put("CATEGORIA", categoria).put("PAREJA", t.getInt("DOBLE") == 1 ? pareja : ""));
        return new JSONObject().put("EXITO", "Tu inscripción en el <b>" + t.getString("NOMBRE") + "</b> fue recibida.");
    }

    // ---- The older tee-time screen ----

    private static Object legado(Map<String, String> p) throws Exception {
        JSONArray ocupados = new JSONArray();
        for (JSONObject l : rows("golfLegado")) {
            if (days(l.getString("FECHA")) >= 0) {
                ocupados.put(new JSONObject().put("FECHA", l.getString("FECHA")).put("HORA", l.getString("HORA") + ":00"));
            }
        }
        return new JSONObject().put("RESULTADOS", ocupados).put("SABADOS", db.getString("golfSabados"));
    }

    private static Object guardarLegado(Map<String, String> p) throws Exception {
        String fecha = p.getOrDefault("fecha", ""), hora = p.getOrDefault("hora", "");
        if (!hora.matches("(0[6-9]|1[01]):[0-5]0|12:00")) {
            return error("Debes escoger una hora de salida entre las 6:00 a.m. y las 12:00 m.d.");
        }
        Integer dias = days(fecha);
        if (dias == null) {
            return error("Debes escoger una fecha.");
        }
        if (dias < 0 || dias > 8 || (weekday(fecha) == 7 && !"TRUE".equals(db.getString("golfSabados")))) {
            return error("No se reciben reservaciones para esa fecha.");
        }
        int personas = number(p.get("personas")), hoyos = number(p.get("hoyos"));
        if (personas < 1 || personas > 4 || (hoyos != 9 && hoyos != 18)) {
            return error("Debes escoger de 1 a 4 jugadores y 9 o 18 hoyos.");
        }
        for (JSONObject l : rows("golfLegado")) {
            if (l.getString("FECHA").equals(fecha) && l.getString("HORA").equals(hora)) {
                return error("La salida de las " + hora + " ya fue reservada.");
            }
        }
        table("golfLegado").put(new JSONObject().put("USER", p.get("user")).put("FECHA", fecha).put("HORA", hora)
                .put("PERSONAS", personas).put("HOYOS", hoyos));
        return new JSONObject().put("EXITO", "Tu salida del <b>" + fecha + "</b> a las <b>" + hora + "</b> quedó reservada.");
    }

    // ---- Helpers ----

    private static String bloqueId(String fecha, int seccion, int hora) {
        return fecha + "_" + seccion + "_" + hora;
    }

    /** The tee block of an id (FECHA, SECCION, NOMBRE, CAPACIDAD, HOYOS, MAX_HOYOS), or null. */
    private static JSONObject bloque(String id) throws Exception {
        String[] partes = id.split("_");
        try {
            LocalDate.parse(partes[0]);
            JSONObject seccion = db.getJSONArray("golfSalidas").getJSONObject(Integer.parseInt(partes[1]));
            JSONObject hora = seccion.getJSONArray("HORAS").getJSONObject(Integer.parseInt(partes[2]));
            return new JSONObject(hora.toString()).put("ID", id).put("FECHA", partes[0]).put("SECCION", seccion.getString("SECCION"))
                    .put("NOMBRE", hora.getString("HORA"));
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject jugador(JSONObject reserva, String user) throws Exception {
        JSONArray js = reserva.getJSONArray("JUGADORES");
        for (int i = 0; i < js.length(); i++) {
            if (user != null && js.getJSONObject(i).getString("USER").equals(user)) {
                return js.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject socioJugador(JSONObject socio) throws Exception {
        return new JSONObject().put("USER", socio.getString("ID")).put("CARNET", socio.getString("CARNET"))
                .put("NOMBRE", texto(socio.getString("NOMBRE")));
    }

    private static JSONObject invitado(String cedula, String nombre) throws Exception {
        return new JSONObject().put("USER", "").put("CEDULA", cedula).put("NOMBRE", nombre).put("INVITADO", true);
    }

    /** "7:30AM" for 730, "2:00PM" for 1400. */
    private static String etiqueta(int hhmm) {
        int h = hhmm / 100;
        return String.format("%d:%02d%s", h > 12 ? h - 12 : h, hhmm % 100, h >= 12 ? "PM" : "AM");
    }

    /** "7:30AM" as a sortable "0730". */
    private static String orden(String etiqueta) {
        String[] hm = etiqueta.substring(0, etiqueta.length() - 2).split(":");
        int h = Integer.parseInt(hm[0]) % 12 + (etiqueta.endsWith("PM") ? 12 : 0);
        return String.format("%02d%s", h, hm[1]);
    }

    private static boolean contiene(JSONArray a, Object v) throws Exception {
        return indice(a, v) >= 0;
    }

    private static int indice(JSONArray a, Object v) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(a.get(i)).equals(String.valueOf(v))) {
                return i;
            }
        }
        return -1;
    }

    /** Decodes the HTML entities of the stored names ("Sol&iacute;s" → "Solís"). */
    private static String texto(String html) {
        return html.replace("&aacute;", "á").replace("&eacute;", "é").replace("&iacute;", "í").replace("&oacute;", "ó")
                .replace("&uacute;", "ú").replace("&ntilde;", "ñ").replace("&amp;", "&");
    }

    /** Lower case without accents, for searching. */
    private static String plano(String s) {
        return Normalizer.normalize(texto(s), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
