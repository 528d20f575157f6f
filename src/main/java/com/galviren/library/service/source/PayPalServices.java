/*
 * Verifies a PayPal payment by id. validarPago gets an OAuth client-credentials token through
 * oAuthTokenPayPal when none is stored or the last one has expired, saves it in SettingApp, then
 * GETs the payment and maps the JSON into a Payment. verificarPagoPayPal runs that work on an
 * AsyncTask background thread behind a progress dialog and passes the result to procesarPago on
 * the UI thread. The instances share the static activity and expiry time as well as the stored
 * token. Every failure is swallowed, so a null Payment is the only failure signal.
 */
package com.galviren.library.service.source;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.paypal.api.payments.Payment;
import com.paypal.api.payments.Transaction;
import com.paypal.core.codec.binary.Base64;
import com.paypal.core.rest.JSONFormatter;
import com.paypal.core.rest.PayPalRESTException;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.resource.Configuration;
import com.galviren.library.service.rest.RestClientBase;
import com.galviren.library.store.setting.SettingApp;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class PayPalServices {
    /**
     * Static, so each new PayPalServices overwrites it for every instance, and the background task
     * uses whichever activity was set last.
     */
    private static Activity app;
    /**
     * When the stored token expires, in milliseconds. Static, so it is shared by all instances
     * like the token; 0 until this process fetches one, so a token stored earlier is replaced.
     */
    private static long expires = 0;
    private SettingApp settings;

    public PayPalServices(Activity act) {
        app = act;
        settings = new SettingApp();
    }

    private void verificarPagoPayPal(String idPayment) {
        // Built from the application context, not the stored activity.
        final ProgressDialog dialogo = new ProgressDialog(AppGlobal.getAppContext());

        new AsyncTask<Void, Void, Payment>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground, so the dialog is visible during the
                // network calls.
                dialogo.show();
            }

            @Override
            protected Payment doInBackground(Void... voids) {
                // A fresh instance; the token is shared through SettingApp and its expiry through
                // the static expires.
                return new PayPalServices(app).validarPago(idPayment);
            }

            @Override
            protected void onPostExecute(Payment payment) {
                super.onPostExecute(payment);
                // Runs before the dialog is closed; a null payment from a failed validation passes
                // through procesarPago without effect.
                procesarPago(payment);

                dialogo.dismiss();
                dialogo.hide();
            }
        }.execute(null, null, null);
    }

    private void procesarPago(Payment pago) {
        // Only the first transaction and its first related resource's sale are read; an empty list
        // throws IndexOutOfBoundsException here, and nothing catches it.
        if (pago != null) {
            Transaction transaccion = pago.getTransactions().get(0);
            String paymentState = transaccion.getRelatedResources().get(0).getSale().getState();
            String idPayPal = transaccion.getRelatedResources().get(0).getSale().getId();
            String total = transaccion.getAmount().getTotal();
            String moneda = transaccion.getAmount().getCurrency();
        }
    }

    public Payment validarPago(final String idPago) {
        Payment payment = null;
        try {
            String token = settings.getTokenPayPal();
            // A token is requested when none is stored or the stored one has expired.
            if (token.isEmpty() || new Date().getTime() >= expires) {
                // If the refresh fails, the old stored token is still sent below, and the GET is
                // still made.
                oAuthTokenPayPal();
            }

            String endpointUrl = Configuration.Address.getVerificarPagoPaypal() + idPago;

            RestClientBase cliente = new RestClientBase();
            cliente.url = endpointUrl;
            cliente.methodCallType = RestClientBase.CallType.GET;
            // The stored token already has the form "token_type access_token", for example "Bearer
            // abc", so it is sent as the full header value.
            cliente.addHeader("Authorization", settings.getTokenPayPal());

            String respStr = cliente.ExecuteCall();
            // A network error or an unmappable reply throws into the empty catch, leaving payment
            // null for the caller.
            payment = JSONFormatter.fromJSON(respStr, Payment.class);
        } catch (Exception e) {
        }

        return payment;
    }

    public void oAuthTokenPayPal() {
        try {

            String endPointUrl = Configuration.Address.getOAuthPayPal();
            String clientID = Configuration.Connection.getClientIdPayPal();
            String clientSecret = Configuration.Connection.getClientSecretPayPal();

            RestClientBase cliente = new RestClientBase();
            cliente.url = endPointUrl;
            cliente.methodCallType = RestClientBase.CallType.POST;

            String clientCredentials = clientID + ":" + clientSecret;
            // HTTP Basic credentials: "id:secret" is Base64-encoded, so for id "a" and secret "b"
            // the header becomes "Basic YTpi".
            String generatedSecurityString = generateBase64String(clientCredentials);
            cliente.addHeader("Authorization", "Basic " + generatedSecurityString);
            cliente.addHeader("Accept", "application/json");
            cliente.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Sent as a form field, which matches the form-urlencoded Content-Type set above.
            cliente.addValuePair("grant_type", "client_credentials");

            String respStr = cliente.ExecuteCall();

            JsonElement element = new JsonParser().parse(respStr);

            // The token type and access token are joined with a space so validarPago can use the
            // stored value directly as the Authorization header.
            String generatedToken = element.getAsJsonObject().get("token_type").getAsString() + " " + element.getAsJsonObject().get("access_token").getAsString();
            long tokenLifeTime = element.getAsJsonObject().get("expires_in").getAsLong();
            // expires_in is in seconds; for 32400 the expiry is now plus 32,400,000 ms, nine
            // hours.
            expires = new Date().getTime() + tokenLifeTime * 1000;

            // Stored only after every field was read, so a reply missing any of them leaves both
            // the stored token and expires unchanged.
            settings.storeTokenPaypal(generatedToken);
        } catch (Exception e) {

        }
    }


    private String generateBase64String(String clientCredentials) throws PayPalRESTException {
        try {
            byte[] encoded = Base64.encodeBase64(clientCredentials.getBytes("UTF-8"));
            return new String(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Wraps the checked encoding exception in PayPalRESTException; UTF-8 is a charset
            // every Java platform must support, so this path is not expected to run.
            throw new PayPalRESTException(e.getMessage(), e);
        }
    }
}
