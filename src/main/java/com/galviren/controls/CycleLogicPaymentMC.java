/*
 * Takes a payment through the PayPal Android SDK from one of two screens and then records the
 * outcome on the backend through VCHISuite.Payment. A constructor starts PayPalService with the
 * shared config. setArticuloACobrar must run before Cobrar, which opens PaymentActivity for a
 * result. The host screen passes its onActivityResult arguments to validarPago, which starts one
 * of the two AsyncTasks to mark the payment completed or cancelled. Each task calls the backend on
 * a worker thread, then shows a DialogInformation with the outcome and hands control back to the
 * screen. pacienteACita and userInfo are static, so every instance and both nested tasks share
 * them.
 */
package com.galviren.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.ProgramarCitaActivity;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResultData;
import com.galviren.library.domain.ValidateQuote;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.Configuration;
import com.galviren.library.service.classes.PagoCitaProgramada;

import java.math.BigDecimal;

public class CycleLogicPaymentMC {

    /**
     * Evaluated once at class load: a server type equal to "1" gives the sandbox environment, any
     * other value gives production. Because the field is static final, a later change in
     * Configuration has no effect until the process restarts.
     */
    private static final String CONFIG_ENVIRONMENT = Configuration.Connection.getTypeServidor().contentEquals("1")
            ? PayPalConfiguration.ENVIRONMENT_SANDBOX : PayPalConfiguration.ENVIRONMENT_PRODUCTION;

    /**
     * Read once at class load, like the environment, and baked into config below.
     */
    private static final String CONFIG_CLIENT_ID = Configuration.Connection.getClientIdPayPal();

    /**
     * validarPago ignores any result whose request code differs from this one.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    /**
     * One shared configuration is passed both when the service starts and with every
     * PaymentActivity launch, so both use the same environment and client id.
     */
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(CONFIG_ENVIRONMENT)
            .clientId(CONFIG_CLIENT_ID)
            .merchantName("Merchant")
            .languageOrLocale("es_MX")
            .acceptCreditCards(true)
            .merchantPrivacyPolicyUri(
                    Uri.parse("https://www.paypal.com/webapps/mpp/ua/privacy-full"))
            .merchantUserAgreementUri(
                    Uri.parse("https://www.paypal.com/webapps/mpp/ua/useragreement-full"));
    /**
     * Host screen; whether it is a HomeActivity or a ProgramarCitaActivity decides which task
     * validarPago starts.
     */
    Activity activity;
    /**
     * Decimal amount as text. articuloACobrar parses it with BigDecimal, so a null value throws
     * NullPointerException and a non-numeric one throws NumberFormatException.
     */
    private String monto;
    private String moneda;
    private String producto;
    /**
     * Written through the instance setter but read through the static getter, which the tasks'
     * dialog listeners use to open the video conference for this patient.
     */
    static PatientService pacienteACita;
    /**
     * Overwritten by each constructor. The INSERTAR branch of both tasks stores the new payment id
     * in it and saves it back to LoginInfoApp.
     */
    public static LoginInfo userInfo;


    /**
     * The service is started here, before Cobrar, so the SDK is already running when
     * PaymentActivity opens; stopServicio is the matching stop.
     */
    public CycleLogicPaymentMC(ProgramarCitaActivity actv) {
        activity = actv;

        userInfo = LoginInfoApp.getLoginInfo();

        Intent intents = new Intent(activity, PayPalService.class);
        intents.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intents.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        activity.startService(intents);

    }

    /**
     * Same setup as the scheduling-screen constructor, for the home screen.
     */
    public CycleLogicPaymentMC(HomeActivity actv) {
        activity = actv;

        userInfo = LoginInfoApp.getLoginInfo();

        Intent intents = new Intent(activity, PayPalService.class);
        intents.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intents.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        activity.startService(intents);

    }

    public static PatientService getPacienteACita() {
        return pacienteACita;
    }

    public void setPacienteACita(PatientService paciente) {
        pacienteACita = paciente;
    }

    /**
     * All three values are read later by articuloACobrar and by validarPago, which sends monto and
     * moneda to the backend. Call this before Cobrar and leave them unchanged until the result
     * comes back.
     */
    public void setArticuloACobrar(String total, String tipoMoneda, String articulo) {
        monto = total;
        moneda = tipoMoneda;
        producto = articulo;
    }


    /**
     * paymentIntent is one of the SDK's intent constants; Cobrar passes PAYMENT_INTENT_SALE. The
     * amount is parsed from monto, and currency and description are passed through unchanged.
     */
    private PayPalPayment articuloACobrar(String paymentIntent) {
        String unidadMedida = String.format("");
        PayPalPayment thing = new PayPalPayment(new BigDecimal(monto), moneda, producto,
                paymentIntent)
                .custom(unidadMedida);
        return thing;
    }


    /**
     * The SDK screen returns to the host's onActivityResult with REQUEST_CODE_PAYMENT, and the
     * host then has to call validarPago.
     */
    public void Cobrar() {
        PayPalPayment thing = articuloACobrar(PayPalPayment.PAYMENT_INTENT_SALE);

        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thing);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);

    }

    /**
     * Stops the service that either constructor started.
     */
    public void stopServicio() {
        activity.stopService(new Intent(activity, PayPalService.class));
    }


    /**
     * Handles three result codes and silently ignores any other. For RESULT_OK with a confirmation
     * whose payment id is, say, "PAY-1", the update task gets ("completed", monto, moneda,
     * "PAY-1", ""). For RESULT_CANCELED it gets the cancel status text, an empty id and a cancel
     * note. For RESULT_EXTRAS_INVALID only logs are written. The pago argument is not read.
     */
    public void validarPago(int requestCode, int resultCode, Intent data,
                            PagoCitaProgramada pago) {
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {

                PaymentConfirmation confirm = data
                        .getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                // When the confirmation extra is missing, nothing is sent to the backend, but the
                // paid event below is still logged.
                if (confirm != null) {
                    String transId = confirm.getProofOfPayment().getPaymentId();

                    // The two instanceof checks are independent. One task runs when the host is
                    // either screen; for any other activity no update is sent.
                    if (activity instanceof HomeActivity) {
                        InsertaActualizaPago insertaActualizaPago = new InsertaActualizaPago(
                                activity.getApplicationContext(), PagoServicio.ACTUALIZAR, null);
                        insertaActualizaPago.activity = (HomeActivity) activity;
                        insertaActualizaPago.showWithActivity = true;
                        // The five parameters reach updatePayment in this order: status, amount,
                        // currency, transaction id, note. The task also keeps the status to choose
                        // its dialog in onPostExecute.
                        insertaActualizaPago.execute("completed", monto, moneda, transId, "");
                    }
                    if (activity instanceof ProgramarCitaActivity) {
                        InsertaActualizaPagoCitaProgramada insertaActualizaPago = new InsertaActualizaPagoCitaProgramada(
                                activity.getApplicationContext(), PagoServicio.ACTUALIZAR, null);
                        insertaActualizaPago.activity = (ProgramarCitaActivity) activity;
                        insertaActualizaPago.showWithActivity = true;
                        insertaActualizaPago.execute("completed", monto, moneda, transId, "");
                    }

                }
                LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "Pagado");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("PayPal", "The user canceled.");

                if (activity instanceof HomeActivity) {
                    InsertaActualizaPago insertaActualizaPago = new InsertaActualizaPago(
                            activity.getApplicationContext(), PagoServicio.ACTUALIZAR, null);
                    insertaActualizaPago.activity = (HomeActivity) activity;
                    insertaActualizaPago.showWithActivity = true;
                    // The status here is a string resource. onPostExecute shows a dialog only for
                    // "0", "completed" or "103", or when the update fails. If this text is none of
                    // those and the update succeeds, no dialog appears.
                    insertaActualizaPago.execute((activity.getString(
                            R.string.paymentUpdateCanceled)), monto, moneda, "",
                            "Se cancelo la compra del servicio");

                    LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "PagoCancelado");
                }
                if (activity instanceof ProgramarCitaActivity) {
                    InsertaActualizaPagoCitaProgramada insertaActualizaPago = new InsertaActualizaPagoCitaProgramada(
                            activity.getApplicationContext(), PagoServicio.ACTUALIZAR, null);
                    insertaActualizaPago.activity = (ProgramarCitaActivity) activity;
                    insertaActualizaPago.showWithActivity = true;
                    insertaActualizaPago.execute((activity.getString(
                            R.string.paymentUpdateCanceled)), monto, moneda, "",
                            "Se cancelo la compra del servicio");

                    LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "PagoCancelado");
                }
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                // The payment record is not updated in this case; only the logs record it.
                Log.i("PayPal",
                        "An invalid Payment or PayPalConfiguration was" + " submitted. Please see the docs.");
                LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "Error");
            }
        }
    }


    /**
     * INSERTAR creates a payment record. ACTUALIZAR updates the record whose id is held in the
     * login info.
     */
    public enum PagoServicio {INSERTAR, ACTUALIZAR}

    ;

    /**
     * Background save for the home screen. Set activity, and showWithActivity if wanted, before
     * execute, because onPreExecute reads them. The ResultData argument is needed only for
     * INSERTAR.
     */
    public static class InsertaActualizaPago extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        PagoServicio tipoServicio;
        DialogInformation msjInfo;
        ResultData<String> resultInserta;
        ResultData resultActualiza;
        ResultData<ValidateQuote> datosPago;
        String status = "";
        public HomeActivity activity;
        public boolean showWithActivity = false;

        public InsertaActualizaPago(Context context, PagoServicio tipo, ResultData<ValidateQuote> pago) {
            // Built on the context passed in. onPreExecute replaces it with one tied to activity
            // when showWithActivity is true.
            progressDialog = new ProgressDialog(context);
            tipoServicio = tipo;
            msjInfo = new DialogInformation().newInstance();
            msjInfo.setTitulo("Aviso");
            datosPago = pago;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (showWithActivity) {
                    // A dialog needs an activity window to be shown, so the flag swaps in a dialog
                    // built on the host screen instead of the given context.
                    progressDialog = new ProgressDialog(activity);
                }
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(final String... params) {
            // Runs on a worker thread and only stores results; all UI work waits for
            // onPostExecute.
            switch (tipoServicio) {
                case INSERTAR:
                    resultInserta = VCHISuite.Payment.insertPayment(datosPago.getData().Monto,
                            datosPago.getData().Producto, false,
                            datosPago.getData().Moneda, datosPago.getData().MonedaOriginal,
                            datosPago.getData().Tasa);
                    break;
                case ACTUALIZAR:
                    // Kept in a field because onPostExecute does not receive params.
                    status = params[0];
                    // Relies on the idPagoServicio that an earlier INSERTAR run saved in
                    // onPostExecute, so that insert must have finished first.
                    resultActualiza = VCHISuite.Payment.updatePayment(LoginInfoApp.getLoginInfo().idPagoServicio, params[0], params[1],
                            params[2], params[3], params[4]);
                    break;
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the UI thread, so the progress dialog can be closed here
            // before the result dialog opens.
            progressDialog.hide();
            progressDialog.dismiss();


            switch (tipoServicio) {
                case INSERTAR:
                    // On success the new record id goes into the shared login info for later
                    // updates. The home screen then shows a message built from the ValidateQuote
                    // template and its parameters.
                    if (resultInserta.isOk()) {
                        userInfo.idPagoServicio = resultInserta.getData();
                        LoginInfoApp.setLoginInfo(userInfo);

                        String mensaje = datosPago.getMessageWithParameters(datosPago.getData().Mensaje,
                                datosPago.getData().getParametros());

                        activity.showMessageCycleLogicPayment(mensaje, datosPago.getData().Monto, datosPago.getData().Moneda,
                                datosPago.getData().Producto);
                    } else {
                        msjInfo.setContent(resultInserta.getMessage());
                        msjInfo.show(activity.getFragmentManager(), "info");
                    }
                    break;
                case ACTUALIZAR:
                    final DialogInformation info = new DialogInformation().newInstance();
                    info.setTitulo("Aviso");
                    // Four outcomes. A successful update with status "0" or "completed" shows a
                    // dialog whose OK opens the video conference. One with "103" shows an error
                    // text whose OK does nothing more. Any other status shows nothing. A failed or
                    // null result shows the server's message.
                    if (resultActualiza != null && resultActualiza.isOk()) {
                        // "0" is CycleLogic's success, "completed" a payment PayPal confirmed (validarPago).
                        if (status.equals("0") || status.equals("completed")) {
                            if (activity instanceof HomeActivity) {
                                info.setContent(activity.getApplicationContext()
                                        .getString(R.string.exito_pago));
                            }
                            // Called when OK is tapped, before DialogInformation dismisses itself,
                            // so the video conference opens while the dialog is still attached.
                            info.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                                @Override
                                public void setDialogOnClickListener(boolean aceptar) {
                                    activity.showVideoConference(getPacienteACita());
                                    if (info != null)
                                        info.dismiss();
                                }
                            });
                            info.show(activity.getFragmentManager(), "info");
                        } else if (status.equals("103")) {
                            info.setContent(activity.getApplicationContext()
                                    .getString(R.string.error_pago));
                            info.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                                @Override
                                public void setDialogOnClickListener(boolean aceptar) {
                                }
                            });
                            info.show(activity.getFragmentManager(), "info");
                        }
                    } else {
                        String msj;
                        if (resultActualiza != null) {
                            msj = resultActualiza.getMessage();
                        } else {
                            // When updatePayment returned null, a ResultData with status "failed"
                            // is built so that getMessage can still supply text for the dialog.
                            resultActualiza = new ResultData();
                            resultActualiza.status = "failed";
                            msj = resultActualiza.getMessage();
                        }
                        info.setContent(msj);
                        info.show(activity.getFragmentManager(), "info");
                    }
                    break;
            }
        }
    }

    /**
     * Same flow for the scheduled-appointment screen. Here activity is typed as Activity, so
     * onPostExecute casts it. The insert also sends the appointment id from PagoCitaProgramada,
     * and the update passes an extra empty seventh argument.
     */
    public static class InsertaActualizaPagoCitaProgramada extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        PagoServicio tipoServicio;
        DialogInformation msjInfo;
        ResultData<String> resultInserta;
        ResultData resultActualiza;
        ResultData<ValidateQuote> datosPago;
        String status = "";
        public Activity activity;
        public boolean showWithActivity = false;
        PagoCitaProgramada pagoC;

        public InsertaActualizaPagoCitaProgramada(Context context, PagoServicio tipo,
                                                  PagoCitaProgramada pago) {
            progressDialog = new ProgressDialog(context);
            tipoServicio = tipo;
            msjInfo = new DialogInformation().newInstance();
            msjInfo.setTitulo("Aviso");
            // Needed only for INSERTAR. validarPago passes null because it runs only ACTUALIZAR.
            pagoC = pago;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (showWithActivity) {
                    // Same swap as in InsertaActualizaPago so the progress dialog is tied to the
                    // host window.
                    progressDialog = new ProgressDialog(activity);
                }
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(final String... params) {
            switch (tipoServicio) {
                case INSERTAR:
                    resultInserta = VCHISuite.Payment.insertPayment(pagoC.getMonto(),
                            pagoC.getProducto(), false,
                            pagoC.getMoneda(), pagoC.getMonedaOriginal(),
                            pagoC.getTasa(), pagoC.getIdCita());
                    break;
                case ACTUALIZAR:
                    // Kept for onPostExecute, as in the home-screen task.
                    status = params[0];
                    resultActualiza = VCHISuite.Payment
                            .updatePayment(LoginInfoApp.getLoginInfo().idPagoServicio,
                                    params[0],
                                    params[1],
                                    params[2], params[3],
                                    params[4], "");
                    break;
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.hide();
            progressDialog.dismiss();


            switch (tipoServicio) {
                case INSERTAR:
                    // The id is saved as in InsertaActualizaPago. The message comes straight from
                    // pagoC, and only a ProgramarCitaActivity host is asked to show it.
                    if (resultInserta.isOk()) {
                        userInfo.idPagoServicio = resultInserta.getData();
                        LoginInfoApp.setLoginInfo(userInfo);
                        if (activity instanceof ProgramarCitaActivity) {
                            String mensaje = pagoC.getMensaje();
                            ((ProgramarCitaActivity) activity).showMessagePayment(mensaje,
                                    pagoC.getMonto(), pagoC.getMoneda(), pagoC.getProducto());
                        }
                    } else {
                        msjInfo.setContent(resultInserta.getMessage());
                        msjInfo.show(activity.getFragmentManager(), "info");
                    }
                    break;
                case ACTUALIZAR:
                    final DialogInformation info = new DialogInformation().newInstance();
                    info.setTitulo("Aviso");
                    if (resultActualiza != null && resultActualiza.isOk()) {
                        // "0" is CycleLogic's success, "completed" a payment PayPal confirmed (validarPago).
                        if (status.equals("0") || status.equals("completed")) {
                            // The success text depends on the host type; the scheduling screen
                            // gets its own text about the scheduled appointment.
                            if (activity instanceof HomeActivity) {
                                info.setContent(activity.getApplicationContext()
                                        .getString(R.string.exito_pago));
                            }
                            if (activity instanceof ProgramarCitaActivity) {
                                info.setContent(activity.getApplicationContext()
                                        .getString(R.string.texto_exito_pago_cita_programada));
                            }
                            info.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                                @Override
                                public void setDialogOnClickListener(boolean aceptar) {
                                    // OK takes the home screen to the video conference and takes
                                    // the scheduling screen back to home.
                                    if (activity instanceof HomeActivity) {
                                        ((HomeActivity) activity)
                                                .showVideoConference(getPacienteACita());
                                    }
                                    if (activity instanceof ProgramarCitaActivity) {
                                        ((ProgramarCitaActivity) activity).showHome();
                                    }
                                    if (info != null)
                                        info.dismiss();
                                }
                            });
                            info.show(activity.getFragmentManager(), "info");
                        } else if (status.equals("103")) {
                            info.setContent(activity.getApplicationContext()
                                    .getString(R.string.error_pago));
                            info.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                                @Override
                                public void setDialogOnClickListener(boolean aceptar) {
                                }
                            });
                            info.show(activity.getFragmentManager(), "info");
                        }
                    } else {
                        String msj;
                        if (resultActualiza != null) {
                            msj = resultActualiza.getMessage();
                        } else {
                            // Same fallback as the home-screen task: a null result becomes a
                            // "failed" ResultData so the dialog has a message.
                            resultActualiza = new ResultData();
                            resultActualiza.status = "failed";
                            msj = resultActualiza.getMessage();
                        }
                        info.setContent(msj);
                        info.show(activity.getFragmentManager(), "info");
                    }
                    break;
            }
        }
    }
}
