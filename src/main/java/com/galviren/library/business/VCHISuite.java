/*
 * Wraps the remote patient-service calls in static helpers grouped into nested suites for
 * authentication, quotes and queues, logging, payments, user data and device activation, plus a
 * local SHA-256 helper. Nearly every remote helper first checks connectivity, then makes sure a
 * service session token is current through AutenticationSuite.validateSession, and only then
 * delegates to SalesForceService. When either check fails it fills a ResultData with status FAILED
 * and a localized message. State is shared through three places: the logged-in user in
 * LoginInfoApp, the session token and its timeout in SalesForceData.Session, and the remembered
 * user name, password and remember flag in the HelperConfigurationSession key-value store. A
 * successful login or registration fills the first and can fill the third, and the other suites
 * read patient id, country and payment method from LoginInfoApp, so they rely on a prior login.
 */
package com.galviren.library.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.beldero.beldero1.R;
import com.galviren.library.domain.ActivateMedipuntoResponse;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.DependentRegister;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.LoginResponse;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResetPasswordResult;
import com.galviren.library.domain.ResultData;
import com.galviren.library.domain.VCData;
import com.galviren.library.domain.ValidateQuote;
import com.galviren.library.domain.store.ConfigurationSession;
import com.galviren.library.log.LogManager;
import com.galviren.library.service.classes.ProgramarCita;
import com.galviren.library.service.classes.ValidarCitaProgramada;
import com.galviren.library.service.source.SalesForceService;
import com.galviren.library.session.SalesForceData;
import com.galviren.library.store.HelperConfigurationSession;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.library.utilities.Connection;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class VCHISuite {

    private static final String SUCCESS = "success";
    /**
     * Status written into ResultData.status on the local failure paths (offline or no session);
     * results that come back from SalesForceService carry whatever status the service layer set.
     */
    private static final String FAILED = "failed";

    /**
     * Handles login, auto-login, registration, password changes and the service session itself;
     * the other suites call validateSession here before any remote request.
     */
    public static class AutenticationSuite {

        /**
         * Checks in order: offline gives msgNoInternet, a failed session check gives msgNoCreated,
         * otherwise the service login result is returned. On success the user becomes the active
         * login, the session timeout is taken from the response, the login time is stored, and
         * credentials are persisted when rememberUser is true. rememberUser is unboxed, so it must
         * not be null.
         */
        public static ResultData<LoginInfo> login(String userName, String password, Boolean rememberUser){
            ResultData<LoginInfo> resultData=new ResultData<>();
            // The connectivity check comes first so that validateSession, which may open a new
            // remote session, is not tried without a network.
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Login.loginUser(userName, password);
                // Only a successful result is acted on; a failed result from the service is passed
                // back to the caller unchanged.
                if (resultData.isOk()) {
                    // Marks the returned LoginInfo as coming from an active login before it is
                    // stored as the app-wide login.
                    resultData.getData().loginInfoAct = true;
                    saveLoginInfoData(resultData.getData());
                    //store time last login
                    long current_date= System.currentTimeMillis();
                    // Stores the epoch milliseconds of this successful login through SettingApp.
                    new SettingApp().storeLastTimeLogin(current_date);
                    if (rememberUser) {
                        // Persists the plain password given by the caller together with the
                        // returned user name and remember=true, which is what validateAutologin
                        // later reads back.
                        setLoginInfoRemember(resultData.getData(), password, true);
                    }
                }
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Same flow as the three-argument login, except that the proveedor value is forwarded to
         * the service login; validateAutologinWithProvider uses this overload.
         */
        public static ResultData<LoginInfo> login(String userName, String password, Boolean rememberUser,String proveedor){
            ResultData<LoginInfo> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Login.loginUser(userName, password,proveedor);
                if (resultData.isOk()) {
                    resultData.getData().loginInfoAct = true;
                    saveLoginInfoData(resultData.getData());
                    //store time last login
                    long current_date= System.currentTimeMillis();
                    new SettingApp().storeLastTimeLogin(current_date);
                    if (rememberUser) {
                        setLoginInfoRemember(resultData.getData(), password, true);
                    }
                }
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Same flow as the three-argument login, except that the Android Context is forwarded to
         * the service login call.
         */
        public static ResultData<LoginInfo> login(String userName, String password, Boolean rememberUser,Context context){
            ResultData<LoginInfo> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Login.loginUser(userName, password,context);
                if (resultData.isOk()) {
                    resultData.getData().loginInfoAct = true;
                    saveLoginInfoData(resultData.getData());
                    //store time last login
                    long current_date= System.currentTimeMillis();
                    new SettingApp().storeLastTimeLogin(current_date);
                    if (rememberUser) {
                        setLoginInfoRemember(resultData.getData(), password, true);
                    }
                }
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Logs out locally: the active login is replaced by an empty LoginInfo, and the stored
         * user name and password are overwritten with empty text and the remember flag with false,
         * so isLoginRemember returns false afterwards.
         */
        public static void closeLoginSession(){
            LoginInfoApp.setLoginInfo(new LoginInfo());
            setLoginInfoRemember(new LoginInfo(), "", false);
        }

        /**
         * Status starts as FAILED so that the not-remembered and exception paths report failure;
         * when credentials are remembered the whole result is replaced by the one from login.
         */
        public static ResultData<LoginInfo> validateAutologin(){
            ResultData<LoginInfo> resultData = new ResultData<>();
            resultData.status = FAILED;
            try {
                if (isLoginRemember()) {
                    // Passes true for rememberUser, so a successful auto-login writes the same
                    // credentials back to the store.
                    resultData = login(getUserLoginRemember(), getUserPasswordRemember(), true);
                } else {
                    resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoRemember);
                    // An empty LoginInfo is attached on the not-remembered path, so callers get
                    // non-null data there.
                    resultData.setData(new LoginInfo());
                }
            }catch (Exception e){
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgError);
                LogManager.Logger.logError("VCHISuite.AutenticationSuite.validateAutologin",e);
            }
            return resultData;
        }

        /**
         * Same as validateAutologin but goes through the login overload that forwards proveedor;
         * both log errors under the same tag.
         */
        public static ResultData<LoginInfo> validateAutologinWithProvider(String proveedor){
            ResultData<LoginInfo> resultData = new ResultData<>();
            resultData.status = FAILED;
            try {
                if (isLoginRemember()) {
                    resultData = login(getUserLoginRemember(), getUserPasswordRemember(), true,proveedor);
                } else {
                    resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoRemember);
                    resultData.setData(new LoginInfo());
                }
            }catch (Exception e){
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgError);
                LogManager.Logger.logError("VCHISuite.AutenticationSuite.validateAutologin",e);
            }
            return resultData;
        }

        /**
         * Reads the remembered user name from the key LoginInfoUserName; unlike the password
         * getter it does not turn a null value into empty text.
         */
        public static String getUserLoginRemember() {
            String userName="";
            HelperConfigurationSession configSessionDB= new HelperConfigurationSession(AppGlobal.getAppContext());
            userName=configSessionDB.get("LoginInfoUserName").getDataValue();
            return userName;

        }

        /**
         * Reads the remembered password from the key LoginInfoPassword; TextUtils.isEmpty also
         * returns true for null, so a null stored value is returned as empty text.
         */
        public static String getUserPasswordRemember() {
            String password="";
            HelperConfigurationSession configSessionDB= new HelperConfigurationSession(AppGlobal.getAppContext());
            password=configSessionDB.get("LoginInfoPassword").getDataValue();
            if(TextUtils.isEmpty(password)){
                password="";
            }
            return password;
        }

        /**
         * Makes loginInfo the app-wide login and copies its TimeoutSalesforce into the session,
         * where validateSession uses it as the token lifetime in minutes.
         */
        private static void saveLoginInfoData(LoginInfo loginInfo) {
            LoginInfoApp.setLoginInfo(loginInfo);
            SalesForceData.Session.setTimeoutSalesforce(loginInfo.TimeoutSalesforce);
        }

        /**
         * Forwards a password reset to the service behind the usual offline and session checks; no
         * local login or stored credentials are changed.
         */
        public static ResultData<ResetPasswordResult> resetUserPassword(String userName, Boolean emailLocal, String email, Boolean segundaLlamada, String local, String recordType) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Login.resetPassword(userName,emailLocal,email,segundaLlamada,local,recordType);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Same as the other resetUserPassword, with an extra dominio value passed to the service.
         */
        public static ResultData<ResetPasswordResult> resetUserPassword(String userName, String dominio, Boolean emailLocal, String email, Boolean segundaLlamada, String local, String recordType) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Login.resetPassword(userName,dominio,emailLocal,email,segundaLlamada,local,recordType);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Changes the password of the currently logged-in user, whose name is read from
         * LoginInfoApp, so a login must have happened first.
         */
        public static ResultData<LoginInfo> changePassword(String oldPassword, String newPassword,String local,String recordType, String copiaPassword, Boolean loginSpecial) {
            ResultData<LoginInfo> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Login.changePassword(LoginInfoApp.getLoginInfo().nombreUsuario, oldPassword, newPassword,local,recordType,copiaPassword,loginSpecial);
                if (resultData.isOk()) {
                    // The local login is refreshed only when the service returns a non-empty
                    // idPaciente; a success result without a patient id leaves local state
                    // untouched.
                    if (!TextUtils.isEmpty(resultData.getData().idPaciente)) {
                        saveLoginInfoData(resultData.getData());
                        // Only when remember-me is already on is the stored password replaced by
                        // newPassword, so the next auto-login uses the new one; otherwise nothing
                        // is persisted.
                        if (isLoginRemember()) {
                            setLoginInfoRemember(resultData.getData(), newPassword, isLoginRemember());
                        }
                    }
                }
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Note the service call takes the notification id first and the patient id second, the
         * reverse of this method's parameter order.
         */
        public static ResultData marcarNotificacionLeida(String idPaciente, String idNotificacion) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Login.marcarNotificacionLeida(idNotificacion, idPaciente);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Forwards to the payment-cycle service call with the usual offline and session checks; it
         * changes no local state.
         */
        public static ResultData cycleLogic(String externalID, String idServicio, String idMetodoPago, String moneda) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Payment.cycleLogic(externalID,idServicio,idMetodoPago,moneda);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Builds a PatientService record in which login serves as both email and user name,
         * country as both birth and residence country, and the full name is first name, a space,
         * then last name (for example "A" and "B" give "A B"). The session is checked only after
         * the record is built, and the false flag is passed to the service insert.
         */
        public static ResultData<LoginInfo> insertPatient(String name, String lastName, String login, String password, String sex, String country, String copiaPassword) {
            ResultData<LoginInfo> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else {
                PatientService patient = new PatientService();
                patient.Nombre = name;
                patient.Apellido = lastName;
                patient.Correo_Electronico = login;
                patient. Usuario = login;
                patient.Sexo = sex;
                patient.Pais_Nacimiento = country;
                patient.Pais_Residencia = country;
                patient.Activo = true;
                patient.Clave = password;
                patient.CopiaPassword = password;
                patient.Nombre_Completo = patient.Nombre + " " + patient.Apellido;
                patient.Idioma="";
                if (validateSession()){
                    resultData = SalesForceService.Login.insertPatient(patient,false);
                    // After a successful registration that returns a patient id, the new user is
                    // logged in locally and the credentials are stored with remember=true, so the
                    // next start can auto-login.
                    if (resultData.isOk()){
                        if (!TextUtils.isEmpty(resultData.getData().idPaciente)){
                            saveLoginInfoData(resultData.getData());
                            setLoginInfoRemember(resultData.getData(),password,true);
                        }
                    }
                }else{
                    resultData.status = FAILED;
                    resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
                }
            }
            return resultData;
        }

        /**
         * Registration variant: login becomes email and user name, email goes to CorreoOpcional,
         * and additionalField fills Cedula when isCedula is true and Telefono otherwise. The
         * service is called with the Context and the flag true; success logs the user in and
         * remembers the credentials as in insertPatient.
         */
        public static ResultData<LoginInfo> insertPatientLoginEspecial(String name, String lastName, String login, String email, String password, String sex, String country, Boolean isCedula, String additionalField, String copiaPassword, Context context) {
            ResultData<LoginInfo> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else {
                PatientService patient = new PatientService();
                patient.Nombre = name;
                patient.Apellido = lastName;
                patient.Correo_Electronico = login;
                patient. Usuario = login;
                patient.CorreoOpcional = email;
                // isCedula is unboxed here, so it must not be null.
                if(isCedula){
                    patient.Cedula = additionalField;
                }else{
                    patient.Telefono = additionalField;
                }
                patient.Sexo = sex;
                patient.Pais_Nacimiento = country;
                patient.Pais_Residencia = country;
                patient.Activo = true;
                patient.Clave = password;
                patient.CopiaPassword = copiaPassword;
                patient.Nombre_Completo = patient.Nombre + " " + patient.Apellido;
                patient.Idioma="";
                if (validateSession()){
                    resultData = SalesForceService.Login.insertPatient(patient,context,true);
                    if (resultData.isOk()){
                        if (!TextUtils.isEmpty(resultData.getData().idPaciente)){
                            saveLoginInfoData(resultData.getData());
                            setLoginInfoRemember(resultData.getData(),password,true);
                        }
                    }
                }else{
                    resultData.status = FAILED;
                    resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
                }
            }
            return resultData;
        }

        /**
         * Same as the first insertPatient except that copiaPassword fills CopiaPassword and the
         * Context is forwarded to the service with the flag false.
         */
        public static ResultData<LoginInfo> insertPatient(String name, String lastName, String login, String password, String sex, String country, String copiaPassword, Context context) {
            ResultData<LoginInfo> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else {
                PatientService patient = new PatientService();
                patient.Nombre = name;
                patient.Apellido = lastName;
                patient.Correo_Electronico = login;
                patient. Usuario = login;
                patient.Sexo = sex;
                patient.Pais_Nacimiento = country;
                patient.Pais_Residencia = country;
                patient.Activo = true;
                patient.Clave = password;
                patient.CopiaPassword = copiaPassword;
                patient.Nombre_Completo = patient.Nombre + " " + patient.Apellido;
                patient.Idioma="";
                if (validateSession()){
                    resultData = SalesForceService.Login.insertPatient(patient,context,false);
                    if (resultData.isOk()){
                        if (!TextUtils.isEmpty(resultData.getData().idPaciente)){
                            saveLoginInfoData(resultData.getData());
                            setLoginInfoRemember(resultData.getData(),password,true);
                        }
                    }
                }else{
                    resultData.status = FAILED;
                    resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
                }
            }
            return resultData;
        }

        /**
         * Updates the logged-in patient, using idPaciente from LoginInfoApp and false as the last
         * flag; updateDependent uses the same service call for an explicit id.
         */
        public static ResultData updatePatient(String cedula, Date fechaNacimiento, String telefono,String aseguradora){
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Login.updatePatient(LoginInfoApp.getLoginInfo().idPaciente, cedula,fechaNacimiento,telefono,aseguradora,false);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Same service call as updatePatient but for the given patient id and with true as the
         * last flag.
         */
        public static ResultData updateDependent(String idPatient, String cedula, Date fechaNacimiento, String telefono,String aseguradora){
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (validateSession()){
                resultData = SalesForceService.Login.updatePatient(idPatient,cedula,fechaNacimiento,telefono,aseguradora,true);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Returns true when a stored access token is still inside its lifetime; otherwise it tries
         * to create a new session and returns whether that worked. Example: last token at 10:00
         * with a timeout of 30 gives an expiry of 10:00 plus 30 × 60000 ms, which is 10:30; at
         * 10:31 a new session is requested, and at 10:29 the current one is reused.
         */
        public static Boolean validateSession() {
            Boolean valid;
            if (!TextUtils.isEmpty(SalesForceData.Session.getSessionAccessToken())) {
                Date lastSessionLogin = SalesForceData.Session.getSessionAccessTokenLastLogin();
                Long time = lastSessionLogin.getTime();
                // session expires after the configured timeout in minutes
                Date currentSalesForceSession = new Date(time + (60000 * SalesForceData.Session.getTimeoutSalesForce()));
                Date newDate = new Date();
                // after() is strict, so exactly at the expiry instant the token still counts as
                // valid.
                if (newDate.after(currentSalesForceSession)) {
                    valid = createSessionLogin();
                } else valid = true;
            } else {
                // With no stored token at all, a session is created right away.
                valid = createSessionLogin();
            }
            return valid;
        }

        /**
         * Asks the service for a new session; only a non-empty access token is stored, together
         * with the current time as its login time. An empty token returns false and leaves any
         * previous token and time as they were.
         */
        public static Boolean createSessionLogin() {
            LoginResponse loginResponse = SalesForceService.Session.CreateSession();
            Boolean created = false;
            if (!TextUtils.isEmpty(loginResponse.accessToken)) {
                SalesForceData.Session.setSessionAccessToken(loginResponse.accessToken);
                SalesForceData.Session.setSessionAccessTokenLastLogin();
                created = true;
            }
            return created;
        }

        /**
         * Upserts three store entries with one reused ConfigurationSession object: the user name
         * (empty when loginInfo is null or its name is empty), the given password, and the
         * remember flag as "true" or "false". closeLoginSession uses it with an empty login to
         * clear them.
         */
        public static void setLoginInfoRemember(LoginInfo loginInfo,String password,boolean remember){
            ConfigurationSession configSessionToSave;
            HelperConfigurationSession configSessionDB= new HelperConfigurationSession(AppGlobal.getAppContext());
            configSessionToSave=new ConfigurationSession();
            configSessionToSave.setKeyName("LoginInfoUserName");
            if(loginInfo!=null && !loginInfo.nombreUsuario.isEmpty()){
                configSessionToSave.setDataValue(loginInfo.nombreUsuario);
            }else{
                configSessionToSave.setDataValue("");
            }
            // An entry counts as present when the record read back for the key has that key name;
            // present entries are updated and missing ones are saved, so repeated calls do not
            // duplicate keys.
            if(configSessionDB.get("LoginInfoUserName").getKeyName().equals("LoginInfoUserName")) {
                configSessionDB.update(configSessionToSave);
            }else{
                configSessionDB.save(configSessionToSave);
            }
            // The same object is re-keyed for the password entry, so the key name must be set
            // before the value and the upsert below it.
            configSessionToSave.setKeyName("LoginInfoPassword");
            configSessionToSave.setDataValue(password);
            if(configSessionDB.get("LoginInfoPassword").getKeyName().equals("LoginInfoPassword")) {
                configSessionDB.update(configSessionToSave);
            }else{
                configSessionDB.save(configSessionToSave);
            }
            configSessionToSave.setKeyName("RememberUser");
            // Stored as text; isLoginRemember parses it back.
            configSessionToSave.setDataValue(Boolean.toString(remember));
            if(configSessionDB.get("RememberUser").getKeyName().equals("RememberUser")) {
                configSessionDB.update(configSessionToSave);
            }else{
                configSessionDB.save(configSessionToSave);
            }
        }

        /**
         * Empty or missing data means false; otherwise Boolean.parseBoolean applies, which is true
         * only for "true" in any letter case, so any other text also counts as false.
         */
        public static boolean isLoginRemember() {
            HelperConfigurationSession configSessionDB= new HelperConfigurationSession(AppGlobal.getAppContext());
            String data = configSessionDB.get("RememberUser").getDataValue();
            return (!TextUtils.isEmpty(data)? Boolean.parseBoolean(data):false);
        }
    }

    /**
     * Appointment and waiting-queue operations; each runs the offline and session checks and then
     * calls SalesForceService.Quote, several filling patient, service and country from the current
     * login.
     */
    public static class QuoteSuite{

        /**
         * Sends a scheduled appointment with the isMedipunto flag to the service; no local state
         * is changed.
         */
        public static ResultData insertProgrammedQuote(ProgramarCita programarCita, Boolean isMedipunto) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Quote.insertProgrammedQuote(programarCita,isMedipunto);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Validates a scheduled appointment through the service; despite the parameter name it
         * takes a ValidarCitaProgramada.
         */
        public static ResultData validateProgrammedQuote(ValidarCitaProgramada programarCita) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Quote.validateProgrammedQuote(programarCita);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Validates an appointment for the logged-in patient with its idServicio and pais;
         * mediPunto picks the overload that also receives the Context.
         */
        public static ResultData<ValidateQuote> validateQuote(String idPacienteCita, Context context, boolean mediPunto) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                if (mediPunto){
                    resultData = SalesForceService.Quote.validateQuote(LoginInfoApp.getLoginInfo().idPaciente, idPacienteCita, LoginInfoApp.getLoginInfo().idServicio, LoginInfoApp.getLoginInfo().pais, context);
                }else{
                    resultData = SalesForceService.Quote.validateQuote(LoginInfoApp.getLoginInfo().idPaciente, idPacienteCita, LoginInfoApp.getLoginInfo().idServicio, LoginInfoApp.getLoginInfo().pais);
                }
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Same validation as validateQuote without the Context, adding the promotional code.
         */
        public static ResultData<ValidateQuote> validateQuotePromoCode(String idPacienteCita, String codigoPromocional) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Quote.validateQuote(LoginInfoApp.getLoginInfo().idPaciente, idPacienteCita, LoginInfoApp.getLoginInfo().idServicio,LoginInfoApp.getLoginInfo().pais,codigoPromocional);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Puts the patient in the queue, sending the patient's current local time as minutes since
         * midnight from generateMinutesPatient along with the appointment id and doctor name.
         */
        public static ResultData<VCData> insertQueue(String idPaciente,Boolean ptoSalud, String idCita, String nombreMedico) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                int minutes = generateMinutesPatient();
                resultData = SalesForceService.Quote.insertQueue(idPaciente,ptoSalud,minutes,idCita,nombreMedico);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Returns minutes since local midnight in the patient's zone, taking the zone ID from the
         * part of the login timezone before the first semicolon; for example 14:35 in that zone
         * gives 14 × 60 + 35 = 875. An empty timezone gives 0.
         */
        private static int generateMinutesPatient() {
            int minutes=0;
            if (!TextUtils.isEmpty(LoginInfoApp.getLoginInfo().timezone)){
                String[] timeZone = LoginInfoApp.getLoginInfo().timezone.split(";");
                // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so a bad zone
                // value yields GMT minutes instead of an error.
                Calendar calDate = Calendar.getInstance(TimeZone.getTimeZone(timeZone[0]));
                int hour = calDate.get(Calendar.HOUR_OF_DAY);
                int minute = calDate.get(Calendar.MINUTE);
                minutes = (hour*60) + minute;
            }
            return minutes;
        }

        /**
         * Queue insert without appointment id and doctor name; the minutes value is computed the
         * same way.
         */
        public static ResultData<VCData> insertQueue(String idPaciente, Boolean ptoSalud) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                int minutes = generateMinutesPatient();
                resultData = SalesForceService.Quote.insertQueue(idPaciente,ptoSalud,minutes);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Queue insert that forwards the Context to the service along with the computed minutes.
         */
        public static ResultData<VCData> insertQueue(String idPaciente,Boolean ptoSalud,Context context) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                int minutes = generateMinutesPatient();
                resultData = SalesForceService.Quote.insertQueue(idPaciente,ptoSalud,minutes, context);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Removes the patient from the queue; abandonment is passed through to tell the service
         * how the patient left.
         */
        public static ResultData removeQueue(String idPaciente, Boolean abandonment) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Quote.removeQueue(idPaciente, abandonment);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Records a tracking entry linking the patient, service and representative ids through the
         * service.
         */
        public static ResultData insertTrackingPatient(String idPaciente, String idService, String idRepresentative) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Quote.insertTrackingPatient(idPaciente,idService,idRepresentative);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }
    }

    /**
     * Sends log entries to the remote service behind the same offline and session checks.
     */
    public static class LogCore{
        /**
         * The user name and cedula sent with the log entry come from the current login, not from
         * the parameters; fechaNacimiento is not passed on.
         */
        public static ResultData<String> insertLog(String interfaz, String accion, Date fechaNacimiento, String idPaciente) {
            ResultData<String> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.LogSalesForce.insertLog(interfaz, accion,  LoginInfoApp.getLoginInfo().nombreUsuario, LoginInfoApp.getLoginInfo().cedula, idPaciente);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Sends the given text as a video-conference log for the queue entry id.
         */
        public static ResultData<String> logVideoConferencia(String idFilaPacientes, String log) {
            ResultData<String> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.LogSalesForce.logVideoConferencia(idFilaPacientes, log);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }
    }

    /**
     * Creates and updates payment records; patient, country and payment method come from the
     * current login.
     */
    public static class Payment{
        /**
         * Builds the payment from the logged-in idPaciente, the paymentInsertPayment resource
         * text, pais and IdMetodoPago plus the given amount, product, currencies, rate flag and
         * rate.
         */
        public static ResultData<String> insertPayment(String monto, String producto, Boolean actualizarTasa,String moneda,String segundaMoneda,Double tasa) {
            ResultData<String> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Payment.insertPayment(LoginInfoApp.getLoginInfo().idPaciente, AppGlobal.getAppContext().getString(R.string.paymentInsertPayment) , monto, producto, moneda,segundaMoneda, actualizarTasa, LoginInfoApp.getLoginInfo().pais, LoginInfoApp.getLoginInfo().IdMetodoPago,tasa);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Same as the other insertPayment, also passing idCita to link the payment to an
         * appointment.
         */
        public static ResultData<String> insertPayment(String monto, String producto, Boolean actualizarTasa,String moneda,String segundaMoneda,Double tasa,String idCita) {
            ResultData<String> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Payment.insertPayment(LoginInfoApp.getLoginInfo().idPaciente, AppGlobal.getAppContext().getString(R.string.paymentInsertPayment) , monto, producto, moneda,segundaMoneda, actualizarTasa, LoginInfoApp.getLoginInfo().pais, LoginInfoApp.getLoginInfo().IdMetodoPago,tasa, idCita);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Updates an existing payment by id with its new status, amount, currency, transaction id
         * and reason; the payment method comes from the current login.
         */
        public static ResultData updatePayment(String idPago, String statusPago, String monto, String moneda, String transactionId, String razon) {
            ResultData resultData=new ResultData();
                            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Payment.updatePayment(idPago, statusPago, monto, moneda, LoginInfoApp.getLoginInfo().IdMetodoPago, transactionId, razon);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Same as the other updatePayment with idCita also passed to the service.
         */
        public static ResultData updatePayment(String idPago, String statusPago, String monto, String moneda, String transactionId, String razon, String idCita) {
            ResultData resultData=new ResultData();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Payment.updatePayment(idPago, statusPago, monto, moneda, LoginInfoApp.getLoginInfo().IdMetodoPago, transactionId, razon, idCita);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }
    }

    /**
     * Local hashing helper; it needs no network or session.
     */
    public static class SHA{
        /**
         * Hashes the bytes of data (the platform default charset, UTF-8 on Android) with SHA-256
         * and returns the 32-byte digest as Base64 without line breaks, which is 44 characters. If
         * the algorithm is unavailable the error is logged and empty text is returned.
         */
        public static String hash256(String data) {
            String hashResult="";
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(data.getBytes());
                hashResult = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }catch (NoSuchAlgorithmException noSuchAlgoEx){
                LogManager.Logger.logError("hash256",noSuchAlgoEx);
            }
            return hashResult;
        }
    }

    /**
     * Terms-of-use and dependent registration calls behind the offline and session checks.
     */
    public static class UserSuite{
        /**
         * Returns only the data part of the result, so the status and message set on the failure
         * branches do not reach the caller. Unlike the other helpers, the session check below runs
         * even after the offline branch has set msgNoInternet.
         */
        public static String getTerminosUso(String idTerminos) {
            ResultData<String> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }
            if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.Query.getTerminosUso(idTerminos);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData.getData();
        }

        /**
         * Sends the user's accept or reject decision for the terms to the service.
         */
        public static ResultData<String> processTerminos(Boolean acceptTerms) {
            ResultData<String> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                resultData = SalesForceService.User.procesarTerminos(acceptTerms);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }

        /**
         * Registers a dependent linked to the logged-in patient through Paciente_Id, with the
         * login's country as residence and EsDependiente set. Password and email are left empty,
         * and the full name is built as first name, a space, then last name.
         */
        public static ResultData<DependentRegister> addDependent(String name, String lastName, Date birthDate, String relation, String sex, String dominio) {
            ResultData<DependentRegister> resultData=new ResultData<>();
            if (!Connection.ConnectionState.isOnline()){
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else if (AutenticationSuite.validateSession()){
                PatientService patientService = new PatientService();
                patientService.Nombre = name;
                patientService.Apellido = lastName;
                patientService.Pais_Residencia = LoginInfoApp.getLoginInfo().pais;
                patientService.Fecha_de_Nacimiento = birthDate;
                patientService.EsDependiente=true;
                patientService.Tipo_Relacion = relation;
                patientService.Sexo = sex;
                patientService.Paciente_Id = LoginInfoApp.getLoginInfo().idPaciente;
                patientService.Clave= "";
                patientService.Correo_Electronico = "";
                patientService.Nombre_Completo = patientService.Nombre + " " + patientService.Apellido;
                patientService.Dominio = dominio;
                resultData = SalesForceService.User.insertDependent(patientService);
            }else{
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoCreated);
            }
            return resultData;
        }
    }

    /**
     * Device activation, which manages its own session instead of using validateSession.
     */
    public static class ActivationSuite{
        /**
         * When online, it always requests a fresh session rather than reusing a valid one, then
         * calls activateMedipunto. The boolean from createSessionLogin is not checked, so the
         * activation request is made whether or not a token was obtained.
         */
        public static ResultData<ActivateMedipuntoResponse> activate(String dominio, String idDispositivo,
                                                                     boolean activar, String modeloDispositivo,String sistemaOperativo, String version) {
            ResultData<ActivateMedipuntoResponse> resultData = new ResultData<>();
            if (!Connection.ConnectionState.isOnline()) {
                resultData.status = FAILED;
                resultData.message = AppGlobal.getAppContext().getString(R.string.msgNoInternet);
            }else{
                AutenticationSuite.createSessionLogin();
                        resultData = SalesForceService.ActivateMedipunto.activateMedipunto(dominio,
                                idDispositivo, activar, modeloDispositivo, sistemaOperativo, version);
                    }
            return resultData;
                }
    }
}
