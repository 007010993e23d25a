/*
 * Builds form parameter sets for server requests and sends each one through RestClient.post,
 * paired with a fixed endpoint name and the caller's response handler. Every request method is
 * static and creates a fresh RequestParams on each call. Most fill it partly from their arguments
 * and partly from the caller's UserPreferences (user id, name, email, carnet). No request method
 * returns a value and the class keeps no state of its own, so calls can be made in any order and
 * results arrive only through the handler. validateResponse is the one method that reads a reply:
 * given the raw body bytes, it reports either an error key or a parse failure with an alert and
 * returns false.
 */
package com.alvivo.android.crcc.utils;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivo.android.crcc.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
	En este Clase se especifican todos los metodos que interactuan con el servidor.
	Todos utilizan el metodo post.
 */
public class ServerClient {

	/**
	 * Each constant below is passed unchanged as the first argument of RestClient.post, so editing
	 * a value reroutes every method that uses that constant.
	 */
	private static final String LOGIN_URL = "login";
	private static final String RESERVA_GOLF_URL = "saveGolf";
	private static final String RESERVA_SPINNING_URL = "saveSpinning";
	private static final String RESERVA_RAQUET_URL = "saveRaquet";
	private static final String RESERVA_TENIS_URL = "saveTenis";
	private static final String RESERVA_PADEL_URL = "savePadel";
	/**
	 * Shared by cancelGolf, cancelSpinning, cancelRaquet, cancelTenis and cancelPadel, which
	 * differ only in the tipo string they send.
	 */
	private static final String CANCEL_RESERVA_URL = "cancelReserva";
	private static final String TOKEN_URL = "saveToken";
	private static final String SEND_COMMENT_URL = "sendComment";
	private static final String SAVE_PREFS_URL = "savePreferences";
	private static final String SAVE_PROMO_URL = "savePromoCode";

	private static final String GOLF_RESERVAR = "golfReservaDia";
	private static final String GOLF_RESERVAR_RECURSO = "golfReservaRecurso";
	/**
	 * Serves golfReservaCancelar, golfPracticaCancelar and golfClaseCancelar; the last two add a
	 * tipo of PRACTICA or CLASE, while golfReservaCancelar sends no tipo key at all.
	 */
	private static final String GOLF_CANCELAR = "golfReservaCancelar";
	private static final String GOLF_RESERVAR_CADDIE = "golfReservaCaddie";
	/**
	 * Used by both golfCaddieCancelar overloads; only the four-argument one adds a caddie key.
	 */
	private static final String GOLF_CADDIE_CANCELAR = "golfCaddieCancelar";

	/**
	 * golfVerificaGrupo and golfSaveGrupo post the same carnet_N list layout to these two
	 * endpoints.
	 */
	private static final String GOLF_VERIFICA_GRUPO = "golfVerifyGrupo";
	private static final String GOLF_SAVE_RESPUESTA = "saveGolfRespuesta";
	private static final String BUSCA_SOCIO = "searchSocio";
	private static final String GOLF_SAVE_GRUPO = "golfSaveGrupo";
	private static final String GOLF_RESERVAR_GRUPO = "golfReservaDiaGrupo";

	private static final String GOLF_RESERVAR_PRACTICA = "golfReservaPractica";
	private static final String GOLF_RESERVAR_PROFESOR = "golfReservaProfesor";

	private static final String INSCRIBIR_TORNEO = "inscribirTorneo";
	/*Express Urls*/

	private static final String CHECK_EXPRESS = "checkExpress";
	private static final String SEND_EXPRESS_ORDEN = "sendExpressOrder";
	private static final String CANCEL_EXPRESS_ORDEN = "cancelExpressOrder";
	private static final String SEND_CEIBO_RESERVA = "saveReservaCeibo";
	private static final String SEND_CTG_ORDER = "sendCtgOrder";
	private static final String GET_RESTAURANTES = "getRestaurantes";
	private static final String GET_GIMNASIO = "getGimnasio";
	private static final String GET_CLASES = "getClases";
	private static final String GET_HORARIO = "getHorario";
	private static final String GET_CITAS = "getCitas";
	private static final String GET_MIS_RESERVAS = "getMisReservas";
	private static final String SEND_RESERVA_RESTAURANTE = "sendReservaRestaurante";
	private static final String SEND_RESERVA_EVENTO = "sendReservaEvento";
	private static final String GET_GOLF_CADDIES_TORNEOS = "golfGetCaddiesTorneoMovil";
	private static final String GET_GOLF_TORNEOS = "golfGetTorneosMovil";
	private static final String SEND_RESERVA_GOLF_TORNEO = "golfCrearReservaTorneoMoviles";
	private static final String CANCELAR_RESERVA_GOLF_TORNEO = "golfCancelarReservaTorneoMoviles";
	private static final String GET_RESERVA_GOLF_TORNEOS = "golfGetReservaTorneoMovil";
	private static final String UPDATE_RESERVA_GOLF_TORNEO = "golfUpdateReservaTorneoMovil";
	private static final String SEND_CANCEL_RESERVAS = "sendCancelReserva";
	private static final String SEND_CANCEL_RESERVA_GIMNASIO = "sendCancelReservaGimnasio";
	/**
	 * Used by both sendReservaGimnasio and sendReservaClase; the server can tell them apart only
	 * by the extra clase key that sendReservaClase adds.
	 */
	private static final String SEND_RESERVA_GIMNASIO = "sendReservaGimnasio";
	private static final String SEND_RESERVA_CITA = "sendReservaCita";
	private static final String GET_MIS_RESERVAS_REST_EVENT = "getMisReservasRestEvent";
	private static final String GET_INVITADOS = "getInvitados";
	private static final String GET_CODIGO_TEMP = "getCodigoTemp";
	private static final String GET_CONVERSACIONES_USER = "getConversaciones";
	private static final String GET_MENSAJES_CHAT = "getMensajes";
	private static final String CREATE_NEW_MESSAGE = "newMessage";
	private static final String UPDATE_MENSAJE = "updateMensaje";
	private static final String CREATE_NEW_CHAT = "crearConversacion";
	private static final String DIRECTORIO = "getDirectorio";
	private static final String CANCELAR_INVITACION = "cancelarInvitacion";
	private static final String CREAR_INVITACION = "crearInvitacion";
	private static final String GET_DATOS_INVITACIONES = "getDatosInvitaciones";

	/**
	 * Sends the search text together with the caller's user id; any matches come back only through
	 * the handler.
	 */
	public static void buscaSocio(String search, UserPreferences prefs, AsyncHttpResponseHandler response){
		RequestParams p = new RequestParams();
		p.put("user", prefs.getUserId());
		p.put("search",search);
		RestClient.post(BUSCA_SOCIO, p, response);
	}
	/**
	 * The resp string is forwarded as given, with the user id from prefs as the only other key.
	 */
	public static void golfSaveRespuesta(String resp, UserPreferences prefs,AsyncHttpResponseHandler response){
		RequestParams p = new RequestParams();
		p.put("user", prefs.getUserId());
		p.put("resp",resp);
		RestClient.post(GOLF_SAVE_RESPUESTA, p, response);
	}
	/**
	 * Sends the group as numbered keys: a list of two carnets yields count=2, carnet_1 and
	 * carnet_2, plus the group name and the caller's own carnet under plain carnet.
	 */
	public static void golfSaveGrupo(List<String> carnets, String nombre, UserPreferences prefs, AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		p.put("nombre", nombre);
		// count tells the server how many carnet_N keys to read; an empty list sends count=0 and
		// no numbered keys.
		p.put("count", carnets.size());
		// Keys are 1-based, so index 0 of the list becomes carnet_1.
		for(int i=0;i<carnets.size();i++){
			p.put("carnet_"+(i+1), carnets.get(i));
		}
		RestClient.post(GOLF_SAVE_GRUPO, p, responseHandler);
	}

	/**
	 * Same numbered layout as golfSaveGrupo but without a nombre key.
	 */
	public static void golfVerificaGrupo(List<String> carnets,UserPreferences prefs, AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		p.put("count", carnets.size());
		for(int i=0;i<carnets.size();i++){
			p.put("carnet_"+(i+1), carnets.get(i));
		}
		RestClient.post(GOLF_VERIFICA_GRUPO, p, responseHandler);
	}

	/**
	 * Sends members and guests as two separate numbered lists, each with its own count key, so the
	 * two lists can differ in length.
	 */
	public static void golfReservaBloqueGrupal(String bloque, String hoyos,List<String> miembros,List<String> invitados,UserPreferences prefs, AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("bloque", bloque);
		p.put("hoyos", hoyos);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		// count is one more than the listed members: three members give count=4 but only carnet_1
		// to carnet_3, with the caller's own carnet sent under plain carnet.
		p.put("count", miembros.size()+1);
		for(int i=0;i<miembros.size();i++){
			p.put("carnet_"+(i+1), miembros.get(i));
		}
		// The guest total goes under invitados and each guest under invitado_1, invitado_2 and so
		// on; an empty guest list sends invitados=0 and no numbered guest keys.
		p.put("invitados",invitados.size());
		for(int i=0;i<invitados.size();i++){
			p.put("invitado_"+(i+1), invitados.get(i));
		}
		RestClient.post(GOLF_RESERVAR_GRUPO, p, responseHandler);
	}

	/**
	 * hora and media travel as ints; media is sent under the key posicion, and the date string is
	 * passed under fecha as given.
	 */
	public static void golfReservaPractica(String dia,int hora, int media, UserPreferences prefs, AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("fecha", dia);
		p.put("hora", hora);
		p.put("posicion", media);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		RestClient.post(GOLF_RESERVAR_PRACTICA, p, responseHandler);
	}

	/**
	 * Same shape as golfReservaPractica, except the third int goes under horario and the request
	 * uses GOLF_RESERVAR_PROFESOR.
	 */
	public static void golfReservaProfesor(String dia,int hora, int horario, UserPreferences prefs, AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("fecha", dia);
		p.put("hora", hora);
		p.put("horario", horario);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		RestClient.post(GOLF_RESERVAR_PROFESOR, p, responseHandler);
	}

	/**
	 * Uses the general golf cancel endpoint; tipo=PRACTICA is what marks this request as a
	 * practice cancellation rather than a regular booking.
	 */
	public static void golfPracticaCancelar(String idReservaPractica, UserPreferences prefs , AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("reservaId", idReservaPractica);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		p.put("tipo", "PRACTICA");
		RestClient.post(GOLF_CANCELAR, p, responseHandler);
	}
	/**
	 * Same as golfPracticaCancelar but with tipo=CLASE.
	 */
	public static void golfClaseCancelar(String idReservaClase, UserPreferences prefs , AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("reservaId", idReservaClase);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		p.put("tipo", "CLASE");
		RestClient.post(GOLF_CANCELAR, p, responseHandler);
	}

	/**
	 * The first argument is sent under the key bloque, not fecha, together with hoyos and the
	 * caller's ids.
	 */
	public static void golfReservaBloque(String dia, String hoyos, UserPreferences prefs , AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("bloque", dia);
		p.put("hoyos", hoyos);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		RestClient.post(GOLF_RESERVAR, p, responseHandler);
	}

	/**
	 * Attaches resource choices to an existing reservation: the three strings go under carrito,
	 * carreta and ecart exactly as passed, with no conversion.
	 */
	public static void golfReservaRecurso(String id, String carro,String carreta,String ecart, UserPreferences prefs , AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("reservaId", id);
		p.put("carrito", carro);
		p.put("carreta", carreta);
		p.put("ecart", ecart);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		RestClient.post(GOLF_RESERVAR_RECURSO, p, responseHandler);
	}

	/**
	 * Sends no tipo key, unlike the practice and class cancel methods that share this endpoint.
	 */
	public static void golfReservaCancelar(String id, UserPreferences prefs , AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("reservaId", id);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		RestClient.post(GOLF_CANCELAR, p, responseHandler);
	}
	
	/**
	 * Cancels by reservation only; compare the overload below that also names the caddie.
	 */
	public static void golfCaddieCancelar(String id , UserPreferences prefs , AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("reservaId", id);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		RestClient.post(GOLF_CADDIE_CANCELAR, p, responseHandler);
	}

	/**
	 * Adds the caddie id under caddie so the request can target one caddie on the reservation.
	 */
	public static void golfCaddieCancelar(String id, String caddieId, UserPreferences prefs, AsyncHttpResponseHandler response) {
		RequestParams p = new RequestParams();
		p.put("reservaId", id);
		p.put("caddie", caddieId);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		RestClient.post(GOLF_CADDIE_CANCELAR, p, response);
	}

	/**
	 * The boolean is sent as the text TRUE or FALSE under grupo, not as 1/0 as setSettings and
	 * reservaTenis do.
	 */
	public static void golfReservaCaddie(String caddie, String reservaId, boolean grupal, String oldCaddie, UserPreferences prefs , AsyncHttpResponseHandler responseHandler) {
		RequestParams p = new RequestParams();
		p.put("caddieId", caddie);
		p.put("reservaId", reservaId);
		p.put("grupo", grupal?"TRUE":"FALSE");
		// A null oldCaddie is replaced by the string "0", so the key is always present in the
		// request.
		p.put("oldCaddie", (oldCaddie == null)? "0" : oldCaddie);
		p.put("user", prefs.getUserId());
		p.put("carnet", prefs.getCarnet());
		RestClient.post(GOLF_RESERVAR_CADDIE, p, responseHandler);
	}

	/**
	 * Takes the user id as a plain string instead of reading it from UserPreferences.
	 */
	public static void inscribirTorneo(String id, String user, String categoria,String pareja,AsyncHttpResponseHandler response){
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("torneo", id);
		params.put("categoria", categoria);
		params.put("pareja", pareja);
		RestClient.post(INSCRIBIR_TORNEO, params, response);
	}

	/**
	 * Only the user and the code are sent.
	 */
	public static void savePromoCode(String promoCode, String user, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("code", promoCode);
		RestClient.post(SAVE_PROMO_URL, params, service);
	}
	
	/**
	 * torneos is required: getString throws JSONException when it is missing, and that exception
	 * propagates to the caller before any request is posted.
	 */
	public static void sendReservaGolfTorneo(JSONObject reserva, UserPreferences prefs, AsyncHttpResponseHandler response) throws JSONException{
		RequestParams params = new RequestParams();
		params.put("idUsuario", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("carnet", prefs.getCarnet());
		params.put("torneos", reserva.getString("torneos"));
		// recursos and caddies are optional; when absent, the key is left out of the request
		// entirely rather than sent empty.
		if(reserva.has("recursos"))
			params.put("recursos", reserva.getString("recursos"));
		if(reserva.has("caddies"))
			params.put("caddies", reserva.getString("caddies"));
		RestClient.post(SEND_RESERVA_GOLF_TORNEO, params, response);
	}
	
	/**
	 * Same fields as sendReservaGolfTorneo plus an optional reservaId, posted to the update
	 * endpoint.
	 */
	public static void updateReservaGolfTorneo(JSONObject reserva, UserPreferences prefs, AsyncHttpResponseHandler response) throws JSONException{
		RequestParams params = new RequestParams();
		params.put("idUsuario", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("carnet", prefs.getCarnet());
		params.put("torneos", reserva.getString("torneos"));
		if(reserva.has("recursos"))
			params.put("recursos", reserva.getString("recursos"));
		if(reserva.has("caddies"))
			params.put("caddies", reserva.getString("caddies"));
		if(reserva.has("reservaId"))
			params.put("reservaId", reserva.getString("reservaId"));
		RestClient.post(UPDATE_RESERVA_GOLF_TORNEO, params, response);
	}
	
	/**
	 * Sends only the caller's identity, torneos and, if present, reservaId; torneos missing again
	 * throws JSONException before posting.
	 */
	public static void cancelarReservaGolfTorneo(JSONObject reserva, UserPreferences prefs, AsyncHttpResponseHandler response) throws JSONException{
		RequestParams params = new RequestParams();
		params.put("idUsuario", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("carnet", prefs.getCarnet());
		params.put("torneos", reserva.getString("torneos"));
		if(reserva.has("reservaId"))
			params.put("reservaId", reserva.getString("reservaId"));
		RestClient.post(CANCELAR_RESERVA_GOLF_TORNEO, params, response);
	}
	
	/**
	 * All booking values are passed through as strings alongside the caller's user id, name and
	 * carnet.
	 */
	public static void sendReservaCeibo(String fecha, String hora, String personas, String sala, UserPreferences prefs, AsyncHttpResponseHandler response){
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("carnet", prefs.getCarnet());
		params.put("telefono", sala);
		params.put("fecha", fecha);
		params.put("hora", hora);
		params.put("personas", personas);
		RestClient.post(SEND_CEIBO_RESERVA, params, response);
	}

	/**
	 * Sends the order text with phone, comment and the caller's identity under Spanish key names.
	 */
	public static void sendCtgOrder(String orden, String phone, String comment, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("carnet", prefs.getCarnet());
		params.put("telefono", phone);
		params.put("comentario", comment);
		params.put("orden", orden);
		RestClient.post(SEND_CTG_ORDER, params, service);
	}

	/**
	 * Needs no UserPreferences: every value comes from the arguments, and the token travels under
	 * deviceId, the same key sendDeviceId uses.
	 */
	public static void login(String email, String password, String tokenId, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("carnet", password);
		params.put("deviceId", tokenId);
		RestClient.post(LOGIN_URL, params, service);
	}

	/**
	 * Posts the device token for a given user to TOKEN_URL; the user id is passed in rather than
	 * read from prefs.
	 */
	public static void sendDeviceId(String user, String deviceId, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("deviceId", deviceId);
		RestClient.post(TOKEN_URL, params, service);
	}

	/**
	 * The key name is chosen by the caller and the boolean becomes "1" or "0"; for example, a key
	 * k with value false sends k=0 along with the user id.
	 */
	public static void setSettings(String key,boolean value, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put(key, value? "1" : "0");

		RestClient.post(SAVE_PREFS_URL, params,service);

	}

	/**
	 * The subject argument is sent under nombre, and the message text under texto.
	 */
	public static void sendComment(String email, String subject, String message, UserPreferences prefs, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("nombre", subject);
		params.put("email", email);
		params.put("texto", message);
		RestClient.post(SEND_COMMENT_URL, params, service);
	}

	/**
	 * Each of the five cancel methods sends the same identity block (user, nombre, email, carnet)
	 * plus the reservation id; only the tipo literal changes.
	 */
	public static void cancelGolf(String reserva, UserPreferences prefs , AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("tipo", "GOLF");
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("reserva", reserva);

		RestClient.post(CANCEL_RESERVA_URL, params, service);

	}

	/**
	 * tipo=SPINNING selects the spinning cancellation on the shared endpoint.
	 */
	public static void cancelSpinning(String reserva, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("tipo", "SPINNING");
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("reserva", reserva);
		RestClient.post(CANCEL_RESERVA_URL, params, service);

	}

	/**
	 * tipo=RAQUET selects the racquet cancellation on the shared endpoint.
	 */
	public static void cancelRaquet(String reserva, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("tipo", "RAQUET");
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("reserva", reserva);

		RestClient.post(CANCEL_RESERVA_URL, params, service);

	}

	/**
	 * tipo=TENIS selects the tennis cancellation on the shared endpoint.
	 */
	public static void cancelTenis(String reserva, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("tipo", "TENIS");
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("reserva", reserva);
		RestClient.post(CANCEL_RESERVA_URL, params, service);

	}

	/**
	 * tipo=PADEL selects the padel cancellation on the shared endpoint.
	 */
	public static void cancelPadel(String reserva, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("tipo", "PADEL");
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("reserva", reserva);

		RestClient.post(CANCEL_RESERVA_URL, params, service);

	}

	/**
	 * Date, time, player count and holes are all strings passed through unchanged under fecha,
	 * hora, personas and hoyos.
	 */
	public static void reservaGolf(String dia, String hora, String jugadores, String hoyos, UserPreferences prefs , AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("fecha", dia);
		params.put("hora", hora);
		params.put("personas", jugadores);
		params.put("hoyos", hoyos);

		RestClient.post(RESERVA_GOLF_URL, params, service);

	}

	/**
	 * Only the class identifier is added to the standard identity block.
	 */
	public static void reservaSpinning(String clase, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("clase", clase);

		RestClient.post(RESERVA_SPINNING_URL, params, service);

	}

	/**
	 * Adds the reservation text and the number of people to the standard identity block.
	 */
	public static void reservaRaquet(String reservacion, String personas, UserPreferences prefs, AsyncHttpResponseHandler service) {

		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("reservacion", reservacion);
		params.put("personas", personas);

		RestClient.post(RESERVA_RAQUET_URL, params, service);

	}

	/**
	 * The Caddy flag is sent as "1" or "0" under cady; the end time goes under final.
	 */
	public static void reservaTenis(String cancha, String fecha, String inicio, String fin, boolean Caddy, String jugador1, String jugador2, String jugador3, String modoJuego, UserPreferences prefs, AsyncHttpResponseHandler service) {

		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("cancha", cancha);
		params.put("fecha", fecha);
		params.put("inicio", inicio);
		params.put("final", fin);
		params.put("cady", Caddy ? "1":"0");
		params.put("jugador", jugador1);
		params.put("jugador3", jugador2);
		params.put("jugador4", jugador3);
		params.put("modoJuego", modoJuego);

		RestClient.post(RESERVA_TENIS_URL, params, service);

	}

	/**
	 * Same key layout as reservaTenis but with no cady or modoJuego keys, posted to
	 * RESERVA_PADEL_URL.
	 */
	public static void reservaPadel(String cancha, String fecha, String inicio, String fin, String jugador1, String jugador2, String jugador3, UserPreferences prefs, AsyncHttpResponseHandler service) {

		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("email", prefs.getEmail());
		params.put("carnet", prefs.getCarnet());
		params.put("cancha", cancha);
		params.put("fecha", fecha);
		params.put("inicio", inicio);
		params.put("final", fin);
		params.put("jugador", jugador1);
		params.put("jugador3", jugador2);
		params.put("jugador4", jugador3);

		RestClient.post(RESERVA_PADEL_URL, params, service);

	}

	/**
	 * Posts an empty parameter set; the outcome is carried entirely by the reply.
	 */
	public static void checkExpress(AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		RestClient.post(CHECK_EXPRESS, params, service);
	}

	/**
	 * The ubicacion argument is sent under formaPago and lng under lon; the other strings are
	 * passed through as given.
	 */
	public static void sendExpressOrder(String orden, String phone, String ubicacion, String exacta, String total, String direccion, String lat, String lng, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("carnet", prefs.getCarnet());
		params.put("formaPago", ubicacion);
		// pagaCon always gets a value: a null or empty exacta sends "0", while an exacta of "20"
		// is sent unchanged.
		if(exacta!=null && !exacta.isEmpty())
			params.put("pagaCon", exacta);
		else
			params.put("pagaCon", "0");
			
		params.put("telefono", phone); 
		params.put("total", total);
		params.put("direccion", direccion);
		params.put("lat", lat);
		params.put("lon", lng);
		params.put("orden", orden);

		RestClient.post(SEND_EXPRESS_ORDEN, params, service);
	}

	/**
	 * Identifies the order under pedidoId together with the caller's user id.
	 */
	public static void cancelExpressOrder(String id, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("pedidoId", id);

		RestClient.post(CANCEL_EXPRESS_ORDEN, params, service);
	}

	/**
	 * Returns true unless the reply carries an ERROR key or cannot be read; in both failure cases
	 * it has already shown an alert on ctx, so callers only need to stop on false.
	 */
	public static boolean validateResponse(Context ctx,byte[] responseBody) {
		try {
			// A null body makes the String constructor throw, which lands in the catch below and
			// is reported as a generic server error.
			String resp = new String(responseBody, "UTF-8");
			// Logs the whole reply at error level under a fixed tag, whatever the outcome.
			Log.e("DEBUG - Response", resp);
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic HashMap<String, Object> type at
			// runtime so that Gson can build a map from the JSON object.
			java.lang.reflect.Type gsonType = new TypeToken<HashMap<String, Object>>(){}.getType();
			// An empty body makes Gson return null, so the containsKey call throws and the generic
			// error alert from the catch is shown.
			Map<String,Object> response = gson.fromJson(resp, gsonType);
			if(response.containsKey("ERROR")){
				// The ERROR text is passed through Html.fromHtml and then toString, which removes
				// markup before display; a non-string ERROR value fails the cast and falls into
				// the catch.
				UiUtils.showErrorAlert(ctx, "Error", Html.fromHtml((String)response.get("ERROR")).toString());
				return false;
			}
			// Any parsed object without an ERROR key counts as success, even if it holds no other
			// fields.
			return true;
		} catch (Exception e) {
			// Malformed JSON, a null map or a bad cast all end here with the app's own error label
			// and message resources.
			UiUtils.showErrorAlert(ctx, R.string.error_label, R.string.server_error_msg);
			return false;
		}
	}

	/**
	 * This endpoint takes the id under user, while getGimnasio, getClases and getCitas send it
	 * under userId.
	 */
	public static void getRestaurantes(UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		RestClient.post(GET_RESTAURANTES, params, service);
	}

	public static void getGimnasio(UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", prefs.getUserId());
		RestClient.post(GET_GIMNASIO, params, service);
	}

	public static void getClases(UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", prefs.getUserId());
		RestClient.post(GET_CLASES, params, service);
	}

	/**
	 * Sends only the horario value, with no user identity.
	 */
	public static void getHorario(String horario, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("horario", horario);
		RestClient.post(GET_HORARIO, params, service);
	}

	public static void getCitas(UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", prefs.getUserId());
		RestClient.post(GET_CITAS, params, service);
	}

	/**
	 * Sends both Restaurante and gimnasio as true with every call, next to the user id.
	 */
	public static void getMisReservasService(UserPreferences prefs, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("user", prefs.getUserId());
		params.put("Restaurante", true);
		params.put("gimnasio", true);
		RestClient.post(GET_MIS_RESERVAS, params, service);
	}

	/**
	 * Uses idUsuario, nombreUsuario and carnetUsuario for the caller's identity instead of the
	 * user, nombre and carnet keys used by most other methods.
	 */
	public static void sendReservaRestaurante(String dia, String hora, String personas, String restaurante, String telefono, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("idUsuario", prefs.getUserId());
		params.put("nombreUsuario", prefs.getName());
		params.put("carnetUsuario", prefs.getCarnet());
		params.put("dia", dia);
		params.put("hora", hora);
		params.put("cantidad", personas);
		params.put("restaurante", restaurante);
		params.put("telefonoUsuario", telefono);
		RestClient.post(SEND_RESERVA_RESTAURANTE, params, service);
	}

	/**
	 * Shares the *Usuario identity keys with sendReservaRestaurante; all counts and choices are
	 * passed as strings.
	 */
	public static void sendReservaEvento(String socios, String invitados, String menores, String evento, String formaPago, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("idUsuario", prefs.getUserId());
		params.put("nombreUsuario", prefs.getName());
		params.put("carnetUsuario", prefs.getCarnet());
		params.put("socios", socios);
		params.put("invitados", invitados);
		params.put("menores", menores);
		params.put("evento", evento);
		params.put("formaPago", formaPago);
		RestClient.post(SEND_RESERVA_EVENTO, params, service);
	}

	/**
	 * Posts an empty parameter set to the tournament list endpoint.
	 */
	public static void getTorneosGolf(UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		RestClient.post(GET_GOLF_TORNEOS, params, service);
	}

	/**
	 * Only torneoId is sent; no user identity is included.
	 */
	public static void getCaddiesTorneosGolf(UserPreferences prefs, String torneoId, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("torneoId", torneoId);
		RestClient.post(GET_GOLF_CADDIES_TORNEOS, params, service);
	}

	/**
	 * The torneoId argument is sent under the key reservaId.
	 */
	public static void getReservaGolfTorneo(UserPreferences prefs, String torneoId, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("reservaId", torneoId);
		RestClient.post(GET_RESERVA_GOLF_TORNEOS, params, service);
	}

	/**
	 * Differs from getMisReservasService in endpoint and in sending the id under userId with no
	 * extra flags.
	 */
	public static void getMisReservas(UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", prefs.getUserId());
		RestClient.post(GET_MIS_RESERVAS_REST_EVENT, params, service);
	}

	/**
	 * Same three keys as sendCancelReservaGimnasio; only the endpoint differs, with the caller's
	 * tipo passed through.
	 */
	public static void sendCancelReservas(UserPreferences prefs, String id, String tipo, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", prefs.getUserId());
		params.put("reservaId", id);
		params.put("tipo", tipo);
		RestClient.post(SEND_CANCEL_RESERVAS, params, service);
	}

	public static void sendCancelReservaGimnasio(UserPreferences prefs, String id, String tipo, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", prefs.getUserId());
		params.put("reservaId", id);
		params.put("tipo", tipo);
		RestClient.post(SEND_CANCEL_RESERVA_GIMNASIO, params, service);
	}

	/**
	 * The invitado and codigo arguments go under nombreInvitado and cedulaInvitado, and tipo is
	 * sent under sala.
	 */
	public static void sendReservaGimnasio(String dia, String hora, String tiempo, String tipo, String invitado, String codigo, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("carnet", prefs.getCarnet());
		params.put("dia", dia);
		params.put("hora", hora);
		params.put("tiempoPromedio", tiempo);
		params.put("sala", tipo);
		params.put("nombreInvitado", invitado);
		params.put("cedulaInvitado", codigo);
		RestClient.post(SEND_RESERVA_GIMNASIO, params, service);
	}

	/**
	 * Identical to sendReservaGimnasio except for the added clase key, and it posts to the same
	 * endpoint.
	 */
	public static void sendReservaClase(String dia, String hora, String tiempo, String tipo, String invitado, String codigo, String clase, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("carnet", prefs.getCarnet());
		params.put("dia", dia);
		params.put("hora", hora);
		params.put("tiempoPromedio", tiempo);
		params.put("sala", tipo);
		params.put("nombreInvitado", invitado);
		params.put("cedulaInvitado", codigo);
		params.put("clase", clase);
		RestClient.post(SEND_RESERVA_GIMNASIO, params, service);
	}

	/**
	 * groupName, groupType and code are sent under nutricion, medidas and citaId.
	 */
	public static void sendReservaCita(String dia, String hora, String tiempo, String groupName, String groupType, String code, UserPreferences prefs, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", prefs.getUserId());
		params.put("nombre", prefs.getName());
		params.put("carnet", prefs.getCarnet());
		params.put("dia", dia);
		params.put("hora", hora);
		params.put("tiempoPromedio", tiempo);
		params.put("nutricion", groupName);
		params.put("medidas", groupType);
		params.put("citaId", code);
		RestClient.post(SEND_RESERVA_CITA, params, service);
	}

	/**
	 * The user argument is sent under the key carnet.
	 */
	public static void getInvitados(String user, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("carnet", user);
		RestClient.post(GET_INVITADOS, params, service);
	}

	/**
	 * Same single carnet key as getInvitados, sent to a different endpoint.
	 */
	public static void getCodigoTemp(String user, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("carnet", user);
		RestClient.post(GET_CODIGO_TEMP, params, service);
	}

	/**
	 * Sends only the given user string under user.
	 */
	public static void getConversacionesUser(String user, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("user", user);
		RestClient.post(GET_CONVERSACIONES_USER, params, service);
	}

	/**
	 * Fetches by conversation id alone, with no user identity.
	 */
	public static void getMensajesConversacion(String conversacion, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("conversacionId", conversacion);
		RestClient.post(GET_MENSAJES_CHAT, params, service);
	}

	/**
	 * Sends the sender id, the conversation id and the message text; nothing is read from
	 * UserPreferences.
	 */
	public static void createNewMessage(String userId, String conversacionId, String mensaje, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("conversacionId", conversacionId);
		params.put("mensaje", mensaje);

		RestClient.post(CREATE_NEW_MESSAGE, params, service);
	}

	/**
	 * The leidoPor value goes under leido alongside the message id.
	 */
	public static void updateMensaje(String mensajeId, String leidoPor, AsyncHttpResponseHandler service) {
		RequestParams params = new RequestParams();
		params.put("mensajeId", mensajeId);
		params.put("leido", leidoPor);

		RestClient.post(UPDATE_MENSAJE, params, service);
	}

	/**
	 * Sends the creator id and the title under tituloConversacion.
	 */
	public static void createNewChat(String userId, String titulo, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("tituloConversacion", titulo);

		RestClient.post(CREATE_NEW_CHAT, params, service);
	}

	/**
	 * Posts an empty parameter set.
	 */
	public static void getDirectorio(AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		RestClient.post(DIRECTORIO, params, service);
	}

	/**
	 * Only the visit id is sent.
	 */
	public static void cancelarInvitacion(String idVisita, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("idVisita", idVisita);
		RestClient.post(CANCELAR_INVITACION, params, service);
	}

	/**
	 * All seven strings are passed through under keys of the same names, including the
	 * caller-supplied carnet and socio.
	 */
	public static void crearInvitacion(String tipoVisita, String fecha, String nombreVisita,
											  String identificaionVisita, String tipoIdentificacionVisita,
											  String carnet, String socio, AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		params.put("tipoVisita",tipoVisita);
		params.put("fecha",fecha);
		params.put("nombreVisita",nombreVisita);
		params.put("identificaionVisita",identificaionVisita);
		params.put("tipoIdentificacionVisita",tipoIdentificacionVisita);
		params.put("carnet",carnet);
		params.put("socio", socio);

		RestClient.post(CREAR_INVITACION, params, service);
	}

	/**
	 * Posts an empty parameter set; the reply alone carries the invitation data.
	 */
	public static void getDatosInvitaciones(AsyncHttpResponseHandler service){
		RequestParams params = new RequestParams();
		RestClient.post(GET_DATOS_INVITACIONES, params, service);
	}
}
