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
 * Builds request bodies as JSON text. The hand-built methods catch JSONException, log it and still
 * return whatever keys were added before the failure. With org.json, a null value passed to put
 * drops that key, so a null getter leaves the field out rather than sending null.
 */
public class DataJsonStructure {

    /**
     * Sends the device fields with the domain and the activar flag. Any null getter leaves that
     * key out of the body.
     */
    public static String activateMedipuntoJsonStructure(ActivateMedipuntoStructure dataContainer) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("dominio", dataContainer.getDominio());
            dataStrcuture.put("id_dispositivo", dataContainer.getIdDispositivo());
            dataStrcuture.put("activar", dataContainer.isActivar());
            dataStrcuture.put("modelo_dispositivo", dataContainer.getModeloDispositivo());
            dataStrcuture.put("sistema_operativo", dataContainer.getSistemaOperativo());
            dataStrcuture.put("version", dataContainer.getVersion());
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.activateMedipuntoJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * The Browser value is computed on every call, so a failure to read the package info escapes
     * as a RuntimeException. The catch only handles JSONException.
     */
    public static String loginJsonStructure(LoginStructure dataContainer) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("user", dataContainer.getUser());
            dataStrcuture.put("password", dataContainer.getPassword());
            dataStrcuture.put("dominio", dataContainer.getDominio());
            dataStrcuture.put("user_agent", dataContainer.getUserAgent());
            dataStrcuture.put("Browser", browserJsonStructure());
            dataStrcuture.put("cookies", new Boolean(dataContainer.getCookies()));
            dataStrcuture.put("ip", dataContainer.getIp());
            dataStrcuture.put("url", dataContainer.getUrl());
            dataStrcuture.put("local", dataContainer.getLocal());
            dataStrcuture.put("recordtype", dataContainer.getRecordType());
            dataStrcuture.put("movil", new Boolean(dataContainer.getMovil()));
            dataStrcuture.put("device_token", dataContainer.getDeviceToken());
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.loginJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * Same body as loginJsonStructure plus proveedor_especificado set to true. Errors are logged
     * under the loginJsonStructure tag, so the log line alone does not tell the two apart.
     */
    public static String loginJsonStructureWithProvider(LoginStructureWithProvider dataContainer) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("user", dataContainer.getUser());
            dataStrcuture.put("password", dataContainer.getPassword());
            dataStrcuture.put("dominio", dataContainer.getDominio());
            dataStrcuture.put("user_agent", dataContainer.getUserAgent());
            dataStrcuture.put("Browser", browserJsonStructure());
            dataStrcuture.put("cookies", new Boolean(dataContainer.getCookies()));
            dataStrcuture.put("ip", dataContainer.getIp());
            dataStrcuture.put("url", dataContainer.getUrl());
            dataStrcuture.put("local", dataContainer.getLocal());
            dataStrcuture.put("recordtype", dataContainer.getRecordType());
            dataStrcuture.put("movil", new Boolean(dataContainer.getMovil()));
            dataStrcuture.put("device_token", dataContainer.getDeviceToken());
            dataStrcuture.put("proveedor_especificado", true);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.loginJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * Errors are logged under the resetPasswordJsonStructure tag, the same tag the provider
     * variant uses.
     */
    public static String resetPasswordJsonStructure(ResetPassword dataContainer) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("user", dataContainer.getUser());
            dataStrcuture.put("dominio", dataContainer.getDominio());
            dataStrcuture.put("user_agent", dataContainer.getUserAgent());
            dataStrcuture.put("Browser", browserJsonStructure());
            dataStrcuture.put("cookies", new Boolean(dataContainer.isCookies()));
            dataStrcuture.put("ip", dataContainer.getIp());
            dataStrcuture.put("url", dataContainer.getUrl());
            dataStrcuture.put("local", dataContainer.getLocal());
            dataStrcuture.put("recordtype", dataContainer.getRecordType());
            dataStrcuture.put("movil", new Boolean(dataContainer.isMovil()));
            dataStrcuture.put("email", dataContainer.getEmail());
            dataStrcuture.put("EmailLocal", new Boolean(dataContainer.isEmailLocal()));
            dataStrcuture.put("segunda_llamada", new Boolean(dataContainer.isSegunda_llamada()));
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.resetPasswordJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * Same body as resetPasswordJsonStructure plus proveedor_especificado set to true.
     */
    public static String resetPasswordJsonStructureWithProvider(ResetPasswordWithProvider dataContainer) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("user", dataContainer.getUser());
            dataStrcuture.put("dominio", dataContainer.getDominio());
            dataStrcuture.put("user_agent", dataContainer.getUserAgent());
            dataStrcuture.put("Browser", browserJsonStructure());
            dataStrcuture.put("cookies", new Boolean(dataContainer.isCookies()));
            dataStrcuture.put("ip", dataContainer.getIp());
            dataStrcuture.put("url", dataContainer.getUrl());
            dataStrcuture.put("local", dataContainer.getLocal());
            dataStrcuture.put("recordtype", dataContainer.getRecordType());
            dataStrcuture.put("movil", new Boolean(dataContainer.isMovil()));
            dataStrcuture.put("proveedor_especificado", true);
            dataStrcuture.put("email", dataContainer.getEmail());
            dataStrcuture.put("EmailLocal", new Boolean(dataContainer.isEmailLocal()));
            dataStrcuture.put("segunda_llamada", new Boolean(dataContainer.isSegunda_llamada()));
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.resetPasswordJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    public static String notificacionLeidaJsonStructure(String idnotificacion, String idpaciente) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("idpaciente", idpaciente);
            dataStrcuture.put("idnotificacion", idnotificacion);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.notificacionLeidaJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * Key casing, ExternalID, IDServicio, IDMetodoPago and Moneda, differs from the lowercase keys
     * used elsewhere in this class.
     */
    public static String cycleLogicJsonStructure(String externalId, String idServicio, String idMetodoPago, String moneda) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("ExternalID", externalId);
            dataStrcuture.put("IDServicio", idServicio);
            dataStrcuture.put("IDMetodoPago", idMetodoPago);
            dataStrcuture.put("Moneda", moneda);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.cycleLogicJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * getCopiaPassword must not be null. isEmpty would throw a NullPointerException, which the
     * JSONException catch does not handle.
     */
    public static String changePasswordJsonStructure(ChangePassword dataContainer) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("user", dataContainer.getUser());
            dataStrcuture.put("dominio", dataContainer.getDominio());
            dataStrcuture.put("user_agent", dataContainer.getUserAgent());
            dataStrcuture.put("Browser", browserJsonStructure());
            dataStrcuture.put("cookies", new Boolean(dataContainer.isCookies()));
            dataStrcuture.put("ip", dataContainer.getIp());
            dataStrcuture.put("url", dataContainer.getUrl());
            dataStrcuture.put("local", dataContainer.getLocal());
            dataStrcuture.put("recordtype", dataContainer.getRecordType());
            dataStrcuture.put("movil", new Boolean(dataContainer.isMovil()));
            dataStrcuture.put("device_token", dataContainer.getDeviceToken());
            dataStrcuture.put("password", dataContainer.getPassword());
            dataStrcuture.put("nuevo_password", dataContainer.getNewPassword());
            dataStrcuture.put("nuevo_username", dataContainer.getNewUsername());
            dataStrcuture.put("flag_username", dataContainer.getFlagUserName());

            // copia_password is sent only when non-empty. An empty copy leaves the key out
            // entirely.
            if (!dataContainer.getCopiaPassword().isEmpty() && !dataContainer.getCopiaPassword().equals(""))
                dataStrcuture.put("copia_password", dataContainer.getCopiaPassword());

        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.changePasswordJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * loginEspecial is unboxed, so a null Boolean throws before anything is built. The result is
     * the outer object with the patient fields nested under elPaciente.
     */
    public static String insertPatientJsonStructure(InsertPatient dataContainer, Boolean loginEspecial) {
        JSONObject dataStructurePatient = new JSONObject();
        JSONObject dataStrcutureDetail = new JSONObject();

        try {
            dataStructurePatient.put("dominio", dataContainer.getDominio());
            dataStrcutureDetail.put("Nombre__c", dataContainer.getPatient().Nombre);
            dataStrcutureDetail.put("Apellido__c", dataContainer.getPatient().Apellido);
            dataStrcutureDetail.put("Cedula__c", dataContainer.getPatient().Cedula);
            dataStrcutureDetail.put("Telefono__c", dataContainer.getPatient().Telefono);
            // With loginEspecial, the e-mail field takes CorreoOpcional, while the user name stays
            // Correo_Electronico in both branches.
            if(loginEspecial){
                dataStrcutureDetail.put("Correo_Electronico__c", dataContainer.getPatient().CorreoOpcional);
                dataStrcutureDetail.put("Nombre_Usuario__c", dataContainer.getPatient().Correo_Electronico);
            }else{
                dataStrcutureDetail.put("Correo_Electronico__c", dataContainer.getPatient().Correo_Electronico);
                dataStrcutureDetail.put("Nombre_Usuario__c", dataContainer.getPatient().Correo_Electronico);
            }
            dataStrcutureDetail.put("Pais_Residencia__c", dataContainer.getPatient().Pais_Residencia);
            dataStrcutureDetail.put("Name", dataContainer.getPatient().Nombre_Completo);
            dataStrcutureDetail.put("Sexo__c", dataContainer.getPatient().Sexo);
            dataStrcutureDetail.put("Pais__c", dataContainer.getPatient().Pais_Residencia);
            dataStrcutureDetail.put("Password__c", dataContainer.getPatient().Clave);
            dataStrcutureDetail.put("Activo__c", dataContainer.getPatient().Activo);
            dataStrcutureDetail.put("Idioma__c", dataContainer.getPatient().Idioma);

            dataStructurePatient.put("user_agent", dataContainer.getUserAgent());
            dataStructurePatient.put("Browser", browserJsonStructure());
            dataStructurePatient.put("cookies", new Boolean(dataContainer.isCookies()));
            dataStructurePatient.put("ip", dataContainer.getIp());
            dataStructurePatient.put("url", dataContainer.getUrl());
            dataStructurePatient.put("movil", new Boolean(dataContainer.isMovil()));
            dataStructurePatient.put("idplan", dataContainer.getIdPlan());
            dataStructurePatient.put("local", dataContainer.getLocal());
            dataStructurePatient.put("recordtype", dataContainer.getRecordType());
            dataStructurePatient.put("codigo_prereg", "");
            // The password goes out twice: as Password__c inside elPaciente and as password at the
            // top level.
            dataStructurePatient.put("password", dataContainer.getPatient().Clave);
            dataStructurePatient.put("copia_password", dataContainer.getPatient().CopiaPassword);
            dataStructurePatient.put("dependiente", dataContainer.getDependiente());

            // Only dependents carry idrepresentante, relacion and a birth date.
            if (dataContainer.getDependiente()) {
                dataStructurePatient.put("idrepresentante", dataContainer.getIdRepresentante());
                dataStructurePatient.put("relacion", dataContainer.getRelacion());

                // No time zone is set, so the date is written in the device's default zone, e.g.
                // 1990-05-04T00:00:00. A null birth date throws a NullPointerException, which is
                // not caught here.
                dataStrcutureDetail.put("Fecha_de_Nacimiento__c", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(dataContainer.getPatient().Fecha_de_Nacimiento));
                // put replaces the existing Telefono__c mapping, so the key still appears once.
                dataStrcutureDetail.put("Telefono__c", dataContainer.getPatient().Telefono);
            }

            dataStructurePatient.put("idInvitacion", "");
            dataStructurePatient.put("evitar_validaciones_dependientes", true);
            dataStructurePatient.put("registro_libre_sinplan", true);
            // The nested object is stored by reference. Anything added to dataStrcutureDetail
            // before the final toString is included.
            dataStructurePatient.put("elPaciente", dataStrcutureDetail);

        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.insertPatientJsonStructure", exception);
        }

        return dataStructurePatient.toString();
    }

    /**
     * Boolean parameters left null drop their keys. A null fecha_nacimiento makes format throw,
     * and that exception is not caught.
     */
    public static String updatePatientJsonStructure(String idpaciente, String nombre, String apellido, String cedula,
                                             Date fecha_nacimiento, String sexo, String telefono, String telefono_hab,
                                             String pais, String pais_residencia, String direccion, String codigo_postal,
                                             String ciudad, String email, String email_secundario,
                                             String comuna, String region, Boolean flag_dependiente,
                                             Boolean delete_email_secundario, String aseguradora) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("idpaciente", idpaciente);
            dataStrcuture.put("nombre", nombre);
            dataStrcuture.put("apellido", apellido);
            dataStrcuture.put("cedula", cedula);
            // The update uses day/month/year, e.g. 04/05/1990, unlike the ISO-style pattern in
            // insertPatientJsonStructure.
            dataStrcuture.put("fecha_nacimiento", new SimpleDateFormat("dd/MM/yyyy").format(fecha_nacimiento));
            dataStrcuture.put("sexo", sexo);
            dataStrcuture.put("telefono", telefono);
            dataStrcuture.put("telefono_hab", telefono_hab);
            dataStrcuture.put("pais", pais);
            dataStrcuture.put("pais_residencia", pais_residencia);
            dataStrcuture.put("direccion", direccion);
            dataStrcuture.put("codigo_postal", codigo_postal);
            dataStrcuture.put("ciudad", ciudad);
            dataStrcuture.put("email", email);
            dataStrcuture.put("email_secundario", email_secundario);
            dataStrcuture.put("comuna", comuna);
            dataStrcuture.put("region", region);
            dataStrcuture.put("flag_dependiente", flag_dependiente);
            dataStrcuture.put("delete_email_secundario", delete_email_secundario);
            dataStrcuture.put("aseguradora", aseguradora);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.updatePatientJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    public static String validateQuoteJsonStructure(ValidateQuoteRequest dataContainer) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("idpaciente_user", dataContainer.getIdPacienteUser());
            dataStrcuture.put("idpaciente_cita", dataContainer.getIdPacienteCita());
            dataStrcuture.put("idservicio", dataContainer.getIdServicio());
            dataStrcuture.put("pais", dataContainer.getPais());
            dataStrcuture.put("ip", dataContainer.getIp());
            dataStrcuture.put("local", dataContainer.getLocal());
            dataStrcuture.put("recordtype", dataContainer.getRecordType());
            dataStrcuture.put("movil", new Boolean(dataContainer.isMovil()));
            dataStrcuture.put("orden_servicio", dataContainer.getOrdenServicio());
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.validateQuoteJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * Unlike validateQuoteJsonStructure, this always sends recordtype and orden_servicio as empty
     * strings. It also sends the promo codigo and the configured especialidad.
     */
    public static String validateQuotePromoCodeJsonStructure(ValidateQuoteRequest dataContainer) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("idpaciente_user", dataContainer.getIdPacienteUser());
            dataStrcuture.put("idpaciente_cita", dataContainer.getIdPacienteCita());
            dataStrcuture.put("idservicio", dataContainer.getIdServicio());
            dataStrcuture.put("codigo", dataContainer.getCodigo());
            dataStrcuture.put("especialidad", Configuration.Connection.getEspecialista()); //Configurado en la clase Configuration.java
            dataStrcuture.put("pais", dataContainer.getPais());
            dataStrcuture.put("ip", dataContainer.getIp());
            dataStrcuture.put("local", dataContainer.getLocal());
            dataStrcuture.put("recordtype", "");
            dataStrcuture.put("movil", new Boolean(dataContainer.isMovil()));
            dataStrcuture.put("orden_servicio", "");
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.validateQuotePromoCodeJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    public static String translateKeyJsonStructure(String key, String lang) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("key", key);
            dataStrcuture.put("lang", lang);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.translateKeyJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * Example output: "<OS info> |  App: 2.1.0 - Code: 42 | Device: Samsung SM-G960F". Note the
     * two spaces after the first bar. Throws a RuntimeException if the package info cannot be
     * read.
     */
    public static String browserJsonStructure() {
        return String.format("%1$s |  App: %2$s - Code: %3$s | Device: %4$s", OSUtils.getVersionInfo(), getAppVersion(), getAppCode(), getDeviceName());
    }

    /**
     * The app's own package name is looked up, so NameNotFoundException is rethrown unchecked
     * instead of being returned as a default.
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
     * versionCode is rendered as a decimal string, e.g. 42 becomes "42".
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
     * Avoids repeating the maker when the model already starts with it. The test is
     * case-sensitive: "samsung" and "SM-G960F" give "Samsung SM-G960F", while "Google" and "Google
     * Pixel 7" give "Google Pixel 7".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Only the first character is upper-cased and the rest is kept
     * as is, e.g. "xiaomi" becomes "Xiaomi".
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

    /**
     * Errors while filling the fields are logged and a partial body is returned. Only the declared
     * UnsupportedEncodingException can leave through the signature.
     */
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
        // getBytes uses the platform default charset, which is UTF-8 on Android. Decoding as UTF-8
        // then yields the same text as toString.
        return new String(dataStructureProcessTerms.toString().getBytes(),"UTF-8");
    }

    /**
     * Errors are logged under the deleteQueueJsonStructure tag. A null abandonoInmediato drops the
     * key.
     */
    public static String removeQueueJsonStructure(String idPaciente, Boolean abandonoInmediato) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("idpaciente", idPaciente);
            dataStrcuture.put("abandono_inmediato", abandonoInmediato);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.deleteQueueJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    public static String insertQueueJsonStructure(InsertQueueRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * Same Gson conversion as insertQueueJsonStructure. Null fields are omitted.
     */
    public static String cambioPaisJsonStructure(CambioPaisRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * Same Gson conversion as insertQueueJsonStructure. Null fields are omitted.
     */
    public static String insertProgrammedQueueJsonStructure(ProgramarCita dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * Same Gson conversion as insertQueueJsonStructure. Null fields are omitted.
     */
    public static String validateProgrammedQueueJsonStructure(ValidarCitaProgramada dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * Same Gson conversion as insertQueueJsonStructure. Null fields are omitted.
     */
    public static String insertPaymentJsonStructure(InsertPaymentRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * Same Gson conversion as insertQueueJsonStructure. Null fields are omitted.
     */
    public static String updatePaymentJsonStructure(UpdatePaymentRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * Same Gson conversion as insertQueueJsonStructure. Null fields are omitted.
     */
    public static String insertLogJsonStructure(InsertLogRequest dataContainer) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(dataContainer);
    }

    /**
     * user_agent, ip and url are always empty strings and cookies is always false. Only Browser
     * carries device data.
     */
    public static String insertTrackingPatientJsonStructure(String idpaciente, String idservicio, String idrepresentante) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("user_agent", "");
            dataStrcuture.put("Browser", browserJsonStructure());
            dataStrcuture.put("cookies", false);
            dataStrcuture.put("ip", "");
            dataStrcuture.put("url", "");
            dataStrcuture.put("idpaciente", idpaciente);
            dataStrcuture.put("idservicio", idservicio);
            dataStrcuture.put("idrepresentante", idrepresentante);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.insertTrackingPatientJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * A null numerorespuesta drops the key, so a numeric answer is sent only when one is given.
     */
    public static String insertPollReplyJsonStructure(String idpaciente, String idpregunta, String idcita, String textorespuesta,
                                                      Integer numerorespuesta, String respuesta_abierta) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("idpaciente", idpaciente);
            dataStrcuture.put("idpregunta", idpregunta);
            dataStrcuture.put("idcita", idcita);
            dataStrcuture.put("textorespuesta", textorespuesta);
            dataStrcuture.put("numerorespuesta", numerorespuesta);
            dataStrcuture.put("respuesta_abierta", respuesta_abierta);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.insertPollReplyJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }

    /**
     * The log text is stored as a plain string value. JSONObject escapes quotes and control
     * characters in it.
     */
    public static String logVideoConferenciaJsonStructure(String idfilapacientes, String log) {
        JSONObject dataStrcuture = new JSONObject();

        try {
            dataStrcuture.put("idfilapacientes", idfilapacientes);
            dataStrcuture.put("log", log);
        } catch (JSONException exception) {
            LogManager.Logger.logError("DataJsonStructure.logVideoConferenciaJsonStructure", exception);
        }

        return dataStrcuture.toString();
    }
}
