/*
 * Wraps the app's backend calls as static methods grouped in nested classes: the OAuth session,
 * login and registration, payments, appointment validation and queueing, logging and read-only
 * queries. Nearly every method runs the same sequence: build a RestClientSalesForce, set an
 * Address endpoint and POST or GET, serialize a request through DataJsonStructure, attach a bearer
 * header from Session.CreateBearer, call ExecuteCall, and copy status, message and a Gson-decoded
 * data object into a ResultData. Most failures are logged through Logger and come back as a
 * ResultData without status or data rather than as exceptions. State is shared through static
 * holders such as LoginInfoApp, EncuestaApp, MedipuntoList and ProveedoresList, and through the
 * preference file named by MY_PREFERENCES.
 */
package com.galviren.library.service.source;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galviren.library.domain.ActivateMedipuntoResponse;
import com.galviren.library.domain.CitaProgramadaResponse;
import com.galviren.library.domain.Country;
import com.galviren.library.domain.DependentRegister;
import com.galviren.library.domain.EncuestaApp;
import com.galviren.library.domain.InsertLogRequest;
import com.galviren.library.domain.InsertPaymentRequest;
import com.galviren.library.domain.InsertQueueRequest;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.LoginResponse;
import com.galviren.library.domain.MedipuntoList;
import com.galviren.library.domain.Notification;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ProveedoresList;
import com.galviren.library.domain.ResetPasswordResult;
import com.galviren.library.domain.ResultData;
import com.galviren.library.domain.SalesForceConfigurationApp;
import com.galviren.library.domain.ScheduledQuote;
import com.galviren.library.domain.UpdatePaymentRequest;
import com.galviren.library.domain.VCData;
import com.galviren.library.domain.ValidarCitaProgramadaRespuesta;
import com.galviren.library.domain.ValidateQuote;
import com.galviren.library.log.LogManager.Logger;
import com.galviren.library.resource.Configuration.Address;
import com.galviren.library.resource.Configuration.Connection;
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
import com.galviren.library.service.rest.RestClientBase;
import com.galviren.library.service.rest.RestClientSalesForce;
import com.galviren.library.service.rest.RestClientSession;
import com.galviren.library.session.SalesForceData;
import com.galviren.library.store.setting.SettingApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; the nested classes only group static calls by area, so none needs an
 * instance, and each call creates its own REST client.
 */
public class SalesForceService {

    /**
     * Name of the private preference file that the Context overloads read. The keys used are
     * esMedipunto, nombreMedipunto, recordTypeMedipunto and planMedipunto, which fall back to
     * false or an empty string when absent.
     */
    public static final String MY_PREFERENCES = "preferencesMedipunto";

    /**
     * Obtains the access token and formats the Authorization value that every other call sends.
     */
    public static class Session {

        /**
         * Requests a token with the OAuth password grant, posting the client id, client secret and
         * service-user credentials from Connection as form pairs. On a successful call it copies
         * the five token fields and points SalesForceConfigurationApp at the returned instance
         * URL. On a failed call, or a body that is not JSON, the returned LoginResponse keeps
         * unset fields. Only JSONException is caught, so other exceptions reach the caller.
         */
        public static LoginResponse CreateSession() {
            LoginResponse login = new LoginResponse();
            RestClientSession restClient = new RestClientSession();

            restClient.url = Address.getOAuth();
            restClient.methodCallType = RestClientBase.CallType.POST;
            restClient.addValuePair("grant_type", "password");
            restClient.addValuePair("client_id", Connection.getConsumerKey());
            restClient.addValuePair("client_secret", Connection.getConsumerSecret());
            restClient.addValuePair("username", Connection.getUsernameSalesForce());
            restClient.addValuePair("password", Connection.getPasswordSalesForce());

            try {
                //Call webservice
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    // getString throws when a key is missing. A partial success body therefore
                    // keeps the fields read so far, skips setServerAddress and logs the error.
                    login.id = json.getString("id");
                    login.accessToken = json.getString("access_token");
                    login.instanceUrl = json.getString("instance_url");
                    login.signature = json.getString("signature");
                    login.tokenType = json.getString("token_type");
                    // Runs only after all five fields have parsed, so an incomplete body never
                    // changes the server address.
                    SalesForceConfigurationApp.setServerAddress(login.instanceUrl);
                }
            } catch (JSONException e) {
                Logger.logError("SalesForceService.Session.LoginResponse", e);
            }

            return login;
        }

        /**
         * Builds the header value; for example, a stored token "abc" gives "Bearer abc". It reads
         * the token from SalesForceData.Session, not from the LoginResponse of CreateSession, so a
         * token must already be stored there before any other call in this class is made.
         */
        public static String CreateBearer() {
            return String.format("Bearer %s", SalesForceData.Session.getSessionAccessToken());
        }
    }

    /**
     * Calls tied to the signed-in patient: recording the terms decision and registering
     * dependents.
     */
    public static class User {

        /**
         * Posts the terms decision for the patient held in LoginInfoApp. It sends the patient id,
         * the terms id, the flag, "nombre apellido" as the full name, and the cedula. It returns
         * status and message on a successful call and an empty ResultData otherwise. LoginInfoApp
         * must already hold a LoginInfo: a null one throws a NullPointerException, which the
         * encoding catch does not handle.
         */
        public static ResultData<String> procesarTerminos(boolean aceptoTerminos) {
            ResultData<String> response;
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getProcesarTerminos();
            restClient.methodCallType = RestClientBase.CallType.POST;

            LoginInfo loginInfo = LoginInfoApp.getLoginInfo();

            try {
                // Only UnsupportedEncodingException is caught here. If it occurs, data is not
                // assigned and the call below still runs.
                restClient.data = DataJsonStructure.procesarTerminosJsonStructure(new ProcessTerms(
                        loginInfo.idPaciente,
                        loginInfo.idTerminos,
                        aceptoTerminos,
                        String.format("%s %s",
                                loginInfo.nombre,
                                loginInfo.apellido),
                        loginInfo.cedula));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The bearer is read from the stored token on each call, so a token refreshed between
            // calls is used without any change here.
            restClient.addHeader("Authorization", Session.CreateBearer());
            // Set true on every POST here that sends a JSON data body. The GET queries further
            // down set it false and carry all of their input in the URL.
            restClient.isJSONPush = true;

            //Call webservice
            try {
                // The body is parsed before isSuccessCall is checked. An error body that is not
                // JSON throws here, is logged, and leads to the empty result below.
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response = new ResultData<>();

                    response.status = json.getString("status");
                    response.message = json.getString("message");
                    return response;
                }
            } catch (Exception e) {
                Logger.logError("SalesForceService.User.procesarTerminos", e);
            }

            // Reached for failed calls and for exceptions alike. Callers can tell these cases
            // apart from success only by the missing status.
            response = new ResultData<>();
            return response;
        }

        /**
         * Registers a dependent using the relation fields already set on patient (EsDependiente,
         * Paciente_Id, Tipo_Relacion). The response is created up front, so status and message
         * survive when data is absent or fails to decode.
         */
        public static ResultData<DependentRegister> insertDependent(PatientService patient) {
            ResultData<DependentRegister> response = new ResultData<>();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getInsertarPaciente();
            restClient.methodCallType = RestClientBase.CallType.POST;
            String dominio;
            // Only the empty string falls back to the app domain from Connection. Any other value
            // of patient.Dominio, including null, is passed on unchanged.
            if (!"".equals(patient.Dominio)) {
                dominio = patient.Dominio;
            } else {
                dominio = Connection.getDominio();
            }

            // The final false fills the same builder slot through which insertPatient forwards its
            // loginEspecial flag.
            restClient.data = DataJsonStructure.insertPatientJsonStructure(new InsertPatient(patient, patient.EsDependiente, patient.Paciente_Id, patient.Tipo_Relacion, dominio, "", false, "", "", true), false);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");
                    // Data is decoded only when isOk holds and data is neither missing nor JSON
                    // null. Otherwise status and message are returned without data.
                    if (response.isOk() && (!json.isNull("data"))) {
                        Gson gson = new GsonBuilder().create();
                        DependentRegister dependentRegister = gson.fromJson(json.getString("data"), DependentRegister.class);

                        response.setData(dependentRegister);
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.User.insertDependent", e);
            }

            return response;
        }

    }

    /**
     * Authentication, password and patient-record calls. The login variants differ in how they
     * choose the device token, local and record type, and in which side lists they store.
     */
    public static class Login {

        /**
         * Logs in with the app domain, the Connection record type and a device token. Besides
         * returning LoginInfo, it fills MedipuntoList on success, fills ProveedoresList when the
         * server asks the user to pick a provider, and fills EncuestaApp when a survey is present.
         * A missing status, message or data key throws and is logged, which gives an empty
         * ResultData.
         */
        public static ResultData<LoginInfo> loginUser(String userName, String password) {
            ResultData<LoginInfo> response;
            SettingApp settingsApp = new SettingApp();

            // For example, registration id "r1" yields "Android:r1"; an empty id still yields the
            // bare "Android:" prefix.
            String DeviceTokenValue = "Android:" + settingsApp.getRegistrationId();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getLogin();
            restClient.methodCallType = RestClientBase.CallType.POST;
            // LoginStructure receives the app domain, the Connection record type and an empty
            // local. The positional true before the token is passed in the same slot by every
            // login variant.
            restClient.data = DataJsonStructure.loginJsonStructure(new LoginStructure(userName, password, Connection.getDominio(), "", false, "", "", "", Connection.getRecordType(), true, DeviceTokenValue));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response = new ResultData<>();
                    response.status = json.getString("status");
                    response.message = json.getString("message");
                    Gson gson = new GsonBuilder().create();
                    // Decoded before any status check, so even an error reply yields a LoginInfo
                    // when data is an object. A JSON null data reaches Gson as the text "null" and
                    // decodes to null.
                    LoginInfo loginInfo = gson.fromJson(json.getString("data"), LoginInfo.class);

                    // Status is compared as an Object. equals matches because org.json keeps
                    // string values as String instances.
                    if (!json.get("status").equals("error")) {

                        // getJSONObject throws if data is not an object, which abandons the whole
                        // login through the catch below.
                        if (json.getJSONObject("data").has("Medipuntos")) {
                            //metodo para guardar el array list de los mediopuntos
                            MedipuntoList.setMedipuntos(json.getJSONObject("data").getJSONArray("Medipuntos"));
                        }
                    }

                    if (json.get("status").equals("error")) {
                        // Provider choice is signalled by status error together with this exact
                        // message. The Proveedores array is then required, or the call fails into
                        // the catch.
                        if (json.get("message").equals("LoginExitoso_EscogerProveedor")) {
                            //metodo para guardar el array list de los proveedores
                            ProveedoresList.setProveedores(json.getJSONObject("data").getJSONArray("Proveedores"));
                        }
                    }
                    // The flag defaults to true. A missing or non-boolean
                    // PermitirRegistroPacientes throws inside getBoolean, and the catch restores
                    // true.
                    boolean permitirRegistroTemp = true;
                    try {
                        permitirRegistroTemp = json.getBoolean("PermitirRegistroPacientes");
                    } catch (Exception ex) {
                        permitirRegistroTemp = true;
                    }

                    // Only a true value is written. A false flag leaves whatever Gson decoded into
                    // loginInfo.PermitirRegistroPacientes.
                    if (permitirRegistroTemp) {
                        if (loginInfo != null)
                            loginInfo.PermitirRegistroPacientes = true;
                    }
                    // The survey list is stored globally only when present, so a login without one
                    // leaves an earlier list in EncuestaApp untouched.
                    if (loginInfo != null && loginInfo.Encuesta != null) {

                        EncuestaApp.setEncuestaArrayList(loginInfo.Encuesta);
                    }
                    response.setData(loginInfo);
                    return response;
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.loginUser", e);
            }

            response = new ResultData<>();
            return response;
        }

        /**
         * Login variant for shared devices that reads the esMedipunto flag, device name and record
         * type from the MY_PREFERENCES file. Unlike the two-argument version, it does not store
         * Medipuntos or providers and never touches PermitirRegistroPacientes.
         */
        public static ResultData<LoginInfo> loginUser(String userName, String password, Context context) {
            ResultData<LoginInfo> response;
            SettingApp settingsApp = new SettingApp();

            SharedPreferences shared = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            // Boxed from the primitive getBoolean result, so it is never null.
            Boolean esMedipunto = shared.getBoolean("esMedipunto", false);
            String DeviceTokenValue;
            // A device flagged esMedipunto sends an empty device token instead of the
            // registration-id token.
            if (esMedipunto) {
                DeviceTokenValue = "";
            } else {
                DeviceTokenValue = "Android:" + settingsApp.getRegistrationId();
            }

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getLogin();
            restClient.methodCallType = RestClientBase.CallType.POST;

            // Local and record type come from preferences and default to empty strings. This
            // replaces the Connection.getRecordType value used by the other overloads.
            restClient.data = DataJsonStructure.loginJsonStructure(new LoginStructure(userName, password, Connection.getDominio(), "", false, "", "", shared.getString("nombreMedipunto", ""), shared.getString("recordTypeMedipunto", ""), true, DeviceTokenValue));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response = new ResultData<>();

                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    Gson gson = new GsonBuilder().create();
                    LoginInfo loginInfo = gson.fromJson(json.getString("data"), LoginInfo.class);

                    if (loginInfo != null && loginInfo.Encuesta != null) {

                        EncuestaApp.setEncuestaArrayList(loginInfo.Encuesta);
                    }
                    response.setData(loginInfo);
                    return response;
                }
            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.loginUser", e);
            }

            response = new ResultData<>();
            return response;
        }

        /**
         * Login against an explicit domain, built with the WithProvider structure and a trailing
         * true flag. It repeats the Medipuntos, PermitirRegistroPacientes and survey handling of
         * the two-argument version but never stores a provider list.
         */
        public static ResultData<LoginInfo> loginUser(String userName, String password, String dominio) {
            ResultData<LoginInfo> response;
            SettingApp settingsApp = new SettingApp();

            String DeviceTokenValue = "Android:" + settingsApp.getRegistrationId();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getLogin();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.loginJsonStructureWithProvider(new LoginStructureWithProvider(userName, password, dominio, "", false, "", "", "", Connection.getRecordType(), true, DeviceTokenValue, true));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response = new ResultData<>();

                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    Gson gson = new GsonBuilder().create();
                    LoginInfo loginInfo = gson.fromJson(json.getString("data"), LoginInfo.class);

                    if (!json.get("status").equals("error")) {

                        if (json.getJSONObject("data").has("Medipuntos")) {
                            //metodo para guardar el array list de los mediopuntos
                            MedipuntoList.setMedipuntos(json.getJSONObject("data").getJSONArray("Medipuntos"));
                        }
                    }

                    boolean permitirRegistroTemp = true;
                    try {
                        permitirRegistroTemp = json.getBoolean("PermitirRegistroPacientes");
                    } catch (Exception ex) {
                        permitirRegistroTemp = true;
                    }

                    if (permitirRegistroTemp) {
                        if (loginInfo != null)
                            loginInfo.PermitirRegistroPacientes = true;
                    }
                    if (loginInfo != null && loginInfo.Encuesta != null) {

                        EncuestaApp.setEncuestaArrayList(loginInfo.Encuesta);
                    }
                    response.setData(loginInfo);
                    return response;
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.loginUser", e);
            }

            response = new ResultData<>();
            return response;

        }

        /**
         * Starts password recovery for the app domain, with local and recordType supplied by the
         * caller. If the server answers status error with message
         * RecuperacionExitosa_EscogerProveedor, the provider list is stored and the response
         * returns without data. The domain-taking overload below accepts a chosen domain. Data is
         * decoded only when status is success.
         */
        public static ResultData<ResetPasswordResult> resetPassword(String userName, Boolean emailLocal, String email, Boolean segundaLlamada, String local, String recordType) {
            ResultData<ResetPasswordResult> response;
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getRecuperarPassword();
            restClient.methodCallType = RestClientBase.CallType.POST;
            restClient.data = DataJsonStructure.resetPasswordJsonStructure(new ResetPassword(userName, Connection.getDominio(), "", false, "", "", local, recordType, true, emailLocal, email, segundaLlamada));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;


            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response = new ResultData<>();
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    // This check comes before the success branch because the provider case carries
                    // status error yet still needs its data array read.
                    if (json.get("status").equals("error")) {
                        //metodo para guardar el array list de los proveedores
                        if (json.get("message").equals("RecuperacionExitosa_EscogerProveedor")) {
                            ProveedoresList.setProveedores(json.getJSONObject("data").getJSONArray("Proveedores"));
                            // The early return skips decoding, so status stays error and data
                            // stays unset.
                            return response;
                        }
                    }
                    // status is non-null here because getString succeeded above, so calling equals
                    // on it cannot throw.
                    if (response.status.equals("success")) {
                        Gson gson = new GsonBuilder().create();
                        ResetPasswordResult resultReset = gson.fromJson(json.getString("data"), ResetPasswordResult.class);
                        response.setData(resultReset);
                    }

                    return response;
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.resetPassword", e);
            }

            response = new ResultData<>();
            return response;
        }

        /**
         * The same recovery call against a given domain, using the WithProvider structure. It has
         * no provider-choice branch, so an error status just returns status and message.
         */
        public static ResultData<ResetPasswordResult> resetPassword(String userName, String dominio, Boolean emailLocal, String email, Boolean segundaLlamada, String local, String recordType) {
            ResultData<ResetPasswordResult> response;
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getRecuperarPassword();
            restClient.methodCallType = RestClientBase.CallType.POST;
            restClient.data = DataJsonStructure.resetPasswordJsonStructureWithProvider(new ResetPasswordWithProvider(userName, dominio, "", false, "", "", local, recordType, true, true, emailLocal, email, segundaLlamada));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;


            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response = new ResultData<>();
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    if (response.status.equals("success")) {
                        Gson gson = new GsonBuilder().create();
                        ResetPasswordResult resultReset = gson.fromJson(json.getString("data"), ResetPasswordResult.class);
                        response.setData(resultReset);
                    }

                    return response;
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.resetPassword", e);
            }

            response = new ResultData<>();
            return response;
        }

        /**
         * Marks a notification as read for a patient. Only status and message are returned; any
         * failure leaves the initial empty ResultData.
         */
        public static ResultData marcarNotificacionLeida(String idNotificacion, String idPaciente) {
            ResultData response = new ResultData();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getNotificacionLeida();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.notificacionLeidaJsonStructure(idNotificacion, idPaciente);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.marcarNotificacionLeida", e);
            }

            return response;
        }

        /**
         * Registers a primary account holder under the app domain: EsDependiente is false and the
         * relation fields are empty. It returns the created LoginInfo and stores its survey list
         * when present. loginEspecial is forwarded to the JSON builder unchanged.
         */
        public static ResultData<LoginInfo> insertPatient(PatientService patient, Boolean loginEspecial) {
            ResultData<LoginInfo> response;
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getInsertarPaciente();
            restClient.methodCallType = RestClientBase.CallType.POST;
            restClient.data = DataJsonStructure.insertPatientJsonStructure(new InsertPatient(patient, false, "", "", Connection.getDominio(), "", false, "", "", true), loginEspecial);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response = new ResultData<>();
                    response.status = json.getString("status");
                    response.message = json.getString("message");
                    Gson gson = new GsonBuilder().create();
                    // Decoded whatever the status, so a rejected registration may still carry a
                    // LoginInfo when the server sends data.
                    LoginInfo loginInfo = gson.fromJson(json.getString("data"), LoginInfo.class);
                    response.setData(loginInfo);

                    if (loginInfo != null && loginInfo.Encuesta != null) {
                        EncuestaApp.setEncuestaArrayList(loginInfo.Encuesta);

                    }

                    return response;
                }
            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.insertPatient", e);
            }

            response = new ResultData<>();
            return response;
        }

        /**
         * Registration from a shared device: the same request plus nombreMedipunto,
         * recordTypeMedipunto and planMedipunto from preferences, each empty when unset.
         */
        public static ResultData<LoginInfo> insertPatient(PatientService patient, Context context, Boolean loginEspecial) {
            ResultData<LoginInfo> response;
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getInsertarPaciente();
            restClient.methodCallType = RestClientBase.CallType.POST;
            SharedPreferences shared = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            restClient.data = DataJsonStructure.insertPatientJsonStructure(new InsertPatient(patient, false, "", "", Connection.getDominio(), "", false, "", "", true, shared.getString("nombreMedipunto", ""), shared.getString("recordTypeMedipunto", ""), shared.getString("planMedipunto", "")), loginEspecial);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response = new ResultData<>();
                    response.status = json.getString("status");
                    response.message = json.getString("message");
                    Gson gson = new GsonBuilder().create();
                    LoginInfo loginInfo = gson.fromJson(json.getString("data"), LoginInfo.class);
                    // Data is set before the survey step, so a failure while storing the survey
                    // cannot remove it.
                    response.setData(loginInfo);

                    if (loginInfo != null && loginInfo.Encuesta != null) {
                        EncuestaApp.setEncuestaArrayList(loginInfo.Encuesta);
                    }
                    return response;
                }
            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.insertPatient", e);
            }

            response = new ResultData<>();
            return response;
        }

        /**
         * Changes the password and returns a fresh LoginInfo when the server sends one. It always
         * sends the registration-id device token, and sends the password copy only for special
         * logins. loginSpecial must be non-null: unboxing a null Boolean throws before any request
         * is made.
         */
        public static ResultData<LoginInfo> changePassword(String userName, String oldPassword, String newPassword, String local, String recordType, String copiaPassword, Boolean loginSpecial) {
            SettingApp settingsApp = new SettingApp();
            String DeviceTokenValue = "Android:" + settingsApp.getRegistrationId();
            ResultData<LoginInfo> response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getCambioLogin();
            restClient.methodCallType = RestClientBase.CallType.POST;

            // For example, loginSpecial false with copiaPassword "x" sends "", while true sends
            // "x".
            String copiaPasswordSent = loginSpecial ? copiaPassword : "";
            restClient.data = DataJsonStructure.changePasswordJsonStructure(new ChangePassword(oldPassword, newPassword, "", false, DeviceTokenValue, userName, Connection.getDominio(), "", false, "", "", local, recordType, true, copiaPasswordSent));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;


            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    // LoginInfo is decoded only on isOk with data present. A rejected change still
                    // returns its status and message.
                    if (response.isOk() && (!json.isNull("data"))) {
                        Gson gson = new GsonBuilder().create();
                        LoginInfo loginInfo = gson.fromJson(json.getString("data"), LoginInfo.class);
                        response.setData(loginInfo);
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.changePassword", e);
            }
            return response;
        }

        /**
         * Updates a patient's cedula, birth date, phone and insurer, passing every other builder
         * field as empty or false. It returns status and message, or an empty result on failure.
         */
        public static ResultData updatePatient(String idpaciente, String cedula, Date fechaNacimiento, String telefono, String aseguradora, boolean isDependent) {

            ResultData response;
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getModificaPaciente();
            restClient.methodCallType = RestClientBase.CallType.POST;

            // The builder takes twenty positional values. Shifting one argument silently moves a
            // value into a different request field.
            restClient.data = DataJsonStructure.updatePatientJsonStructure(idpaciente, "", "", cedula, fechaNacimiento, "", telefono, "", "", "", "", "", "", "", "", "", "", isDependent, false, aseguradora);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response = new ResultData();
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    return response;
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Login.updatePatient", e);
            }
            response = new ResultData();
            return response;
        }
    }

    /**
     * Registers or deregisters this device as a shared point under the given domain, with its
     * model, operating system and version.
     */
    public static class ActivateMedipunto {
        /**
         * Once the call succeeds, data is never null. It holds a decoded ActivateMedipuntoResponse
         * only when activating and the message is Medipunto_Activado, and otherwise the empty
         * instance created first. Only JSONException is caught, so other runtime errors reach the
         * caller.
         */
        public static ResultData<ActivateMedipuntoResponse> activateMedipunto(String dominio, String idDispositivo, boolean activar, String modeloDispositivo, String sistemaOperativo, String version) {
            ActivateMedipuntoResponse medipunto = new ActivateMedipuntoResponse();

            ResultData<ActivateMedipuntoResponse> response = new ResultData<>();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getActivarMedipunto();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.activateMedipuntoJsonStructure(new ActivateMedipuntoStructure(dominio, idDispositivo, activar, modeloDispositivo, sistemaOperativo, version));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {

                    if (activar) {
                        // The exact message, not the status, decides whether the data block is
                        // decoded.
                        if (json.getString("message").equals("Medipunto_Activado")) {
                            Gson gson = new GsonBuilder().create();
                            medipunto = gson.fromJson(json.getString("data"), ActivateMedipuntoResponse.class);
                            response.message = json.getString("message");
                        } else {
                            response.message = json.getString("message");
                        }
                    } else {
                        response.message = json.getString("message");
                    }

                    // Assigned after the branches on every successful call, whichever branch ran.
                    response.status = json.getString("status");
                    response.message = json.getString("message");
                    response.setData(medipunto);
                }


            } catch (JSONException e) {
                Logger.logError("SalesForceService.Activate.Medipunto", e);
            }
            return response;
        }
    }

    /**
     * Payment records on the backend, plus the charge request sent to the external gateway.
     */
    public static class Payment {

        /**
         * Records a payment tied to a scheduled appointment: idCita goes into idcitaprogramada
         * while idcita stays empty. Domain and specialty come from Connection. On isOk with data
         * present, it returns the new payment id from data.idPago.
         */
        public static ResultData<String> insertPayment(String idPaciente, String status_pago, String monto, String producto, String moneda, String segundaMoneda, Boolean actualizarTasa, String pais, String metodoPago, double tasa, String idCita) {

            ResultData<String> response = new ResultData<>();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getInsertaPago();
            restClient.methodCallType = RestClientBase.CallType.POST;

            // Every request field is assigned explicitly; those the app does not use are set to
            // empty strings.
            InsertPaymentRequest insertPaymentRequest = new InsertPaymentRequest();
            insertPaymentRequest.idpaciente = idPaciente;
            insertPaymentRequest.status_pago = status_pago;
            insertPaymentRequest.producto = producto;
            insertPaymentRequest.moneda = moneda;
            insertPaymentRequest.segunda_moneda = segundaMoneda;
            insertPaymentRequest.actualizar_tasa = actualizarTasa;
            insertPaymentRequest.pais = pais;
            insertPaymentRequest.idmetodopago = metodoPago;
            insertPaymentRequest.idplan = "";
            insertPaymentRequest.idcita = "";
            insertPaymentRequest.idcodpac = "";
            insertPaymentRequest.iddoctor = "";
            insertPaymentRequest.idcitaprogramada = idCita;
            insertPaymentRequest.ip = "";
            insertPaymentRequest.local = "";
            insertPaymentRequest.record_type = "";
            insertPaymentRequest.monto = monto;
            insertPaymentRequest.tasa_cambio = tasa;
            insertPaymentRequest.dominio = Connection.getDominio();
            // The specialty comes from the same Connection source that insertQueue uses for
            // especialista.
            insertPaymentRequest.especialidad = Connection.getEspecialista();

            restClient.data = DataJsonStructure.insertPaymentJsonStructure(insertPaymentRequest);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    if (response.isOk() && (!json.isNull("data"))) {
                        // getString throws if data lacks idPago. The catch then logs, and the
                        // response keeps status and message but no id.
                        response.setData(json.getJSONObject("data").getString("idPago"));
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Payment.insertPayment", e);
            }


            return response;
        }

        /**
         * The same payment record without an appointment: idcitaprogramada is sent empty.
         */
        public static ResultData<String> insertPayment(String idPaciente, String status_pago, String monto, String producto, String moneda, String segundaMoneda, Boolean actualizarTasa, String pais, String metodoPago, double tasa) {

            ResultData<String> response = new ResultData<>();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getInsertaPago();
            restClient.methodCallType = RestClientBase.CallType.POST;

            InsertPaymentRequest insertPaymentRequest = new InsertPaymentRequest();
            insertPaymentRequest.idpaciente = idPaciente;
            insertPaymentRequest.status_pago = status_pago;
            insertPaymentRequest.producto = producto;
            insertPaymentRequest.moneda = moneda;
            insertPaymentRequest.segunda_moneda = segundaMoneda;
            insertPaymentRequest.actualizar_tasa = actualizarTasa;
            insertPaymentRequest.pais = pais;
            insertPaymentRequest.idmetodopago = metodoPago;
            insertPaymentRequest.idplan = "";
            insertPaymentRequest.idcita = "";
            insertPaymentRequest.idcodpac = "";
            insertPaymentRequest.iddoctor = "";
            insertPaymentRequest.idcitaprogramada = "";
            insertPaymentRequest.ip = "";
            insertPaymentRequest.local = "";
            insertPaymentRequest.record_type = "";
            insertPaymentRequest.monto = monto;
            insertPaymentRequest.tasa_cambio = tasa;
            insertPaymentRequest.dominio = Connection.getDominio();
            insertPaymentRequest.especialidad = Connection.getEspecialista();

            restClient.data = DataJsonStructure.insertPaymentJsonStructure(insertPaymentRequest);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    if (response.isOk() && (!json.isNull("data"))) {
                        response.setData(json.getJSONObject("data").getString("idPago"));
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Payment.insertPayment", e);
            }


            return response;
        }

        /**
         * Asks the external gateway to charge. Unlike the backend calls, it uses a URL and
         * basic-auth credentials from Connection instead of the bearer token. status becomes
         * success or failed from the gateway's completion flag.
         */
        public static ResultData cycleLogic(String externalID, String idServicio, String idMetodoPago, String moneda) {
            ResultData response = new ResultData<>();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Connection.getCycleLogicKeyUrl();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.cycleLogicJsonStructure(externalID, idServicio, idMetodoPago, moneda);

            restClient.userName = Connection.getCycleLogicKeyUser();
            restClient.password = Connection.getCycleLogicKeyPass();
            // Credentials travel as userName and password with isBasicAuth set. No Authorization
            // header is added here.
            restClient.isBasicAuth = true;
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    // CycleLogic answers Success, Message and Data; the charge is made only when
                    // Data.Completado is true.
                    response.status = json.getJSONObject("Data").getBoolean("Completado") ? "success" : "failed";
                    // If Message is missing, status is already set when getString throws. The
                    // result then keeps status without a message, and the error is logged.
                    response.message = json.getString("Message");
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Payment.cycleLogic", e);
            }

            return response;
        }

        /**
         * Reports the outcome of a charge for an existing payment. status_pago is upper-cased, so
         * "approved" becomes "APPROVED". status_pago must be non-null, because toUpperCase runs
         * before the try.
         */
        public static ResultData updatePayment(String idPago, String status_pago, String monto, String moneda, String metodoPago, String transactionId, String razon, String idCita) {
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getActualizaPago();
            restClient.methodCallType = RestClientBase.CallType.POST;

            UpdatePaymentRequest updatePaymentRequest = new UpdatePaymentRequest();
            updatePaymentRequest.idpago = idPago;
            updatePaymentRequest.idmetodopago = metodoPago;
            updatePaymentRequest.status_pago = status_pago.toUpperCase(); //orderStatus
            updatePaymentRequest.tranid = transactionId;
            updatePaymentRequest.monto = monto; //amount
            updatePaymentRequest.moneda = moneda;
            // userhasaccount is always true and origen carries the app domain; the
            // gateway-specific fields are sent empty.
            updatePaymentRequest.userhasaccount = true;
            updatePaymentRequest.origen = Connection.getDominio();
            updatePaymentRequest.parent_tranid = "";
            updatePaymentRequest.razon = razon;
            updatePaymentRequest.pasarela_id = "";
            updatePaymentRequest.ip = "";
            updatePaymentRequest.paymenttype = "";
            updatePaymentRequest.codigo_autorizacion = "";
            updatePaymentRequest.digitos_tarjeta = "";

            restClient.data = DataJsonStructure.updatePaymentJsonStructure(updatePaymentRequest);


            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Payment.insertPayment", e);
            }

            return response;
        }

        /**
         * The same update, but it sends status_pago exactly as given, with no case change.
         */
        public static ResultData updatePayment(String idPago, String status_pago, String monto, String moneda, String metodoPago, String transactionId, String razon) {
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getActualizaPago();
            restClient.methodCallType = RestClientBase.CallType.POST;

            UpdatePaymentRequest updatePaymentRequest = new UpdatePaymentRequest();
            updatePaymentRequest.idpago = idPago;
            updatePaymentRequest.idmetodopago = metodoPago;
            updatePaymentRequest.status_pago = status_pago; //orderStatus
            updatePaymentRequest.tranid = transactionId;
            updatePaymentRequest.monto = monto; //amount
            updatePaymentRequest.moneda = moneda;
            updatePaymentRequest.userhasaccount = true;
            updatePaymentRequest.origen = Connection.getDominio();
            updatePaymentRequest.parent_tranid = "";
            updatePaymentRequest.razon = razon;
            updatePaymentRequest.pasarela_id = "";
            updatePaymentRequest.ip = "";
            updatePaymentRequest.paymenttype = "";
            updatePaymentRequest.codigo_autorizacion = "";
            updatePaymentRequest.digitos_tarjeta = "";

            restClient.data = DataJsonStructure.updatePaymentJsonStructure(updatePaymentRequest);


            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Payment.insertPayment", e);
            }

            return response;
        }
    }

    /**
     * Appointment validation, queue entry and exit, scheduled appointments, follow-up and survey
     * replies.
     */
    public static class Quote {

        /**
         * Checks whether a patient may book a service in a country, using the Connection record
         * type and no promo code. It decodes ValidateQuote only on isOk with data present;
         * otherwise it returns status and message alone.
         */
        public static ResultData<ValidateQuote> validateQuote(String idPacienteUser, String idPacienteCita, String idServicio, String pais) {
            ResultData<ValidateQuote> response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getValidacionesCita();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.validateQuoteJsonStructure(new ValidateQuoteRequest(idPacienteUser, idPacienteCita, idServicio, pais, "", "", Connection.getRecordType(), true, "", ""));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    if (response.isOk() && (!json.isNull("data"))) {
                        Gson gson = new GsonBuilder().create();
                        ValidateQuote validate = gson.fromJson(json.getString("data"), ValidateQuote.class);
                        response.setData(validate);
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.validateQuote", e);
            }

            return response;
        }

        /**
         * Promo-code variant. It posts to its own endpoint through the promo-code builder, with
         * codigoPromocional in the last request field.
         */
        public static ResultData<ValidateQuote> validateQuote(String idPacienteUser, String idPacienteCita, String idServicio, String pais, String codigoPromocional) {
            ResultData<ValidateQuote> response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getValidacionesCitaPromoCode();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.validateQuotePromoCodeJsonStructure(new ValidateQuoteRequest(idPacienteUser, idPacienteCita, idServicio, pais, "", "", Connection.getRecordType(), true, "", codigoPromocional));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    if (response.isOk() && (!json.isNull("data"))) {
                        Gson gson = new GsonBuilder().create();
                        ValidateQuote validate = gson.fromJson(json.getString("data"), ValidateQuote.class);
                        response.setData(validate);
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.validateQuotePromoCode", e);
            }

            return response;
        }

        /**
         * Shared-device variant. Local and record type come from preferences instead of
         * Connection, each empty if unset.
         */
        public static ResultData<ValidateQuote> validateQuote(String idPacienteUser, String idPacienteCita, String idServicio, String pais, Context context) {
            ResultData<ValidateQuote> response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getValidacionesCita();
            restClient.methodCallType = RestClientBase.CallType.POST;

            // Validaremos si es medipunto: ya sea doctor o box (el campo que varia es el nombre y el recordType)
            SharedPreferences shared = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            Boolean esMedipunto = shared.getBoolean("esMedipunto", false);

            restClient.data = DataJsonStructure.validateQuoteJsonStructure(new ValidateQuoteRequest(idPacienteUser, idPacienteCita, idServicio, pais, "", shared.getString("nombreMedipunto", ""), shared.getString("recordTypeMedipunto", ""), true, "", ""));

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    if (response.isOk() && (!json.isNull("data"))) {

                        Gson gson = new GsonBuilder().create();
                        ValidateQuote validate = gson.fromJson(json.getString("data"), ValidateQuote.class);
                        response.setData(validate);
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.validateQuote", e);
            }

            return response;
        }

        /**
         * Removes a patient from the waiting queue, forwarding abandonment to the request builder.
         * Only status and message are returned.
         */
        public static ResultData removeQueue(String idPaciente, Boolean abandonment) {
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getSacarDeCola();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.removeQueueJsonStructure(idPaciente, abandonment);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.removeQueue", e);
            }


            return response;
        }

        /**
         * Validates a scheduled appointment. It writes the device token into
         * validarCitaProgramada.nCitaA before serializing, so the caller's object is changed, and
         * nCitaA must be non-null. status is set only to success; otherwise it keeps ResultData's
         * initial value, while message and data are taken on any successful call.
         */
        public static ResultData validateProgrammedQuote(ValidarCitaProgramada validarCitaProgramada) {
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getValidarCitaProgramada();
            restClient.methodCallType = RestClientBase.CallType.POST;
            SettingApp settingsApp = new SettingApp();
            validarCitaProgramada.nCitaA.Device_Token__c = "Android:" + settingsApp.getRegistrationId();

            restClient.data = DataJsonStructure.validateProgrammedQueueJsonStructure(validarCitaProgramada);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;
            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    // Any other status, such as error, is not copied, so the caller sees the
                    // initial status.
                    if (json.getString("status").equals("success")) {
                        response.status = "success";
                    }
                    response.message = json.getString("message");
                    Gson gson = new GsonBuilder().create();
                    // Decoded whatever the status, so a rejected validation can still carry a
                    // ValidarCitaProgramadaRespuesta.
                    ValidarCitaProgramadaRespuesta validate = gson.fromJson(json.getString("data"), ValidarCitaProgramadaRespuesta.class);
                    response.setData(validate);
                }
            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.insertQueue", e);
            }

            return response;
        }

        /**
         * Creates a scheduled appointment and returns its id. The device token written into
         * programarCita is empty for shared devices and the registration-id token otherwise;
         * isMedipunto must be non-null. Unlike the other calls, it reads a boolean success field
         * and an id field rather than status and message.
         */
        public static ResultData insertProgrammedQuote(ProgramarCita programarCita, Boolean isMedipunto) {
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getInsertarCitaProgramada();
            restClient.methodCallType = RestClientBase.CallType.POST;

            if (isMedipunto) {
                programarCita.Device_Token__c = "";
            } else {
                SettingApp settingsApp = new SettingApp();
                programarCita.Device_Token__c = "Android:" + settingsApp.getRegistrationId();
            }

            restClient.data = DataJsonStructure.insertProgrammedQueueJsonStructure(programarCita);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;
            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    // getBoolean throws when success is missing, which skips the id and leaves
                    // data unset.
                    if (json.getBoolean("success")) {
                        response.status = "success";
                    }

                    // Data is set on any successful call, even when success is false, as long as
                    // id is present.
                    CitaProgramadaResponse cpr = new CitaProgramadaResponse();
                    cpr.id = json.getString("id");
                    // Se descartan los tres últimos caracteres del id recibido
                    cpr.id = cpr.id.substring(0, cpr.id.length() - 3);
                    response.setData(cpr);
                }
            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.insertQueue", e);
            }

            return response;
        }

        /**
         * Puts the patient in the waiting queue for the service and country of the stored
         * LoginInfo, with the specialist from Connection and no linked appointment. LoginInfoApp
         * must hold a LoginInfo, or the method throws before the request is sent. On isOk with
         * data, it returns the decoded VCData.
         */
        public static ResultData insertQueue(String idPaciente, Boolean ptoSalud, int minutosPaciente) {
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getIngresarCola();
            restClient.methodCallType = RestClientBase.CallType.POST;

            InsertQueueRequest insertQueueRequest = new InsertQueueRequest();
            insertQueueRequest.idpaciente = idPaciente;
            insertQueueRequest.idservicio = LoginInfoApp.getLoginInfo().idServicio;
            insertQueueRequest.flag_ptosalud = ptoSalud;
            insertQueueRequest.pais = LoginInfoApp.getLoginInfo().pais;
            insertQueueRequest.idcontacto = "";
            insertQueueRequest.factura = "";
            insertQueueRequest.presion = "";
            // Vital signs are not collected here: the numeric ones are sent as zero and pressure
            // as an empty string.
            insertQueueRequest.temperatura = 0.0;
            insertQueueRequest.frecuencia_cardiaca = 0.0;
            insertQueueRequest.peso = 0.0;
            insertQueueRequest.glicemia = 0.0;
            insertQueueRequest.tokbox_id = "";
            insertQueueRequest.token_paciente = "";
            insertQueueRequest.token_doctor = "";
            insertQueueRequest.token_control_calidad = "tokenControlCalidad";
            insertQueueRequest.especialista = Connection.getEspecialista();
            insertQueueRequest.idcita_agendada = "";
            insertQueueRequest.isMobile = true;
            insertQueueRequest.dispositivo = "";
            // Filled by the same DataJsonStructure helper that insertLog uses, so both requests
            // carry the same browser block.
            insertQueueRequest.browser = DataJsonStructure.browserJsonStructure();
            insertQueueRequest.user_agent = "";
            insertQueueRequest.ip = "";
            insertQueueRequest.minutos_paciente = minutosPaciente;
            insertQueueRequest.appId = Connection.getDominio();
            SettingApp settingsApp = new SettingApp();
            // The same "Android:" plus registration-id token that the login calls send.
            insertQueueRequest.device_token = "Android:" + settingsApp.getRegistrationId();
            insertQueueRequest.orden_servicio = "";
            insertQueueRequest.local = "";
            insertQueueRequest.recordType = Connection.getRecordType();

            restClient.data = DataJsonStructure.insertQueueJsonStructure(insertQueueRequest);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;


            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    if (response.isOk() && (!json.isNull("data"))) {
                        Gson gson = new GsonBuilder().create();
                        VCData vcData = gson.fromJson(json.getString("data"), VCData.class);
                        response.setData(vcData);
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.insertQueue", e);
            }


            return response;
        }

        /**
         * Queue entry for a scheduled appointment. The given doctor name replaces the Connection
         * specialist and idCita fills idcita_agendada; everything else matches the three-argument
         * version.
         */
        public static ResultData insertQueue(String idPaciente, Boolean ptoSalud, int minutosPaciente, String idCita, String nombreMedico) {
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getIngresarCola();
            restClient.methodCallType = RestClientBase.CallType.POST;

            InsertQueueRequest insertQueueRequest = new InsertQueueRequest();
            insertQueueRequest.idpaciente = idPaciente;
            insertQueueRequest.idservicio = LoginInfoApp.getLoginInfo().idServicio;
            insertQueueRequest.flag_ptosalud = ptoSalud;
            insertQueueRequest.pais = LoginInfoApp.getLoginInfo().pais;
            insertQueueRequest.idcontacto = "";
            insertQueueRequest.factura = "";
            insertQueueRequest.presion = "";
            insertQueueRequest.temperatura = 0.0;
            insertQueueRequest.frecuencia_cardiaca = 0.0;
            insertQueueRequest.peso = 0.0;
            insertQueueRequest.glicemia = 0.0;
            insertQueueRequest.tokbox_id = "";
            insertQueueRequest.token_paciente = "";
            insertQueueRequest.token_doctor = "";
            insertQueueRequest.token_control_calidad = "tokenControlCalidad";
            insertQueueRequest.especialista = nombreMedico;
            insertQueueRequest.idcita_agendada = idCita;
            insertQueueRequest.isMobile = true;
            insertQueueRequest.dispositivo = "";
            insertQueueRequest.browser = DataJsonStructure.browserJsonStructure();
            insertQueueRequest.user_agent = "";
            insertQueueRequest.ip = "";
            insertQueueRequest.minutos_paciente = minutosPaciente;
            insertQueueRequest.appId = Connection.getDominio();
            SettingApp settingsApp = new SettingApp();
            insertQueueRequest.device_token = "Android:" + settingsApp.getRegistrationId();
            insertQueueRequest.orden_servicio = "";
            insertQueueRequest.local = "";
            insertQueueRequest.recordType = Connection.getRecordType();

            restClient.data = DataJsonStructure.insertQueueJsonStructure(insertQueueRequest);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;


            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    if (response.isOk() && (!json.isNull("data"))) {
                        Gson gson = new GsonBuilder().create();
                        VCData vcData = gson.fromJson(json.getString("data"), VCData.class);
                        response.setData(vcData);
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.insertQueue", e);
            }


            return response;
        }

        /**
         * Shared-device queue entry. The device token is empty when esMedipunto is set, and local
         * and record type come from preferences rather than being empty and taken from
         * Connection.getRecordType.
         */
        public static ResultData insertQueue(String idPaciente, Boolean ptoSalud, int minutosPaciente, Context context) {

            SharedPreferences shared = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getIngresarCola();
            restClient.methodCallType = RestClientBase.CallType.POST;

            InsertQueueRequest insertQueueRequest = new InsertQueueRequest();
            insertQueueRequest.idpaciente = idPaciente;
            insertQueueRequest.idservicio = LoginInfoApp.getLoginInfo().idServicio;
            insertQueueRequest.flag_ptosalud = ptoSalud;
            insertQueueRequest.pais = LoginInfoApp.getLoginInfo().pais;
            insertQueueRequest.idcontacto = "";
            insertQueueRequest.factura = "";
            insertQueueRequest.presion = "";
            insertQueueRequest.temperatura = 0.0;
            insertQueueRequest.frecuencia_cardiaca = 0.0;
            insertQueueRequest.peso = 0.0;
            insertQueueRequest.glicemia = 0.0;
            insertQueueRequest.tokbox_id = "";
            insertQueueRequest.token_paciente = "";
            insertQueueRequest.token_doctor = "";
            insertQueueRequest.token_control_calidad = "tokenControlCalidad";
            insertQueueRequest.especialista = Connection.getEspecialista();
            insertQueueRequest.idcita_agendada = "";
            insertQueueRequest.isMobile = true;
            insertQueueRequest.dispositivo = "";
            insertQueueRequest.browser = DataJsonStructure.browserJsonStructure();
            insertQueueRequest.user_agent = "";
            insertQueueRequest.ip = "";
            insertQueueRequest.minutos_paciente = minutosPaciente;
            insertQueueRequest.appId = Connection.getDominio();
            insertQueueRequest.orden_servicio = "";
            // The flag is read from preferences on each call, so a change takes effect on the next
            // queue request.
            if (shared.getBoolean("esMedipunto", false)) {
                insertQueueRequest.device_token = "";
            } else {
                SettingApp settingsApp = new SettingApp();
                insertQueueRequest.device_token = "Android:" + settingsApp.getRegistrationId();
            }
            insertQueueRequest.local = shared.getString("nombreMedipunto", "");
            insertQueueRequest.recordType = shared.getString("recordTypeMedipunto", "");

            restClient.data = DataJsonStructure.insertQueueJsonStructure(insertQueueRequest);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;


            //Call webservice
            try {
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = json.getString("status");
                    response.message = json.getString("message");

                    if (response.isOk() && (!json.isNull("data"))) {
                        Gson gson = new GsonBuilder().create();
                        VCData vcData = gson.fromJson(json.getString("data"), VCData.class);
                        response.setData(vcData);
                    }

                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.insertQueue", e);
            }


            return response;
        }

        /**
         * Requests follow-up for a patient. On a successful call, the raw response body is
         * returned as data without parsing, and status and message stay unset.
         */
        public static ResultData insertTrackingPatient(String idPatient, String idService, String idRepresentative) {
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getPacienteSolicitaSeguimiento();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.insertTrackingPatientJsonStructure(idPatient, idService, idRepresentative);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                // Kept as a String rather than parsed, so a non-JSON reply is not an error here.
                String resultInsertTrackingPatient = restClient.ExecuteCall();

                if (restClient.isSuccessCall) {
                    response.setData(resultInsertTrackingPatient);
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.insertTrackingPatient", e);
            }


            return response;
        }

        /**
         * Stores one survey answer. On a successful call, it returns status and message, plus the
         * whole parsed response JSONObject as data.
         */
        public static ResultData insertPollReply(String idpaciente, String idpregunta, String idcita, String textorespuesta, Integer numerorespuesta, String respuesta_abierta) {
            ResultData response = new ResultData<>();

            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getGuardaRespuestaEncuesta();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.insertPollReplyJsonStructure(idpaciente, idpregunta, idcita, textorespuesta, numerorespuesta, respuesta_abierta);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                JSONObject resultInsertPollReply = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall) {
                    response.status = resultInsertPollReply.getString("status");
                    response.message = resultInsertPollReply.getString("message");

                    response.setData(resultInsertPollReply);
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Quote.insertTrackingPatient", e);
            }


            return response;
        }
    }

    /**
     * Audit logging sent to the backend.
     */
    public static class LogSalesForce {
        /**
         * Sends an app log entry identified by interface, action, user name, cedula and patient
         * id. The domain goes in the URL field and cookies is false. The raw response body becomes
         * the data; status is never set.
         */
        public static ResultData<String> insertLog(String interfaz, String accion, String nombreUsuario, String cedula, String idPaciente) {
            ResultData<String> response = new ResultData<>();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getInsertarLog();
            restClient.methodCallType = RestClientBase.CallType.POST;

            InsertLogRequest insertLogRequest = new InsertLogRequest();
            insertLogRequest.from_interfaz = interfaz;
            insertLogRequest.accion = accion;
            insertLogRequest.resultado_log = "";
            insertLogRequest.busqueda_por = "";
            insertLogRequest.termino_busqueda = "";
            insertLogRequest.nombre_de_usuario = nombreUsuario;
            insertLogRequest.datos_nuevo_paciente = "";
            insertLogRequest.datos_paciente = "";
            insertLogRequest.nacionalidad = "";
            insertLogRequest.num_factura = "";
            insertLogRequest.idpaciente = idPaciente;
            insertLogRequest.idcontacto = "";
            insertLogRequest.idaccount = "";
            insertLogRequest.URL = Connection.getDominio();
            insertLogRequest.user_agent = "";
            insertLogRequest.cookies = false;
            insertLogRequest.ip = "";
            insertLogRequest.browser = DataJsonStructure.browserJsonStructure();

            // TextUtils.isEmpty treats null and "" alike, so either one sends an empty cedula
            // rather than null.
            if (!TextUtils.isEmpty(cedula)) {
                insertLogRequest.cedula = cedula;
            } else {
                insertLogRequest.cedula = "";
            }

            restClient.data = DataJsonStructure.insertLogJsonStructure(insertLogRequest);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                String resultInsertLog = restClient.ExecuteCall();

                if (restClient.isSuccessCall) {
                    response.setData(resultInsertLog);
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.LogSalesForce.insertLog", e);
            }
            return response;
        }

        /**
         * Sends a log text for the queue row idFilaPacientes. Like insertLog, it returns the raw
         * body as data without a status.
         */
        public static ResultData<String> logVideoConferencia(String idFilaPacientes, String log) {
            ResultData<String> response = new ResultData<>();
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.url = Address.getLogVideo();
            restClient.methodCallType = RestClientBase.CallType.POST;

            restClient.data = DataJsonStructure.logVideoConferenciaJsonStructure(idFilaPacientes, log);

            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = true;

            //Call webservice
            try {
                String resultInsertLog = restClient.ExecuteCall();

                if (restClient.isSuccessCall) {
                    response.setData(resultInsertLog);
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.LogSalesForce.logVideoConferencia", e);
            }
            return response;
        }

    }

    /**
     * Read-only GET queries. Each builds a query string, URL-encodes it and appends it to
     * Address.getQueries(), then requires both a successful call and done true in the reply.
     */
    public static class Query {

        // Escapa barras invertidas y comillas simples de un valor usado dentro de un literal SOQL
        private static String escapeSoql(String value) {
            if (value == null) {
                return null;
            }
            return value.replace("\\", "\\\\").replace("'", "\\'");
        }

        // Construye una lista de literales SOQL a partir de valores separados por comas, con o sin comillas simples
        private static String soqlLiteralList(String values) {
            if (values == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (String item : values.split(",")) {
                String value = item.trim();
                // The length check keeps a lone "'" from being stripped to nothing; it is escaped
                // and quoted instead.
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append('\'').append(escapeSoql(value)).append('\'');
            }
            return builder.toString();
        }

        /**
         * Lists the countries where the app domain's service is active in the app. The doubled %%
         * makes String.format emit literal wildcards, so domain "abc" gives LIKE '%abc%'. Records
         * decode into a List<Country>, and any failure gives an empty ResultData.
         */
        public static ResultData<List<Country>> listCountry() {
            ResultData<List<Country>> response;
            RestClientSalesForce restClient = new RestClientSalesForce();

            restClient.methodCallType = RestClientBase.CallType.GET;
            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = false;


            try {
                // URLEncoder turns spaces into "+" and escapes quotes and percent signs, so the
                // whole query fits in one URL parameter.
                final String query = URLEncoder.encode(String.format("SELECT Id, Pais__c FROM Pais_Servicio__c WHERE Servicio__r.Dominios__c LIKE '%%%s%%' AND D2C_Activo_App__c=true", Connection.getDominio()), "UTF-8");
                restClient.url = Address.getQueries() + query;

                //Call webservice
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                // A reply with done false is treated as a failure, so no partial record set is
                // ever returned.
                if (restClient.isSuccessCall && json.getBoolean("done")) {

                    response = new ResultData<>();
                    response.status = "success";
                    Gson gson = new GsonBuilder().create();
                    // The anonymous TypeToken keeps the generic List<Country> type at runtime, so
                    // Gson builds Country elements rather than plain maps.
                    List<Country> countries = gson.fromJson(json.getString("records"), new TypeToken<List<Country>>() {
                    }.getType());
                    response.setData(countries);

                    return response;
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Query.listCountry", e);
            }

            response = new ResultData<>();
            return response;
        }

        /**
         * Lists a patient's dependents from relation records that have Dependencia__c true and are
         * not deleted by the user. Status starts as failed and becomes success once the reply is
         * accepted, so zero dependents still reports success, with no data.
         */
        public static ResultData<ArrayList<PatientService>> listDependents(String idPaciente) {
            RestClientSalesForce restClient = new RestClientSalesForce();
            restClient.methodCallType = RestClientBase.CallType.GET;
            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = false;
            ResultData<ArrayList<PatientService>> response = new ResultData<>();
            response.status = "failed";

            try {
                // idPaciente is escaped before being placed inside the quoted literal.
                final String query = URLEncoder.encode(String.format("SELECT Id, Contacto_To__c, Contacto_To__r.Name, Contacto_To__r.Birthdate, Contacto_To__r.Pais__c, Contacto_To__r.Sexo__c, Contacto_To__r.MobilePhone, Contacto_To__r.Email, Contacto_To__r.Categoria__c, Dependencia__c, Doctor_To__c, Doctor_To__r.Name, Doctor_To__r.Birthdate, Doctor_To__r.Pais__c, Doctor_To__r.MailingState, Doctor_To__r.Sexo__c, Doctor_To__r.MobilePhone, Doctor_To__r.Email, Doctor_To__r.Categoria__c, Nueva_Relacion__c, Paciente__c, Paciente__r.Id, Paciente__r.Name, Paciente__r.Apellido__c, Paciente__r.Fecha_de_Nacimiento__c, Paciente__r.Pais_Residencia__c, Paciente__r.Region__c, Paciente__r.Sexo__c, Paciente__r.Nombre_Usuario__c, Paciente__r.Telefono__c, Paciente__r.Telefono_Habitacion__c,Paciente__r.Ventana_ilimitada__c,Permiso__c, TipoRelacion__c, Tipo__c, Paciente__r.Cedula__c, Paciente__r.Aseguradora__c FROM Relacion__c WHERE Dependencia__c = true and Paciente_To__c = '%s' AND User_Deleted__c = false", escapeSoql(idPaciente)));
                restClient.url = Address.getQueries() + query;

                //Call webservice
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                // The early return keeps the failed status and leaves data unset.
                if (!restClient.isSuccessCall || !json.getBoolean("done")) {

                    return response;
                }

                response.status = "success";

                // A totalSize of zero leaves data unset rather than setting an empty list.
                if (json.getInt("totalSize") > 0) {
                    ArrayList<PatientService> listPatientDependent = new ArrayList<>();
                    JSONArray records = json.getJSONArray("records");

                    for (int i = 0; i < records.length(); i++) {
                        PatientService patientDependent = new PatientService();
                        // These three values come from the relation row itself. A missing key
                        // makes getString throw, which aborts the whole list through the catch.
                        patientDependent.EsDependiente = ((JSONObject) records.get(i)).getBoolean("Dependencia__c");
                        patientDependent.Tipo_Relacion = ((JSONObject) records.get(i)).getString("TipoRelacion__c");
                        patientDependent.Tipo = ((JSONObject) records.get(i)).getString("Tipo__c");

                        // Relations without a linked Paciente__r are skipped, so the list can be
                        // shorter than the record count.
                        if (!((JSONObject) records.get(i)).isNull("Paciente__r")) {
                            JSONObject recordDependent = ((JSONObject) records.get(i)).getJSONObject("Paciente__r");
                            patientDependent.Pais_Residencia = recordDependent.getString("Pais_Residencia__c");
                            patientDependent.Paciente_Id = recordDependent.getString("Id");
                            // getString returns the text "null" for a JSON null, hence the check
                            // for both empty and that text before parsing. The timestamp pattern
                            // reads from the start and ignores trailing text such as a fraction or
                            // zone.
                            if (!recordDependent.getString("Ventana_Ilimitada__c").isEmpty() && !recordDependent.getString("Ventana_Ilimitada__c").equals("null")) {
                                patientDependent.Ventana_Ilimitada = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(recordDependent.getString("Ventana_Ilimitada__c"));
                            }
                            patientDependent.Apellido = recordDependent.getString("Apellido__c");
                            patientDependent.Nombre_Completo = recordDependent.getString("Name");
                            // Birth dates use the date-only pattern in the device's default time
                            // zone. An unparsable value throws and ends the loop through the
                            // catch, leaving status success and no data.
                            if (!recordDependent.getString("Fecha_de_Nacimiento__c").isEmpty() && !recordDependent.getString("Fecha_de_Nacimiento__c").equals("null")) {
                                patientDependent.Fecha_de_Nacimiento = new SimpleDateFormat("yyyy-MM-dd").parse(recordDependent.getString("Fecha_de_Nacimiento__c"));
                            }
                            if (!recordDependent.getString("Cedula__c").isEmpty() && !recordDependent.getString("Cedula__c").equals("null")) {
                                patientDependent.Cedula = recordDependent.getString("Cedula__c");
                            }

                            if (!recordDependent.getString("Aseguradora__c").isEmpty() && !recordDependent.getString("Aseguradora__c").equals("null")) {
                                patientDependent.Aseguradora = recordDependent.getString("Aseguradora__c");
                            }

                            if (!recordDependent.getString("Telefono__c").isEmpty() && !recordDependent.getString("Telefono__c").equals("null")) {
                                patientDependent.Telefono = recordDependent.getString("Telefono__c");
                            }

                            // Name, surname and sex are copied without the null check, so a JSON
                            // null arrives as the text "null".
                            patientDependent.Sexo = recordDependent.getString("Sexo__c");
                            listPatientDependent.add(patientDependent);
                        }
                    }

                    response.setData(listPatientDependent);
                }
            } catch (Exception e) {
                Logger.logError("SalesForceService.Query.listDependents", e);
            }
            return response;
        }

        /**
         * Fetches a terms record by id and returns only its Terminos_de_Uso__c text, taken from
         * the first record. Status success is set only on the path that reads it.
         */
        public static ResultData<String> getTerminosUso(String idTerminos) {
            RestClientSalesForce restClient = new RestClientSalesForce();
            restClient.methodCallType = RestClientBase.CallType.GET;
            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = false;
            ResultData<String> response;
            try {

                final String query = URLEncoder.encode(String.format("SELECT Id, Terminos_de_Uso__c, Terminos_de_Uso_2__c, Terminos_de_Uso_3__c FROM Terminos_Servicio__c WHERE Id = '%s'", escapeSoql(idTerminos)), "UTF-8");
                restClient.url = Address.getQueries() + query;

                //Call webservice
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall && json.getBoolean("done")) {
                    response = new ResultData<>();
                    response.status = "success";

                    // An empty records array makes get(0) throw, and the catch then yields an
                    // empty ResultData.
                    String terminos = new JSONObject(json.getJSONArray("records").get(0).toString()).getString("Terminos_de_Uso__c");

                    response.setData(terminos);

                    return response;
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Query.getTerminosUso", e);
            }

            response = new ResultData<>();
            return response;
        }

        /**
         * Lists paid, confirmed and unused scheduled appointments for one or more patients and a
         * service, oldest first. idPaciente may hold comma-separated ids, quoted or not, which
         * soqlLiteralList turns into the IN list. Status is failed until the reply is accepted;
         * after that, data is a list, empty when totalSize is zero.
         */
        public static ResultData<ArrayList<ScheduledQuote>> getScheduledQuotes(String idPaciente, String idServicio) {
            RestClientSalesForce restClient = new RestClientSalesForce();
            restClient.methodCallType = RestClientBase.CallType.GET;
            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = false;
            ResultData<ArrayList<ScheduledQuote>> response = new ResultData<>();
            response.status = "failed";


            try {
                final String query = URLEncoder.encode(String.format("SELECT Id, Identificador_Cita__c, Doctor_Contact__r.Name, Doctor_Contact__r.Id, Fecha_Deseada__c, Horario_Deseado__c, Fecha_y_Hora__c, Fecha_Usada__c, Telefono__c, Usada__c, Correo_Inicial_After_Update__c, Pagada__c, Paciente__r.Name, Paciente__r.Id ,Status__c, Especialidad__c FROM Cita_Agendada__c WHERE Paciente__c IN (%s) and Servicio__c = '%s' and Pagada__c = true and Status__c != 'Usada' and Status__c = 'Confirmada' ORDER BY Fecha_y_Hora__c ASC", soqlLiteralList(idPaciente), escapeSoql(idServicio)), "UTF-8");
                restClient.url = Address.getQueries() + query;

                //Call webservice
                JSONObject json = new JSONObject(restClient.ExecuteCall());

                if (restClient.isSuccessCall && json.getBoolean("done")) {
                    response.status = "success";
                    ArrayList<ScheduledQuote> listScheduledQuotes = new ArrayList<>();

                    if (json.getInt("totalSize") > 0) {

                        JSONArray records = json.getJSONArray("records");

                        for (int i = 0; i < records.length(); i++) {
                            ScheduledQuote scheduledQuote = new ScheduledQuote();
                            // A record without Paciente__r still adds a ScheduledQuote with no
                            // fields set, so the list size equals the record count.
                            if (!((JSONObject) records.get(i)).isNull("Paciente__r")) {

                                scheduledQuote.patientName = ((JSONObject) records.get(i)).getJSONObject("Paciente__r").getString("Name");
                                scheduledQuote.patientID = ((JSONObject) records.get(i)).getJSONObject("Paciente__r").getString("Id");

                                scheduledQuote.statusC = ((JSONObject) records.get(i)).getString("Status__c");
                                scheduledQuote.fechaYHoraC = ((JSONObject) records.get(i)).getString("Fecha_y_Hora__c");
                                scheduledQuote.IdCita = ((JSONObject) records.get(i)).getString("Identificador_Cita__c");
                                scheduledQuote.Especialidad = ((JSONObject) records.get(i)).getString("Especialidad__c");
                                scheduledQuote.Id = ((JSONObject) records.get(i)).getString("Id");

                                // The doctor is optional; without Doctor_Contact__r the doctor
                                // fields stay unset.
                                if (!((JSONObject) records.get(i)).isNull("Doctor_Contact__r")) {
                                    scheduledQuote.doctorName = ((JSONObject) records.get(i)).getJSONObject("Doctor_Contact__r").getString("Name");
                                    scheduledQuote.doctorID = ((JSONObject) records.get(i)).getJSONObject("Doctor_Contact__r").getString("Id");
                                }
                            }


                            listScheduledQuotes.add(scheduledQuote);
                        }
                    }

                    response.setData(listScheduledQuotes);
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Query.getScheduledQuotes", e);
            }
            return response;
        }

        /**
         * Fetches one notification by id. status becomes success once the reply is accepted, and
         * data is set only when at least one record comes back.
         */
        public static ResultData<Notification> getNotification(String idNotificacion) {
            RestClientSalesForce restClient = new RestClientSalesForce();
            restClient.methodCallType = RestClientBase.CallType.GET;
            restClient.addHeader("Authorization", Session.CreateBearer());
            restClient.isJSONPush = false;
            ResultData<Notification> response = new ResultData<>();
            response.status = "failed";
            Notification notificacion = new Notification();

            try {
                final String query = URLEncoder.encode(String.format("SELECT Id, Descripcion__c, Mensaje__c, Texto_Largo__c, URL_Call_to_Action__c, URL_Imagen__c, Call_to_Action__c, Titulo__c, Label_Call_to_Action__c FROM Notificaciones__c WHERE Id = '%s' ", escapeSoql(idNotificacion)), "UTF-8");
                restClient.url = Address.getQueries() + query;

                //Call webservice
                JSONObject json = new JSONObject(restClient.ExecuteCall());
                if (restClient.isSuccessCall && json.getBoolean("done")) {
                    response.status = "success";

                    if (json.getInt("totalSize") > 0) {

                        JSONArray records = json.getJSONArray("records");
                        // Each record replaces data, so when several come back the last one wins.
                        // A record whose Id is null still sets an empty Notification.
                        for (int i = 0; i < records.length(); i++) {
                            notificacion = new Notification();
                            if (!((JSONObject) records.get(i)).isNull("Id")) {
                                notificacion.idNotification = ((JSONObject) records.get(i)).getString("Id");
                                notificacion.notificacionDetalle = ((JSONObject) records.get(i)).getString("Mensaje__c");
                                notificacion.urlImagen = ((JSONObject) records.get(i)).getString("URL_Imagen__c");
                                notificacion.callToAction = ((JSONObject) records.get(i)).getString("Call_to_Action__c");
                                notificacion.urlCallToAction = ((JSONObject) records.get(i)).getString("URL_Call_to_Action__c");
                                notificacion.textoLargo = ((JSONObject) records.get(i)).getString("Texto_Largo__c");
                                notificacion.tituloNotificacion = ((JSONObject) records.get(i)).getString("Titulo__c");
                                notificacion.labelCallToAction = ((JSONObject) records.get(i)).getString("Label_Call_to_Action__c");

                            }
                            response.setData(notificacion);
                        }
                    }
                }

            } catch (Exception e) {
                Logger.logError("SalesForceService.Query.getNotifications", e);
            }
            return response;
        }

    }

}
