/* Stand-in backend (see Backend): sign-in, home, information and account endpoints. */
package backend;

import static backend.Backend.db;
import static backend.Backend.error;
import static backend.Backend.find;
import static backend.Backend.table;

import org.json.JSONArray;
import org.json.JSONObject;

class CoreApi {

    static void register() {
        Backend.POST.put("login", p -> {
            JSONObject socio = find("socios", "EMAIL", p.get("email"));
            if (socio == null || !socio.getString("CARNET").equals(p.get("carnet"))) {
                return error("El correo o el carnet no son correctos.");
            }
            db.getJSONObject("tokens").put(socio.getString("ID"), p.getOrDefault("deviceId", ""));
            return new JSONObject().put("ID", socio.getString("ID")).put("NOMBRE", socio.getString("NOMBRE"));
        });
        Backend.POST.put("saveToken", p -> {
            db.getJSONObject("tokens").put(p.get("user"), p.getOrDefault("deviceId", ""));
            return new JSONObject().put("RESULT", "OK");
        });
        Backend.POST.put("getCodigoTemp", p -> {
            if (find("socios", "CARNET", p.get("carnet")) == null) {
                return error("Carnet no encontrado.");
            }
            // A new code each time, valid for the 30 seconds that the app shows it.
            String code = p.get("carnet") + "-" + Backend.newId();
            table("codigos").put(new JSONObject().put("CODIGO", code).put("CARNET", p.get("carnet"))
                    .put("VENCE", System.currentTimeMillis() + 30000));
            return new JSONObject().put("CODIGO", code);
        });
        Backend.POST.put("getDirectorio", p -> db.getJSONArray("directorio").toString());
        Backend.POST.put("sendComment", p -> {
            table("comentarios").put(new JSONObject().put("user", p.get("user")).put("nombre", p.get("nombre"))
                    .put("email", p.get("email")).put("texto", p.get("texto")));
            return new JSONObject().put("RESULT", "OK");
        });
        Backend.POST.put("savePreferences", p -> {
            JSONObject values = valores(p.get("user"));
            for (String key : p.keySet()) {
                if (!key.equals("user")) {
                    values.put(key, p.get(key));
                }
            }
            return new JSONObject().put("RESULT", "OK");
        });
        Backend.POST.put("savePromoCode", p -> {
            JSONObject promo = find("codigosPromo", "CODIGO", p.get("code").trim().toUpperCase());
            if (promo == null) {
                return error("El código " + p.get("code") + " no es válido.");
            }
            JSONArray usados = promo.getJSONArray("USADO_POR");
            for (int i = 0; i < usados.length(); i++) {
                if (usados.getString(i).equals(p.get("user"))) {
                    return error("Ya usaste el código " + promo.getString("CODIGO") + ".");
                }
            }
            usados.put(p.get("user"));
            return new JSONObject().put("RESULT", promo.getString("PREMIO"));
        });

        // The schedule texts of every area's screens (H_GOLF, H_TENIS, H_PADEL, H_Raquet, H_GYM).
        Backend.POST.put("getHorario", p -> {
            JSONObject textos = db.getJSONObject("horarios");
            String clave = p.getOrDefault("horario", "");
            return textos.has(clave) ? new JSONObject().put("Horario", textos.getString(clave))
                    : error("No hay horario para " + clave + ".");
        });

        Backend.GET.put("getPreferences", p -> {
            JSONObject values = valores(p.get("user"));
            JSONArray result = new JSONArray();
            JSONArray prefs = db.getJSONArray("preferencias");
            for (int i = 0; i < prefs.length(); i++) {
                JSONObject pref = new JSONObject(prefs.getJSONObject(i).toString());
                pref.put("VALOR", values.optString(pref.getString("ID"), pref.getString("VALOR")));
                result.put(pref);
            }
            return new JSONObject().put("RESULTADOS", result);
        });
        Backend.GET.put("getComunicado", p -> {
            JSONObject socio = find("socios", "ID", p.get("user"));
            JSONObject answer = new JSONObject(db.getJSONObject("comunicado").toString());
            if (socio != null) {
                answer.put("NOMBRE", socio.getString("NOMBRE")).put("CARNET", socio.getString("CARNET"))
                        .put("CORREO", socio.getString("EMAIL"));
            }
            return answer;
        });
        Backend.GET.put("getPromoCount", p -> db.getJSONObject("promoCount"));
        Backend.GET.put("getPromos", p -> new JSONObject().put("RESULTADOS", db.getJSONArray("promos")));
        Backend.GET.put("getNews", p -> new JSONObject().put("RESULTADOS", db.getJSONArray("noticias")));
        Backend.GET.put("getRevista", p -> new JSONObject().put("RESULTADOS", db.getJSONArray("revista")));
        Backend.GET.put("getReglamentos", p -> new JSONObject().put("RESULTADOS", db.getJSONArray("reglamentos")));
    }

    /** The member's stored preference values, by preference ID. */
    private static JSONObject valores(String user) throws Exception {
        JSONObject all = db.getJSONObject("valoresPreferencias");
        if (!all.has(user)) {
            all.put(user, new JSONObject());
        }
        return all.getJSONObject(user);
    }
}
