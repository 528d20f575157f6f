/*
 * Runs the patient login screen: it checks the email and password fields, then logs in on a
 * background task behind a progress dialog. On success it saves or clears the remembered user name
 * and sends the user to the terms, password-change or main fragment. On failure it shows the
 * returned message in a dialog. The password field carries the hashed password from the background
 * step to the navigation step. The public progressDialog and info fields let onPause dismiss
 * whichever dialogs are open.
 */
package com.beldero.beldero1.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.Helpshift;
import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.PlantillaActivity;
import com.beldero.beldero1.ui.RecuperarClaveActivity;
import com.beldero.beldero1.ui.RegistroActivity;
import com.beldero.beldero1.ui.gcm.RegisterGcm;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.utilities.validators.Texts;

import materialdesign.views.ButtonFlat;
import materialdesign.views.ButtonRectangle;
import materialdesign.views.Switch;

public class LoginPacienteFragment extends Fragment {
    View  fragmentView;
    /**
     * Each LoginPacienteTask constructor replaces this with a new dialog, so onPause only
     * dismisses the one from the latest attempt.
     */
    public ProgressDialog progressDialog;
    public DialogInformation info;
    private String mensaje;
    private boolean mostrarMensaje;
    ButtonRectangle loginButton;
    ButtonFlat recuperarClaveButton,registrarPacienteButton;
    /**
     * Holds the value returned by VCHISuite.SHA.hash256, not the typed text; it is set in
     * doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
     */
    String password;
    MaterialEditText usernameEditText, passwordEditText;
    Switch rememberUsernameSwitch;
    SettingApp settings;
    private RegisterGcm registro;

    public LoginPacienteFragment() {
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public boolean isMostrarMensaje() {
        return mostrarMensaje;
    }

    public void setMostrarMensaje(boolean mostrarMensaje) {
        this.mostrarMensaje = mostrarMensaje;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets the library-wide application context on attach, so it is in place before onCreate
        // builds SettingApp and before any login task runs.
        AppGlobal.setAppContext(getActivity().getApplicationContext());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SettingApp();
        registro=new RegisterGcm(getActivity());
        // The retained instance survives configuration changes, so settings, RegisterGcm and the
        // screen log are created once, while onCreateView still rebuilds and rebinds the views.
        setRetainInstance(true);
        LogManager.Logger.sendLogScreen("Login");
    }

    @Override
    public void onResume(){
        // Every time the screen returns to the front, Play services are checked and
        // closeLoginSession is called before the fields are refilled.
        registro.checkPlayServices();
        VCHISuite.AutenticationSuite.closeLoginSession();
        // A stored user name is put back in the field; otherwise the username is blanked and
        // limpiarCampos clears the password.
        if (usernameEditText != null && !settings.getLastUser().isEmpty()) {
            usernameEditText.setText(settings.getLastUser());
        } else {
            usernameEditText.setText("");
            limpiarCampos();
        }
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Dismissing here stops the progress and message dialogs from staying up after the screen
        // is paused.
        if (progressDialog!=null){
            progressDialog.dismiss();
        }
        if (info!=null){
            info.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.loginpaciente, container, false);
        InitControls();
        return fragmentView;
    }

    private void InitControls() {
        ((PlantillaActivity)getActivity()).setActionBar("",false);
        // Only the password field gets this asset font; the typeface is loaded again each time the
        // views are built.
        Typeface mFont = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Light.ttf");
        usernameEditText = (MaterialEditText)fragmentView.findViewById(R.id.usernameEditText);
        passwordEditText =(MaterialEditText)fragmentView.findViewById(R.id.claveEditText);
        passwordEditText.setTypeface(mFont);
        rememberUsernameSwitch = (Switch)fragmentView.findViewById(R.id.recordarUsuarioSwitch);
        loginButton = (ButtonRectangle) fragmentView.findViewById(R.id.loginButton);
        recuperarClaveButton= (ButtonFlat) fragmentView.findViewById(R.id.botonRecuperarClave);
        registrarPacienteButton= (ButtonFlat) fragmentView.findViewById(R.id.botonRegistro);
        // The switch starts on, so the user name is remembered unless the user turns it off before
        // logging in.
        rememberUsernameSwitch.setChecked(true);

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the exact text "versionapp" triggers the toast showing package name,
                // version code and version name; any other text does nothing.
                if (editable.toString().equals("versionapp")){
                    showAppVersion();
                }
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    iniciarSesion();
                }

                // Returning true consumes every editor action, even ones that are not Done and so
                // start no login.
                return true;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iniciarSesion();
            }
        });

        recuperarClaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent= new Intent(getActivity(), RecuperarClaveActivity.class);
                startActivity(mainIntent);
            }
        });

        registrarPacienteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent= new Intent(getActivity(), RegistroActivity.class);
                startActivity(mainIntent);
            }
        });


        // Fills in the last user when the views are first built; a null or empty stored value
        // leaves the field as the layout set it.
        String lastUser=settings.getLastUser();
        if (lastUser != null && !lastUser.isEmpty()) {
            usernameEditText.setText(settings.getLastUser());
        }
    }

    /**
     * Every check runs, so each bad field shows its own error, and the last failing check takes
     * focus. For example, an empty password plus a malformed email marks both fields and leaves
     * focus on the username.
     */
    boolean validateControls(){
        boolean error = false, valido = true;

        if (passwordEditText.getText().length() ==0){
            passwordEditText.requestFocus();
            passwordEditText.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        if (usernameEditText.getText().length() == 0) {
            usernameEditText.requestFocus();
            usernameEditText.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        if (!Texts.Email.isValid(usernameEditText.getText().toString())) {
            usernameEditText.requestFocus();
            usernameEditText.setError(getText(R.string.correoincorrecto));
            error = true;
        }


        // valido is the negation of error, so any single failed check blocks the login.
        if (error) {
            valido = false;
        }

        return valido;
    }


    private void iniciarSesion() {

        ((PlantillaActivity)getActivity()).ocultarTeclado(passwordEditText,null);

        if (validateControls()) {
            // A fresh task is needed for each attempt, because an AsyncTask instance can be
            // executed only once.
            new LoginPacienteTask().execute();
        }
    }

    class LoginPacienteTask extends AsyncTask<Void, Void, Void> {
        private ResultData<LoginInfo> resultData;

        public LoginPacienteTask(){
            // Built in the constructor, which runs on the UI thread, so the dialog is ready for
            // onPreExecute.
            progressDialog = new ProgressDialog(fragmentView.getContext());
        }

        @Override
        protected void onPreExecute(){
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String user=usernameEditText.getText().toString();
                password = VCHISuite.SHA.hash256(passwordEditText.getText().toString());
                // The switch state is passed to the login call as well as deciding below whether
                // the name is stored.
                resultData = VCHISuite.AutenticationSuite.login(user,password, rememberUsernameSwitch.isChecked());
            }catch (Exception e){
                // A failed call gives a failed result, so the message dialog is shown.
                LogManager.Logger.logError("LoginPacienteFragment",e);
                resultData = new ResultData<>();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids){
            // The keyboard is hidden for both outcomes before the result is handled.
            InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
            if (resultData.isOk()) {
                // Registers the user with Helpshift using the patient id, the display name "nombre
                // apellido" with one space between, and the email.
                Helpshift.login(resultData.getData().idPaciente, resultData.getData().nombre + " " + resultData.getData().apellido, resultData.getData().correo);
                // The user name is stored only after a successful login. Storing an empty string
                // when the switch is off makes onResume treat it as no remembered user.
                if (rememberUsernameSwitch.isChecked()) {
                    settings.storeLastUser(usernameEditText.getText().toString());
                }else{
                    settings.storeLastUser("");
                }
                // Passes on the hashed value, which CambioClaveFragment receives if a password
                // change is required.
                processUser(password);
                limpiarCampos();
            } else {
                // Only the failure branch dismisses the progress dialog here; on success it is
                // left for onPause to dismiss.
                progressDialog.dismiss();
                info = new DialogInformation().newInstance();
                info.setTitulo(getString(R.string.labelaviso));
                info.setContent(resultData.getMessage());
                info.show(getFragmentManager(), "info");
            }
        }
    }

    private void processUser(String password){
        // The checks run in order: terms not accepted goes first, then a forced password change,
        // and otherwise the main screen. A user who accepted the terms and has changePassword set
        // lands on CambioClaveFragment. All three read LoginInfoApp, not resultData.
        if (LoginInfoApp.getLoginInfo().aceptoTerminos == false) {
            ((PlantillaActivity) getActivity()).replaceFragment(new TerminosUsoFragment());
        } else if (LoginInfoApp.getLoginInfo().changePassword) {
            ((PlantillaActivity) getActivity()).replaceFragment(new CambioClaveFragment().newInstance(password));
        } else {
            ((PlantillaActivity) getActivity()).replaceFragment(new MainFragment());
        }
    }

    /**
     * Only the password is cleared; the username stays for the next attempt.
     */
    private void limpiarCampos() {
        passwordEditText.setText("");
    }

    private void showAppVersion () {
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            Toast.makeText(
                    getActivity(),
                    "PackageName = " + info.packageName + "\nVersionCode = "
                            + info.versionCode + "\nVersionName = "
                            + info.versionName,
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any lookup failure is printed to standard output, and no toast is shown.
            System.out.println(" Exception in onCreate() : e = " + e);
        }
    }
}
