/* Stand-in backend (see Backend): Express and To Go orders, bills, guests, invitations and chat. */
package backend;

import static backend.Backend.date;
import static backend.Backend.day;
import static backend.Backend.days;
import static backend.Backend.db;
import static backend.Backend.error;
import static backend.Backend.find;
import static backend.Backend.rows;
import static backend.Backend.seed;
import static backend.Backend.table;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CommerceApi {

    /** Where the Express kitchen is: couriers leave from here. */
    private static final double CLUB_LAT = 9.922015190124512, CLUB_LON = -84.04309844970703;
    /** An order can be cancelled for this long; then a courier takes it. */
    private static final long MINUTOS_COCINA = 5;
    /** getPedido reads a courier needs to reach the delivery point. */
    private static final int PASOS = 10;
    /** A guest may come in once in this many days. */
    private static final int DIAS_ENTRE_VISITAS = 30;

    static void register() throws Exception {
        // Seed times are offsets from now (minutos, dias); they become fixed times once, at start.
        seed(table("chatMensajes"), "minutos", (m, minutos) -> m.put("fechaEnvio", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + minutos * 60000L))));
        seed(table("expressPedidos"), "minutos", (o, minutos) -> o.put("CREADO", System.currentTimeMillis() + minutos * 60000L));
        seed(table("visitasInvitados"), "dias", (v, dias) -> v.put("fecha", date(dias, "dd/MM/yyyy")));
        seed(table("invitaciones"), "dias", (v, dias) -> v.put("fecha", date(dias, "dd/MM/yyyy") + " " + v.remove("hora")));

        // ---------- Chat ----------
        Backend.POST.put("getConversaciones", p -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : rows("chatConversaciones", "userId", p.get("user"))) {
                out.put(new JSONObject().put("id", c.getInt("id")).put("titulo", c.getString("titulo"))
                        .put("mensajes", mensajes(c.getInt("id"))));
            }
            return out;
        });
        Backend.POST.put("getMensajes", p -> mensajes(Integer.parseInt(p.get("conversacionId"))));
        Backend.POST.put("crearConversacion", p -> {
            String titulo = p.getOrDefault("tituloConversacion", "").trim();
            if (find("socios", "ID", p.get("userId")) == null || titulo.isEmpty()) {
                return error("No se pudo crear la conversación.");
            }
            int id = Integer.parseInt(Backend.newId());
            table("chatConversaciones").put(new JSONObject().put("id", id).put("userId", p.get("userId")).put("titulo", titulo));
            return new JSONObject().put("id", id);
        });
        Backend.POST.put("newMessage", p -> {
            JSONObject c = find("chatConversaciones", "id", p.get("conversacionId"));
            String texto = p.getOrDefault("mensaje", "");
            if (c == null || !c.getString("userId").equals(p.get("userId"))) {
                return error("La conversación no existe.");
            }
            if (texto.trim().isEmpty()) {
                return error("El mensaje está vacío.");
            }
            JSONObject m = new JSONObject().put("id", Backend.newId()).put("conversacionId", c.getInt("id"))
                    .put("usuarioId", p.get("userId")).put("mensaje", texto)
                    .put("fechaEnvio", date(0, "yyyy-MM-dd HH:mm:ss")).put("leido", 0)
                    .put("fileURL", "").put("imagen", 0);
            table("chatMensajes").put(m);
            return new JSONObject().put("id", m.getString("id"));
        });
        Backend.POST.put("updateMensaje", p -> {
            JSONObject m = find("chatMensajes", "id", p.get("mensajeId"));
            if (m == null) {
                return error("El mensaje no existe.");
            }
            m.put("leido", "1".equals(p.get("leido")) ? 1 : 0);
            return new JSONObject().put("RESULT", "OK");
        });

        // ---------- Guests (SOAP) ----------
        Backend.SOAP.put("ListaVisitantes", p -> {
            // "ced,nombre,fecha" triplets; all are let in and recorded, or none.
            String[] parts = p.getOrDefault("pListaCedulas", "").split(",", -1);
            List<JSONObject> rows = new ArrayList<>();
            List<JSONObject> visitas = new ArrayList<>();
            boolean todos = true;
            for (int i = 0; i + 2 < parts.length; i += 3) {
                String cedula = parts[i].trim(), nombre = parts[i + 1].trim();
                Integer dia = days(parts[i + 2].trim());
                if (cedula.isEmpty() || dia == null) {
                    continue;
                }
                JSONObject ultima = ultimaVisita(cedula, dia);
                int entre = ultima == null ? -1 : Math.abs(dia - days(ultima.getString("fecha")));
                boolean entra = entre <= 0 || entre >= DIAS_ENTRE_VISITAS;
                todos &= entra;
                rows.add(new JSONObject().put("nombre", nombre.isEmpty() ? cedula : nombre).put("Ingresa", entra ? "SI" : "NO")
                        .put("Uingreso", ultima == null ? "Sin ingresos" : ultima.getString("fecha")));
                if (entre != 0) {
                    visitas.add(new JSONObject().put("cedula", cedula).put("nombre", nombre)
                            .put("carnet", p.getOrDefault("pCarne", "")).put("socio", p.getOrDefault("pSocio", ""))
                            .put("fecha", date(dia, "dd/MM/yyyy")));
                }
            }
            if (todos && "true".equalsIgnoreCase(p.get("creaReg"))) {
                for (JSONObject v : visitas) {
                    table("visitasInvitados").put(v);
                }
            }
            return dataSet(rows, "nombre", "Ingresa", "Uingreso");
        });

        // ---------- Bills (SOAP) ----------
        Backend.SOAP.put("ConsultaFactura", p -> {
            boolean hist = "true".equalsIgnoreCase(p.get("hist"));
            String mes = date(0, "yyyy-MM");
            List<JSONObject> rows = new ArrayList<>();
            JSONArray cuentas = table("cuentasSocios");
            for (int i = 0; i < cuentas.length(); i++) {
                JSONObject c = cuentas.getJSONObject(i);
                String fecha = day(c.getInt("dias")) + " " + c.getString("hora");
                if (!c.getString("carnet").equals(p.get("idSocio"))
                        || (hist ? !fecha.startsWith(mes) : !c.getBoolean("abierta"))) {
                    continue;
                }
                JSONArray lineas = c.getJSONArray("lineas");
                for (int j = 0; j < lineas.length(); j++) {
                    JSONObject l = lineas.getJSONObject(j);
                    rows.add(new JSONObject().put("id_mesa", c.getString("id_mesa")).put("id_pos", c.getString("id_pos"))
                            .put("nombre_pos", c.getString("nombre_pos")).put("nombre", c.getString("nombre"))
                            .put("fecha", fecha).put("cantidad", l.getString("cantidad"))
                            .put("nombre_plu", l.getString("nombre_plu")).put("Precio", l.getString("Precio")));
                }
            }
            rows.sort((a, b) -> {
                int r = compareNum(a.optString("id_mesa"), b.optString("id_mesa"));
                if (r == 0) r = compareNum(a.optString("id_pos"), b.optString("id_pos"));
                return r != 0 ? r : a.optString("fecha").compareTo(b.optString("fecha"));
            });
            return dataSet(rows, "id_mesa", "id_pos", "nombre_pos", "nombre", "fecha", "cantidad", "nombre_plu", "Precio");
        });

        // ---------- Invitations ----------
        Backend.POST.put("getDatosInvitaciones", p -> db.getJSONObject("invitacionTipos"));
        Backend.POST.put("getInvitados", p -> {
            JSONArray out = new JSONArray();
            for (JSONObject v : rows("invitaciones", "carnet", p.get("carnet"))) {
                if (v.getString("estado").equals("ACTIVA")) {
                    out.put(new JSONObject().put("ID_VISITA", v.getString("ID_VISITA"))
                            .put("FECHA_INGRESO", v.getString("fecha").substring(0, 16))
                            .put("NOMBRE_VISITA", v.getString("nombreVisita"))
                            .put("TIPO_VISITA", tipo("TIPOS_VISITAS", v.getString("tipoVisita"))));
                }
            }
            return new JSONObject().put("RESULTADO", out);
        });
        Backend.POST.put("crearInvitacion", p -> {
            if (find("socios", "CARNET", p.get("carnet")) == null) {
                return error("Carnet no encontrado.");
            }
            if (tipo("TIPOS_VISITAS", p.get("tipoVisita")) == null || tipo("TIPOS_IDENTIFICACION", p.get("tipoIdentificacionVisita")) == null) {
                return error("Tipo de visita o de identificación no válido.");
            }
            String nombre = p.getOrDefault("nombreVisita", "").trim(), ident = p.getOrDefault("identificaionVisita", "").trim();
            if (nombre.isEmpty() || ident.isEmpty()) {
                return error("Debe indicar el nombre y la identificación del invitado.");
            }
            Date fecha;
            try {
                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                f.setLenient(false);
                fecha = f.parse(p.get("fecha"));
            } catch (Exception e) {
                return error("La fecha no es válida.");
            }
            if (fecha.getTime() < System.currentTimeMillis() - 60 * 60 * 1000L) {
                return error("La fecha de la visita ya pasó.");
            }
            String id = Backend.newId();
            table("invitaciones").put(new JSONObject().put("ID_VISITA", id).put("carnet", p.get("carnet"))
                    .put("socio", p.getOrDefault("socio", "")).put("tipoVisita", p.get("tipoVisita"))
                    .put("fecha", p.get("fecha")).put("nombreVisita", nombre).put("identificacion", ident)
                    .put("tipoIdentificacion", p.get("tipoIdentificacionVisita")).put("estado", "ACTIVA"));
            return new JSONObject().put("EXITO", "La invitación de " + nombre + " fue creada.");
        });
        Backend.POST.put("cancelarInvitacion", p -> {
            JSONObject v = find("invitaciones", "ID_VISITA", p.get("idVisita"));
            if (v == null || !v.getString("estado").equals("ACTIVA")) {
                return error("La invitación no existe o ya fue cancelada.");
            }
            v.put("estado", "CANCELADA");
            return new JSONObject().put("EXITO", "La invitación fue cancelada.");
        });

        // ---------- Country Express ----------
        Backend.GET.put("getExpressMenu", p -> {
            JSONObject cuenta = cuentaExpress(p.get("user"));
            return new JSONObject().put("CREDITO", cuenta.getString("CREDITO"))
                    .put("MONTO_EXPRESS", db.getJSONObject("expressServicio").getString("MONTO_EXPRESS"))
                    .put("MENU", db.getJSONArray("expressMenu"));
        });
        Backend.POST.put("checkExpress", p -> new JSONObject().put("ESTADO", db.getJSONObject("expressServicio").getString("ESTADO")));
        Backend.POST.put("sendExpressOrder", p -> {
            JSONObject socio = find("socios", "ID", p.get("user"));
            if (socio == null) {
                return error("Usuario no encontrado.");
            }
            if (!db.getJSONObject("expressServicio").getString("ESTADO").equals("1")) {
                return error("El servicio express no se encuentra disponible en este momento.");
            }
            JSONArray orden;
            try {
                orden = new JSONArray(p.getOrDefault("orden", ""));
            } catch (Exception e) {
                orden = new JSONArray();
            }
            if (orden.length() == 0) {
                return error("El pedido no tiene productos.");
            }
            String forma = p.getOrDefault("formaPago", "");
            if (!forma.matches("[123]")) {
                return error("Debe seleccionar un método de pago.");
            }
            if (forma.equals("2") && cuentaExpress(p.get("user")).getString("CREDITO").equals("FALSE")) {
                return error("No tiene crédito disponible para pagar este pedido.");
            }
            if (!p.getOrDefault("telefono", "").matches("[0-9]{8}")) {
                return error("El teléfono debe ser de 8 dígitos.");
            }
            try {
                Double.parseDouble(p.get("lat"));
                Double.parseDouble(p.get("lon"));
            } catch (Exception e) {
                return error("Debe indicar el punto de entrega.");
            }
            String id = Backend.newId();
            table("expressPedidos").put(new JSONObject().put("ID", id).put("USER", p.get("user"))
                    .put("CARNET", socio.getString("CARNET")).put("NOMBRE", p.getOrDefault("nombre", ""))
                    .put("FORMA_PAGO", forma).put("PAGA_CON", p.getOrDefault("pagaCon", "0"))
                    .put("TELEFONO_CLIENTE", p.get("telefono")).put("TOTAL", p.getOrDefault("total", "0"))
                    .put("DIRECCION", p.getOrDefault("direccion", "")).put("LAT", Double.parseDouble(p.get("lat")))
                    .put("LON", Double.parseDouble(p.get("lon"))).put("PRODUCTOS", orden)
                    .put("CREADO", System.currentTimeMillis()).put("PASOS", 0).put("CANCELADO", false));
            return new JSONObject().put("EXITO", "Su pedido #" + id + " fue recibido.");
        });
        Backend.POST.put("cancelExpressOrder", p -> {
            JSONObject o = find("expressPedidos", "ID", p.get("pedidoId"));
            if (o == null || !o.getString("USER").equals(p.get("user"))) {
                return error("El pedido no existe.");
            }
            if (vista(o).getInt("CANCELABLE") == 0) {
                return error("El pedido ya no se puede cancelar.");
            }
            o.put("CANCELADO", true);
            return new JSONObject().put("EXITO", "El pedido #" + o.getString("ID") + " fue cancelado.");
        });
        Backend.GET.put("getMisPedidos", p -> {
            JSONArray enCurso = new JSONArray(), anteriores = new JSONArray();
            JSONArray all = table("expressPedidos");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject o = all.getJSONObject(i);
                if (o.getString("USER").equals(p.get("user"))) {
                    JSONObject v = vista(o);
                    v.remove("PRODUCTOS");
                    String estado = v.getString("ESTADO");
                    (estado.equals("ENTREGADO") || estado.equals("CANCELADO") ? anteriores : enCurso).put(v);
                }
            }
            JSONArray grupos = new JSONArray();
            if (enCurso.length() > 0) {
                grupos.put(new JSONObject().put("CATEGORIA", "EN CURSO").put("PEDIDOS", enCurso));
            }
            if (anteriores.length() > 0) {
                grupos.put(new JSONObject().put("CATEGORIA", "ANTERIORES").put("PEDIDOS", anteriores));
            }
            return new JSONObject().put("PEDIDOS", grupos);
        });
        Backend.GET.put("getPedido", p -> {
            JSONObject o = find("expressPedidos", "ID", p.get("pedidoId"));
            if (o == null) {
                return error("El pedido no existe.");
            }
            // The courier comes one step closer at each read while on the way.
            if (vista(o).getString("ESTADO").equals("EN RUTA")) {
                o.put("PASOS", o.getInt("PASOS") + 1);
            }
            return vista(o);
        });

        // ---------- Country To Go ----------
        Backend.GET.put("getCtgMenu", p -> new JSONObject().put("MENU", db.getJSONArray("ctgMenu")));
        Backend.POST.put("sendCtgOrder", p -> {
            if (find("socios", "ID", p.get("user")) == null) {
                return error("Usuario no encontrado.");
            }
            if (!p.getOrDefault("telefono", "").matches("[0-9]{8}")) {
                return error("El número de teléfono debe ser de 8 dígitos.");
            }
            if (p.getOrDefault("orden", "").trim().isEmpty()) {
                return error("La orden no tiene artículos.");
            }
            String id = Backend.newId();
            table("ctgPedidos").put(new JSONObject().put("ID", id).put("USER", p.get("user"))
                    .put("NOMBRE", p.getOrDefault("nombre", "")).put("CARNET", p.getOrDefault("carnet", ""))
                    .put("TELEFONO", p.get("telefono")).put("COMENTARIO", p.getOrDefault("comentario", ""))
                    .put("ORDEN", p.get("orden")).put("FECHA", date(0, "yyyy-MM-dd HH:mm")));
            return new JSONObject().put("EXITO", "Orden #" + id + " recibida. Le llamaremos al " + p.get("telefono")
                    + " cuando esté lista para recoger.");
        });
    }

    // ---------- helpers ----------

    /** A conversation's messages, newest first. */
    private static JSONArray mensajes(int conversacionId) throws Exception {
        List<JSONObject> list = rows("chatMensajes", "conversacionId", String.valueOf(conversacionId));
        list.sort((a, b) -> {
            int r = b.optString("fechaEnvio").compareTo(a.optString("fechaEnvio"));
            return r != 0 ? r : compareNum(b.optString("id"), a.optString("id"));
        });
        JSONArray out = new JSONArray();
        for (JSONObject m : list) {
            out.put(new JSONObject().put("id", m.getString("id")).put("usuarioId", m.getString("usuarioId"))
                    .put("mensaje", m.getString("mensaje")).put("fechaEnvio", m.getString("fechaEnvio"))
                    .put("leido", m.getInt("leido")).put("fileURL", m.optString("fileURL"))
                    .put("imagen", m.optInt("imagen")));
        }
        return out;
    }

    /** An order as the app reads it, its state following from its age and the courier's steps. */
    private static JSONObject vista(JSONObject o) throws Exception {
        long edad = System.currentTimeMillis() - o.getLong("CREADO");
        int pasos = Math.min(o.getInt("PASOS"), PASOS);
        String estado;
        if (o.getBoolean("CANCELADO")) {
            estado = "CANCELADO";
        } else if (edad < MINUTOS_COCINA * 60000L) {
            estado = "RECIBIDO";
        } else if (pasos < PASOS) {
            estado = "EN RUTA";
        } else {
            estado = "ENTREGADO";
        }
        boolean conRepartidor = estado.equals("EN RUTA") || estado.equals("ENTREGADO");
        JSONArray repartidores = db.getJSONArray("expressRepartidores");
        JSONObject repartidor = repartidores.getJSONObject(Math.abs(o.getString("ID").hashCode()) % repartidores.length());
        double lat = o.getDouble("LAT"), lon = o.getDouble("LON");
        double f = conRepartidor ? (double) pasos / PASOS : 0;
        return new JSONObject().put("ID", o.getString("ID"))
                .put("FECHA_P", new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(new Date(o.getLong("CREADO"))))
                .put("ESTADO", estado).put("CANCELABLE", estado.equals("RECIBIDO") ? 1 : 0)
                .put("REPARTIDOR", conRepartidor ? repartidor.getString("NOMBRE") : "")
                .put("TELEFONO", conRepartidor ? repartidor.getString("TELEFONO") : "")
                .put("TOTAL", o.getString("TOTAL")).put("DIRECCION", o.getString("DIRECCION"))
                .put("LAT", lat).put("LON", lon)
                .put("TLAT", CLUB_LAT + (lat - CLUB_LAT) * f).put("TLON", CLUB_LON + (lon - CLUB_LON) * f)
                .put("PRODUCTOS", o.getJSONArray("PRODUCTOS"));
    }

    /** The member's Express account (credit), created without credit when the seed has none. */
    private static JSONObject cuentaExpress(String user) throws Exception {
        JSONObject cuentas = db.getJSONObject("expressCuentas");
        if (!cuentas.has(String.valueOf(user))) {
            cuentas.put(String.valueOf(user), new JSONObject().put("CREDITO", "FALSE"));
        }
        return cuentas.getJSONObject(String.valueOf(user));
    }

    /** The Descripcion of an identification or visit type by its Id, or null. */
    private static String tipo(String lista, String id) throws Exception {
        JSONArray tipos = db.getJSONObject("invitacionTipos").getJSONArray(lista);
        for (int i = 0; i < tipos.length(); i++) {
            if (tipos.getJSONObject(i).getString("Id").equals(id)) {
                return tipos.getJSONObject(i).getString("Descripcion");
            }
        }
        return null;
    }

    /** The guest's visit nearest to dia (days from today), or null. */
    private static JSONObject ultimaVisita(String cedula, int dia) throws Exception {
        JSONObject best = null;
        for (JSONObject v : rows("visitasInvitados", "cedula", cedula)) {
            if (best == null || Math.abs(dia - days(v.getString("fecha"))) < Math.abs(dia - days(best.getString("fecha")))) {
                best = v;
            }
        }
        return best;
    }

    private static int compareNum(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /** The rows as a .NET DataSet: schema, then the diffgram (an empty one for no rows). */
    private static String dataSet(List<JSONObject> rows, String... fields) throws Exception {
        StringBuilder sb = new StringBuilder("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" id=\"NewDataSet\">"
                + "<xs:element name=\"NewDataSet\"/></xs:schema>"
                + "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
                + " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"");
        if (rows.isEmpty()) {
            return sb.append("/>").toString();
        }
        sb.append("><NewDataSet xmlns=\"\">");
        for (int i = 0; i < rows.size(); i++) {
            sb.append("<Table diffgr:id=\"Table").append(i + 1).append("\" msdata:rowOrder=\"").append(i).append("\">");
            for (String field : fields) {
                String value = rows.get(i).optString(field).trim();
                sb.append('<').append(field).append('>').append(escape(value.isEmpty() ? "-" : value))
                        .append("</").append(field).append('>');
            }
            sb.append("</Table>");
        }
        return sb.append("</NewDataSet></diffgr:diffgram>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
