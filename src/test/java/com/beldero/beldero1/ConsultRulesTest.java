/*
 * Checks the rules behind the consult flow. It covers where the pre-call validation sends each
 * seeded user and what the survey screen opens when it has no usable questions in kiosk mode. It
 * also checks that the queue request carries the minute of day in the patient's zone rather than
 * the device's, and that recycled chat photo rows reset their retry and progress views. It reuses
 * login, call and count from ConsultJobsTest and takes a new driver for each scenario, so each one
 * starts again at the login screen against the same backend.
 */
package com.beldero.beldero1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.beldero.beldero1.ui.DatosAdicionales;
import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.InquiryActivity;
import com.beldero.beldero1.ui.VideoConferenciaActivity;
import com.galviren.controls.ChatRowsAdapter;
import com.galviren.controls.validation.AnswerRowAdapter;
import com.galviren.library.domain.ChatMessage;
import com.galviren.library.domain.EncuestaApp;
import com.galviren.library.domain.EnvioFotoInfo;
import com.galviren.library.domain.PreguntaEncuesta;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;

import static com.beldero.beldero1.ConsultJobsTest.call;
import static com.beldero.beldero1.ConsultJobsTest.count;
import static com.beldero.beldero1.ConsultJobsTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the consult jobs rest on: the validation's outcomes and the queue's minutes. */
@RunWith(RobolectricTestRunner.class)
public class ConsultRulesTest {

    @Test
    public void validationLeadsToAMessageExtraDataPaymentOrTheQueue() {
        BackendServer backend = AppDriver.backend();
        AppDriver app = new AppDriver();
        // An expired plan leaves the user on Home with the expiry date and puts nothing in the
        // queue.
        call(login(app, "vencido@example.com")); // expired plan: the message only
        assertTrue(app.current() instanceof HomeActivity);
        assertTrue(app.describe(), app.describe().contains("Su plan venció el 2020-01-01."));

        app = new AppDriver();
        // Choosing a family member whose birth date and phone are missing leads to the extra-data
        // screen instead of the call.
        login(app, "paciente@example.com").click("botonVideoConference").click("btn_terminos_aceptar").pick("Sofía Pérez");
        assertTrue(app.current() instanceof DatosAdicionales); // her birth date and phone are missing

        app = new AppDriver();
        call(login(app, "vef@example.com")); // charged in VEF: CycleLogic's payment
        assertTrue(app.current() instanceof HomeActivity);
        assertTrue(app.describe(), app.describe().contains("La consulta tiene un costo de 5000.00 VEF."));
        // A VEF charge writes one payment record in that currency and still adds no one to the
        // queue.
        assertEquals(1, count(backend, "pagos", "Moneda__c", "VEF"));
        assertEquals(0, backend.records("cola").size());

        app = new AppDriver();
        call(login(app, "paciente@example.com")); // free plan, data complete: the queue
        assertTrue(app.current() instanceof VideoConferenciaActivity);
    }

    /** The screens the survey opens at once when it cannot show its questions. */
    private static List<String> surveyOpens(PreguntaEncuesta... questions) {
        // The survey reads its questions from this static list, so the list must be set before the
        // activity is built. The blank IdFilaPaciente extra stands for a survey with no patient
        // row.
        EncuestaApp.setEncuestaArrayList(new ArrayList<>(Arrays.asList(questions)));
        Activity survey = Robolectric.buildActivity(InquiryActivity.class, new Intent().putExtra("IdFilaPaciente", "")).setup().get();
        List<String> opened = new ArrayList<>();
        // Drains every activity the survey started during setup, in order. Each name is recorded
        // relative to the package, as in ".ui.LoginPacienteActivity".
        for (Intent i; (i = shadowOf(survey).getNextStartedActivity()) != null; ) {
            opened.add(i.getComponent().getShortClassName());
        }
        return opened;
    }

    @Test
    public void aKioskSurveyWithoutQuestionsOrBrokenOpensOnlyTheLogin() {
        AppDriver.backend();
        SharedPreferences kiosk = RuntimeEnvironment.getApplication().getSharedPreferences("preferencesMedipunto", 0);
        // With the kiosk flag on, an empty question list opens only the login screen. With
        // autoLogOut added, a single blank question does the same.
        kiosk.edit().putBoolean("esMedipunto", true).commit();
        assertEquals("[.ui.LoginPacienteActivity]", surveyOpens().toString());
        kiosk.edit().putBoolean("autoLogOut", true).commit();
        assertEquals("[.ui.LoginPacienteActivity]", surveyOpens(new PreguntaEncuesta()).toString());
    }

    @Test
    public void theQueueGetsTheMinuteOfDayInThePatientsTimeZone() {
        TimeZone device = TimeZone.getDefault();
        // The device zone is moved to one that differs from the patient's. The finally block
        // restores it so later tests keep the original default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            BackendServer backend = AppDriver.backend();
            AppDriver app = new AppDriver();
            call(login(app, "paciente@example.com"));
            Calendar caracas = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"));
            // Minute of day in the patient's zone, for example 14:30 gives 14*60+30 = 870.
            int now = caracas.get(Calendar.HOUR_OF_DAY) * 60 + caracas.get(Calendar.MINUTE);
            JsonObject request = backend.records("cola").get(0).getAsJsonObject().getAsJsonObject("Solicitud__c");
            int sent = request.get("minutos_paciente").getAsInt();
            // The modular difference allows one minute of drift, even across midnight. For
            // example, sent 1439 and now 0 gives (0-1439+1440)%1440 = 1.
            assertTrue(sent + " vs " + now, (now - sent + 1440) % 1440 <= 1);
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /**
     * A chat photo that failed to send offers retry; its row, recycled for a photo with no send
     * status, shows neither retry nor progress. A touch on the survey's answers adapter is harmless.
     */
    @Test
    public void photoRowsShowRetryOnlyForAFailedSend() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ChatRowsAdapter adapter = new ChatRowsAdapter(activity, R.layout.row_chat);
        adapter.add(new ChatMessage(false, "", new EnvioFotoInfo("/sdcard/foto1.jpg")));
        adapter.add(new ChatMessage(false, "", new EnvioFotoInfo("/sdcard/foto2.jpg")));
        // Row 0 is marked as not loading and failed. Row 1 keeps no send status at all.
        adapter.setLoadingStatus(0, false);
        adapter.setFailedSendList(0, true);
        ListView list = new ListView(activity);
        View row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_retry_send_photo).getVisibility());
        // Passing row 0's view as convertView recycles it, so the adapter must hide the retry and
        // progress views for row 1 rather than keep row 0's state.
        row = adapter.getView(1, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.icon_retry_send_photo).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.progressBarEnvioFoto).getVisibility());

        // The call only has to complete without throwing.
        new AnswerRowAdapter(activity, R.layout.answer_row_layout).onUserInteraction();
    }
}
