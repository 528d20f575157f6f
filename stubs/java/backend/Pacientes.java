// Part of the backend stand-in (see BackendServer): stands in for the app's Salesforce backend and its outside services.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static backend.Store.bool;
import static backend.Store.mismoId;
import static backend.Store.num;
import static backend.Store.str;

/**
 * The custom REST endpoints of the stand-in (/services/apexrest/Login, ActivarMedipunto and
 * Paciente/*). Each reply is {"status","message","data"} worked out from the request and the
 * store; InsertarCitaProgramada answers in the sObject-create shape {"success","id","errors"}.
 */
class Pacientes {

    private final Store db;
    private final SecureRandom azar = new SecureRandom();

    Pacientes(Store db) {
        this.db = db;
    }

    /** Returns null for a key the backend does not have. */
    JsonObject atender(String clave, JsonObject b) {
        switch (clave) {
            case "Login": return login(b);
            case "ActivarMedipunto": return activarMedipunto(b);
            case "Paciente/MarcarNotificacionLeida": return marcarNotificacionLeida(b);
            case "Paciente/RecuperarPassword": return recuperarPassword(b);
            case "Paciente/InsertarPaciente": return insertarPaciente(b);
            case "Paciente/CambiarLogin": return cambiarLogin(b);
            case "Paciente/ValidacionesCita": return validarCita(b, null);
            case "Paciente/ValidacionesCitaPromoCode": return validarCita(b, str(b, "codigo").trim());
            case "Paciente/SacarDeCola": return sacarDeCola(b);
            case "Paciente/IngresarCola": return ingresarCola(b);
            case "Paciente/InsertarCitaProgramada": return insertarCitaProgramada(b);
            case "Paciente/ValidarCitaProgramada": return validarCitaProgramada(b);
            case "Paciente/InsertaPago": return insertaPago(b);
            case "Paciente/ActualizaPago": return actualizaPago(b);
            case "Paciente/InsertarLog": return guardar("logs", "a0D", b, "Log_Registrado", "idLog");
            case "Paciente/LogVideo": return logVideo(b);
            case "Paciente/PacienteSolicitaSeguimiento": return solicitaSeguimiento(b);
            case "Paciente/GuardaRespuestaEncuesta": return guardaRespuestaEncuesta(b);
            case "Paciente/ModificaPaciente": return modificaPaciente(b);
            case "Paciente/CambioPais": return cambioPais(b);
            case "Paciente/ProcesarTerminos": return procesarTerminos(b);
            default: return null;
        }
    }

    // ---- respuestas

    static JsonObject respuesta(String status, String message, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        r.add("data", data == null ? JsonNull.INSTANCE : data);
        return r;
    }

    static JsonObject ok(String message, JsonElement data) {
        return respuesta("success", message, data);
    }

    static JsonObject error(String message) {
        return respuesta("error", message, null);
    }

    private static JsonObject dato(String nombre, String valor) {
        JsonObject o = new JsonObject();
        o.addProperty(nombre, valor);
        return o;
    }

    // ---- E2 Login

    /**
     * The patients with the request's user name, within its provider's domain when one is given,
     * and with its password when asked.
     */
    private List<JsonObject> porUsuario(JsonObject b, boolean conClave) {
        List<JsonObject> encontrados = new ArrayList<>();
        for (JsonObject p : db.registros("pacientes")) {
            if (!str(b, "user").isEmpty() && str(b, "user").equalsIgnoreCase(str(p, "Nombre_Usuario__c"))
                    && (!conClave || str(b, "password").equals(str(p, "Password__c")))
                    && (!bool(b, "proveedor_especificado") || str(b, "dominio").equalsIgnoreCase(str(p, "Dominio__c")))) {
                encontrados.add(p);
            }
        }
        return encontrados;
    }

    private JsonObject login(JsonObject b) {
        List<JsonObject> validos = porUsuario(b, true);
        if (validos.isEmpty()) {
            return error("LoginFallido_DatosIncorrectos");
        }
        if (validos.size() > 1) {
            return respuesta("error", "LoginExitoso_EscogerProveedor", proveedores(validos));
        }
        JsonObject p = validos.get(0);
        if (!bool(p, "Activo__c")) {
            return error("LoginFallido_UsuarioInactivo");
        }
        p.addProperty("Device_Token__c", str(b, "device_token"));
        p.addProperty("Ultimo_Login__c", Store.ahora());

        JsonObject info = loginInfo(p, str(b, "local"), str(b, "recordtype"));
        JsonArray medipuntos = new JsonArray();
        for (JsonObject m : db.registros("medipuntos")) {
            if (str(m, "Dominio__c").equalsIgnoreCase(str(p, "Dominio__c")) && !str(m, "Coordenadas__c").isEmpty()) {
                JsonObject item = dato("Nombre", str(m, "Name"));
                item.addProperty("Coordenadas", str(m, "Coordenadas__c"));
                medipuntos.add(item);
            }
        }
        if (medipuntos.size() > 0) {
            info.add("Medipuntos", medipuntos);
        }
        JsonObject r = ok("LoginExitoso", info);
        r.addProperty("PermitirRegistroPacientes", bool(info, "PermitirRegistroPacientes"));
        return r;
    }

    private JsonObject proveedores(List<JsonObject> pacientes) {
        JsonArray lista = new JsonArray();
        for (JsonObject p : pacientes) {
            JsonObject servicio = db.servicioDe(p);
            JsonObject item = dato("nombre", servicio != null ? str(servicio, "Nombre_Proveedor__c") : str(p, "Dominio__c"));
            item.addProperty("dominio", str(p, "Dominio__c"));
            lista.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("Proveedores", lista);
        return data;
    }

    /** Medipunto settings that LoginInfo carries under another name (medipunto → LoginInfo). */
    private static final String[][] AJUSTES_MEDIPUNTO = {
            {"orientacion", "orientacion"}, {"modoVC", "ModoVC"}, {"InicialesPais", "InicialesPais"},
            {"MaxLengthCedula", "MaxLengthCedula"}, {"PasswordNumerico", "PasswordNumerico"},
            {"ValidationExpressionCedula", "ValidationExpressionCedula"}, {"planRegistro", "PlanRegistro"},
            {"permitirRegistroPacientes", "PermitirRegistroPacientes"}, {"autologout", "Autologout"},
            {"URLVideoDemo", "URLVideoDemo"}, {"PermitirAutoLogin", "PermitirAutoLogin"},
            {"TipoUsername", "TipoUsername"}, {"LabelCedula", "LabelCedula"},
            {"MantenerCopiaPassword", "MantenerCopiaPassword"}};

    /** The full LoginInfo of a patient: service settings, then kiosk settings, then patient data. */
    JsonObject loginInfo(JsonObject p, String local, String recordType) {
        JsonObject servicio = db.servicioDe(p);
        JsonObject plan = db.planDe(p);
        JsonObject li = servicio != null ? servicio.getAsJsonObject("config").deepCopy() : new JsonObject();
        li.addProperty("PlanRegistro", str(servicio, "Plan_Registro__c"));

        JsonObject medipunto = local.isEmpty() ? null : db.medipuntoPorNombre(local);
        if (medipunto != null) {
            JsonObject ajustes = medipunto.getAsJsonObject("config");
            for (String[] par : AJUSTES_MEDIPUNTO) {
                if (ajustes.has(par[0])) {
                    li.add(par[1], ajustes.get(par[0]));
                }
            }
        }
        boolean localActivo = medipunto != null && bool(medipunto, "Activo__c");

        li.addProperty("idPaciente", str(p, "Id"));
        li.addProperty("nombre", str(p, "Nombre__c"));
        li.addProperty("apellido", str(p, "Apellido__c"));
        li.addProperty("nombreUsuario", str(p, "Nombre_Usuario__c"));
        li.addProperty("correo", str(p, "Correo_Electronico__c"));
        li.addProperty("cedula", str(p, "Cedula__c"));
        li.addProperty("telefono", str(p, "Telefono__c"));
        li.addProperty("sexo", str(p, "Sexo__c"));
        li.addProperty("pais", str(p, "Pais__c"));
        li.addProperty("Aseguradora", str(p, "Aseguradora__c"));
        String nacimiento = str(p, "Fecha_de_Nacimiento__c");
        li.addProperty("fechaNacimiento", nacimiento.isEmpty() ? "" : nacimiento + " 00:00:00");
        li.addProperty("edad", edad(nacimiento));
        if (!str(p, "Idioma__c").isEmpty()) {
            li.addProperty("idioma", str(p, "Idioma__c"));
        }
        li.addProperty("dominioPrincipal", str(p, "Dominio__c"));
        li.addProperty("ExternalID", str(p, "ExternalID__c"));
        li.addProperty("changePassword", bool(p, "Cambiar_Password__c"));
        li.addProperty("Recordtype", recordType.isEmpty() ? str(p, "RecordType__c") : recordType);
        li.addProperty("idPagoServicio", "");
        li.addProperty("loginInfoAct", false);
        li.addProperty("Local", local);
        li.addProperty("LocalActivo", localActivo);
        li.addProperty("CitaMedipunto", localActivo);

        li.addProperty("idServicio", str(servicio, "Id"));
        li.addProperty("idTerminos", str(servicio, "Terminos_Servicio__c"));
        li.addProperty("aceptoTerminos", mismoId(str(p, "Terminos_Aceptados__c"), str(servicio, "Terminos_Servicio__c")));
        JsonObject encuesta = db.porId("encuestas", str(servicio, "Encuesta__c"));
        li.addProperty("encuesta", str(encuesta, "Id"));
        li.add("Encuesta", encuesta != null ? encuesta.get("Preguntas").deepCopy() : new JsonArray());

        li.addProperty("plan", str(plan, "Name"));
        li.addProperty("clasePlan", str(plan, "Clase__c"));
        li.addProperty("moneda", str(plan, "Moneda__c"));
        li.addProperty("IdMetodoPago", str(plan, "Metodo_Pago__c"));
        li.addProperty("precioCitasAdicionales", num(plan, "Precio_Citas_Adicionales__c"));
        li.addProperty("PrecioHome", bool(plan, "Cobra_Consulta__c")
                ? String.format(Locale.US, "%.2f %s", num(plan, "Precio_Consulta__c"), str(plan, "Moneda__c")) : "0");

        List<String> noLeidas = new ArrayList<>();
        for (JsonObject n : db.registros("notificaciones")) {
            if (mismoId(str(n, "Paciente__c"), str(p, "Id")) && !bool(n, "Leida__c")) {
                noLeidas.add(str(n, "Id"));
            }
        }
        li.addProperty("Notificaciones", String.join(",", noLeidas));
        li.addProperty("PermitirRegistrarOtroDependiente",
                db.dependientes(p).size() < (int) num(servicio, "Max_Dependientes__c"));
        return li;
    }

    private static String edad(String nacimiento) {
        Date fecha = leerFecha(nacimiento);
        if (fecha == null) {
            return "";
        }
        Calendar hoy = Calendar.getInstance();
        Calendar nac = Calendar.getInstance();
        nac.setTime(fecha);
        int anios = hoy.get(Calendar.YEAR) - nac.get(Calendar.YEAR);
        if (hoy.get(Calendar.DAY_OF_YEAR) < nac.get(Calendar.DAY_OF_YEAR)) {
            anios--;
        }
        return String.valueOf(anios);
    }

    /** Reads the date formats the app sends; the whole text must match one of them. */
    static Date leerFecha(String texto) {
        String[] formatos = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy"};
        for (String formato : formatos) {
            SimpleDateFormat f = new SimpleDateFormat(formato);
            f.setLenient(false);
            if (!formato.contains("Z") && !formato.contains("X")) {
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            ParsePosition pos = new ParsePosition(0);
            Date fecha = f.parse(texto, pos);
            if (fecha != null && pos.getIndex() == texto.length()) {
                return fecha;
            }
        }
        return null;
    }

    private static String soloFecha(Date fecha) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(fecha);
    }

    // ---- E8 ActivarMedipunto

    private JsonObject activarMedipunto(JsonObject b) {
        JsonObject m = null;
        for (JsonObject candidato : db.registros("medipuntos")) {
            if (str(candidato, "Id_Dispositivo__c").equalsIgnoreCase(str(b, "id_dispositivo"))
                    && str(candidato, "Dominio__c").equalsIgnoreCase(str(b, "dominio"))) {
                m = candidato;
            }
        }
        if (m == null || str(b, "id_dispositivo").isEmpty()) {
            return error("Medipunto_Inexistente");
        }
        m.addProperty("Modelo__c", str(b, "modelo_dispositivo"));
        m.addProperty("Sistema_Operativo__c", str(b, "sistema_operativo"));
        m.addProperty("Version__c", str(b, "version"));
        m.addProperty("Activo__c", bool(b, "activar"));
        if (!bool(b, "activar")) {
            return ok("Medipunto_Desactivado", null);
        }
        JsonObject data = m.getAsJsonObject("config").deepCopy();
        data.addProperty("idMedipunto", str(m, "Id"));
        data.addProperty("nombre", str(m, "Name"));
        data.addProperty("nombreMedipunto", str(m, "Name"));
        return ok("Medipunto_Activado", data);
    }

    // ---- E3 RecuperarPassword

    private JsonObject recuperarPassword(JsonObject b) {
        List<JsonObject> candidatos = porUsuario(b, false);
        if (candidatos.isEmpty()) {
            return error("RecuperarClave_UsuarioInexistente");
        }
        if (candidatos.size() > 1) {
            return respuesta("error", "RecuperacionExitosa_EscogerProveedor", proveedores(candidatos));
        }
        JsonObject p = candidatos.get(0);
        JsonObject local = db.medipuntoPorNombre(str(p, "Local__c"));
        String correo = !str(b, "email").isEmpty() ? str(b, "email") : str(p, "Correo_Electronico__c");

        if (local != null && !bool(b, "segunda_llamada")) {
            // A kiosk-registered user chooses who receives the new password.
            String farmacia = "Farmacia".equalsIgnoreCase(str(local, "Tipo__c")) ? "_Farmacia" : "";
            return correo.isEmpty()
                    ? resultadoClave("LocalReset_DecisionSinEmail" + farmacia, str(local, "Name"))
                    : resultadoClave("LocalReset_DecisionConEmail" + farmacia, ocultar(correo) + ";" + str(local, "Name"));
        }
        if (local != null && bool(b, "EmailLocal")) {
            nuevaClave(p, str(local, "Correo_Administrador__c"), local);
            return resultadoClave("RecuperacionExitosa_Local", str(local, "Name"));
        }
        if (correo.isEmpty()) {
            return error("RecuperarClave_SinCorreo");
        }
        nuevaClave(p, correo, local);
        return resultadoClave("RecuperacionExitosa", ocultar(correo));
    }

    private static JsonObject resultadoClave(String mensaje, String parametros) {
        JsonObject data = dato("Mensaje", mensaje);
        data.addProperty("Parametros", parametros);
        return ok(mensaje, data);
    }

    /** Sets a temporary password, flags it for change and queues the mail that carries it. */
    private void nuevaClave(JsonObject p, String para, JsonObject local) {
        JsonObject origen = local != null ? local : db.servicioDe(p);
        JsonObject ajustes = origen != null ? origen.getAsJsonObject("config") : null;
        boolean numerica = bool(ajustes, "PasswordNumerico");
        String alfabeto = numerica ? "0123456789" : "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder clave = new StringBuilder();
        for (int i = 0; i < (numerica ? 4 : 8); i++) {
            clave.append(alfabeto.charAt(azar.nextInt(alfabeto.length())));
        }
        p.addProperty("Password__c", Store.hash256(clave.toString()));
        p.addProperty("Cambiar_Password__c", true);
        JsonObject correo = dato("Para", para);
        correo.addProperty("Usuario", str(p, "Nombre_Usuario__c"));
        correo.addProperty("Clave_Temporal", clave.toString());
        correo.addProperty("Fecha", Store.ahora());
        db.lista("correos").add(correo);
    }

    private static String ocultar(String correo) {
        int arroba = correo.indexOf('@');
        return arroba <= 1 ? correo : correo.charAt(0) + "***" + correo.substring(arroba);
    }

    // ---- E5 InsertarPaciente

    private JsonObject insertarPaciente(JsonObject b) {
        JsonObject datos = b.has("elPaciente") && b.get("elPaciente").isJsonObject() ? b.getAsJsonObject("elPaciente") : new JsonObject();
        if (bool(b, "dependiente")) {
            return insertarDependiente(b, datos);
        }
        String usuario = str(datos, "Nombre_Usuario__c").trim();
        String dominio = str(b, "dominio");
        JsonObject servicio = db.servicioDeDominio(dominio);
        if (servicio == null) {
            return error("Registro_DominioInvalido");
        }
        if (usuario.isEmpty() || str(datos, "Nombre__c").isEmpty() || str(b, "password").isEmpty()) {
            return error("Registro_DatosIncompletos");
        }
        for (JsonObject otro : db.registros("pacientes")) {
            if (usuario.equalsIgnoreCase(str(otro, "Nombre_Usuario__c")) && dominio.equalsIgnoreCase(str(otro, "Dominio__c"))) {
                return error("Registro_UsuarioExistente");
            }
        }
        JsonObject p = nuevoPaciente(datos);
        p.addProperty("Nombre_Usuario__c", usuario);
        p.addProperty("Password__c", str(b, "password"));
        if (!str(b, "copia_password").isEmpty()) {
            p.addProperty("Copia_Password__c", str(b, "copia_password"));
        }
        p.addProperty("Dominio__c", dominio);
        p.addProperty("Plan__c", db.porId("planes", str(b, "idplan")) != null ? str(b, "idplan") : str(servicio, "Plan_Registro__c"));
        p.addProperty("Local__c", str(b, "local"));
        p.addProperty("RecordType__c", str(b, "recordtype").isEmpty() ? "Paciente_App" : str(b, "recordtype"));
        db.lista("pacientes").add(p);
        return ok("Registro_Exitoso", loginInfo(p, str(b, "local"), str(b, "recordtype")));
    }

    private JsonObject insertarDependiente(JsonObject b, JsonObject datos) {
        JsonObject titular = db.paciente(str(b, "idrepresentante"));
        if (titular == null) {
            return error("RegistroDependiente_RepresentanteInexistente");
        }
        if (str(datos, "Nombre__c").isEmpty()) {
            return error("Registro_DatosIncompletos");
        }
        if (db.servicioDeDominio(str(b, "dominio")) == null) {
            return error("Registro_DominioInvalido");
        }
        int maximo = (int) num(db.servicioDe(titular), "Max_Dependientes__c");
        int actuales = db.dependientes(titular).size();
        if (actuales >= maximo) {
            return error("RegistroDependiente_LimiteAlcanzado");
        }
        JsonObject p = nuevoPaciente(datos);
        p.addProperty("Dominio__c", str(b, "dominio"));
        p.addProperty("Plan__c", "");
        p.addProperty("Activo__c", true);
        p.addProperty("RecordType__c", "Dependiente");
        db.lista("pacientes").add(p);

        JsonObject relacion = new JsonObject();
        relacion.addProperty("Id", db.nuevoId("a02"));
        relacion.addProperty("Paciente__c", str(p, "Id"));
        relacion.addProperty("Paciente_To__c", str(titular, "Id"));
        relacion.addProperty("Dependencia__c", true);
        relacion.addProperty("TipoRelacion__c", str(b, "relacion"));
        relacion.addProperty("Tipo__c", "Familiar");
        relacion.addProperty("Permiso__c", true);
        relacion.addProperty("Nueva_Relacion__c", true);
        relacion.addProperty("User_Deleted__c", false);
        db.lista("relaciones").add(relacion);

        JsonObject data = dato("idPaciente", str(p, "Id"));
        data.addProperty("PermitirRegistrarOtroDependiente", actuales + 1 < maximo);
        return ok("RegistroDependiente_Exitoso", data);
    }

    private JsonObject nuevoPaciente(JsonObject datos) {
        JsonObject p = new JsonObject();
        p.addProperty("Id", db.nuevoId("a01"));
        String[] campos = {"Nombre__c", "Apellido__c", "Cedula__c", "Telefono__c", "Correo_Electronico__c",
                "Pais_Residencia__c", "Sexo__c", "Pais__c", "Idioma__c"};
        for (String campo : campos) {
            p.addProperty(campo, str(datos, campo));
        }
        p.addProperty("Name", str(datos, "Name").isEmpty() ? (str(datos, "Nombre__c") + " " + str(datos, "Apellido__c")).trim() : str(datos, "Name"));
        Date nacimiento = leerFecha(str(datos, "Fecha_de_Nacimiento__c"));
        p.add("Fecha_de_Nacimiento__c", nacimiento == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(soloFecha(nacimiento)));
        p.addProperty("Aseguradora__c", "");
        p.addProperty("Region__c", "");
        p.addProperty("Telefono_Habitacion__c", "");
        p.addProperty("Nombre_Usuario__c", "");
        p.addProperty("Password__c", "");
        p.addProperty("Activo__c", !datos.has("Activo__c") || bool(datos, "Activo__c"));
        p.addProperty("Cambiar_Password__c", false);
        p.addProperty("Terminos_Aceptados__c", "");
        p.addProperty("Creditos__c", 0);
        p.addProperty("ExternalID__c", "");
        p.addProperty("Local__c", "");
        p.addProperty("Ventana_Ilimitada__c", Store.ahora());
        return p;
    }

    // ---- E6 CambiarLogin

    private JsonObject cambiarLogin(JsonObject b) {
        JsonObject p = null;
        for (JsonObject candidato : db.registros("pacientes")) {
            if (!str(b, "user").isEmpty() && str(b, "user").equalsIgnoreCase(str(candidato, "Nombre_Usuario__c"))
                    && str(b, "password").equals(str(candidato, "Password__c"))
                    && (p == null || str(b, "dominio").equalsIgnoreCase(str(candidato, "Dominio__c")))) {
                p = candidato;
            }
        }
        if (p == null) {
            return error("CambioClave_ClaveActualIncorrecta");
        }
        String nueva = str(b, "nuevo_password");
        if (nueva.isEmpty()) {
            return error("CambioClave_ClaveInvalida");
        }
        if (nueva.equals(str(p, "Password__c"))) {
            return error("CambioClave_ClaveIgual");
        }
        String nuevoUsuario = str(b, "nuevo_username").trim();
        if (bool(b, "flag_username") && !nuevoUsuario.isEmpty()) {
            for (JsonObject otro : db.registros("pacientes")) {
                if (otro != p && nuevoUsuario.equalsIgnoreCase(str(otro, "Nombre_Usuario__c")) && str(otro, "Dominio__c").equals(str(p, "Dominio__c"))) {
                    return error("CambioClave_UsuarioExistente");
                }
            }
            p.addProperty("Nombre_Usuario__c", nuevoUsuario);
        }
        p.addProperty("Password__c", nueva);
        p.addProperty("Cambiar_Password__c", false);
        if (!str(b, "copia_password").isEmpty()) {
            p.addProperty("Copia_Password__c", str(b, "copia_password"));
        }
        if (!str(b, "device_token").isEmpty()) {
            p.addProperty("Device_Token__c", str(b, "device_token"));
        }
        return ok("CambioClave_Exitoso", loginInfo(p, str(b, "local"), str(b, "recordtype")));
    }

    // ---- E7 ModificaPaciente

    private JsonObject modificaPaciente(JsonObject b) {
        JsonObject p = db.paciente(str(b, "idpaciente"));
        if (p == null) {
            return error("Paciente_Inexistente");
        }
        String[][] campos = {{"nombre", "Nombre__c"}, {"apellido", "Apellido__c"}, {"cedula", "Cedula__c"},
                {"sexo", "Sexo__c"}, {"telefono", "Telefono__c"}, {"telefono_hab", "Telefono_Habitacion__c"},
                {"pais", "Pais__c"}, {"pais_residencia", "Pais_Residencia__c"}, {"direccion", "Direccion__c"},
                {"codigo_postal", "Codigo_Postal__c"}, {"ciudad", "Ciudad__c"}, {"email", "Correo_Electronico__c"},
                {"email_secundario", "Correo_Secundario__c"}, {"comuna", "Comuna__c"}, {"region", "Region__c"},
                {"aseguradora", "Aseguradora__c"}};
        for (String[] campo : campos) {
            if (!str(b, campo[0]).trim().isEmpty()) {
                p.addProperty(campo[1], str(b, campo[0]).trim());
            }
        }
        Date nacimiento = leerFecha(str(b, "fecha_nacimiento"));
        if (nacimiento != null) {
            p.addProperty("Fecha_de_Nacimiento__c", soloFecha(nacimiento));
        }
        if (bool(b, "delete_email_secundario")) {
            p.addProperty("Correo_Secundario__c", "");
        }
        p.addProperty("Name", (str(p, "Nombre__c") + " " + str(p, "Apellido__c")).trim());
        return ok("DatosPaciente_Actualizados", null);
    }

    // ---- E9 ProcesarTerminos

    private JsonObject procesarTerminos(JsonObject b) {
        JsonObject p = db.paciente(str(b, "idPaciente"));
        if (p == null) {
            return error("Paciente_Inexistente");
        }
        JsonObject terminos = db.porId("terminos", str(b, "idTerminos"));
        if (terminos == null) {
            return error("Terminos_Inexistentes");
        }
        boolean aceptados = bool(b, "aceptados");
        p.addProperty("Terminos_Aceptados__c", aceptados ? str(terminos, "Id") : "");
        p.addProperty("Fecha_Terminos__c", Store.ahora());
        return ok(aceptados ? "Terminos_Aceptados" : "Terminos_Rechazados", null);
    }

    // ---- E4 MarcarNotificacionLeida

    private JsonObject marcarNotificacionLeida(JsonObject b) {
        JsonObject n = db.porId("notificaciones", str(b, "idnotificacion"));
        if (n == null || !mismoId(str(n, "Paciente__c"), str(b, "idpaciente"))) {
            return error("Notificacion_Inexistente");
        }
        n.addProperty("Leida__c", true);
        n.addProperty("Fecha_Lectura__c", Store.ahora());
        return ok("Notificacion_Leida", null);
    }

    // ---- E22 CambioPais

    private JsonObject cambioPais(JsonObject b) {
        JsonObject p = db.paciente(str(b, "idpaciente"));
        if (p == null || str(b, "pais_ubicacion").isEmpty()) {
            return error("Paciente_Inexistente");
        }
        p.addProperty("Pais_Ubicacion__c", str(b, "pais_ubicacion"));
        p.addProperty("Fecha_Ubicacion__c", Store.ahora());
        return ok("CambioPais_Registrado", null);
    }

    // ---- E12 / E13 ValidacionesCita

    private JsonObject validarCita(JsonObject b, String codigo) {
        JsonObject usuario = db.paciente(str(b, "idpaciente_user"));
        JsonObject cita = db.paciente(str(b, "idpaciente_cita"));
        if (usuario == null || cita == null) {
            return error("Paciente_Inexistente");
        }
        if (usuario != cita && db.titular(cita) != usuario) {
            return error("ValidacionCita_PacienteNoRelacionado");
        }
        JsonObject servicio = db.servicioDe(usuario);
        if (servicio == null || !mismoId(str(servicio, "Id"), str(b, "idservicio"))) {
            return error("ValidacionCita_ServicioInvalido");
        }
        JsonObject plan = db.planDe(usuario);
        boolean cobra = bool(plan, "Cobra_Consulta__c");
        double precio = num(plan, "Precio_Consulta__c");

        JsonObject v = new JsonObject();
        v.addProperty("Mensaje", "");
        v.addProperty("Parametros", "");
        v.addProperty("Producto", "Consulta " + str(servicio, "Name"));
        v.addProperty("Cobrar", false);
        v.addProperty("IrACita", false);
        v.addProperty("Tasa", 1.0);
        v.addProperty("Moneda", str(plan, "Moneda__c"));
        v.addProperty("MonedaOriginal", str(plan, "Moneda__c"));
        v.addProperty("MontoOriginal", precio);
        v.addProperty("Monto", String.format(Locale.US, "%.2f", 0.0));
        v.addProperty("MensajeIntermedio", "");
        v.addProperty("ParamsIntermedio", "");
        v.addProperty("CompletarDatosCita", faltanDatos(cita, servicio));

        if (codigo != null) {
            JsonObject promo = db.porCampo("codigos", "Codigo__c", codigo);
            if (promo == null || !bool(promo, "Activo__c")
                    || !str(promo, "Dominio__c").equalsIgnoreCase(str(usuario, "Dominio__c"))) {
                return error("CodProm_Invalido");
            }
            if (num(promo, "Usos_Restantes__c") < 1) {
                return error("CodProm_Agotado");
            }
            if (!cobra) {
                return error("CodProm_NoAplica");
            }
            promo.addProperty("Usos_Restantes__c", (int) num(promo, "Usos_Restantes__c") - 1);
            String tipo = str(promo, "Tipo__c");
            if ("Descuento".equals(tipo)) {
                precio = precio * (100 - num(promo, "Porcentaje__c")) / 100;
                v.addProperty("MensajeIntermedio", "CodPromAplicado_Descuento");
                v.addProperty("ParamsIntermedio", String.valueOf((int) num(promo, "Porcentaje__c")));
            } else {
                int citas = "Credito".equals(tipo) ? (int) num(promo, "Citas__c") : 1;
                usuario.addProperty("Creditos__c", (int) num(usuario, "Creditos__c") + citas);
                v.addProperty("MensajeIntermedio", "Credito".equals(tipo) ? "CodPromAplicado_Credito_Citas" : "CodPromAplicado_Gratis");
                v.addProperty("ParamsIntermedio", String.format(Locale.US, "%.2f,%d", num(promo, "Saldo__c"), citas));
            }
        }

        Date vence = leerFecha(str(plan, "Vence__c"));
        int creditos = (int) num(usuario, "Creditos__c");
        if (vence != null && vence.before(new Date())) {
            v.addProperty("Mensaje", "ValidacionCita_PlanVencido");
            v.addProperty("Parametros", str(plan, "Vence__c"));
        } else if (!cobra) {
            v.addProperty("IrACita", true);
        } else if (creditos > 0) {
            v.addProperty("IrACita", true);
            v.addProperty("Mensaje", "ValidacionCita_UsaCredito");
            v.addProperty("Parametros", String.valueOf(creditos));
        } else {
            String monto = String.format(Locale.US, "%.2f", precio);
            v.addProperty("Cobrar", true);
            v.addProperty("Monto", monto);
            v.addProperty("Mensaje", "ValidacionCita_CostoConsulta");
            v.addProperty("Parametros", monto + ";" + str(plan, "Moneda__c"));
        }
        return ok("ValidacionCita_Exitosa", v);
    }

    /** Birth date and phone are always needed for a consult; the national id when the service asks for it. */
    private static boolean faltanDatos(JsonObject p, JsonObject servicio) {
        boolean pideCedula = bool(servicio.getAsJsonObject("config"), "PedirCedula");
        return str(p, "Fecha_de_Nacimiento__c").isEmpty() || str(p, "Telefono__c").isEmpty()
                || (pideCedula && str(p, "Cedula__c").isEmpty());
    }

    // ---- E15 IngresarCola / E14 SacarDeCola

    private JsonObject ingresarCola(JsonObject b) {
        JsonObject p = db.paciente(str(b, "idpaciente"));
        if (p == null) {
            return error("Paciente_Inexistente");
        }
        JsonObject titular = db.titular(p);
        JsonObject servicio = db.servicioDe(titular);
        JsonObject plan = db.planDe(titular);
        String idCita = str(b, "idcita_agendada");
        if (!idCita.isEmpty()) {
            JsonObject cita = null;
            for (JsonObject c : db.registros("citas")) {
                if (idCita.equals(str(c, "Identificador_Cita__c")) || mismoId(idCita, str(c, "Id"))) {
                    cita = c;
                }
            }
            if (cita == null || !bool(cita, "Pagada__c") || !"Confirmada".equals(str(cita, "Status__c"))
                    || db.titular(db.paciente(str(cita, "Paciente__c"))) != titular) {
                return error("Cola_CitaNoValida");
            }
            cita.addProperty("Status__c", "Usada");
            cita.addProperty("Usada__c", true);
            cita.addProperty("Fecha_Usada__c", Store.ahora());
        } else if (bool(plan, "Cobra_Consulta__c")) {
            if (num(titular, "Creditos__c") >= 1) {
                titular.addProperty("Creditos__c", (int) num(titular, "Creditos__c") - 1);
            } else {
                JsonObject pago = null;
                for (JsonObject candidato : db.registros("pagos")) {
                    if (pago == null && mismoId(str(candidato, "Paciente__c"), str(titular, "Id")) && pagoCompletado(candidato)
                            && !bool(candidato, "Usado__c") && str(candidato, "Cita_Programada__c").isEmpty()) {
                        pago = candidato;
                    }
                }
                if (pago == null) {
                    return error("Cola_PagoPendiente");
                }
                pago.addProperty("Usado__c", true);
            }
        }
        retirarDeCola(str(p, "Id"), false);

        int delante = 0;
        for (JsonObject fila : db.registros("cola")) {
            if (mismoId(str(fila, "Servicio__c"), str(servicio, "Id"))) {
                delante++;
            }
        }
        int minutos = delante * (int) num(servicio, "Minutos_Por_Consulta__c");
        JsonObject fila = new JsonObject();
        fila.addProperty("Id", db.nuevoId("a0B"));
        fila.addProperty("Paciente__c", str(p, "Id"));
        fila.addProperty("Servicio__c", str(servicio, "Id"));
        fila.addProperty("SessionId__c", "1_MX4" + aleatorio(24));
        fila.addProperty("Token__c", "T1==" + aleatorio(48));
        fila.addProperty("Minutos__c", minutos);
        fila.addProperty("Ingreso__c", Store.ahora());
        fila.add("Solicitud__c", b.deepCopy());
        db.lista("cola").add(fila);
        db.lista("filasEmitidas").add(str(fila, "Id"));

        JsonObject data = new JsonObject();
        data.addProperty("SessionId", str(fila, "SessionId__c"));
        data.addProperty("Token", str(fila, "Token__c"));
        data.addProperty("idFilaPacientes", str(fila, "Id"));
        data.addProperty("Minutos", String.valueOf(minutos));
        data.addProperty("TiempoEspera", minutos > 0 ? "TiempoEspera_Minutos" : "TiempoEspera_Inmediato");
        data.addProperty("AbrirSeguimiento", minutos > num(servicio, "Umbral_Seguimiento__c"));
        return ok("Cola_Ingreso", data);
    }

    private JsonObject sacarDeCola(JsonObject b) {
        if (!retirarDeCola(str(b, "idpaciente"), bool(b, "abandono_inmediato"))) {
            return error("Cola_PacienteNoEnCola");
        }
        return ok("Cola_Salida", null);
    }

    private boolean retirarDeCola(String idPaciente, boolean abandono) {
        boolean retirado = false;
        for (Iterator<JsonElement> it = db.lista("cola").iterator(); it.hasNext(); ) {
            JsonObject fila = it.next().getAsJsonObject();
            if (mismoId(str(fila, "Paciente__c"), idPaciente)) {
                it.remove();
                fila.addProperty("Salida__c", Store.ahora());
                fila.addProperty("Abandono_Inmediato__c", abandono);
                db.lista("colaHistorial").add(fila);
                retirado = true;
            }
        }
        return retirado;
    }

    private String aleatorio(int largo) {
        String alfabeto = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < largo; i++) {
            s.append(alfabeto.charAt(azar.nextInt(alfabeto.length())));
        }
        return s.toString();
    }

    // ---- E10 / E11 pagos

    private static boolean pagoCompletado(JsonObject pago) {
        String estado = str(pago, "Estado__c");
        return "completed".equalsIgnoreCase(estado) || "0".equals(estado);
    }

    private JsonObject insertaPago(JsonObject b) {
        JsonObject p = db.paciente(str(b, "idpaciente"));
        if (p == null) {
            return error("Paciente_Inexistente");
        }
        if (num(b, "monto") <= 0) {
            return error("Pago_MontoInvalido");
        }
        String idCita = str(b, "idcitaprogramada");
        JsonObject cita = idCita.isEmpty() ? null : db.porId("citas", idCita);
        if (!idCita.isEmpty() && cita == null) {
            return error("Pago_CitaInexistente");
        }
        JsonObject pago = new JsonObject();
        pago.addProperty("Id", db.nuevoId("a0A"));
        pago.addProperty("Paciente__c", str(p, "Id"));
        pago.addProperty("Estado__c", str(b, "status_pago"));
        pago.addProperty("Monto__c", str(b, "monto"));
        pago.addProperty("Moneda__c", str(b, "moneda"));
        pago.addProperty("Segunda_Moneda__c", str(b, "segunda_moneda"));
        pago.addProperty("Tasa__c", num(b, "tasa_cambio"));
        pago.addProperty("Producto__c", str(b, "producto"));
        pago.addProperty("Metodo_Pago__c", str(b, "idmetodopago"));
        pago.addProperty("Cita_Programada__c", cita == null ? "" : str(cita, "Id"));
        pago.addProperty("Dominio__c", str(b, "dominio"));
        pago.addProperty("Especialidad__c", str(b, "especialidad"));
        pago.addProperty("Usado__c", false);
        pago.addProperty("Fecha__c", Store.ahora());
        db.lista("pagos").add(pago);
        return ok("Pago_Registrado", dato("idPago", str(pago, "Id")));
    }

    private JsonObject actualizaPago(JsonObject b) {
        JsonObject pago = db.porId("pagos", str(b, "idpago"));
        if (pago == null) {
            return error("Pago_Inexistente");
        }
        pago.addProperty("Estado__c", str(b, "status_pago"));
        pago.addProperty("Transaccion__c", str(b, "tranid"));
        pago.addProperty("Razon__c", str(b, "razon"));
        if (!str(b, "monto").isEmpty()) {
            pago.addProperty("Monto__c", str(b, "monto"));
        }
        if (!str(b, "moneda").isEmpty()) {
            pago.addProperty("Moneda__c", str(b, "moneda"));
        }
        pago.addProperty("Actualizado__c", Store.ahora());
        JsonObject cita = db.porId("citas", str(pago, "Cita_Programada__c"));
        if (cita != null && pagoCompletado(pago)) {
            confirmar(cita);
        }
        return ok("Pago_Actualizado", null);
    }

    // ---- E16 / E17 citas programadas

    private void confirmar(JsonObject cita) {
        cita.addProperty("Pagada__c", true);
        cita.addProperty("Status__c", "Confirmada");
        JsonObject servicio = db.porId("servicios", str(cita, "Servicio__c"));
        JsonArray medicos = servicio != null && servicio.has("Medicos") ? servicio.getAsJsonArray("Medicos") : new JsonArray();
        if (str(cita, "Doctor_Contact__c").isEmpty() && medicos.size() > 0) {
            // Doctors take confirmed appointments in turn.
            cita.addProperty("Doctor_Contact__c", medicos.get(db.registros("citas").size() % medicos.size()).getAsString());
        }
    }

    /** Builds a Cita_Agendada__c from the app's fields; null when the patient or date is not valid. */
    private JsonObject nuevaCita(JsonObject campos) {
        JsonObject p = db.paciente(str(campos, "Paciente__c"));
        Date fecha = leerFecha(str(campos, "Fecha_Deseada__c"));
        if (p == null || fecha == null) {
            return null;
        }
        JsonObject cita = campos.deepCopy();
        cita.addProperty("Id", db.nuevoId("a06"));
        cita.addProperty("Identificador_Cita__c", String.format("CITA-%06d", db.siguienteNumero()));
        cita.addProperty("Paciente__c", str(p, "Id"));
        cita.addProperty("Fecha_y_Hora__c", Store.fechaHora(fecha));
        cita.addProperty("Usada__c", false);
        cita.addProperty("Doctor_Contact__c", "");
        cita.addProperty("Creada__c", Store.ahora());
        return cita;
    }

    private JsonObject validarCitaProgramada(JsonObject b) {
        JsonObject campos = b.has("nCitaA") && b.get("nCitaA").isJsonObject() ? b.getAsJsonObject("nCitaA") : new JsonObject();
        JsonObject p = db.paciente(str(campos, "Paciente__c").isEmpty() ? str(b, "idpaciente_cita") : str(campos, "Paciente__c"));
        if (p == null) {
            return error("Paciente_Inexistente");
        }
        campos.addProperty("Paciente__c", str(p, "Id"));
        JsonObject servicio = db.servicioDe(db.titular(p));
        if (servicio == null || !mismoId(str(servicio, "Id"), str(b, "idservicio"))) {
            return error("ValidacionCita_ServicioInvalido");
        }
        Date fecha = leerFecha(str(campos, "Fecha_Deseada__c"));
        if (fecha == null || fecha.before(new Date())) {
            return error("CitaProgramada_FechaInvalida");
        }
        JsonObject plan = db.planDe(p);
        double precio = num(plan, "Precio_Citas_Adicionales__c");
        boolean cobrar = precio > 0;
        JsonObject cita = nuevaCita(campos);
        cita.addProperty("Servicio__c", str(servicio, "Id"));
        cita.addProperty("Precio_Cita__c", precio);
        cita.addProperty("Moneda__c", str(plan, "Moneda__c"));
        cita.addProperty("Pagada__c", false);
        cita.addProperty("Status__c", "Esperando confirmación");
        if (!cobrar) {
            confirmar(cita);
        }
        db.lista("citas").add(cita);

        JsonObject r = new JsonObject();
        r.addProperty("Cobrar", cobrar);
        r.addProperty("Moneda", str(plan, "Moneda__c"));
        r.addProperty("MonedaOriginal", str(plan, "Moneda__c"));
        r.addProperty("MontoOriginal", precio);
        r.addProperty("Tasa", 1.0);
        r.addProperty("Monto", precio);
        r.addProperty("Parametros", "");
        r.addProperty("Producto", "Cita programada " + str(servicio, "Name"));
        r.addProperty("Mensaje", cobrar ? "CitaProgramada_PendientePago" : "CitaProgramada_Registrada");
        r.addProperty("IdCitaProgramada", str(cita, "Id"));
        return ok(cobrar ? "CitaProgramada_PendientePago" : "CitaProgramada_Registrada", r);
    }

    private JsonObject insertarCitaProgramada(JsonObject b) {
        JsonObject cita = nuevaCita(b);
        JsonObject r = new JsonObject();
        JsonArray errores = new JsonArray();
        if (cita == null) {
            JsonObject e = dato("statusCode", "INVALID_CROSS_REFERENCE_KEY");
            e.addProperty("message", "Paciente__c o Fecha_Deseada__c no válidos");
            errores.add(e);
            r.addProperty("success", false);
            r.addProperty("id", "");
        } else {
            db.lista("citas").add(cita);
            r.addProperty("success", true);
            r.addProperty("id", str(cita, "Id"));
        }
        r.add("errors", errores);
        return r;
    }

    // ---- E18 - E21 registros varios

    private JsonObject guardar(String lista, String prefijo, JsonObject b, String mensaje, String campoId) {
        JsonObject registro = b.deepCopy();
        registro.addProperty("Id", db.nuevoId(prefijo));
        registro.addProperty("Fecha__c", Store.ahora());
        db.lista(lista).add(registro);
        return ok(mensaje, dato(campoId, str(registro, "Id")));
    }

    private JsonObject logVideo(JsonObject b) {
        for (JsonElement id : db.lista("filasEmitidas")) {
            if (mismoId(id.getAsString(), str(b, "idfilapacientes"))) {
                return guardar("logsVideo", "a0D", b, "Log_Registrado", "idLog");
            }
        }
        return error("LogVideo_FilaInexistente");
    }

    private JsonObject solicitaSeguimiento(JsonObject b) {
        if (db.paciente(str(b, "idpaciente")) == null) {
            return error("Paciente_Inexistente");
        }
        return guardar("seguimientos", "a0E", b, "Seguimiento_Registrado", "idSeguimiento");
    }

    private JsonObject guardaRespuestaEncuesta(JsonObject b) {
        if (db.paciente(str(b, "idpaciente")) == null) {
            return error("Paciente_Inexistente");
        }
        for (JsonObject encuesta : db.registros("encuestas")) {
            for (JsonElement pregunta : encuesta.getAsJsonArray("Preguntas")) {
                if (mismoId(str(pregunta.getAsJsonObject(), "IDPregunta"), str(b, "idpregunta"))) {
                    return guardar("respuestasEncuesta", "a0F", b, "Encuesta_RespuestaGuardada", "idRespuesta");
                }
            }
        }
        return error("Encuesta_PreguntaInexistente");
    }
}
