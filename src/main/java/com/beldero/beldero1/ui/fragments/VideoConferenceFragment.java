/*
 * Runs the patient's side of a queued video consultation. newInstance packs the queue entry and
 * the patient into arguments, onCreate unpacks them, and onCreateView builds the controls and
 * calls sessionConnect, either at once or after the tracking dialog is accepted. OpenTok callbacks
 * then drive the call: onConnected publishes the camera, onStreamReceived subscribes to the
 * doctor's stream, and the connect, dataDoctor, chat and disconnect signals update the labels, the
 * chat and the exit path. The three listeners share retry counters and the reconnecting,
 * errorConnection and estaColgadaPorPaciente flags. Timed AsyncTasks show the waiting panels and
 * video, and RemoveFromQueueAsyncTask ends the call and leaves the queue.
 */
package com.beldero.beldero1.ui.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.InquiryActivity;
import com.beldero.beldero1.ui.PlantillaActivity;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.galviren.controls.ChatRowsAdapter;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.DialogInformationCustom;
import com.galviren.controls.HTML5WebView;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.ChatMessage;
import com.galviren.library.domain.EncuestaApp;
import com.galviren.library.domain.EncuestaData;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResultData;
import com.galviren.library.domain.VCData;
import com.galviren.library.log.LogContainer;
import com.galviren.library.log.LogManager;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.library.threadFactory.SingleThreadFactory;
import com.galviren.library.utilities.KeyTranslate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a PlantillaActivity, because several methods cast getActivity() to it to hide
 * or show the action bar, set its vcChat and layoutVideoWait flags and swap in MainFragment.
 * Create it through newInstance; without arguments the patient, session id and token stay null.
 */
public class VideoConferenceFragment extends Fragment {

        private LinearLayout tomaDeFotos;
        private ImageButton abrirCamara;
        private ImageButton abrirGaleria;
        /**
         * Bundle keys written by newInstance and read back in onCreate. IDFILAPACIENTE also keys
         * the queue row id handed to the hang-up dialog and to the InquiryActivity intent.
         */
        private static final String SESSIONID = "sessionId";
        private static final String TOKENID = "tokenId";
        private static final String IDFILAPACIENTE = "IdFilaPaciente";
        private static final String MESSAGE_TIME_KEY = "messageTimeKey";
        private static final String MINUTES_WAIT = "minutesWait";
        private static final String PACIENTE = "paciente";
        private static final String OPEN_TRACKING = "openTracking";

        /**
         * True from construction until onDetach. While it is false the three onError handlers and
         * errorLlamada do nothing, and pushLogAsyncTask stops scheduling itself again.
         */
        private boolean attachedToActivity;

        private PatientService localPaciente;
        private String localSessionId;
        private String localTokenId;
        private String localIdFilaPaciente;
        private String localMessageTimeKey;
        private String localMinutesWait;
        private boolean localOpenTracking;
        /**
         * Static, so it outlives this instance. Set when the patient opens the chat and cleared by
         * closeChatVC; onResume reopens the chat panel while it is true and hides an open panel
         * otherwise.
         */
        public static boolean reAbrirChatVc = false;
        /**
         * Starts true and turns false once a dataDoctor signal arrives, after which
         * timerVideoWaitAsyncTask no longer shows the waiting video.
         */
        private boolean mostrarVideoEsperaVerificar;

        /**
         * The Session is built once in sessionConnect and reused for every reconnect. The
         * publisher is built on the first onConnected, and the subscriber exists only while a
         * doctor stream is subscribed; unsubscribeFromStream sets it back to null.
         */
        private Session localSession;
        private Publisher localPublisher;
        private Subscriber localSubscriber;

        /**
         * Assigned by RemoveFromQueueAsyncTask when the patient leaves the queue and dismissed by
         * onPause. TrackingQueueAsyncTask keeps its own field of the same name, so it never
         * touches this one.
         */
        ProgressDialog progressDialog;

    //Informacion del doctor conectado
        private VideoConferenceFragment.DoctorConectado doctorConectado;

        /**
         * Created with the fragment on the main thread, so runnables posted through it touch views
         * on that thread.
         */
        protected Handler localHandler = new Handler();

    /**
     * Set when the hang-up dialog opens; besides the rules below, onPause checks it to decide
     * whether to disconnect.
     */
    private boolean estaColgadaPorPaciente;
    /**
     * Turns true on the first disconnect signal, so the doctor's hang-up starts
     * RemoveFromQueueAsyncTask at most once and onPause then closes the session.
     */
    private boolean estaDesconectado;
    /**
     * Set when RemoveFromQueueAsyncTask starts, so onDestroy does not leave the queue a second
     * time.
     */
    private boolean yaFueSacadoDeLaCita;
    /**
     * Only its facing field is used, as a hand-kept record of the active camera. A fresh
     * CameraInfo has facing 0, which equals CAMERA_FACING_BACK, so the first swap is logged as
     * leaving the rear camera and the record then flips on each swapCamera that does not throw.
     */
    private Camera.CameraInfo localCurrentDeviceInfoPreLollipop = null;

    // Informacion Video Conferencia
    private int errorCountSubscriber = 1;
    /**
     * Each source's retry counter starts at 1 and grows by one per reconnect that source starts.
     * onStreamReceived resets all three to 1 once the doctor's stream arrives again.
     */
    private int errorCountSession = 1;
    private int errorCountPublisher = 1;
    /**
     * Raised by every retry branch and cleared only by onStreamReceived; ConectionTimeOutAsyncTask
     * ends the call if it is still raised after 60 s.
     */
    private boolean errorConnection = false;
    /**
     * While set, all three onError handlers skip both retry and failure handling; onStreamReceived
     * and sessionConnect clear it.
     */
    private boolean reconnecting = false;

    private ListView listViewChat;
    private ChatRowsAdapter chatAdapter;
    /**
     * Sent and received chat messages in arrival order; chatAdapter receives the same entries for
     * display.
     */
    private ArrayList<ChatMessage> chatMessages;
    private TextView textViewMensajeChat;

    /**
     * Receives streams from onStreamReceived and from the publisher's onStreamCreated, so it can
     * hold the patient's own stream too. unsubscribeFromStream sets it to null, after which both
     * callbacks skip adding.
     */
    private ArrayList<Stream> localArrayStreams;

    private FrameLayout mLayout;
    private FrameLayout mBrowserFrameLayout;

    /**
     * Reconnection dialog, created in onCreateView and shown by the retry branches of the three
     * onError handlers.
     */
    public ProgressDialog progress;

    private RelativeLayout layoutVideoWait;
    private RelativeLayout layoutVideoPatch;
    private RelativeLayout layoutChat;

    private HTML5WebView mWebView;
    /**
     * Static flag read by RemoveFromQueueAsyncTask to pick the exit screen. Set when the hang-up
     * dialog opens with a doctor connected or when the doctor disconnects after a connect signal,
     * and cleared when the patient leaves before any doctor connects.
     */
    public static boolean goInquiry = false;
    /**
     * Replaced by a new WebView on each startWaitVideo call, and set to null by onPause when it
     * tears a visible waiting video down.
     */
    private WebView videoWebView;
    private FrameLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private LinearLayout mostrarVideoEspera;
    private View mCustomView;
    private View fragmentView;
    private MyWebChromeClient mWebChromeClient;
    private DataDoctor dataDoctor;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Marks the fragment attached and allows the waiting video; onDetach and the dataDoctor signal
     * clear those two flags later.
     */
    public VideoConferenceFragment() {
        attachedToActivity = true;
        mostrarVideoEsperaVerificar = true;
        chatMessages = new ArrayList<>();
    }

    /**
     * Turns video publishing off, destroys the publisher's capturer when there is one, then opens
     * the default camera and releases it right away. Requires localPublisher, which exists only
     * after the first onConnected.
     */
    public void detenerCamaraVc() {
        localPublisher.setPublishVideo(false);
        BaseVideoCapturer bvc = localPublisher.getCapturer();
        if(bvc != null)
        {
            bvc.destroy();
        }
        Camera camera = Camera.open();
        camera.release();
    }

    /**
     * Restarts capture only when a capturer exists and is not already capturing, so a second call
     * in a row changes nothing; publishing is switched back on only in that case.
     */
    public void iniciarCamaraVc() {
        BaseVideoCapturer bvc = localPublisher.getCapturer();

        if( bvc != null && !bvc.isCaptureStarted() ) {
            bvc.init();
            bvc.startCapture();
            localPublisher.setPublishVideo(true);
        }
    }
    /**
     * Acts only while the video-wait message panel is visible: it hides that panel and shows the
     * plain waiting panel in its place. Otherwise both panels stay as they are.
     */
    public void mostrarMensajeMientrasEsperas() {
        LinearLayout layoutMientrasEspera = (LinearLayout) fragmentView.findViewById(R.id.layoutMientrasEspera);
        LinearLayout layoutMensajeVideoEspera = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajesVideoEspera);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        if (layoutMensajeVideoEspera.getVisibility() == View.VISIBLE) {
            layoutMensajeVideoEspera.animate().alpha(0);
            layoutMensajeVideoEspera.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParamsDoctor2 = new RelativeLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.heightPixels);
            layoutMientrasEspera.animate().alpha(100);
            layoutMientrasEspera.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Avoids repeating the maker when the model string already starts with it; the prefix test is
     * case-sensitive. Example: maker "xyz" with model "xyz A1" gives "Xyz A1", and maker "xyz"
     * with model "B2" gives "Xyz B2".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest untouched. Null or empty input
     * yields an empty string; "xyz" becomes "Xyz", and "Xyz" is returned as it is.
     */
    private String capitalize(String s)
    {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * Builds one diagnostic line from the current calendar fields, the connection type, the app's
     * versionName, getDeviceName and the given message.
     */
    private String crearTrazaLog(String errorMessage)
    {
        Calendar c = Calendar.getInstance();
        int anio = c.get(Calendar.YEAR);
        int mes = c.get(Calendar.MONTH);
        int dia = c.get(Calendar.DAY_OF_MONTH);
        int hora = c.get(Calendar.HOUR_OF_DAY);
        int minuto = c.get(Calendar.MINUTE);
        int segundo = c.get(Calendar.SECOND);

        String appVersion = "";
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion = info.versionName;
        String dispositivo = getDeviceName();

        ConnectivityManager connectionManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean is3g = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        boolean isWifi =  connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

        String tipoConexion = null;

        // Mobile data is checked first, so a device with both mobile and Wi-Fi up reports "3G".
        // With neither, tipoConexion stays null and the text shows "null".
        if(is3g)
        {
            tipoConexion = "3G";
        }
        else if(isWifi)
        {
            tipoConexion = "WIFI";
        }

        return String.format("Fecha: %d/%d/%d Hora: %d:%d Conexion: %s Version: %s Dispositivo: %s Mensaje: %s", anio,mes,dia,hora,minuto,tipoConexion,appVersion,dispositivo,errorMessage);
    }

    /**
     * The patient goes through Gson to a JSON string, so the Bundle holds only strings and one
     * boolean; onCreate turns it back into a PatientService. TiempoEspera is stored under
     * MESSAGE_TIME_KEY and is later used as a translation key, with Minutos as its only parameter.
     */
    public static VideoConferenceFragment newInstance(PatientService paciente, VCData pacienteFila) {

        VideoConferenceFragment fragment = new VideoConferenceFragment();

        Bundle args = new Bundle();
        args.putString(PACIENTE, new Gson().toJson(paciente));
        args.putString(SESSIONID, pacienteFila.SessionId);
        args.putString(TOKENID, pacienteFila.Token);
        args.putString(IDFILAPACIENTE, pacienteFila.idFilaPacientes);
        args.putString(MINUTES_WAIT, pacienteFila.Minutos);
        args.putString(MESSAGE_TIME_KEY, pacienteFila.TiempoEspera);
        args.putBoolean(OPEN_TRACKING, pacienteFila.AbrirSeguimiento);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On the pool: on the serial executor its 60 s sleep would hold back every other task.
        new pushLogAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Retaining the instance keeps the session, publisher, counters and flags when the
        // activity is recreated. onCreate is not called again in that case, so the log loop
        // started above is not started twice.
        setRetainInstance(true);

        // Without arguments every local queue field keeps its default, null or false.
        if (getArguments() != null) {
            localPaciente = new Gson().fromJson(getArguments().getString(PACIENTE),PatientService.class);
            localSessionId = getArguments().getString(SESSIONID);
            localTokenId = getArguments().getString(TOKENID);
            localIdFilaPaciente = getArguments().getString(IDFILAPACIENTE);
            localMinutesWait = getArguments().getString(MINUTES_WAIT);
            localMessageTimeKey = getArguments().getString(MESSAGE_TIME_KEY);
            localOpenTracking = getArguments().getBoolean(OPEN_TRACKING);
        }

        // Hand-kept facing record for the camera in use; see isFrontCamera.
        localCurrentDeviceInfoPreLollipop = new Camera.CameraInfo();
        // The host must be a PlantillaActivity, or this cast throws.
        PlantillaActivity plantillaView = ((PlantillaActivity)getActivity());
        plantillaView.hideActionBar();
        LogManager.Logger.sendLogScreen("VideoConferencia");

        // Traces collect in the shared LogContainer until pushLogAsyncTask sends them in one
        // batch.
        LogContainer.getLogContainer().add(crearTraza("Entro a la pantalla de video conferencia"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both flags start false on every view build, so a hang-up state does not carry into a
        // rebuilt view.
        fragmentView = inflater.inflate(R.layout.fragment_video_conference, container, false);
        estaColgadaPorPaciente = false;
        estaDesconectado = false;

        layoutVideoWait = (RelativeLayout) fragmentView.findViewById(R.id.layoutVideoWait);
        layoutVideoPatch = (RelativeLayout) fragmentView.findViewById(R.id.layoutVideoPatch);

        // Giving this layer a click listener makes it clickable, so taps on it are consumed here
        // and do not reach the controls underneath while the waiting video shows.
        layoutVideoPatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Must run after layoutVideoWait is found, since it rewrites that view's layout params.
        setDimensionsVideoWaitLayout();

        progress = new ProgressDialog(getActivity());

        RelativeLayout layoutPrincipal = (RelativeLayout) fragmentView.findViewById(R.id.layoutPrincipal);
        RelativeLayout layoutPaciente = (RelativeLayout) fragmentView.findViewById(R.id.layoutPaciente);
        RelativeLayout layoutDoctor = (RelativeLayout) fragmentView.findViewById(R.id.layoutDoctor);
        final LinearLayout layoutMensajeDoctor = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajes);
        final LinearLayout layoutMientrasEspera = (LinearLayout) fragmentView.findViewById(R.id.layoutMientrasEspera);
        final LinearLayout layoutMensajeVideoEspera = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajesVideoEspera);
        final LinearLayout layoutBackgroundMensajes = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajes);
        final TextView labelTiempoEspera = (TextView) fragmentView.findViewById(R.id.labelTiempoEspera);
        tomaDeFotos = (LinearLayout) fragmentView.findViewById(R.id.tomaDeFotos);
        abrirCamara = (ImageButton) fragmentView.findViewById(R.id.abrirCamara);
        abrirGaleria = (ImageButton) fragmentView.findViewById(R.id.abrirGaleria);

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // Patient and doctor layouts both start at full screen at the top. The doctor layout stays
        // hidden until a subscriber view is attached, which then shrinks the patient view to a
        // corner.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutPaciente.setLayoutParams(layoutParams);
        layoutPaciente.setTop(0);
        layoutDoctor.setLayoutParams(layoutParams);
        layoutDoctor.setTop(0);
        layoutDoctor.setVisibility(View.GONE);
        // Example: on a 1920-pixel-high screen the message panel moves to y = 1920 / 2 - 60 = 900.
        layoutMensajeDoctor.animate().y(height/2 - 60);
        // Both waiting panels stay fully transparent until timerAsyncTask or the tracking dialog
        // fades one of them in.
        layoutMientrasEspera.setAlpha(0);
        layoutMensajeVideoEspera.setAlpha(0);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            // From API 16 on, size changes of children inside layoutPrincipal are animated as
            // well.
            LayoutTransition layoutTransition = layoutPrincipal.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        }

        // Replay button: it plays the waiting video again, but only when the login data carries a
        // non-empty waiting-video URL.
        mostrarVideoEspera = (LinearLayout) fragmentView.findViewById(R.id.botonVideoWait);
        mostrarVideoEspera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // VERIFICO SI EXISTE UN VIDEO EN ESPERA
                if(!LoginInfoApp.getLoginInfo().videoEspera.isEmpty())
                {
                    LogContainer.getLogContainer().add(crearTraza("Se repite el video de espera"));

                    setVisibilityLayoutVideoWait(View.VISIBLE,true);
                    startWaitVideo();
                }
            }
        });

        final FloatingActionButton cambiarCamara = (FloatingActionButton) fragmentView.findViewById(R.id.botonCambiarCamara);
        cambiarCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The label is chosen from the facing recorded before the swap, so it names the
                // camera being left.
                LogManager.Logger.sendLogEvent("VideoConferencia", "Botones", (localCurrentDeviceInfoPreLollipop.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ?  "Voltear Cámara Trasera" : "Voltear Cámara Delantera");
                LogContainer.getLogContainer().add(crearTraza(localCurrentDeviceInfoPreLollipop.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? "Voltear Cámara Trasera" : "Voltear Cámara Delantera"));
                try {
                    localPublisher.swapCamera();
                    // The record flips only after swapCamera returns. If it throws, the record and
                    // the icon stay as they were and the CamaraUsada message is shown instead.
                    localCurrentDeviceInfoPreLollipop.facing = (localCurrentDeviceInfoPreLollipop.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
                    cambiarCamara.setIconDrawable(isFrontCamera() ? getResources().getDrawable(R.drawable.front_camera) : getResources().getDrawable(R.drawable.back_camera));
                }
                catch(Exception e){
                    final DialogInformation msjInfo = new DialogInformation().newInstance();
                    msjInfo.setTitulo(getString(R.string.labelaviso));
                    msjInfo.setContent(getString(R.string.CamaraUsada));

                    msjInfo.show(getFragmentManager(), "info");
                }
            }
        });

        final FloatingActionButton botonChatVC = (FloatingActionButton)fragmentView.findViewById(R.id.botonChat);

        // With one camera or none the swap button is disabled; both branches do the same on every
        // API level.
        if (Camera.getNumberOfCameras() <= 1) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                cambiarCamara.setEnabled(false);
            else {
                cambiarCamara.setEnabled(false);
            }
        }

        final FloatingActionButton silenciarAudio = (FloatingActionButton) fragmentView.findViewById(R.id.botonMute);
        silenciarAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // The logged text reads the state before the toggle: "Silenciar Audio" is
                    // logged when audio was on and is being turned off.
                    LogManager.Logger.sendLogEvent("VideoConferencia", "Botones", localPublisher.getPublishAudio() ? "Silenciar Audio" : "Activar Audio");
                    LogContainer.getLogContainer().add(crearTraza(localPublisher.getPublishAudio() ? "Silenciar Audio" : "Activar Audio"));
                    localPublisher.setPublishAudio(!localPublisher.getPublishAudio());
                    // The colors follow the new state: light blue while audio is published, grey
                    // while it is muted.
                    silenciarAudio.setColorNormal(localPublisher.getPublishAudio() ? getResources().getColor(R.color.LightBlue600) : getResources().getColor(R.color.Grey500));
                    silenciarAudio.setColorPressed(localPublisher.getPublishAudio() ? getResources().getColor(R.color.Grey500) : getResources().getColor(R.color.Grey50));
                }
                catch(Exception ex)
                {
                    LogManager.Logger.logError("cilenciarAudio", ex);
                }
            }
        });

        final FloatingActionButton apagarCamara = (FloatingActionButton) fragmentView.findViewById(R.id.botonNoVideo);
        apagarCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // Same toggle pattern as the mute button, applied to video: the logged text
                    // reflects the state before the flip, the colors the state after it.
                    LogManager.Logger.sendLogEvent("VideoConferencia", "Botones", localPublisher.getPublishVideo() ? "Apagar Cámara" : "Activar Cámara");
                    LogContainer.getLogContainer().add(crearTraza(localPublisher.getPublishVideo() ? "Apagar Cámara" : "Activar Cámara"));
                    localPublisher.setPublishVideo(!localPublisher.getPublishVideo());
                    apagarCamara.setColorNormal(localPublisher.getPublishVideo() ? getResources().getColor(R.color.LightBlue600) : getResources().getColor(R.color.Grey500));
                    apagarCamara.setColorPressed(localPublisher.getPublishVideo() ? getResources().getColor(R.color.Grey500) : getResources().getColor(R.color.Grey50));
                }
                catch(Exception ex)
                {
                    LogManager.Logger.logError("apagarCamara", ex);
                }
            }
        });

        ImageButton botonCerrarChatVC = (ImageButton)fragmentView.findViewById(R.id.botonCerrarChat);
        layoutChat  = (RelativeLayout) fragmentView.findViewById(R.id.layoutChat);

        ImageButton botonEnviarMensaje = (ImageButton) fragmentView.findViewById(R.id.botonEnviarMensaje);

        textViewMensajeChat = (TextView) fragmentView.findViewById(R.id.textMensajeChat);

        listViewChat = (ListView) fragmentView.findViewById(R.id.listaChat);

        // Adapter over the chat rows. sendMessageChat and receiveMessageChat add each message to
        // it and to chatMessages together.
        chatAdapter = new ChatRowsAdapter(getActivity().getApplicationContext(), R.layout.fragment_video_conference);
        listViewChat.setAdapter(chatAdapter);

        // The same view as found above, looked up again and cast to EditText.
        textViewMensajeChat = (EditText) fragmentView.findViewById(R.id.textMensajeChat);
        textViewMensajeChat.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down sends and clears the field, and returning true consumes the
                // key so no newline is typed. Enter's key-up and every other key fall through.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    sendMessageChat();
                    textViewMensajeChat.setText("");
                    return true;
                }
                return false;
            }
        });

        // The back-arrow listener is installed on each focus change of the message field, so that
        // arrow reacts only after the field has gained or lost focus at least once.
        textViewMensajeChat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ImageButton backChat = (ImageButton) fragmentView.findViewById(R.id.botonRegresarChat);

                backChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View viewHeader) {
                        setVisibilityLayoutChat(View.INVISIBLE,false);

                        if(viewHeader != null)
                        {
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the soft keyboard through the window token of the tapped
                            // arrow.
                            imm.hideSoftInputFromWindow(viewHeader.getWindowToken(), 0);
                        }

                    }
                });
            }
        });

        // Needs layoutChat, assigned above, since it rewrites that view's layout params.
        setDimensionsChatLayout();

        botonChatVC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                LogContainer.getLogContainer().add(crearTraza("El paciente abre el chat"));

            // The button stays invisible until a connect signal, and a tap opens the chat only
            // once doctorConectado is set.
            if(doctorConectado != null) {
                LogManager.Logger.sendLogEvent("VideoConferencia", "Botones", "Abrir Chat");

                // Remembered so onResume can reopen the chat when the app returns to the
                // foreground.
                reAbrirChatVc = true;
                setVisibilityLayoutChat(View.VISIBLE,true);
                botonChatVC.setColorNormal(getResources().getColor(R.color.LightBlue600));
                botonChatVC.setColorPressed(getResources().getColor(R.color.Grey500));
            }
            }
        });

        // Starts grey and hidden; the connect signal turns it light blue and makes it visible.
        botonChatVC.setColorNormal(getResources().getColor(R.color.Grey500));
        botonChatVC.setVisibility(View.INVISIBLE);

        botonCerrarChatVC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing sets the button back to light blue, also clearing the red color
                // receiveMessageChat uses for a message that opened the chat.
                botonChatVC.setColorNormal(getResources().getColor(R.color.LightBlue600));
                botonChatVC.setColorPressed(getResources().getColor(R.color.Grey500));
                setVisibilityLayoutChat(View.INVISIBLE,false);
            }
        });

        botonEnviarMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogContainer.getLogContainer().add(crearTraza("El paciente escribe en el chat"));
                sendMessageChat();
            }
        });

        // While a finger is down the parent may not intercept, so the list can scroll inside its
        // scrolling parent. Each event is then handed to the list itself and reported as handled.
        listViewChat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });

        // estaColgadaPorPaciente is set when the dialog opens, not on confirmation, and cleared
        // when the patient keeps waiting or goes on with the consultation (option 1). While it is
        // set the error listeners stop reconnecting, "disconnect" signals are ignored and onPause
        // disconnects the session.
        final FloatingActionButton colgarVC = (FloatingActionButton) fragmentView.findViewById(R.id.botonColgar);
        colgarVC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                estaColgadaPorPaciente = true;

                LogManager.Logger.sendLogEvent("VideoConferencia", "Botones", "Colgar Llamada");

                final DialogInformationCustom msjInfo = new DialogInformationCustom().newInstance();
                Bundle args = new Bundle();
                args.putString(IDFILAPACIENTE, localIdFilaPaciente);

                msjInfo.setArguments(args);
                msjInfo.setTitulo(getString(R.string.contactenme_dialogo_titulo));

                String mensaje = "\n" + getString(R.string.colgarllamada);
                // doctorConectado is null until a connect signal. Without a doctor the dialog
                // offers waiting, leaving or being contacted later; with one it has no title and
                // offers only continuing or ending the consultation.
                if (doctorConectado == null)
                {
                    mensaje = getString(R.string.contactenme_dialogo_mensaje);
                    msjInfo.setTextOkButton(getString(R.string.seguir_esperando));
                    msjInfo.setTextCancelButton(getString(R.string.abandonar_cita));
                    msjInfo.setTextWaitButton(getString(R.string.contactenme_tarde_dialog));
                }
                else
                {
                    msjInfo.setWithTitle(false);
                    msjInfo.setTextOkButton(getString(R.string.seguir_consulta));
                    msjInfo.setTextCancelButton(getString(R.string.terminar_consulta));
                    msjInfo.setWithWaitButton(false);
                    // Set as soon as the dialog opens, before any choice, so a later
                    // RemoveFromQueueAsyncTask ends in InquiryActivity.
                    goInquiry = true;
                }

                msjInfo.setContent(mensaje);

                msjInfo.setCancelOkButtons();
                msjInfo.setDialogInformationCustomListener(new DialogInformationCustom.DialogInformationCustomListener() {
                    @Override
                    public void setDialogOnClickListener(int option) {
                        // Option 1 stays in the call. Option 2 leaves the queue only while no
                        // doctor is connected. Option 3 asks for follow-up.
                        switch (option) {
                            case 1: {
                                estaColgadaPorPaciente = false;
                                break;
                            }
                            case 2: {
                                if (doctorConectado == null) {
                                    goInquiry = false;
                                    // execute() uses the serial executor, so this task starts only
                                    // after any timer task queued there has finished its sleep.
                                    new RemoveFromQueueAsyncTask().execute();
                                }
                                break;
                            }
                            case 3: {
                                // Follow-up request; TrackingQueueAsyncTask returns to
                                // MainFragment whatever the result.
                                new TrackingQueueAsyncTask().execute();
                                break;
                            }
                        }
                    }
                });

                msjInfo.show(getFragmentManager(), "info");
            }

        });

        // Tapping the doctor's video toggles the message banner between hidden above the top by
        // its own height and shown at y = 0, with the signal icon moved below it. Example: a
        // 120-pixel banner goes to y = -120 with the icon at y = 8, or to y = 0 with the icon at y
        // = 120. Acts only while subscribed, and returns false so the touch is not consumed.
        layoutDoctor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View view, MotionEvent motionEvent){
                if (localSubscriber != null) {
                    LinearLayout layoutMensajeDoctor = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajes);

                    if (layoutMensajeDoctor.getVisibility() == View.VISIBLE) {
                        layoutMensajeDoctor.animate().y(-layoutMensajeDoctor.getHeight());
                        layoutMensajeDoctor.setVisibility(View.INVISIBLE);
                        ImageView imageViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);
                        imageViewSignal.animate().y(8);
                    } else {
                        layoutMensajeDoctor.animate().y(0);
                        layoutMensajeDoctor.setVisibility(View.VISIBLE);
                        ImageView imageViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);
                        imageViewSignal.animate().y(layoutMensajeDoctor.getHeight());
                    }
                }
                return false;
            }
        });

        // Same banner toggle as for the doctor's layout, triggered by a touch on the patient's own
        // video.
        layoutPaciente.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View view, MotionEvent motionEvent){

                if (localSubscriber != null) {
                    LinearLayout layoutMensajeDoctor = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajes);

                    if (layoutMensajeDoctor.getVisibility() == View.VISIBLE) {
                        layoutMensajeDoctor.animate().y(-layoutMensajeDoctor.getHeight());
                        layoutMensajeDoctor.setVisibility(View.INVISIBLE);
                        ImageView imageViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);
                        imageViewSignal.animate().y(8);
                    } else {
                        layoutMensajeDoctor.animate().y(0);
                        layoutMensajeDoctor.setVisibility(View.VISIBLE);
                        ImageView imageViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);
                        imageViewSignal.animate().y(layoutMensajeDoctor.getHeight());
                    }
                }
                return false;
            }
        });

        // Created here rather than in onCreate, so a rebuilt view starts with an empty list.
        localArrayStreams = new ArrayList<>();

        // With tracking pending, the patient first chooses between joining now and being contacted
        // later; the session connects only on the first choice.
        if (localOpenTracking){

            layoutBackgroundMensajes.animate().alpha(0);
            layoutBackgroundMensajes.setVisibility(View.GONE);

            final DialogInformation msjInfoTracking = new DialogInformation().newInstance();

            msjInfoTracking.setWithTitle(false);
            msjInfoTracking.setContent(getString(R.string.contactenme_dialogo));
            msjInfoTracking.setCancelOkButtons();
            msjInfoTracking.setTextOkButton(getString(R.string.continuar));
            msjInfoTracking.setTextCancelButton(getString(R.string.contactenme_tarde));
            msjInfoTracking.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                @Override
                public void setDialogOnClickListener(boolean type) {

                    if (type) {
                        // Joining now: sessionConnect, then the video-wait panel fades in when a
                        // waiting-video URL exists, or the plain waiting panel otherwise, both
                        // sized to the full display.
                        sessionConnect();

                        RelativeLayout.LayoutParams layoutParamsDoctor = new RelativeLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.heightPixels);

                        // VERIFICO SI EXISTE UN VIDEO EN ESPERA
                            if(!LoginInfoApp.getLoginInfo().videoEspera.isEmpty())
                            {
                                layoutMensajeVideoEspera.setLayoutParams(layoutParamsDoctor);
                                layoutMensajeVideoEspera.animate().alpha(100);

                            }
                            else{
                                layoutMientrasEspera.setLayoutParams(layoutParamsDoctor);
                                layoutMientrasEspera.animate().alpha(100);
                            }

                        // VERIFICO SI EXISTE UN VIDEO EN ESPERA
                        if(!LoginInfoApp.getLoginInfo().videoEspera.isEmpty())
                        {
                            // On this path the waiting video shows after 11 s, without the extra
                            // 11 s step of timerAsyncTask used on the direct path.
                            new timerVideoWaitAsyncTask().execute();
                        }

                    } else {
                        LogContainer.getLogContainer().add(crearTraza("El paciente solicita seguimiento"));
                        new TrackingQueueAsyncTask().execute();
                    }
                }
            });

            msjInfoTracking.show(getFragmentManager(), "info");
        }
        else {

            // Direct path: the wait label is built from the translation key and the minutes, the
            // session connects right away, and with a waiting-video URL timerAsyncTask chains into
            // timerVideoWaitAsyncTask, so the video appears about 22 s later unless a dataDoctor
            // signal came first.
            labelTiempoEspera.setText(KeyTranslate.getMessageWithParameters(localMessageTimeKey, new String[]{localMinutesWait}));
            sessionConnect();

            // VERIFICO SI EXISTE UN VIDEO EN ESPERA
            if(!LoginInfoApp.getLoginInfo().videoEspera.isEmpty())
            {
                new timerAsyncTask().execute();
            }
        }

        return fragmentView;
    }

    /**
     * Requires videoWebView, so it must come after startWaitVideo and before onPause clears it;
     * loading an empty URL stops playback.
     */
    public void closeVideoWait() {
        setVisibilityLayoutVideoWait(View.INVISIBLE,false);
        mostrarVideoEspera.setVisibility(View.VISIBLE);

        videoWebView.loadUrl("");
    }

    /**
     * Shows or hides the waiting video and its touch-blocking patch together and mirrors the state
     * into PlantillaActivity.layoutVideoWait. Does nothing while either view is still unset.
     */
    private void setVisibilityLayoutVideoWait(final int visible, boolean bringToFront) {

        if(layoutVideoWait != null && layoutVideoPatch != null)
        {
            layoutVideoWait.setVisibility(visible);
            layoutVideoPatch.setVisibility(visible);

            if(bringToFront) {
                layoutVideoWait.bringToFront();
                layoutVideoPatch.bringToFront();

            }

            if(visible == View.VISIBLE) {
                ((PlantillaActivity)getActivity()).layoutVideoWait = true;
            }
            else
            {
                ((PlantillaActivity)getActivity()).layoutVideoWait = false;
            }

        }
    }

    /**
     * Builds an HTML page whose iframe points at the login's waiting-video URL with autoplay, loop
     * and no-controls parameters; its script calls play() on the first video element once the page
     * loads. Each call creates a new WebView, adds it to main_content and points videoWebView at
     * it.
     */
    private void startWaitVideo() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        final int height = displaymetrics.heightPixels;
        final int width = displaymetrics.widthPixels;

        String videoPage = "<html style=\"margin:0;padding:0;width:100%;height:100%\">" +
                "<head>" +
                "    <meta charset=\"utf-8\">" +
                "    <meta http-equiv=\"X-UA-Compatible\u201d content=\u201cIE=edge\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<script type=\"text/javascript\">" +
                "function callback () { " +
                "document.querySelector('video').play(); " +
                "}" +
                "window.addEventListener(\"load\", callback, false);   " +
                "</script>" +

                "</head>" +
                "    <body style=\"margin:0;padding:0;width:100%;height:100%\" >" +
                "        <div style=\"height: 100%;width: 100%;\">" +

                "            " +
                "                <div style=\"margin: 0 auto\">" +
                "                    <iframe  id=\"video\" style=\"width: 100%;height: 100%;\" " +
                "src=\""+LoginInfoApp.getLoginInfo().videoEspera+"?autoplay=1&amp;fs=1&amp;controls=0&amp;showinfo=0&amp;rel=0&amp;loop=1&&amp;feature=oembed&amp;modestbranding=1\"" +
                " frameborder=\"0\" allowfullscreen=\"\"></iframe>" +
                "                </div>" +
                "                    " +
                "</div>" +
                "    </body>" +
                "</html>";

        // HTML5 video inside a WebView needs a hardware-accelerated window.
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.height = height;
        layoutParams.width = width;

        videoWebView = new WebView(getActivity());
        mContentView = (FrameLayout) fragmentView.findViewById(R.id.main_content);
        mCustomViewContainer = (FrameLayout) fragmentView.findViewById(R.id.fullscreen_custom_content);

        WebSettings settings = videoWebView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setSaveFormData(true);
        // JavaScript is needed for the play() call in the page's load script; DOM storage is
        // switched on below, before loading.
        settings.setJavaScriptEnabled(true);

        // Full-screen requests from the player go to MyWebChromeClient, and the plain
        // WebViewClient keeps any navigation inside this WebView.
        mWebChromeClient = new MyWebChromeClient();
        videoWebView.setWebChromeClient(mWebChromeClient);
        videoWebView.setWebViewClient(new WebViewClient());
        videoWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        settings.setDomStorageEnabled(true);
        videoWebView.loadData(videoPage, "text/html", "utf-8");

        mContentView.addView(videoWebView);
    }

    /**
     * Resizes the waiting-video layer to the full display in pixels, reusing its own
     * RelativeLayout params, and brings it above its siblings.
     */
    private void setDimensionsVideoWaitLayout() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        final int height = displaymetrics.heightPixels;
        final int width = displaymetrics.widthPixels;

        // FILL HEAD LAYOUT
        RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams)layoutVideoWait.getLayoutParams();
        head_params.setMargins(0, 0, 0, 0);
        head_params.height = height;
        head_params.width = width;
        layoutVideoWait.setLayoutParams(head_params);
        layoutVideoWait.bringToFront();
        layoutVideoWait.forceLayout();

    }

    /**
     * Sends only with an active, connected network and an existing session. An empty message is
     * not sent, but the field is still cleared and the send event still logged. Example: name
     * "Patient" and text "Hi" give the payload { "name" : "Patient", "text" : "Hi" }, with
     * JSONObject.quote escaping any quotes inside either value.
     */
    private void sendMessageChat()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( ( connectivityManager.getActiveNetworkInfo() != null ) && ( connectivityManager.getActiveNetworkInfo().isConnected() ) )
        {
            if (textViewMensajeChat != null && localSession != null) {
                String text = textViewMensajeChat.getText().toString();

                if(!text.isEmpty()) {
                    ChatMessage chatMessage = new ChatMessage(false, text);
                    // The message is shown and stored before sending, so it stays in the chat even
                    // when sendSignal throws and the error toast appears.
                    chatAdapter.add(new ChatMessage(false, textViewMensajeChat.getText().toString()));
                    chatMessages.add(chatMessage);

                    try {
                        localSession.sendSignal("chat", "{ \"name\" : " + JSONObject.quote(localPaciente.Nombre_Completo) + ", \"text\" : " + JSONObject.quote(text) + " }");
                    } catch (Exception e) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.Disculpe_Error), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
                textViewMensajeChat.setText("");

                LogManager.Logger.sendLogEvent("VideoConferencia", "Eventos", "Envió Mensaje Chat");
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_acceso_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An incoming message opens the chat if it was closed and turns the chat button red; if the
     * chat was already open the button stays light blue. The sender's name is not used here.
     */
    private void receiveMessageChat(String text, String name)
    {
        ChatMessage chatMessage = new ChatMessage(true, text);
        chatMessages.add(chatMessage);
        chatAdapter.add(chatMessage);

        FloatingActionButton chatvc = (FloatingActionButton)fragmentView.findViewById(R.id.botonChat);
        if(layoutChat.getVisibility() != View.VISIBLE)
        {
            chatvc.setColorNormal(getResources().getColor(R.color.Red500));
            chatvc.setColorPressed(getResources().getColor(R.color.Grey500));
            setVisibilityLayoutChat(View.VISIBLE,true);
        }
        else
        {
            chatvc.setColorNormal(getResources().getColor(R.color.LightBlue600));
            chatvc.setColorPressed(getResources().getColor(R.color.Grey500));
        }

        LogManager.Logger.sendLogEvent("VideoConferencia", "Eventos", "Recibió Mensaje Chat");
    }



    /**
     * Mirrors the visibility into PlantillaActivity.vcChat; the panel is brought to the front only
     * when asked.
     */
    private void setVisibilityLayoutChat(final int visible, boolean bringToFront) {
        layoutChat.setVisibility(visible);

        if(bringToFront)
            layoutChat.bringToFront();


        if(visible == View.VISIBLE) {
            ((PlantillaActivity)getActivity()).vcChat = true;
        }
        else
        {
            ((PlantillaActivity)getActivity()).vcChat = false;
        }

    }

    /**
     * Cierra el chat de video conferencia y lo deja invisible
     */
    public void closeChatVC()
    {
        final FloatingActionButton botonChatVC = (FloatingActionButton)fragmentView.findViewById(R.id.botonChat);
        botonChatVC.setColorNormal(getResources().getColor(R.color.LightBlue600));
        botonChatVC.setColorPressed(getResources().getColor(R.color.Grey500));
        setVisibilityLayoutChat(View.INVISIBLE,false);

        // The decor view's window token works whichever view holds focus, so the keyboard is
        // hidden regardless of focus.
        View view = getActivity().getWindow().getDecorView().getRootView();

        if(view != null)
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        LogContainer.getLogContainer().add(crearTraza("Se cierra el chat de vc"));

        reAbrirChatVc = false;
    }
    /**
     * Same full-display sizing as setDimensionsVideoWaitLayout, applied to the chat panel.
     */
    private void setDimensionsChatLayout() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        final int height = displaymetrics.heightPixels;
        final int width = displaymetrics.widthPixels;

        // FILL HEAD LAYOUT
        RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams)layoutChat.getLayoutParams();
        head_params.setMargins(0, 0, 0, 0);
        head_params.height = height;
        head_params.width = width;
        layoutChat.setLayoutParams(head_params);
        layoutChat.bringToFront();
        layoutChat.forceLayout();
    }

    /**
     * nombreDoctor holds name and specialty separated by ';'. "Name;Specialty" shows both, while
     * "Name" or "Name;" leaves the specialty empty, since split drops trailing empty parts, and
     * hides that label. Expects dataDoctor to be set by a dataDoctor signal.
     */
    private void setChatDoctorTitle()
    {
        TextView labelDoctorChat = (TextView) fragmentView.findViewById(R.id.labelDoctorChat);
        TextView labelDoctorEspecialidad = (TextView) fragmentView.findViewById(R.id.labelDoctorEspecialidad);

        String nombreDr = "";
        String especialidadDr = "";

        String[] doctor = dataDoctor.nombreDoctor.split(";");
        if (doctor.length > 1) {
            nombreDr = doctor[0];
            especialidadDr = doctor[1];
        } else
            nombreDr = doctor[0];

        labelDoctorChat.setText(nombreDr);

        if (especialidadDr.equals(null) || especialidadDr.isEmpty())
            labelDoctorEspecialidad.setVisibility(View.INVISIBLE);
        else
            labelDoctorEspecialidad.setText(especialidadDr);
    }

    /**
     * Saves nothing, not even the default view state; the retained instance fields carry the call
     * across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After this, the error handlers, errorLlamada and the log loop stop acting; the action
        // bar and the normal audio mode are restored.
        attachedToActivity = false;
        ((PlantillaActivity)getActivity()).showActionBar();

        restartAudioMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The subscriber view is removed first because addView rejects a child that still has a
        // parent; reloadInterface adds it back 500 ms later at the new display size.
        if(localSubscriber != null)
        {
            RelativeLayout layoutDoctor = (RelativeLayout) fragmentView.findViewById(R.id.layoutDoctor);
            layoutDoctor.removeView(localSubscriber.getView());
        }

        reloadInterface();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogContainer.getLogContainer().add(crearTraza("Entrando al metodo onResume, quizas se este maximizando el app"));

        // Keep-screen-on and full screen hold only while resumed; onPause clears both flags.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        final int height = displaymetrics.heightPixels;

        LinearLayout layoutMensajeDoctor = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajes);
        RelativeLayout layoutPaciente = (RelativeLayout) fragmentView.findViewById(R.id.layoutPaciente);
        RelativeLayout layoutDoctor = (RelativeLayout) fragmentView.findViewById(R.id.layoutDoctor);
        ImageView imageViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);

        // A waiting video still visible on return is hidden.
        if (layoutVideoWait.getVisibility() == View.VISIBLE)
        {
            setVisibilityLayoutVideoWait(View.INVISIBLE,false);

            LogContainer.getLogContainer().add(crearTraza("Se quita el video de espera de la pantalla"));
        }

        // With a doctor stream, video is re-enabled and the patient view becomes a thumbnail a
        // third of the display in each direction, 40 px from the left and from the bottom.
        // Example: 1080x1920 gives 360x640 at x = 40, y = 1920 - (640 + 40) = 1240.
        if (localSubscriber != null) {
            localSubscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
            localSubscriber.setSubscribeToVideo(true);
            layoutDoctor.setVisibility(View.VISIBLE);

            int minimumHeight = displaymetrics.heightPixels / 3;
            int minimumWidth = displaymetrics.widthPixels / 3;

            RelativeLayout.LayoutParams layoutParamsPaciente = new RelativeLayout.LayoutParams(minimumWidth, minimumHeight);
            layoutPaciente.setLayoutParams(layoutParamsPaciente);
            layoutPaciente.animate().x(40);
            layoutPaciente.animate().y(displaymetrics.heightPixels - (minimumHeight + 40));
            layoutPaciente.setRight(20);
            layoutPaciente.bringToFront();

            // The banner first moves to mid-height, then the toggle below hides or shows it
            // depending on its current visibility.
            layoutMensajeDoctor.animate().y(height / 2 - 60);

            if (layoutMensajeDoctor.getVisibility() == View.VISIBLE) {
                layoutMensajeDoctor.animate().y(-layoutMensajeDoctor.getHeight());
                layoutMensajeDoctor.setVisibility(View.INVISIBLE);
                imageViewSignal.animate().y(0);
            } else {
                layoutMensajeDoctor.animate().y(0);
                layoutMensajeDoctor.setVisibility(View.VISIBLE);
                imageViewSignal.animate().y(layoutMensajeDoctor.getHeight());
            }

        } else {
            layoutMensajeDoctor.animate().y(height / 2 - 60);
            imageViewSignal.animate().y(0);
        }

        // The chat comes back only if the patient opened it and has not closed it; otherwise an
        // open chat panel is hidden.
        if(!reAbrirChatVc)
        {
            if(layoutChat.getVisibility() == View.VISIBLE)
            {
                setVisibilityLayoutChat(View.INVISIBLE,false);
            }
        }
        else
        {
            setVisibilityLayoutChat(View.VISIBLE,true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        LogContainer.getLogContainer().add(crearTraza("Entrando al metdodo onPause, quizas se este minimizando el app"));

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The session is closed here only after a patient hang-up or the doctor's disconnect;
        // otherwise the call stays connected while the app is in the background.
        if(estaColgadaPorPaciente || estaDesconectado) {
            // VERIFICO SESSION ACTIVA
            if (localSession != null)
                localSession.disconnect();
            if (progressDialog != null)
                progressDialog.dismiss();
        }

        // A playing waiting video is stopped and its WebView dropped, leaving the replay button in
        // front.
        if(layoutVideoWait.getVisibility() == View.VISIBLE)
        {
          setVisibilityLayoutVideoWait(View.INVISIBLE,false);
            LogContainer.getLogContainer().add(crearTraza("Se quita el video de espera de la pantalla"));

            mostrarVideoEspera.setVisibility(View.VISIBLE);
            mostrarVideoEspera.bringToFront();
            videoWebView.loadUrl("");
            videoWebView = null;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Hides the keyboard if some view still has focus while the view is torn down.
        View view = getActivity().getCurrentFocus();

        if(view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // If the queue was never left through RemoveFromQueueAsyncTask, the force-close variant
        // signals the doctor and leaves it, with no dialog or navigation.
        if (!yaFueSacadoDeLaCita)
            new RemoveFromQueueAsyncTaskOnForceClose().execute();
    }

    /**
     * Reads the hand-kept facing record, not the camera hardware.
     */
    public boolean isFrontCamera() {

        return localCurrentDeviceInfoPreLollipop != null && (localCurrentDeviceInfoPreLollipop.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * The first call builds the Session, registers separate SessionListener instances for session
     * events and for signals, and connects with the token; later calls reconnect the same Session.
     * Both paths route audio to the speakerphone.
     */
    private void sessionConnect() {

        if (localSession == null) {
            localSession = new Session(getActivity(),  "YOUR_OPENTOK_API_KEY", localSessionId);
            localSession.setSessionListener(new SessionListener());
            localSession.setSignalListener(new SessionListener());
            localSession.connect(localTokenId);

            AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);

        } else {
            // reconnecting is cleared before the new attempt, so errors raised by this attempt
            // reach the retry logic again.
            reconnecting = false;
            localSession.connect(localTokenId);
            AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);
        }

    }

    public void reloadInterface() {
        // Runs on the main thread after 500 ms and attaches only if a subscriber still exists at
        // that moment.
        localHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (localSubscriber != null)
                    attachSubscriberView(localSubscriber);
            }
        }, 500);

    }

    /**
     * Undoes the speakerphone routing set by sessionConnect: handset output, normal audio mode and
     * the default volume stream.
     */
    public void restartAudioMode() {

        AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

    }

    /**
     * Extends Subscriber and also listens to itself. subscribeToStream creates one instance as the
     * subscriber and a second as its video listener, so the video callbacks below run on that
     * second instance.
     */
    private class SubscriberListener extends Subscriber implements SubscriberKit.SubscriberListener,
                                                                   SubscriberKit.VideoListener,
                                                                   SubscriberKit.AudioLevelListener  {
        public SubscriberListener(Context context, Stream stream) {
            super(context, stream);
        }

        @Override
        public void onConnected(SubscriberKit subscriberKit) { }

        @Override
        public void onDisconnected(SubscriberKit subscriberKit) { }

        /**
         * Retries only for the listed codes and only while errorCountSubscriber is 3 or less. The
         * counter goes 1, 2, 3, 4, so the fourth such error before a stream arrives falls through
         * to the failure path. Errors are ignored after detach, after a patient hang-up, or while
         * reconnecting is set.
         */
        @Override
        public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
            int errorCode = opentokError.getErrorCode().getErrorCode();
            String errorMessage = opentokError.getErrorCode().name();

            LogContainer.getLogContainer().add(crearTraza(errorMessage));

            if(attachedToActivity)
            {
                if (!estaColgadaPorPaciente && !reconnecting) {


                    if ((errorCode == 2001
                        || errorCode == 1013
                        || errorCode == 1554
                        || errorCode == 1600)
                        && errorCountSubscriber <= 3) {

                        LogContainer.getLogContainer().add(crearTraza("Intento de reconexion desde el subscriber " + errorCountSubscriber));

                        progress.setMessage(getString(R.string.reconectando));
                        if (progress != null)
                            progress.show();

                        errorCountSubscriber += 1;

                        if (localSession != null)
                            localSession.disconnect();

                        // errorConnection stays true until onStreamReceived clears it. If
                        // ConectionTimeOutAsyncTask still sees it after 60 s, the call is given
                        // up.
                        errorConnection = true;
                        reconnecting = true;
                        sessionConnect();
                    } else {

                        if (progress != null && progress.isShowing())
                            progress.dismiss();

                        errorMessage = opentokError.getErrorCode().name();
                        new logVideoConferenceAsyncTask().execute(String.format("OnErrorSubscriberListener: %s", errorMessage));
                        // Ends the call only when the failing subscriber belongs to the current
                        // session; errors from any other session are logged and dropped.
                        if (localSession != null && subscriberKit.getSession().getSessionId().equals(localSession.getSessionId())) {
                            LogContainer.getLogContainer().add(crearTraza("Reconexion fallida"));
                            LogContainer.getLogContainer().add(crearTraza("Se llama al metodo de llamada fallida"));

                            errorLlamada();
                        }
                    }
                }
            }
        }

        @Override
        public void onAudioLevelUpdated(SubscriberKit subscriberKit, float v) { }

        @Override
        public void onVideoDataReceived(SubscriberKit subscriberKit) {
            Log.i("VideoConferenceFragment", "First frame received");
            // The subscriber view is attached only while no retry has been counted since the last
            // reset; the chat is closed either way.
            if(localSubscriber != null && errorCountSubscriber == 1 && errorCountSession == 1)
            {
                closeChatVC();

                attachSubscriberView(localSubscriber);
                ImageView imageViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);
                imageViewSignal.setImageResource(R.drawable.senal_verde);
                LogContainer.getLogContainer().add(crearTraza("OnVideoDataReceived"));
            }
            else{
                closeChatVC();
            }
        }

        @Override
        public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
            ImageView imageViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);
            // Only "quality" reacts, turning the signal icon red; the doctor or the patient
            // switching video off changes nothing here.
            switch(reason){
                case "subscribeToVideo":
                    break;
                case "publishVideo":

                    break;


                    case "quality":// Caso cuando se detecta una mala conexión y se le avisa al paciente
                        LogManager.Logger.sendLogEvent("Errores en Video Conferencia", "onVideoDisabled", "Desactivación Automática de Video");

                        imageViewSignal.setImageResource(R.drawable.senal_rojo);
                        LogContainer.getLogContainer().add(crearTraza(String.format("OnVideoDisabled: %s", reason)));
                    break;
            }
        }

        @Override
        public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
            // Only a "quality" re-enable is logged; the signal icon is left as it is.
            switch(reason){
                case "subscribeToVideo":
                    break;
                case "publishVideo":

                    break;
                case "quality":
                        LogManager.Logger.sendLogEvent("Errores en Video Conferencia", "onVideoEnabled", reason);
                        LogContainer.getLogContainer().add(crearTraza(String.format("OnVideoEnabled: %s", reason)));
                    break;

            }
        }

        /**
         * Yellow icon while the library warns that video may be cut for quality;
         * onVideoDisableWarningLifted turns it back green.
         */
        @Override
        public void onVideoDisableWarning(SubscriberKit subscriberKit) {
            LogManager.Logger.sendLogEvent("Errores en Video Conferencia", "onVideoDisableWarning", "Video Disable Warning");
            ImageView imageViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);
            imageViewSignal.setImageResource(R.drawable.senal_amarillo);
            LogContainer.getLogContainer().add(crearTraza(String.format("OnVideoDisableWarning: %s","Video Disable Warning")));
        }

        @Override
        public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
            LogManager.Logger.sendLogEvent("Errores en Video Conferencia", "onVideoDisableWarningLifted", "Video Disable Warning Lifted");
            ImageView imageViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);
            imageViewSignal.setImageResource(R.drawable.senal_verde);
            LogContainer.getLogContainer().add(crearTraza(String.format("OnVideoDisableWarningLifted: %s","Video Disable Warning Lifted")));
        }
    }

    /**
     * One subscriber per call: onStreamReceived calls this only while localSubscriber is null.
     */
    private void subscribeToStream(Stream stream) {
        localSubscriber = new SubscriberListener(getActivity(),stream);
        localSubscriber.setVideoListener(new SubscriberListener(fragmentView.getContext(), stream));
        localSession.subscribe(localSubscriber);
    }

    /**
     * Precondition: localSubscriber is non-null (onStreamDropped checks). Whenever the stream list
     * exists, this clears subscriber and list, whether or not the dropped stream was the subscribed
     * one. After that, stream bookkeeping stops. Session and publisher stay for the hang-up, which
     * leaves the queue and releases them.
     */
    private void unsubscribeFromStream(Stream stream) {
        if(localArrayStreams != null)
        {
            localArrayStreams.remove(stream);
            if (localSubscriber.getStream().equals(stream)) {
                RelativeLayout layoutPaciente = (RelativeLayout) fragmentView.findViewById(R.id.layoutPaciente);
                RelativeLayout layoutDoctor = (RelativeLayout) fragmentView.findViewById(R.id.layoutDoctor);
                layoutDoctor.removeView(localSubscriber.getView());

                // When the subscribed stream is gone and another is still listed, the first
                // remaining stream is handled the same way; that inner call ends by setting the
                // list to null.
                if (!localArrayStreams.isEmpty())
                    unsubscribeFromStream(localArrayStreams.get(0));

                // The patient view goes back to full screen at the top-left corner once the
                // doctor's video is removed.
                if (localPublisher != null && getActivity() != null) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    final int height = displaymetrics.heightPixels;
                    final int width = displaymetrics.widthPixels;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                    layoutPaciente.animate().x(0);
                    layoutPaciente.animate().y(0);
                    layoutPaciente.setLayoutParams(layoutParams);
                }

            }

            localSubscriber = null;
            localArrayStreams = null;
        }
    }

    /**
     * Styles the subscriber argument but adds localSubscriber's view, so the two are expected to
     * be the same. Needs dataDoctor for the labels, and places the patient thumbnail the same way
     * onResume does.
     */
    private void attachSubscriberView(Subscriber subscriber) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        RelativeLayout layoutPaciente = (RelativeLayout) fragmentView.findViewById(R.id.layoutPaciente);
        RelativeLayout layoutDoctor = (RelativeLayout) fragmentView.findViewById(R.id.layoutDoctor);
        LinearLayout layoutBackground = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajes);
        LinearLayout layoutMensaje = (LinearLayout) fragmentView.findViewById(R.id.layoutMensajes);
        ImageView imagenViewSignal = (ImageView) fragmentView.findViewById(R.id.imageViewSignal);

        layoutMensaje.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams layoutParamsDoctor = new RelativeLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.heightPixels);

        layoutDoctor.setVisibility(View.VISIBLE);
        layoutDoctor.addView(localSubscriber.getView(), layoutParamsDoctor);

        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);

        layoutDoctor.setVisibility(View.VISIBLE);
        int minimumHeight = displaymetrics.heightPixels / 3;
        int minimumWidth = displaymetrics.widthPixels / 3;

        RelativeLayout.LayoutParams layoutParamsPaciente = new RelativeLayout.LayoutParams(minimumWidth,minimumHeight);
        layoutPaciente.setLayoutParams(layoutParamsPaciente);
        layoutPaciente.animate().x(40);
        layoutPaciente.animate().y(displaymetrics.heightPixels-(minimumHeight + 40));

        String nombreDr = "";
        String especialidadDr = "";

            // Same name;specialty split as setChatDoctorTitle.
            String[] doctor = dataDoctor.nombreDoctor.split(";");
            if(doctor.length > 1)
            {
                nombreDr = doctor[0];
                especialidadDr =  doctor[1];
            }
            else
                nombreDr = doctor[0];

        TextView labelDoctor = (TextView) fragmentView.findViewById(R.id.labelDoctor);
        labelDoctor.setText(nombreDr.trim());
        labelDoctor.setGravity(Gravity.CENTER);

        TextView labelTiempoEspera = (TextView) fragmentView.findViewById(R.id.labelTiempoEspera);
        // The specialty replaces the wait-time text in the second label.
        labelTiempoEspera.setText(especialidadDr.trim());
        labelTiempoEspera.setGravity(Gravity.CENTER);

        // Banner shown at the top with the signal icon just below it, as in the touch toggle.
        layoutBackground.animate().y(0);
        imagenViewSignal.animate().y(layoutBackground.getHeight());
    }

    /**
     * Adds the camera preview to the patient layout at full display size; it runs once, right
     * after the publisher is created.
     */
    private void attachPublisherView() {
        localPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        RelativeLayout layoutPaciente = (RelativeLayout) fragmentView.findViewById(R.id.layoutPaciente);
        RelativeLayout layoutDoctor = (RelativeLayout) fragmentView.findViewById(R.id.layoutDoctor);

        final int height = displaymetrics.heightPixels;
        final int width = displaymetrics.widthPixels;
        layoutDoctor.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutPaciente.setLayoutParams(layoutParams);
        layoutPaciente.addView(localPublisher.getView(), layoutParams);

    }

    /**
     * One class handles both session events and signals; sessionConnect registers two instances,
     * one for each role.
     */
    private class SessionListener implements Session.SessionListener, Session.SignalListener {

        @Override
        public void onConnected(Session session) {
            Log.i("VideoConferenceFragment", "Connected to the session.");
            LogContainer.getLogContainer().add(crearTraza("Conectado a la sesion"));

            // First connection: create, attach and publish a camera stream named after the
            // patient.
            if(localPublisher == null) {
                localPublisher = new Publisher(getActivity(), localPaciente.Nombre_Completo);
                localPublisher.setPublisherListener(new PublisherListener());

                attachPublisherView();
                localSession.publish(localPublisher);
                LogContainer.getLogContainer().add(crearTraza("Publicado stream a la sesion"));
            }
            else{
                // On a reconnect started by a session error, where errorCountSession is above 1,
                // the existing publisher is published again and a 60 s timeout starts. Reconnects
                // started by subscriber or publisher errors skip both.
                if (localPublisher != null && errorCountSession > 1) {
                    new ConectionTimeOutAsyncTask().execute();
                    localSession.publish(localPublisher);
                    LogContainer.getLogContainer().add(crearTraza("Publicado stream a la sesion"));
                }
            }
        }

        @Override
        public void onDisconnected(Session session) {
            Log.i("VideoConferenceFragment", "Disconnected from the session.");
            LogContainer.getLogContainer().add(crearTraza("Desconectado de la sesion"));
        }

        @Override
        public void onStreamReceived(Session session, Stream stream) {
            LogContainer.getLogContainer().add(crearTraza("Stream del medico recibido"));

            // A doctor stream ends any reconnect in progress, so the dialog closes.
            if (progress.isShowing())
                progress.dismiss();

            if(localArrayStreams != null)
                localArrayStreams.add(stream);
            if (localSubscriber == null)
            {
                subscribeToStream(stream);
                LogContainer.getLogContainer().add(crearTraza("Se suscribe al stream del medico"));
            }

            // After a retry the existing subscriber is subscribed again on the reconnected
            // session.
            if (localSubscriber != null && (errorCountSession > 1 || errorCountSubscriber > 1)) {
                localSession.subscribe(localSubscriber);
                LogContainer.getLogContainer().add(crearTraza("Se suscribe al stream del medico"));
                LogContainer.getLogContainer().add(crearTraza("Reconexion exitosa"));
            }

            // Clearing errorConnection here is what makes a pending ConectionTimeOutAsyncTask do
            // nothing when it wakes.
            errorCountSession = 1;
            errorCountSubscriber = 1;
            errorCountPublisher = 1;
            errorConnection = false;
            reconnecting = false;
        }

        @Override
        public void onStreamDropped(Session session, Stream stream) {
            // Acts only while subscribed; see unsubscribeFromStream for what gets cleared.
            if (localSubscriber != null)
                unsubscribeFromStream(stream);
        }

        @Override
        public void onError(Session session, OpentokError opentokError) {
            int errorCode = opentokError.getErrorCode().getErrorCode();
            String errorMessage = opentokError.getErrorCode().name();

            LogContainer.getLogContainer().add(crearTraza(errorMessage));

            if(attachedToActivity)
            {
                if (!estaColgadaPorPaciente && !reconnecting) {
                    // Retries only the listed codes while errorCountSession is 3 or less: counts
                    // 1, 2 and 3 retry, and the fourth such error before a stream arrives goes to
                    // the failure path, as does any unlisted code.
                    if ((errorCode == 1006
                            || errorCode == 2001
                            || errorCode == 1022
                            || errorCode == 2000
                            || errorCode == 1015
                            || errorCode == 1006
                            || errorCode == 1010
                            || errorCode == 1020
                            || errorCode == 1021)
                            && errorCountSession <= 3) {
                        LogContainer.getLogContainer().add(crearTraza("Intento de reconexion desde la sesion " + errorCountSession));

                        progress.setMessage(getString(R.string.reconectando));
                        if (progress != null)
                            progress.show();

                        errorCountSession += 1;

                        if (localSession != null)
                            localSession.disconnect();

                        errorConnection = true;
                        reconnecting = true;
                        sessionConnect();
                    } else {

                        if (progress != null && progress.isShowing())
                            progress.dismiss();

                        errorMessage = opentokError.getErrorCode().name();
                        new logVideoConferenceAsyncTask().execute(String.format("OnErrorSessionListener: %s", errorMessage));
                        if (localSession != null && session.getSessionId().equals(localSession.getSessionId())) {
                            LogContainer.getLogContainer().add(crearTraza("Reconexion fallida"));
                            LogContainer.getLogContainer().add(crearTraza("Se llama al metodo de llamada fallida"));

                            errorLlamada();
                        }
                    }

                }
            }
        }

        /**
         * Dispatches on the signal type: "connect", "disconnect", "dataDoctor" and "chat". Any
         * other type is ignored. Payloads pass through Html.fromHtml before JSON parsing, so an
         * entity-encoded body such as {&quot;name&quot;:&quot;Ana&quot;} is parsed as
         * {"name":"Ana"}.
         */
        @Override
        public void onSignalReceived(Session session, String type, String data, Connection connection) {

            switch (type) {
                case "connect":
                    try {
                        LinearLayout layoutMensajeDoctor = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajes);
                        LinearLayout layoutMientrasEspera = (LinearLayout) fragmentView.findViewById(R.id.layoutMientrasEspera);
                        LinearLayout layoutMensajeVideoEspera = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajesVideoEspera);

                        if (layoutMientrasEspera.getVisibility() == View.VISIBLE) {
                            layoutMientrasEspera.animate().alpha(0);
                            layoutMientrasEspera.setVisibility(View.GONE);
                            layoutMensajeDoctor.setVisibility(View.VISIBLE);
                        }
                        // VERIFICO SI EXISTE UN VIDEO EN ESPERA
                        if (layoutMensajeVideoEspera.getVisibility() == View.VISIBLE) {
                            layoutMensajeVideoEspera.animate().alpha(0);
                            layoutMensajeVideoEspera.setVisibility(View.GONE);
                            layoutMensajeDoctor.setVisibility(View.VISIBLE);
                        }

                        // Example: a payload {"cid":"c1","name":"Dr X"} sets doctorConectado.name
                        // to "Dr X", which replaces the doctor label, while the second label
                        // switches to the revisando_historial text. A parsing error is printed,
                        // and the panels already hidden stay hidden.
                        JSONObject json = new JSONObject(Html.fromHtml(data).toString());
                        doctorConectado = new Gson().fromJson(json.toString(), VideoConferenceFragment.DoctorConectado.class);

                        TextView labelDoctor = (TextView) fragmentView.findViewById(R.id.labelDoctor);
                        TextView labelTiempoEspera = (TextView) fragmentView.findViewById(R.id.labelTiempoEspera);
                        labelDoctor.setText(doctorConectado.name);
                        labelTiempoEspera.setText(getString(R.string.revisando_historial));

                        TextView labelDoctor2 = (TextView) fragmentView.findViewById(R.id.labelDoctor2);
                        labelDoctor2.setVisibility(View.GONE);

                        FloatingActionButton chatvc = (FloatingActionButton)fragmentView.findViewById(R.id.botonChat);
                        chatvc.setColorNormal(getResources().getColor(R.color.LightBlue600));
                        chatvc.setColorPressed(getResources().getColor(R.color.Grey500));

                        chatvc.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "disconnect":
                    // Ignored after a patient hang-up or an earlier disconnect; goInquiry turns on
                    // only if a doctor had connected.
                    if (!estaColgadaPorPaciente && !estaDesconectado) {
                        LogContainer.getLogContainer().add(crearTraza("El medico cuelga la llamada"));
                        estaDesconectado = true;

                        if (doctorConectado != null)
                            goInquiry = true;

                        new RemoveFromQueueAsyncTask().execute();
                    }
                    break;
                case "dataDoctor":
                    try {
                        LogContainer.getLogContainer().add(crearTraza("Llegada del doctor, onSignalRecieved tipo dataDoctor"));

                        // The doctor's arrival ends the waiting video for good: layer hidden,
                        // replay button gone and mostrarVideoEsperaVerificar cleared. The inner
                        // try covers videoWebView not yet existing.
                        setVisibilityLayoutVideoWait(View.INVISIBLE,false);
                        mostrarVideoEspera.setVisibility(View.GONE);
                        mostrarVideoEsperaVerificar = false;
                        try{
                            videoWebView.loadUrl("");
                        }
                        catch(Exception e)
                        {
                            e.getMessage();
                        }

                        JSONObject json = new JSONObject(Html.fromHtml(data).toString());
                        dataDoctor = new Gson().fromJson(json.toString(), VideoConferenceFragment.DataDoctor.class);

                        // Publishes the appointment id from the payload and the patient id through
                        // EncuestaApp.
                        EncuestaData encuestaData = new EncuestaData();
                        encuestaData.idCita = dataDoctor.citaId;
                        encuestaData.idPaciente = localPaciente.Paciente_Id;
                        EncuestaApp.setEncuestaData(encuestaData);

                        setChatDoctorTitle();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case "chat":
                    try{
                        // Signals sent to the whole session come back to the sender as well;
                        // comparing connection ids skips the patient's own messages, which
                        // sendMessageChat already showed.
                        if(localPublisher != null && !localPublisher.getSession().getConnection().getConnectionId().equals( connection.getConnectionId() )) {
                            JSONObject jsonMessage = new JSONObject(Html.fromHtml(data).toString());
                            receiveMessageChat(jsonMessage.getString("text"), jsonMessage.getString("name"));
                        }

                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    break;
            }

        }
    }

    /**
     * Besides error handling, it adds the patient's own stream to localArrayStreams.
     */
    private class PublisherListener implements PublisherKit.PublisherListener {

        @Override
        public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
            if(localArrayStreams != null)
                localArrayStreams.add(stream);
        }

        @Override
        public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
            // Unsubscribes only when the destroyed stream has the same id as the subscribed one.
            if (localSubscriber != null && localSession != null && localSubscriber.getStream().getStreamId().equals(stream.getStreamId())) {
                localSession.unsubscribe(localSubscriber);
            }
        }

        @Override
        public void onError(PublisherKit publisherKit, OpentokError opentokError) {
            String errorMessage = opentokError.getErrorCode().name();
            LogContainer.getLogContainer().add(crearTraza(errorMessage));
            int errorCode = opentokError.getErrorCode().getErrorCode();

            if(attachedToActivity)
            {
                if (!estaColgadaPorPaciente && !reconnecting) {


                    // Same retry scheme as the session, counted by errorCountPublisher: up to
                    // three reconnects, with the fourth listed error or any unlisted code going to
                    // the failure path.
                    if ((errorCode == 1010
                            || errorCode == 1500
                            || errorCode == 1553
                            || errorCode == 1601
                            || errorCode == 2001)
                            && errorCountPublisher <= 3) {
                        LogContainer.getLogContainer().add(crearTraza("Intento de reconexion desde el publisher" + errorCountPublisher));

                        progress.setMessage(getString(R.string.reconectando));
                        if (progress != null)
                            progress.show();

                        errorCountPublisher += 1;

                        if (localSession != null)
                            localSession.disconnect();

                        errorConnection = true;
                        reconnecting = true;
                        sessionConnect();

                    } else {

                        if (progress != null && progress.isShowing())
                            progress.dismiss();

                        new logVideoConferenceAsyncTask().execute(String.format("OnErrorPublisherListener: %s", errorMessage));
                        if (localSession != null && publisherKit.getSession().getSessionId().equals(localSession.getSessionId())) {
                            LogContainer.getLogContainer().add(crearTraza("Reconexion fallida"));
                            LogContainer.getLogContainer().add(crearTraza("Se llama al metodo de llamada fallida"));
                            errorLlamada();
                        }
                    }
                }
            }
        }
    }

    /**
     * Filled by Gson from the dataDoctor payload; the field names must match its keys.
     */
    private class DataDoctor {
        String nombreDoctor;
        String citaId;
        String citaEnVentanaIlimitada;
    }

    /**
     * Filled by Gson from the connect payload; only name is shown on screen.
     */
    private class DoctorConectado {
        String cid;
        String name;
    }

    /**
     * Added with commitAllowingStateLoss because callbacks can reach it after the activity saved
     * its state, where commit would throw. Only the positive button goes back to MainFragment.
     */
    private void errorLlamada() {

        if(attachedToActivity) {
            DialogInformation msjInfo = new DialogInformation().newInstance();
            msjInfo.setTitulo(getString(R.string.labelaviso));
            msjInfo.setContent(getString(R.string.Llamada_Caida));
            msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                @Override
                public void setDialogOnClickListener(boolean type) {

                    if (type) {
                        ((PlantillaActivity) getActivity()).replaceFragment(new MainFragment());
                    }
                }
            });

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(msjInfo, null);

            ft.commitAllowingStateLoss();
        }

    }
    public static String crearTraza(String mensaje)
    {
        String userName = "";

        if(LoginInfoApp.getLoginInfo()!= null && LoginInfoApp.getLoginInfo().nombreUsuario != null && !LoginInfoApp.getLoginInfo().nombreUsuario.isEmpty())
            userName = LoginInfoApp.getLoginInfo().nombreUsuario;
        else
            userName = "Desconocido";

        String time = null;
        // Formats the current moment as GMT text and parses that text back as local time, so the
        // printed hour is the GMT hour. Example: at 10:00 in a zone five hours behind GMT the
        // trace shows 15:00:00. A parse failure prints "null", and a missing or empty user name
        // prints "Desconocido".
        SimpleDateFormat sdfGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        sdfGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

        try {
            time = sdfLocal.parse(sdfGmt.format(new Date())).toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format("Hora: %s, Nombre de usuario: %s, Mensaje: %s",time, userName, mensaje);
    }

    /** Esta clase implementa la interfaz de logueo
     *
     */
    public class logVideoConferenceAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Sends a single message for this queue row and expects at least one parameter.
            VCHISuite.LogCore.logVideoConferencia(localIdFilaPaciente,params[0]);
            return null;
        }
    }

    /**
     * The shared single-thread executor sends batches one at a time in submission order; the
     * result of the call is not read.
     */
    private void insertarTrazaSalesForce(String mensaje)
    {
        ExecutorService executorService = SingleThreadFactory.getInstance();
        Callable<ResultData> callable = new VideoConferenceFragment.InsertarTrazaSalesForce(mensaje,localIdFilaPaciente);
        executorService.submit(callable);

    }

    /**
     * Sends a batch only after a reachability check; a batch taken while the device is unreachable
     * is dropped.
     */
    public static class InsertarTrazaSalesForce implements Callable {

        private String mensaje;
        private String localIdFilaPaciente;

        /**
         * Runs ping once against a fixed host and treats exit status 0 as reachable; any failure
         * to run it counts as unreachable.
         */
        public Boolean isAvailable() {


            Process process = null;

            try {
                process = Runtime.getRuntime().exec("ping -c 1    www.google.com");
                int returnVal = process.waitFor();
                boolean reachable = (returnVal==0);

                if(reachable){
                    System.out.println("Internet access");
                }
                else{
                    System.out.println("No Internet access");
                }
                return reachable;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        public InsertarTrazaSalesForce(String mensaje, String localIdFilaPaciente)
        {
            this.mensaje = mensaje;
            this.localIdFilaPaciente = localIdFilaPaciente;
        }

        @Override
        public ResultData call() {

            // call() returns null in every case; an error from the send is logged and swallowed.
            try {
                if(isAvailable())
                    VCHISuite.LogCore.logVideoConferencia(localIdFilaPaciente,mensaje);
            } catch (Exception e) {
                LogManager.Logger.logError("RecuperarClaveFragment", e);

            }
            return null;
        }
    }

    /**
     * Requests follow-up for the patient and main patient under the login's service, then returns
     * to MainFragment whatever the result; a failed result is only logged.
     */
    public class TrackingQueueAsyncTask extends AsyncTask<String, Void, Void> {

        ResultData resultData;
        /**
         * Its own dialog, separate from the fragment's progressDialog field, shown only while the
         * app is in the foreground.
         */
        ProgressDialog progressDialog = new ProgressDialog(fragmentView.getContext());

        @Override
        protected void onPreExecute() {
            if(new SettingApp().isAppForeground())
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            resultData = VCHISuite.QuoteSuite.insertTrackingPatient(
                    localPaciente.Paciente_Id,
                    LoginInfoApp.getLoginInfo().idServicio,
                    localPaciente.getMainPatient().Paciente_Id);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(resultData != null && resultData.isOk() == false)
            {
                LogManager.Logger.sendLogEvent("Errores en Video Conferencia", "TrackingQueueAsyncTask", resultData.getMessage());
            }
            // The dialog is dismissed before navigating, even when the request failed.
            progressDialog.dismiss();
            ((PlantillaActivity) getActivity()).replaceFragment(new MainFragment());
        }
    }

    /** Esta clase implementa la interfaz de logueo
     *
     */
    public class pushLogAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Every 60 s, turns the collected traces into one text and sends it, then schedules itself
         * again while the fragment is attached; an empty container sends nothing.
         */
        @Override
        protected Void doInBackground(String... params) {

            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                LogManager.Logger.logError("timerAsyncTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Si hubo algún log insertarlo en SalesForce, en caso de no haber no hacer nada.
            if(LogContainer.getLogContainer().size() > 0)
                insertarTrazaSalesForce(LogContainer.createLog());

            if(attachedToActivity)
                new pushLogAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * After 11 s, hides the doctor-message banner, fades in the video-wait panel or the plain
     * waiting panel, and starts timerVideoWaitAsyncTask. It sleeps on the serial executor, so
     * tasks started there with execute() wait behind it.
     */
    public class timerAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(11000);
            } catch (InterruptedException e) {
                LogManager.Logger.logError("timerAsyncTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            LinearLayout layoutMientrasEspera = (LinearLayout) fragmentView.findViewById(R.id.layoutMientrasEspera);
            LinearLayout layoutBackgroundMensajes = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajes);
            LinearLayout layoutMensajeVideoEspera = (LinearLayout) fragmentView.findViewById(R.id.layoutBackgroundMensajesVideoEspera);

            layoutBackgroundMensajes.animate().alpha(0);
            layoutBackgroundMensajes.setVisibility(View.GONE);

            new RelativeLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.heightPixels);
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            // VERIFICO SI EXISTE UN VIDEO EN ESPERA
            if(!LoginInfoApp.getLoginInfo().videoEspera.isEmpty())
            {
                layoutMensajeVideoEspera.animate().alpha(100);
            }
            else
            {
                layoutMientrasEspera.animate().alpha(100);
            }

            new timerVideoWaitAsyncTask().execute();
        }
    }

    /**
     * After another 11 s, shows and starts the waiting video unless a dataDoctor signal arrived in
     * the meantime.
     */
    public class timerVideoWaitAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(11000);
            } catch (InterruptedException e) {
                LogManager.Logger.logError("timerAsyncTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mostrarVideoEsperaVerificar)
            {
                setVisibilityLayoutVideoWait(View.VISIBLE,true);
                LogContainer.getLogContainer().add(crearTraza("Se muestra el video de espera"));
                startWaitVideo();
            }
        }
    }

    /**
     * Started on a reconnect that follows a session error. After 60 s it closes the reconnect
     * dialog and, if no doctor stream has arrived since, disconnects and shows the call-failed
     * dialog.
     */
    public class ConectionTimeOutAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                LogManager.Logger.logError("timerAsyncTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The reconnect dialog is closed whatever the outcome.
            if (progress != null && progress.isShowing())
                progress.dismiss();

            // Si la reconexion no se completo se da la llamada por fallida
            if(errorConnection)
            {
                if (localSession != null)
                    localSession.disconnect();

                LogContainer.getLogContainer().add(crearTraza("El medico ya no se encuentra en la sesion"));
                LogContainer.getLogContainer().add(crearTraza("Se llama al metodo de llamada fallida"));
                errorLlamada();
            }
        }
    }

    /**
     * Hang-up path: marks the queue as left so onDestroy skips its own removal and shows a dialog;
     * the worker then signals "disconnect" to the doctor and releases the subscriber and publisher
     * before removing the patient from the queue.
     */
    public class RemoveFromQueueAsyncTask extends AsyncTask<String, Void, Void> {

        ResultData resultData;

        @Override
        protected void onPreExecute() {
            yaFueSacadoDeLaCita = true;
            progressDialog = new ProgressDialog(fragmentView.getContext());
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            if( localSession != null ) {
                localSession.sendSignal("disconnect", "");

                if( localSubscriber != null ) {
                    // Listeners are removed first, so callbacks raised during teardown no longer
                    // reach this fragment.
                    localSubscriber.setSubscriberListener(null);
                    localSession.unsubscribe(localSubscriber);
                }

                if( localPublisher != null ) {

                    localPublisher.setPublisherListener(null);

                    try {
                        localPublisher.destroy();
                    }
                    catch(Exception e)
                    {
                        LogManager.Logger.sendLogEvent("Errores en Video Conferencia", "RemoveFromQueueAsyncTask", e.getMessage());
                    }

                }

                // The second argument is true when no doctor stream is subscribed. Without a
                // session nothing is signalled or removed, and resultData stays null.
                resultData = VCHISuite.QuoteSuite.removeQueue(localPaciente.getMainPatient().Paciente_Id, localSubscriber == null);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if(resultData != null && resultData.isOk() == false)
            {
                LogManager.Logger.sendLogEvent("Errores en Video Conferencia", "RemoveFromQueueAsyncTask", resultData.getMessage());
            }

            // goInquiry decides the exit screen: InquiryActivity with the queue row id, which also
            // finishes this activity, or MainFragment inside PlantillaActivity.
            if (goInquiry) {
                Bundle args = new Bundle();
                args.putString(IDFILAPACIENTE, localIdFilaPaciente);
                Intent intent = new Intent(getActivity(),InquiryActivity.class);
                intent.putExtras(args);
                startActivity(intent);
                getActivity().finish();
            }
            else {
                ((PlantillaActivity) getActivity()).replaceFragment(new MainFragment());
            }
        }
    }

    /**
     * Same teardown as RemoveFromQueueAsyncTask, but with no dialog and no navigation, as used by
     * onDestroy; a failed removal is only logged.
     */
    public class RemoveFromQueueAsyncTaskOnForceClose extends AsyncTask<String, Void, Void> {

        ResultData resultData;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {
            if( localSession != null ) {
                localSession.sendSignal("disconnect", "");

                if( localSubscriber != null ) {
                    localSubscriber.setSubscriberListener(null);
                    localSession.unsubscribe(localSubscriber);
                }
                if( localPublisher != null ) {

                    localPublisher.setPublisherListener(null);
                    localPublisher.destroy();
                }

                resultData = VCHISuite.QuoteSuite.removeQueue(localPaciente.getMainPatient().Paciente_Id, localSubscriber == null);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if(resultData != null && resultData.isOk() == false)
            {
                LogManager.Logger.sendLogEvent("Errores en Video Conferencia", "RemoveFromQueueAsyncTask", resultData.getMessage());
            }
        }
    }

    /**
     * Hosts the player's full-screen view in fullscreen_custom_content and brings the WebView back
     * when full screen ends.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            videoWebView.setVisibility(View.GONE);
            // One custom view at a time: a second request is refused at once through its callback,
            // with the WebView still hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
    
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
    
            mCustomViewContainer.setVisibility(View.VISIBLE);

        }
    
        @Override
        public void onHideCustomView() {

            System.out.println("customview hideeeeeeeeeeeeeeeeeeeeeeeeeee");
    
            if (mCustomView == null)
                return;
    
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            // Show the content view.

            videoWebView.setVisibility(View.VISIBLE);
            // Goes back one history step after leaving full screen.
            videoWebView.goBack();

        }
    
        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and reused while the player loads.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                if(inflater != null)
                    mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }
    
        @Override
        public void onReceivedTitle(WebView view, String title) {
            getActivity().setTitle(title);
        }
    
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Window progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled by 100; 50
            // percent becomes 5000.
            getActivity().getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback) {
                // Geolocation is denied on every request, and the choice is not remembered.
                callback.invoke(origin, false, false);
            }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
