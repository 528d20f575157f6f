/*
 * Lets a user request a password reset by typing an identifier whose kind (email, phone or ID
 * number) comes from preferences read in onCreate. recuperarClave validates the field with
 * validarCampo and then starts an InitSessionTask, which calls the reset service on a background
 * thread. The result decides what follows: a plain notice that returns to LoginPacienteActivity, a
 * dialog asking where to send the reset, or a provider list whose choice is saved and retried.
 * Dialog listeners and the provider selector set the shared fields segundaLlamada, emailLocal,
 * emailUser and loginWithProvider before running the request again, so those fields carry state
 * from one call to the next. onPause cancels a task that is still running.
 */
package com.beldero.beldero1.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.ProveedoresList;
import com.galviren.library.domain.ResetPasswordResult;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.utilities.validators.Texts;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecuperarClaveActivity extends KioskModeBaseActivity {

    MaterialEditText editTextCorreoUsuario;
    private String correoUsuario;

    Toolbar toolbar;
    ImageView img;
    Context context = this;
    public DialogInformation info;
    private InitSessionTask initSessionTask;
    /**
     * local and recordType are passed unchanged to every resetUserPassword call. idioma decides
     * whether the locale is updated and whether buttons are stacked. orientacion picks landscape
     * or portrait.
     */
    private String idioma, orientacion, local, recordType;
    private boolean mediPunto;
    SettingApp settings;
    static ProgressDialog progress;
    /**
     * tipoUserName is compared with "Email", "Teléfono" and "Cédula". Any other value gets no
     * type-specific hint or validation. inicialesPais is prefixed to phone and ID values in the
     * background task.
     */
    private String tipoUserName, labelCedula, inicialesPais;
    private int maxLengthCedula;
    /**
     * Compiled again on each validation of an ID number, and it must match the whole input because
     * Matcher.matches is used.
     */
    private String validationExpressionCedula;

    /**
     * Set only by the provider selector and reset after one provider call, so only the next task
     * run uses the provider overload.
     */
    private boolean loginWithProvider = false;
    /**
     * Becomes true once the user has answered a decision dialog, and is then passed to the service
     * on every later call.
     */
    private Boolean segundaLlamada = false;
    /**
     * Set to true when the user picks the other recipient: the second button in the email dialog,
     * or the only button in the no-email dialog.
     */
    private Boolean emailLocal = false;
    private String emailUser = "";

//SharedPreferences
    public static final String MY_PREFERENCES = "preferences";
    public static final String MY_PREFERENCES_MEDIPUNTO = "preferencesMedipunto";
    SharedPreferences sharedPref, mySharedPref;

    ResultData resultData;

    /**
     * Goes back to login and finishes, so this screen does not stay in the back stack.
     */
    @Override
    public void onBackPressed(){
        Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Final notice: the listener ignores the button flag, so any tap leads back to login.
     */
    public void mostrarMensajeDialogo(String message){
        // DialogInformation se usa para mostrar un mensaje de Aviso de exito o error
        DialogInformation info = new DialogInformation().newInstance();

        // Configurar el contenido del mensaje y el tiulo
        info.setTitulo(getResources().getString(R.string.labelaviso));
        info.setContent(message);

        // Mostramos el popup
        info.show(getFragmentManager(), "info");
        info.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
            @Override
            public void setDialogOnClickListener(boolean md) {
                Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
                startActivity(mainIntent);
                finish();
            }
        });
    }

    /**
     * Decision dialog for accounts with an email. The OK button sends the reset to the user, and
     * the cancel button sends it to the other party, whose label (administrator or pharmacy) is
     * chosen by the caller.
     */
    public void mostrarMensajeDialogoConEmail(String message, String sendToMe, String sendToOther){
        // DialogInformation se usa para mostrar un mensaje de Aviso de exito o error
        DialogInformation info = new DialogInformation().newInstance();

        // Configurar el contenido del mensaje y el tiulo
        info.setTitulo(getResources().getString(R.string.labelaviso));
        info.setContent(message);
        info.setTextOkButton(sendToMe);
        info.setTextCancelButton(sendToOther);

        // Mostramos el popup
        info.show(getFragmentManager(), "info1");
        info.setCancelOkButtons();
        info.setCheckMedipunto(false);
        // For the "uk" language the two long button labels are stacked vertically.
        if (idioma.equals("uk"))
            info.setVerticalButtons(true);

        info.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
            @Override
            public void setDialogOnClickListener(boolean md) {
                // md false means the second button was chosen. In both cases segundaLlamada
                // becomes true and recuperarClave validates the field again and starts a new task.
                if (!md)
                    emailLocal = true;
                segundaLlamada = true;
                recuperarClave();
            }
        });
    }

    /**
     * Only one button is offered. A positive answer clears emailUser, marks the reset as going to
     * the other party, and makes the second call.
     */
    public void mostrarMensajeDialogoSinEmail(String message, String sendToOther){
        // DialogInformation se usa para mostrar un mensaje de Aviso de exito o error
        DialogInformation info = new DialogInformation().newInstance();

        // Configurar el contenido del mensaje y el tiulo
        info.setTitulo(getResources().getString(R.string.labelaviso));
        info.setContent(message);
        info.setTextOkButton(sendToOther);

        // Mostramos el popup
        info.show(getFragmentManager(), "info2");
        info.setCancelOkButtons();
        info.setCheckMedipunto(false);
        info.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
            @Override
            public void setDialogOnClickListener(boolean md) {
                if (md) {
                    emailUser = "";
                    emailLocal = true;
                    segundaLlamada = true;
                    recuperarClave();
                }
            }
        });
    }

    //Método que permite ocultar el teclado
    public void ocultarTeclado(MaterialEditText editText, EditText text){
        // The MaterialEditText is used when given, otherwise the EditText. Every call in this
        // class passes the MaterialEditText.
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (editText != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        else
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
    }

    private void InitControls(){
        editTextCorreoUsuario = (MaterialEditText) findViewById(R.id.editTextCorreoUsuario);
        editTextCorreoUsuario.requestFocus();

        // Para que el botón "Entrar" del teclado dispare la recuperación de la clave
        editTextCorreoUsuario.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to a hardware Enter key or to the keyboard's Done action. Returning false
                // lets the default editor handling continue.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    Log.i("PRESS","Enter pressed");
                    recuperarClave();
                }
                return false;
            }
        });

        // Relies on tipoUserName and labelCedula, which onCreate loads before calling
        // InitControls.
        setCustomHint(tipoUserName, labelCedula);

        if (tipoUserName.equals("Teléfono"))
            editTextCorreoUsuario.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /**
     * With an unknown hintCase, the hint set in the layout stays.
     */
    private void setCustomHint(String hintCase, String textCedula){
        switch(hintCase){
            case "Email":
                editTextCorreoUsuario.setHint(getResources().getString(R.string.email));
                break;
            case "Teléfono":
                editTextCorreoUsuario.setHint(getResources().getString(R.string.telefono));
                break;
            case "Cédula":
                editTextCorreoUsuario.setHint(textCedula);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuactionregistro, menu);
        // In mediPunto mode the action_registro item is hidden, so the reset is started only from
        // the layout or the keyboard.
        if (mediPunto)
            menu.findItem(R.id.action_registro).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        ocultarTeclado(editTextCorreoUsuario, null);

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
                startActivity(mainIntent);
                finish();
                result = true;
                break;

            // The reset is started here, and the value returned is whatever super returns for this
            // item.
            case R.id.action_registro:
                recuperarClave();
                // continúa al caso por defecto
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    /**
     * Runs every rule that applies, and each failure overwrites the field's error, so the last
     * failing rule's message is the one shown. For example, an empty phone field first gets
     * datosIncompletos and then telefono_adicionales, because length 0 < 6. Returns true only if
     * no rule failed.
     */
    private boolean validarCampo(){
        boolean error = false, valido = true;

        String user = editTextCorreoUsuario.getText().toString();
        if (editTextCorreoUsuario.getText().length() == 0) {
            error = true;
            editTextCorreoUsuario.setError(this.getText(R.string.datosIncompletos));
        }

        if (tipoUserName.equals("Teléfono")){
            // Digits only and at least six of them: "123456" passes, while "12345" and "+123456"
            // fail.
            if (user.length() < 6 || !user.matches("^[0-9]*$")){
                error = true;
                editTextCorreoUsuario.setError(getText(R.string.telefono_adicionales));
            }
        }
        else if (tipoUserName.equals("Cédula")){

            if (editTextCorreoUsuario.getText().toString().length() > maxLengthCedula) {
                editTextCorreoUsuario.requestFocus();
                editTextCorreoUsuario.setError(getText(R.string.datos_incorrectos));
                error = true;
            }


            Pattern pattern = Pattern.compile(validationExpressionCedula);
            Matcher matcher = pattern.matcher(user);
            if (!matcher.matches()){
                editTextCorreoUsuario.requestFocus();
                editTextCorreoUsuario.setError(getText(R.string.datos_incorrectos));
                error = true;
            }


        }
        else if (tipoUserName.equals("Email")){
            // Repeats the general empty check, but also moves focus to the field.
            // Texts.Email.isValid then runs regardless and can overwrite the message.
            if (editTextCorreoUsuario.getText().length() == 0) {
                editTextCorreoUsuario.requestFocus();
                error = true;
                editTextCorreoUsuario.setError(this.getText(R.string.datosIncompletos));
            }

            if (!Texts.Email.isValid(editTextCorreoUsuario.getText().toString())) {
                editTextCorreoUsuario.requestFocus();
                error = true;
                editTextCorreoUsuario.setError(this.getText(R.string.correoincorrecto));
            }
        }

        if (error)
            valido = false;

        return valido;
    }

    /**
     * Shared entry point for the Enter key, the menu, the registrar button and the decision
     * dialogs. The field text is copied into correoUsuario only after it passes validation, and a
     * new task is created each time because an AsyncTask instance can be executed only once.
     */
    void recuperarClave() {

        ocultarTeclado(editTextCorreoUsuario, null);

        if (validarCampo()) {
            correoUsuario = editTextCorreoUsuario.getText().toString();

            initSessionTask = new InitSessionTask();
            // The argument is not read by doInBackground.
            initSessionTask.execute("");
        }

    }

    /**
     * A non-static inner task that reads and writes the activity's fields from its background
     * thread. Its result travels through the resultData field, not the returned string.
     */
    class InitSessionTask extends AsyncTask<String, Void, String> {
        /**
         * Each task owns its own progress dialog, shown in onPreExecute and dismissed in
         * onPostExecute or onCancelled.
         */
        ProgressDialog progress = new ProgressDialog(context);
        private ResultData<ResetPasswordResult> resultData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected String doInBackground(String... data) {
            try
            {
                // For example, prefix "AB" and input "123456" send "AB123456". correoUsuario is
                // reset from the raw field before each run, so the prefix is never applied twice.
                if (tipoUserName.equals("Teléfono") || tipoUserName.equals("Cédula"))
                    correoUsuario = inicialesPais + correoUsuario;

                // The provider domain chosen in showProviderSelector is read from MY_PREFERENCES,
                // and the flag is cleared so the next run uses the plain overload.
                if (loginWithProvider) {
                    //Lee el proveedor de las preferences actuales.
                    String proveedor = mySharedPref.getString("proveedor", "");

                    if (proveedor != "")
                        resultData = VCHISuite.AutenticationSuite.resetUserPassword(correoUsuario, proveedor, emailLocal, emailUser, segundaLlamada, local, recordType);

                    loginWithProvider = false;
                }
                else
                    resultData = VCHISuite.AutenticationSuite.resetUserPassword(correoUsuario, emailLocal, emailUser, segundaLlamada, local, recordType);
            }
            catch (Exception ex)
            {
                // A failed call gives a failed result, so the message dialog is shown.
                LogManager.Logger.logError("RecuperarClaveFragment",ex);
                resultData = new ResultData<>();
            }

            // The return value is unused, because onPostExecute reads the resultData field
            // instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progress.dismiss();

            // Stored in the field so onPause can dismiss it. This dialog is shown only in the
            // final else branch.
            info = new DialogInformation().newInstance();
            info.setTitulo(getResources().getString(R.string.labelaviso));

            if (resultData.isOk()) {
                // getMensaje is both the key formatted with its parameters for display and the key
                // the switch below uses to pick a dialog.
                String messageFinal = resultData.getMessageWithParameters(resultData.getData().getMensaje(), resultData.getData().getParametros());
                // The four decision keys pick a dialog with or without the email choice and label
                // the other party as administrator or pharmacy. Any other key is treated as a
                // final message.
                switch (resultData.getData().getMensaje()) {
                    case "LocalReset_DecisionConEmail":
                        mostrarMensajeDialogoConEmail(messageFinal,
                                getResources().getString(R.string.enviarme_a_mi),
                                getResources().getString(R.string.enviar_a_administrador));
                        break;
                    case "LocalReset_DecisionConEmail_Farmacia":
                        mostrarMensajeDialogoConEmail(messageFinal,
                                getResources().getString(R.string.enviarme_a_mi),
                                getResources().getString(R.string.enviar_a_farmacia));
                        break;
                    case "LocalReset_DecisionSinEmail":
                        mostrarMensajeDialogoSinEmail(messageFinal,
                                getResources().getString(R.string.enviar_a_administrador));
                        break;
                    case "LocalReset_DecisionSinEmail_Farmacia":
                        mostrarMensajeDialogoSinEmail(messageFinal,
                                getResources().getString(R.string.enviar_a_farmacia));
                        break;
                    default:
                        mostrarMensajeDialogo(messageFinal);
                        break;
                }
            }
            else {
                // This failure code asks the user to pick a provider. The provider map is copied
                // into two parallel arrays in iteration order, so name i matches domain i.
                if (resultData.getMessage().equals("RecuperacionExitosa_EscogerProveedor")){
                    int index = 0;
                    // The map is fetched three times, for the two sizes and the iterator, so it is
                    // expected not to change in between.
                    String[] arrayNombres = new String[ProveedoresList.getProveedores().entrySet().size()];
                    String[] arrayDominios = new String[ProveedoresList.getProveedores().entrySet().size()];

                    Iterator it = ProveedoresList.getProveedores().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        // Writes each pair to standard output.
                        System.out.println(pair.getKey() + " = " + pair.getValue());

                        arrayNombres[index] = pair.getKey().toString();
                        arrayDominios[index] = pair.getValue().toString();
                        index++;
                    }


                    showProviderSelector(arrayNombres, arrayDominios);
                }
                else {
                    // Any other failure shows its raw message, and this dialog stays on screen
                    // without navigating anywhere.
                    info.setContent(resultData.getMessage());
                    info.show(getFragmentManager(), "info");
                }
            }
        }

        /**
         * Reached after cancel(true) in onPause. onPostExecute does not run then, so only the
         * progress dialog needs closing.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progress.dismiss();
        }
    }

    /**
     * The tapped index selects the matching domain, which is saved under "proveedor" with commit,
     * synchronously, before the new task reads it on the background thread.
     */
    public void showProviderSelector(final String[] nombreProveedores, final String[] dominioProveedores) {
        final SharedPreferences.Editor editor2 = mySharedPref.edit();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.elegirProveedor));
        builder.setItems(nombreProveedores, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item

                dialog.dismiss();
                editor2.putString("proveedor", dominioProveedores[which]);
                editor2.commit();

                loginWithProvider = true;
                // The raw field text is read again without validation, so the background task adds
                // the country prefix only once.
                correoUsuario = editTextCorreoUsuario.getText().toString();
                initSessionTask = new InitSessionTask();
                initSessionTask.execute("");
            }
        });
        builder.show();
    }

    //Método que permite poner el titulo en la actionBar
    public void setActionBarMedipunto(String titulo, Boolean mostrarHome){
        // An empty title hides the title. Otherwise the title is shown and the central image is
        // hidden. Unlike setActionBar, it never makes the image visible again.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
        actionBar.setHomeButtonEnabled(mostrarHome);

        boolean mostrarTitulo = false;
        if (titulo.length() > 0)
            mostrarTitulo = true;

        actionBar.setDisplayShowTitleEnabled(mostrarTitulo);
        if (mostrarTitulo) {
            actionBar.setTitle(titulo);

            img.setVisibility(View.GONE);

        }
    }

    //Método que permite poner el titulo en la actionBar
    public void setActionBar(String titulo, Boolean mostrarHome){
        // An empty title hides the title and shows the central image, and any other title hides
        // the image. img must be assigned before this is called.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
        actionBar.setHomeButtonEnabled(mostrarHome);

        boolean mostrarTitulo = false;
        if (titulo.length() > 0)
            mostrarTitulo = true;

        actionBar.setDisplayShowTitleEnabled(mostrarTitulo);
        if (mostrarTitulo){
            actionBar.setTitle(titulo);

            img.setVisibility(View.GONE);
        }
        else {
            img.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before InitControls and before the layout is inflated, because the
        // hint, the input type and the locale depend on them.
        super.onCreate(savedInstanceState);
        settings = new SettingApp();

        // MY_PREFERENCES_MEDIPUNTO holds the screen and validation configuration, and
        // MY_PREFERENCES holds the chosen provider.
        sharedPref = getSharedPreferences(MY_PREFERENCES_MEDIPUNTO, Context.MODE_PRIVATE);
        mySharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

        idioma = sharedPref.getString("idioma", "");
        mediPunto = sharedPref.getBoolean("esMedipunto", false);
        orientacion = sharedPref.getString("orientacion", "");
        local = sharedPref.getString("nombreMedipunto", "");
        recordType = sharedPref.getString("recordTypeMedipunto", "");
        tipoUserName = sharedPref.getString("TipoUsername", "");
        labelCedula = sharedPref.getString("LabelCedula", "");
        inicialesPais = sharedPref.getString("InicialesPais", "");
        maxLengthCedula = sharedPref.getInt("MaxLengthCedula", 0);
        validationExpressionCedula = sharedPref.getString("ValidationExpressionCedula", "");

        // Any value other than "Horizontal", including an empty one, locks the screen to portrait.
        if (orientacion.equals("Horizontal"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        // The locale comes from settings.getAppLanguage, not from idioma itself. It is applied
        // before setContentView so the layout uses the new strings.
        if (!idioma.equals(""))
        {
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);
        }

        // mediPunto mode uses its own layout and shows no home button. The other mode shows one,
        // which onOptionsItemSelected sends to login.
        if (mediPunto) {
            setContentView(R.layout.recuperar_clave_activity_medipunto);
            toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
            img = (ImageView) toolbar.findViewById(R.id.img_central);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            InitControls();
            setActionBarMedipunto(getString(R.string.labeltitulorecuperarclave), false);
        }
        else {

            setContentView(R.layout.recuperar_clave_activity);
            InitControls();

            toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            img = (ImageView) toolbar.findViewById(R.id.img_central);
            setActionBar(getString(R.string.labeltitulorecuperarclave), true);
        }
    }

    /**
     * Takes a View so it can act as a click handler, and leads to login just like Back.
     */
    public void cancelar(View v) {
        Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
        startActivity(mainIntent);
        finish();
    }

    public void registrar(View v) {
        recuperarClave();
    }

    /**
     * Only a task that is still running is cancelled, with interruption, and the info dialog is
     * dismissed first if it is visible.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (initSessionTask != null) {
            if (initSessionTask.getStatus() == AsyncTask.Status.RUNNING) {
                if ((info != null) && (info.isVisible()))
                    info.dismiss();

                initSessionTask.cancel(true);
            }
        }
    }
}
