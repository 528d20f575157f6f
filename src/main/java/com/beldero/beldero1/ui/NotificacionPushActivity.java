/*
 * Lists the logged-in patient's stored notifications, lets the user open or delete them, and adds
 * newly pushed ones. onCreate checks the login, applies the stored language, builds the toolbar
 * and list, then calls showNotifications, which copies each stored row from
 * HelperConfigurationSession into the adapter. A bus message containing "notificacion" starts
 * saveNotifications, which fetches each non-empty id in the login's comma-separated Notificaciones
 * list from SalesForceService, stores the missing ones, then refreshes the list on the UI thread.
 * Tapping a row marks it read and opens compound messages in NotificacionCompuestaActivity.
 * Long-pressing asks for confirmation, deletes the row locally and from the id list, and reports
 * it read on the server. The notificaciones list, idPaciente and itemToDelete are shared between
 * these callbacks and tasks.
 */
package com.beldero.beldero1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.beldero.beldero1.ui.gcm.RegisterGcm;
import com.squareup.otto.Subscribe;
import com.galviren.controls.BusStation;
import com.galviren.controls.DialogInformationNotification;
import com.galviren.controls.NotificationRowAdapter;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.Notification;
import com.galviren.library.domain.ResultData;
import com.galviren.library.domain.store.ConfigurateNotificacion;
import com.galviren.library.log.LogManager;
import com.galviren.library.service.source.SalesForceService;
import com.galviren.library.store.DataBaseHelper;
import com.galviren.library.store.HelperConfigurationSession;
import com.galviren.library.store.setting.SettingApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificacionPushActivity extends KioskModeBaseActivity {

    /**
     * Mirrors the rows shown in the list. The click and long-click handlers index it by list
     * position, so it must be reloaded whenever the adapter content changes, as the delete path
     * does.
     */
    List<ConfigurateNotificacion> notificaciones = new ArrayList<>();
    List<Notification> listIdNotificaciones = new ArrayList<>();
    String password;
    private ConfigurateNotificacion notificacion;
    SharedPreferences sharedPref;
    private Context mContext;
    private String idPaciente;
    private RegisterGcm registro;
    ImageView img;
    /**
     * Name of the private preference file that holds the "idioma" language key and the
     * "irNotificacionPush" flag written in onCreate.
     */
    public static final String MY_PREFERENCES = "preferencesMedipunto";

    /**
     * Extra key that carries the full notification id to NotificacionCompuestaActivity.
     */
    public static final String NOTI_ID_KEY = "notificacion_id";
    public static final String ES_COMPUESTA_KEY = "es_noti_compuesta_key";
    /**
     * Passed to updateNotification as the name of the read-state value, which is set to "true" on
     * tap.
     */
    public static final String NOTI_LEIDA_KEY = "notificacionLeida";
    private DataBaseHelper mydb;
    /**
     * These UI fields are static, so each new instance's onCreate replaces them, and receivedBus
     * replaces adapterNotification as well.
     */
    public static ImageView openNotification;
    private TextView textNoNotifications;
    public static ListView listViewNotificacion;
    SettingApp settings;
    Toolbar toolbar;
    /**
     * Set by a long press and read later, both by the dialog callback and by
     * ReadedNotificationAsyncTask on its background thread.
     */
    ConfigurateNotificacion itemToDelete;
    public static NotificationRowAdapter adapterNotification;
    public DialogInformationNotification info;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SettingApp();
        registro = new RegisterGcm(this);
        mContext = getApplicationContext();
        HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
        new ConfigurateNotificacion();
        // Without a patient id there is nothing to list, so the user is sent to the login screen.
        if ((LoginInfoApp.getLoginInfo() != null) && (LoginInfoApp.getLoginInfo().idPaciente != null)) {
            idPaciente = LoginInfoApp.getLoginInfo().idPaciente;
        } else {
            Intent main = new Intent(this, LoginPacienteActivity.class);
            startActivity(main);
            finish();
        }


        notificaciones = configSessionDB.getNotificationsById(idPaciente);

        if (!notificaciones.isEmpty()) {
            ConfigurateNotificacion notificacionShow = notificaciones.get(0);
        }

        Uri uri = getIntent().getData();
        // Registration is what lets receivedBus receive String events posted on the shared bus.
        BusStation.getBus().register(this);

        if (uri != null) {
            uri.getScheme();
            uri.getHost();
        }
        LogManager.Logger.sendLogScreen("NotificacionPushActivity");
        sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String idioma = sharedPref.getString("idioma", "");
        SharedPreferences.Editor editor = sharedPref.edit();
        // The flag is reset to "false" each time this screen opens. commit() writes it
        // synchronously, before the layout is built.
        editor.putString("irNotificacionPush", "false");

        editor.commit();
        // An empty "idioma" means no language was chosen, so the device locale is kept. Otherwise
        // the SettingApp language is applied to the app resources before setContentView, so the
        // layout inflates with the translated strings.
        if (!idioma.equals("")) {
            Resources res = getApplicationContext().getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);
        }
        setContentView(R.layout.pushnotification_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        img = (ImageView) toolbar.findViewById(R.id.img_central);

        // A non-empty title hides the central toolbar image; see setActionBar.
        setActionBar(getString(R.string.labeltitulonotificaciones), true);

        // Controles para adaptador de notificaciones
        adapterNotification = new NotificationRowAdapter(this, R.layout.notification_row_adapter);

        listViewNotificacion = (ListView) findViewById(R.id.listNotifications);

        openNotification = (ImageView) findViewById(R.id.btnAbrirNotificacion);

        // Position i indexes notificaciones directly. This works because the adapter is filled
        // from that same list, in the same order.
        listViewNotificacion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Fondo blanco al marcar la notificación como leída
                view.setBackgroundColor(getResources().getColor(R.color.white));
                ConfigurateNotificacion newRequest = notificaciones.get(i);
                HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
                // The read flag is stored under the first 15 characters of the id, matching the
                // 15-character ids that saveNotifications stores. An id shorter than 15 characters
                // makes substring throw.
                configSessionDB.updateNotification(NOTI_LEIDA_KEY, "true", newRequest.getIdNotification().substring(0,15));

                // Only compound messages open a detail screen, and then this activity finishes. A
                // plain message just turns white in place.
                if (newRequest.getMensajeCompuesto().equals("true")) {
                    Intent intentNotificacion1 = new Intent(getApplicationContext(), NotificacionCompuestaActivity.class);
                    Bundle extrasNotificacion1 = new Bundle();
                    extrasNotificacion1.putString(NOTI_ID_KEY, newRequest.getIdNotification());
                    intentNotificacion1.putExtras(extrasNotificacion1);
                    startActivity(intentNotificacion1);
                    finish();
                }
            }
        });

        listViewNotificacion.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Kept in a field because the dialog answers asynchronously, after this method has
                // already returned true.
                itemToDelete = notificaciones.get(position);
                final DialogInformationNotification msjInfo = new DialogInformationNotification().newInstance();
                msjInfo.setTitulo(getResources().getString(R.string.labelaviso));
                msjInfo.setContent(getResources().getString(R.string.tituloDialogEliminarNotificacion));
                msjInfo.setTextOkButton(getResources().getString(R.string.eliminar));
                msjInfo.setTextCancelButton(getResources().getString(R.string.cancelar));
                msjInfo.setCancelOkButtons();
                msjInfo.show(getFragmentManager(), "info");

                msjInfo.setDialogInformationListener(new DialogInformationNotification.DialogInformationListener() {
                    @Override
                    public void setDialogOnClickListener(int option) {
                        // Option 1 is the OK (delete) button. Cancel and any other value do
                        // nothing.
                        switch (option) {
                            case 1:
                                HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
                                // The row is removed from both stored tables, matching the two
                                // inserts in saveNotifications.
                                configSessionDB.deletePushNotification(itemToDelete.getIdNotification(), idPaciente);
                                configSessionDB.deleteNotification(itemToDelete.getIdNotification(), idPaciente);
                                String listaNotificaciones = LoginInfoApp.getLoginInfo().Notificaciones;

                                // Notificaciones is a comma-separated id list. Removing "id,"
                                // first keeps the separators consistent: removing "b" from "a,b,c"
                                // gives "a,c". Otherwise the entry is the 18-character form of the
                                // stored 15-character id, or the last one, so it goes with its
                                // suffix and comma: removing "c" gives "a,b,".
                                if (listaNotificaciones.contains(itemToDelete.getIdNotification() + ",")) {
                                    LoginInfoApp.getLoginInfo().Notificaciones = listaNotificaciones.replace(itemToDelete.getIdNotification() + ",", "");
                                } else if (listaNotificaciones.contains(itemToDelete.getIdNotification())) {
                                    LoginInfoApp.getLoginInfo().Notificaciones = listaNotificaciones.replaceAll(itemToDelete.getIdNotification() + "\\w*,?", "");
                                }

                                // The adapter drops the row at once. The list is then reloaded
                                // from storage and swapped in, so later positions line up with
                                // notificaciones again.
                                adapterNotification.remove(notificaciones.get(position));
                                notificaciones = configSessionDB.getNotificationsById(idPaciente);
                                adapterNotification.swapItems(notificaciones);
                                // Reports the deleted id to the server as read. The task reads
                                // itemToDelete when it runs.
                                new ReadedNotificationAsyncTask().execute();
                                break;

                            default:
                                break;
                        }
                    }
                });

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        showNotifications();
    }

    /**
     * Reloads the patient's rows and appends a copy of each to adapterNotification, so it expects
     * an empty adapter. onCreate creates one, and receivedBus replaces it before the save task
     * calls this method.
     */
    private void showNotifications() {
        HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
        new ConfigurateNotificacion();
        if (LoginInfoApp.getLoginInfo() != null) {
            idPaciente = LoginInfoApp.getLoginInfo().idPaciente;
        } else {
            Intent main = new Intent(this, LoginPacienteActivity.class);
            startActivity(main);
            finish();
        }

        notificaciones = configSessionDB.getNotificationsById(idPaciente);

        if (!notificaciones.isEmpty()) {
            ConfigurateNotificacion notificacionShow = notificaciones.get(0);
        }

        try {

            if (notificaciones != null) {
                if (notificaciones.size() > 0) {
                    // Only detail, date, title, patient, id, read flag and compound flag are
                    // copied. The image and call-to-action fields are not.
                    for (ConfigurateNotificacion notificacionRespuesta : notificaciones) {
                        notificacion = new ConfigurateNotificacion();
                        notificacion.setNotificacionDetalle(notificacionRespuesta.getNotificacionDetalle());
                        notificacion.setNotificacionFecha(notificacionRespuesta.getNotificacionFecha());
                        notificacion.setTituloNotificacion(notificacionRespuesta.getTituloNotificacion());
                        notificacion.setIdPaciente(notificacionRespuesta.getIdPaciente());
                        String id_notification = notificacionRespuesta.getIdNotification();
                        String notificacionLeida = notificacionRespuesta.getNotificacionLeida();
                        notificacion.setNotificacionLeida(notificacionLeida);
                        // The row's current read flag is written back under its full id.
                        configSessionDB.updateNotification(NOTI_LEIDA_KEY, notificacionLeida, id_notification);
                        notificacion.setIdNotification(id_notification);
                        notificacion.setMensajeCompuesto(notificacionRespuesta.getMensajeCompuesto());
                        adapterNotification.add(notificacion);
                    }
                }
                // The adapter is set even when the list is empty, so the view shows the new
                // adapter's content in place of any earlier rows.
                listViewNotificacion.setAdapter(adapterNotification);
            }
        } catch (NullPointerException e) {
            e.getMessage();
            e.getStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering balances the register call in onCreate, so the bus stops delivering to a
        // destroyed activity.
        BusStation.getBus().unregister(this);
    }


    @Subscribe
    public void receivedBus(String strMessage) {

        // Any posted String containing "notificacion" triggers a save and reload. Other messages
        // are ignored.
        if (strMessage.contains("notificacion")) {
            // The pushed notification is saved, then listed again in a fresh adapter.
            adapterNotification = new NotificationRowAdapter(this, R.layout.notification_row_adapter);
            // Without the fresh adapter, showNotifications would append every stored row a second
            // time after the rows already shown.
            new saveNotifications().execute();
        }

    }


    public void setActionBar(String titulo, Boolean mostrarHome) {

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
        actionBar.setHomeButtonEnabled(mostrarHome);

        // Example: "" hides the title and shows img, while "Notificaciones" shows the title and
        // hides img.
        boolean mostrarTitulo = titulo.length() > 0 ? true : false;
        actionBar.setDisplayShowTitleEnabled(mostrarTitulo);

        if (mostrarTitulo) {
            actionBar.setTitle(titulo);
            img.setVisibility(View.GONE);
        } else {
            img.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean regreso = false;

        // Home returns to HomeActivity and finishes this screen. Any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(mainIntent);
                finish();
                regreso = true;
                break;
            default:
                regreso = super.onOptionsItemSelected(item);
                break;
        }

        return regreso;

    }

    @Override
    public void onBackPressed() {
        // Back always goes to HomeActivity instead of the previous screen, and this activity is
        // finished.
        Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * The task below declares its own resultData, which shadows this field.
     */
    ResultData resultData;

    /**
     * Calls marcarNotificacionLeida for the deleted notification off the UI thread. Errors are
     * only logged, and the result stays in the task's own field.
     */
    class ReadedNotificationAsyncTask extends AsyncTask<Void, Void, Void> {

        private ResultData<LoginInfo> resultData;

        public ReadedNotificationAsyncTask() {
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                resultData = VCHISuite.AutenticationSuite.marcarNotificacionLeida(idPaciente, itemToDelete.getIdNotification());
            } catch (Exception e) {
                LogManager.Logger.logError("ReadedNotificationAsyncTask", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }



    /**
     * Runs after a push message. For each id in the login's Notificaciones list it fetches the
     * notification, builds a stored row and inserts it if absent, then refreshes the list.
     */
    public class saveNotifications extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            ConfigurateNotificacion configNotificacionToSave;
            HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());

            String listaNotificaciones = LoginInfoApp.getLoginInfo().Notificaciones;

            // A null list means there is nothing to save, so only the refresh in onPostExecute
            // runs.
            if (listaNotificaciones != null) {
                // Example: "a,,b" splits into "a", "" and "b", and the empty piece is skipped
                // below. String.split drops trailing empty pieces, so "a,b," gives just two.
                String[] notificacionesLogin = listaNotificaciones.split(",");
                idPaciente = LoginInfoApp.getLoginInfo().idPaciente;

                if (notificacionesLogin.length > 0) {

                    for (String sId : notificacionesLogin) {
                        if (!sId.isEmpty()) {
                            // Spaces around an id, as in "a, b", are removed before the lookup.
                            sId = sId.trim();
                            Notification resToSave = new Notification();
                            // One network query is made per id, each on this background thread.
                            resToSave = SalesForceService.Query.getNotification(sId).getData();
                            configNotificacionToSave = new ConfigurateNotificacion();

                            // Each row is stamped with the time it is saved here, as
                            // month/day/year followed by 24-hour hours:minutes:seconds.
                            DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            Date fechaActual = Calendar.getInstance().getTime();
                            String fecha = df.format(fechaActual);

                            // Stored ids are cut to 15 characters, the same length the tap handler
                            // uses for read updates.
                            String idNotificacion15 = resToSave.idNotification.substring(0, 15);

                            configNotificacionToSave.setIdNotification(idNotificacion15);
                            configNotificacionToSave.setIdPaciente(LoginInfoApp.getLoginInfo().idPaciente);
                            configNotificacionToSave.setTituloNotificacion(resToSave.tituloNotificacion);
                            configNotificacionToSave.setNotificacionDetalle(resToSave.notificacionDetalle);
                            configNotificacionToSave.setUrlImagen(resToSave.urlImagen);
                            configNotificacionToSave.setCallToAction(resToSave.callToAction);
                            configNotificacionToSave.setLabelCallToAction(resToSave.labelCallToAction);
                            configNotificacionToSave.setUrlCallToAction(resToSave.urlCallToAction);
                            configNotificacionToSave.setNotificacionLeida("false");
                            configNotificacionToSave.setTextoLargo(resToSave.textoLargo);

                            // textoLargo is compared with the text "null". Any other value, even
                            // an empty one, marks the message compound, so a tap opens
                            // NotificacionCompuestaActivity.
                            if (!resToSave.textoLargo.equals("null")) {
                                configNotificacionToSave.setMensajeCompuesto("true");
                            } else {
                                configNotificacionToSave.setMensajeCompuesto("false");
                            }

                            configNotificacionToSave.setNotificacionFecha(fecha);


                            // The two existence checks stop a repeated push of the same id from
                            // adding duplicate rows. Each table is checked separately.
                            if (!configSessionDB.existNotificacion(idPaciente, idNotificacion15)) {
                                configSessionDB.insertNotificacion(idPaciente, idNotificacion15);
                            }

                            if (!configSessionDB.existNotificacionPush(idPaciente, idNotificacion15)) {
                                configSessionDB.insertNotificacionPush(configNotificacionToSave);
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // onPostExecute runs on the UI thread, so the list can be refreshed here into the
            // adapter that receivedBus created.
            showNotifications();
        }
    }

}
