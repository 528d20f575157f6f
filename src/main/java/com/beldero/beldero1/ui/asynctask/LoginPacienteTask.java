/*
 * Logs a patient in off the UI thread from params[0] (username) and params[1] (password). It picks
 * the context-taking login overload when the "esMedipunto" flag in "preferencesMedipunto" is set,
 * and stores the app language from the returned idioma. On success onPostExecute saves plan and
 * country, calls Core.login, clears the last user and opens the terms or Home screen. On failure
 * it shows the result message only if the activity was marked active. onPreExecute must run first
 * so resultData is never null.
 */
package com.beldero.beldero1.ui.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.helpshift.Core;
import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.TerminosActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.SavedPreferences;
import com.galviren.library.store.setting.SettingApp;

public class LoginPacienteTask extends AsyncTask<String, Void, String> {

	private SettingApp configuracion;
    private Activity contexto;
    private ProgressDialog progressDialog;
    private ResultData<LoginInfo> resultData;
    private boolean mediPunto;
    SharedPreferences.Editor editor;
    private DialogInformation dialogoInformacion;
    private boolean actividadActiva;
    private SharedPreferences preferencias;


    /**
     * actividadActiva is fixed here and only decides whether a failed login may show the
     * information dialog.
     */
    public LoginPacienteTask(Activity contexto, SettingApp configuracion, boolean actividadActiva) {
        this.contexto = contexto;
        this.configuracion = configuracion;
        this.actividadActiva = actividadActiva;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created but not shown here; onPostExecute dismisses it.
        progressDialog = new ProgressDialog(this.contexto);
        // A login call that throws leaves this failed result for onPostExecute.
        resultData = new ResultData<>();
    }

    @Override
    protected String doInBackground(String... params) {
        String username;

        try {
            username = params[0];

            String password = params[1];

            // preferencias is only assigned here, and onPostExecute reads it only on success,
            // which requires this line to have run.
            preferencias = this.contexto.getApplicationContext().getSharedPreferences("preferencesMedipunto",Context.MODE_PRIVATE);
            this.mediPunto = preferencias.getBoolean("esMedipunto", false);

            if (this.mediPunto) {
                this.resultData = VCHISuite.AutenticationSuite.login(username, password, false, this.contexto.getApplicationContext() );
            } else {
                this.resultData = VCHISuite.AutenticationSuite.login(username, password, false);
            }

            // The language name is lower-cased before matching: "español" stores "es", "inglés"
            // stores "en", and anything else falls back to "es". A null data or idioma throws into
            // the catch, leaving the language unchanged.
            String idioma = this.resultData.getData().idioma.toLowerCase();

            switch (idioma) {
                case "español":
                    configuracion.storeAppLanguage("es");
                    break;
                case "inglés":
                    configuracion.storeAppLanguage("en");
                    break;
                default:
                    configuracion.storeAppLanguage("es");
                    break;
            }

        } catch (Exception ex){
            // The error is only logged, and resultData keeps whatever the login returned or the
            // failed default from onPreExecute.
            LogManager.Logger.logError("LoginPacienteFragment",ex);
        }
        // The password comes back as the code argument of onPostExecute.
        return params[1];
    }

    protected void onPostExecute(String code) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (resultData.isOk()) {
            this.editor = preferencias.edit();

            this.editor.putString("planMedipunto", this.resultData.getData().PlanRegistro);
            this.editor.putString("paisMedipunto", this.resultData.getData().pais);
            this.editor.apply();

            Core.login(this.resultData.getData().idPaciente,this.resultData.getData().nombre + " " + this.resultData.getData().apellido,this.resultData.getData().correo);

            // clear last user
            configuracion.storeLastUser("");

            // Clearing the whole preferences file runs after the plan and country writes, so those
            // values are wiped too when the local is inactive.
            if(!this.resultData.getData().LocalActivo && this.mediPunto) {
                SavedPreferences.limpiarSharedPreferences(this.contexto.getApplicationContext(),"preferencesMedipunto");
            }
            processUser(code);
        } else {
            if (actividadActiva) {
                progressDialog.dismiss();
                dialogoInformacion = new DialogInformation().newInstance();
                dialogoInformacion.setTitulo(contexto.getString(R.string.labelaviso));
                dialogoInformacion.setContent(resultData.getMessage());

                dialogoInformacion.show(contexto.getFragmentManager(), "info");
            }
        }
    }

    /**
     * Reads aceptoTerminos from LoginInfoApp and opens TerminosActivity until the terms are
     * accepted, otherwise HomeActivity. Both branches finish the calling activity, so Back does
     * not return to the login screen.
     */
    private void processUser(String code) {
        Intent mainIntent = null;

        if (!LoginInfoApp.getLoginInfo().aceptoTerminos) {
            mainIntent = new Intent(contexto.getApplicationContext(), TerminosActivity.class);
            contexto.startActivity(mainIntent);
            contexto.finish();
        } else {
            mainIntent = new Intent(contexto.getApplicationContext(), HomeActivity.class);
            contexto.startActivity(mainIntent);
            contexto.finish();
        }

    }

}
