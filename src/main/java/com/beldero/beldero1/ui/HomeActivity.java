/*
 * Home screen for a logged-in patient, routing them into chat, video visits or scheduled
 * appointments. It picks one of three layouts from stored preferences and LoginInfoApp flags:
 * home_layout_activity, home_layout_activity_medipunto or home_citas_programadas. onCreate reads
 * preferences, login data and intent extras. onResume re-applies state each time the screen
 * returns: it consumes one-shot actions, registers the Otto bus and a broadcast receiver, and
 * syncs notifications. A video request goes through network checks, an optional dependent picker,
 * a server validation, VideoconferenceCases for payment or extra data, and finally
 * ShowVideoConferenceAsyncTask, which opens the call screen; the background tasks share the
 * activity's fields and check isActivityActive before touching dialogs.
 */
package com.beldero.beldero1.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.helpshift.Core;
import com.helpshift.support.Support;
import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.receivers.OnScreenOffReceiver;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.beldero.beldero1.ui.fragments.FirstTimeChat;
import com.beldero.beldero1.ui.fragments.FirstTimeVC;
import com.squareup.otto.Subscribe;
import com.galviren.controls.AlarmCustom;
import com.galviren.controls.BusStation;
import com.galviren.controls.CycleLogicPaymentMC;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.DialogInformationCustomPromo;
import com.galviren.controls.DialogPromotionalCode;
import com.galviren.controls.ListSelectorDialog;
import com.galviren.controls.MyCountDownTimer;
import com.galviren.controls.PayPalPaymentMC;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.CycleLogic;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.Notification;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResultData;
import com.galviren.library.domain.ScheduledQuote;
import com.galviren.library.domain.VCData;
import com.galviren.library.domain.ValidateQuote;
import com.galviren.library.domain.store.ConfigurateNotificacion;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.Configuration;
import com.galviren.library.resource.ListData;
import com.galviren.library.service.classes.LocationService;
import com.galviren.library.service.source.BusinessServices;
import com.galviren.library.service.source.SalesForceService;
import com.galviren.library.store.HelperConfigurationSession;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.library.utilities.Connection;
import com.galviren.utilities.AlertReceiver;
import com.galviren.utilities.validators.Texts;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import materialdesign.views.Button;
import materialdesign.views.ButtonFloat;
import materialdesign.views.ButtonImage;

import net.danlew.android.joda.JodaTimeAndroid;

public class HomeActivity extends KioskModeBaseActivity {
    // region Variables Auxiliares
    public Context localContext;
    public String message;

    /**
     * Shared progress dialog created in onCreate's login branch. actualizarDataAutoLogin and
     * ShowVideoConferenceAsyncTask show it, and onPause dismisses it so it does not outlive the
     * visible screen.
     */
    public ProgressDialog progress;
    /**
     * Patient and appointment type handed over through the pacienteACita and tiposervicio extras.
     * onResume acts on them once, when both are set, and then clears them.
     */
    private PatientService pacienteACitaDep;
    private TipoCita tipocitaDepte;
    private String tipocitaDepteString;
    /**
     * Separate progress dialog, built in onCreate before any GetScheduledQuotesAsyncTask exists,
     * because that task's constructor shows it and its onPostExecute dismisses it.
     */
    public ProgressDialog progressDialog;
    /**
     * Starts as the preferencesMedipunto file, but onResume and showCitaProgramada reassign it to
     * preferencesCitasProgramadas, so the file it points to depends on which of them ran last.
     */
    SharedPreferences sharedPref;

    SharedPreferences sharedAppPref;

    /**
     * Identifier passed to TerminosActivity as calling_activity_id by the terms link.
     */
    public static final int ACTIVITY_ID = 1001;
    public static final String TAG = "HomeActivity TAG";

    /**
     * Intent extra keys and preference names shared with the screens and receivers that start this
     * activity or read its stored values.
     */
    public static final String EXTRA_ACCION_NOTIFICACION = "accionNotificacion";
    public static final String EXTRA_ID_PACIENTE = "idPaciente";
    public static final String EXTRA_PAIS_BASE = "paisBaseUsuario";
    public static final String MY_PREFERENCES_MEDIPUNTO = "preferencesMedipunto";
    public static final String EXTRA_IR_NOTIFICATION_PUSH = "irNotificacionPush";
    public static final String EXTRA_NOTIFICATION_MESSAGE = "notificationMessage";
    public static final String EXTRA_LOCAL_NOTIFICATION = "alarmLocalNotification";

    /**
     * preferencesApp holds the patient id and base country written in onCreate;
     * preferencesCitasProgramadas holds the time left to the shown appointment and the pushed
     * appointment id read as idSFcita.
     */
    public static final String PREFERENCES = "preferencesApp";
    public static final String PREFERENCES_CITAPROGRAMADA = "preferencesCitasProgramadas";
    private AlertReceiver alarm;
    private CountDownTimer countDownTimerHome;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Validation result kept while DatosAdicionales runs under request code 3, so that
     * onActivityResult can insert the payment record with it.
     */
    private ResultData<ValidateQuote> validateQuotePending;
    /**
     * Running tasks kept in fields so that onDestroy can cancel them.
     */
    GetScheduledQuotesAsyncTask getScheduledQuotesAsyncTask;
    ValidacionesCitasAsyncTask validacionesCitasAsyncTask;
    ValidacionesCitasPromoCodeAsyncTask validacionesCitasPromoAsyncTask;
    ArrayList<ScheduledQuote> listScheduledQuotesExternal;      //Lista de Citas programadas, para utilizar en la propiedad Id fuera del async task
    /**
     * Last dependent list loaded by ListaDependientesAsyncTask. getDependentItem searches it, and
     * it stays null until the picker has run once.
     */
    ArrayList<PatientService> listaDependientesFull;
    Context contextTest;

    //region Propiedades
    private LoginInfo loginInfo;
    /**
     * Read once in onCreate from the esMedipunto preference. It selects the medipunto layout, the
     * idle countdown, the demo-video link, the video label's click behaviour and a separate queue
     * call in ShowVideoConferenceAsyncTask.
     */
    private boolean mediPunto;
    private boolean chatActivado;
    /**
     * Pending action from a notification intent. 'solicitarCita' is acted on in onCreate; 'chat'
     * is consumed by onResume and reset to an empty string.
     */
    private String accion = "";
    private String noti_id;
    private String idioma;
    private String urlVideoDemo;
    private String orientacion;
    TextView labelVideoEvento;
    /**
     * Holds the text 'true' or 'false' from the irNotificacionPush preference. onResume reads it
     * again each time before deciding whether to jump to a notification screen.
     */
    private String irInbox;
    private TextView terminos_link;
    /**
     * Labels built in onCreate from login data and sent as Helpshift tags by showChat. tipoPlan
     * and pais fall back to empty strings when their source field is null.
     */
    private String tipoPlan;
    private String pais;
    private String telephone;
    private String edad;
    private String idPaciente;
    /**
     * Id of the dependent chosen for a video visit, or empty for the main patient. The picker and
     * irVideoCitasTransferibles reset it; when it is set, irVideo and both validation tasks
     * replace the patient id with it.
     */
    private String idDependent = "";
    /**
     * Patient built by irVideo and read later by the mobile-data confirmation callback, which is
     * why it is a field rather than a local.
     */
    private PatientService patientToVC;
    ImageView img;
    Toolbar toolbar;
    List<Notification> listIdNotificaciones = new ArrayList<>();
    /**
     * Idle countdown for mediPunto mode: 30000 ms in total with a tick every 1000 ms.
     * onUserInteraction restarts it from the full 30 s.
     */
    private long startTime = 30000L;
    private final long interval = 1000L;

    SettingApp settings;
    //VC
    private static final int PERMISSION_EXTERNAL_STORAGE = 0;
    private static final int PERMISSION_CAMERA = 1;
    private static int REQUEST_MICROPHONE = 2;
    /**
     * True when the local store holds unread notifications for the patient. onCreateOptionsMenu
     * uses it to pick the pending-messages menu.
     */
    private boolean pendingNotification;

    //region Pago PayPal
    private DialogInformationCustomPromo msjInfoPayment;
    private DialogPromotionalCode msjInfoPromo;
    /**
     * Static payment controllers created anew by each onCreate in the login branch, so they always
     * refer to the latest HomeActivity instance. onActivityResult and VideoconferenceCases use
     * them.
     */
    public static PayPalPaymentMC paypalPago;
    public static CycleLogicPaymentMC cycleLogicPago;

    //Cita Dependiente
    private Boolean datosAdicionalesCorrectos = false;
    /**
     * Patient kept across the DatosAdicionales round trip so that onActivityResult can continue
     * for request codes 2 and 3.
     */
    private PatientService patientServicePending = new PatientService();
    private boolean attachedToActivity = true;
    private boolean ActivarAlarma = true;

    //HomeActivity
    Context context = this;
    /**
     * Reference to this instance for use inside listeners and tasks, where a bare this would mean
     * the inner object.
     */
    HomeActivity homeActivity = this;
    //Logic
    private boolean isActivityActive = true;

    //region Métodos
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPref = getSharedPreferences(MY_PREFERENCES_MEDIPUNTO, Context.MODE_PRIVATE);
        Intent intent = getIntent();

        // The notification id from a push tap is stored in preferencesMedipunto, because onResume
        // reads it back from that file when irNotificacionPush is 'true'.
        if (intent.hasExtra("notificacion_id")) {
            Log.d(TAG, "Intent has extra noti id? " + intent.hasExtra("notificacion_id"));
            noti_id = intent.getStringExtra("notificacion_id");
            sharedPref.edit().putString("notificacion_id", noti_id).apply();
        }

        loginInfo = LoginInfoApp.getLoginInfo();

        // Everything below needs a logged-in patient. Without LoginInfo or its idPaciente, the
        // activity hands over to SplashActivity and finishes.
        if (loginInfo != null && loginInfo.idPaciente != null) {
            alarm = new AlertReceiver();
            settings = new SettingApp();
            validateQuotePending = new ResultData<>();
            // Transferable scheduled appointments are forced on for this session, and the
            // CitaMedipunto flag is copied to the medipuntoPreferences file.
            loginInfo.CitasProgramadasTransferibles = true;
            getSharedPreferences("medipuntoPreferences", Context.MODE_PRIVATE).edit().putBoolean("citaMedipunto", loginInfo.CitaMedipunto).apply();
            startService(new Intent(this, LocationService.class));
            // progressDialog must exist before GetScheduledQuotesAsyncTask is constructed further
            // down, since that constructor shows it.
            progressDialog = new ProgressDialog(context);

            // Stored preferences drive the setup below. An empty idioma keeps the device language,
            // and any orientacion other than 'Horizontal' (including empty) locks portrait.
            // irInbox defaults to the text 'false'.
            idioma = sharedPref.getString("idioma", "");
            mediPunto = sharedPref.getBoolean("esMedipunto", false);
            orientacion = sharedPref.getString("orientacion", "");
            irInbox = sharedPref.getString(EXTRA_IR_NOTIFICATION_PUSH, "false");
            urlVideoDemo = sharedPref.getString("urlVideoDemo", "");

            // Patient id and base country are saved with commit(), which writes synchronously, so
            // readers of preferencesApp see them as soon as onCreate continues.
            SharedPreferences shared = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putString(EXTRA_PAIS_BASE, loginInfo.pais);
            editor.putString(EXTRA_ID_PACIENTE, loginInfo.idPaciente);
            editor.commit();

            if (orientacion.equals("Horizontal"))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

            Log.i(TAG, "Entro en home");

            //Aplica el idioma guardado
            if (!idioma.equals("")) {
                Resources res = getApplicationContext().getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                android.content.res.Configuration conf = res.getConfiguration();
                conf.locale = new Locale(idioma);
                res.updateConfiguration(conf, dm);
            }

            // The birthday alarm is set only outside mediPunto mode, and only when the birth date
            // is present and is not the literal text 'null'.
            if (!mediPunto) {
                String fechaNacimiento = LoginInfoApp.getLoginInfo().fechaNacimiento;
                AlarmCustom alarmCustom = new AlarmCustom();
                if (fechaNacimiento != null && !fechaNacimiento.isEmpty() && !fechaNacimiento.equals("null")) {
                    alarmCustom.setAlarmBirthday(getString(R.string.alarma_cumple), fechaNacimiento, alarmCustom.check_notification_status(), true);
                }
            }

            // First layout choice: with chat enabled and not in mediPunto mode, the full layout is
            // used; otherwise the medipunto layout with its chat block hidden. The branches
            // further down may replace it.
            if (LoginInfoApp.getLoginInfo().chat && !mediPunto) {
                setContentView(R.layout.home_layout_activity);
                chatActivado = true;
            } else {
                setContentView(R.layout.home_layout_activity_medipunto);
                LinearLayout vcLinearLayout = (LinearLayout) findViewById(R.id.chatMainLinear);
                vcLinearLayout.setVisibility(View.GONE);
                chatActivado = false;
            }

            Bundle extras = intent.getExtras();
            contextTest = getApplicationContext();

            // Extras may carry a patient and an appointment type. tiposervicio must be exactly
            // CHAT or VIDEOCONFERENCE, because TipoCita.valueOf throws IllegalArgumentException
            // for any other name.
            if (extras != null) {
                if (intent.getExtras() != null) {
                    pacienteACitaDep = (PatientService) extras.getSerializable("pacienteACita");
                    if (extras.containsKey("tiposervicio")) {
                        tipocitaDepteString = extras.getString("tiposervicio");
                        tipocitaDepte = TipoCita.valueOf(tipocitaDepteString);
                    }
                }
            }

            toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
            if (toolbar != null)
                setSupportActionBar(toolbar);
            // Requires the current layout to contain toolbar_beldero with an img_central
            // child.
            img = (ImageView) toolbar.findViewById(R.id.img_central);

            // Binds greeting, schedule, cost and buttons for whichever layout is current. It must
            // run after setContentView and the toolbar lookup, since setActionBar uses img.
            InitControls();

            if (loginInfo == null) {
                LoginInfoApp.setLoginInfo(null);
                cerrarSesion();
            } else {
                // Login-branch setup: payment controllers tied to this activity, the shared
                // progress dialog, and the Helpshift tag texts. Each tag is the resource prefix
                // followed by the value; for example, a clasePlan of 'Basic' becomes the
                // tipoPlanHome text followed by 'basic'.
                paypalPago = new PayPalPaymentMC(this);
                cycleLogicPago = new CycleLogicPaymentMC(this);
                progress = new ProgressDialog(this);
                settings.storeFirstTime(false);
                localContext = AppGlobal.getAppContext() != null ? AppGlobal.getAppContext() : getApplicationContext();

                if (loginInfo.clasePlan != null)
                    tipoPlan = String.format(getString(R.string.tipoPlanHome) + "%s", loginInfo.clasePlan.toLowerCase());
                else
                    tipoPlan = "";

                if (loginInfo.pais != null)
                    pais = String.format(getString(R.string.paisHome) + "%s", loginInfo.pais.toLowerCase());
                else
                    pais = "";

                telephone = String.format(getString(R.string.telefonoHome) + "%s", loginInfo.telefono);
                edad = String.format(getString(R.string.edadHome) + "%s", loginInfo.edad);

                // The chat read state starts false on each creation; onResume then adjusts it from
                // the Helpshift flags.
                settings.storeStatusMsjReaded(false);
                LogManager.Logger.sendLogScreen("Home");
            }

            contextTest = getApplicationContext();

            // Second layout choice. With scheduled appointments, the quotes are fetched now, and
            // onResume later calls setCitasProgramadas, which swaps to home_citas_programadas and
            // fetches again. A 'solicitarCita' action goes straight to the dependent picker or to
            // ProgramarCitaActivity.
            if (LoginInfoApp.getLoginInfo().CitasProgramadas) {
                getScheduledQuotesAsyncTask = new GetScheduledQuotesAsyncTask();
                getScheduledQuotesAsyncTask.execute();

                if (extras != null) {
                    if (extras.containsKey(EXTRA_ACCION_NOTIFICACION)) {
                        accion = extras.getString(EXTRA_ACCION_NOTIFICACION);
                        if (accion.equals("solicitarCita")) {
                            if (loginInfo.PermitirEscogerDependiente) {
                                irVideoCitasTransferibles();
                            } else {
                                Intent mainIntent = new Intent(getApplicationContext(), ProgramarCitaActivity.class);
                                startActivity(mainIntent);
                                finish();
                            }
                        } else if (accion.equals("chat")) {
                            // onResume, which follows, opens the chat (once).
                        }
                    } else if (intent.getExtras() != null) {
                        pacienteACitaDep = (PatientService) extras.getSerializable("pacienteACita");
                        if (extras.containsKey("tiposervicio")) {
                            tipocitaDepteString = extras.getString("tiposervicio");
                            tipocitaDepte = TipoCita.valueOf(tipocitaDepteString);
                        }
                    }
                }
            } else if (mediPunto) {
                setContentView(R.layout.home_layout_activity_medipunto);

                if (!urlVideoDemo.isEmpty()) {
                    countDownTimerHome = new MyCountDownTimer(startTime, interval, context, "home");
                    countDownTimerHome.start();
                }

                toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
                if (toolbar != null)
                    setSupportActionBar(toolbar);
                img = (ImageView) toolbar.findViewById(R.id.img_central);
                showActionBar();

                LinearLayout vcLinearLayout = (LinearLayout) findViewById(R.id.chatMainLinear);
                vcLinearLayout.setVisibility(View.GONE);
                chatActivado = false;
                InitControls();
            } else {
                setContentView(R.layout.home_layout_activity);
                chatActivado = loginInfo.chat;

                toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
                if (toolbar != null)
                    setSupportActionBar(toolbar);
                img = (ImageView) toolbar.findViewById(R.id.img_central);
                showActionBar();

                if (!loginInfo.chat) {
                    LinearLayout vcLinearLayout = (LinearLayout) findViewById(R.id.chatMainLinear);
                    vcLinearLayout.setVisibility(View.GONE);
                    chatActivado = false;
                }
                InitControls();

                if (extras != null) {
                    if (intent.getExtras().containsKey(EXTRA_ACCION_NOTIFICACION)) {
                        accion = intent.getExtras().getString(EXTRA_ACCION_NOTIFICACION);
                        if (accion.equals("solicitarCita")) {
                            irVideo();
                        } else if (accion.equals("chat")) {
                            // onResume, which follows, opens the chat (once).
                        }
                    } else if (intent.getExtras() != null) {
                        pacienteACitaDep = (PatientService) extras.getSerializable("pacienteACita");
                        if (extras.containsKey("tiposervicio")) {
                            tipocitaDepteString = extras.getString("tiposervicio");
                            tipocitaDepte = TipoCita.valueOf(tipocitaDepteString);
                        }
                    }
                }
            }

            // Runtime permission prompts exist only from API 23 (Android 6.0); older versions
            // grant these permissions at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissions();
            }

            // Joda-Time's Android time-zone data is initialised as the last setup step.
            JodaTimeAndroid.init(this);
        } else {
            irASplash();
        }
    }

    /**
     * Asks for microphone, storage and camera in one request when any of them is missing. The
     * request uses code PERMISSION_EXTERNAL_STORAGE (0), so its answer lands in that case of
     * onRequestPermissionsResult, with grantResults in the order RECORD_AUDIO,
     * WRITE_EXTERNAL_STORAGE, CAMERA.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    PERMISSION_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Shows one toast per answer, deciding only from grantResults[0]. An empty array, which
        // Android delivers when the request is interrupted, counts as not granted.
        switch (requestCode) {
            case PERMISSION_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, String.format(getString(R.string.permission_granted), getString(R.string.storage)), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, String.format(getString(R.string.permission_not_granted), getString(R.string.storage)), Toast.LENGTH_LONG).show();
                }
                break;
            case PERMISSION_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, String.format(getString(R.string.permission_granted), getString(R.string.camara)), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, String.format(getString(R.string.permission_not_granted), getString(R.string.camara)), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * When an existing instance receives a new intent, only its action and notification id are
     * taken over. onResume, which runs next, opens the chat for 'chat'.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(EXTRA_ACCION_NOTIFICACION))
                accion = extras.getString(EXTRA_ACCION_NOTIFICACION);

            if (extras.containsKey("notificacion_id"))
                noti_id = extras.getString("notificacion_id");
        }
        Log.d(TAG, "onNewIntent noti_id: " + noti_id);
    }

    /**
     * Builds the toolbar menu. Outside mediPunto mode it is the inbox menu, or its
     * pending-messages variant while unread notifications exist; mediPunto mode gets the plain
     * main menu. The invalidateOptionsMenu calls elsewhere make Android run this again after
     * pendingNotification changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        if (!mediPunto)
            if(!pendingNotification)
                getMenuInflater().inflate(R.menu.menuactionmaininbox, menu);
            else
                inflater.inflate(R.menu.menu_pending_messages, menu);
        else
            getMenuInflater().inflate(R.menu.menuactionmain, menu);



        return true;
    }

    /**
     * Logout opens the login screen and also clears the Helpshift user with Core.logout. Inbox
     * leaves this screen for NotificacionPushActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean regreso = true;

        switch (item.getItemId()) {
            case R.id.action_cerrar:
                cerrarSesion();
                Core.logout();
                break;

            case R.id.action_inbox:
                goInbox();
                break;
            default:
                regreso = super.onOptionsItemSelected(item);
                break;
        }
        return regreso;
    }

    /**
     * Request codes: 1 returns from the PayPal screen, while 2 and 3 return from DatosAdicionales
     * as started in VideoconferenceCases. RESULT_FIRST_USER means the extra data was completed.
     * For code 2 the free visit then starts; for code 3 the payment record is inserted with
     * validateQuotePending. Other result codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:       //Request de paypal
                paypalPago.validarPago(requestCode, resultCode, data, null);
                break;
            case 2:
                switch (resultCode) {
                    case Activity.RESULT_FIRST_USER:
                        showVideoConference(patientServicePending);
                        break;
                }
                break;
            case 3:
                switch (resultCode) {
                    case Activity.RESULT_FIRST_USER:
                        paypalPago.setPacienteACita(patientServicePending);
                        PayPalPaymentMC.InsertaActualizaPago arrancarServicioOk = new PayPalPaymentMC.InsertaActualizaPago(getApplicationContext(), PayPalPaymentMC.PagoServicio.INSERTAR, validateQuotePending);
                        arrancarServicioOk.showWithActivity = true;
                        arrancarServicioOk.activity = this;
                        arrancarServicioOk.execute("");
                        break;

                }
        }

    }

    /**
     * Stops the payment service and cancels the running tasks. cancel(true) also interrupts the
     * background thread, and a cancelled AsyncTask calls onCancelled instead of onPostExecute, so
     * those tasks' UI updates are skipped. The two flags let any other late callback skip its
     * dialogs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (paypalPago != null) {
            paypalPago.stopServicio();
        }

        if (validacionesCitasAsyncTask != null) {
            validacionesCitasAsyncTask.cancel(true);
        }

        if(getScheduledQuotesAsyncTask != null) {
            getScheduledQuotesAsyncTask.cancel(true);
        }
        attachedToActivity = false;
        isActivityActive = false;
        settings = null;
    }

    /**
     * An empty title hides the title and shows the centre logo image; a non-empty one shows the
     * title and hides the logo. For example, InitControls calls setActionBar("", false): no up
     * arrow, logo visible. img must be bound before this is called.
     */
    public void setActionBar(String titulo, Boolean mostrarHome) {

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
        actionBar.setHomeButtonEnabled(mostrarHome);
        boolean mostrarTitulo;


        if (titulo.length() > 0)
            mostrarTitulo = true;
        else
            mostrarTitulo = false;
        actionBar.setDisplayShowTitleEnabled(mostrarTitulo);
        if (mostrarTitulo) {
            actionBar.setTitle(titulo);
            img.setVisibility(View.GONE);
        } else {
            img.setVisibility(View.VISIBLE);
        }

    }

    public void showActionBar() {
        getSupportActionBar().show();
    }

    /**
     * Runs on every return to the screen: it consumes one-shot actions, syncs chat and
     * notification state, re-enables the buttons that their click handlers disabled, and in
     * scheduled mode rebuilds the whole layout.
     */
    @Override
    public void onResume() {
        super.onResume();

        isActivityActive = true;

        // One-shot chat: a 'chat' action or a pending Helpshift message opens the main patient's
        // conversation. Both triggers are then cleared so the next resume does not reopen it.
        if (accion.equals("chat") || settings.getValidarMsjHelpshift()) {
            showChat(new PatientService().getMainPatient());
            accion = "";
            settings.storeMsjReceivedHelpshift(false);
        }

        if (!LoginInfoApp.getLoginInfo().CitasProgramadas)
            showActionBar();

        // Between these two checks, the read flag ends up false on every path. The chat-active and
        // received flags are cleared only when the last message was read and nothing new is
        // pending.
        Boolean msjLeido =  settings.isMsjReaded();
        Boolean hayMsj = settings.getValidarMsjHelpshift();
        if (msjLeido && !hayMsj) {
            settings.storeStatusChatActive(false);
            settings.storeStatusMsjReaded(false);
            settings.storeMsjReceivedHelpshift(false);
        }

        if (!msjLeido || hayMsj)
            settings.storeStatusMsjReaded(false);

        // An appointment handed in through extras runs once. CHAT opens the main patient's chat;
        // VIDEOCONFERENCE sets idDependent to the given patient's id and validates. Both fields
        // are then cleared.
        if (pacienteACitaDep != null && tipocitaDepte != null) {

            switch (tipocitaDepte) {
                case CHAT:
                    showChat(new PatientService().getMainPatient());
                    break;

                case VIDEOCONFERENCE:
                    idDependent = pacienteACitaDep.Paciente_Id;
                    validarCitaUser(pacienteACitaDep);
                    break;
            }
            pacienteACitaDep = null;
            tipocitaDepte = null;

        }
        //Register Bus
        BusStation.getBus().register(this);

        // The bus and receiver registrations made here are undone in onPause and must stay paired,
        // since Android's unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        actualizarDataAutoLogin();

        //Registrar
        getApplicationContext().registerReceiver(mMessageReceiver,
                new IntentFilter("main_notification_service"));



        // Chat badge from the stored message count: shown with the number when it is above zero,
        // otherwise hidden and reset to '0'.
        int chatMessageCount = settings.getChatMessageCount();
        TextView pendingMessageCount = (TextView) findViewById(R.id.textView3);
        View pendingMessages = findViewById(R.id.pendingMessages);
        if (chatMessageCount > 0) {
            pendingMessages.setVisibility(View.VISIBLE);
            pendingMessageCount.setVisibility(View.VISIBLE);
            pendingMessageCount.setText(String.valueOf(chatMessageCount));
        } else {
            pendingMessages.setVisibility(View.INVISIBLE);
            pendingMessageCount.setVisibility(View.INVISIBLE);
            pendingMessageCount.setText("0");
        }


        // Buttons disabled by their click handlers are enabled again here, so returning to the
        // screen makes them tappable. In mediPunto mode the video control may be a ButtonImage,
        // hence the instanceof check.
        if (chatActivado)
            ((ButtonFloat) findViewById(R.id.botonVideoConference)).setEnabled(true);

        else {
            if (mediPunto) {

                if (findViewById(R.id.botonVideoConference) instanceof ButtonImage) {
                    ButtonImage buttonImage = (ButtonImage) findViewById(R.id.botonVideoConference);
                    buttonImage.setEnabled(true);
                }
            } else
                ((ButtonFloat) findViewById(R.id.botonVideoConference)).setEnabled(true);

        }

        ((ButtonFloat) findViewById(R.id.botonChat)).setEnabled(true);
        ((TextView) findViewById(R.id.labelChat)).setEnabled(true);
        ((TextView) findViewById(R.id.labelVideoC)).setEnabled(true);



        // Syncs the login's notification ids into the local store in the background. The unread
        // check right after reads the store as it stands at that moment.
        new saveNotifications().execute();
        HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
        pendingNotification = configSessionDB.haveUnreadNotificacion(LoginInfoApp.getLoginInfo().idPaciente);

        irInbox = getSharedPreferences(MY_PREFERENCES_MEDIPUNTO, Context.MODE_PRIVATE).getString(EXTRA_IR_NOTIFICATION_PUSH, "false");
        Log.d(TAG, "irInbox: " + irInbox);
        Log.d(TAG, "noti_id: " + noti_id);

        // Push routing: when irNotificacionPush is 'true' and a notification id is known, the
        // stored preference takes precedence over the field. The stored entry's MensajeCompuesto
        // then picks the screen: 'false' opens the simple list, anything else opens the compound
        // screen with the id, and only in that case is the stored id removed. This activity
        // finishes afterwards.
        if(irInbox.equals("true")) {

            if(sharedPref.contains("notificacion_id"))
                noti_id = sharedPref.getString("notificacion_id", null);

            if(noti_id != null) {
                String esNotiCompuesta = configSessionDB.getNotificationById(LoginInfoApp.getLoginInfo().idPaciente, noti_id).getMensajeCompuesto();

                Log.d(TAG, "Es noti compuesta? " + esNotiCompuesta);

                Intent mainIntent;
                if(esNotiCompuesta.equals("false")) {
                    mainIntent = new Intent(this, NotificacionPushActivity.class);
                }
                else {
                    mainIntent = new Intent(this, NotificacionCompuestaActivity.class);
                    mainIntent.putExtra("notificacion_id", noti_id);
                    sharedPref.edit().remove("notificacion_id").apply();
                }

                startActivity(mainIntent);
                finish();
            }
        }


        // Scheduled mode rebuilds its layout on every resume; from here on, sharedPref points to
        // preferencesCitasProgramadas.
        if(LoginInfoApp.getLoginInfo().CitasProgramadas){
            sharedPref = getSharedPreferences(PREFERENCES_CITAPROGRAMADA, Context.MODE_PRIVATE);
            Long tiempoRestante = sharedPref.getLong("tiempoRestanteCita",0);
            setCitasProgramadas();
        }



        //Ocultar Imagen en modo CitaProgramada
        if (!LoginInfoApp.getLoginInfo().CitasProgramadas && (!LoginInfoApp.getLoginInfo().chat || mediPunto)) {
            // The waiting image is shown, and its English variant hidden, when appointments are
            // not scheduled and either chat is off or mediPunto mode is on.
            ImageView imagenEspera = (ImageView) findViewById(R.id.imagenVideoConferencia);
            if (imagenEspera != null)
                imagenEspera.setVisibility(View.VISIBLE);

            ImageView imagenEsperaIngles = (ImageView) findViewById(R.id.imagenVideoConferenciaIngles);
            if (imagenEsperaIngles != null)
                imagenEsperaIngles.setVisibility(View.GONE);
        }

        if (pendingNotification) {
            invalidateOptionsMenu();
        }

    }

    /**
     * Mirrors onResume: it dismisses dialogs that would otherwise outlive the window, unregisters
     * the receiver and the bus, and stops the mediPunto idle timer so it cannot fire while the
     * screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();

        isActivityActive = false;

        if (progress != null)
            progress.dismiss();

        if (msjInfoPayment != null)
            msjInfoPayment.dismiss();

        this.getApplicationContext().unregisterReceiver(mMessageReceiver);

        BusStation.getBus().unregister(this);

        if (mediPunto && countDownTimerHome != null)
            countDownTimerHome.cancel();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Otto delivers String events here while the activity is registered, from onResume to onPause.
     * Appointment changes rebuild the scheduled layout on the UI thread, since the posting thread
     * is not known. Any message containing 'notificacion' marks a pending notification, resyncs
     * and refreshes the menu. 'finish' blocks the idle-timer restart and closes the screen.
     */
    @Subscribe
    public void receivedBus(String busMessage) {
        if(busMessage.equals("cita_usada") || busMessage.equals("cita_confirmada")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCitasProgramadas();
                }
            });
        } else if(busMessage.contains("notificacion")){
            pendingNotification = true;
            new saveNotifications().execute();
            invalidateOptionsMenu();
        }

        if(busMessage.equals("finish")) {
            noStartTimer = true;
            this.finish();
            return;
        }

    }
    /**
     * Checks the store again for unread notifications and invalidates the menu only when some
     * exist.
     */
    public void refreshMenu(){
        HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
        pendingNotification = configSessionDB.haveUnreadNotificacion(LoginInfoApp.getLoginInfo().idPaciente);
        if(pendingNotification) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Opens the login screen and finishes this one.
     */
    public void cerrarSesion() {

        Intent mainIntent = new Intent(this, LoginPacienteActivity.class);
        this.startActivity(mainIntent);
        this.finish();
    }

    /**
     * Hands over to SplashActivity and finishes; used when onCreate finds no logged-in patient.
     */
    private void irASplash() {
        Intent mainIntent = new Intent(this, SplashActivity.class);
        this.startActivity(mainIntent);
        this.finish();
    }
    //endregion

    //region NuevaLogica

    private void goInbox() {
        Intent mainIntent = new Intent(this, NotificacionPushActivity.class);
        this.startActivity(mainIntent);
        this.finish();
    }

    /**
     * Fills the standard or medipunto layout from login data: action bar, greeting, opening hours,
     * cost, section visibility and button handlers. It runs after each setContentView in onCreate.
     */
    private void InitControls() {

        setActionBar("", false);

        TextView labelSaludo = (TextView) findViewById(R.id.labelSaludo);
        TextView textHorario = (TextView) findViewById(R.id.texto_vc_horario);

        View pendingMessages = findViewById(R.id.pendingMessages);
        TextView pendingMessageCount = (TextView) findViewById(R.id.textView3);
        terminos_link = (TextView) findViewById(R.id.tv_terminos_link);



        // In mediPunto mode with a demo URL, the demo label opens VideoDemo2Activity. noStartTimer
        // is set first so that onUserInteraction does not restart the idle timer while leaving.
        if (mediPunto && (urlVideoDemo != null && !urlVideoDemo.isEmpty()) ) {
            labelVideoEvento = (TextView) findViewById(R.id.labelVideoEventoHome);
            labelVideoEvento.setVisibility(View.VISIBLE);
            labelVideoEvento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noStartTimer = true;
                    Intent mainIntent = new Intent(getApplicationContext(), VideoDemo2Activity.class);
                    mainIntent.putExtra("ir", "home");
                    startActivity(mainIntent);
                    finish();
                }
            });
        }

        // The chat badge starts hidden; onResume shows it when messages are pending.
        setTerminos_link();
        pendingMessages.setVisibility(View.INVISIBLE);
        pendingMessageCount.setVisibility(View.INVISIBLE);
        String horario = "";

        // Obtenemos las horas y minutos de la sesion

        if ( LoginInfoApp.getLoginInfo()!= null)
        {
            // Schedule text: equal start and end times give the all-day text, and 'No Mostrar'
            // hides the label. An idioma of 'ucraniano' uses 'с start до end' in 12-hour form.
            // Otherwise MostrarHoraMilitar decides: raw 24-hour values (for example, '08:00' and
            // '17:00' give '08:00-17:00') or the Convert24to12 form.
            if (LoginInfoApp.getLoginInfo().horaInicio != null) {
                if (LoginInfoApp.getLoginInfo().horaInicio.equals(LoginInfoApp.getLoginInfo().horaFin)) {
                    horario = getResources().getString(R.string.horario_corrido);
                } else if (LoginInfoApp.getLoginInfo().horaInicio.equals("No Mostrar")) {
                    horario = "";
                    textHorario.setVisibility(View.INVISIBLE);
                } else {

                    if (LoginInfoApp.getLoginInfo().idioma != null && LoginInfoApp.getLoginInfo().idioma.toLowerCase().equals("ucraniano")) {
                        horario = "с " + Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaInicio) + " до " + Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaFin);
                    } else if (LoginInfoApp.getLoginInfo().MostrarHoraMilitar) {
                        horario = LoginInfoApp.getLoginInfo().horaInicio + "-" + LoginInfoApp.getLoginInfo().horaFin;
                    } else if (!LoginInfoApp.getLoginInfo().MostrarHoraMilitar) {
                        horario = Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaInicio) + "-" + Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaFin);
                    }

                }
            }
        }
        else
        {
            cerrarSesion();
        }

        // Verificamos si es horario de fin de semana.
        String textoHorario;
        // excluirFinSemana chooses the weekday-only template; both templates receive horario
        // through %s.
        if (LoginInfoApp.getLoginInfo().excluirFinSemana) {
            textoHorario = String.format(getResources().getString(R.string.texto_vc_horario_week), horario);
        } else {
            textoHorario = String.format(getResources().getString(R.string.texto_vc_horario), horario);
        }
        textHorario.setText(textoHorario);
        TextView textCosto = (TextView) findViewById(R.id.texto_vc_costo);
        String precio = LoginInfoApp.getLoginInfo().PrecioHome;
        String msjCosto = String.format(getResources().getString(R.string.texto_vc_costo), precio);
        textCosto.setText(msjCosto);
        // The cost line is hidden when the price is missing or is exactly '0'.
        if (precio == null || precio.equals("0")) {
            textCosto.setVisibility(View.GONE);
        }
        ButtonFloat botonChat = (ButtonFloat) findViewById(R.id.botonChat);
        Button botonVideo;
        // The video control is a ButtonImage only in the medipunto layout without chat; otherwise
        // it is a ButtonFloat. The instanceof checks below pick the matching setButtons call.
        if (chatActivado)
            botonVideo = (ButtonFloat) findViewById(R.id.botonVideoConference);

        else {
            if (mediPunto)
                botonVideo = (ButtonImage)
                        findViewById(R.id.botonVideoConference);
            else
                botonVideo = (ButtonFloat)
                        findViewById(R.id.botonVideoConference);
        }


        setGreetings(labelSaludo);


        // Without AccesoVCApp the video section is hidden. The slider image stays only when video
        // access, chat and active sliders are all on.
        if (!LoginInfoApp.getLoginInfo().AccesoVCApp) {
            LinearLayout vcLinearLayout = (LinearLayout) findViewById(R.id.vcMainLinear);
            vcLinearLayout.setVisibility(View.GONE);

        }

        if (!LoginInfoApp.getLoginInfo().AccesoVCApp || !LoginInfoApp.getLoginInfo().chat || !Configuration.Connection.getConfigActiveSliders()) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            imageView.setVisibility(View.GONE);

        }
        TextView chat = (TextView) findViewById(R.id.labelChat);
        TextView video = (TextView) findViewById(R.id.labelVideoC);
        if (botonVideo instanceof ButtonFloat) {
            setButtons(botonChat, (ButtonFloat) botonVideo, chat, video);
        }
        if (botonVideo instanceof ButtonImage) {
            setButtons(botonChat, (ButtonImage) botonVideo, chat, video);
        }
        // A pending notification action is acknowledged with a short toast; the action itself is
        // handled in onCreate or onResume.
        if (!accion.equals("")) {

            if (accion.equals("chat")) {
                Toast.makeText(this, "Show Chat", Toast.LENGTH_SHORT).show();
            } else if (accion.equals("solicitarCita")) {
                Toast.makeText(this, "Solicitar Cita", Toast.LENGTH_SHORT).show();
            }

        }
        if (mediPunto && (urlVideoDemo != null && urlVideoDemo.isEmpty()) ) {
            if (labelVideoEvento != null)
                labelVideoEvento.setVisibility(View.GONE);
            else
                mostrarLabelVideoEvento();
        }
    }

    /**
     * Underlines the demo label, sets its text and shows it; it does nothing when the label was
     * never bound.
     */
    private void mostrarLabelVideoEvento() {
        if (labelVideoEvento != null) {
            labelVideoEvento.setPaintFlags(labelVideoEvento.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            labelVideoEvento.setText(getResources().getString(R.string.videoEvento));
            labelVideoEvento.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Counterpart of InitControls for the home_citas_programadas layout, run at the end of
     * showCitaProgramada. It resets the action bar, hides the chat badge, sets the greeting and
     * wires the buttons. It leaves the schedule and cost labels showing the appointment text that
     * showCitaProgramada just wrote.
     */
    private void InitControlsCitaProgramada() {

        setActionBar("", false);

        TextView labelSaludo = (TextView) findViewById(R.id.labelSaludo);
        TextView textHorario = (TextView) findViewById(R.id.texto_vc_horario);
        View pendingMessages = findViewById(R.id.pendingMessages);
        TextView pendingMessageCount = (TextView) findViewById(R.id.textView3);
        terminos_link = (TextView) findViewById(R.id.tv_terminos_link);

        pendingMessages.setVisibility(View.INVISIBLE);
        pendingMessageCount.setVisibility(View.INVISIBLE);

        String horario = null;
        // Obtenemos las horas y minutos de la sesion

        if ( LoginInfoApp.getLoginInfo()!= null)
        {
            if (LoginInfoApp.getLoginInfo().horaInicio != null) {
                if (LoginInfoApp.getLoginInfo().horaInicio.equals(LoginInfoApp.getLoginInfo().horaFin)) {
                    horario = getResources().getString(R.string.horario_corrido);
                } else if (LoginInfoApp.getLoginInfo().horaInicio.equals("No Mostrar")) {
                    horario = "";
                } else {
                    if (LoginInfoApp.getLoginInfo().MostrarHoraMilitar) {
                        horario = LoginInfoApp.getLoginInfo().horaInicio + "-" + LoginInfoApp.getLoginInfo().horaFin;
                    } else {
                        horario = Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaInicio) + "-" + Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaFin);
                    }

                    // Here the Ukrainian form is applied after the 24-hour/12-hour choice and so
                    // replaces it.
                    if (LoginInfoApp.getLoginInfo().idioma != null && LoginInfoApp.getLoginInfo().idioma.toLowerCase().equals("ucraniano")) {
                        horario = "с " + Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaInicio) + " до " + Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaFin);
                    }

                }
            }
        }
        else
        {
            cerrarSesion();
        }

        String textoHorario = String.format(getResources().getString(R.string.texto_vc_horario), horario);
        TextView textCosto = (TextView) findViewById(R.id.texto_vc_costo);
        String precio = LoginInfoApp.getLoginInfo().PrecioHome;
        String msjCosto = String.format(getResources().getString(R.string.texto_vc_costo), precio);
        if (precio != null) {
            if (precio.equals("0")) {
            }
        }
        // In the scheduled layout the video control is always read as a ButtonFloat.
        ButtonFloat botonChat = (ButtonFloat) findViewById(R.id.botonChat);
        Button botonVideo;

        if (chatActivado)
            botonVideo = (ButtonFloat) findViewById(R.id.botonVideoConference);

        else if (mediPunto)
            botonVideo = (ButtonFloat) findViewById(R.id.botonVideoConference);
        else
            botonVideo = (ButtonFloat) findViewById(R.id.botonVideoConference);

        setGreetings(labelSaludo);

        if (!LoginInfoApp.getLoginInfo().AccesoVCApp) {
            LinearLayout vcLinearLayout = (LinearLayout) findViewById(R.id.vcMainLinear);

        }

        if (!LoginInfoApp.getLoginInfo().AccesoVCApp || !LoginInfoApp.getLoginInfo().chat) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView);

        }
        TextView chat = (TextView) findViewById(R.id.labelChat);
        TextView video = (TextView) findViewById(R.id.labelVideoC);
        if (botonVideo instanceof ButtonFloat) {
            setButtons(botonChat, (ButtonFloat) botonVideo, chat, video);
        }
        if (botonVideo instanceof ButtonImage) {
            setButtons(botonChat, (ButtonImage) botonVideo, chat, video);
        }

        setTerminos_link();
    }

    /**
     * Underlines the terms label and makes it open TerminosActivity with its buttons hidden and
     * this screen's ACTIVITY_ID. Home stays in the back stack, since it does not finish.
     */
    private void setTerminos_link() {

        if(terminos_link != null) {
            terminos_link.setPaintFlags(terminos_link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            terminos_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mainIntent = new Intent(HomeActivity.this, TerminosActivity.class);
                    mainIntent.putExtra("ocultarBotones",true);
                    mainIntent.putExtra("calling_activity_id",HomeActivity.ACTIVITY_ID);
                    HomeActivity.this.startActivity(mainIntent);
                }
            });
        }
    }

    private void setButtons(final ButtonFloat botonChat, final ButtonFloat botonVideo, final TextView chat, final TextView video) {
        // In scheduled mode the chat button serves as the booking button. If choosing a dependent
        // is allowed, it goes through irVideoCitasTransferibles; otherwise it goes straight to
        // ProgramarCitaActivity and finishes home.
        if (LoginInfoApp.getLoginInfo().CitasProgramadas) {


            botonChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // si puede cambiar de dependiente Ir 2 opciones, de lo contrario ir directo a agendar cita
                    if(loginInfo.PermitirEscogerDependiente) {
                        irVideoCitasTransferibles();
                    }else{
                        Intent mainIntent = new Intent(getApplicationContext(), ProgramarCitaActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }


                }
            });


        } else {

            // Normal mode: chat opens for the main patient. The button stays disabled until
            // onResume enables it again, which blocks double taps while Helpshift opens.
            botonChat.setBackgroundColor(getResources().getColor(R.color.home_layout_activity_botonChat_background));
            botonChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChat(new PatientService().getMainPatient());
                    botonChat.setEnabled(false);
                }
            });
        }

        // The video button disables itself at once. A first-time intro appears when it has not
        // been seen yet, appointments are not scheduled and sliders are active; its confirmation
        // stores the seen flag before calling irVideo.
        botonVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                botonVideo.setEnabled(false);

                if (!settings.getFirstTimeVC() && !LoginInfoApp.getLoginInfo().CitasProgramadas && Configuration.Connection.getConfigActiveSliders()) {
                    FirstTimeVC firstTimeVC = new FirstTimeVC(homeActivity);
                    firstTimeVC.setFirstTimeVCListener(new FirstTimeVC.FirstTimeVCListener() {
                        @Override
                        public void setFirstTimeVCListener(View v) {
                            settings.storeFirstTimeVC(true);
                            irVideo();
                        }
                    });
                    firstTimeVC.show();
                } else {
                    irVideo();
                }
            }
        });


        // The chat label opens the main patient's chat in every mode and disables itself until
        // onResume enables it again.
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChat(new PatientService().getMainPatient());
                chat.setEnabled(false);
            }
        });

        // The video label reacts only in mediPunto mode. It then follows the same intro rule as
        // the button, without the scheduled-appointment condition.
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediPunto) {
                    video.setEnabled(false);

                    if (!settings.getFirstTimeVC() && Configuration.Connection.getConfigActiveSliders()) {
                        FirstTimeVC firstTimeVC = new FirstTimeVC(homeActivity);
                        firstTimeVC.setFirstTimeVCListener(new FirstTimeVC.FirstTimeVCListener() {
                            @Override
                            public void setFirstTimeVCListener(View v) {
                                settings.storeFirstTimeVC(true);
                                irVideo();
                            }
                        });
                        firstTimeVC.show();
                    } else {
                        irVideo();
                    }
                }
            }
        });

    }

    /**
     * Booking entry that offers a dependent choice. It clears idDependent, then branches on the
     * active network. With none, the no-internet notice appears. On Wi-Fi it opens the dependent
     * picker when allowed, otherwise ProgramarCitaActivity in scheduled mode, otherwise validates
     * the main patient. On mobile data with AccesoVCsinWifi it asks first and, on OK, opens the
     * picker; any other network shows the Wi-Fi-only notice.
     */
    private void irVideoCitasTransferibles(){
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        idDependent = "";
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnected()) {
            if (Connection.networkConnectionType(conMgr) == Connection.ConnectivityType.WIFI) {
                if(loginInfo.PermitirEscogerDependiente) {
                    new ListaDependientesAsyncTask(TipoCita.VIDEOCONFERENCE).execute();

                }else if (LoginInfoApp.getLoginInfo().CitasProgramadas) {
                    Intent mainIntentCitas = new Intent(getApplicationContext(), ProgramarCitaActivity.class);
                    startActivity(mainIntentCitas);
                    finish();

                } else
                    validarCitaUser(new PatientService().getMainPatient());
            }
            else if (LoginInfoApp.getLoginInfo().AccesoVCsinWifi && Connection.networkConnectionType(conMgr) == Connection.ConnectivityType.MOBILE){
                DialogInformation msjInfo = new DialogInformation().newInstance();
                msjInfo.setContent(getString(R.string.AccesoVCsinWifi));
                msjInfo.setTitulo(getString(R.string.labelaviso));
                msjInfo.setCancelOkButtons();
                msjInfo.setTextOkButton(getString(R.string.text_ok_button));

                msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                    @Override
                    public void setDialogOnClickListener(boolean type) {
                        if (type){
                            new ListaDependientesAsyncTask(TipoCita.VIDEOCONFERENCE).execute();
                        }
                    }
                });
                msjInfo.show(getFragmentManager(), "info");
            }
            else {
                DialogInformation msjInfo = new DialogInformation().newInstance();
                msjInfo.setTitulo(getString(R.string.labelaviso));
                msjInfo.setContent(getString(R.string.soloWiFi));
                msjInfo.show(getFragmentManager(), "info");
            }
        } else {
            DialogInformation msjInfo = new DialogInformation().newInstance();
            msjInfo.setTitulo(getString(R.string.labelaviso));
            msjInfo.setContent(getString(R.string.msgNoInternet));
            msjInfo.show(getFragmentManager(), "info");

        }
    }

    /**
     * Starts a video visit for the main patient, or for idDependent when it is set. Scheduled mode
     * queues directly on Wi-Fi, or after a mobile-data confirmation. Otherwise it branches like
     * irVideoCitasTransferibles, with the mobile-data confirmation repeating the Wi-Fi choice, and
     * afterwards enables again the video button and label that setButtons disabled.
     */
    private void irVideo(){

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        patientToVC = new PatientService().getMainPatient();
        if(!idDependent.isEmpty()){
            patientToVC.Paciente_Id = idDependent;
        }

        if (LoginInfoApp.getLoginInfo().CitasProgramadas) {

            if (conMgr.getActiveNetworkInfo() != null
                    && conMgr.getActiveNetworkInfo().isConnected()) {
                if (Connection.networkConnectionType(conMgr) == Connection.ConnectivityType.WIFI) {

                    showVideoConference(patientToVC);
                }
                else if (LoginInfoApp.getLoginInfo().AccesoVCsinWifi && Connection.networkConnectionType(conMgr) == Connection.ConnectivityType.MOBILE) {
                    DialogInformation msjInfo = new DialogInformation().newInstance();
                    msjInfo.setContent(getString(R.string.AccesoVCsinWifi));
                    msjInfo.setTitulo(getString(R.string.labelaviso));
                    msjInfo.setCancelOkButtons();
                    msjInfo.setTextOkButton(getString(R.string.text_ok_button));

                    msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                        @Override
                        public void setDialogOnClickListener(boolean type) {
                            if (type){
                                showVideoConference(patientToVC);
                            }
                        }
                    });
                    msjInfo.show(getFragmentManager(), "info");
                } else {
                    DialogInformation msjInfo = new DialogInformation().newInstance();
                    msjInfo.setTitulo(getString(R.string.labelaviso));
                    msjInfo.setContent(getString(R.string.soloWiFi));
                    msjInfo.show(getFragmentManager(), "info");
                }
            } else {
                DialogInformation msjInfo = new DialogInformation().newInstance();
                msjInfo.setTitulo(getString(R.string.labelaviso));
                msjInfo.setContent(getString(R.string.msgNoInternet));
                msjInfo.show(getFragmentManager(), "info");

            }
        }else{
            if (conMgr.getActiveNetworkInfo() != null
                    && conMgr.getActiveNetworkInfo().isConnected()) {
                if (Connection.networkConnectionType(conMgr) == Connection.ConnectivityType.WIFI) {
                    if(loginInfo.PermitirEscogerDependiente) {
                        new ListaDependientesAsyncTask(TipoCita.VIDEOCONFERENCE).execute();

                    }else if (LoginInfoApp.getLoginInfo().CitasProgramadas) {
                        Intent mainIntentCitas = new Intent(getApplicationContext(), ProgramarCitaActivity.class);
                        startActivity(mainIntentCitas);
                        finish();

                    } else
                        validarCitaUser(new PatientService().getMainPatient());
                }
                else if (LoginInfoApp.getLoginInfo().AccesoVCsinWifi && Connection.networkConnectionType(conMgr) == Connection.ConnectivityType.MOBILE){
                    DialogInformation msjInfo = new DialogInformation().newInstance();
                    msjInfo.setContent(getString(R.string.AccesoVCsinWifi));
                    msjInfo.setTitulo(getString(R.string.labelaviso));
                    msjInfo.setCancelOkButtons();
                    msjInfo.setTextOkButton(getString(R.string.text_ok_button));

                    msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                        @Override
                        public void setDialogOnClickListener(boolean type) {
                            if (type){
                                if(loginInfo.PermitirEscogerDependiente) {
                                    new ListaDependientesAsyncTask(TipoCita.VIDEOCONFERENCE).execute();

                                }else if (LoginInfoApp.getLoginInfo().CitasProgramadas) {
                                    Intent mainIntentCitas = new Intent(getApplicationContext(), ProgramarCitaActivity.class);
                                    startActivity(mainIntentCitas);
                                    finish();

                                } else
                                    validarCitaUser(new PatientService().getMainPatient());
                            }
                        }
                    });
                    msjInfo.show(getFragmentManager(), "info");
                }
                else {
                    DialogInformation msjInfo = new DialogInformation().newInstance();
                    msjInfo.setTitulo(getString(R.string.labelaviso));
                    msjInfo.setContent(getString(R.string.soloWiFi));
                    msjInfo.show(getFragmentManager(), "info");
                }
            } else {
                DialogInformation msjInfo = new DialogInformation().newInstance();
                msjInfo.setTitulo(getString(R.string.labelaviso));
                msjInfo.setContent(getString(R.string.msgNoInternet));
                msjInfo.show(getFragmentManager(), "info");

            }
            ((ButtonFloat) findViewById(R.id.botonVideoConference)).setEnabled(true);
            ((TextView) findViewById(R.id.labelVideoC)).setEnabled(true);
        }
    }

    /**
     * Picks the greeting by hour of day: 4 to 11 is morning, 12 to 18 afternoon, and 19 to 3
     * night. For example, 3:30 gives hour 3, which is night, while 4:00 gives morning. The chosen
     * template receives the patient's nombre through %s.
     */
    private void setGreetings(TextView labelSaludo) {

        Integer hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        Resources res = getResources();

        String saludo = "";

        if (hour > 3 && hour < 12) {
            saludo = res.getString(R.string.saludomanana);
        } else if (hour >= 12 && hour < 19) {
            saludo = res.getString(R.string.saludotarde);
        } else if (hour >= 19 || hour <= 3) {
            saludo = res.getString(R.string.saludonoche);
        }

        labelSaludo.setText(String.format(saludo, LoginInfoApp.getLoginInfo().nombre));
    }
    //endregion

    public void cancelarNotificaciones(){

        // NotificationManager.cancelAll removes every notification this app has posted.
        NotificationManager notifManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancelAll();
    }

    //region Chat
    public void showChat(final PatientService dependiente) {

        // Opens the Helpshift conversation for the given patient. The chat counters and flags are
        // reset first, so the badge and onResume treat the chat as read and active. On a test
        // server (typeServidor '1'), the tags get 'Pruebas' and the displayed name gets a test
        // prefix.
        cancelarNotificaciones();
        //----Actualizar Chat Settings-----
        SettingApp settingApp = new SettingApp();
        settingApp.storeChatMessageCount(0);
        settingApp.storeStatusMsjReaded(true);
        settingApp.storeStatusChatActive(true);
        settingApp.storeMsjReceivedHelpshift(false);

        LogManager.Logger.sendLogScreen("Chat");
        LogManager.Logger.sendLogEvent("Helpshift", "Iniciar Chat", "Iniciar Chat");
        ProgressDialog progress = new ProgressDialog(this);
        progress.show();
        String pruebas = "";

        if (Configuration.Connection.getTypeServidor().equals("1"))
            pruebas = "Pruebas";

        // Custom metadata: a fixed data label plus the hs-tags array of plan, country, phone, age
        // and test marker, where empty strings stand for missing values.
        HashMap<String, Object> keysHelpshift = new HashMap<String, Object>();
        keysHelpshift.put("Data Paciente", "Datos Principales Paciente");
        keysHelpshift.put("hs-tags", new String[]{tipoPlan, pais, telephone, edad, pruebas});

        final HashMap<String, Object> metaData = new HashMap<String, Object>();

        // Conversation options: contact-us is never offered, the user goes straight to the
        // conversation, and the name and email fields are hidden because they are set from login
        // data.
        metaData.put("enableContactUs", Support.EnableContactUs.NEVER);
        metaData.put("gotoConversationAfterContactUs", true);
        metaData.put("hideNameAndEmail", true);
        metaData.put("hs-custom-metadata", keysHelpshift);

        String name;

        if (Configuration.Connection.getTypeServidor().equals("1"))
            name = String.format("Pruebas Beldero, %s", dependiente.Nombre_Completo);
        else
            name = dependiente.Nombre_Completo;


        final String email = LoginInfoApp.getLoginInfo().correo;
        progress.dismiss();

        // On the first chat with sliders active, an intro is shown once, and the conversation
        // opens only after its button, which also stores the seen flag. The user identifier is the
        // patient's Paciente_Id, so a dependent is identified by its own id.
        if (!settings.getFirstTimeChat() && Configuration.Connection.getConfigActiveSliders()) {

            FirstTimeChat firstTimeChat = new FirstTimeChat(this);
            firstTimeChat.setFirstTimeChatListener(new FirstTimeChat.FirstTimeChatListener() {

                @Override
                public void setFirstTimeOnClickListener(View boton) {
                    settings.storeFirstTimeChat(true);
                    Support.setUserIdentifier(dependiente.Paciente_Id);
                    Core.setNameAndEmail(name, email);
                    Support.showConversation(homeActivity, metaData);

                }
            });

            firstTimeChat.show();


        } else {
            Support.setUserIdentifier(dependiente.Paciente_Id);
            Core.setNameAndEmail(name, email);
            Support.showConversation(homeActivity, metaData);

        }



    }

    //endregion

    //region VideoConference
    private void showMessagePromoCode()
    {
        // Promo-code prompt. Confirming with a non-empty code closes it and validates the main
        // patient with that code; confirming with an empty code leaves it open. Both buttons hide
        // the soft keyboard.
        msjInfoPromo = new DialogPromotionalCode().newInstance(this);
        msjInfoPromo.setCancelOkButtons();
        msjInfoPromo.setDialogInformationListener(new DialogPromotionalCode.DialogPromotionalCodeListener() {
            @Override
            public void setDialogOnClickListener(boolean option, String codigoPromocional) {

                if (option) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    if (!codigoPromocional.isEmpty()) {
                        msjInfoPromo.dismiss();
                        validarCitaUserPromoCode(new PatientService().getMainPatient(), codigoPromocional);
                    }
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

            }
        });

        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "MensajePago");
        LogManager.Logger.sendLogScreen("MensajePayPal");
        msjInfoPromo.show(getFragmentManager(), "info");
    }
    /**
     * Payment prompt for the PayPalPaymentMC path, with three choices. Option 1 (continue) shows a
     * wait dialog that closes after 1500 ms, records the payment as in process and starts the
     * PayPal charge. Option 2 records the cancellation. Option 3 opens the promo-code prompt.
     */
    public void showMessagePayment(String mensaje, final String monto, final String moneda, final String producto) {
        msjInfoPayment = new DialogInformationCustomPromo().newInstance();
        Bundle args = new Bundle();
        args.putBoolean("payment", true);
        msjInfoPayment.setArguments(args);
        msjInfoPayment.setContent(mensaje);
        msjInfoPayment.setCancelOkButtons();
        msjInfoPayment.setTextOkButton(getString(R.string.continuar));
        msjInfoPayment.setTextCancelButton(getString(R.string.cancelar));
        msjInfoPayment.setTextWaitButton(getString(R.string.codigoPromocional));
        msjInfoPayment.setWithWaitButton(true);

        msjInfoPayment.setDialogInformationCustomListener(new DialogInformationCustomPromo.DialogInformationCustomPromoListener() {
            @Override
            public void setDialogOnClickListener(int option) {
                final Handler handler;
                final ProgressDialog esperaPago = new ProgressDialog(HomeActivity.this);
                PayPalPaymentMC.InsertaActualizaPago arrancarServicio;
                switch (option) {
                    case 1:
                        esperaPago.show();

                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                esperaPago.dismiss();
                            }
                        }, 1500);
                        arrancarServicio = new PayPalPaymentMC.InsertaActualizaPago(homeActivity, PayPalPaymentMC.PagoServicio.ACTUALIZAR, null);
                        arrancarServicio.activity = HomeActivity.this;
                        arrancarServicio.execute(getString(R.string.paymentUpdateProcess), monto, moneda, "", "", "" ,"");
                        paypalPago.setArticuloACobrar(monto, moneda, producto);
                        paypalPago.Cobrar();

                        LogManager.Logger.sendLogScreen("PayPal");
                        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "Acepto");
                        break;
                    case 2:
                        arrancarServicio = new PayPalPaymentMC.InsertaActualizaPago(homeActivity, PayPalPaymentMC.PagoServicio.ACTUALIZAR, null);
                        arrancarServicio.activity = HomeActivity.this;
                        arrancarServicio.execute(getString(R.string.paymentUpdateCanceled), monto, moneda, "", "");

                        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "NoAcepto");
                        LogManager.Logger.sendLogScreen("NoPayPal");
                        break;
                    case 3:
                        showMessagePromoCode();
                        break;
                }
            }
        });

        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "MensajePago");
        LogManager.Logger.sendLogScreen("MensajePayPal");
        msjInfoPayment.show(getFragmentManager(), "info");
    }
    /**
     * The same three-choice prompt for the CycleLogicPaymentMC path. This listener dismisses the
     * prompt itself before acting, and option 1 charges through cobrarCycleLogic.
     */
    public void showMessageCycleLogicPayment(final String mensaje, final String monto, final String moneda, final String producto) {
        msjInfoPayment = new DialogInformationCustomPromo().newInstance();
        Bundle args = new Bundle();
        args.putBoolean("payment", true);
        msjInfoPayment.setArguments(args);
        msjInfoPayment.setContent(mensaje);
        msjInfoPayment.setCancelOkButtons();
        msjInfoPayment.setTextOkButton(getString(R.string.continuar));
        msjInfoPayment.setTextCancelButton(getString(R.string.cancelar));
        msjInfoPayment.setTextWaitButton(getString(R.string.codigoPromocional));
        msjInfoPayment.setWithWaitButton(true);

        msjInfoPayment.setDialogInformationCustomListener(new DialogInformationCustomPromo.DialogInformationCustomPromoListener() {
            @Override
            public void setDialogOnClickListener(int option) {
                final Handler handler;
                final ProgressDialog esperaPago = new ProgressDialog(HomeActivity.this);
                CycleLogicPaymentMC.InsertaActualizaPago arrancarServicio;

                msjInfoPayment.dismiss();
                switch (option) {
                    case 1:
                        esperaPago.show();

                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                esperaPago.dismiss();
                            }
                        }, 1500);
                        arrancarServicio = new CycleLogicPaymentMC.InsertaActualizaPago(homeActivity, CycleLogicPaymentMC.PagoServicio.ACTUALIZAR, null);
                        arrancarServicio.activity = HomeActivity.this;
                        arrancarServicio.execute(getString(R.string.paymentUpdateProcess), monto, moneda, "", "", "" ,"");
                        cobrarCycleLogic(monto, moneda);

                        LogManager.Logger.sendLogScreen("CycleLogic");
                        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "Acepto");
                        break;
                    case 2:
                        arrancarServicio = new CycleLogicPaymentMC.InsertaActualizaPago(homeActivity, CycleLogicPaymentMC.PagoServicio.ACTUALIZAR, null);
                        arrancarServicio.activity = HomeActivity.this;
                        arrancarServicio.execute(getString(R.string.paymentUpdateCanceled), monto, moneda, "", "");

                        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "NoAcepto");
                        LogManager.Logger.sendLogScreen("NoCycleLogic");
                        break;
                    case 3:
                        showMessagePromoCode();
                        break;
                }
            }
        });

        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "MensajePago");
        LogManager.Logger.sendLogScreen("MensajeCycleLogic");
        msjInfoPayment.show(getFragmentManager(), "info");
    }

    /**
     * Validates an appointment request in the background; the task's result then drives
     * VideoconferenceCases. The task is kept in a field so that onDestroy can cancel it.
     */
    public void validarCitaUser(PatientService patientDependent) {

        validacionesCitasAsyncTask = new ValidacionesCitasAsyncTask(patientDependent, HomeActivity.this);
        validacionesCitasAsyncTask.execute();
    }
    /**
     * Same as validarCitaUser, but the server validation also receives the promo code.
     */
    public void validarCitaUserPromoCode(PatientService patientDependent, String codigoPromocional)
    {
        validacionesCitasPromoAsyncTask = new ValidacionesCitasPromoCodeAsyncTask(patientDependent, HomeActivity.this, codigoPromocional);
        validacionesCitasPromoAsyncTask.execute();
    }
    /**
     * Queues the patient for a video call and opens the call screen on success.
     */
    public void showVideoConference(PatientService pacienteACita) {
        new ShowVideoConferenceAsyncTask(pacienteACita).execute();
    }
    /**
     * Refreshes login data when the last login is more than 480 minutes (8 hours) old or
     * loginInfoAct is false. For example, a login 9 hours ago gives 540 minutes and triggers it.
     * Success replaces only this activity's loginInfo field; failure marks loginInfoAct false, so
     * the next onResume tries again.
     */
    private void actualizarDataAutoLogin()
    {
        if (TimeUnit.MILLISECONDS.toMinutes((System.currentTimeMillis() - settings.getLastTimeLogin())) > 480 || !loginInfo.loginInfoAct)
        {
            //Show progress dialog
            new AsyncTask<Void, Void, ResultData<LoginInfo>>()
            {
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();

                    progress.setMessage(getString(R.string.espere));
                    progress.show();
                }

                @Override
                protected ResultData<LoginInfo> doInBackground(Void... params)
                {
                    return VCHISuite.AutenticationSuite.validateAutologin();
                }

                @Override
                protected void onPostExecute(ResultData<LoginInfo> loginInfoResultData) {
                    super.onPostExecute(loginInfoResultData);

                    // The dialog is dismissed here only while the screen is in front; onPause
                    // already dismisses it otherwise.
                    if(isActivityActive) {
                        progress.dismiss();
                    }

                    if (loginInfoResultData.isOk()) {
                        loginInfo = loginInfoResultData.getData();
                    } else {
                        loginInfo.loginInfoAct = false;
                    }
                }
            }.execute();

        }
    }
    /**
     * Connects the Google API client when one exists, and refreshes the unread-notification menu
     * state before onResume runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }


        HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());

        pendingNotification = configSessionDB.haveUnreadNotificacion(LoginInfoApp.getLoginInfo().idPaciente);
        if(pendingNotification) {
            invalidateOptionsMenu();
        }


    }
    //endregion

    private PatientService getDependentItem(String paciente_id) {
        // Returns the dependent with this id from the last loaded list, skipping entries without
        // an id. With no list or no match, it returns an empty PatientService rather than null,
        // and that is what DatosAdicionales receives.
        PatientService regreso = new PatientService();

        if (listaDependientesFull != null)
            for (PatientService item : listaDependientesFull) {
                if (item.Paciente_Id != null) {
                    if (item.Paciente_Id.equals(paciente_id)) {
                        regreso = item;
                        break;
                    }
                }
            }

        return regreso;
    }
    private boolean isPatientDependent() {
        return !idDependent.isEmpty();
    }

    //region AsyncTask
    public Boolean cobrarCycleLogic(final String monto, final String moneda) {

        // Runs CycleLogicAsyncTask and waits for its CycleLogic result through get(). When the
        // call succeeded, the returned Status is written to the payment record with the amount and
        // currency through an ACTUALIZAR update. An exception while waiting or recording leaves
        // the record untouched.
        Boolean regreso = false;

        try {
            CycleLogicAsyncTask cycleLogicAsyncTask = new CycleLogicAsyncTask();
            CycleLogic cycleLogic = cycleLogicAsyncTask.execute().get();

            if (cycleLogic.Success) {

                if (cycleLogic.Completado) {

                    CycleLogicPaymentMC.InsertaActualizaPago arrancarServicio = new CycleLogicPaymentMC.InsertaActualizaPago(homeActivity, CycleLogicPaymentMC.PagoServicio.ACTUALIZAR, null);
                    arrancarServicio.activity = this;
                    arrancarServicio.execute(cycleLogic.Status, monto, moneda, "", "", "" ,"");


                }
                else
                {
                    CycleLogicPaymentMC.InsertaActualizaPago arrancarServicio = new CycleLogicPaymentMC.InsertaActualizaPago(homeActivity, CycleLogicPaymentMC.PagoServicio.ACTUALIZAR, null);
                    arrancarServicio.activity = this;
                    arrancarServicio.execute(cycleLogic.Status, monto, moneda, "", "", "" ,"");
                }
            }
        } catch (Exception e) {
            regreso = false;
        }

        return true;
    }
    //endregion

    //region Enumerators
    public enum TipoCita {
        /**
         * Appointment kinds, passed by name in the tiposervicio extra and used to steer the
         * dependent picker.
         */
        CHAT,
        VIDEOCONFERENCE
    }

    //endregion

    //region DependientesAsyncTask
    private class ListaDependientesAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads the patient's dependents and shows a picker. The choice routes to chat or video
         * for the main patient or for the selected dependent; tipoCita fixes which flow follows.
         */
        ResultData<ArrayList<PatientService>> resultData;
        ProgressDialog progressDialog;
        TipoCita tipoCita;
        ArrayList<PatientService> listaDependientes;

        ListaDependientesAsyncTask(TipoCita tipoCita) {
            progressDialog = new ProgressDialog(HomeActivity.this);
            this.tipoCita = tipoCita;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            resultData = ListData.PatientData.getDependents();
            return null;
        }

        @Override
        protected void onPostExecute(Void anVoid) {

            if(isActivityActive) {
                progressDialog.dismiss();
            }


            if (resultData.isOk()) {

                listaDependientesFull = resultData.getData();
                listaDependientes = resultData.getData();

                // Picker labels come from each entry's toString(); entries whose text is 'null'
                // leave their slot null.
                String[] stringArray = new String[listaDependientes.size()];

                for (int i = 0; i < listaDependientes.size(); i++) {
                    if (!listaDependientes.get(i).toString().equals("null"))
                        stringArray[i] = listaDependientes.get(i).toString();
                }

                // Cleared before the picker is shown so that a previous choice cannot carry over
                // into this one.
                idDependent = "";

                // This local dialog shadows the listaDependientes field, which is why the loop
                // below names ListaDependientesAsyncTask.this.listaDependientes.
                ListSelectorDialog listaDependientes = ListSelectorDialog.newInstance(homeActivity, getString(R.string.dependientes), stringArray);

                listaDependientes.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                    @Override
                    public void setItemSelected(String item) {
                        String forMe = getResources().getString(R.string.citaParaMi);
                        String addDependant = getResources().getString(R.string.agregarDependiente);
                        // The fixed labels are matched first by their localized text:
                        // agregarDependiente opens dependent registration, and citaParaMi books
                        // for the main patient.
                        if (item.equals(addDependant)) {

                            Intent mainIntent = new Intent(HomeActivity.this, RegistroDependienteActivity.class);
                            startActivity(mainIntent);
                            finish();

                        } else if (item.equals(forMe)) {
                            switch (tipoCita) {
                                case CHAT:
                                    showChat(new PatientService().getMainPatient());
                                    break;

                                case VIDEOCONFERENCE:

                                    if (LoginInfoApp.getLoginInfo().CitasProgramadas) {
                                        Intent mainIntentCitas = new Intent(getApplicationContext(), ProgramarCitaActivity.class);
                                        startActivity(mainIntentCitas);
                                        finish();

                                    } else
                                        validarCitaUser(new PatientService().getMainPatient());
                                    break;
                            }
                        } else {
                            // Other labels are matched to a dependent by Nombre_Completo. In
                            // scheduled mode, the dependent's id goes to ProgramarCitaActivity as
                            // idDependiente. Otherwise idDependent is set, and a new
                            // PatientService with the dependent's name, surname and id is
                            // validated.
                            for (PatientService item_dependientes : ListaDependientesAsyncTask.this.listaDependientes) {
                                if (String.format("%s", item_dependientes.Nombre_Completo).equals(item)) {
                                    switch (tipoCita) {
                                        case CHAT:
                                            showChat(item_dependientes);
                                            break;

                                        case VIDEOCONFERENCE:

                                            if (LoginInfoApp.getLoginInfo().CitasProgramadas) {
                                                Intent mainIntentCitas = new Intent(getApplicationContext(), ProgramarCitaActivity.class);
                                                Bundle extras = new Bundle();
                                                extras.putString("idDependiente",item_dependientes.Paciente_Id);
                                                mainIntentCitas.putExtras(extras);
                                                startActivity(mainIntentCitas);
                                                finish();

                                            } else {
                                                idDependent = item_dependientes.Paciente_Id;

                                                PatientService pacienteDependiente = new PatientService();
                                                pacienteDependiente.Nombre = item_dependientes.Nombre;
                                                pacienteDependiente.Apellido = item_dependientes.Apellido;
                                                pacienteDependiente.Paciente_Id = item_dependientes.Paciente_Id;

                                                validarCitaUser(pacienteDependiente);
                                            }


                                            break;
                                    }
                                }
                            }
                        }
                    }
                });

                listaDependientes.show(getFragmentManager(), "dependientes");

            } else {

                if(isActivityActive) {
                    DialogInformation dialog = new DialogInformation().newInstance();
                    dialog.setContent(resultData.getMessage());
                    dialog.setTitulo("Aviso");
                    dialog.show(getFragmentManager(), "Info");
                }
            }
        }
    }
    //endregion

    private void VideoconferenceCases(final ResultData<ValidateQuote> resultado, final PatientService pacienteACita, Context contexto) {
        // Turns a successful validation into the next step, based on IrACita, Cobrar, Moneda and
        // the message. When CompletarDatosCita is set, each path first opens DatosAdicionales
        // (request code 2 for free visits, 3 before charging) and keeps the patient. It stops
        // there, since datosAdicionalesCorrectos stays false, and onActivityResult continues the
        // flow.
        boolean cobrar = resultado.getData().Cobrar;
        String moneda = resultado.getData().Moneda;
        boolean irCita = resultado.getData().IrACita;
        String mensaje = resultado.getMessageWithParameters(resultado.getData().Mensaje, resultado.getData().getParametros());
        Intent mainIntent;
        // Charge in VEF: the payment record is inserted through CycleLogicPaymentMC.
        if (!irCita && cobrar && moneda.equals("VEF")) {
            if (resultado.getData().CompletarDatosCita) {
                mainIntent = new Intent(homeActivity, DatosAdicionales.class);
                mainIntent.putExtra("isDependent", isPatientDependent());
                mainIntent.putExtra("idDependent", pacienteACita.Paciente_Id);
                mainIntent.putExtra("dependent", getDependentItem(pacienteACita.Paciente_Id));
                patientServicePending = pacienteACita;
                validateQuotePending = resultado;
                startActivityForResult(mainIntent, 3);
            } else
                datosAdicionalesCorrectos = true;

            if (datosAdicionalesCorrectos) {

                cycleLogicPago.setPacienteACita(pacienteACita);
                CycleLogicPaymentMC.InsertaActualizaPago arrancarServicioOk = new CycleLogicPaymentMC.InsertaActualizaPago(contexto, CycleLogicPaymentMC.PagoServicio.INSERTAR, resultado);
                arrancarServicioOk.activity = this;
                arrancarServicioOk.execute("");

            }

        } else if (irCita && !cobrar && mensaje.isEmpty()) {
            // Free visit with no message: the patient goes straight to the queue.
            if (resultado.getData().CompletarDatosCita) {
                mainIntent = new Intent(homeActivity, DatosAdicionales.class);
                mainIntent.putExtra("isDependent", isPatientDependent());
                mainIntent.putExtra("idDependent", pacienteACita.Paciente_Id);
                mainIntent.putExtra("dependent", getDependentItem(pacienteACita.Paciente_Id));
                patientServicePending = pacienteACita;
                startActivityForResult(mainIntent, 2);
            } else
                datosAdicionalesCorrectos = true;

            if (datosAdicionalesCorrectos) {
                showVideoConference(pacienteACita);
            }

        } else if (!irCita && !cobrar) {

            // No visit and no charge: only the server message is shown.
            if(isActivityActive) {
                DialogInformation msj = new DialogInformation().newInstance();
                msj.setTitulo(getString(R.string.labelaviso));
                msj.setContent(mensaje);

                msj.show(getFragmentManager(), "info");
            }
        } else if (!irCita && cobrar) {
            // Charge in any other currency: the payment record is inserted through
            // PayPalPaymentMC.
            if (resultado.getData().CompletarDatosCita) {
                mainIntent = new Intent(homeActivity, DatosAdicionales.class);
                mainIntent.putExtra("isDependent", isPatientDependent());
                mainIntent.putExtra("idDependent", pacienteACita.Paciente_Id);
                mainIntent.putExtra("dependent", getDependentItem(pacienteACita.Paciente_Id));
                patientServicePending = pacienteACita;
                validateQuotePending = resultado;
                startActivityForResult(mainIntent, 3);
            } else
                datosAdicionalesCorrectos = true;

            if (datosAdicionalesCorrectos) {
                paypalPago.setPacienteACita(pacienteACita);
                PayPalPaymentMC.InsertaActualizaPago arrancarServicioOk = new PayPalPaymentMC.InsertaActualizaPago(contexto, PayPalPaymentMC.PagoServicio.INSERTAR, resultado);
                arrancarServicioOk.activity = this;
                arrancarServicioOk.execute("");
            }
        } else if (irCita && !cobrar && !mensaje.isEmpty()) {

            // Free visit with a message: the message is shown first, and its button then continues
            // as in the free-visit case.
            if(isActivityActive) {
                DialogInformation msj2 = new DialogInformation().newInstance();
                msj2.setTitulo(getString(R.string.labelaviso));
                msj2.setContent(mensaje);
                msj2.show(getFragmentManager(), "info");
                msj2.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                    @Override
                    public void setDialogOnClickListener(boolean type) {
                        Intent mainIntent;
                        if (resultado.getData().CompletarDatosCita) {
                            mainIntent = new Intent(homeActivity, DatosAdicionales.class);
                            mainIntent.putExtra("isDependent", isPatientDependent());
                            mainIntent.putExtra("idDependent", pacienteACita.Paciente_Id);
                            mainIntent.putExtra("dependent", getDependentItem(pacienteACita.Paciente_Id));
                            patientServicePending = pacienteACita;
                            startActivityForResult(mainIntent, 2);
                        } else
                            datosAdicionalesCorrectos = true;

                        if (datosAdicionalesCorrectos) {
                            showVideoConference(pacienteACita);
                        }
                    }
                });
            }
        }

    }

    //region CycleLogic
    public class CycleLogicAsyncTask extends AsyncTask<Void, Void, CycleLogic> {

        /**
         * Background call to BusinessServices.Translate.cycleLogic with the login's ExternalID,
         * service, payment method and currency. On an exception it logs the error and returns the
         * object created with the task, marked Success false.
         */
        Exception exception;

        CycleLogic cycleLogic = new CycleLogic();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected CycleLogic doInBackground(Void... params) {

            try {

                cycleLogic = BusinessServices.Translate.cycleLogic(LoginInfoApp.getLoginInfo().ExternalID, LoginInfoApp.getLoginInfo().idServicio, LoginInfoApp.getLoginInfo().IdMetodoPago, LoginInfoApp.getLoginInfo().moneda);
            } catch (Exception ex) {
                exception = ex;
                LogManager.Logger.logError("CycleLogicAsyncTask", ex);
                cycleLogic.Success = false;
            }

            return cycleLogic;
        }

    }
    //endregion

    //region Async Task ProgramableTime
    public class GetScheduledQuotesAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches the scheduled appointments of the patient and dependents for the current service
         * and passes them to showCitaProgramada. The constructor runs on the creating thread and
         * shows progressDialog, so the task must be built on the UI thread after onCreate has
         * created that dialog.
         */
        ResultData<ArrayList<PatientService>> resultData;
        ArrayList<PatientService> listaDependientes;
        ArrayList<ScheduledQuote> listScheduledQuotes;
        public GetScheduledQuotesAsyncTask() {
            progressDialog.setMessage(getString(R.string.espere));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            resultData = ListData.PatientData.getDependents();

            listaDependientes = resultData.getData();

            // Builds a quoted id list for the query: the patient's id plus the first 15 characters
            // of dependent ids, each wrapped in single quotes. Dependent ids must be at least 15
            // characters long, because substring(0, 15) throws otherwise.
            List<String> stringArray = new ArrayList<String>();

            stringArray.add("'" + LoginInfoApp.getLoginInfo().idPaciente + "'");

            for (int i = 1; i < listaDependientes.size()-1; i++) {

                String data = listaDependientes.get(i).Paciente_Id.substring(0, 15);

                if (!data.equals("null"))
                {
                    stringArray.add("'" + data + "'");
                }
            }

            // List.toString gives "['A', 'B']"; removing the first and last characters leaves the
            // comma list 'A', 'B' that the query takes.
            String dependientes = stringArray.toString().substring(1, stringArray.toString().length() - 1);

            listScheduledQuotes = SalesForceService.Query.getScheduledQuotes(dependientes, LoginInfoApp.getLoginInfo().idServicio).getData();
            // A failed query has no list: the home screen then shows no appointment.
            if (listScheduledQuotes == null)
                listScheduledQuotes = new ArrayList<>();
            // Made available to the activity for ShowVideoConferenceAsyncTask, which queues the
            // visit against the first entry.
            listScheduledQuotesExternal = listScheduledQuotes;
            if (listScheduledQuotes.isEmpty()) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void anVoid) {
            // showCitaProgramada fills the layout, and progressDialog is then dismissed only while
            // the screen is in front.
            showCitaProgramada(listScheduledQuotes);
            if(progressDialog != null && progressDialog.isShowing() && isActivityActive){
                progressDialog.dismiss();
            }
        }

    }
    //endregion

    //region Async Task Validar Cita con Promo
    public class ValidacionesCitasPromoCodeAsyncTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Validates the appointment with a promo code. It works like ValidacionesCitasAsyncTask,
         * but may show an intermediate message before VideoconferenceCases.
         */
        ProgressDialog progress;
        PatientService pacienteACita;
        String id;
        ResultData<ValidateQuote> resultado;
        String codigoPromocional;
        Context contexto;


        public ValidacionesCitasPromoCodeAsyncTask(PatientService pacienteCita, Context act, String codigo) {
            pacienteACita = pacienteCita;
            codigoPromocional = codigo;

            // A chosen dependent overrides the passed patient's id. The caller's object changes
            // too, because Java passes the reference.
            if (!idDependent.isEmpty())
                pacienteACita.Paciente_Id = idDependent;

            contexto = act;
        }

        @Override
        protected void onPreExecute()
        {
            Context contextoActual = HomeActivity.this;

            if (contextoActual != null)
            {
                progress = new ProgressDialog(HomeActivity.this);
                progress.setMessage(getString(R.string.espere));
                if (progress != null)
                    progress.show();
            }
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // Any exception becomes a 'failed' result, so onPostExecute always has a result to
            // inspect.
            try {
                id = pacienteACita.Paciente_Id;
                resultado = VCHISuite.QuoteSuite.validateQuotePromoCode(id, codigoPromocional);

            } catch (Exception ex) {
                LogManager.Logger.logError("Registro", ex);
                if (resultado == null)
                    resultado = new ResultData<>();
                resultado.status = "failed";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if(isActivityActive && progress.isShowing())
            {
                progress.dismiss();
                progress.hide();
            }

            // Reset before VideoconferenceCases, which sets it to true only when no extra-data
            // form is needed.
            datosAdicionalesCorrectos = false;
            if(resultado.isOk())
            {
                // An intermediate message is shown first, and VideoconferenceCases runs when its
                // button is pressed. For CodPromAplicado_Credito_Citas, ParamsIntermedio is split
                // on commas into the applied balance and the appointment count; for example,
                // '10,2' fills the two placeholders with 10 and 2. Other messages take
                // ParamsIntermedio whole as their single argument.
                if(!resultado.getData().MensajeIntermedio.isEmpty())
                {
                    DialogInformation msj4 = new DialogInformation().newInstance();
                    msj4.setTitulo(getString(R.string.labelaviso));
                    msj4.setTextOkButton(getResources().getString(R.string.continuar));
                    resultado.message = resultado.getData().MensajeIntermedio;
                    String mensaje;
                    if(resultado.message.equals("CodPromAplicado_Credito_Citas"))
                    {
                        String[] mensajeSplit = resultado.getData().ParamsIntermedio.split(",");
                        String saldoAplicado = mensajeSplit[0];
                        String numCitas = mensajeSplit[1];
                        mensaje = String.format(resultado.getMessage(), saldoAplicado, numCitas);
                    }
                    else
                        mensaje = String.format(resultado.getMessage(), resultado.getData().ParamsIntermedio);

                    msj4.setContent(mensaje);
                    msj4.show(getFragmentManager(), "info");

                    msj4.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                        @Override
                        public void setDialogOnClickListener(boolean type) {
                            VideoconferenceCases(resultado, pacienteACita, contexto);
                        }
                    });
                }
                else
                {
                    VideoconferenceCases(resultado, pacienteACita, contexto);
                }
            }
            else // Validacion Cancelada.
            {
                if(isActivityActive) {
                    DialogInformation msj3 = new DialogInformation().newInstance();
                    msj3.setTitulo(getString(R.string.labelaviso));
                    msj3.setContent(resultado.getMessage());
                    msj3.show(getFragmentManager(), "info");
                }
            }
        }
    }
    //endregion

    //region Async Task Validar Cita
    public class ValidacionesCitasAsyncTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Validates an appointment request against the server for the patient, or for the chosen
         * dependent. Success goes to VideoconferenceCases; anything else shows the server message
         * while the screen is in front.
         */
        ProgressDialog progress;
        PatientService pacienteACita;
        String id;
        ResultData<ValidateQuote> resultado;
        Context contexto;


        public ValidacionesCitasAsyncTask(PatientService pacienteCita, Context act) {
            pacienteACita = pacienteCita;

            if (!idDependent.isEmpty())
                pacienteACita.Paciente_Id = idDependent;

            contexto = act;
        }

        @Override
        protected void onPreExecute()
        {
            Context contextoActual = HomeActivity.this;

            if (contextoActual != null)
            {
                progress = new ProgressDialog(HomeActivity.this);
                progress.setMessage(getString(R.string.espere));
                if (progress != null)
                    progress.show();
            }
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try {
                id = pacienteACita.Paciente_Id;
                // The validation also receives whether mediPunto mode is on.
                resultado = VCHISuite.QuoteSuite.validateQuote(id, context, mediPunto);

            } catch (Exception ex) {
                LogManager.Logger.logError("Registro", ex);
                if (resultado == null)
                    resultado = new ResultData<>();
                resultado.status = "failed";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if(isActivityActive && progress.isShowing())
            {
                progress.dismiss();
                progress.hide();
            }

            datosAdicionalesCorrectos = false;

            if(resultado.isOk())
            {
                VideoconferenceCases(resultado, pacienteACita, contexto);
            }
            else // Validacion Cancelada.
            {
                if(isActivityActive) {
                    DialogInformation msj3 = new DialogInformation().newInstance();
                    msj3.setTitulo(getString(R.string.labelaviso));
                    msj3.setContent(resultado.getMessage());
                    msj3.show(getFragmentManager(), "info");
                }
            }
        }
    }
    //endregion

    //region Async Task Video Conference
    public class ShowVideoConferenceAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Queues the patient for a video call and opens VideoConferenciaActivity with the session
         * data.
         */
        PatientService pacienteACita;
        ResultData<VCData> resultado;

        public ShowVideoConferenceAsyncTask(PatientService pacienteCita) {
            pacienteACita = pacienteCita;
        }

        @Override
        protected void onPreExecute() {

            progress.setMessage(getString(R.string.espere));

            if (progress != null)
                progress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The queue call depends on the mode. mediPunto passes the context. Scheduled mode
                // passes the first fetched appointment's IdCita and Especialidad, so
                // GetScheduledQuotesAsyncTask must already have filled a non-empty list. The
                // default call passes only the patient.
                if (mediPunto)
                    resultado = VCHISuite.QuoteSuite.insertQueue(pacienteACita.Paciente_Id, false, context);

                else if (LoginInfoApp.getLoginInfo().CitasProgramadas) {
                    resultado = VCHISuite.QuoteSuite.insertQueue(pacienteACita.Paciente_Id, false, listScheduledQuotesExternal.get(0).IdCita, listScheduledQuotesExternal.get(0).Especialidad);

                } else {
                    resultado = VCHISuite.QuoteSuite.insertQueue(pacienteACita.Paciente_Id, false);
                }
            } catch (Exception ex) {
                LogManager.Logger.logError("Registro", ex);
                if (resultado == null)
                    resultado = new ResultData<>();
                resultado.status = "failed";
                // Failures carry the generic error text that the dialog below shows.
                resultado.message = getString(R.string.mensaje_error);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if(isActivityActive) {
                progress.dismiss();
            }

            if (resultado.isOk()) {

                // Session id, token, queue row, wait minutes and message key from the server go to
                // the call screen, together with the patient as Gson JSON. Home finishes, so Back
                // does not return here.
                VCData result = resultado.getData();
                Intent intent = new Intent(HomeActivity.this, VideoConferenciaActivity.class);
                intent.putExtra("paciente", new Gson().toJson(pacienteACita));
                intent.putExtra("sessionId", result.SessionId);
                intent.putExtra("tokenId", result.Token);
                intent.putExtra("IdFilaPaciente", result.idFilaPacientes);
                intent.putExtra("minutesWait", result.Minutos);
                intent.putExtra("messageTimeKey", result.TiempoEspera);
                intent.putExtra("openTracking", result.AbrirSeguimiento);
                HomeActivity.this.startActivity(intent);
                HomeActivity.this.finish();

            } else {

                if(isActivityActive) {
                    DialogInformation msjData = new DialogInformation().newInstance();
                    msjData.setTitulo(getString(R.string.labelaviso));
                    msjData.setContent(resultado.getMessage());
                    msjData.show(getFragmentManager(), "info");
                }
            }
        }
    }
    //endregion

    //region KIOSK MODE
    @Override
    public void onBackPressed() {
        // Outside kiosk mode, Back moves the whole task to the background instead of closing home;
        // in kiosk mode the default handling applies.
        if(!OnScreenOffReceiver.isKioskModeActive(getApplicationContext()))
        {
            moveTaskToBack(true);
        }
        else {
            super.onBackPressed();
        }
    }
    //region Broadcast Receiver
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Receiver for the main_notification_service broadcast, registered in onResume. Every
        // broadcast on that action must carry an origin extra, since equals is called on it. Only
        // 'helpshift' broadcasts update the chat badge, and only when the stored count is above
        // zero.
        @Override
        public void onReceive(Context context, Intent intent) {

            //Solo mensajes que vienen de Helpshift
            if (intent.getStringExtra("origin").equals("helpshift")){
                int chatMessageCount = settings.getChatMessageCount();

                TextView pendingMessageCount = (TextView) findViewById(R.id.textView3);

                View pendingMessages = findViewById(R.id.pendingMessages);

                if (chatMessageCount > 0) {

                    pendingMessages.setVisibility(View.VISIBLE);
                    pendingMessageCount.setVisibility(View.VISIBLE);

                    pendingMessageCount.setText(String.valueOf(chatMessageCount));
                }
            }
        }
    };

    private BroadcastReceiver alertCitaProgramadaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("origin").equals("helpshift")){
                settings.getChatMessageCount();
                TextView pendingMessageCount = (TextView) findViewById(R.id.textView3);
                findViewById(R.id.pendingMessages);
            }
        }
    };
    //endregion
    private boolean noStartTimer = false;
    /**
     * In mediPunto mode, every touch or key press cancels the idle countdown and restarts it from
     * the full 30 s, unless a screen change has set noStartTimer. The timer therefore runs out
     * only after 30 s without input.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if(mediPunto) {
            if (countDownTimerHome != null) {
                countDownTimerHome.cancel();
            }
            if (!noStartTimer && countDownTimerHome != null)
                countDownTimerHome.start();
        }
    }

    /**
     * Finishes this instance and starts it again with the intent that launched it.
     */
    private void restartActivity()
    {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    //endregion

    //region Citas Programadas
    public void setCitasProgramadas(){
        // Replaces the layout with home_citas_programadas and fetches again; the views are filled
        // when the task ends. Called on each resume in scheduled mode and on bus messages about
        // used or confirmed appointments.
        setContentView(R.layout.home_citas_programadas);
        getScheduledQuotesAsyncTask = new GetScheduledQuotesAsyncTask();
        getScheduledQuotesAsyncTask.execute();
    }

    public ScheduledQuote getScheduledQuoteFromList(ArrayList<ScheduledQuote> listScheduledQuotes){

        // Returns the first appointment whose statusC is 'Confirmada', or else the first in the
        // list. For example, statuses [Esperando confirmación, Confirmada] give the second entry.
        // The list must not be empty, because get(0) throws otherwise; showCitaProgramada checks
        // this before calling.
        for(int i = 0; i < listScheduledQuotes.size(); i++) {

            if(listScheduledQuotes.get(i).statusC.equals("Confirmada")) {
                return listScheduledQuotes.get(i);
            }
        }

        return listScheduledQuotes.get(0);
    }

    public void showCitaProgramada(ArrayList<ScheduledQuote> listScheduledQuotes){
        //Appbar
        toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
        // Fills the scheduled layout from the fetched list. The toolbar is bound again because
        // setCitasProgramadas replaced the views. Statuses other than the two handled below set
        // only the patient label.
        if (toolbar != null)
            setSupportActionBar(toolbar);
        img = (ImageView) toolbar.findViewById(R.id.img_central);
        showActionBar();

        if(!listScheduledQuotes.isEmpty()){
            ScheduledQuote scheduledQuoteToShow = getScheduledQuoteFromList(listScheduledQuotes);
            TextView labelPaciente = (TextView) findViewById(R.id.labelVideo1);
            String fechaYHoraC = scheduledQuoteToShow.fechaYHoraC;
            String statusCita = scheduledQuoteToShow.statusC;
            String labelpaciente = getResources().getString(R.string.texto_evisit_paciente);
            String nombre = scheduledQuoteToShow.patientName;
            labelPaciente.setText(String.format(getResources().getString(R.string.texto_evisit_paciente) + "%s",  new StringBuilder().append(" ").append(nombre).toString()));
            // Unconfirmed appointment: the video button is greyed out and disabled, the booking
            // button is recoloured, the waiting text is shown and the cost label is hidden.
            if(statusCita.equals("Esperando confirmación")) {
                //Boton EVisit Off
                ButtonFloat botonVideo = (ButtonFloat) findViewById(R.id.botonVideoConference);
                botonVideo.setIconDrawable(getResources().getDrawable(R.drawable.evisitoff));
                botonVideo.setBackgroundColor(getResources().getColor(R.color.GreyEvisit));
                botonVideo.setEnabled(false);

                ButtonFloat botonAgendar = (ButtonFloat) findViewById(R.id.botonChat);
                botonAgendar.setBackgroundColor(getResources().getColor(R.color.home_citas_programadas_labelChat_textcolor));

                TextView labelNoCita1 = (TextView) findViewById(R.id.texto_vc_horario);
                labelNoCita1.setText(getString(R.string.texto_sin_confimacion));

                TextView labelNoCita2 = (TextView) findViewById(R.id.texto_vc_costo);
                  labelNoCita2.setVisibility(View.GONE);

                TextView labelScheduleCita = (TextView) findViewById(R.id.appointment);
                labelScheduleCita.setText(Html.fromHtml(getString(R.string.texto_appointment2)));

                TextView appointment1 = (TextView) findViewById(R.id.appointment1);
                appointment1.setText(Html.fromHtml(getString(R.string.texto_appointment1)));
            }
            else if (statusCita.equals("Confirmada")) {
                // Confirmed appointment: shows the weekday, date and local time, enables the video
                // button within two hours of the start, and may set alarms.
                ButtonFloat botonVideo = (ButtonFloat) findViewById(R.id.botonVideoConference);
                TextView labelCita1 = (TextView) findViewById(R.id.texto_vc_horario);

                ButtonFloat botonAgendar = (ButtonFloat) findViewById(R.id.botonChat);
                botonAgendar.setBackgroundColor(getResources().getColor(R.color.home_citas_programadas_labelChat_textcolor));

                // fechaYHoraC is split at 'T' into date and time parts. 'T' and '+' are then
                // replaced by spaces, so the parser reads date, time with milliseconds, and the
                // trailing digits.
                String[] date = scheduledQuoteToShow.fechaYHoraC.split("T");
                scheduledQuoteToShow.fechaYHoraC = scheduledQuoteToShow.fechaYHoraC.replace('T', ' ');
                scheduledQuoteToShow.fechaYHoraC = scheduledQuoteToShow.fechaYHoraC.replace('+', ' ');

                //aplica el idioma de la app al locale usado para el formato de la cita
                Resources res = getApplicationContext().getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                android.content.res.Configuration conf = res.getConfiguration();
                // The saved app language sets the locale used for parsing and for the month and
                // weekday names.
                if(settings != null && conf != null)
                    conf.locale = new Locale(settings.getAppLanguage());
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS SSSS", conf.locale);
                // The server time is read as GMT; destFormat below prints it in the device's time
                // zone as 'hh:mm a'.
                sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date parsed = null;

                try {
                    parsed = sourceFormat.parse(scheduledQuoteToShow.fechaYHoraC);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                TimeZone tz = Calendar.getInstance().getTimeZone();
                SimpleDateFormat destFormat = new SimpleDateFormat("hh:mm a");
                destFormat.setTimeZone(tz);
                String result = destFormat.format(parsed);
                //se crean y configuran las alarmas segun el tiempo que falta para la cita

                Calendar cal2 = Calendar.getInstance();         //usado para obtener la hora actual y poder comparar cuando debe sonar la alarma
                // Time left in ms is resta = appointment minus now. 7200000 ms is 2 hours and
                // 900000 ms is 15 minutes, so notificacionHoras and notificacionMinutos are the
                // delays to 2 hours and 15 minutes before the start. For example, 3 hours ahead
                // gives resta 10800000: the 2-hour alarm comes after 3600000 ms and the 15-minute
                // one after 9900000 ms.
                Long fechadecita = parsed.getTime();
                Long hoy = cal2.getTimeInMillis();
                Long resta = fechadecita-hoy;
                Long notificacionHoras = resta-7200000;
                Long notificacionMinutos = resta-900000 ;

                // The remaining time is stored under tiempoRestanteCita, and sharedPref now refers
                // to preferencesCitasProgramadas.
                sharedPref = getSharedPreferences(PREFERENCES_CITAPROGRAMADA, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("tiempoRestanteCita",resta);
                editor.commit();

                // The video button is active from 2 hours before the appointment onward, including
                // after it has started (resta negative). Its click handler here does nothing.
                if(resta<=7200000){

                    botonVideo.setIconDrawable(getResources().getDrawable(R.drawable.evisit));
                    botonVideo.setBackgroundColor(getResources().getColor(R.color.home_layout_activity_labelVideoC_textcolor));
                    botonVideo.setEnabled(true);
                    botonVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                } else {
                    //Boton EVisit Off
                    botonVideo.setIconDrawable(getResources().getDrawable(R.drawable.evisitoff));
                    botonVideo.setBackgroundColor(getResources().getColor(R.color.GreyEvisit));
                    botonVideo.setEnabled(false);
                }

                // Alarms are set only for the appointment whose id matches "idSFcita" in this
                // preferences file, which keeps the 15-character form of the pushed id.
                String idCitaPush = sharedPref.getString("idSFcita","");
                // The appointment's patient becomes idDependent, so a following irVideo queues
                // that patient.
                idDependent = scheduledQuoteToShow.patientID;
                if(idCitaPush.equals(scheduledQuoteToShow.Id.substring(0, 15))){
                    // The 2-hour alarm is set only if more than 2 hours remain. Once the start has
                    // passed, the 15-minute alarm is skipped, and ActivarAlarma stays false for
                    // this instance. With 0 to 15 minutes left, the delay is negative, so the
                    // alarm time is already past and AlarmManager fires it right away.
                    if (resta>7200000) {
                        setAlarm2Horas(notificacionHoras, new StringBuilder()
                                .append(getResources().getString(R.string.alarma_2horas_citaprogramada)).append(" ").append(result).toString());
                    }
                    if (resta<0){
                        ActivarAlarma = false;
                    }
                    if (ActivarAlarma){
                        setAlarm15Mins(notificacionMinutos,getResources().getString(R.string.alarma_15minutos_citaprogramada));
                    }
                }
                // Date parts are taken from the year-month-day prefix. The label reads 'weekday,
                // month day year' using the app locale.
                String[] fecha= date[0].split("-");  // solo guardo YYYY-MM-DD
                String[] horacita= date[1].split("\\."); // limpio.000
                int dia = Integer.parseInt(fecha[2]);
                int mes = Integer.parseInt(fecha[1]);
                int anio = Integer.parseInt(fecha[0]);

                Calendar cal = new GregorianCalendar(anio, mes - 1, dia);   // Por convención el mes se toma en base 0
                Date date2 = new Date();
                SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd");
                try {
                    date2 = formatter.parse(date[0]);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                SimpleDateFormat sdf1 = new SimpleDateFormat("MMM", conf.locale);
                String month = sdf1.format(date2); // Ene, Feb, Mar,...
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE", conf.locale);
                String dayOfTheWeek = sdf.format(date2); // Lun, Mar, Mie,..

                labelCita1.setText(new StringBuilder().append(dayOfTheWeek).append(", ").append(month).append(" ").append(dia).append(" ").append(anio).toString());

                // The cost label is reused to show the local appointment time.
                TextView labelCita2 = (TextView) findViewById(R.id.texto_vc_costo);
                labelCita2.setVisibility(View.VISIBLE);
                labelCita2.setText(result);

                TextView labelCita3 = (TextView)findViewById(R.id.texto_vc_horario);

                TextView labelScheduleCita2 = (TextView) findViewById(R.id.appointment);
                labelScheduleCita2.setText(Html.fromHtml(getString(R.string.texto_appointment2)));

                TextView appointment1 = (TextView) findViewById(R.id.appointment1);
                appointment1.setText(getString(R.string.texto_appointment1));
            }

        }else if(listScheduledQuotes.isEmpty() && LoginInfoApp.getLoginInfo().CitasProgramadas){
            // No appointments in scheduled mode: the 'no appointment' and 'schedule one' texts are
            // shown, the video button is greyed and disabled, the booking button is recoloured,
            // and the cost and appointment labels are hidden.
            TextView labelNoCita1 = (TextView) findViewById(R.id.labelVideo1);
            TextView labelNoCita2 = (TextView) findViewById(R.id.texto_vc_horario);
            TextView labelNoCita3 = (TextView) findViewById(R.id.texto_vc_costo);
            TextView appointment1 = (TextView) findViewById(R.id.appointment1);
            //Boton EVisit
            ButtonFloat botonVideo = (ButtonFloat) findViewById(R.id.botonVideoConference);
            botonVideo.setIconDrawable(getResources().getDrawable(R.drawable.evisitoff));
            botonVideo.setBackgroundColor(getResources().getColor(R.color.GreyEvisit));
            botonVideo.setEnabled(false);
            //boton AgendarCita
            ButtonFloat botonAgendar = (ButtonFloat) findViewById(R.id.botonChat);
            botonAgendar.setBackgroundColor(getResources().getColor(R.color.home_citas_programadas_labelChat_textcolor));

            labelNoCita1.setText(getString(R.string.texto_no_appointment));
            labelNoCita2.setText(Html.fromHtml(getString(R.string.texto_schedule_appointment)));
            labelNoCita3.setVisibility(View.GONE);
            appointment1.setText(getString(R.string.texto_appointment1));

            TextView appointment = (TextView) findViewById(R.id.appointment);
            appointment.setVisibility(View.GONE);
        }
        // Buttons and greeting for the scheduled layout are wired after its content is set.
        InitControlsCitaProgramada();
    }

    public void setAlarm2Horas(Long time, String msg)
    {
        // Schedules a local notification through AlertReceiver at now plus time, using RTC_WAKEUP
        // to wake the device. Request code 1 keeps this PendingIntent apart from the 15-minute one
        // (code 2), since intents differing only in extras count as equal. FLAG_ONE_SHOT allows it
        // to be sent once.
        Long alertTime = new GregorianCalendar().getTimeInMillis() + time;
        Intent alertIntent = new Intent(this, AlertReceiver.class);
        alertIntent.putExtra(EXTRA_NOTIFICATION_MESSAGE, msg);
        alertIntent.putExtra(EXTRA_LOCAL_NOTIFICATION, true);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, PendingIntent.getBroadcast(this,1, alertIntent, PendingIntent.FLAG_ONE_SHOT));
    }
    public void setAlarm15Mins(Long time2, String msg2)
    {
        // Same as setAlarm2Horas, but under request code 2 with the 15-minute message.
        Long alertTime2 = new GregorianCalendar().getTimeInMillis() + time2;
        Intent alertIntent15Mins = new Intent(this, AlertReceiver.class);
        alertIntent15Mins.putExtra(EXTRA_NOTIFICATION_MESSAGE, msg2);
        alertIntent15Mins.putExtra(EXTRA_LOCAL_NOTIFICATION, true);
        AlarmManager alarmManager2 = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager2.set(AlarmManager.RTC_WAKEUP, alertTime2, PendingIntent.getBroadcast(this,2, alertIntent15Mins, PendingIntent.FLAG_ONE_SHOT));
    }

    //endregion

    public class saveNotifications extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Copies each notification id in the login's Notificaciones string into the local
            // store. Each is fetched and stored under its first 15 characters, marked unread and
            // stamped with the current time as MM/dd/yyyy HH:mm:ss. A textoLargo other than the
            // text 'null' marks it as compound.
            HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());

            String listaNotificaciones = LoginInfoApp.getLoginInfo().Notificaciones;
            if(listaNotificaciones!=null) {
                // The comma split keeps surrounding spaces, which are trimmed later; for example,
                // 'a1, b2' gives 'a1' and ' b2', and the second becomes 'b2'.
                String[] notificacionesLogin = listaNotificaciones.split(",");
                idPaciente = LoginInfoApp.getLoginInfo().idPaciente;
                Log.d(TAG, "ID PACIENTE: " + idPaciente);
                if (notificacionesLogin.length > 0) {


                    for (String element : notificacionesLogin) {

                        if (!element.isEmpty()) {
                            element = element.trim();
                            Notification notification = new Notification();
                            notification = SalesForceService.Query.getNotification(element).getData();
                            ConfigurateNotificacion configNotificacionToSave = new ConfigurateNotificacion();


                            DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            Date fechaActual = Calendar.getInstance().getTime();
                            String fecha = df.format(fechaActual);

                            String idNotificacion15 = notification.idNotification.substring(0, 15);
                            configNotificacionToSave.setIdNotification(idNotificacion15);
                            configNotificacionToSave.setIdPaciente(LoginInfoApp.getLoginInfo().idPaciente);
                            configNotificacionToSave.setTituloNotificacion(notification.tituloNotificacion);
                            configNotificacionToSave.setNotificacionDetalle(notification.notificacionDetalle);
                            configNotificacionToSave.setUrlImagen(notification.urlImagen);
                            configNotificacionToSave.setCallToAction(notification.callToAction);
                            configNotificacionToSave.setLabelCallToAction(notification.labelCallToAction);
                            configNotificacionToSave.setUrlCallToAction(notification.urlCallToAction);
                            configNotificacionToSave.setNotificacionLeida("false");
                            configNotificacionToSave.setTextoLargo(notification.textoLargo);

                            if (!notification.textoLargo.equals("null")) {
                                configNotificacionToSave.setMensajeCompuesto("true");

                            } else {
                                configNotificacionToSave.setMensajeCompuesto("false");
                            }
                            configNotificacionToSave.setNotificacionFecha(fecha);


                            // Both inserts happen only when the record is absent, so the sync that
                            // runs on every resume does not duplicate records. Only newly stored
                            // compound notifications are posted on the bus.
                            if (!configSessionDB.existNotificacion(idPaciente, idNotificacion15))
                                configSessionDB.insertNotificacion(idPaciente, idNotificacion15);

                            //Verifica si existe notificación push en la tabla
                            if (!configSessionDB.existNotificacionPush(idPaciente, idNotificacion15)) {
                                //Inserta en base de datos
                                configSessionDB.insertNotificacionPush(configNotificacionToSave);
                                Log.d(TAG, "Notification " + configNotificacionToSave.getIdNotification() + " saved");

                                if (configNotificacionToSave.getMensajeCompuesto().equals("true"))
                                    BusStation.getBus().post(configNotificacionToSave);


                            }
                        }
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread and refreshes the menu once the store is up to date.
            refreshMenu();
        }
    }

}
