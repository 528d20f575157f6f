/*
 * Decides where the app goes at launch. It sets the global context, logging, full-screen layout
 * and locale, then registers the device for push messages and waits 1.5 seconds before routing. A
 * launch whose intent carries a URI scheme is treated as a link, and the link's query may hold a
 * user and password. Otherwise, a first run with sliders enabled opens SliderActivity, and every
 * other case starts an automatic login task. iniciarApp turns a login outcome into the next screen
 * and forwards notification extras to it.
 */
package com.beldero.beldero1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.helpshift.Core;
import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.asynctask.AutologinAsyncktask;
import com.beldero.beldero1.ui.asynctask.LoginAutomatico;
import com.beldero.beldero1.ui.asynctask.LoginPacienteTask;
import com.beldero.beldero1.ui.gcm.RegisterGcm;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.Configuration;
import com.galviren.library.store.setting.SettingApp;

import materialdesign.utils.TypeFaceUtil;

public class SplashActivity extends Activity {
    /**
     * Name of the private preferences file read in onCreate for the stored provider. It is a
     * different file from the one in TerminosActivity, which is the file cleared before the
     * sliders.
     */
    public static final String MY_PREFERENCES = "preferences";
    public ProgressDialog progressDialog;
    public DialogInformation info;
    private SettingApp settings;
    private String API_KEY_HELPSHIFT = "";
    private String DOMAIN_HELPSHIFT = "";
    private String APP_ID_HELPSHIFT = "";
    /**
     * Value of the "origin" extra, or null when the intent has no extras. iniciarApp compares it
     * with "helpshift" to record a received support message.
     */
    private String originNotification;
    private RegisterGcm registro;
    /**
     * Provider read from preferences, empty if none was ever stored. It is passed unchanged to
     * whichever login task runs.
     */
    private String proveedor;
    private LoginPacienteTask loginPacienteTask;
    private LoginAutomatico loginAutomatico;
    private AutologinAsyncktask autologinAsyncktask;
    private boolean mediPunto = false;
    SharedPreferences mySharedPref;
    private boolean isActivityActive = true;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Si ya fue lanzada la app y el usuario vuelve a iniciar desde el
        // launcher simplemente termina la Activity.

        AppGlobal.setAppContext(getApplicationContext());

        // The logger must be initialised before the log events that onCreate sends further down.
        LogManager.Logger.initLogger();

        mySharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

        proveedor = mySharedPref.getString("proveedor", "");

        // When a launcher ACTION_MAIN intent reaches an activity that is not the task root, the
        // app is already running underneath, so this instance just closes. All four conditions
        // must hold, so a notification or link intent continues even when this activity is not the
        // root.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
        } else {
            // This must run first: it creates the SettingApp read on the next line and sets the
            // content view.
            iniciarConfiguraciones();
            // Read now, before the delay, and captured by the Runnable as a final local.
            final boolean firstTime = this.settings.getFirstTime();
            if (this.getIntent().getExtras() != null) {
                this.originNotification = this.getIntent().getExtras()
                        .getString("origin");

                this.getIntent().getExtras()
                        .getString("notificacionpush");
            }


            this.registro = new RegisterGcm(this);

            // Se valida que el dispositivo cuente con Google play services APK
            if (registro.checkPlayServices()) {
                registro.setGcm();
                // A registration id stored from an earlier run is reused and handed to the support
                // SDK's Core. An empty id triggers a new background registration instead.
                String regId = new SettingApp().getRegistrationId();
                if (regId.isEmpty()) {
                    registro.registerInBackground();
                } else {
                    Core.registerDeviceToken(this, regId);
                }

            } else {
                // Without Play Services no push registration happens; the problem is only logged
                // and startup continues.
                LogManager.Logger.sendLogEvent(
                        "Google_Play_Services", "Validando_app_en_google_play",
                        "invalido_APK_en_Google_Play");
            }

            // Routing waits 1500 ms so the splash layout stays on screen. The Handler is created
            // on the main thread, so validarQueries also runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    validarQueries(firstTime);

                }
            }, 1500);
            LogManager.Logger.sendLogScreen(
                    "Splash"
            );
        }
    }

    protected void onResume() {
        super.onResume();
        // Play Services are checked again each time the activity returns to the foreground; the
        // result is not used here.
        this.registro.checkPlayServices();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Routes the app after the splash delay. With a URI scheme, the query is split on '&' into
     * pairs and each pair is split on ':'. Only pairs with exactly two parts count, and the keys
     * UN and PWD set user and password. Example: the query "UN:u1&PWD:p2&foo" gives usuario "u1"
     * and contrasenia "p2", and ignores "foo". A value that itself contains ':' splits into three
     * parts and is dropped.
     */
    private void validarQueries(boolean IsFirstTime) {
        String usuario = "";
        String contrasenia = "";
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        if (scheme != null) {
            Uri myURI = intent.getData();
            String data = new String();
            if (myURI != null) {
                data = myURI.getQuery();
            }
            // getQuery returns null when the link has no query, which leaves both credentials
            // empty.
            if (data != null) {
                String[] arrParameters = data.split("&");
                for (String tempParameterString : arrParameters) {
                    String[] arrTempParameter = tempParameterString.split(":");
                    if (arrTempParameter.length == 2) {
                        String parameterKey = arrTempParameter[0];
                        String parameterValue = arrTempParameter[1];

                        if (parameterKey.equals("UN")) {
                            usuario = parameterValue;
                        }
                        if (parameterKey.equals("PWD")) {
                            contrasenia = parameterValue;
                        }
                    }
                }
            }
            // Called for any link launch, even one without a query; empty credentials fall back to
            // automatic login inside iniciarSession.
            iniciarSession(usuario, contrasenia);
        } else {
            // A first run shows the sliders only when the configuration enables them; otherwise a
            // first run also goes to automatic login.
            if (IsFirstTime && Configuration.Connection.getConfigActiveSlidersPrincipal()){
                // Clears the stored language in TerminosActivity's preferences file.
                // TerminosActivity skips its locale override when this value is empty.
                SharedPreferences sharedPref = this.getSharedPreferences(TerminosActivity.MY_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("idioma", "");
                // commit writes synchronously, so the cleared value is stored before
                // SliderActivity starts.
                editor.commit();
                Intent mainIntent = new Intent(this, SliderActivity.class);
                startActivity(mainIntent);
                finish();
            } else {
                loginAutomatico = new LoginAutomatico(proveedor, this);
                loginAutomatico.execute();
            }
        }
    }

    private void iniciarSession(String name, String pwd) {
        // Both values must be non-null and non-empty for the credential login.
        if (name != null && pwd != null && !name.isEmpty() && !pwd.isEmpty()) {
            autologinAsyncktask = new AutologinAsyncktask(this, proveedor, name, pwd);
            autologinAsyncktask.execute();

        } else {
            // A link without both credentials starts the app as the launcher does.
            loginAutomatico = new LoginAutomatico(proveedor, this);
            loginAutomatico.execute();
        }
    }

    /**
     * The window flag and feature calls come before setContentView, because requestFeature must be
     * called before content is set. SettingApp is created last, and onCreate reads the first-run
     * state from it right after this returns.
     */
    private void iniciarConfiguraciones() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        AppGlobal.setLocale(
                com.galviren.library.resource.Configuration.Connection
                        .getConfigDefaultLanguage(), this);

        TypeFaceUtil.overrideFont(getApplicationContext(), "SERIF",
                "fonts/Roboto-Light.ttf");

        setContentView(R.layout.splashactivity);

        settings = new SettingApp();

    }

    /**
     * Chooses the next screen from the login outcome. A null logueo throws NullPointerException
     * when it is unboxed. A logged-in user with no login info or unaccepted terms goes to
     * TerminosActivity; otherwise the user goes to HomeActivity with any accionNotificacion extra.
     * A user who is not logged in goes to LoginPacienteActivity with any notificacionpush extra.
     */
    public void iniciarApp(Boolean logueo) {
        if ((this.originNotification != null)
                && (this.originNotification.equals("helpshift"))) {
            this.settings.storeMsjReceivedHelpshift(true);
        }

        if (logueo) {
            if (LoginInfoApp.getLoginInfo() == null
                    || !LoginInfoApp.getLoginInfo().aceptoTerminos) {
                Intent mainIntent = new Intent(this, TerminosActivity.class);
                startActivity(mainIntent);
                finish();

            } else {
                Intent mainIntent = new Intent(this, HomeActivity.class);
                //Abrir footer seleccionado desde push
                Bundle extras = getIntent().getExtras();
                if (extras != null && getIntent().getExtras().containsKey("accionNotificacion")) {
                    mainIntent.putExtra("accionNotificacion", getIntent().getExtras().getString("accionNotificacion"));
                }
                startActivity(mainIntent);
                finish();

            }
        } else {
            Intent mainIntent = new Intent(this, LoginPacienteActivity.class);
            //Abrir footer seleccionado desde push
            Bundle extras = getIntent().getExtras();
            if (extras != null && getIntent().getExtras().containsKey("notificacionpush")) {
                mainIntent.putExtra("notificacionpush", getIntent().getExtras().getString("notificacionpush"));
            }
            startActivity(mainIntent);

        }

        // Closes the splash in the not-logged-in branch; the other branches have already finished
        // it.
        finish();
    }


}
