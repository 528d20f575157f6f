/*
 * Logs in off the UI thread with given credentials, using the provider overload of
 * VCHISuite.AutenticationSuite.login when proveedor is non-empty. Each constructor records which
 * screen launched the task, and onPostExecute branches on that. It always stores the user as the
 * last user. On success it sends the login screen on to Home or the terms screen, or tells the
 * splash how to start the app.
 */
package com.beldero.beldero1.ui.asynctask;

import android.content.Intent;
import android.os.AsyncTask;

import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.SplashActivity;
import com.beldero.beldero1.ui.TerminosActivity;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ResultData;
import com.galviren.library.store.setting.SettingApp;

public class AutologinAsyncktask extends AsyncTask<Void, Void, ResultData<LoginInfo>> {

    String user;
    String passwd;
    String proveedor;
    LoginPacienteActivity contextoLogin;
    SplashActivity contextoSplash;
    boolean login;

    /**
     * From the login screen contextoSplash stays null, which is how onPostExecute picks the login
     * branch.
     */
    public AutologinAsyncktask(LoginPacienteActivity contexto, String proveedor, String user, String passwd){
        this.proveedor = proveedor;
        this.user = user;
        this.passwd = passwd;
        this.contextoLogin = contexto;
        login = true;
    }

    /**
     * From the splash contextoLogin stays null, so onPostExecute only ever calls iniciarApp on the
     * splash.
     */
    public AutologinAsyncktask(SplashActivity contexto, String proveedor, String user, String passwd){
        this.proveedor = proveedor;
        this.user = user;
        this.passwd = passwd;
        this.contextoSplash = contexto;
        login = true;
    }

    @Override
    protected ResultData<LoginInfo> doInBackground(Void... params) {
        ResultData<LoginInfo> resultado = new ResultData<>();
        try {
            // A null proveedor throws at isEmpty inside the try and ends as a failed result.
            if (!proveedor.isEmpty() && proveedor != ""){
                resultado = VCHISuite.AutenticationSuite.login(user, passwd, true, proveedor  );
            } else {
                resultado = VCHISuite.AutenticationSuite.login(user, passwd, true);
            }
        } catch (Exception ex){
            // Any exception marks the fresh result failed, so onPostExecute always gets a non-null
            // result to test.
            resultado.status = "failed";
        }

        return resultado;
    }

    protected void onPostExecute(ResultData<LoginInfo> loginInfoResultData) {
        super.onPostExecute(loginInfoResultData);

        // save last user
        SettingApp settings = new SettingApp();
        // The user is stored before the outcome is checked, so it is saved whether or not the
        // login succeeds.
        settings.storeLastUser(user);

        if (loginInfoResultData.isOk()) {
            if (contextoSplash == null) {
                // Started from the login screen: on to the terms or Home, as the splash goes.
                contextoLogin.startActivity(new Intent(contextoLogin, LoginInfoApp.getLoginInfo().aceptoTerminos ? HomeActivity.class : TerminosActivity.class));
                contextoLogin.finish();
            } else if (login){
                contextoSplash.iniciarApp(true);
            } else {
                contextoSplash.iniciarApp(false);
            }

        } else if (contextoSplash != null) {
            // A link whose login fails leaves the splash for the login screen.
            contextoSplash.iniciarApp(false);
        }
    }

}
