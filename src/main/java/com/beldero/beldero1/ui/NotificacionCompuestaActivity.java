/*
 * Shows one stored notification for the logged-in patient, looked up by the id passed in the
 * launching intent, marks it as read, and fills the screen from it. onCreate loads the record,
 * setContent copies its fields into static strings, and setViews pushes those strings into the
 * views and the action bar. The same strings then decide what the action button does and whether a
 * share menu appears. The activity is registered on the shared Otto bus from onCreate to
 * onDestroy, so a later save of the same notification redraws the screen, while Back and Up both
 * return to NotificacionPushActivity.
 */
package com.beldero.beldero1.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.beldero.beldero1.ui.gcm.RegisterGcm;
import com.squareup.otto.Subscribe;
import com.galviren.controls.BusStation;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.store.ConfigurateNotificacion;
import com.galviren.library.store.HelperConfigurationSession;
import com.galviren.library.store.setting.SettingApp;

import java.util.Locale;

import materialdesign.views.ButtonRectangle;

/**
 * Muestra el detalle de una notificación con su botón de acción.
 */
public class NotificacionCompuestaActivity extends KioskModeBaseActivity {
    SharedPreferences sharedPref;
    public static final String MY_PREFERENCES = "preferencesMedipunto";
    /**
     * These are static, so they are shared by every instance of the activity. setContent fills
     * them, and setViews, the click listener, onCreateOptionsMenu and the share item all read
     * them. setContent must therefore run before any of those reads.
     */
    static String title, textoLargo, labelCallAction, textoBotonIr, urlImagen, urlCalltoAction;
    /**
     * The Toolbar.
     */
    Toolbar toolbar;
    /**
     * The Img.
     */
    ImageView img;
    /**
     * The callAction button.
     */
    ButtonRectangle callAction;

    /**
     * The label callto action.
     */
    TextView labelCalltoAction;
    /**
     * The label header.
     */
    TextView labelHeader;
    /**
     * The Texto notificacion.
     */
    TextView textoNotificacion;
    ImageView image;
    SettingApp settings;


    private Boolean mostrarBoton;
    private static String TAG = "NotificacionComp TAG";
    private ProgressDialog progress;
    private ShareActionProvider mShareActionProvider;
    private WebView webview;
    /**
     * Holds the application context rather than the activity, so keeping it in a static field does
     * not hold on to this activity.
     */
    static Context mContext;

    private String id_noti;

    private RegisterGcm registro;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SettingApp();

        registro = new RegisterGcm(this);
        mContext = getApplicationContext();
        sharedPref = getSharedPreferences(
                MY_PREFERENCES, Context.MODE_PRIVATE);

        // The empty default means no language has been stored, and in that case the locale block
        // further down is skipped.
        String idioma = sharedPref.getString("idioma", ""); // getting String

        setContentView(R.layout.notificacion_compuesta_activity);


        textoNotificacion = (TextView) findViewById(R.id.textoLargo);


        labelCalltoAction = (TextView) findViewById(R.id.labelCalltoAction);

        callAction = (ButtonRectangle) findViewById(R.id.calltoAction);

        image = (ImageView) findViewById(R.id.imageDialog);


        toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
        if (toolbar != null) {
            //Añadimos la ToolBar
            this.setSupportActionBar(toolbar);
        }
        // The central toolbar image is shown or hidden by setActionBar, depending on whether a
        // title is available.
        img = (ImageView) toolbar.findViewById(R.id.img_central);


        // This registration is paired with the unregister in onDestroy, and events reach
        // notificationSaved while the activity is alive.
        BusStation.getBus().register(this);


        Bundle extras = getIntent().getExtras();
        // If the extra is missing, the id is the empty string, and that empty id is what gets
        // looked up below.
        id_noti = extras.getString("notificacion_id", "");


        // The stored idioma only decides whether a locale is applied. The locale that is actually
        // set comes from settings.getAppLanguage().
        if(!idioma.equals(""))
        {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);
        }




        HelperConfigurationSession configSessionDB = new HelperConfigurationSession(this);

        Log.d(TAG, "Getting notification " + id_noti);
        // The record is selected by the patient id from the current login info together with the
        // notification id from the intent.
        ConfigurateNotificacion configurateNotificacion = configSessionDB.getNotificationById(LoginInfoApp.getLoginInfo().idPaciente, id_noti);

        //Set flag leido a true
        configSessionDB.updateNotification("notificacionLeida", "true", configurateNotificacion.getIdNotification());

        // The order matters: setContent must fill the static strings before setViews reads them.
        setContent(configurateNotificacion);
        setViews();

        mostrarBoton = LoginInfoApp.getLoginInfo().chat;

        // When chat is turned off for the login, only a chat action is hidden. INVISIBLE keeps the
        // button's space in the layout. For example, with chat false and the action
        // "SolicitarCita", the button stays visible.
        if (!mostrarBoton) {
            if (textoBotonIr.equals("IrAChat")) {
                callAction.setVisibility(View.INVISIBLE);
                labelCalltoAction.setVisibility(View.INVISIBLE);
            }

        }

        callAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The action code stored in the notification selects the destination. A value
                // other than the three cases makes the click do nothing.
                switch (textoBotonIr) {

                    // Opens HomeActivity with accionNotificacion set to "chat" and closes this
                    // screen.
                    case "IrAChat":
                        Intent intentHomeChat = new Intent(getApplicationContext(), HomeActivity.class);
                        Bundle extrasHomeChat = new Bundle();
                        extrasHomeChat.putString("accionNotificacion","chat");
                        intentHomeChat.putExtras(extrasHomeChat);
                        startActivity(intentHomeChat);
                        finish();

                        break;
                    // Hands the id and every content field to WebViewActivity under these extra
                    // keys, then closes this screen.
                    case "URLWebView":

                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("notificacion_id", id_noti);
                        extras.putString("titulo", title);
                        extras.putString("textoLargo", textoLargo);
                        extras.putString("labelCTA", labelCallAction);
                        extras.putString("textoBoton", textoBotonIr);
                        extras.putString("urlImagen", urlImagen);
                        extras.putString("urlCTA", urlCalltoAction);

                        intent.putExtras(extras);
                        startActivity(intent);
                        finish();
                        break;
                    // Opens HomeActivity with accionNotificacion set to "solicitarCita" and closes
                    // this screen.
                    case "SolicitarCita":
                        Intent intentHome = new Intent(getApplicationContext(), HomeActivity.class);
                        Bundle extrasHome = new Bundle();
                        extrasHome.putString("accionNotificacion","solicitarCita");
                        intentHome.putExtras(extrasHome);
                        startActivity(intentHome);
                        finish();
                        break;

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the images Glide cached in memory, including the one loaded by setViews.
        Glide.get(this).clearMemory();
        BusStation.getBus().unregister(this);
    }

    //Completa las vistas con la informacion de la notificacion
    public void setViews() {

        Log.d(TAG,"Setting view for " + id_noti);
        if (textoNotificacion != null) {
            // The long text is treated as HTML, so its markup is rendered rather than shown as
            // literal text.
            textoNotificacion.setText(Html.fromHtml(textoLargo));
        }

        if (labelCalltoAction != null) {
            labelCalltoAction.setText(labelCallAction);
        }

        if (callAction != null) {
            // The button text is the raw action code itself, for example "URLWebView".
            callAction.setText(textoBotonIr);
        }


        if (image != null) {
            Glide.with(getApplicationContext()).load(urlImagen).into(image);
        }
        // The Up button is always enabled here, and it is handled in onOptionsItemSelected.
        setActionBar(title, true);
    }


    public void setActionBar(String titulo, Boolean mostrarHome) {
        final ActionBar actionBar = getSupportActionBar();
        //Mostrar el botón Up en la Home
        actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
        actionBar.setHomeButtonEnabled(mostrarHome);
        // An empty title hides the action bar title and shows the toolbar image instead. A title
        // such as "Aviso" (length 5) hides the image and sets the text.
        final boolean mostrarTitulo = titulo.length() > 0;
        actionBar.setDisplayShowTitleEnabled(mostrarTitulo); //Si se oculta el titulo se muestra la imagen..
        if (mostrarTitulo) {
            actionBar.setTitle(titulo);
            img.setVisibility(View.GONE);
        }
        else
        {
            img.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share menu exists only for web-view notifications, because sharing sends the
        // call-to-action URL.
        if(textoBotonIr.equals("URLWebView")) {
            // Inflate menu resource file.
            getMenuInflater().inflate(R.menu.menu_share, menu);
        }

        return true;
    }

    // Call to update the share intent and set it to the Share Action Provider.
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null)
        {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bAnswer = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up does not simply pop the back stack. It starts the notification list and
                // finishes this screen.
                Intent mainIntent = new Intent(this, NotificacionPushActivity.class);
                startActivity(mainIntent);
                finish();
                break;
            // Sends the static call-to-action URL as plain text through shareTextUrl.
            case R.id.action_share:
                shareTextUrl(urlCalltoAction);
                break;

            default:
                bAnswer = super.onOptionsItemSelected(item);
                break;
        }
        return bAnswer;
    }

    private void shareTextUrl(String url) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // When the task is reset, the activity opened for sharing is cleared from it rather than
        // staying on top.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, "Share");
        share.putExtra(Intent.EXTRA_TEXT, url);

        // The chooser title comes from the compartir string resource, so it follows the app
        // locale.
        startActivity(Intent.createChooser(share, getResources().getString(R.string.compartir)));
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Up: it starts the notification list and finishes this screen instead
        // of returning to whatever launched it.
        Intent mainIntent = new Intent(this, NotificacionPushActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Overwrites all six static content fields from the record; setViews displays them.
     */
    public void setContent(ConfigurateNotificacion configurateNotificacion) {
        Log.d(TAG, "Setting content for: " + configurateNotificacion.getIdNotification());
        title = configurateNotificacion.getTituloNotificacion();
        textoLargo = configurateNotificacion.getTextoLargo();
        labelCallAction = configurateNotificacion.getLabelCallToAction();
        textoBotonIr = configurateNotificacion.getCallToAction();
        urlImagen = configurateNotificacion.getUrlImagen();
        urlCalltoAction = configurateNotificacion.getUrlCallToAction();
    }


    /**
     * Otto calls this method on the thread that posted the event. Because of that, only the view
     * update is moved to the UI thread, and setContent runs on the posting thread.
     */
    @Subscribe
    public void notificationSaved(ConfigurateNotificacion notification) {

        // Only refresh when the saved notification is the one being shown
        if(notification.getIdNotification().equals(id_noti))
        {
            setContent(notification);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViews();
                }
            });
        }

    }
}
