/*
 * Tests the pieces the payment and scheduling flows rest on by calling them directly instead of
 * walking every screen. The PayPal payment task is fed a hand-built quote; PayPalServices is made
 * to renew an expired token; VCHISuite's CycleLogic charge is run for an account with funds and
 * one without. The date picker and six dialog classes are also shown, and their listeners must
 * still fire after the screen pauses and resumes. Before each test, @Before gets a fresh
 * BackendServer, and PaymentJobsTest.last() reads the newest record it holds. Reflection sets a
 * private static expiry field so that the token renewal path runs.
 */
package com.beldero.beldero1;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.DialogInformationCustom;
import com.galviren.controls.DialogInformationCustomPromo;
import com.galviren.controls.DialogInformationNotification;
import com.galviren.controls.DialogInformationWithEmail;
import com.galviren.controls.DialogPromotionalCode;
import com.galviren.controls.PayPalPaymentMC;
import com.galviren.controls.date.DatePickerStandar;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ResultData;
import com.galviren.library.domain.ValidateQuote;
import com.galviren.library.service.source.PayPalServices;
import com.galviren.library.store.setting.SettingApp;
import com.google.gson.JsonObject;
import com.paypal.api.payments.Payment;
import com.paypal.api.payments.RelatedResources;
import com.paypal.api.payments.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import java.lang.reflect.Field;

import backend.BackendServer;

import static com.beldero.beldero1.PaymentJobsTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the payment and scheduling jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    private BackendServer server;

    @Before
    public void backend() {
        server = AppDriver.backend();
    }

    /**
     * A charge converted from another currency: PayPal and the payment record get the charged
     * amount and currency, the record also keeps the original currency and the rate; PayPal's
     * verification of the transaction finds it not completed (the billing stand-in never pays).
     */
    @Test
    public void convertedChargeIsRecordedAndPayPalVerifiesItNotCompleted() {
        // Logs in as an ordinary patient so that LoginInfoApp holds a session and a payment id for
        // the task to use.
        AppDriver d = new AppDriver();
        d.start(LoginPacienteActivity.class);
        d.type("usernameEditText", "paciente@example.com").type("claveEditText", "clave123").click("loginButton");
        HomeActivity home = (HomeActivity) d.current();

        // Builds the answer a consult validation would give: Cobrar makes the task charge, Monto
        // and Moneda are what is charged, and the original fields plus Tasa record the conversion,
        // 5000 VEF at a rate of 250 being 20.00 USD.
        ValidateQuote quote = new ValidateQuote();
        quote.Cobrar = true;
        quote.Monto = "20.00";
        quote.Moneda = "USD";
        quote.MontoOriginal = 5000;
        quote.MonedaOriginal = "VEF";
        quote.Tasa = 250;
        quote.Producto = "Consulta";
        quote.Mensaje = "ValidacionCita_CostoConsulta";
        // These parameters fill the price message, which is why "20.00 USD" is expected on screen.
        quote.Parametros = "20.00;USD";
        ResultData<ValidateQuote> answer = new ResultData<>();
        answer.status = "success";
        answer.setData(quote);
        // Insert mode with the quote, so the task creates the payment record and then shows the
        // price prompt.
        PayPalPaymentMC.InsertaActualizaPago insert = new PayPalPaymentMC.InsertaActualizaPago(home, PayPalPaymentMC.PagoServicio.INSERTAR, answer);
        insert.activity = home;
        insert.execute("");
        // settle() lets the task finish and its dialog appear before the screen text is read.
        d.settle();
        assertTrue(d.describe(), d.describe().contains("20.00 USD"));
        // Continuing opens the PayPal screen, which ends without paying, so the record is left
        // canceled.
        d.click("btn_continue");

        JsonObject pago = last(server, "pagos");
        assertEquals("20.00", pago.get("Monto__c").getAsString());
        assertEquals("USD", pago.get("Moneda__c").getAsString());
        assertEquals("VEF", pago.get("Segunda_Moneda__c").getAsString());
        // Delta 0 asks for the exact rate stored from the quote.
        assertEquals(250.0, pago.get("Tasa__c").getAsDouble(), 0);
        assertEquals("canceled", pago.get("Estado__c").getAsString());

        // Marks the session's payment as completed on the server; the PayPal lookup below still
        // reads the transaction's own state.
        VCHISuite.Payment.updatePayment(LoginInfoApp.getLoginInfo().idPagoServicio, "completed", "20.00", "USD", "PAY-RULE-1", "");
        Payment verified = new PayPalServices(home).validarPago("PAY-RULE-1");
        Transaction transaction = verified.getTransactions().get(0);
        assertEquals("20.00", transaction.getAmount().getTotal());
        assertEquals("USD", transaction.getAmount().getCurrency());
        // The sale of the first related resource reports pending, so PayPal's view of the
        // transaction is not completed.
        assertEquals("pending", ((RelatedResources) transaction.getRelatedResources().get(0)).getSale().getState());
    }

    /** A stored PayPal token past its lifetime is renewed before the payment is looked up. */
    @Test
    public void payPalTokenPastItsLifetimeIsRenewed() throws Exception {
        // Stores a token that the lookup must not reuse.
        new SettingApp().storeTokenPaypal("Bearer vencido");
        Field expires = PayPalServices.class.getDeclaredField("expires");
        expires.setAccessible(true);
        // setLong with a null target writes a static field; one millisecond in the past makes the
        // stored token count as expired.
        expires.setLong(null, System.currentTimeMillis() - 1);
        Payment payment = new PayPalServices(Robolectric.setupActivity(Activity.class)).validarPago("PAY-RULE-2");
        // Getting the payment back by its id shows that the lookup succeeded after renewing the
        // token.
        assertEquals("PAY-RULE-2", payment.getId());
    }

    /** VCHISuite's cycleLogic charges the CycleLogic account, and a refused charge is no success. */
    @Test
    public void cycleLogicChargesTheAccountOrSaysWhyNot() {
        // Account CL-0001 can pay, and the charge is stored as a movement with that external id.
        assertTrue(VCHISuite.AutenticationSuite.cycleLogic("CL-0001", "svc", "MP-CL", "VEF").isOk());
        assertEquals("CL-0001", last(server, "movimientosCycleLogic").get("ExternalID").getAsString());
        ResultData refused = VCHISuite.AutenticationSuite.cycleLogic("CL-0002", "svc", "MP-CL", "VEF");
        assertFalse(refused.isOk());
        // The refusal reason is carried in the result's message, not thrown.
        assertEquals("Saldo insuficiente", refused.message);
    }

    /** DatePickerStandar opens at the date it is given and hands it back as day/month/year. */
    @Test
    public void datePickerStandarOpensAtItsArgument() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A one-slot array lets the anonymous listener write a value the test can read afterwards.
        final String[] picked = new String[1];
        DatePickerStandar picker = DatePickerStandar.newInstance(activity, "25/12/1990");
        picker.setDatePickerDialogListener(new DatePickerStandar.DatePickerListener() {
            @Override
            public void dateDialogPickerDateSet(String date) {
                picked[0] = date;
            }
        });
        picker.show(activity.getFragmentManager(), "fecha");
        // Running the main looper lets the fragment transaction finish, so getDialog() returns the
        // shown dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        DatePicker shown = (DatePicker) dialog.findViewById(R.id.date_picker_date);
        assertEquals(1990, shown.getYear());
        // DatePicker months count from zero, so the twelfth month reads as 11.
        assertEquals(11, shown.getMonth());
        assertEquals(25, shown.getDayOfMonth());
        // Confirming hands the date back in the same day/month/year text it was given.
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("25/12/1990", picked[0]);
    }

    /**
     * A dialog the screen left showing while it paused (the app in the background) still tells its
     * caller which button the user pressed on coming back; the promo code dialog shows the title
     * and OK text it was given.
     */
    @Test
    public void dialogsAnswerTheirCallerAfterThePauseAndResume() {
        // setup() brings the screen to the resumed state so that dialogs can be shown on it.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        FragmentManager fm = screen.get().getFragmentManager();
        // Every listener appends to this one list, so its final order shows which dialogs answered
        // and in what order; the "p" and "n" prefixes tell apart the integer answers of the promo
        // prompt and the notification dialog.
        final List<Object> heard = new ArrayList<>();
        DialogInformation info = new DialogInformation().newInstance();
        info.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
            public void setDialogOnClickListener(boolean aceptar) { heard.add(aceptar); }
        });
        DialogInformationCustom custom = new DialogInformationCustom().newInstance();
        custom.setDialogInformationCustomListener(new DialogInformationCustom.DialogInformationCustomListener() {
            public void setDialogOnClickListener(int option) { heard.add(option); }
        });
        DialogInformationCustomPromo prompt = new DialogInformationCustomPromo().newInstance();
        prompt.setDialogInformationCustomListener(new DialogInformationCustomPromo.DialogInformationCustomPromoListener() {
            public void setDialogOnClickListener(int option) { heard.add("p" + option); }
        });
        DialogInformationNotification notification = new DialogInformationNotification().newInstance();
        notification.setDialogInformationListener(new DialogInformationNotification.DialogInformationListener() {
            public void setDialogOnClickListener(int option) { heard.add("n" + option); }
        });
        DialogInformationWithEmail email = new DialogInformationWithEmail().newInstance();
        email.setDialogInformationListener(new DialogInformationWithEmail.DialogInformationListenerWithEmail() {
            public void setDialogOnClickListener(boolean confirm, String address) { heard.add(address); }
        });
        // This dialog alone takes the screen when it is created; its title and button text are set
        // before it is shown.
        DialogPromotionalCode promo = new DialogPromotionalCode().newInstance(screen.get());
        promo.setTitulo("Su código");
        promo.setTextOkButton("Canjear");
        promo.setDialogInformationListener(new DialogPromotionalCode.DialogPromotionalCodeListener() {
            public void setDialogOnClickListener(boolean confirm, String code) { heard.add(code); }
        });
        info.show(fm, "info");
        custom.show(fm, "custom");
        prompt.show(fm, "prompt");
        notification.show(fm, "notification");
        email.show(fm, "email");
        promo.show(fm, "promo");
        // Runs all six show transactions before the pause.
        shadowOf(Looper.getMainLooper()).idle();
        // The pause and resume stand for the app going to the background and back, which is what
        // the listeners must survive.
        screen.pause().resume();

        ((EditText) email.getDialog().findViewById(R.id.usernameEditText)).setText("ana@example.com");
        ((EditText) promo.getDialog().findViewById(R.id.content)).setText("GRATIS1");
        // Checks that the title and OK text passed in before showing are the ones on screen.
        assertEquals("Su código", ((TextView) promo.getDialog().findViewById(R.id.titulo)).getText().toString());
        assertEquals("Canjear", ((TextView) promo.getDialog().findViewById(R.id.btn_terminos_aceptar)).getText().toString());
        info.getDialog().findViewById(R.id.btn_terminos_aceptar).performClick();
        custom.getDialog().findViewById(R.id.btn_continue).performClick();
        prompt.getDialog().findViewById(R.id.btn_continue).performClick();
        notification.getDialog().findViewById(R.id.btn_terminos_aceptar).performClick();
        email.getDialog().findViewById(R.id.btn_terminos_aceptar).performClick();
        promo.getDialog().findViewById(R.id.btn_terminos_aceptar).performClick();
        // Clicks were made in this order: info answers true, the custom dialogs answer option 1
        // from btn_continue, and the email and code dialogs hand back the typed text.
        assertEquals("[true, 1, p1, n1, ana@example.com, GRATIS1]", heard.toString());
    }
}
