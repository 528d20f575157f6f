// Part of the backend stand-in (see BackendServer): stands in for the app's Salesforce backend and its outside services.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Store.mismoId;
import static backend.Store.str;

/**
 * The SOQL query endpoint (/services/data/vNN.0/query/?q=...). It understands the subset the app
 * sends: SELECT fields (with one level of __r relationships) FROM one of five objects, a WHERE of
 * conditions joined by AND (=, !=, LIKE, IN), and ORDER BY one field. Records come from the
 * store and are projected on the selected fields, each with its "attributes".
 */
class Soql {

    /** Thrown for a query this endpoint cannot run; the server answers 400 with the code. */
    static class SoqlException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String codigo;

        SoqlException(String codigo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
        }
    }

    private static final Pattern LITERAL = Pattern.compile("'((?:\\\\.|[^'\\\\])*)'");
    private static final Pattern CONSULTA = Pattern.compile(
            "(?is)^\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?"
                    + "(?:\\s+ORDER\\s+BY\\s+([\\w.]+)(?:\\s+(ASC|DESC))?)?(?:\\s+LIMIT\\s+(\\d+))?\\s*$");
    /**
     * Only =, !=, <>, LIKE, NOT LIKE, IN and NOT IN are read here, so a condition using <, >, <=
     * or >=, which Salesforce accepts, is reported as MALFORMED_QUERY.
     */
    private static final Pattern CONDICION = Pattern.compile(
            "(?i)^\\s*([\\w.]+)\\s*(!=|<>|=|not\\s+like|like|not\\s+in|in)\\s*(.+?)\\s*$");

    private final Store db;
    private final String version;

    Soql(Store db, String version) {
        this.db = db;
        this.version = version;
    }

    JsonObject consultar(String soql) {
        // Quoted values are taken out first so that nothing inside them is read as syntax.
        List<String> literales = new ArrayList<>();
        Matcher lit = LITERAL.matcher(soql);
        StringBuffer sinLiterales = new StringBuffer();
        while (lit.find()) {
            literales.add(lit.group(1).replaceAll("\\\\(.)", "$1"));
            lit.appendReplacement(sinLiterales, "?" + (literales.size() - 1));
        }
        lit.appendTail(sinLiterales);

        Matcher m = CONSULTA.matcher(sinLiterales.toString());
        if (!m.matches()) {
            throw new SoqlException("MALFORMED_QUERY", "unexpected token in query");
        }
        String objeto = m.group(2);
        List<JsonObject> todos = registros(objeto);
        if (todos == null) {
            throw new SoqlException("INVALID_TYPE", "sObject type '" + objeto + "' is not supported.");
        }
        List<String[]> condiciones = new ArrayList<>();
        if (m.group(3) != null) {
            // Salesforce accepts OR in a WHERE clause, but this stub rejects any WHERE containing
            // the word or, checked after quoted values are taken out.
            if (m.group(3).matches("(?is).*\\bor\\b.*")) {
                throw new SoqlException("MALFORMED_QUERY", "OR is not supported by this endpoint");
            }
            for (String parte : m.group(3).split("(?i)\\s+and\\s+")) {
                Matcher c = CONDICION.matcher(parte);
                if (!c.matches()) {
                    throw new SoqlException("MALFORMED_QUERY", "unexpected condition: " + parte);
                }
                condiciones.add(new String[]{c.group(1), c.group(2).toUpperCase(Locale.ROOT).replaceAll("\\s+", " "), c.group(3)});
            }
        }

        List<JsonObject> elegidos = new ArrayList<>();
        for (JsonObject r : todos) {
            boolean cumple = true;
            for (String[] c : condiciones) {
                cumple &= cumple(valor(r, c[0]), c[1], c[2], literales);
            }
            if (cumple) {
                elegidos.add(r);
            }
        }
        if (m.group(4) != null) {
            final String campo = m.group(4);
            // Values sort as text, so numbers sort by their digits ("10" before "9"), whereas
            // Salesforce orders number fields by value; only one ORDER BY field is read, where
            // Salesforce allows several.
            Comparator<JsonObject> orden = Comparator.comparing(r -> texto(valor(r, campo)), Comparator.nullsFirst(Comparator.<String>naturalOrder()));
            elegidos.sort("DESC".equalsIgnoreCase(m.group(5)) ? orden.reversed() : orden);
        }
        if (m.group(6) != null && elegidos.size() > Integer.parseInt(m.group(6))) {
            elegidos = elegidos.subList(0, Integer.parseInt(m.group(6)));
        }

        JsonArray salida = new JsonArray();
        for (JsonObject r : elegidos) {
            salida.add(proyectar(r, m.group(1).split(",")));
        }
        JsonObject respuesta = new JsonObject();
        respuesta.addProperty("totalSize", salida.size());
        // done is always true and every match comes back in one response, whereas Salesforce
        // splits large results into batches with done false and a nextRecordsUrl.
        respuesta.addProperty("done", true);
        respuesta.add("records", salida);
        return respuesta;
    }

    // ---- registros de cada objeto, con sus relaciones

    private List<JsonObject> registros(String objeto) {
        List<JsonObject> lista = new ArrayList<>();
        switch (objeto.toLowerCase(Locale.ROOT)) {
            case "pais_servicio__c":
                for (JsonObject pais : db.registros("paises")) {
                    JsonObject r = sobjeto(pais, "Pais_Servicio__c");
                    r.add("Servicio__r", sobjeto(db.porId("servicios", str(pais, "Servicio__c")), "Servicio__c"));
                    lista.add(r);
                }
                return lista;
            case "relacion__c":
                for (JsonObject relacion : db.registros("relaciones")) {
                    JsonObject r = sobjeto(relacion, "Relacion__c");
                    r.add("Paciente__r", paciente(str(relacion, "Paciente__c")));
                    r.add("Paciente_To__r", paciente(str(relacion, "Paciente_To__c")));
                    lista.add(r);
                }
                return lista;
            case "terminos_servicio__c":
                for (JsonObject terminos : db.registros("terminos")) {
                    lista.add(sobjeto(terminos, "Terminos_Servicio__c"));
                }
                return lista;
            case "cita_agendada__c":
                for (JsonObject cita : db.registros("citas")) {
                    JsonObject r = sobjeto(cita, "Cita_Agendada__c");
                    r.add("Paciente__r", paciente(str(cita, "Paciente__c")));
                    r.add("Servicio__r", sobjeto(db.porId("servicios", str(cita, "Servicio__c")), "Servicio__c"));
                    r.add("Doctor_Contact__r", sobjeto(db.porId("medicos", str(cita, "Doctor_Contact__c")), "Contact"));
                    lista.add(r);
                }
                return lista;
            case "notificaciones__c":
                for (JsonObject notificacion : db.registros("notificaciones")) {
                    lista.add(sobjeto(notificacion, "Notificaciones__c"));
                }
                return lista;
            default:
                return null;
        }
    }

    /** A patient as other objects see it: everything but the password fields. */
    private JsonObject paciente(String id) {
        JsonObject p = sobjeto(db.paciente(id), "Paciente__c");
        if (p != null) {
            p.remove("Password__c");
            p.remove("Copia_Password__c");
        }
        return p;
    }

    private JsonObject sobjeto(JsonObject registro, String tipo) {
        if (registro == null) {
            return null;
        }
        JsonObject r = new JsonObject();
        JsonObject atributos = new JsonObject();
        atributos.addProperty("type", tipo);
        atributos.addProperty("url", "/services/data/" + version + "/sobjects/" + tipo + "/" + str(registro, "Id"));
        r.add("attributes", atributos);
        for (String campo : registro.keySet()) {
            r.add(campo, registro.get(campo).deepCopy());
        }
        return r;
    }

    // ---- WHERE

    /** The value at a path such as Servicio__r.Dominios__c; field names ignore case. */
    private static JsonElement valor(JsonObject r, String ruta) {
        JsonElement actual = r;
        for (String parte : ruta.split("\\.")) {
            if (actual == null || !actual.isJsonObject()) {
                return null;
            }
            String clave = clave(actual.getAsJsonObject(), parte);
            actual = clave == null ? null : actual.getAsJsonObject().get(clave);
        }
        return actual == null || actual.isJsonNull() ? null : actual;
    }

    private static String clave(JsonObject o, String campo) {
        for (String k : o.keySet()) {
            if (k.equalsIgnoreCase(campo)) {
                return k;
            }
        }
        return null;
    }

    private static String texto(JsonElement e) {
        return e == null ? null : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    private static boolean cumple(JsonElement actual, String op, String crudo, List<String> literales) {
        List<String> valores = new ArrayList<>();
        String lista = crudo.trim();
        if (op.endsWith("IN")) {
            if (!lista.startsWith("(") || !lista.endsWith(")")) {
                throw new SoqlException("MALFORMED_QUERY", "IN needs a list");
            }
            lista = lista.substring(1, lista.length() - 1);
        }
        for (String v : lista.split(",")) {
            valores.add(literal(v.trim(), literales));
        }
        boolean alguno = false;
        for (String v : valores) {
            alguno |= op.contains("LIKE") ? como(texto(actual), v) : igual(actual, v);
        }
        return op.startsWith("NOT") || op.equals("!=") || op.equals("<>") ? !alguno : alguno;
    }

    private static String literal(String v, List<String> literales) {
        if (v.matches("\\?\\d+")) {
            return literales.get(Integer.parseInt(v.substring(1)));
        }
        if (v.equalsIgnoreCase("null")) {
            return null;
        }
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false") || v.matches("-?[\\d.]+")) {
            return v.toLowerCase(Locale.ROOT);
        }
        // Unquoted date and datetime literals, which Salesforce accepts, match none of the cases
        // above and end here as MALFORMED_QUERY.
        throw new SoqlException("MALFORMED_QUERY", "unexpected value: " + v);
    }

    private static boolean igual(JsonElement actual, String v) {
        String a = texto(actual);
        if (a == null || v == null) {
            return a == null && v == null;
        }
        if (actual.isJsonPrimitive() && actual.getAsJsonPrimitive().isNumber() && v.matches("-?[\\d.]+")) {
            return actual.getAsDouble() == Double.parseDouble(v);
        }
        return mismoId(a, v) || a.equalsIgnoreCase(v);
    }

    /** SOQL LIKE: % is any run, _ any one character, case-insensitive. */
    private static boolean como(String a, String patron) {
        if (a == null || patron == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder("(?is)");
        for (char c : patron.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return a.matches(regex.toString());
    }

    // ---- SELECT

    private static JsonObject proyectar(JsonObject r, String[] campos) {
        JsonObject salida = new JsonObject();
        salida.add("attributes", r.get("attributes"));
        for (String crudo : campos) {
            String campo = crudo.trim();
            int punto = campo.indexOf('.');
            if (punto < 0) {
                String k = clave(r, campo);
                // A selected field the record lacks comes back as null under the name as written,
                // without the INVALID_FIELD error Salesforce gives for a field the object does not
                // have.
                salida.add(k != null ? k : campo, k != null ? r.get(k) : JsonNull.INSTANCE);
                continue;
            }
            String relacion = campo.substring(0, punto);
            String k = clave(r, relacion);
            JsonElement relacionado = k != null ? r.get(k) : null;
            String nombre = k != null ? k : relacion;
            if (relacionado == null || !relacionado.isJsonObject()) {
                salida.add(nombre, JsonNull.INSTANCE);
                continue;
            }
            JsonObject destino = salida.has(nombre) && salida.get(nombre).isJsonObject() ? salida.getAsJsonObject(nombre) : null;
            if (destino == null) {
                destino = new JsonObject();
                destino.add("attributes", relacionado.getAsJsonObject().get("attributes"));
                salida.add(nombre, destino);
            }
            String sub = campo.substring(punto + 1);
            String ks = clave(relacionado.getAsJsonObject(), sub);
            destino.add(ks != null ? ks : sub, ks != null ? relacionado.getAsJsonObject().get(ks) : JsonNull.INSTANCE);
        }
        return salida;
    }
}
