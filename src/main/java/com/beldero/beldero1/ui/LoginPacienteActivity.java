/*
 * Runs the patient login screen. onCreate reads the kiosk settings in the preferencesMedipunto
 * file to pick the orientation, locale, username hint and visible controls, and InitControls then
 * binds the views and listeners. A login runs iniciarSesion, then validateControls, then
 * LoginPacienteTask; the server's settings are written back to preferences before processUser
 * picks the next screen, and a provider-choice reply goes through showProviderSelector and runs
 * the task again. Exact strings typed into the username field show the version, send device
 * activation through ActivateMedipuntoTask, crash on purpose or leave kiosk mode. Lifecycle
 * callbacks, both tasks and the Otto subscriber receivedBus share the mediPunto,
 * permitirAutoLogin, urlVideoDemo and progressDialog fields.
 */
package com.beldero.beldero1.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.helpshift.Core;
import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.receivers.OnScreenOffReceiver;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.beldero.beldero1.ui.asynctask.AutologinAsyncktask;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.galviren.controls.BusStation;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.MyCountDownTimer;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.ActivateMedipuntoResponse;
import com.galviren.library.domain.EncuestaApp;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ProveedoresList;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.SavedPreferences;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.utilities.validators.Texts;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import materialdesign.views.ButtonFlat;
import materialdesign.views.ButtonRectangle;

/**
 * Registered on the shared Otto bus from onCreate until onDestroy, so receivedBus can get String
 * events, including the orientation value that ActivateMedipuntoTask posts after a successful
 * activation.
 */
public class LoginPacienteActivity extends KioskModeBaseActivity {

    /**
     * Only setLocale assigns this, just before it relaunches the screen.
     */
    Locale myLocale;
    /**
     * Captured at construction so the anonymous listeners and inner tasks can build dialogs and
     * intents without qualifying this.
     */
    Context context = this;
    ImageView img;
    MaterialEditText usernameEditText;
    MaterialEditText passwordEditText;
    ButtonRectangle loginButton;
    /**
     * Set to true only by the provider dialog; LoginPacienteTask reads it and resets it to false,
     * so only the next login after a choice uses the stored provider domain.
     */
    private boolean loginWithProvider = false;
    ButtonFlat recuperarClaveButton;
    ButtonFlat registrarPacienteButton;
    TextView labelRegistroPaciente;
    TextView labelVideoEvento;

    /**
     * Kiosk preference file whose KIOSK_STATE flag is committed true after activation and false by
     * the "desactivar modo kiosco" command.
     */
    public static final String MY_PREFERENCES_KIOSK = "preferences.kiosk";
    public static final String MY_PREFERENCES = "preferences";
    /**
     * onCreate and both tasks open this same file through the literal "preferencesMedipunto"
     * rather than through this constant.
     */
    public static final String MY_PREFERENCES_MEDIPUNTO = "preferencesMedipunto";
    public static final String KIOSK_STATE = "kioskModeActive";
    /**
     * Points to the kiosk file preferencesMedipunto; mySharedPref is the general "preferences"
     * file that holds the chosen provider domain; kioskSharedPref is opened only when the kiosk
     * flag is written.
     */
    SharedPreferences sharedPref;
    SharedPreferences mySharedPref;
    SharedPreferences kioskSharedPref;


    String proveedor;
    /**
     * Holds the value returned by VCHISuite.SHA.hash256 for the typed password, not the typed
     * text; processUser forwards it to the change-password screen.
     */
    String password;
    /**
     * Loaded from esMedipunto in onCreate, reloaded from preferences in each login run, and set to
     * true after an activation that returns a video URL.
     */
    private boolean mediPunto;
    private boolean permitirRegistrar = true;
    /**
     * Inactivity timer for kiosk mode: startTime is 30 * 1000 = 30000 ms and interval is 1000 ms,
     * so the timer ticks once a second for 30 seconds unless onUserInteraction restarts it.
     */
    private CountDownTimer countDownTimer;
    private long startTime = 30 * 1000;
    private final long interval = 1 * 1000;
    private String orientacion;
    String idioma;
    /**
     * Once true, onUserInteraction no longer restarts the countdown; it is set when the screen
     * leaves for the demo video or gets the bus message "finish".
     */
    private boolean noStartTimer = false;


    String originNotification;
    SettingApp settings;

    /**
     * Filled by getActivationRequirements and passed, in that order of fields, to the
     * ActivateMedipuntoTask constructor.
     */
    String versionAndroid, modelo, macAddress, appVersion, dominio;

    /**
     * true for "activar medipunto" and false for "soy medipunto"; getActivationRequirements resets
     * it to false, so each command assigns it after that call and before building the task.
     */
    boolean activar;


    AutologinAsyncktask autologinAsyncktask;
    LoginPacienteTask loginPacienteTask;

    SwitchCompat rememberUsernameSwitch;
    private boolean permitirAutoLogin;

    private String urlVideoDemo;

    Toolbar toolbar;

    /**
     * true from onResume until onPause; a failed login that finishes while the screen is paused
     * shows no dialog.
     */
    private boolean isActivityActive = true;

    /**
     * Kept in a field so onPause can dismiss the last login error dialog.
     */
    public DialogInformation info;

    private boolean mostrarMensaje;
    private String mensaje;
    Bus bus;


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

    /**
     * Username rules sent by the server and read in onCreate; with no stored values tipoUserName
     * is empty, which validateControls treats like "Email", and maxLengthCedula is 0.
     */
    private String tipoUserName;
    private String inicialesPais;
    private int maxLengthCedula;
    private String validationExpressionCedula;
    private String labelCedula;

    public ProgressDialog progressDialog;
    /**
     * Full-match class of allowed password characters: lower and upper case a–z, ñ and Ñ, digits,
     * the symbols ’@&%#$!_*(). and whitespace, any number of times including none. "abc 12!"
     * matches; "José1" fails on é and "abc<" fails on <. Length is checked separately.
     */
    private static final String PASSWORD_PATTERN = "[ña-zÑA-Z0-9’@&%#$!_*().\\s]*";
    /**
     * Recompiled on each PasswordValidator call; both fields keep only the last pattern and
     * matcher.
     */
    private Pattern pattern;
    private Matcher matcher;

    /**
     * Looks the field up again because onCreate calls this before InitControls binds
     * usernameEditText, and setContentView must have run first. "Email" and "Teléfono" use string
     * resources, "Cédula" uses the label sent by the server, and any other value leaves the
     * layout's hint unchanged.
     */
    private void setCustomHint(String hintCase, String textCedula) {

        usernameEditText = (MaterialEditText) findViewById(R.id.usernameEditText);

        switch (hintCase) {
            case "Email":
                usernameEditText.setHint(getResources().getString(R.string.email));
                break;
            case "Teléfono":
                usernameEditText.setHint(getResources().getString(R.string.telefono));
                break;
            case "Cédula":
                usernameEditText.setHint(textCedula);

                break;
            default:

                break;
        }
    }


    /**
     * Reached by typing "force crash" in the username field; the unchecked exception ends the
     * process on the UI thread, so the Crashlytics instance started in onCreate records a test
     * crash.
     */
    public void forceCrash() {
        throw new RuntimeException("This is a crash");
    }


    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        settings = new SettingApp();

        // Crashlytics is started before anything else that could throw in this method, so later
        // crashes on this screen are reported.
        Fabric.with(this, new Crashlytics());


        // Registration must come before ActivateMedipuntoTask can post the orientation; onDestroy
        // undoes it.
        BusStation.getBus().register(this);

        getIntent().getData();

        mySharedPref = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
        LogManager.Logger.sendLogScreen("Login");

        // Defaults apply when the device has never been activated: esMedipunto false,
        // PermitirRegistroPacientes true, permitirAutoLogin false and empty strings for the text
        // settings.
        sharedPref = getSharedPreferences("preferencesMedipunto", MODE_PRIVATE);
        idioma = sharedPref.getString("idioma", "");
        mediPunto = sharedPref.getBoolean("esMedipunto", false);
        permitirRegistrar = sharedPref.getBoolean("PermitirRegistroPacientes", true);
        orientacion = sharedPref.getString("orientacion", "");
        permitirAutoLogin = sharedPref.getBoolean("permitirAutoLogin", false);
        urlVideoDemo = sharedPref.getString("urlVideoDemo", "");

        tipoUserName = sharedPref.getString("TipoUsername", "");
        labelCedula = sharedPref.getString("LabelCedula", "");
        inicialesPais = sharedPref.getString("InicialesPais", "");
        maxLengthCedula = sharedPref.getInt("MaxLengthCedula", 0);
        validationExpressionCedula = sharedPref.getString("ValidationExpressionCedula", "");


        // Only the exact value "Horizontal" selects landscape; an empty or any other value gives
        // portrait.
        if (orientacion.equals("Horizontal")) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        }


        // The stored idioma only decides whether to switch; the locale itself comes from
        // settings.getAppLanguage(). Both are written together by the language switch in the login
        // and activation tasks, so they hold the same code.
        if (!idioma.equals("")) {
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);
        }

        // Must run before setCustomHint and every findViewById below, which look views up in this
        // layout.
        setContentView(R.layout.login_paciente_activity);

        if (!tipoUserName.equals("")) {
            setCustomHint(tipoUserName, labelCedula);
        }

        // Kiosk-only setup: the idle timer starts only when a demo video URL is stored, and the
        // remember-user row is shown and checked only when auto login is allowed; otherwise it
        // stays invisible and unchecked.
        if (mediPunto) {


            if (!urlVideoDemo.isEmpty()) {
                countDownTimer = new MyCountDownTimer(startTime, interval, context, "login");
                countDownTimer.start();
            }

            if (permitirAutoLogin) {
                RelativeLayout recordarUsuario = (RelativeLayout) findViewById(R.id.layoutRecordarUsuario);
                recordarUsuario.setVisibility(View.VISIBLE);

                SwitchCompat switchRecordarUsuario = (SwitchCompat) findViewById(R.id.recordarUsuarioSwitch);
                switchRecordarUsuario.setChecked(true);

            } else {
                RelativeLayout recordarUsuario = (RelativeLayout) findViewById(R.id.layoutRecordarUsuario);
                recordarUsuario.setVisibility(View.INVISIBLE);

                SwitchCompat switchRecordarUsuario = (SwitchCompat) findViewById(R.id.recordarUsuarioSwitch);
                switchRecordarUsuario.setChecked(false);
            }


        }


        InitControls();


        // Runtime permissions exist only from Android 6.0, so older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            checkPermissions();

        }

    }


    private void checkPermissions() {

        // If any of microphone, storage or camera is missing, all three are requested together
        // with request code 0.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // permission is not granted. Do the request here
            ActivityCompat.requestPermissions
                    (
                            this,
                            new String[]{
                                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            0

                    );

        }
    }


    /**
     * Runs each time the screen returns. It closes the login session first and then refills the
     * username: outside kiosk mode the last user is always restored, in kiosk mode only when auto
     * login is allowed. With kiosk mode, no auto login and no stored user, both fields are
     * cleared. With kiosk mode, no auto login and a stored user, the field is left as it is.
     */
    public void onResume() {
        isActivityActive = true;

        VCHISuite.AutenticationSuite.closeLoginSession();

        if (usernameEditText != null && !settings.getLastUser().isEmpty()) {

            if (mediPunto && permitirAutoLogin) {
                usernameEditText.setText(settings.getLastUser());
            } else if (!mediPunto) {
                usernameEditText.setText(settings.getLastUser());
            }

        } else if (mediPunto && !permitirAutoLogin) {
            usernameEditText.setText("");
            limpiarCampos();
        }

        // Applies the orientation loaded in onCreate again, since another screen may have run in
        // between.
        if (orientacion.equals("Horizontal")) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        }


        super.onResume();



    }

    /**
     * Dismisses the open dialogs and stops the kiosk countdown so none of them runs while the
     * screen is away; isActivityActive makes later login failures skip their dialogs.
     */
    public void onPause() {
        super.onPause();
        isActivityActive = false;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (info != null) {
            info.dismiss();
        }

        if (mediPunto && countDownTimer != null) {
            countDownTimer.cancel();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the bus would keep delivering String events to a destroyed activity.
        BusStation.getBus().unregister(this);
    }



    /**
     * mostrarHome is unboxed, so it must not be null, and img must already be bound because
     * InitControls calls this right after finding it. An empty title hides the title and shows the
     * centered image; any other title shows the text and hides the image.
     */
    public void setActionBar(String titulo, Boolean mostrarHome) {

        boolean mostrarTitulo;


        if (getSupportActionBar() != null) {


            ActionBar actionBar = getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
            actionBar.setHomeButtonEnabled(mostrarHome);

            if (titulo.length() > 0) {
                mostrarTitulo = true;
            } else {
                mostrarTitulo = false;
            }

            actionBar.setDisplayShowTitleEnabled(mostrarTitulo);
            if (mostrarTitulo) {
                actionBar.setTitle(titulo);
                img.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.VISIBLE);
            }

        }
    }


    /**
     * Changes the resources' locale and then starts a new instance of this screen to pick it up;
     * the current instance is not finished here.
     */
    public void setLocale(String lang) {
        myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(this, LoginPacienteActivity.class);

        startActivity(refresh);

    }

    /**
     * Runs from onCreate and again from receivedBus after an activation, so it reloads views,
     * visibility and listeners from the current field values.
     */
    private void InitControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }


        // img is the toolbar's centered image that setActionBar shows or hides.
        img = (ImageView) toolbar.findViewById(R.id.img_central);

        setActionBar("", false);

        Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        //se inicializan los componentes
        usernameEditText = (MaterialEditText) findViewById(R.id.usernameEditText);
        passwordEditText = (MaterialEditText) findViewById(R.id.claveEditText);
        passwordEditText.setTypeface(mFont);
        rememberUsernameSwitch = (SwitchCompat) findViewById(R.id.recordarUsuarioSwitch);
        loginButton = (ButtonRectangle) findViewById(R.id.loginButton);
        recuperarClaveButton = (ButtonFlat) findViewById(R.id.botonRecuperarClave);
        registrarPacienteButton = (ButtonFlat) findViewById(R.id.botonRegistro);
        labelRegistroPaciente = (TextView) findViewById(R.id.labelRegistro);
        labelVideoEvento = (TextView) findViewById(R.id.labelVideoEvento);

        // Checked by default; onCreate and receivedBus set the same switch before this runs.
        rememberUsernameSwitch.setChecked(true);


        // In kiosk mode the video label opens VideoDemo2Activity with extra "ir" set to "login"
        // and closes this screen; noStartTimer stops onUserInteraction from restarting the
        // countdown in the meantime.
        if (mediPunto) {
            if (labelVideoEvento != null) {
                labelVideoEvento.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noStartTimer = true;
                        final Intent mainIntent = new Intent(getApplicationContext(), VideoDemo2Activity.class);
                        mainIntent.putExtra("ir", "login");
                        startActivity(mainIntent);
                        finish();

                    }
                });
            }


        }


        // With no video URL stored the label is removed from the layout entirely.
        if (urlVideoDemo != null) {

            if (urlVideoDemo.isEmpty()) {

                if (labelVideoEvento != null) {

                    labelVideoEvento.setVisibility(View.GONE);
                }

            }
        }



        // PermitirRegistroPacientes decides whether the register button and its label are shown;
        // INVISIBLE keeps their space in the layout.
        if (!permitirRegistrar) {
            registrarPacienteButton.setVisibility(View.INVISIBLE);
            labelRegistroPaciente.setVisibility(View.INVISIBLE);
        } else {
            registrarPacienteButton.setVisibility(View.VISIBLE);
            labelRegistroPaciente.setVisibility(View.VISIBLE);
        }


        // A kiosk that does not allow auto login starts with an empty username.
        if (mediPunto) {
            if (!permitirAutoLogin) {
                usernameEditText.setText("");
            }
        }


        // Hidden commands typed into the username field
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            // Each edit compares the whole field exactly, case-sensitive, so the command must be
            // typed alone. "versionapp" and "force crash" leave the text in place; the other
            // commands clear the field, which calls this method again with an empty string that
            // matches nothing.
            @Override
            public void afterTextChanged(Editable s) {

                if (s.toString().equals("versionapp")) {

                    showAppVersion();

                } else if (s.toString().equals("soy medipunto")) {

                    // Order matters: getActivationRequirements fills dominio, macAddress, modelo,
                    // versionAndroid and appVersion and resets activar, so activar is set to false
                    // only afterwards; the login session and an empty remembered LoginInfo are set
                    // up before the request goes out.
                    getActivationRequirements();

                    VCHISuite.AutenticationSuite.createSessionLogin();
                    activar = false;
                    VCHISuite.AutenticationSuite.setLoginInfoRemember(new LoginInfo(), "", false);
                    final LoginPacienteActivity.ActivateMedipuntoTask activateMedipuntoTask = new LoginPacienteActivity.ActivateMedipuntoTask(dominio, macAddress, activar, modelo, versionAndroid, appVersion);
                    activateMedipuntoTask.execute();


                    // Watchdog: after 30000 ms a task still running is cancelled with
                    // interruption, and onCancelled then dismisses its progress dialog instead of
                    // onPostExecute running.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activateMedipuntoTask.getStatus() == AsyncTask.Status.RUNNING) {
                                activateMedipuntoTask.cancel(true);
                            }
                        }
                    }, 30000);


                    usernameEditText.setText("");


                } else if (s.toString().equals("force crash")) {
                    forceCrash();
                }else if(s.toString().equals("activar medipunto")){


                    /**Codigo para Kiosko*/


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        //Check for permission:
                        if (!Settings.canDrawOverlays(LoginPacienteActivity.this)) {

                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));

                            startActivityForResult(intent, 4545);
                            Toast toast = Toast.makeText(context, "Please set the permission and try again", Toast.LENGTH_LONG);
                            toast.show();

                        } else {

                            // Same sequence as "soy medipunto" but with activar true, so a
                            // successful reply stores the kiosk settings and turns kiosk mode on.
                            getActivationRequirements();


                            VCHISuite.AutenticationSuite.createSessionLogin();
                            activar = true;
                            VCHISuite.AutenticationSuite.setLoginInfoRemember(new LoginInfo(), "", false);
                            final LoginPacienteActivity.ActivateMedipuntoTask activateMedipuntoTask = new LoginPacienteActivity.ActivateMedipuntoTask(dominio, macAddress, activar, modelo, versionAndroid, appVersion);
                            activateMedipuntoTask.execute();


                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activateMedipuntoTask.getStatus() == AsyncTask.Status.RUNNING) {
                                        activateMedipuntoTask.cancel(true);
                                    }
                                }
                            }, 30000);


                            usernameEditText.setText("");


                        }


                    } else {

                        // Before Android 6.0 no overlay permission check is needed, so activation
                        // is sent directly.
                        getActivationRequirements();


                        VCHISuite.AutenticationSuite.createSessionLogin();
                        activar = true;
                        VCHISuite.AutenticationSuite.setLoginInfoRemember(new LoginInfo(), "", false);
                        final LoginPacienteActivity.ActivateMedipuntoTask activateMedipuntoTask = new LoginPacienteActivity.ActivateMedipuntoTask(dominio, macAddress, activar, modelo, versionAndroid, appVersion);
                        activateMedipuntoTask.execute();


                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activateMedipuntoTask.getStatus() == AsyncTask.Status.RUNNING) {
                                    activateMedipuntoTask.cancel(true);
                                }
                            }
                        }, 30000);


                        usernameEditText.setText("");


                    }



                    /**Codigo para Kiosko*/
                }else if(s.toString().equals("desactivar modo kiosco")){


                    // Clearing the command first keeps it from being run again on later edits.
                    usernameEditText.setText("");


                    Context context = getApplicationContext();
                    CharSequence text = "Modo Kiosco Desactivado!";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    kioskSharedPref = getSharedPreferences(MY_PREFERENCES_KIOSK,
                            Context.MODE_PRIVATE);
                    // commit writes the flag synchronously, so it is already false when the
                    // launcher chooser or settings page below opens.
                    kioskSharedPref.edit().putBoolean(KIOSK_STATE, false).commit();


                    // Only when this app is the preferred home screen: starting the HOME chooser
                    // while the extra launcher component is enabled lets the user pick another
                    // home app; the component is then put back to its manifest default.
                    if (isMyAppLauncherDefault()) {

                        PackageManager pmanager = context.getPackageManager();

                        ComponentName componentName = new ComponentName(getApplicationContext(), FakeLauncherActivity.class);
                        /* Enable FakeLauncherActivity so that the app is listed as a home screen and Android shows the dialog to choose the default home screen. */
                        pmanager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        Intent selector = new Intent(Intent.ACTION_MAIN);
                        selector.addCategory(Intent.CATEGORY_HOME);
                        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(selector);

                        pmanager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

                    }

                    // Opens the overlay permission settings page in every case, so the user can
                    // also withdraw that permission.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));

                    startActivityForResult(intent, 4545);


                }


            }
        });

        // The keyboard's Done action starts a login; returning true consumes every editor action,
        // including ones other than Done.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    iniciarSesion();
                }
                return true;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                iniciarSesion();


            }
        });

        recuperarClaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Password recovery and registration both close this screen, so coming back means
                // starting it again.
                final Intent mainIntent = new Intent(getApplicationContext(), RecuperarClaveActivity.class);

                startActivity(mainIntent);
                finish();


            }
        });

        registrarPacienteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                final Intent mainIntent = new Intent(context, RegistroActivity.class);

                startActivity(mainIntent);
                finish();
            }
        });

        // Same refill rule as onResume: last user always outside kiosk mode, and in kiosk mode
        // only with auto login.
        String lastUser = settings.getLastUser();
        if (lastUser != null && !lastUser.isEmpty()) {

            if (mediPunto && permitirAutoLogin) {
                usernameEditText.setText(settings.getLastUser());
            } else if (!mediPunto) {
                usernameEditText.setText(settings.getLastUser());
            }

        }


        // Shows the underlined video link only in kiosk mode with a stored URL.
        if (mediPunto) {
            if (!urlVideoDemo.isEmpty()) {
                mostrarLabelVideoEvento();
            }
        }


    }

    /**
     * Asks PackageManager for preferred activities matching a MAIN plus HOME filter; the null
     * package argument covers all packages. It returns true if any preferred entry belongs to this
     * package and false when the list is empty or only has other apps.
     */
    private boolean isMyAppLauncherDefault() {

        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = getPackageManager();

        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }




    /**
     * Otto calls this for every String posted on the shared bus, including the orientation
     * ActivateMedipuntoTask posts. "Horizontal" gives landscape and any other string, "finish"
     * included, gives portrait. The remember-user row then follows the permitirAutoLogin field,
     * and InitControls rebinds the screen on the UI thread.
     */
    @Subscribe
    public void receivedBus(String bus_message) {

        if (bus_message.equals("Horizontal")) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        }

        if (mediPunto) {
            if (permitirAutoLogin) {
                RelativeLayout recordarUsuario = (RelativeLayout) findViewById(R.id.layoutRecordarUsuario);
                recordarUsuario.setVisibility(View.VISIBLE);

                SwitchCompat switchRecordarUsuario = (SwitchCompat) findViewById(R.id.recordarUsuarioSwitch);
                switchRecordarUsuario.setChecked(true);


            } else {
                RelativeLayout recordarUsuario = (RelativeLayout) findViewById(R.id.layoutRecordarUsuario);
                recordarUsuario.setVisibility(View.INVISIBLE);

                SwitchCompat switchRecordarUsuario = (SwitchCompat) findViewById(R.id.recordarUsuarioSwitch);
                switchRecordarUsuario.setChecked(false);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitControls();
            }
        });


        // "finish" closes the screen, and noStartTimer keeps a pending interaction from restarting
        // the idle countdown.
        if(bus_message.equals("finish")){
            noStartTimer = true;
            finish();

        }



    }




    /**
     * Runs every check rather than stopping at the first failure. Each failing check sets an error
     * and takes focus, so the last failing field ends up focused, and on one field a later message
     * replaces an earlier one. Example: an empty password passes the character pattern, which
     * allows none, but fails both the empty and the length checks, so the length message is the
     * one left showing.
     */
    boolean validateControls() {
        boolean error = false;
        boolean valido = true;


        String user = usernameEditText.getText().toString();
        // Phone usernames need at least 6 characters, all digits: "12345" fails on length and
        // "12345a" on the pattern. The four typed commands are exempt so they never get an error.
        if (tipoUserName.equals("Teléfono")) {
            if (!user.equals("activar medipunto") && !user.equals("desactivar modo kiosco") && !user.equals("versionapp") && !user.equals("soy medipunto")) {
                if ((user.length() < 6) || (!usernameEditText.getText().toString().matches("^[0-9]*$"))) {
                    usernameEditText.requestFocus();
                    usernameEditText.setError(getText(R.string.telefono_adicionales));
                    error = true;
                }
            }
        } else if (tipoUserName.equals("Cédula")) {

            // Cédula input must fully match the server's expression, which is compiled on every
            // call.
            Pattern p = Pattern.compile(validationExpressionCedula);
            Matcher m = p.matcher(usernameEditText.getText());
            if (!user.equals("activar medipunto") && !user.equals("desactivar modo kiosco") && !user.equals("versionapp") && !user.equals("soy medipunto")) {
                if (!m.matches()) {
                    usernameEditText.requestFocus();
                    usernameEditText.setError(getText(R.string.datos_incorrectos));
                    error = true;
                }
            }
        } else if (tipoUserName.equals("Email") || tipoUserName.equals("")) {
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


        }


        if (passwordEditText.getText().length() == 0) {

            passwordEditText.requestFocus();
            passwordEditText.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        if (!PasswordValidator(passwordEditText.getText().toString())) {

            passwordEditText.requestFocus();
            passwordEditText.setError(getText(R.string.caracteresinvalidos));
            error = true;
        }

        // Passwords must be 6 to 20 characters long: 5 or 21 characters both fail.
        if (passwordEditText.getText().length() < 6 || passwordEditText.getText().length() > 20) {

            passwordEditText.requestFocus();
            passwordEditText.setError(getText(R.string.contraseñalongitud));
            error = true;
        }

        if (error) {
            valido = false;
        }

        return valido;
    }

    /**
     * matches() needs the whole string to fit the pattern, so one disallowed character anywhere
     * fails it.
     */
    public boolean PasswordValidator(String password) {
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * Uses the first field's window token when it is non-null and otherwise the second, so callers
     * must pass at least one non-null field.
     */
    public void ocultarTeclado(MaterialEditText editText, EditText text) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
        }

    }

    private void iniciarSesion() {

        ocultarTeclado(passwordEditText, null);

        // A new dialog is created before validation because the LoginPacienteTask constructor
        // shows the progressDialog field; if validation fails this dialog is never shown.
        progressDialog = new ProgressDialog(context);



        if (validateControls()) {


            loginPacienteTask = new LoginPacienteTask();
            loginPacienteTask.execute();

        }

    }

    /**
     * Checks run in a fixed order: terms not yet accepted go to TerminosActivity; otherwise a
     * required password change goes to CambioClaveActivity with the hashed password as
     * "oldPassword"; otherwise HomeActivity. Each path closes the login screen.
     */
    private void processUser(String password) {
        Intent mainIntent;


        // Si el usuario no ha aceptado los términos entonces vamos a la pantalla correspondiente
        if (!LoginInfoApp.getLoginInfo().aceptoTerminos) {

            mainIntent = new Intent(getApplicationContext(),
                    TerminosActivity.class);
            context.startActivity(mainIntent);
            finish();


        } else {
            // si el cambio de clave esta en true, lo llevamos directamente
            // a "cambiar clave"
            if (LoginInfoApp.getLoginInfo().changePassword) {
                mainIntent = new Intent(getApplicationContext(),
                        CambioClaveActivity.class);

                mainIntent.putExtra("oldPassword", password);

                startActivity(mainIntent);
                finish();
            } else {
                // si no es asi ira al Home de la Vista

                mainIntent = new Intent(getApplicationContext(),
                        HomeActivity.class);


                startActivity(mainIntent);
                finish();

            }
        }
    }

    /**
     * Clears only the password; the username is handled by the refill rules in onResume and
     * InitControls.
     */
    private void limpiarCampos() {


        passwordEditText.setText("");

    }

    /**
     * Shown by typing "versionapp": a long toast with package name, version code and version name;
     * any failure is only printed.
     */
    private void showAppVersion() {


        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

            Toast.makeText(getApplicationContext(), "PackageName = " +
                    info.packageName + "\nVersionCode = " +
                    info.versionCode + "\nVersionName = " + info.versionName, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            System.out.println(" Exception in onCreate() : e = " + e);
        }
    }


    /**
     * The prefix test is case-sensitive. Manufacturer "acme" with model "X1" gives "Acme X1";
     * model "acme X1" starts with it and gives "Acme X1" without doubling the name.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input and upper-cases only the first character; "acme" becomes
     * "Acme" and "Acme" comes back unchanged.
     */
    private String capitalize(String s) {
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
     * Confirming the dialog starts a fresh copy of this screen and finishes this one, so onCreate
     * reads the newly stored kiosk settings.
     */
    private void showActivationMessage(String mensaje) {
        DialogInformation msjInfo = new DialogInformation().newInstance();

        msjInfo.setTitulo(getString(R.string.labelaviso));
        msjInfo.setContent(mensaje);

        msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {

            @Override
            public void setDialogOnClickListener(boolean set) {

                Intent refresh = new Intent(getApplicationContext(), LoginPacienteActivity.class);
                startActivity(refresh);
                finish();


            }
        });
        msjInfo.show(getFragmentManager(), "info");
    }

    /**
     * Reads the whole file in chunks of up to 1024 characters and joins them; a file that cannot
     * be opened or read throws IOException to the caller.
     */
    public static String loadFileAsString(String filePath) throws IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Looks for the interface named wlan0, ignoring case, and writes each byte as two upper-case
     * hex digits followed by a colon, then drops the last colon: bytes 0x0A and 0xAB give "0A:AB".
     * It returns "" when wlan0 has no hardware address, and the initial fixed string when there is
     * no wlan0 or an exception is thrown.
     */
    public static String getMacAddr() {
        String res = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }


                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                res = res1.toString();
                break;
            }
        } catch (Exception ex) {

        }
        return res;
    }


    /**
     * Reads eth0's address from sysfs, upper-cased and cut to 17 characters, which is six
     * two-digit hex pairs and five colons; it returns null if the file cannot be read.
     */
    public String getMacAddressEthernet() {
        String macAddress = null;
        try {
            macAddress = loadFileAsString("/sys/class/net/eth0/address")
                    .toUpperCase().substring(0, 17);

        } catch (IOException e) {

        }

        return macAddress;

    }


    /**
     * Fills the device fields that the activation request sends and resets activar to false. The
     * MAC address comes from WifiInfo first. The fallback is used when the Wi-Fi manager or its
     * info is missing, or the address is null or the same fixed string getMacAddr starts with.
     * Above API 21 that fallback is getMacAddr; at 21 or below it reads eth0 from sysfs.
     */
    private void getActivationRequirements() {


        PackageManager manager = getPackageManager();
        PackageInfo info = null;

        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion = info.versionName;

        activar = false;
        dominio = com.galviren.library.resource.Configuration.Connection.getDominio();
        modelo = getDeviceName();
        versionAndroid = Build.VERSION.RELEASE;

        boolean buscarEthernet = false;

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (wInfo != null) {
                macAddress = wInfo.getMacAddress();
            } else {
                buscarEthernet = true;
            }
        } else {
            buscarEthernet = true;
        }


            // Also covers a WifiInfo that exists but returns null or the fixed address.
            if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
                buscarEthernet = true;
            }

            if (buscarEthernet) {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) { // read the wlan0 interface

                    macAddress = getMacAddr();
                }
                else { // read the eth0 address from sysfs

                    macAddress = getMacAddressEthernet();

                }
            }


    }

    /**
     * ORs the underline flag into the label's existing paint flags instead of replacing them, then
     * sets the text and shows the label.
     */
    private void mostrarLabelVideoEvento() {

        if (labelVideoEvento != null) {
            labelVideoEvento.setPaintFlags(labelVideoEvento.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            labelVideoEvento.setText(getResources().getString(R.string.videoEvento));
            labelVideoEvento.setVisibility(View.VISIBLE);
        }

    }

    private void ocultarLabelVideoEvento() {
        if (labelVideoEvento != null) {
            labelVideoEvento.setVisibility(View.GONE);
        }

    }


    /**
     * The two arrays are parallel: the tapped index picks the name shown and the domain stored.
     * The domain is committed synchronously under "proveedor" in the general preferences before
     * the new task starts, so its background step can read it. The constructor reuses the
     * progressDialog already created by iniciarSesion.
     */
    public void showProviderSelector(final String[] nombreProveedores, final String[] dominioProveedores) {

        final SharedPreferences.Editor editor2 = mySharedPref.edit();
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle(getResources().getString(R.string.elegirProveedor));
        b.setItems(nombreProveedores, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                editor2.putString("proveedor", dominioProveedores[which]);
                editor2.commit();
                loginWithProvider = true;
                new LoginPacienteTask().execute();
            }
        });

        b.show();
    }


    /**
     * In kiosk mode every touch or key cancels and restarts the countdown, so it only runs out
     * after 30 seconds without input; once noStartTimer is set it is cancelled and not restarted.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        if (mediPunto) {

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            if (!noStartTimer) {
                if (countDownTimer != null) {
                    countDownTimer.start();
                }
            }
        }
    }

    /**
     * When OnScreenOffReceiver.isKioskModeActive reports false the app is sent to the background
     * with the screen kept alive; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!OnScreenOffReceiver.isKioskModeActive(getApplicationContext())) {
            super.moveTaskToBack(true);
        } else
            super.onBackPressed();
    }

    /**
     * HOME and BACK are consumed here: BACK starts another instance of this screen instead of
     * leaving it, and all other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;


        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:

                handled = true;
                break;
            case KeyEvent.KEYCODE_BACK:

                Intent nextFlow = new Intent(this, LoginPacienteActivity.class);
                startActivity(nextFlow);
                handled = true;
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Runs one login attempt off the UI thread and applies its result on the UI thread. The
     * constructor runs on the calling thread and shows the progressDialog field, which must
     * already exist.
     */
    class LoginPacienteTask extends AsyncTask<Void, Void, Void> {

        private ResultData<LoginInfo> resultData;

        public LoginPacienteTask() {

            progressDialog.setMessage(getString(R.string.espere));
            progressDialog.show();

        }

        @Override
        protected void onPreExecute() {

            // A fresh result object keeps onPostExecute from seeing null even when the background
            // step throws before assigning it.
            resultData = new ResultData<>();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                String user = "";
                user = usernameEditText.getText().toString();
                // For phone and cédula usernames the country initials go in front: initials "XY"
                // and input "123456" log in as "XY123456"; email usernames are sent as typed.
                if (tipoUserName.equals("Teléfono") || tipoUserName.equals("Cédula")) {

                    user = inicialesPais + user;
                }

                password = VCHISuite.SHA.hash256(passwordEditText.getText().toString());

                // esMedipunto is read again because an activation may have changed it since
                // onCreate.
                SharedPreferences shared = getSharedPreferences("preferencesMedipunto", MODE_PRIVATE);
                mediPunto = shared.getBoolean("esMedipunto", false);


                // A kiosk sends the remember flag only when auto login is allowed and passes the
                // context; otherwise the provider flag picks between login with the stored domain
                // and the plain login.
                if (mediPunto) {

                    if (permitirAutoLogin) {

                        resultData = VCHISuite.AutenticationSuite.login(user, password, rememberUsernameSwitch.isChecked(), context);
                    } else {
                        resultData = VCHISuite.AutenticationSuite.login(user, password, false, context);
                    }

                } else {

                    //Si el usuario eligió un proveedor.
                    if (loginWithProvider) {

                        String proveedor = mySharedPref.getString("proveedor", "");
                        if (proveedor != "") {

                            resultData = VCHISuite.AutenticationSuite.login(user, password, rememberUsernameSwitch.isChecked(), proveedor);

                        }

                        // Reset whatever the outcome, so a retry without a new choice uses the
                        // plain login.
                        loginWithProvider = false;

                    } else {

                        resultData = VCHISuite.AutenticationSuite.login(user, password, rememberUsernameSwitch.isChecked());

                    }

                }


                // The server's language name is lower-cased and mapped to a code, stored in
                // settings, the kiosk file and the general file: "Inglés" becomes "inglés" and
                // then "en", and any unknown name also gives "en". An exception anywhere in this
                // method is logged and leaves these preferences unchanged.
                String idioma = resultData.getData().idioma.toLowerCase();

                SharedPreferences.Editor editor = sharedPref.edit();
                SharedPreferences sharedBase = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
                SharedPreferences.Editor editorBase = sharedBase.edit();

                switch (idioma) {
                    case "español":
                        settings.storeAppLanguage("es");
                        editor.putString("idioma", "es");
                        editorBase.putString("idioma", "es");
                        break;
                    case "inglés":
                        settings.storeAppLanguage("en");
                        editor.putString("idioma", "en");
                        editorBase.putString("idioma", "en");
                        break;
                    case "tailandés":
                        settings.storeAppLanguage("th");
                        editor.putString("idioma", "th");
                        editorBase.putString("idioma", "th");
                        break;
                    case "turco":
                        settings.storeAppLanguage("tur");
                        editor.putString("idioma", "tur");
                        editorBase.putString("idioma", "tur");
                        break;
                    case "ucraniano":
                        settings.storeAppLanguage("uk");
                        editor.putString("idioma", "uk");
                        editorBase.putString("idioma", "uk");
                        break;
                    default:
                        settings.storeAppLanguage("en");
                        editor.putString("idioma", "en");
                        editorBase.putString("idioma", "en");
                        break;
                }
                editor.apply();
                editorBase.apply();

            } catch (Exception e) {
                LogManager.Logger.logError("LoginPacienteFragment", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            // Dismissing first means the dialog is gone on both outcomes before any navigation or
            // new dialog.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);

            // On success, copies the server's settings into the kiosk file with commit, so they
            // are on disk before processUser opens the next screen.
            if (resultData.isOk()) {


                if (resultData.getData().Encuesta != null) {
                    EncuestaApp.setEncuestaArrayList(resultData.getData().Encuesta);
                }

                SharedPreferences shared = getSharedPreferences("preferencesMedipunto", MODE_PRIVATE);

                SharedPreferences.Editor editor = shared.edit();
                editor.putString("planMedipunto", resultData.getData().PlanRegistro);
                editor.putString("paisMedipunto", resultData.getData().pais);
                editor.putString("modoVCMedipunto", resultData.getData().ModoVC);
                editor.putBoolean("PermitirRegistroPacientes", resultData.getData().PermitirRegistroPacientes);
                editor.putString("orientacion", resultData.getData().orientacion);
                editor.putBoolean("permitirAutoLogin", resultData.getData().PermitirAutoLogin);
                editor.putBoolean("PasswordNumerico", resultData.getData().PasswordNumerico);
                editor.putString("TipoUsername", resultData.getData().TipoUsername);
                editor.putString("LabelCedula", resultData.getData().LabelCedula);
                editor.putString("InicialesPais", resultData.getData().InicialesPais);
                editor.putString("ValidationExpressionCedula", resultData.getData().ValidationExpressionCedula);
                editor.putInt("MaxLengthCedula", resultData.getData().MaxLengthCedula);
                editor.putString("InicialesPais", resultData.getData().InicialesPais);
                editor.putBoolean("MantenerCopiaPassword", resultData.getData().MantenerCopiaPassword);

                // Keeps the text after the last "=": "a=1&v=abc" stores "abc". A URL with no "="
                // gives index -1 + 1 = 0, so the whole string is kept.
                if (!resultData.getData().URLVideoDemo.isEmpty()) {
                    String Url = resultData.getData().URLVideoDemo;
                    urlVideoDemo = Url.substring(Url.lastIndexOf("=") + 1);
                    editor.putString("urlVideoDemo", urlVideoDemo);

                } else {
                    editor.putString("urlVideoDemo", resultData.getData().URLVideoDemo);
                    urlVideoDemo = resultData.getData().URLVideoDemo;
                }

                editor.commit();

                // Core.login gets the patient id, the name and surname joined with a space, and
                // the email.
                Core.login(resultData.getData().idPaciente, resultData.getData().nombre + " " + resultData.getData().apellido, resultData.getData().correo);

                // Saves the username exactly as typed, without the country prefix added for the
                // request, or clears the stored one when remembering is off.
                if (rememberUsernameSwitch.isChecked()) {
                    settings.storeLastUser(usernameEditText.getText().toString());
                } else {
                    settings.storeLastUser("");
                }


                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                limpiarCampos();

                // If the server reports the location as inactive, a kiosk's whole settings file is
                // cleared, including the values just written above.
                if (!resultData.getData().LocalActivo) {
                    if (mediPunto) {
                        SavedPreferences.limpiarSharedPreferences(context, "preferencesMedipunto");
                    }
                }


                // Passes the hashed password, which is what the change-password screen receives as
                // the old password.
                processUser(password);

            } else {
                // Failures are only shown while the screen is in the foreground; otherwise the
                // result is dropped.
                if (isActivityActive) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // This message means the credentials worked but a provider must be picked; the
                    // names and domains are copied from the ProveedoresList map in one pass so
                    // index keeps each name next to its domain.
                    if (resultData.getMessage().equals("LoginExitoso_EscogerProveedor")) {

                        int index = 0;
                        String arrayNombres[] = new String[ProveedoresList.getProveedores().entrySet().size()];
                        String arrayDominios[] = new String[ProveedoresList.getProveedores().entrySet().size()];
                        for (Map.Entry<String, String> pair : ProveedoresList.getProveedores().entrySet()) {
                            System.out.println(pair.getKey() + " = " + pair.getValue());
                            arrayNombres[index] = pair.getKey().toString();
                            arrayDominios[index] = pair.getValue().toString();
                            index++;

                        }

                        showProviderSelector(arrayNombres, arrayDominios);


                    } else {
                        // Other failures show the server's message text as it is, kept in info so
                        // onPause can dismiss it.
                        info = new DialogInformation().newInstance();
                        info.setTitulo(getString(R.string.labelaviso));
                        info.setContent(resultData.getMessage());
                        info.show(getFragmentManager(), "info");
                    }
                }
            }

        }
    }


    /**
     * Sends one activation or registration request for this device; the constructor's
     * idDispositivo becomes the macAddress field, and activar decides between the two result
     * branches in onPostExecute.
     */
    class ActivateMedipuntoTask extends AsyncTask<Void, Void, Void> {
        private ResultData<ActivateMedipuntoResponse> resultData;
        String dominio;
        boolean activar;
        String modelo, versionAndroid, macAddress, appVersion;


        public ActivateMedipuntoTask
                (
                        String dominio, String idDispositivo, boolean activar,
                        String modeloDispositivo, String sistemaOperativo,
                        String version
                ) {
            this.dominio = dominio;
            this.activar = activar;
            this.appVersion = version;
            this.modelo = modeloDispositivo;
            this.versionAndroid = sistemaOperativo;
            this.macAddress = idDispositivo;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared progressDialog field, so onCancelled and onPostExecute dismiss
            // this dialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // An exception is only logged and leaves resultData null, which onPostExecute then
                // ignores after dismissing the dialog.
                resultData = VCHISuite.ActivationSuite.activate(dominio, macAddress, activar, modelo, versionAndroid, appVersion);
            } catch (Exception e) {
                LogManager.Logger.logError("LoginPacienteFragment", e);
            }

            return null;
        }


        /**
         * AsyncTask calls this instead of onPostExecute once the 30-second watchdog has cancelled
         * the task, so this is the only place the dialog is dismissed on that path.
         */
        @Override
        protected void onCancelled(Void param) {
            super.onCancelled();


            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }


        @Override
        protected void onPostExecute(Void param) {

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // A null result from a failed request does nothing beyond closing the dialog.
            if (resultData != null) {
                if (resultData.isOk()) {

                    // Activation stores the server's kiosk configuration, sets esMedipunto to true
                    // and also updates the in-memory username rules so validation works without a
                    // restart.
                    if (activar) {

                        SharedPreferences shared = getSharedPreferences("preferencesMedipunto", MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared.edit();

                        editor.putString("idMedipunto", resultData.getData().idMedipunto);
                        editor.putBoolean("autoLogOut", resultData.getData().autologout);
                        editor.putString("nombreMedipunto", resultData.getData().nombre);
                        editor.putString("planMedipunto", resultData.getData().planRegistro);
                        editor.putString("orientacion", resultData.getData().orientacion);
                        editor.putString("modoVCMedipunto", resultData.getData().modoVC);
                        editor.putString("recordTypeMedipunto", resultData.getData().recordType);
                        editor.putString("paisMedipunto", resultData.getData().pais);
                        editor.putBoolean("esMedipunto", true);
                        editor.putBoolean("PermitirRegistroPacientes", resultData.getData().permitirRegistroPacientes);
                        editor.putBoolean("permitirAutoLogin", resultData.getData().PermitirAutoLogin);
                        editor.putBoolean("PasswordNumerico", resultData.getData().PasswordNumerico);
                        editor.putString("TipoUsername", resultData.getData().TipoUsername);
                        editor.putString("LabelCedula", resultData.getData().LabelCedula);
                        editor.putString("InicialesPais", resultData.getData().InicialesPais);
                        editor.putString("ValidationExpressionCedula", resultData.getData().ValidationExpressionCedula);
                        editor.putInt("MaxLengthCedula", resultData.getData().MaxLengthCedula);
                        editor.putString("InicialesPais", resultData.getData().InicialesPais);
                        editor.putBoolean("MantenerCopiaPassword", resultData.getData().MantenerCopiaPassword);


                        inicialesPais = resultData.getData().InicialesPais;
                        maxLengthCedula = resultData.getData().MaxLengthCedula;
                        validationExpressionCedula = resultData.getData().ValidationExpressionCedula;
                        tipoUserName = resultData.getData().TipoUsername;
                        labelCedula = resultData.getData().LabelCedula;
                        idioma = resultData.getData().Idioma.toLowerCase();

                        SharedPreferences sharedBase = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
                        SharedPreferences.Editor editorBase = sharedBase.edit();

                        // Same name-to-code mapping as the login task; here only the general file
                        // is applied at once, while the kiosk file's value is saved with the
                        // commit further down.
                        switch (idioma) {
                            case "español":
                                settings.storeAppLanguage("es");
                                editor.putString("idioma", "es");
                                editorBase.putString("idioma", "es");
                                break;
                            case "inglés":
                                settings.storeAppLanguage("en");
                                editor.putString("idioma", "en");
                                editorBase.putString("idioma", "en");
                                break;
                            case "tailandés":
                                settings.storeAppLanguage("th");
                                editor.putString("idioma", "th");
                                editorBase.putString("idioma", "th");
                                break;
                            case "turco":
                                settings.storeAppLanguage("tur");
                                editor.putString("idioma", "tur");
                                editorBase.putString("idioma", "tur");
                                break;
                            case "ucraniano":
                                settings.storeAppLanguage("uk");
                                editor.putString("idioma", "uk");
                                editorBase.putString("idioma", "uk");
                                break;
                            default:
                                settings.storeAppLanguage("en");
                                editor.putString("idioma", "en");
                                editorBase.putString("idioma", "en");
                                break;
                        }
                        editorBase.apply();

                        // An empty server language still stores "en" through the default branch
                        // but skips the immediate locale change here.
                        if (!idioma.equals("")) {
                            Resources res = getApplicationContext().getResources();
                            DisplayMetrics dm = res.getDisplayMetrics();
                            android.content.res.Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(settings.getAppLanguage());
                            res.updateConfiguration(conf, dm);
                        }


                        // Same extraction as on login: only the text after the last "=" is stored,
                        // and the whole string when there is none.
                        if (!resultData.getData().URLVideoDemo.isEmpty()) {
                            String Url = resultData.getData().URLVideoDemo;
                            urlVideoDemo = Url.substring(Url.lastIndexOf("=") + 1);
                            editor.putString("urlVideoDemo", urlVideoDemo);

                        } else {
                            editor.putString("urlVideoDemo", resultData.getData().URLVideoDemo);
                            urlVideoDemo = resultData.getData().URLVideoDemo;
                        }


                        setCustomHint(resultData.getData().TipoUsername, resultData.getData().LabelCedula);

                        if (!resultData.getData().permitirRegistroPacientes) {
                            registrarPacienteButton.setVisibility(View.INVISIBLE);
                            labelRegistroPaciente.setVisibility(View.INVISIBLE);
                        } else {
                            registrarPacienteButton.setVisibility(View.VISIBLE);
                            labelRegistroPaciente.setVisibility(View.VISIBLE);
                        }
                        // Commits every kiosk value queued above in one synchronous write before
                        // the orientation is posted.
                        editor.commit();

                        sharedPref = getSharedPreferences("preferencesMedipunto", MODE_PRIVATE);


                        // receivedBus is this activity's subscriber for String events, so it gets
                        // this value, applies the orientation and runs InitControls again.
                        BusStation.getBus().post(resultData.getData().orientacion);


                        RelativeLayout recordarUsuario = (RelativeLayout) findViewById(R.id.layoutRecordarUsuario);
                        SwitchCompat switchRecordarUsuario = (SwitchCompat) findViewById(R.id.recordarUsuarioSwitch);

                        // The remember-user row follows the server's auto-login setting, visible
                        // and checked or invisible and unchecked.
                        if (resultData.getData().PermitirAutoLogin) {
                            recordarUsuario.setVisibility(View.VISIBLE);
                            switchRecordarUsuario.setChecked(true);
                        } else {
                            recordarUsuario.setVisibility(View.INVISIBLE);
                            switchRecordarUsuario.setChecked(false);
                        }

                        // Clears the stored last user so the next patient on the kiosk does not
                        // see the previous username; confirming the dialog reloads the screen.
                        showActivationMessage(getString(R.string.medipunto_Activado));
                        new SettingApp().storeLastUser("");

                        usernameEditText.setText("");


                        // With a demo video the idle countdown is started, the link is shown and
                        // wired the same way InitControls does, and mediPunto is set to true;
                        // without one the link is hidden.
                        if (!resultData.getData().URLVideoDemo.isEmpty()) {

                            countDownTimer = new MyCountDownTimer(startTime, interval, context, "login");
                            countDownTimer.start();
                            mostrarLabelVideoEvento();
                            mediPunto = true;

                            labelVideoEvento.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    noStartTimer = true;
                                    final Intent mainIntent = new Intent(getApplicationContext(), VideoDemo2Activity.class);
                                    mainIntent.putExtra("ir", "login");
                                    startActivity(mainIntent);
                                    finish();

                                }
                            });
                        } else {
                            ocultarLabelVideoEvento();
                        }

                        /** Kioski Mode */

                        Context context = getApplicationContext();
                        CharSequence text = "Kiosk Mode Activated!";
                        int duration = Toast.LENGTH_SHORT;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();

                        //set new state
                        kioskSharedPref = getSharedPreferences(MY_PREFERENCES_KIOSK,
                                Context.MODE_PRIVATE);
                        // The kiosk flag is committed synchronously, matching the write made by
                        // the "desactivar modo kiosco" command.
                        kioskSharedPref.edit().putBoolean(KIOSK_STATE, true).commit();


                        /** Kioski Mode */


                    } else {

                        // A successful "soy medipunto" request stores nothing and only confirms
                        // the request was sent.
                        showActivationMessage("Request sent");

                    }


                } else {

                    String mensaje;

                    // "Medipunto_Inexistente" gets its own message; every other failure shows the
                    // generic error string.
                    if (resultData.getMessage().equals("Medipunto_Inexistente")) {
                        mensaje = getResources().getString(R.string.mensaje_medipunto);
                    } else {
                        mensaje = getResources().getString(R.string.mensaje_error);
                    }
                    showActivationMessage(mensaje);
                }
            }

        }


    }


}
