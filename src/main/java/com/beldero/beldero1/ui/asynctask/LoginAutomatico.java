/*
 * Checks off the UI thread whether a saved session can log in automatically, with or without a
 * provider. It then tells the splash to start logged in only when the check succeeds and returns a
 * non-empty patient id.
 */
package com.beldero.beldero1.ui.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.beldero.beldero1.ui.SplashActivity;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.ResultData;

public class LoginAutomatico extends AsyncTask<Void, Void, Void> {

    private SplashActivity contexto;
    private String proveedor;
    ResultData<LoginInfo> resultData;

    public LoginAutomatico(String proveedor, SplashActivity contexto){
        this.proveedor = proveedor;
        this.contexto = contexto;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Only an empty proveedor picks the provider-less check; null is not equal to "", so it
        // takes the provider branch.
        if (!"".equals(proveedor)){
            resultData = VCHISuite.AutenticationSuite.validateAutologinWithProvider(proveedor);
        } else{
            resultData = VCHISuite.AutenticationSuite.validateAutologin();
        }

        return null;
    }

    protected void onPostExecute(Void code) {
        super.onPostExecute(code);

        // isOk is tested first, so getData is only read on a successful result.
        if (resultData.isOk() && !TextUtils.isEmpty(resultData.getData().idPaciente)) {
            contexto.iniciarApp(true);


        } else {
            // there is no user or it is not valid
            contexto.iniciarApp(false);
        }

    }

}
