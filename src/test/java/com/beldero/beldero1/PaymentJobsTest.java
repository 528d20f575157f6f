/*
 * Drives the patient's payment flows through real screens under Robolectric, then checks both what
 * the screens show and the records the BackendServer keeps. Before each test, @Before gets a fresh
 * server from AppDriver.backend(). Each test logs in on the login screen and asks for a video
 * consult. It then pays on PayPal's screen, runs CycleLogic payment tasks, redeems a promotional
 * code, or uses a credit. last() reads the newest record of a server list, and payPalPays() must
 * be called before the PayPal screen opens so that it can replace that screen's result.
 */
package com.beldero.beldero1;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.VideoConferenciaActivity;
import com.galviren.controls.CycleLogicPaymentMC;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Paying for a consult (jobs.md #18-#20): PayPal, CycleLogic, a promotional code. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * Supplies string resources for the expected texts and is the object that payPalPays()
     * registers its lifecycle callback on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void backend() {
        // The server's record lists, such as "pagos", "cola" and "movimientosCycleLogic", are what
        // the assertions read.
        server = AppDriver.backend();
    }

    /**
     * Gets the newest record as the entry at size minus one: with 3 records it reads index 2. An
     * empty list gives index -1, so the call throws instead of returning null; callers use it only
     * after a step that writes to that list.
     */
    static JsonObject last(BackendServer server, String list) {
        JsonArray records = server.records(list);
        return records.get(records.size() - 1).getAsJsonObject();
    }

    /**
     * The user pays on PayPal's screen. The stand-in never pays (it ends RESULT_CANCELED), so the
     * test hands the app PayPal's paid answer once that screen has given its own.
     */
    static void payPalPays(Application app, final String paymentId) {
        // Registered on the Application, so it sees every activity created from now on, including
        // the PayPal screen the app launches itself.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity a, Bundle b) {
                // Matching by type leaves every other screen's result alone; onActivityPostCreated
                // runs after the activity's own onCreate, so this result is the one that stays.
                if (a instanceof PaymentActivity) {
                    // The paymentId becomes the transaction id the app records, for example
                    // "PAY-TEST-1" in Transaccion__c.
                    a.setResult(Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                            new PaymentConfirmation(new ProofOfPayment(paymentId, "approved"))));
                }
            }
            // The other callbacks have no default body in the interface, so they are given empty
            // ones.
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /**
     * Every test user shares the same password; the driver returned is on whatever screen the
     * login leads to.
     */
    private AppDriver login(String user) {
        AppDriver d = new AppDriver();
        d.start(LoginPacienteActivity.class);
        return d.type("usernameEditText", user).type("claveEditText", "clave123").click("loginButton");
    }

    /** Video consult for "me" on mobile data, up to the server's answer. */
    private AppDriver askForConsult(AppDriver d) {
        // pick() chooses the list entry whose text matches the string resource for a consult for
        // oneself.
        return d.click("botonVideoConference").click("btn_terminos_aceptar").pick(app.getString(R.string.citaParaMi));
    }

    /** cobro@example.com accepts the terms and completes the extra data, reaching the 15 USD prompt. */
    private AppDriver cobroAtPayment() {
        AppDriver d = askForConsult(login("cobro@example.com").click("btn_terminos_aceptar"));
        // Clicking the date field opens a picker, and button1 is the platform id of its positive
        // button; the ID number and phone fill the extra-data form.
        d.click("fechaNacimiento").click("button1").type("cedula", "12345678").type("editTextTelefono", "04145550000");
        d.click("btnContinuar");
        // Passing describe() as the message prints the whole screen if the price text is missing.
        assertTrue(d.describe(), d.describe().contains("La consulta tiene un costo de 15.00 USD."));
        return d;
    }

    @Test
    public void unpaidPayPalCancelsTheConsult() {
        AppDriver d = cobroAtPayment();
        // No payPalPays() here, so the PayPal screen returns its own cancel and the app records
        // the purchase as canceled.
        d.click("btn_continue");
        assertTrue(d.current() instanceof HomeActivity);
        JsonObject pago = last(server, "pagos");
        assertEquals("canceled", pago.get("Estado__c").getAsString());
        assertEquals("Se cancelo la compra del servicio", pago.get("Razon__c").getAsString());
        // A canceled payment must not put the patient in the consult queue.
        assertEquals(0, server.records("cola").size());
    }

    @Test
    public void paidPayPalGoesToTheQueue() {
        AppDriver d = cobroAtPayment();
        // Registered after the price prompt and before continuing, because continuing is what
        // opens the PayPal screen.
        payPalPays(app, "PAY-TEST-1");
        d.click("btn_continue");
        assertTrue(d.describe(), d.describe().contains("Tu pago fue procesado con éxito."));
        JsonObject pago = last(server, "pagos");
        assertEquals("completed", pago.get("Estado__c").getAsString());
        assertEquals("PAY-TEST-1", pago.get("Transaccion__c").getAsString());
        // The amounts of the server's answer travel in both payment requests.
        assertEquals("15.00", pago.get("Monto__c").getAsString());
        assertEquals("USD", pago.get("Moneda__c").getAsString());
        assertEquals("MP-PAYPAL", pago.get("Metodo_Pago__c").getAsString());

        d.click("btn_terminos_aceptar");
        assertTrue(d.current() instanceof VideoConferenciaActivity);
        // The payment is marked as used once the accept button has started the video call.
        assertTrue(pago.get("Usado__c").getAsBoolean());
    }

    @Test
    public void cycleLogicCompletesInVef() {
        AppDriver d = askForConsult(login("vef@example.com"));
        // This user goes straight to a price in VEF, with no extra-data form.
        assertTrue(d.describe(), d.describe().contains("5000.00 VEF"));
        d.click("btn_continue");
        assertTrue(d.describe(), d.describe().contains(app.getString(R.string.exito_pago)));
        // A CycleLogic payment is stored with state "0", and the charge appears as a movement for
        // account CL-0001.
        assertEquals("0", last(server, "pagos").get("Estado__c").getAsString());
        assertEquals("CL-0001", last(server, "movimientosCycleLogic").get("ExternalID").getAsString());

        d.click("btn_terminos_aceptar");
        assertTrue(d.current() instanceof VideoConferenciaActivity);
    }

    /** A payment PayPal confirmed reaches CycleLogicPaymentMC's tasks as "completed": both confirm it. */
    @Test
    public void cycleLogicTasksConfirmACompletedPayment() {
        AppDriver d = askForConsult(login("vef@example.com"));
        HomeActivity home = (HomeActivity) d.current();
        // The task is built directly in update mode with no quote; its activity field is set by
        // hand so its result dialog has a screen to appear on.
        CycleLogicPaymentMC.InsertaActualizaPago consult = new CycleLogicPaymentMC.InsertaActualizaPago(home, CycleLogicPaymentMC.PagoServicio.ACTUALIZAR, null);
        consult.activity = home;
        // Arguments in order: state, amount, currency, transaction id and an empty last value.
        consult.execute("completed", "5000.00", "VEF", "PAY-CL-1", "");
        d.settle();
        assertTrue(d.describe(), d.describe().contains(app.getString(R.string.exito_pago)));
        // Dismissed so that the success text checked next can only come from the second task.
        d.topDialog().dismiss();
        CycleLogicPaymentMC.InsertaActualizaPagoCitaProgramada appointment = new CycleLogicPaymentMC.InsertaActualizaPagoCitaProgramada(home, CycleLogicPaymentMC.PagoServicio.ACTUALIZAR, null);
        appointment.activity = home;
        appointment.execute("completed", "5000.00", "VEF", "PAY-CL-2", "");
        d.settle();
        assertTrue(d.describe(), d.describe().contains(app.getString(R.string.exito_pago)));
    }

    @Test
    public void badPromoCodeShowsTheServersMessageAndAFreeOneGoesToTheCall() {
        AppDriver d = cobroAtPayment();
        // btn_wait opens the code prompt; an unknown code must show the invalid-code text and add
        // nothing to the queue.
        d.click("btn_wait").type("content", "NOEXISTE").click("btn_terminos_aceptar");
        assertTrue(d.describe(), d.describe().contains(app.getString(R.string.CodProm_Invalido)));
        assertEquals(0, server.records("cola").size());

        // The first accept closes the error; the second try uses a code that makes the consult
        // free.
        d.click("btn_terminos_aceptar").click("btn_wait").type("content", "GRATIS1").click("btn_terminos_aceptar");
        assertTrue(d.describe(), d.describe().contains("Código aplicado"));
        // Continue on that message, then OK on the credits message that follows it.
        d.click("btn_terminos_aceptar").click("btn_terminos_aceptar");
        assertTrue(d.describe(), d.current() instanceof VideoConferenciaActivity);
        // Exactly one queue entry shows that the free code led to one consult.
        assertEquals(1, server.records("cola").size());
    }

    @Test
    public void aCreditConsultGoesOnForThePatientAfterTheExtraData() {
        // Gives the patient at index 3 one credit; that record's id is the one expected in the
        // queue at the end.
        server.records("pacientes").get(3).getAsJsonObject().addProperty("Creditos__c", 1);
        // The second accept closes the dialog that follows the consult request, before the
        // extra-data form.
        AppDriver d = askForConsult(login("cobro@example.com").click("btn_terminos_aceptar")).click("btn_terminos_aceptar");
        d.click("fechaNacimiento").click("button1").type("cedula", "12345678").type("editTextTelefono", "04145550000");
        d.click("btnContinuar");
        // With a credit, the form leads straight to the queue with no price prompt, and the queue
        // entry carries this patient's id.
        assertEquals("a01000000000004AAA", last(server, "cola").get("Paciente__c").getAsString());
    }
}
