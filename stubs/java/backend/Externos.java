// Part of the backend stand-in (see BackendServer): stands in for the app's Salesforce backend and its outside services.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static backend.Store.num;
import static backend.Store.str;

/**
 * The services the app calls outside its own backend: the translate service (POST /translate),
 * the CycleLogic charge (POST /cyclelogic) and the PayPal REST OAuth and payment lookup (under
 * /paypal/v1). The PayPal lookup is a billing stand-in: it never reports a payment as completed.
 */
class Externos {

    /** Keys the app compares literally; translating them would break those comparisons. */
    private static final List<String> SIN_TRADUCCION = Arrays.asList(
            "LoginExitoso_EscogerProveedor", "RecuperacionExitosa_EscogerProveedor", "Medipunto_Inexistente");

    private final Store db;
    private final Set<String> tokensPayPal = ConcurrentHashMap.newKeySet();
    private final SecureRandom azar = new SecureRandom();

    Externos(Store db) {
        this.db = db;
    }

    private JsonObject credenciales(String grupo) {
        return db.data.getAsJsonObject("credenciales").getAsJsonObject(grupo);
    }

    /** True when the header is Basic auth for exactly this user and password. */
    static boolean basicValido(String authorization, String usuario, String clave) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String par = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return par.equals(usuario + ":" + clave);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- traducción

    BackendServer.Respuesta traducir(String authorization, JsonObject b) {
        JsonObject c = credenciales("traductor");
        if (!basicValido(authorization, str(c, "TranslateKeyUser"), str(c, "TranslateKeyPass"))) {
            return BackendServer.Respuesta.noAutorizado();
        }
        String clave = str(b, "key");
        String idioma = str(b, "lang").isEmpty() ? "es" : str(b, "lang").toLowerCase(Locale.ROOT);
        JsonObject tabla = db.data.getAsJsonObject("traducciones").getAsJsonObject(idioma);
        JsonObject r = new JsonObject();
        if (tabla == null || SIN_TRADUCCION.contains(clave) || !tabla.has(clave)) {
            r.addProperty("Success", false);
            r.addProperty("Message", tabla == null ? "Idioma no disponible: " + idioma : "Clave sin traducción: " + clave);
            r.addProperty("Data", "");
        } else {
            r.addProperty("Success", true);
            r.addProperty("Message", "");
            r.addProperty("Data", str(tabla, clave));
        }
        return new BackendServer.Respuesta(200, r, String.valueOf(r.get("Success")));
    }

    // ---- CycleLogic

    BackendServer.Respuesta cycleLogic(String authorization, JsonObject b) {
        JsonObject c = credenciales("cycleLogic");
        if (!basicValido(authorization, str(c, "CycleLogicKeyUser"), str(c, "CycleLogicKeyPass"))) {
            return BackendServer.Respuesta.noAutorizado();
        }
        JsonObject cuenta = db.porCampo("cuentasCycleLogic", "ExternalID", str(b, "ExternalID"));
        boolean completado = false;
        String mensaje;
        if (cuenta == null) {
            mensaje = "Cuenta inexistente";
        } else if (!str(cuenta, "Moneda").equalsIgnoreCase(str(b, "Moneda"))) {
            mensaje = "Moneda no admitida para la cuenta";
        } else if (num(cuenta, "Saldo") < num(cuenta, "Cargo")) {
            mensaje = "Saldo insuficiente";
        } else {
            cuenta.addProperty("Saldo", num(cuenta, "Saldo") - num(cuenta, "Cargo"));
            JsonObject movimiento = new JsonObject();
            movimiento.addProperty("ExternalID", str(b, "ExternalID"));
            movimiento.addProperty("IDServicio", str(b, "IDServicio"));
            movimiento.addProperty("IDMetodoPago", str(b, "IDMetodoPago"));
            movimiento.addProperty("Monto", num(cuenta, "Cargo"));
            movimiento.addProperty("Fecha", Store.ahora());
            db.lista("movimientosCycleLogic").add(movimiento);
            completado = true;
            mensaje = "Cobro realizado";
        }
        JsonObject data = new JsonObject();
        data.addProperty("Completado", completado);
        data.addProperty("Status", completado ? "0" : "103");
        JsonObject r = new JsonObject();
        r.addProperty("Success", true);
        r.addProperty("Message", mensaje);
        r.add("Data", data);
        return new BackendServer.Respuesta(200, r, "Status " + str(data, "Status"));
    }

    // ---- PayPal REST

    BackendServer.Respuesta tokenPayPal(String authorization, Map<String, String> formulario) {
        JsonObject c = credenciales("payPal");
        if (!basicValido(authorization, str(c, "ClientIdPayPal"), str(c, "SecretKeyPayPal"))) {
            JsonObject e = new JsonObject();
            e.addProperty("error", "invalid_client");
            e.addProperty("error_description", "Client Authentication failed");
            return new BackendServer.Respuesta(401, e, "invalid_client");
        }
        if (!"client_credentials".equals(formulario.get("grant_type"))) {
            JsonObject e = new JsonObject();
            e.addProperty("error", "unsupported_grant_type");
            e.addProperty("error_description", "Grant Type is NULL or not supported");
            return new BackendServer.Respuesta(400, e, "unsupported_grant_type");
        }
        byte[] bytes = new byte[24];
        azar.nextBytes(bytes);
        String token = "A21AA" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokensPayPal.add(token);
        JsonObject r = new JsonObject();
        r.addProperty("scope", "https://uri.paypal.com/services/payments/payment");
        r.addProperty("access_token", token);
        r.addProperty("token_type", "Bearer");
        r.addProperty("app_id", "APP-" + str(c, "ClientIdPayPal"));
        // expires_in is a fixed 32400 seconds, yet nothing ever removes a token from tokensPayPal.
        // Unlike PayPal, a token is never rejected as expired.
        r.addProperty("expires_in", 32400);
        return new BackendServer.Respuesta(200, r, "token");
    }

    BackendServer.Respuesta pagoPayPal(String authorization, String idPago) {
        String token = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : "";
        if (!tokensPayPal.contains(token)) {
            JsonObject e = new JsonObject();
            e.addProperty("name", "AUTHENTICATION_FAILURE");
            e.addProperty("message", "Authentication failed due to invalid authentication credentials or a missing Authorization header.");
            return new BackendServer.Respuesta(401, e, "AUTHENTICATION_FAILURE");
        }
        // Amount and currency come from the app's payment record with this transaction id, if any.
        JsonObject registro = db.porCampo("pagos", "Transaccion__c", idPago);
        JsonObject monto = new JsonObject();
        monto.addProperty("total", String.format(Locale.US, "%.2f", num(registro, "Monto__c")));
        monto.addProperty("currency", registro != null && !str(registro, "Moneda__c").isEmpty() ? str(registro, "Moneda__c") : "USD");

        JsonObject venta = new JsonObject();
        // The sale id comes from the payment id's hash, so repeated lookups of one payment give
        // the same id. PayPal assigns its own ids instead.
        venta.addProperty("id", "SALE-" + Integer.toHexString(idPago.hashCode()).toUpperCase(Locale.ROOT));
        venta.addProperty("state", "pending");
        venta.addProperty("reason_code", "UNILATERAL");
        venta.add("amount", monto.deepCopy());
        venta.addProperty("parent_payment", idPago);
        JsonObject recurso = new JsonObject();
        recurso.add("sale", venta);
        JsonArray recursos = new JsonArray();
        recursos.add(recurso);

        JsonObject transaccion = new JsonObject();
        transaccion.add("amount", monto);
        transaccion.addProperty("description", registro != null ? str(registro, "Producto__c") : "");
        transaccion.add("related_resources", recursos);
        JsonArray transacciones = new JsonArray();
        transacciones.add(transaccion);

        JsonObject pagador = new JsonObject();
        pagador.addProperty("payment_method", "paypal");
        JsonObject r = new JsonObject();
        r.addProperty("id", idPago);
        r.addProperty("intent", "sale");
        r.addProperty("state", "created");
        r.add("payer", pagador);
        r.add("transactions", transacciones);
        r.addProperty("create_time", Store.ahora().substring(0, 19) + "Z");
        return new BackendServer.Respuesta(200, r, "state created");
    }
}
