// Part of the backend stand-in (see BackendServer): stands in for the app's Salesforce backend and its outside services.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-memory store of the backend stand-in. It is the seed file (backend-data.json) parsed into
 * Gson objects; the handlers read and change these objects in place, so nothing is written back
 * to disk. Records use Salesforce-style field names, so the SOQL endpoint can serve them as they
 * are.
 */
class Store {

    final JsonObject data;
    private final AtomicLong siguiente = new AtomicLong(1000);

    Store(JsonObject data) {
        this.data = data;
    }

    static Store cargar(Path archivo) throws IOException {
        String texto = new String(Files.readAllBytes(archivo), StandardCharsets.UTF_8);
        return new Store(JsonParser.parseString(texto).getAsJsonObject());
    }

    // ---- listas y búsquedas

    JsonArray lista(String nombre) {
        if (!data.has(nombre) || !data.get(nombre).isJsonArray()) {
            data.add(nombre, new JsonArray());
        }
        return data.getAsJsonArray(nombre);
    }

    List<JsonObject> registros(String nombre) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonElement e : lista(nombre)) {
            lista.add(e.getAsJsonObject());
        }
        return lista;
    }

    JsonObject porId(String nombre, String id) {
        for (JsonObject r : registros(nombre)) {
            if (mismoId(str(r, "Id"), id)) {
                return r;
            }
        }
        return null;
    }

    JsonObject porCampo(String nombre, String campo, String valor) {
        for (JsonObject r : registros(nombre)) {
            if (!valor.isEmpty() && valor.equalsIgnoreCase(str(r, campo))) {
                return r;
            }
        }
        return null;
    }

    JsonObject paciente(String id) {
        return porId("pacientes", id);
    }

    JsonObject servicioDeDominio(String dominio) {
        for (JsonObject s : registros("servicios")) {
            for (String d : str(s, "Dominios__c").split(";")) {
                if (!dominio.isEmpty() && d.trim().equalsIgnoreCase(dominio)) {
                    return s;
                }
            }
        }
        return null;
    }

    JsonObject servicioDe(JsonObject paciente) {
        return servicioDeDominio(str(paciente, "Dominio__c"));
    }

    /** The relation that makes this patient someone's dependent, or null. */
    JsonObject relacionDe(JsonObject paciente) {
        for (JsonObject r : registros("relaciones")) {
            if (mismoId(str(r, "Paciente__c"), str(paciente, "Id")) && bool(r, "Dependencia__c") && !bool(r, "User_Deleted__c")) {
                return r;
            }
        }
        return null;
    }

    /** The account holder: the patient itself, or the representative of a dependent. */
    JsonObject titular(JsonObject paciente) {
        JsonObject relacion = relacionDe(paciente);
        if (relacion != null) {
            JsonObject representante = paciente(str(relacion, "Paciente_To__c"));
            if (representante != null) {
                return representante;
            }
        }
        return paciente;
    }

    List<JsonObject> dependientes(JsonObject titular) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonObject r : registros("relaciones")) {
            if (mismoId(str(r, "Paciente_To__c"), str(titular, "Id")) && bool(r, "Dependencia__c") && !bool(r, "User_Deleted__c")) {
                JsonObject dependiente = paciente(str(r, "Paciente__c"));
                if (dependiente != null) {
                    lista.add(dependiente);
                }
            }
        }
        return lista;
    }

    JsonObject planDe(JsonObject paciente) {
        JsonObject plan = porId("planes", str(titular(paciente), "Plan__c"));
        return plan != null ? plan : new JsonObject();
    }

    JsonObject medipuntoPorNombre(String nombre) {
        return porCampo("medipuntos", "Name", nombre);
    }

    // ---- ids y fechas

    /** A new 18-character id: 3-character prefix, 12 digits, then the case-check suffix. */
    String nuevoId(String prefijo) {
        return id18(prefijo + String.format("%012d", siguiente.incrementAndGet()));
    }

    long siguienteNumero() {
        return siguiente.incrementAndGet();
    }

    /** Adds the 3-character suffix that encodes the case of the 15-character id. */
    static String id18(String id15) {
        String letras = "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";
        StringBuilder id = new StringBuilder(id15);
        for (int bloque = 0; bloque < 3; bloque++) {
            int bits = 0;
            for (int i = 0; i < 5; i++) {
                char c = id15.charAt(bloque * 5 + i);
                if (c >= 'A' && c <= 'Z') {
                    bits |= 1 << i;
                }
            }
            id.append(letras.charAt(bits));
        }
        return id.toString();
    }

    /** 15- and 18-character forms of the same id are equal, as in Salesforce. */
    static boolean mismoId(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if ((a.length() == 15 || a.length() == 18) && (b.length() == 15 || b.length() == 18)) {
            return a.substring(0, 15).equals(b.substring(0, 15));
        }
        return a.equals(b);
    }

    /** Salesforce datetime text in GMT, e.g. 2030-01-15T15:00:00.000+0000. */
    static String fechaHora(Date fecha) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formato.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formato.format(fecha);
    }

    static String ahora() {
        return fechaHora(new Date());
    }

    static String hash256(String clave) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(md.digest(clave.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- lectura de campos

    static String str(JsonObject o, String campo) {
        if (o == null || !o.has(campo) || o.get(campo).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(campo);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String campo) {
        if (o == null || !o.has(campo) || !o.get(campo).isJsonPrimitive()) {
            return false;
        }
        return o.get(campo).getAsJsonPrimitive().isBoolean() ? o.get(campo).getAsBoolean() : Boolean.parseBoolean(o.get(campo).getAsString());
    }

    static double num(JsonObject o, String campo) {
        try {
            return Double.parseDouble(str(o, campo));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
