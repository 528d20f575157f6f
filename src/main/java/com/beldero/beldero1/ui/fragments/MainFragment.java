/*
 * Home screen shown after login: it greets the user, shows the video-consultation hours and price,
 * and offers chat and video buttons according to the flags in the login data. Chat goes through
 * showChat, which updates the chat flags in the settings store and opens a Helpshift conversation
 * tagged with plan, country, phone and age. Video goes through irVideo, which checks the network,
 * may let the user pick a dependent, and runs ValidacionesCitasAsyncTask. That task's result leads
 * to queueing the call, collecting extra data in DatosAdicionales, starting a payment, or showing
 * a message. The fields loginInfo, progress, paypalPago and the two pending fields are shared
 * across these steps, and patientServicePending carries the patient from startActivityForResult to
 * onActivityResult. A broadcast receiver is registered in onResume and unregistered in onPause,
 * and it keeps the unread-chat badge up to date.
 */
package com.beldero.beldero1.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.helpshift.Helpshift;
import com.helpshift.support.Support;
import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.DatosAdicionales;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.PlantillaActivity;
import com.beldero.beldero1.ui.gcm.RegisterGcm;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ListSelectorDialog;
import com.galviren.controls.PayPalPaymentMC;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.EncuestaApp;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResultData;
import com.galviren.library.domain.VCData;
import com.galviren.library.domain.ValidateQuote;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.Configuration;
import com.galviren.library.resource.ListData;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.library.utilities.Connection;
import com.galviren.utilities.validators.Texts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import materialdesign.views.ButtonFloat;

/**
 * Nearly every lifecycle and UI method is guarded by loginInfo being non-null, because onCreate
 * builds paypalPago, progress, registro and the chat tag strings only in that case.
 */
public class MainFragment extends Fragment {

    //region ------------------------------ Enums ------------------------------------------------
    public enum TipoCita {CHAT, VIDEOCONFERENCE}

    //endregion
    //region ------------------------------ Internal Members ---------------------------------------
    public static PayPalPaymentMC paypalPago;

    /**
     * Root view inflated in onCreateView. The button handlers, the receiver and the background
     * tasks look up their widgets through it, so it must be set before any of them run.
     */
    View fragmentView;
    /**
     * Application context when AppGlobal has one, otherwise the activity. showChat passes it when
     * cancelling notifications.
     */
    public Context localContext;
    /**
     * Progress dialog shared by ShowVideoConferenceAsyncTask and the auto-login refresh. It exists
     * only when onCreate found login info, which is why onPause null-checks it.
     */
    public ProgressDialog progress;
    /**
     * These four hold ready-made "label: value" strings built in onCreate. showChat sends them as
     * Helpshift tags.
     */
    private String pais;
    private String edad;
    private String telephone;
    private String tipoPlan;
    private RegisterGcm registro;
    private LoginInfo loginInfo;
    /**
     * Patient and appointment type set through newInstance. onResume acts on the pair once and
     * then clears both.
     */
    private PatientService pacienteACitaDep;
    private TipoCita tipocitaDepte;
    /**
     * Reset to false on every validation result. It is set true only when no extra appointment
     * data is required, so the call or payment can go ahead at once.
     */
    private Boolean datosAdicionalesCorrectos = false;
    /**
     * Patient kept across startActivityForResult so onActivityResult can continue the flow. It
     * starts as an empty instance, so it is never null.
     */
    private PatientService patientServicePending = new PatientService();
    /**
     * Validation result kept for request code 3, so the payment insertion in onActivityResult can
     * use the result that asked for payment.
     */
    private ResultData<ValidateQuote> validateQuotePending = new ResultData<ValidateQuote>();
    /**
     * Cleared in onDetach. ValidacionesCitasAsyncTask checks it before building its progress
     * dialog against the activity.
     */
    private boolean attachedToActivity = true;
    //endregion
    //region ------------------------------ Constructor & Factory Methods --------------------------
    public MainFragment() {

    }

    /**
     * Despite the name, this does not create an object. It stores a deferred request on this
     * instance and returns this so a caller can chain it into a fragment transaction. The request
     * is then carried out by onResume.
     */
    public MainFragment newInstance(PatientService pacienteACita, TipoCita tiposervicio) {
        pacienteACitaDep = pacienteACita;
        tipocitaDepte = tiposervicio;
        return this;
    }

    //endregion
    //region ------------------------------ Lifecycle Methods --------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login data comes from the process-wide LoginInfoApp holder, not from the fragment
        // arguments.
        loginInfo = LoginInfoApp.getLoginInfo();
        // Without login info the user goes back to the login screen and the host activity
        // finishes. The setup below is skipped in that case, and so are the views and the
        // resume and pause work that rest on it.
        if (loginInfo == null) {
            LoginInfoApp.setLoginInfo(null);
            cerrarSesion();
        } else {
            // The host activity must be a PlantillaActivity, or this cast throws
            // ClassCastException. The same cast appears wherever the action bar, fragment
            // replacement or notification cancelling is used.
            paypalPago = new PayPalPaymentMC((PlantillaActivity) getActivity());
            progress = new ProgressDialog(getActivity());

            SettingApp setting = new SettingApp();
            setting.storeFirstTime(false);
            // The application context is preferred so the value does not hold on to the activity.
            // It falls back to the activity when AppGlobal has no context.
            localContext = (AppGlobal.getAppContext() != null) ? AppGlobal.getAppContext() : getActivity();
            // For example, a clasePlan of "Gold" gives "tipo de plan: gold". Country is also
            // lower-cased, while phone and age are formatted as they are.
            tipoPlan = String.format("tipo de plan: %s", loginInfo.clasePlan.toLowerCase());
            pais = String.format("país: %s", loginInfo.pais.toLowerCase());
            telephone = String.format("teléfono: %s", loginInfo.telefono);
            edad = String.format("edad: %s", loginInfo.edad);

            // Clears the read flag on entry. onResume reconciles this flag with the Helpshift
            // validation setting.
            setting.storeStatusMsjReaded(false);
            // Kept so onResume can check Play Services each time the screen returns.
            registro = new RegisterGcm(getActivity());

            LogManager.Logger.sendLogScreen("Home");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.main, container, false);

        // Without this call, onCreateOptionsMenu is never invoked and the logout action would not
        // appear.
        setHasOptionsMenu(true);

        // Without login data the layout is returned bare, since onCreate has already sent the user
        // to the login screen.
        if (loginInfo != null) {
            InitControls();
        }

        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menuactionmain, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Logout sends the user to the login activity and finishes the host. It then clears
            // the Helpshift user that showChat set with setUserIdentifier.
            case R.id.action_cerrar:
                cerrarSesion();
                Helpshift.logout();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 comes from the "go to appointment" path and code 3 from the "payment required"
        // path, both after DatosAdicionales. The flow continues only when that activity returns
        // RESULT_FIRST_USER; any other result ends it quietly.
        if (requestCode == 1) {
        } else if (requestCode == 2) {
            switch (resultCode) {
                case Activity.RESULT_FIRST_USER:
                    // Uses the patient saved just before startActivityForResult. The original
                    // task's local variables are gone by now.
                    showVideoConference(patientServicePending);
                    break;
            }
        } else if (requestCode == 3) {
            switch (resultCode) {
                case Activity.RESULT_FIRST_USER:

                    // Finishes the deferred payment path: it sets the patient on the shared
                    // payment helper and inserts the payment record with the saved validation
                    // result.
                    paypalPago.setPacienteACita(patientServicePending);
                    PayPalPaymentMC.InsertaActualizaPago insertarPago = new PayPalPaymentMC.InsertaActualizaPago(getActivity().getApplicationContext(), PayPalPaymentMC.PagoServicio.INSERTAR, validateQuotePending);
                    insertarPago.showWithActivity = true;
                    insertarPago.execute("");

                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // paypalPago is created only in the logged-in branch of onCreate, so its service is
        // stopped only under the same condition.
        if (loginInfo != null) {
            paypalPago.stopServicio();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        attachedToActivity = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume work needs registro and the views set up by InitControls, and those exist only
        // with login data.
        if (loginInfo == null) {
            return;
        }
        // Checked on every resume so push registration can respond if Play Services changed while
        // the screen was away.
        registro.checkPlayServices();
        ((PlantillaActivity) getActivity()).showActionBar();
        Boolean msjLeidoSetting = new SettingApp().isMsjReaded();
        Boolean validarMensajesHelpshift = new SettingApp().getValidarMsjHelpshift();
        // The two blocks cover every case, so the read flag always ends up false. When the message
        // was read and Helpshift validation is off, the chat-active and message-received flags are
        // also cleared. For example, read=true with validation=false clears all three, while
        // read=false only rewrites read=false.
        if (msjLeidoSetting && !validarMensajesHelpshift) {
            new SettingApp().storeStatusChatActive(false);
            new SettingApp().storeStatusMsjReaded(false);
            new SettingApp().storeMsjReceivedHelpshift(false);
        }
        if (!msjLeidoSetting || validarMensajesHelpshift) {
            new SettingApp().storeStatusMsjReaded(false);
        }
        // CHAT always opens the main patient's chat and does not use the stored patient, while
        // VIDEOCONFERENCE validates the stored patient. Clearing both fields makes the request run
        // on the first resume only.
        if (pacienteACitaDep != null && tipocitaDepte != null) {
            switch (tipocitaDepte) {
                case CHAT:
                    PatientService dependentePrincipal = new PatientService();
                    showChat(dependentePrincipal.getMainPatient());
                    break;
                case VIDEOCONFERENCE:
                    validarCitaUser(pacienteACitaDep);
                    break;
            }
            pacienteACitaDep = null;
            tipocitaDepte = null;
        }

        // May start a background login refresh that uses the shared progress dialog.
        actualizarDataAutoLogin();

        // Registered on the application context under the "main_notification_service" action.
        // onPause must unregister it under the same loginInfo guard, or the receiver stays
        // registered after the fragment leaves.
        getActivity().getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("main_notification_service"));

        // Badge from the stored count. For example, 3 shows the circle with "3", while 0 or less
        // hides both and resets the text to "0".
        int numeroMensajes = new SettingApp().getChatMessageCount();
        TextView txtNumero = (TextView) fragmentView.findViewById(R.id.textView3);
        View circulo = fragmentView.findViewById(R.id.pendingMessages);
        if (numeroMensajes > 0) {
            circulo.setVisibility(View.VISIBLE);
            txtNumero.setVisibility(View.VISIBLE);
            txtNumero.setText(String.valueOf(numeroMensajes));
        } else {
            circulo.setVisibility(View.INVISIBLE);
            txtNumero.setVisibility(View.INVISIBLE);
            txtNumero.setText("0");
        }

        // The click handlers disable these widgets to block double taps. Re-enabling them here
        // makes chat usable again after returning from the conversation.
        ButtonFloat boton_chat = (ButtonFloat) fragmentView.findViewById(R.id.botonChat);
        boton_chat.setEnabled(true);

        ButtonFloat boton_vc = (ButtonFloat) fragmentView.findViewById(R.id.botonVideoConference);
        boton_vc.setEnabled(true);

        TextView labelChat = (TextView) fragmentView.findViewById(R.id.labelChat);
        labelChat.setEnabled(true);

        TextView labelVideoC = (TextView) fragmentView.findViewById(R.id.labelVideoC);
        labelVideoC.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed so no dialog window is left attached while the fragment is paused.
        if (progress != null) {
            progress.dismiss();
        }
        // Unregisters only when onResume would have registered the receiver. Unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (loginInfo != null) {
            getActivity().getApplicationContext().unregisterReceiver(mMessageReceiver);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //endregion
    //region ------------------------------ Action Methods -----------------------------------------
    private void cerrarSesion() {

        // Starts the login screen and then finishes the host, so Back does not return to the home
        // screen.
        Intent i = new Intent(getActivity(), LoginPacienteActivity.class);
        startActivity(i);
        getActivity().finish();
    }

    //endregion
    //region ------------------------- User Interface Methods --------------------------------------

    private void InitControls() {

        ((PlantillaActivity) getActivity()).setActionBar("", false);

        // InitControls reads LoginInfoApp directly rather than the loginInfo field, so it reflects
        // whatever login data is stored globally at the moment the view is built.
        TextView labelSaludo = (TextView) fragmentView.findViewById(R.id.labelSaludo);
        TextView textHorario = (TextView) fragmentView.findViewById(R.id.texto_vc_horario);

        // The badge starts hidden. onResume and the receiver decide whether to show it.
        View circulo = fragmentView.findViewById(R.id.pendingMessages);
        TextView txtNumero = (TextView) fragmentView.findViewById(R.id.textView3);
        circulo.setVisibility(View.INVISIBLE);
        txtNumero.setVisibility(View.INVISIBLE);

        String horario = "";
        // Equal start and end hours select the horario_corrido text. Otherwise the hours are
        // converted to 12-hour form and joined with a dash, for example start "08:00" and end
        // "20:00" become two converted times separated by "-".
        if (LoginInfoApp.getLoginInfo().horaInicio.equals(LoginInfoApp.getLoginInfo().horaFin)) {
            horario = getActivity().getResources().getString(R.string.horario_corrido);
        } else {
            horario = Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaInicio) + "-" + Texts.Utilities.Convert24to12(LoginInfoApp.getLoginInfo().horaFin);
        }
        String textoHorario = String.format(getActivity().getResources().getString(R.string.texto_vc_horario), horario);
        textHorario.setText(textoHorario);

        TextView textCosto = (TextView) fragmentView.findViewById(R.id.texto_vc_costo);

        String precio = LoginInfoApp.getLoginInfo().PrecioHome;
        String msjCosto = String.format(getActivity().getResources().getString(R.string.texto_vc_costo), precio);
        textCosto.setText(msjCosto);
        // The cost text is formatted first and then hidden when the price is null or "0". A null
        // price would be formatted as "null" but never shown.
        if (precio == null || precio.equals("0")) {
            textCosto.setVisibility(View.GONE);
        }

        ButtonFloat botonChat = (ButtonFloat) fragmentView.findViewById(R.id.botonChat);
        ButtonFloat botonVideo = (ButtonFloat) fragmentView.findViewById(R.id.botonVideoConference);

        setGreetings(labelSaludo);

        // Each feature block is hidden when its flag is off. The image below is shown only when
        // both chat and video are offered.
        if (!LoginInfoApp.getLoginInfo().AccesoVCApp) {
            LinearLayout vcLinearLayout = (LinearLayout) fragmentView.findViewById(R.id.vcMainLinear);
            vcLinearLayout.setVisibility(View.GONE);
        }

        if (!LoginInfoApp.getLoginInfo().chat) {
            LinearLayout vcLinearLayout = (LinearLayout) fragmentView.findViewById(R.id.chatMainLinear);
            vcLinearLayout.setVisibility(View.GONE);
        }

        if (!LoginInfoApp.getLoginInfo().AccesoVCApp || !LoginInfoApp.getLoginInfo().chat) {
            ImageView imageView = (ImageView) fragmentView.findViewById(R.id.imageView);
            imageView.setVisibility(View.GONE);
        }
        TextView chat = (TextView) fragmentView.findViewById(R.id.labelChat);
        TextView video = (TextView) fragmentView.findViewById(R.id.labelVideoC);

        // Wires both the floating buttons and their labels, so tapping either one starts the same
        // flow.
        setButtons(botonChat, botonVideo, chat, video);


    }

    private void setButtons(final ButtonFloat botonChat, final ButtonFloat botonVideo, final TextView chat, final TextView video) {
        // getResources needs the fragment to be attached, which holds here because InitControls
        // runs from onCreateView.
        botonChat.setBackgroundColor(getResources().getColor(R.color.LightBlue700));
        // The chat button stays disabled after a tap until onResume enables it again, which
        // prevents opening two conversations.
        botonChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                PatientService dependentePrincipal = new PatientService();
                showChat(dependentePrincipal.getMainPatient());

                //ir chat depdente principal
                botonChat.setEnabled(false);
            }
        });

        botonVideo.setBackgroundColor(getResources().getColor(R.color.LightGreen700));
        botonVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabled at once to block repeat taps. irVideo enables it again after starting
                // its flow.
                botonVideo.setEnabled(false);
                // The intro dialog appears while the stored flag is false. Its callback stores
                // true before continuing, so later taps go straight to irVideo.
                Boolean firstTimeVc = new SettingApp().getFirstTimeVC();
                if (!firstTimeVc) {
                    FirstTimeVC firstTime = new FirstTimeVC(getActivity());
                    firstTime.setFirstTimeVCListener(new FirstTimeVC.FirstTimeVCListener() {
                        @Override
                        public void setFirstTimeVCListener(View v) {
                            new SettingApp().storeFirstTimeVC(true);
                            irVideo();
                        }
                    });
                    firstTime.show();
                } else {
                    irVideo();
                }
            }
        });

        // The label repeats the button's chat behaviour, including disabling itself until the next
        // resume.
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PatientService dependentePrincipal = new PatientService();
                showChat(dependentePrincipal.getMainPatient());
                chat.setEnabled(false);
            }
        });

        // Same first-time gate as the video button, so the intro appears once whichever widget is
        // tapped first.
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                video.setEnabled(false);
                Boolean firstTimeVc = new SettingApp().getFirstTimeVC();
                if (!firstTimeVc) {
                    FirstTimeVC firstTime = new FirstTimeVC(getActivity());
                    firstTime.setFirstTimeVCListener(new FirstTimeVC.FirstTimeVCListener() {
                        @Override
                        public void setFirstTimeVCListener(View v) {
                            new SettingApp().storeFirstTimeVC(true);
                            irVideo();
                        }
                    });
                    firstTime.show();
                } else {
                    irVideo();
                }
            }
        });
    }

    /**
     * Video access is decided by connection type. With no network the user gets a no-internet
     * notice. On Wi-Fi the flow continues. On mobile data it continues only after confirmation,
     * and only if AccesoVCsinWifi is set. Any other case shows a Wi-Fi-only notice.
     */
    private void irVideo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
            if (Connection.networkConnectionType(connectivityManager) == Connection.ConnectivityType.WIFI) {
                // When dependents may be chosen, the list is loaded first and the choice leads to
                // validation. Otherwise the main patient is validated directly.
                if (loginInfo.PermitirEscogerDependiente) {
                    new ListaDependientesAsyncTask(TipoCita.VIDEOCONFERENCE).execute();
                } else {
                    PatientService dependentePrincipal = new PatientService();
                    validarCitaUser(dependentePrincipal.getMainPatient());
                }
            } else {
                if (LoginInfoApp.getLoginInfo().AccesoVCsinWifi && Connection.networkConnectionType(connectivityManager) == Connection.ConnectivityType.MOBILE) {
                    final DialogInformation msjInfo = new DialogInformation().newInstance();
                    msjInfo.setContent(getActivity().getString(R.string.AccesoVCsinWifi));
                    msjInfo.setTitulo(getActivity().getString(R.string.labelaviso));
                    msjInfo.setCancelOkButtons();
                    msjInfo.setTextOkButton("CONTINUAR");
                    msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                        @Override
                        public void setDialogOnClickListener(boolean type) {
                            // The flow continues only when the dialog reports true. A false value
                            // just closes the warning.
                            if (type) {
                                if (loginInfo.PermitirEscogerDependiente) {
                                    new ListaDependientesAsyncTask(TipoCita.VIDEOCONFERENCE).execute();
                                } else {
                                    PatientService dependentePrincipal = new PatientService();
                                    validarCitaUser(dependentePrincipal.getMainPatient());
                                }
                            }
                        }
                    });
                    msjInfo.show(getFragmentManager(), "info");
                } else {
                    final DialogInformation msjInfo = new DialogInformation().newInstance();
                    msjInfo.setTitulo(getString(R.string.labelaviso));
                    msjInfo.setContent(getString(R.string.soloWiFi));
                    msjInfo.show(getFragmentManager(), "info");
                }
            }
        } else {
            final DialogInformation msjInfo = new DialogInformation().newInstance();
            msjInfo.setTitulo(getString(R.string.labelaviso));
            msjInfo.setContent(getString(R.string.msgNoInternet));
            msjInfo.show(getFragmentManager(), "info");
        }

        // The dialogs and tasks above run asynchronously, so the widgets are enabled again as soon
        // as the flow has started, not when it finishes.
        ButtonFloat boton_vc = (ButtonFloat) fragmentView.findViewById(R.id.botonVideoConference);
        boton_vc.setEnabled(true);

        TextView labelVideoC = (TextView) fragmentView.findViewById(R.id.labelVideoC);
        labelVideoC.setEnabled(true);
    }

    /**
     * Hour ranges are 4 to 11 for morning, 12 to 18 for afternoon, and 19 to 23 or 0 to 3 for
     * night. For example, 03:59 counts as hour 3 and gets the night greeting, while 04:00 gets the
     * morning one.
     */
    private void setGreetings(TextView labelSaludo) {
        Integer hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String saludo = "";
        Resources res = getResources();

        if (hora > 3 && hora < 12) {
            saludo = res.getString(R.string.saludomanana);
        } else if (hora >= 12 && hora < 19) {
            saludo = res.getString(R.string.saludotarde);
        } else if (hora >= 19 || hora <= 3) {
            saludo = res.getString(R.string.saludonoche);
        }

        String nombre = LoginInfoApp.getLoginInfo().nombre;
        // The chosen greeting resource must contain a %s placeholder, which takes the user's name.
        labelSaludo.setText(String.format(saludo, LoginInfoApp.getLoginInfo().nombre));
    }

    //endregion
    //region ------------------------------ Nested Classes -----------------------------------------
    //region ------------------------------ ListaDependientesAsyncTask -----------------------------
    private class ListaDependientesAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the loaded dependents so the selection listener can match the chosen name back to
         * a PatientService.
         */
        ArrayList<PatientService> listaDependientes;
        ResultData<ArrayList<PatientService>> resultData;
        /**
         * Built when the task is constructed, so fragmentView must already exist when the task is
         * created.
         */
        ProgressDialog progressDialog = new ProgressDialog(fragmentView.getContext());
        TipoCita tipoCita;

        ListaDependientesAsyncTask(TipoCita tipoCita) {
            this.tipoCita = tipoCita;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The network call runs on the background thread. Its result is read only in
            // onPostExecute, on the main thread.
            resultData = ListData.PatientData.getDependents();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();

            if (resultData.isOk()) {
                listaDependientes = resultData.getData();
                // Names keep the same positions as the list. An entry whose toString is the text
                // "null" leaves a null slot in the array.
                String[] name = new String[listaDependientes.size()];
                for (int i = 0; i < listaDependientes.size(); i++) {
                    if (!listaDependientes.get(i).toString().equals("null")) {
                        name[i] = listaDependientes.get(i).toString();
                    }
                }
                // This local dialog variable shadows the listaDependientes field, which is why the
                // default branch reads the field through ListaDependientesAsyncTask.this.
                ListSelectorDialog listaDependientes = ListSelectorDialog.newInstance(getActivity(), getString(R.string.dependientes), name);
                listaDependientes.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                    @Override
                    public void setItemSelected(String item) {
                        switch (item) {
                            // "Alguien más" opens the dependent registration screen and passes it
                            // a fresh MainFragment and the appointment type, so the request can be
                            // finished after registration.
                            case "Alguien más":
                                RegistroDependienteFragment fragmentCitaUsuario = new RegistroDependienteFragment();
                                ((PlantillaActivity) getActivity()).replaceFragment(fragmentCitaUsuario.newInstance(new MainFragment(), tipoCita));

                                break;
                            // "Para mí" routes the main patient to chat or to validation,
                            // depending on the appointment type this task was created with.
                            case "Para mí":
                                switch (tipoCita) {
                                    case CHAT:
                                        PatientService dependentePrincipal = new PatientService();
                                        showChat(dependentePrincipal.getMainPatient());
                                        break;
                                    case VIDEOCONFERENCE:
                                        PatientService dependentePrincipal1 = new PatientService();
                                        validarCitaUser(dependentePrincipal1.getMainPatient());
                                        break;
                                }

                                break;
                            default:
                                // Any other entry is matched by full name. The loop does not stop
                                // at the first match, so two dependents with the same name would
                                // each start the flow.
                                for (PatientService dependiente : ListaDependientesAsyncTask.this.listaDependientes) {
                                    if (String.format("%s", dependiente.Nombre_Completo).equals(item)) {

                                        switch (tipoCita) {
                                            case CHAT:
                                                showChat(dependiente);
                                                break;
                                            case VIDEOCONFERENCE:
                                                validarCitaUser(dependiente);
                                                break;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                });
                listaDependientes.show(getFragmentManager(), "dependientes");
            } else {
                // A failed load shows the service's message under a fixed "Aviso" title.
                final DialogInformation dialog = new DialogInformation().newInstance();
                dialog.setContent(resultData.getMessage());
                dialog.setTitulo("Aviso");
                dialog.show(getFragmentManager(), "Info");
            }
        }
    }

    /**
     * Resets the unread count to 0 and marks the chat as read and active before opening the
     * conversation, so the badge and notification state match an open chat.
     */
    public void showChat(PatientService dependiente) {
        ((PlantillaActivity) getActivity()).cancelarNotificaciones(localContext);

        SettingApp setting = new SettingApp();
        setting.storeChatMessageCount(0);
        setting.storeStatusMsjReaded(true);
        setting.storeStatusChatActive(true);
        setting.storeMsjReceivedHelpshift(false);

        LogManager.Logger.sendLogScreen("Chat");
        LogManager.Logger.sendLogEvent("Helpshift", "Iniciar Chat", "Iniciar Chat");
        String name;
        ProgressDialog progress = new ProgressDialog(fragmentView.getContext());
        progress.show();

        // Server type "1" marks the test server. In that case a "Pruebas" tag is added and the
        // display name gets a test prefix. Otherwise the fifth tag is an empty string.
        boolean isTestServer = Configuration.Connection.getTypeServidor().equals("1");
        String[] tags = {tipoPlan, pais, telephone, edad, isTestServer ? "Pruebas" : ""};
        // Custom metadata carries the tag array under "hs-tags", and the whole map is nested under
        // "hs-custom-metadata" in the conversation options.
        HashMap keysHelpshift = new HashMap();
        keysHelpshift.put("Data Paciente", "Datos Principales Paciente");
        keysHelpshift.put("hs-tags", tags);
        final HashMap<String, Serializable> metaData = new HashMap<>();
        // The contact-us form is never offered, the user is taken straight to the conversation,
        // and name and email fields are hidden because they are set from the login data.
        metaData.put("enableContactUs", Support.EnableContactUs.NEVER);
        metaData.put("gotoConversationAfterContactUs", true);
        metaData.put("hideNameAndEmail", true);
        metaData.put("hs-custom-metadata", keysHelpshift);
        if (isTestServer) {
            name = String.format("Pruebas Beldero, %s", dependiente.Nombre_Completo);
        } else {
            // name is assigned exactly once on each branch, so it is effectively final and the
            // anonymous listener below can capture it.
            name = dependiente.Nombre_Completo;
        }

        final String email = LoginInfoApp.getLoginInfo().correo;

        progress.dismiss();

        // First-time intro pattern: the first call shows the chat intro, and its button stores the
        // flag and opens the conversation. Later calls open it directly.
        Boolean firstTimeChat = new SettingApp().getFirstTimeChat();
        if (!firstTimeChat) {
            FirstTimeChat firsTimeChat = new FirstTimeChat(getActivity());
            firsTimeChat.setFirstTimeChatListener(new FirstTimeChat.FirstTimeChatListener() {
                @Override
                public void setFirstTimeOnClickListener(View boton) {
                    new SettingApp().storeFirstTimeChat(true);
                    Helpshift.setUserIdentifier(dependiente.Paciente_Id);
                    Helpshift.setNameAndEmail(name, email);
                    Helpshift.showConversation(getActivity(), metaData);
                }
            });
            firsTimeChat.show();
        } else {
            Helpshift.setUserIdentifier(dependiente.Paciente_Id);
            Helpshift.setNameAndEmail(name, email);
            Helpshift.showConversation(getActivity(), metaData);
        }

    }

    //endregion
    //region ------------------------------ ShowVideoConferenceAsyncTask ---------------------------
    public class ShowVideoConferenceAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Puts the patient in the video-call queue on a background thread. On success the home
         * screen is replaced by the video conference screen with the returned call data.
         */
        ResultData<VCData> resultado;
        PatientService pacienteACita;

        public ShowVideoConferenceAsyncTask(PatientService pacienteCita) {
            pacienteACita = pacienteCita;
        }

        @Override
        protected void onPreExecute() {
            // Uses the fragment's shared progress dialog rather than one of its own.
            progress.setMessage(getString(R.string.espere));
            if (progress != null) {
                progress.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // When the call throws, the error is logged and the result is marked with status
                // "failed", so onPostExecute still has a non-null result to read.
                resultado = VCHISuite.QuoteSuite.insertQueue(pacienteACita.Paciente_Id, false);
            } catch (Exception e) {
                LogManager.Logger.logError("Registro", e);
                if (resultado == null) {
                    resultado = new ResultData<VCData>();
                }
                resultado.status = "failed";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progress.dismiss();
            if (resultado.isOk()) {
                VCData result = resultado.getData();
                ((PlantillaActivity) getActivity()).replaceFragment(VideoConferenceFragment.newInstance(pacienteACita, result));
            } else {
                DialogInformation msjData = new DialogInformation().newInstance();
                msjData.setTitulo(getString(R.string.labelaviso));
                msjData.setContent(resultado.getMessage());
                msjData.show(getFragmentManager(), "info");
            }
        }
    }
    //endregion
    //region ------------------------------ ValidarCitas -------------------------------------------

    public class ValidacionesCitasAsyncTask extends AsyncTask<String, Void, Void> {

        /**
         * The context is captured when the task is created (the activity in validarCitaUser). It
         * is used for the service call and for the payment insertion.
         */
        Context contexto;
        /**
         * This progress field shadows the fragment's shared dialog, so dismissing it here does not
         * affect the other tasks.
         */
        ProgressDialog progress;
        PatientService pacienteACita;
        ResultData<ValidateQuote> resultado;
        String id;

        public ValidacionesCitasAsyncTask(PatientService pacienteCita, Context act) {
            pacienteACita = pacienteCita;
            contexto = act;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created only while the fragment is attached and has an activity.
            // Otherwise the task runs without one.
            if (attachedToActivity) {
                Context contextoActual = getActivity();
                if (contextoActual != null) {
                    progress = new ProgressDialog(contextoActual);
                    progress.setMessage(getString(R.string.espere));
                    if (progress != null) {
                        progress.show();
                    }
                }
            }

        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                id = pacienteACita.Paciente_Id;
                // The patient id is read on the background thread just before the call.
                resultado = VCHISuite.QuoteSuite.validateQuote(id, contexto, false);
            } catch (Exception e) {
                LogManager.Logger.logError("Registro", e);
                if (resultado == null) {
                    resultado = new ResultData<>();
                }
                resultado.status = "failed";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progress.isShowing()) {
                progress.dismiss();
                progress.hide();
            }
            // Each result starts from "extra data not confirmed". Only branches that do not need
            // DatosAdicionales set it to true.
            datosAdicionalesCorrectos = false;
            // Decision on IrACita and Cobrar: go without charge and no message leads to extra data
            // (request 2) or the call; no go and no charge shows the message; no go with a charge
            // leads to extra data (request 3) or payment; go with a message shows it first. Go
            // together with a charge matches no branch.
            if (resultado.isOk()) {
                // The survey list is published only when the validation returned data and the
                // login carries a survey.
                if (resultado.getData() != null && LoginInfoApp.getLoginInfo().Encuesta != null) {
                    EncuestaApp.setEncuestaArrayList(LoginInfoApp.getLoginInfo().Encuesta);
                }
                boolean cobrar = resultado.getData().Cobrar;
                boolean irCita = resultado.getData().IrACita;
                // Builds the user-facing text by filling the message template with its parameters.
                // An empty result means there is nothing to tell the user.
                String mensaje = resultado.getMessageWithParameters(resultado.getData().Mensaje, resultado.getData().getParametros());

                if (irCita && !cobrar && mensaje.isEmpty()) {
                    if (resultado.getData().CompletarDatosCita) {
                        Intent i = new Intent(getActivity(), DatosAdicionales.class);
                        // The patient must be stored before launching, because onActivityResult
                        // with code 2 queues the call for patientServicePending.
                        patientServicePending = pacienteACita;
                        startActivityForResult(i, 2);
                    } else {
                        datosAdicionalesCorrectos = true;
                    }
                    if (datosAdicionalesCorrectos) {
                        showVideoConference(pacienteACita);
                    }

                }
                if (!irCita && !cobrar) {
                    DialogInformation msj = new DialogInformation().newInstance();
                    msj.setTitulo(getString(R.string.labelaviso));
                    msj.setContent(mensaje);
                    msj.show(getFragmentManager(), "info");
                }
                if (!irCita && cobrar) {
                    if (resultado.getData().CompletarDatosCita) {
                        Intent i = new Intent(getActivity(), DatosAdicionales.class);
                        patientServicePending = pacienteACita;
                        // Request code 3 also needs the validation result, since the payment
                        // insertion in onActivityResult is built from validateQuotePending.
                        validateQuotePending = resultado;
                        startActivityForResult(i, 3);
                    } else {
                        datosAdicionalesCorrectos = true;
                    }
                    if (datosAdicionalesCorrectos) {
                        // The payment helper needs the patient before the insertion so the later
                        // charge is linked to that patient.
                        paypalPago.setPacienteACita(pacienteACita);
                        PayPalPaymentMC.InsertaActualizaPago insertarPago = new PayPalPaymentMC.InsertaActualizaPago(contexto, PayPalPaymentMC.PagoServicio.INSERTAR, resultado);
                        insertarPago.execute("");
                    }
                }
                if (irCita && !cobrar && !mensaje.isEmpty()) {
                    DialogInformation msj = new DialogInformation().newInstance();
                    msj.setTitulo(getString(R.string.labelaviso));
                    msj.setContent(mensaje);
                    msj.show(getFragmentManager(), "info");
                    // The listener is set after show. Its callback does not check the boolean, so
                    // closing the message continues to extra data or the call whichever button was
                    // used.
                    msj.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                        @Override
                        public void setDialogOnClickListener(boolean type) {
                            if (resultado.getData().CompletarDatosCita) {
                                Intent i = new Intent(getActivity(), DatosAdicionales.class);
                                patientServicePending = pacienteACita;
                                startActivityForResult(i, 2);
                            } else {
                                datosAdicionalesCorrectos = true;
                            }
                            if (datosAdicionalesCorrectos) {
                                showVideoConference(pacienteACita);
                            }
                        }
                    });
                }

            } else {
                // Validation errors, including the "failed" status set after an exception, show
                // the service's message.
                DialogInformation msj = new DialogInformation().newInstance();
                msj.setTitulo(getString(R.string.labelaviso));
                msj.setContent(resultado.getMessage());
                msj.show(getFragmentManager(), "info");
            }
        }
    }


    public void validarCitaUser(PatientService patientDependent) {
        // getActivity() is taken at call time and becomes the task's context for both the service
        // call and any payment insertion.
        new ValidacionesCitasAsyncTask(patientDependent, getActivity()).execute();
    }

    public void showVideoConference(PatientService pacienteACita) {
        // Each call starts a new queue task, so calling it twice would queue the patient twice.
        new ShowVideoConferenceAsyncTask(pacienteACita).execute();
    }

    /**
     * Asks the user to confirm a charge. Accepting records the payment update as in process, with
     * amount and currency, and starts the charge for the given item. Declining records it as
     * cancelled. Both outcomes are logged as analytics events.
     */
    public void showMessagePayment(String mensaje, final String monto, final String moneda, final String producto) {
        final DialogInformation msjInfo = new DialogInformation().newInstance();
        msjInfo.setContent(mensaje);
        msjInfo.setCancelOkButtons();
        msjInfo.setTextOkButton("CONTINUAR");
        msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
            @Override
            public void setDialogOnClickListener(boolean type) {
                final ProgressDialog esperaPago = new ProgressDialog(fragmentView.getContext());
                if (type) {
                    msjInfo.dismiss();
                    esperaPago.show();

                    // The wait dialog closes after 1500 ms on a timer, independent of when the
                    // payment insertion or the charge actually finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            esperaPago.dismiss();
                        }
                    }, 1500);

                    PayPalPaymentMC.InsertaActualizaPago insertarPago = new PayPalPaymentMC.InsertaActualizaPago(getActivity(), PayPalPaymentMC.PagoServicio.ACTUALIZAR, null);
                    insertarPago.execute(getString(R.string.paymentUpdateProcess), monto, moneda, "", "", "", "");
                    paypalPago.setArticuloACobrar(monto, moneda, producto);
                    paypalPago.Cobrar();
                    LogManager.Logger.sendLogScreen("PayPal");
                    LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "Acepto");
                } else {
                    PayPalPaymentMC.InsertaActualizaPago insertarPago = new PayPalPaymentMC.InsertaActualizaPago(getActivity(), PayPalPaymentMC.PagoServicio.ACTUALIZAR, null);
                    insertarPago.execute(getString(R.string.paymentUpdateCanceled), monto, moneda, "", "");
                    LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "NoAcepto");
                    LogManager.Logger.sendLogScreen("NoPayPal");
                }
            }
        });
        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "MensajePago");
        LogManager.Logger.sendLogScreen("MensajePayPal");
        msjInfo.show(getFragmentManager(), "info");
    }
    //endregion

    private void actualizarDataAutoLogin() {

        // The last login time comes from settings. A stored value of 0 gives a very large gap and
        // so always triggers a refresh.
        SettingApp setting = new SettingApp();
        long lastTimeLogin = setting.getLastTimeLogin();
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastTimeLogin;
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

        // Refresh the login data after 8 hours or when it is flagged as outdated
        if (diffMinutes > 480 || !loginInfo.loginInfoAct) {
            // The refresh runs in the background and uses the shared progress dialog. That dialog
            // exists whenever this runs, because onResume returns early without login data.
            new AsyncTask<Void, Void, ResultData<LoginInfo>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progress.setMessage(getString(R.string.espere));
                    progress.show();
                }

                @Override
                protected ResultData<LoginInfo> doInBackground(Void... params) {
                    return VCHISuite.AutenticationSuite.validateAutologin();
                }

                @Override
                protected void onPostExecute(ResultData<LoginInfo> loginInfoResultData) {
                    super.onPostExecute(loginInfoResultData);
                    progress.dismiss();
                    if (loginInfoResultData.isOk()) {
                        // A successful refresh replaces only this fragment's loginInfo field, not
                        // the global LoginInfoApp value. A failure marks the data as outdated, so
                        // the next resume tries again at once.
                        loginInfo = loginInfoResultData.getData();
                    } else {
                        loginInfo.loginInfoAct = false;
                    }
                }
            }.execute();
        }
    }

    /**
     * Only broadcasts whose "origin" extra is "helpshift" update the badge. The count is read from
     * settings, not from the intent. The badge is only ever shown here; hiding it is left to
     * onResume.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String origin = intent.getStringExtra("origin");
            if (origin.equals("helpshift")) {
                SettingApp setting = new SettingApp();
                int countMessages = setting.getChatMessageCount();
                TextView mensajesEnTxt = (TextView) fragmentView.findViewById(R.id.textView3);
                View mensajesPendientes = fragmentView.findViewById(R.id.pendingMessages);
                if (countMessages > 0) {
                    mensajesPendientes.setVisibility(View.VISIBLE);
                    mensajesEnTxt.setVisibility(View.VISIBLE);
                    mensajesEnTxt.setText(String.valueOf(countMessages));
                }
            }
        }
    };
    //endregion
}
