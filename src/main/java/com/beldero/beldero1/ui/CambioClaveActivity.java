/*
 * Password change screen: the old password arrives as the "oldPassword" intent extra and the user
 * types the new one twice. On accept, validarCampos checks the pair before CambioClaveAsyncTask
 * sends the change off the main thread. Store name, record type, the numeric flag and the
 * keep-copy flag are read from the "preferencesMedipunto" preferences in onCreate, and they feed
 * the request and the input setup. On success the user goes to the terms screen or home, depending
 * on whether terms were accepted; on failure a dialog shows the result's message; cancel returns
 * to patient login.
 */
package com.beldero.beldero1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.library.store.setting.SettingApp;

import java.util.Locale;

import materialdesign.views.ButtonRectangle;

public class CambioClaveActivity extends KioskModeBaseActivity {
    public static final String MY_PREFERENCES_MEDIPUNTO = "preferencesMedipunto";
    /**
     * Overwritten from preferences in onCreate; when true, the change request is sent with its
     * special-login flag set.
     */
    Boolean mantenerCopiaPassword = false;
    ButtonRectangle acceptButton;
    ButtonRectangle cancelButton;
    MaterialEditText editTextPasswordNuevo;
    MaterialEditText editTextConfirmacionPassword;

    String passwdViejo;
    String passwdNuevo;
    String local;
    String recordType;
    Context context = this;
    String idioma;
    Boolean passwordNumerico;
    SharedPreferences sharedPref;

    private SettingApp settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new SettingApp();

        setContentView(R.layout.cambiodeclave);
        LogManager.Logger.sendLogScreen("CambioClave");
        // Null if the launching intent has no such extra; otherwise it is passed unchanged as the
        // old password in the request.
        passwdViejo = getIntent().getStringExtra("oldPassword");
        sharedPref = getSharedPreferences(MY_PREFERENCES_MEDIPUNTO, Context.MODE_PRIVATE);
        idioma = getSharedPreferences(MY_PREFERENCES_MEDIPUNTO, Context.MODE_PRIVATE).getString("idioma", "");
        local = sharedPref.getString("nombreMedipunto", "");
        recordType = sharedPref.getString("recordTypeMedipunto", "");
        passwordNumerico = sharedPref.getBoolean("PasswordNumerico", false);
        mantenerCopiaPassword = sharedPref.getBoolean("MantenerCopiaPassword", false);
        // The stored language only decides whether to override the locale. The locale itself comes
        // from settings.getAppLanguage() and is applied to the application-wide resources.
        if(!idioma.equals("")){
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);
        }
        // Must follow setContentView and the preference reads, because it looks up views in that
        // layout and reads passwordNumerico.
        InitControls();
    }

    /**
     * Sets the old password on this same instance and returns it; no new activity is created.
     */
    public CambioClaveActivity newInstance(String passwordViejo) {
        passwdViejo = passwordViejo;
        return this;
    }

    void InitControls(){
        Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        editTextPasswordNuevo = (MaterialEditText) findViewById(R.id.editTextPasswdNuevo);
        editTextConfirmacionPassword = (MaterialEditText) findViewById(R.id.editTextConfirmarPasswd);

        editTextPasswordNuevo.setTypeface(mFont);
        editTextConfirmacionPassword.setTypeface(mFont);

        acceptButton = (ButtonRectangle) findViewById(R.id.aceptButton);
        cancelButton = (ButtonRectangle) findViewById(R.id.cancelButton);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validarCampos also stores the accepted text in passwdNuevo, so it has to run
                // before the task is started with that field.
                if (validarCampos()){
                    new CambioClaveAsyncTask().execute(passwdViejo, passwdNuevo);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarSession();
            }
        });

        if (passwordNumerico){
            // With the 6-character cap here and the 6-character
            // minimum in validarCampos, a numeric password is exactly 6 digits.
            editTextPasswordNuevo.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextPasswordNuevo.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editTextPasswordNuevo.setMaxCharacters(6);
            // The confirmation field gets the same numeric input, 6-character cap and masking, so
            // the two entries can match.
            editTextConfirmacionPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextConfirmacionPassword.setMaxCharacters(6);
            editTextConfirmacionPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void cerrarSession() {

        Intent mainIntent = new Intent(this, LoginPacienteActivity.class);
        startActivity(mainIntent);
        finish();
    }

    private void goToHome() {
        Intent mainIntent = new Intent(this, HomeActivity.class);
        startActivity(mainIntent);
        finish();
    }

    private void goToTerminos(){
        Intent mainIntent = new Intent(this, TerminosActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Every check runs even after one fails, so each bad field gets its own error and the last
     * failing check holds focus. For example, "abc" typed twice passes the match check but fails
     * the 6-character minimum. An empty pair gets the required-fields error on both fields. Only
     * when nothing failed is the new password saved to passwdNuevo.
     */
    boolean validarCampos() {
        boolean valido;
        boolean error = false;
        if (!editTextPasswordNuevo.getText().toString().contentEquals(editTextConfirmacionPassword.getText().toString()) ||
                editTextPasswordNuevo.getText().length() > 0 && editTextConfirmacionPassword.getText().length() == 0) {
            editTextConfirmacionPassword.requestFocus();
            editTextConfirmacionPassword.setError(getText(R.string.clavesnocoinciden));
            error = true;
        }

        // Length 0 is left to the empty-field check below, so this check only flags 1 to 5
        // characters.
        if (editTextPasswordNuevo.getText().length() > 0 && editTextPasswordNuevo.getText().length() < 6) {
            editTextPasswordNuevo.requestFocus();
            editTextPasswordNuevo.setError(getText(R.string.contraseñacorta));
            error = true;
        }

        if (editTextPasswordNuevo.getText().length() > 20) {
            editTextPasswordNuevo.requestFocus();
            editTextPasswordNuevo.setError(getText(R.string.contraseñalarga));
            error = true;
        }

        if (editTextPasswordNuevo.getText().length() == 0 && editTextConfirmacionPassword.getText().length() == 0) {
            editTextPasswordNuevo.requestFocus();
            editTextPasswordNuevo.setError(getText(R.string.error_campos_obligatorios));
            editTextConfirmacionPassword.setError(getText(R.string.error_campos_obligatorios));
            error = true;
        }

        if (error) {
            valido = false;
        } else {
            passwdNuevo = editTextPasswordNuevo.getText().toString();
            valido = true;
        }

        return valido;
    }

    class CambioClaveAsyncTask extends AsyncTask<String, Void, Void> {
        ResultData<LoginInfo> data;
        Exception exception;
        /**
         * Created along with the task, which happens on the accept click, and shown in
         * onPreExecute on the main thread.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);
        String claveVieja;
        String claveNueva;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // params follow the execute call: [0] is the old password and [1] the new one. The
                // new password is sent both through VCHISuite.SHA.hash256 and in plain form.
                claveVieja = params[0];
                claveNueva = params[1];
                // The special-login flag simply mirrors the MantenerCopiaPassword preference.
                boolean loginEspecial = false;
                if (mantenerCopiaPassword)
                    loginEspecial = true;

                //Se envía la clave vieja para poder cambiarla

                data = VCHISuite.AutenticationSuite.changePassword(claveVieja, VCHISuite.SHA.hash256(claveNueva), local, recordType, claveNueva, loginEspecial);
            } catch (Exception ex) {
                exception = ex;
                LogManager.Logger.logError("Cambio Clave Requerido", ex);
                // If the call threw, data may still be null; a fresh result marked "failed" gives
                // onPostExecute something to test instead of a null.
                if (data == null)
                    data = new ResultData<>();
                data.status = "failed";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            DialogInformation confirmation = new DialogInformation().newInstance();
            confirmation.setTitulo("Aviso");

            if (data.isOk()) {
                processUser();
            } else {
                confirmation.setContent(data.getMessage());
                confirmation.show(getFragmentManager(), "info");
            }
            // The progress dialog is closed on both paths, after navigation starts or the message
            // dialog is shown.
            progressDialog.dismiss();
            progressDialog.hide();
        }

        private void processUser() {
            // Reads the shared login info, not the result of this change, to choose between the
            // terms screen and home.
            if (!LoginInfoApp.getLoginInfo().aceptoTerminos)
                goToTerminos();
            else
                goToHome();
        }

    }
}
