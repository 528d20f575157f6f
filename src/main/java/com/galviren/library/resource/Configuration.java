/*
 * Reads app settings from two raw JSON resources: Connection takes values from raw/connection,
 * choosing the Sandbox or Productivo section by the top-level Servidor number, and Address builds
 * endpoint URLs by appending paths read from raw/address to base addresses. Every getter opens and
 * parses its resource again through JSONReaderFile, and nothing is cached. Read or parse failures
 * are logged through LogManager and surface as an empty string, or as false for the boolean
 * getters, rather than as exceptions.
 */
package com.galviren.library.resource;

import com.BelderoApp;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.SalesForceConfigurationApp;
import com.galviren.library.log.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    /**
     * Every getter here except getUrlServices and isSandBoxEnvironment goes through readKeyValue,
     * so each call costs one read and parse of raw/connection.
     */
    public static class Connection {

        /**
         * Built from SalesForceConfigurationApp, not from raw/connection; a server address S
         * becomes S/services, the base most Address endpoints append to.
         */
        public static String getUrlServices() {
            return SalesForceConfigurationApp.getServerAddress() + "/services";
        }

        public static String getLoginSalesForcesURL() {
            return readKeyValue("LoginSalesForcesURL");
        }

        public static String getRecordType() {
            return readKeyValue("RecordType");
        }

        public static String getTypeServidor() {
            return readKeyValue("Servidor");
        }

        public static String getUsernameSalesForce() {
            return readKeyValue("UsernameSalesForce");
        }

        public static String getPasswordSalesForce() {
            return readKeyValue("PasswordSalesForce");
        }

        public static String getConsumerKey() {
            return readKeyValue("ConsumerKey");
        }

        public static String getConsumerSecret() {
            return readKeyValue("ConsumerSecret");
        }

        public static String getCrittercismId() {
            return readKeyValue("CrittercismId");
        }

        public static String getClientIdPayPal() {
            return readKeyValue("ClientIdPayPal");
        }

        public static String getEndPointPayPal() {
            return readKeyValue("EndpointPayPal");
        }

        public static String getClientSecretPayPal() {
            return readKeyValue("SecretKeyPayPal");
        }

        public static String getHelpShift_API_KEY(){
            return readKeyValue("HelpShift_API_KEY");
        }

        public static String getHelpShift_APP_ID(){
            return readKeyValue("HelpShift_APP_ID");
        }

        public static String getGoogleAnalytics_APP_ID(){
            return readKeyValue("GoogleAnalytics_APP_ID");
        }

        public static String getGoogleCloudMessaging_SENDER_ID(){
            return readKeyValue("GoogleCloudMessaging_SENDER_ID");
        }

        public static String getTranslateKeyUrl() {
            return readKeyValue("TranslateKeyUrl");
        }

        public static String getTranslateKeyUser() {
            return readKeyValue("TranslateKeyUser");
        }

        public static String getTranslateKeyPass() {
            return readKeyValue("TranslateKeyPass");
        }

        public static String getCycleLogicKeyUrl() {
            return readKeyValue("CycleLogicKeyUrl");
        }

        public static String getCycleLogicKeyUser() {
            return readKeyValue("CycleLogicKeyUser");
        }

        public static String getCycleLogicKeyPass() {
            return readKeyValue("CycleLogicKeyPass");
        }

        public static String getHelpShift_API_DOMAIN(){
            return readKeyValue("HelpShift_API_DOMAIN");
        }

        public static String getEspecialista() {
            return readKeyValue("Especialidad");
        }

        /**
         * Boolean.parseBoolean is true only for "true" in any letter case, so a missing key, which
         * reads as an empty string, gives false.
         */
        public static boolean getMedipuntoFire(){
            return  Boolean.parseBoolean(readKeyValue("MedipuntoFire"));
        }

        public static String getURLPhotoSend() {
            return readKeyValue("UrlPhotoSend");
        }

        public static String getAuthPhotoSend(){
            return readKeyValue("AuthPhotoSend");
        }

        /**
         * RecordType and Servidor sit at the top level; every other key is taken from the Sandbox
         * object when Servidor is 1 and from Productivo for any other number, so with Servidor 1
         * the key ConsumerKey resolves to Sandbox.ConsumerKey.
         */
        private static String readKeyValue(String key) {
            // getIdentifier returns 0 when no raw resource named connection exists, and
            // openRawResource then throws Resources.NotFoundException, which this method does not
            // catch.
            InputStream jsonFile = BelderoApp.getInstance().getResources().openRawResource(
                    BelderoApp.getInstance().getResources().getIdentifier("raw/connection", "raw", BelderoApp.getInstance().getPackageName()));
            // On a read or parse failure the reader returns an empty JSONObject, so the lookups
            // below throw JSONException and the method returns an empty string.
            JSONObject objectJson = JSONReaderFile.convertInputStringToJson(jsonFile);
            String value = "";
            try {
                // Servidor is read as an int; if it is absent or not numeric, getInt throws and
                // neither section is consulted.
                value = (key == "RecordType" || key == "Servidor") ?
                        objectJson.getString(key) :
                        objectJson.getInt("Servidor") == 1
                                ? objectJson.getJSONObject("Sandbox").getString(key)
                                : objectJson.getJSONObject("Productivo").getString(key);
            } catch (JSONException e) {
                // A missing key or section is logged and leaves value as the empty string, so
                // callers never receive null from this method.
                LogManager.Logger.logError("Configuration.readKeyValue", e);
            }
            return value;
        }

        public static String getDominio() {
            return readKeyValue("Dominio");
        }

        /**
         * Uses the AppGlobal context rather than BelderoApp. Only Servidor 1 counts as
         * sandbox. If the value can't be read, the result is false, so the app is treated as
         * production.
         */
        public static boolean isSandBoxEnvironment(){
            // This initial true is overwritten on every path that returns, by the comparison below
            // or by false in the catch.
            boolean isSandBox = true;
            InputStream jsonFile = AppGlobal.getAppContext().getResources().openRawResource(
                    AppGlobal.getAppContext().getResources().getIdentifier("raw/connection", "raw", AppGlobal.getAppContext().getPackageName()));
            JSONObject objectJson = JSONReaderFile.convertInputStringToJson(jsonFile);
            try {
                // Any Servidor value other than 1, such as 0 or 2, counts as production.
                isSandBox = objectJson.getInt("Servidor") == 1;
            } catch (JSONException e) {
                LogManager.Logger.logError("Configuration.readKeyValue", e);
                isSandBox = false;
            }
            return isSandBox;
        }

        public static String getAmbient(){
            return readKeyValue("Ambient");
        }

        /**
         * Only the exact string "1" enables this; an unreadable key returns an empty string and
         * therefore false.
         */
        public static boolean getConfigActiveSliders() {
            return  readKeyValue("ConfigActiveSliders").equals("1");
        }

        public static boolean getConfigActiveSlidersPrincipal() {
            return  readKeyValue("ConfigActiveSlidersPrincipal").equals("1");
        }

        public static String getConfigDefaultLanguage() {
            return  readKeyValue("ConfigDefaultLanguage");
        }

    }
    /**
     * Each getter concatenates a base address with a path from raw/address, so a missing path
     * leaves just the base, and a base that readKeyValue could not read leaves just the path.
     */
    public static class Address {

        /**
         * Reads a top-level string of raw/address; used for Login, OAuth, OAuthPayPal, Queries and
         * ActivarMedipunto.
         */
        private static String readKeyValue(String key) {
            InputStream jsonFile = AppGlobal.getAppContext().getResources().openRawResource(
                    AppGlobal.getAppContext().getResources().getIdentifier("raw/address", "raw", AppGlobal.getAppContext().getPackageName()));
            JSONObject objectJson = JSONReaderFile.convertInputStringToJson(jsonFile);
            String value = "";
            try {
                value = objectJson.getString(key);
            } catch (JSONException e) {
                LogManager.Logger.logError("Configuration.readKeyValue", e);
            }
            return value;
        }

        /**
         * Reads a key nested one level down, as in module Paciente and key ValidacionesCita; a
         * missing module or key is logged and gives an empty string.
         */
        private static String readKeyValue(String module, String key) {
            InputStream jsonFile = AppGlobal.getAppContext().getResources().openRawResource(
                    AppGlobal.getAppContext().getResources().getIdentifier("raw/address", "raw", AppGlobal.getAppContext().getPackageName()));
            JSONObject objectJson = JSONReaderFile.convertInputStringToJson(jsonFile);
            String value = "";
            try {
                value = objectJson.getJSONObject(module).getString(key);
            } catch (JSONException e) {
                LogManager.Logger.logError("readKeyValue", e);
            }
            return value;
        }

        public static String getLogin() {
            return Connection.getUrlServices() + readKeyValue("Login");
        }

        /**
         * The base here comes from raw/connection, so it follows the Sandbox or Productivo
         * section, unlike the endpoints built on getUrlServices, and building this URL parses both
         * resources.
         */
        public static String getOAuth() {
            return Connection.getLoginSalesForcesURL() + readKeyValue("OAuth");
        }

        /**
         * The PayPal endpoints, this one and getVerificarPagoPaypal, share the EndpointPayPal
         * base, which also depends on Servidor.
         */
        public static String getOAuthPayPal() {
            return Connection.getEndPointPayPal() + readKeyValue("OAuthPayPal");
        }

        public static String getVerificarPagoPaypal() {
            return Connection.getEndPointPayPal() + readKeyValue("PayPal", "VerificarPago");
        }

        /**
         * From here on, except getQueries and getActivarMedipunto, the path comes from the
         * Paciente module of raw/address and is appended to the services base.
         */
        public static String getNotificacionLeida() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "MarcarNotificacionLeida");
        }

        public static String getRecuperarPassword() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "RecuperarPassword");
        }

        public static String getInsertarPaciente() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "InsertarPaciente");
        }

        public static String getQueries() {
            return Connection.getUrlServices() + readKeyValue("Queries");
        }

        public static String getCambioLogin() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "CambiarLogin");
        }

        public static String getValidacionesCita() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "ValidacionesCita");
        }

        public static String getValidacionesCitaPromoCode() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "ValidacionesCitaPromoCode");
        }

        public static String getSacarDeCola() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "SacarDeCola");
        }

        public static String getIngresarCola() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "IngresarCola");
        }

        public static String getInsertarCitaProgramada() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "InsertarCitaProgramada");
        }

        public static String getValidarCitaProgramada() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "ValidarCitaProgramada");
        }

        public static String getInsertaPago() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "InsertaPago");
        }

        public static String getActualizaPago() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "ActualizaPago");
        }

        public static String getInsertarLog() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "InsertarLog");
        }

        public static String getLogVideo() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "LogVideo");
        }

        public static String getPacienteSolicitaSeguimiento() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "PacienteSolicitaSeguimiento");
        }

        public static String getGuardaRespuestaEncuesta() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "GuardaRespuestaEncuesta");
        }

        public static String getModificaPaciente() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "ModificaPaciente");
        }

        public static String getCambioPais() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "CambioPais");
        }

        public static String getActivarMedipunto() {
            return Connection.getUrlServices() + readKeyValue("ActivarMedipunto");
        }

        /**
         * Services base plus Paciente.ProcesarTerminos; an absent entry yields the bare services
         * base.
         */
        public static String getProcesarTerminos() {
            return Connection.getUrlServices() + readKeyValue("Paciente", "ProcesarTerminos");
        }
    }

    /**
     * Turns a stream into a JSONObject; the stream is closed once reading has started, and any IO
     * or JSON failure is logged and replaced by an empty object, so those failures do not reach
     * callers.
     */
    private static class JSONReaderFile {
        public static JSONObject convertInputStringToJson(InputStream inputStream) {
            try {
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    // Decodes the bytes as UTF-8 and copies them 1024 chars at a time until read
                    // returns -1 at end of stream.
                    Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    // Closing happens even when reading fails, before the catch blocks log the
                    // error.
                    inputStream.close();
                }
                return new JSONObject(writer.toString());
            } catch (IOException ioEx) {
                LogManager.Logger.logError("JSONReaderFile", ioEx);
            } catch (JSONException jsonEx) {
                LogManager.Logger.logError("JSONReaderFile", jsonEx);
            }
            // Reached only after a logged failure; an empty object makes every later getString or
            // getInt in the callers throw JSONException.
            return new JSONObject();
        }

    }
}
