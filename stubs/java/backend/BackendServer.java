/*
 * Stand-in for the app's Salesforce backend: the OAuth password grant, the custom Apex REST
 * endpoints (/services/apexrest/Login, ActivarMedipunto, Paciente/*) and the SOQL query endpoint.
 * It also stands in for the translate service, the CycleLogic charge service and the PayPal REST
 * API (OAuth and payment lookup). Replies are worked out from the request and an in-memory store
 * seeded from stubs/backend-data.json. JDK HTTP server plus Gson only.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static backend.Store.str;

public class BackendServer {

    /** Status code, JSON body and a short note for the request log. */
    static class Respuesta {
        final int codigo;
        final JsonElement cuerpo;
        final String nota;

        Respuesta(int codigo, JsonElement cuerpo, String nota) {
            this.codigo = codigo;
            this.cuerpo = cuerpo;
            this.nota = nota;
        }

        /** Salesforce-style error list, e.g. [{"message":..., "errorCode":"INVALID_SESSION_ID"}]. */
        static Respuesta errorSalesforce(int codigo, String errorCode, String mensaje) {
            JsonObject e = new JsonObject();
            e.addProperty("message", mensaje);
            e.addProperty("errorCode", errorCode);
            com.google.gson.JsonArray lista = new com.google.gson.JsonArray();
            lista.add(e);
            return new Respuesta(codigo, lista, errorCode);
        }

        static Respuesta noAutorizado() {
            JsonObject e = new JsonObject();
            e.addProperty("Success", false);
            e.addProperty("Message", "Unauthorized");
            e.addProperty("Data", "");
            return new Respuesta(401, e, "Unauthorized");
        }
    }

    private static final Pattern QUERY = Pattern.compile("^/services/data/(v\\d+\\.\\d+)/query/?$");
    private static final String APEX = "/services/apexrest/";
    private static final String PAGO_PAYPAL = "/paypal/v1/payments/payment/";

    private final HttpServer servidor;
    private final Store db;
    private final Pacientes pacientes;
    private final Externos externos;
    /**
     * Issued session tokens stay valid until the process stops, because nothing here expires or
     * revokes them. This is unlike Salesforce, whose sessions time out, so an old token never gets
     * INVALID_SESSION_ID here.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom azar = new SecureRandom();

    private BackendServer(HttpServer servidor, Store db) {
        this.servidor = servidor;
        this.db = db;
        this.pacientes = new Pacientes(db);
        this.externos = new Externos(db);
    }

    /**
     * Port: -Dbackend.port, else the port of Sandbox/Productivo.LoginSalesForcesURL in
     * src/main/res/raw/connection.json. Seed: -Dbackend.data, else stubs/backend-data.json.
     */
    public static void main(String[] args) throws IOException {
        Integer puerto = Integer.getInteger("backend.port");
        BackendServer servidor = start(puerto != null ? puerto : puertoDeConexion(Paths.get("src/main/res/raw/connection.json")));
        System.out.println("backend listening on http://127.0.0.1:" + servidor.port());
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) with a fresh store from the seed file. */
    public static BackendServer start(int port) {
        try {
            Store db = Store.cargar(Paths.get(System.getProperty("backend.data", "stubs/backend-data.json")));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            BackendServer servidor = new BackendServer(http, db);
            // No executor: requests are handled one at a time on the server thread, so the store
            // needs no locking.
            http.createContext("/", servidor::atender);
            http.start();
            return servidor;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        servidor.stop(0);
    }

    public int port() {
        return servidor.getAddress().getPort();
    }

    /** The store's records of one list (e.g. "cola"), as they stand; for tests to look at. */
    public com.google.gson.JsonArray records(String list) {
        return db.lista(list);
    }

    static int puertoDeConexion(Path archivo) throws IOException {
        JsonObject conexion = JsonParser.parseString(new String(Files.readAllBytes(archivo), StandardCharsets.UTF_8)).getAsJsonObject();
        String entorno = "1".equals(str(conexion, "Servidor")) ? "Sandbox" : "Productivo";
        URI url = URI.create(str(conexion.getAsJsonObject(entorno), "LoginSalesForcesURL"));
        return url.getPort() != -1 ? url.getPort() : ("https".equals(url.getScheme()) ? 443 : 80);
    }

    // ---- despacho

    private void atender(HttpExchange http) throws IOException {
        long inicio = System.currentTimeMillis();
        String metodo = http.getRequestMethod();
        String ruta = http.getRequestURI().getRawPath();
        Respuesta r;
        try {
            String cuerpo = leer(http.getRequestBody());
            r = despachar(http, metodo, ruta, cuerpo);
        } catch (Soql.SoqlException e) {
            r = Respuesta.errorSalesforce(400, e.codigo, e.getMessage());
        } catch (JsonParseException | IllegalStateException e) {
            r = Respuesta.errorSalesforce(400, "JSON_PARSER_ERROR", "Body is not a JSON object: " + e.getMessage());
        } catch (RuntimeException e) {
            r = Respuesta.errorSalesforce(500, "UNKNOWN_EXCEPTION", String.valueOf(e));
        }
        byte[] salida = r.cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        http.sendResponseHeaders(r.codigo, salida.length);
        try (OutputStream os = http.getResponseBody()) {
            os.write(salida);
        }
        System.out.println(String.format("%s %s %s -> %d %s (%d ms)", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()),
                metodo, ruta, r.codigo, r.nota, System.currentTimeMillis() - inicio));
    }

    private Respuesta despachar(HttpExchange http, String metodo, String ruta, String cuerpo) {
        String authorization = http.getRequestHeaders().getFirst("Authorization");
        if (ruta.equals("/services/oauth2/token")) {
            return soloPost(metodo) ? oauth(formulario(cuerpo)) : noPermitido();
        }
        if (ruta.startsWith(APEX) || ruta.startsWith("/services/data/")) {
            if (!tokens.contains(bearer(authorization))) {
                return Respuesta.errorSalesforce(401, "INVALID_SESSION_ID", "Session expired or invalid");
            }
            Matcher consulta = QUERY.matcher(ruta);
            if (consulta.matches()) {
                if (!"GET".equals(metodo)) {
                    return noPermitido();
                }
                String q = formulario(http.getRequestURI().getRawQuery()).get("q");
                if (q == null) {
                    return Respuesta.errorSalesforce(400, "MALFORMED_QUERY", "A query string has to be specified");
                }
                JsonObject resultado = new Soql(db, consulta.group(1)).consultar(q);
                Matcher objeto = Pattern.compile("(?i)\\bFROM\\s+(\\w+)").matcher(q);
                return new Respuesta(200, resultado, (objeto.find() ? objeto.group(1) : "") + " totalSize " + resultado.get("totalSize"));
            }
            if (ruta.startsWith(APEX)) {
                if (!soloPost(metodo)) {
                    return noPermitido();
                }
                // The country-change call arrives as text/plain, so the body is read whatever the Content-Type.
                JsonObject respuesta = pacientes.atender(ruta.substring(APEX.length()), objeto(cuerpo));
                if (respuesta != null) {
                    String nota = respuesta.has("status") ? str(respuesta, "status") + " " + str(respuesta, "message") : "success " + str(respuesta, "success");
                    return new Respuesta(200, respuesta, nota);
                }
            }
            return Respuesta.errorSalesforce(404, "NOT_FOUND", "Could not find a match for URL");
        }
        switch (ruta) {
            case "/translate":
                return soloPost(metodo) ? externos.traducir(authorization, objeto(cuerpo)) : noPermitido();
            case "/cyclelogic":
                return soloPost(metodo) ? externos.cycleLogic(authorization, objeto(cuerpo)) : noPermitido();
            case "/paypal/v1/oauth2/token":
                return soloPost(metodo) ? externos.tokenPayPal(authorization, formulario(cuerpo)) : noPermitido();
            default:
                if (ruta.startsWith(PAGO_PAYPAL) && ruta.length() > PAGO_PAYPAL.length()) {
                    return "GET".equals(metodo) ? externos.pagoPayPal(authorization, decodificar(ruta.substring(PAGO_PAYPAL.length()))) : noPermitido();
                }
                return Respuesta.errorSalesforce(404, "NOT_FOUND", "No resource at " + ruta);
        }
    }

    // ---- OAuth (password grant)

    private Respuesta oauth(Map<String, String> f) {
        JsonObject c = db.data.getAsJsonObject("credenciales").getAsJsonObject("salesforce");
        JsonObject e = new JsonObject();
        // Only the password grant is accepted. Salesforce's token endpoint also accepts other
        // grant types, such as refresh_token, which get unsupported_grant_type here.
        if (!"password".equals(f.get("grant_type"))) {
            e.addProperty("error", "unsupported_grant_type");
            e.addProperty("error_description", "grant type not supported");
            return new Respuesta(400, e, "unsupported_grant_type");
        }
        if (!str(c, "ConsumerKey").equals(f.get("client_id")) || !str(c, "ConsumerSecret").equals(f.get("client_secret"))) {
            e.addProperty("error", "invalid_client_id");
            e.addProperty("error_description", "client identifier invalid");
            return new Respuesta(400, e, "invalid_client_id");
        }
        if (!str(c, "UsernameSalesForce").equals(f.get("username")) || !str(c, "PasswordSalesForce").equals(f.get("password"))) {
            e.addProperty("error", "invalid_grant");
            e.addProperty("error_description", "authentication failure");
            return new Respuesta(400, e, "invalid_grant");
        }
        byte[] bytes = new byte[32];
        azar.nextBytes(bytes);
        String token = str(c, "OrgId").substring(0, 15) + "!" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.add(token);
        // instance_url points back at this local server, not at the org's own https domain that
        // Salesforce returns, so the app's later Apex and query calls come here.
        String instancia = "http://127.0.0.1:" + port();
        String id = instancia + "/id/" + str(c, "OrgId") + "/" + str(c, "UserId");
        String emitido = String.valueOf(System.currentTimeMillis());
        JsonObject r = new JsonObject();
        r.addProperty("access_token", token);
        r.addProperty("instance_url", instancia);
        r.addProperty("id", id);
        r.addProperty("token_type", "Bearer");
        r.addProperty("issued_at", emitido);
        r.addProperty("signature", firma(id + emitido, str(c, "ConsumerSecret")));
        return new Respuesta(200, r, "token issued");
    }

    /** Base64 HMAC-SHA256 of id + issued_at, keyed with the consumer secret. */
    private static String firma(String texto, String secreto) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secreto.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- utilidades HTTP

    private static boolean soloPost(String metodo) {
        return "POST".equals(metodo);
    }

    private static Respuesta noPermitido() {
        return Respuesta.errorSalesforce(405, "METHOD_NOT_ALLOWED", "HTTP method not allowed for this resource");
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : "";
    }

    private static JsonObject objeto(String cuerpo) {
        return JsonParser.parseString(cuerpo).getAsJsonObject();
    }

    private static String leer(InputStream entrada) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] bloque = new byte[8192];
        for (int n; (n = entrada.read(bloque)) > 0; ) {
            bytes.write(bloque, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Form or query-string pairs; '+' is a space, as URLEncoder writes it. */
    private static Map<String, String> formulario(String texto) {
        Map<String, String> pares = new HashMap<>();
        if (texto != null) {
            for (String par : texto.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    pares.put(decodificar(par.substring(0, igual)), decodificar(par.substring(igual + 1)));
                }
            }
        }
        return pares;
    }

    private static String decodificar(String texto) {
        return URLDecoder.decode(texto, StandardCharsets.UTF_8);
    }
}
