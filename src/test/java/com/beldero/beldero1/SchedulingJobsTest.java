/*
 * Drives the appointment-scheduling screens end to end through AppDriver, then checks what the
 * backend holds. backend() builds new server data before each test. home() logs in and picks the
 * clinic, schedule() builds on home() to open ProgramarCitaActivity and set a day, and each test
 * goes on from the driver it returns. The tests edit the server's Gson records in place before the
 * app reads them, and read the app's changes back from the same objects. Expected texts come from
 * the app's own string resources, so the assertions follow its translations.
 */
package com.beldero.beldero1;

import android.app.Application;
import android.app.DatePickerDialog;

import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.ProgramarCitaActivity;
import com.beldero.beldero1.ui.VideoConferenciaActivity;
import com.galviren.library.domain.LoginInfoApp;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import backend.BackendServer;

import static com.beldero.beldero1.PaymentJobsTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Scheduled appointments (jobs.md #25-#27) and their reminders (#37), for multi@example.com in
 * clinica-norte, which is in scheduled-appointments mode and holds the paid, confirmed CITA-000001.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingJobsTest {

    /**
     * Used only to read string resources, so expected texts are whatever the app itself would
     * show.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned before every test; records() gives the collections the app posts to.
     */
    private BackendServer server;

    /**
     * Runs before each test, so records written by one test never reach the next.
     */
    @Before
    public void backend() {
        server = AppDriver.backend();
    }

    /**
     * This user has more than one clinic, so login is followed by a clinic chooser that the pick
     * answers; the assertion stops the test at once if login ends anywhere else.
     */
    private AppDriver home() {
        AppDriver d = new AppDriver();
        d.start(LoginPacienteActivity.class);
        d.type("usernameEditText", "multi@example.com").type("claveEditText", "clave123").click("loginButton");
        d.pick("Clínica Norte");
        assertTrue(d.current() instanceof HomeActivity);
        return d;
    }

    /** "Agendar" on mobile data, for "me", then a day picked on the calendar. */
    private AppDriver schedule(Calendar day) {
        // botonChat opens scheduling, the mobile-data dialog is accepted, and the "for me" item is
        // chosen by its resource text.
        AppDriver d = home().click("botonChat").click("btn_terminos_aceptar").pick(app.getString(R.string.citaParaMi));
        assertTrue(d.current() instanceof ProgramarCitaActivity);
        // Tapping the date field opens a platform DatePickerDialog, whose picker is set directly
        // instead of through taps.
        d.click("editTextFechaCita");
        ((DatePickerDialog) d.topDialog()).getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // button1 is the dialog's positive button: it confirms the day, and the driver is returned
        // for chaining.
        return d.click("button1");
    }

    @Test
    public void termsBoxMustBeTickedAndTheChosenDayIsSent() {
        // One year ahead on the 20th of January, so the day is always in the future, and a
        // day/month swap would show at once because 20 cannot be a month.
        Calendar day = Calendar.getInstance();
        day.set(day.get(Calendar.YEAR) + 1, Calendar.JANUARY, 20);
        // The first submit is made without ticking the terms box: the terms message appears and
        // the server still holds only the seeded appointment.
        AppDriver d = schedule(day).menu("action_registro");
        assertTrue(d.describe(), d.describe().contains(app.getString(R.string.aceptar_terminos_evisit)));
        assertEquals(1, server.records("citas").size());

        // The message is dismissed, the box is ticked and the form is sent again, which brings up
        // the cost message.
        d.click("btn_terminos_aceptar").click("checkBoxTerminos").menu("action_registro");
        assertTrue(d.describe(), d.describe().contains("La cita programada tiene un costo de 20.0USD."));
        // The field reads 20/1/<year>; the request carries 20 January, not a day/month swap.
        String sent = last(server, "citas").get("Fecha_Deseada__c").getAsString();
        // For a year Y the request must begin Y-01-20T00:00:00, at midnight of the chosen day.
        assertTrue(sent, sent.startsWith(day.get(Calendar.YEAR) + "-01-20T00:00:00"));
    }

    @Test
    public void theFormTakesADateWithoutALanguageAndWantsALogin() {
        AppDriver d = home();
        // With no language set, the form still fills the field, here month first: March 5 reads
        // 3/5/2031.
        LoginInfoApp.getLoginInfo().idioma = null;
        d.start(ProgramarCitaActivity.class);
        d.click("editTextFechaCita");
        ((DatePickerDialog) d.topDialog()).getDatePicker().updateDate(2031, Calendar.MARCH, 5);
        d.click("button1");
        assertTrue(d.describe(), d.describe().contains("3/5/2031"));
        // Once the session is cleared, opening the form again redirects to login.
        LoginInfoApp.setLoginInfo(null);
        d.start(ProgramarCitaActivity.class);
        assertTrue(d.describe(), d.current() instanceof LoginPacienteActivity);
    }

    @Test
    public void paidAppointmentShowsOnHome() {
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow's day makes the new appointment come before the seeded one on Home.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        AppDriver d = schedule(tomorrow).click("checkBoxTerminos").menu("action_registro");
        // PaymentJobsTest's helper makes the payment with this id; the next click then shows the
        // result.
        PaymentJobsTest.payPalPays(app, "PAY-CITA-1");
        d.click("btn_terminos_aceptar");
        assertTrue(d.describe(), d.describe().contains(app.getString(R.string.texto_exito_pago_cita_programada)));
        JsonObject cita = last(server, "citas");
        // After payment the appointment is Confirmada, and the latest payment points to it by Id
        // with the same 20.0 that the cost message showed.
        assertEquals("Confirmada", cita.get("Status__c").getAsString());
        JsonObject pago = last(server, "pagos");
        assertEquals(cita.get("Id").getAsString(), pago.get("Cita_Programada__c").getAsString());
        assertEquals("20.0", pago.get("Monto__c").getAsString());

        // A second accept closes the success message and returns to Home.
        d.click("btn_terminos_aceptar");
        assertTrue(d.current() instanceof HomeActivity);
        // Tomorrow's appointment at midnight comes before the seeded one at 03:00 PM.
        assertTrue(d.describe(), d.describe().contains("[texto_vc_costo]: 12:00"));
    }

    @Test
    public void joinsAConfirmedAppointmentWithinTwoHours() {
        // The clinic has confirmed CITA-000001 for an hour from now.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Formatting in GMT with a zone offset makes the stored time mean one hour from now in any
        // device zone.
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The seeded appointment is edited in place, and the final status check reads the same
        // object after the app updates it.
        JsonObject cita = server.records("citas").get(0).getAsJsonObject();
        cita.addProperty("Fecha_y_Hora__c", gmt.format(new Date(System.currentTimeMillis() + 3600000)));

        AppDriver d = home();
        // The video button is enabled because a confirmed appointment starts within two hours.
        assertTrue(d.find("botonVideoConference").isEnabled());
        d.click("botonVideoConference").click("btn_terminos_aceptar");
        assertTrue(d.current() instanceof VideoConferenciaActivity);
        // The newest queue row must name the scheduled appointment, and the appointment is then
        // marked Usada.
        JsonObject fila = last(server, "cola");
        assertEquals("CITA-000001", fila.getAsJsonObject("Solicitud__c").get("idcita_agendada").getAsString());
        assertEquals("Usada", cita.get("Status__c").getAsString());
    }

    @Test
    public void confirmedAppointmentRemindsTwoHoursAndFifteenMinutesBefore() {
        AppDriver d = home();
        // The push carries the origin and record id separated by "|" and the text after a comma,
        // which AppDriver.push delivers as a notification.
        d.push("origin=cita_confirmada|a06000000000001AAA,text=Su cita fue confirmada");
        // Alarms come out in the order they were set, so the birthday alarm must be taken first.
        // The next one is the two-hour reminder without the fifteen-minute text, and the one after
        // it is the fifteen-minute reminder.
        assertTrue(d.alarm().contains("Feliz cumpleaños")); // Home's birthday alarm comes first
        String twoHours = d.alarm();
        assertTrue(twoHours, twoHours.contains(app.getString(R.string.alarma_2horas_citaprogramada)));
        assertFalse(twoHours, twoHours.contains(app.getString(R.string.alarma_15minutos_citaprogramada)));
        assertTrue(d.alarm().contains(app.getString(R.string.alarma_15minutos_citaprogramada)));
    }
}
