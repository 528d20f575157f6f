/*
 * Builds the JSON request bodies that the service layer sends, and returns each one as a string.
 * Each static method either copies fields from a request container or plain arguments into a new
 * JSONObject under fixed key names, or hands the container to Gson. The builders share no state
 * and create their own objects on every call, so they can be called in any order. Many of them add
 * a "Browser" entry from browserJsonStructure, which combines OS info, the installed app's version
 * name and code, and a device name built by getDeviceName and capitalize. A caught JSONException
 * is only logged, so a builder still returns whatever keys it added before the failure.
 */
package com.galviren.library.service.source;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.CambioPaisRequest;
import com.galviren.library.domain.InsertLogRequest;
import com.galviren.library.domain.InsertPaymentRequest;
import com.galviren.library.domain.InsertQueueRequest;
import com.galviren.library.domain.UpdatePaymentRequest;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.Configuration;
import com.galviren.library.service.classes.ActivateMedipuntoStructure;
import com.galviren.library.service.classes.ChangePassword;
import com.galviren.library.service.classes.InsertPatient;
import com.galviren.library.service.classes.LoginStructure;
import com.galviren.library.service.classes.LoginStructureWithProvider;
import com.galviren.library.service.classes.ProcessTerms;
import com.galviren.library.service.classes.ProgramarCita;
import com.galviren.library.service.classes.ResetPassword;
import com.galviren.library.service.classes.ResetPasswordWithProvider;
import com.galviren.library.service.classes.ValidarCitaProgramada;
import com.galviren.library.service.classes.ValidateQuoteRequest;
import com.galviren.library.utilities.OSUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With org.json's JSONObject.put, a null value removes the key instead of storing JSON null. So in
 * every JSONObject builder below, a getter or argument that returns null leaves that key out of
 * the body. The Gson-based builders also leave out null fields, because the Gson created here uses
 * default settings.
 */
public class DataJsonStructure {

    /**
     * activar is written as returned by isActivar, and the other five values are copied as the
     * container returns them. Unlike the login and password builders, this body has no Browser
     * descriptor and no cookies, ip or url context.
     */
    public static String activateMedipuntoJsonStructure(ActivateMedipuntoStructure dataContainer) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("dominio", dataContainer.getDominio());
            dataStructure.put("id_dispositivo", dataContainer.getIdDispositivo());
            dataStructure.put("activar", dataContainer.isActivar());
            dataStructure.put("modelo_dispositivo", dataContainer.getModeloDispositivo());
            dataStructure.put("sistema_operativo", dataContainer.getSistemaOperativo());
            dataStructure.put("version", dataContainer.getVersion());
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.activateMedipuntoJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Sends user and password next to the client context. cookies and movil go through new
     * Boolean, so they are written as JSON booleans. If the package lookup fails inside
     * getAppVersion or getAppCode, the resulting RuntimeException escapes this method, because the
     * catch below handles only JSONException.
     */
    public static String loginJsonStructure(LoginStructure dataContainer) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("user", dataContainer.getUser());
            dataStructure.put("password", dataContainer.getPassword());
            dataStructure.put("dominio", dataContainer.getDominio());
            dataStructure.put("user_agent", dataContainer.getUserAgent());
            // The Browser text is computed again on every call, which means two package-manager
            // lookups per body.
            dataStructure.put("Browser", browserJsonStructure());
            dataStructure.put("cookies", new Boolean(dataContainer.getCookies()));
            dataStructure.put("ip", dataContainer.getIp());
            dataStructure.put("url", dataContainer.getUrl());
            dataStructure.put("local", dataContainer.getLocal());
            dataStructure.put("recordtype", dataContainer.getRecordType());
            dataStructure.put("movil", new Boolean(dataContainer.getMovil()));
            dataStructure.put("device_token", dataContainer.getDeviceToken());
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.loginJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Writes the same keys as loginJsonStructure plus proveedor_especificado, which is always
     * true. Keeping the two bodies alike means changing the shared login keys in both methods.
     */
    public static String loginJsonStructureWithProvider(LoginStructureWithProvider dataContainer) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("user", dataContainer.getUser());
            dataStructure.put("password", dataContainer.getPassword());
            dataStructure.put("dominio", dataContainer.getDominio());
            dataStructure.put("user_agent", dataContainer.getUserAgent());
            dataStructure.put("Browser", browserJsonStructure());
            dataStructure.put("cookies", new Boolean(dataContainer.getCookies()));
            dataStructure.put("ip", dataContainer.getIp());
            dataStructure.put("url", dataContainer.getUrl());
            dataStructure.put("local", dataContainer.getLocal());
            dataStructure.put("recordtype", dataContainer.getRecordType());
            dataStructure.put("movil", new Boolean(dataContainer.getMovil()));
            dataStructure.put("device_token", dataContainer.getDeviceToken());
            dataStructure.put("proveedor_especificado", true);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.loginJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Sends no password. Besides the shared client context it carries the e-mail, the EmailLocal
     * flag and segunda_llamada, with both flags written as JSON booleans through new Boolean.
     * Unlike the login builders it has no device_token.
     */
    public static String resetPasswordJsonStructure(ResetPassword dataContainer) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("user", dataContainer.getUser());
            dataStructure.put("dominio", dataContainer.getDominio());
            dataStructure.put("user_agent", dataContainer.getUserAgent());
            dataStructure.put("Browser", browserJsonStructure());
            dataStructure.put("cookies", new Boolean(dataContainer.isCookies()));
            dataStructure.put("ip", dataContainer.getIp());
            dataStructure.put("url", dataContainer.getUrl());
            dataStructure.put("local", dataContainer.getLocal());
            dataStructure.put("recordtype", dataContainer.getRecordType());
            dataStructure.put("movil", new Boolean(dataContainer.isMovil()));
            dataStructure.put("email", dataContainer.getEmail());
            dataStructure.put("EmailLocal", new Boolean(dataContainer.isEmailLocal()));
            dataStructure.put("segunda_llamada", new Boolean(dataContainer.isSegunda_llamada()));
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.resetPasswordJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Writes the same keys as resetPasswordJsonStructure plus proveedor_especificado, which is
     * always true.
     */
    public static String resetPasswordJsonStructureWithProvider(ResetPasswordWithProvider dataContainer) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("user", dataContainer.getUser());
            dataStructure.put("dominio", dataContainer.getDominio());
            dataStructure.put("user_agent", dataContainer.getUserAgent());
            dataStructure.put("Browser", browserJsonStructure());
            dataStructure.put("cookies", new Boolean(dataContainer.isCookies()));
            dataStructure.put("ip", dataContainer.getIp());
            dataStructure.put("url", dataContainer.getUrl());
            dataStructure.put("local", dataContainer.getLocal());
            dataStructure.put("recordtype", dataContainer.getRecordType());
            dataStructure.put("movil", new Boolean(dataContainer.isMovil()));
            dataStructure.put("proveedor_especificado", true);
            dataStructure.put("email", dataContainer.getEmail());
            dataStructure.put("EmailLocal", new Boolean(dataContainer.isEmailLocal()));
            dataStructure.put("segunda_llamada", new Boolean(dataContainer.isSegunda_llamada()));
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.resetPasswordJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * The parameters come in the order (idnotificacion, idpaciente), but the keys are written
     * patient first. Callers must pass the notification id as the first argument, or the two ids
     * end up swapped in the body.
     */
    public static String notificacionLeidaJsonStructure(String idnotificacion, String idpaciente) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("idpaciente", idpaciente);
            dataStructure.put("idnotificacion", idnotificacion);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.notificacionLeidaJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * These keys are capitalized (ExternalID, IDServicio, IDMetodoPago, Moneda), unlike the
     * lowercase keys of the other builders. The exact casing is part of the request, so changing a
     * key name changes the body the endpoint receives.
     */
    public static String cycleLogicJsonStructure(String externalId, String idServicio, String idMetodoPago, String moneda) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("ExternalID", externalId);
            dataStructure.put("IDServicio", idServicio);
            dataStructure.put("IDMetodoPago", idMetodoPago);
            dataStructure.put("Moneda", moneda);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.cycleLogicJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Sends both the current password and nuevo_password, together with nuevo_username and
     * flag_username, on top of the same client context that the login body uses.
     */
    public static String changePasswordJsonStructure(ChangePassword dataContainer) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("user", dataContainer.getUser());
            dataStructure.put("dominio", dataContainer.getDominio());
            dataStructure.put("user_agent", dataContainer.getUserAgent());
            dataStructure.put("Browser", browserJsonStructure());
            dataStructure.put("cookies", new Boolean(dataContainer.isCookies()));
            dataStructure.put("ip", dataContainer.getIp());
            dataStructure.put("url", dataContainer.getUrl());
            dataStructure.put("local", dataContainer.getLocal());
            dataStructure.put("recordtype", dataContainer.getRecordType());
            dataStructure.put("movil", new Boolean(dataContainer.isMovil()));
            dataStructure.put("device_token", dataContainer.getDeviceToken());
            dataStructure.put("password", dataContainer.getPassword());
            dataStructure.put("nuevo_password", dataContainer.getNewPassword());
            dataStructure.put("nuevo_username", dataContainer.getNewUsername());
            dataStructure.put("flag_username", dataContainer.getFlagUserName());

            // getCopiaPassword must return a non-null string, because isEmpty is called on it
            // directly and a NullPointerException would not be caught by the JSONException
            // handler. copia_password is included only when that string has at least one
            // character.
            if (!dataContainer.getCopiaPassword().isEmpty() && !dataContainer.getCopiaPassword().equals(""))
                dataStructure.put("copia_password", dataContainer.getCopiaPassword());

        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.changePasswordJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * loginEspecial is unboxed, so a null Boolean throws before anything is built. The result is
     * the outer object with the patient fields nested under elPaciente.
     */
    public static String insertPatientJsonStructure(InsertPatient dataContainer, Boolean loginEspecial) {
        // dataStructurePatient is the request envelope, and dataStructureDetail holds the record
        // fields under __c-suffixed names.
        JSONObject dataStructurePatient = new JSONObject();
        JSONObject dataStructureDetail = new JSONObject();

        try {
            // dominio goes on the envelope even though it is written among the detail puts.
            dataStructurePatient.put("dominio", dataContainer.getDominio());
            dataStructureDetail.put("Nombre__c", dataContainer.getPatient().Nombre);
            dataStructureDetail.put("Apellido__c", dataContainer.getPatient().Apellido);
            dataStructureDetail.put("Cedula__c", dataContainer.getPatient().Cedula);
            dataStructureDetail.put("Telefono__c", dataContainer.getPatient().Telefono);
            // With loginEspecial, the e-mail field takes CorreoOpcional, while the user name stays
            // Correo_Electronico in both branches.
            if(loginEspecial){
                dataStructureDetail.put("Correo_Electronico__c", dataContainer.getPatient().CorreoOpcional);
                dataStructureDetail.put("Nombre_Usuario__c", dataContainer.getPatient().Correo_Electronico);
            }else{
                dataStructureDetail.put("Correo_Electronico__c", dataContainer.getPatient().Correo_Electronico);
                dataStructureDetail.put("Nombre_Usuario__c", dataContainer.getPatient().Correo_Electronico);
            }
            // Pais_Residencia fills both Pais_Residencia__c here and Pais__c below, so the record
            // always carries the same value in both. Name takes Nombre_Completo, which is separate
            // from Nombre and Apellido.
            dataStructureDetail.put("Pais_Residencia__c", dataContainer.getPatient().Pais_Residencia);
            dataStructureDetail.put("Name", dataContainer.getPatient().Nombre_Completo);
            dataStructureDetail.put("Sexo__c", dataContainer.getPatient().Sexo);
            dataStructureDetail.put("Pais__c", dataContainer.getPatient().Pais_Residencia);
            // Clave is sent twice: as Password__c inside the record and as password on the
            // envelope, next to copia_password taken from CopiaPassword.
            dataStructureDetail.put("Password__c", dataContainer.getPatient().Clave);
            dataStructureDetail.put("Activo__c", dataContainer.getPatient().Activo);
            dataStructureDetail.put("Idioma__c", dataContainer.getPatient().Idioma);

            dataStructurePatient.put("user_agent", dataContainer.getUserAgent());
            dataStructurePatient.put("Browser", browserJsonStructure());
            dataStructurePatient.put("cookies", new Boolean(dataContainer.isCookies()));
            dataStructurePatient.put("ip", dataContainer.getIp());
            dataStructurePatient.put("url", dataContainer.getUrl());
            dataStructurePatient.put("movil", new Boolean(dataContainer.isMovil()));
            dataStructurePatient.put("idplan", dataContainer.getIdPlan());
            dataStructurePatient.put("local", dataContainer.getLocal());
            dataStructurePatient.put("recordtype", dataContainer.getRecordType());
            // codigo_prereg, and idInvitacion further down, are always sent as empty strings, so
            // both keys are present with no value supplied by the caller.
            dataStructurePatient.put("codigo_prereg", "");
            dataStructurePatient.put("password", dataContainer.getPatient().Clave);
            dataStructurePatient.put("copia_password", dataContainer.getPatient().CopiaPassword);
            dataStructurePatient.put("dependiente", dataContainer.getDependiente());

            // Only dependents get idrepresentante, relacion and Fecha_de_Nacimiento__c. A
            // non-dependent record carries no birth date at all.
            if (dataContainer.getDependiente()) {
                dataStructurePatient.put("idrepresentante", dataContainer.getIdRepresentante());
                dataStructurePatient.put("relacion", dataContainer.getRelacion());

                // Fecha_de_Nacimiento must be non-null here, because format is called on it
                // directly. The pattern uses the device's default time zone and gives no zone
                // offset. For example, a Date at local midnight produces text ending in T00:00:00.
                dataStructureDetail.put("Fecha_de_Nacimiento__c", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(dataContainer.getPatient().Fecha_de_Nacimiento));
                dataStructureDetail.put("Telefono__c", dataContainer.getPatient().Telefono);
            }

            dataStructurePatient.put("idInvitacion", "");
            // Both flags are fixed to true for every patient inserted through this builder,
            // whatever the container holds.
            dataStructurePatient.put("evitar_validaciones_dependientes", true);
            dataStructurePatient.put("registro_libre_sinplan", true);
            // The nested object is stored by reference. Anything added to dataStructureDetail
            // before the final toString is included.
            dataStructurePatient.put("elPaciente", dataStructureDetail);

        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.insertPatientJsonStructure", exception);
        }

        return dataStructurePatient.toString();
    }

    /**
     * Takes every field as a separate positional parameter. Several neighbouring String parameters
     * (telefono and telefono_hab, pais and pais_residencia, email and email_secundario) can be
     * swapped by a caller without a compile error.
     */
    public static String updatePatientJsonStructure(String idpaciente, String nombre, String apellido, String cedula,
                                             Date fecha_nacimiento, String sexo, String telefono, String telefono_hab,
                                             String pais, String pais_residencia, String direccion, String codigo_postal,
                                             String ciudad, String email, String email_secundario,
                                             String comuna, String region, Boolean flag_dependiente,
                                             Boolean delete_email_secundario, String aseguradora) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("idpaciente", idpaciente);
            dataStructure.put("nombre", nombre);
            dataStructure.put("apellido", apellido);
            dataStructure.put("cedula", cedula);
            // Unlike insertPatientJsonStructure, this uses the day-first pattern dd/MM/yyyy in the
            // default time zone. For example, day 5 of month 3 gives text starting with 05/03/. A
            // null fecha_nacimiento throws from format, which the JSONException catch does not
            // handle.
            dataStructure.put("fecha_nacimiento", new SimpleDateFormat("dd/MM/yyyy").format(fecha_nacimiento));
            dataStructure.put("sexo", sexo);
            dataStructure.put("telefono", telefono);
            dataStructure.put("telefono_hab", telefono_hab);
            dataStructure.put("pais", pais);
            dataStructure.put("pais_residencia", pais_residencia);
            dataStructure.put("direccion", direccion);
            dataStructure.put("codigo_postal", codigo_postal);
            dataStructure.put("ciudad", ciudad);
            dataStructure.put("email", email);
            dataStructure.put("email_secundario", email_secundario);
            dataStructure.put("comuna", comuna);
            dataStructure.put("region", region);
            dataStructure.put("flag_dependiente", flag_dependiente);
            dataStructure.put("delete_email_secundario", delete_email_secundario);
            dataStructure.put("aseguradora", aseguradora);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.updatePatientJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Copies recordtype and orden_servicio from the request. The promo-code variant below sends
     * both as empty strings instead.
     */
    public static String validateQuoteJsonStructure(ValidateQuoteRequest dataContainer) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("idpaciente_user", dataContainer.getIdPacienteUser());
            dataStructure.put("idpaciente_cita", dataContainer.getIdPacienteCita());
            dataStructure.put("idservicio", dataContainer.getIdServicio());
            dataStructure.put("pais", dataContainer.getPais());
            dataStructure.put("ip", dataContainer.getIp());
            dataStructure.put("local", dataContainer.getLocal());
            dataStructure.put("recordtype", dataContainer.getRecordType());
            dataStructure.put("movil", new Boolean(dataContainer.isMovil()));
            dataStructure.put("orden_servicio", dataContainer.getOrdenServicio());
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.validateQuoteJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Reuses ValidateQuoteRequest but adds codigo, and ignores the request's record type and
     * service order. especialidad is read from Configuration.Connection on each call, so changing
     * that setting affects the next body built.
     */
    public static String validateQuotePromoCodeJsonStructure(ValidateQuoteRequest dataContainer) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("idpaciente_user", dataContainer.getIdPacienteUser());
            dataStructure.put("idpaciente_cita", dataContainer.getIdPacienteCita());
            dataStructure.put("idservicio", dataContainer.getIdServicio());
            dataStructure.put("codigo", dataContainer.getCodigo());
            dataStructure.put("especialidad", Configuration.Connection.getEspecialista()); //Configurado en la clase Configuration.java
            dataStructure.put("pais", dataContainer.getPais());
            dataStructure.put("ip", dataContainer.getIp());
            dataStructure.put("local", dataContainer.getLocal());
            dataStructure.put("recordtype", "");
            dataStructure.put("movil", new Boolean(dataContainer.isMovil()));
            dataStructure.put("orden_servicio", "");
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.validateQuotePromoCodeJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Wraps one translation key and one language code, both written unchanged.
     */
    public static String translateKeyJsonStructure(String key, String lang) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("key", key);
            dataStructure.put("lang", lang);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.translateKeyJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Produces text in the form "<OS info> |  App: <versionName> - Code: <versionCode> | Device:
     * <device name>", with two spaces after the first pipe. Any NameNotFoundException from the
     * version lookups surfaces here as an unchecked RuntimeException.
     */
    public static String browserJsonStructure() {
        return String.format("%1$s |  App: %2$s - Code: %3$s | Device: %4$s", OSUtils.getVersionInfo(), getAppVersion(), getAppCode(), getDeviceName());
    }

    /**
     * Looks up this app's own PackageInfo with flags 0, so AppGlobal.getAppContext must already
     * return a usable context. NameNotFoundException is rethrown unchecked, so it passes through
     * the JSONException catch of every builder that adds Browser.
     */
    private static String getAppVersion(){
        try {
            PackageInfo pInfo = AppGlobal.getAppContext().getPackageManager().getPackageInfo(AppGlobal.getAppContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Performs the same lookup as getAppVersion but returns the integer versionCode as decimal
     * text; for example, 42 becomes "42".
     */
    private static String getAppCode(){
        try {
            PackageInfo pInfo = AppGlobal.getAppContext().getPackageManager().getPackageInfo(AppGlobal.getAppContext().getPackageName(), 0);
            return Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Uses the model alone when it already begins with the manufacturer name, which avoids
     * repeating it. Otherwise it prefixes the capitalized manufacturer. Only the manufacturer is
     * capitalized in that second case.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. Manufacturer "abc" with model "abc Z10" gives "Abc Z10".
        // With model "ABC Z10" there is no match, so the result is "Abc ABC Z10".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged. Null or empty input
     * gives "". For example, "abc" becomes "Abc", and "Abc" is returned as it is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String procesarTerminosJsonStructure(ProcessTerms dataContainer) throws UnsupportedEncodingException {
        JSONObject dataStructureProcessTerms = new JSONObject();

        try {

            dataStructureProcessTerms.put("idPaciente", dataContainer.getIdPaciente());
            dataStructureProcessTerms.put("idTerminos", dataContainer.getIdTerminos());
            dataStructureProcessTerms.put("aceptados", dataContainer.isAceptados());
            dataStructureProcessTerms.put("nombre", dataContainer.getNombre());
            dataStructureProcessTerms.put("cedula", dataContainer.getCedula());

        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure. procesarTerminosJsonStructure", exception);
        }
        // The serialized text is encoded with the platform default charset and decoded back as
        // UTF-8. That String constructor is what declares UnsupportedEncodingException, which
        // callers of this method must handle.
        return new String(dataStructureProcessTerms.toString().getBytes(),"UTF-8");
    }

    /**
     * abandono_inmediato is a Boolean, so passing null leaves that key out of the body rather than
     * sending false.
     */
    public static String removeQueueJsonStructure(String idPaciente, Boolean abandonoInmediato) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("idpaciente", idPaciente);
            dataStructure.put("abandono_inmediato", abandonoInmediato);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.deleteQueueJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Serializes the container with a default Gson: field names become keys, null fields are left
     * out, and a null container gives the text null. A new Gson is created on each call, so no
     * instance is shared between callers.
     */
    public static String insertQueueJsonStructure(InsertQueueRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * Uses the same default Gson serialization, so the key names come from CambioPaisRequest's
     * fields, and renaming one of its fields changes the body.
     */
    public static String cambioPaisJsonStructure(CambioPaisRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * The body's keys mirror ProgramarCita's fields under default Gson settings.
     */
    public static String insertProgrammedQueueJsonStructure(ProgramarCita dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * The body's keys mirror ValidarCitaProgramada's fields under default Gson settings.
     */
    public static String validateProgrammedQueueJsonStructure(ValidarCitaProgramada dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * The body's keys mirror InsertPaymentRequest's fields. Null fields are omitted rather than
     * sent as null.
     */
    public static String insertPaymentJsonStructure(InsertPaymentRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * The body's keys mirror UpdatePaymentRequest's fields. Null fields are omitted rather than
     * sent as null.
     */
    public static String updatePaymentJsonStructure(UpdatePaymentRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * The body's keys mirror InsertLogRequest's fields under default Gson settings.
     */
    public static String insertLogJsonStructure(InsertLogRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * Sends fixed placeholder client context (empty user agent, ip and url, with cookies false)
     * plus a Browser descriptor computed at call time, alongside the three ids. No request
     * container is involved.
     */
    public static String insertTrackingPatientJsonStructure(String idpaciente, String idservicio, String idrepresentante) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("user_agent", "");
            dataStructure.put("Browser", browserJsonStructure());
            dataStructure.put("cookies", false);
            dataStructure.put("ip", "");
            dataStructure.put("url", "");
            dataStructure.put("idpaciente", idpaciente);
            dataStructure.put("idservicio", idservicio);
            dataStructure.put("idrepresentante", idrepresentante);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.insertTrackingPatientJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * numerorespuesta is an Integer and is written as a JSON number. A null numerorespuesta, or
     * any null string argument, removes that key. textorespuesta and respuesta_abierta are
     * separate keys, and both are sent whenever they are non-null.
     */
    public static String insertPollReplyJsonStructure(String idpaciente, String idpregunta, String idcita, String textorespuesta,
                                                      Integer numerorespuesta, String respuesta_abierta) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("idpaciente", idpaciente);
            dataStructure.put("idpregunta", idpregunta);
            dataStructure.put("idcita", idcita);
            dataStructure.put("textorespuesta", textorespuesta);
            dataStructure.put("numerorespuesta", numerorespuesta);
            dataStructure.put("respuesta_abierta", respuesta_abierta);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.insertPollReplyJsonStructure", exception);
        }

        return dataStructure.toString();
    }

    /**
     * Pairs a patient-queue id with free-form log text. JSONObject escapes the text when it is
     * serialized, so quotes or newlines in it stay inside the string value.
     */
    public static String logVideoConferenciaJsonStructure(String idfilapacientes, String log) {
        JSONObject dataStructure = new JSONObject();

        try {
            dataStructure.put("idfilapacientes", idfilapacientes);
            dataStructure.put("log", log);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.logVideoConferenciaJsonStructure", exception);
        }

        return dataStructure.toString();
    }
}
