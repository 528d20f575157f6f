/*
 * Drives the consult scenarios under Robolectric. Each test logs in at the login screen, reaches
 * Home or the video call, then plays the doctor's side by firing signals and stream events on the
 * latest video session. It checks both the screens the driver describes and the lists the backend
 * stores. JUnit makes a new instance for each test, so every test gets its own driver and the
 * backend that the @Before method sets up. The static helpers login, call and count are also
 * imported by ConsultRulesTest, so their steps and field handling are relied on there too.
 */
package com.beldero.beldero1;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.InquiryActivity;
import com.beldero.beldero1.ui.InquiryThankActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.PlantillaActivity;
import com.beldero.beldero1.ui.VideoConferenciaActivity;
import com.beldero.beldero1.ui.fragments.VideoConferenceFragment;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.helpshift.support.ConversationActivity;
import com.opentok.android.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The consult jobs (jobs.md #13, #14, #21-#24): Home, a video call with a doctor, its survey, the support chat. */
@RunWith(RobolectricTestRunner.class)
public class ConsultJobsTest {

    static final String ANA = "a01000000000001AAA";

    private BackendServer backend;
    private final AppDriver app = new AppDriver();

    /**
     * Runs before every test, so each scenario starts from the backend's seeded data rather than
     * from what an earlier test wrote.
     */
    @Before
    public void backend() {
        backend = AppDriver.backend();
    }

    /**
     * Starts directly at the login screen, not the splash, and submits the given user with the
     * shared password. It returns the driver so steps can chain, and leaves the app on whatever
     * screen that user's login leads to.
     */
    static AppDriver login(AppDriver app, String user) {
        app.start(LoginPacienteActivity.class);
        return app.type("usernameEditText", user).type("claveEditText", "clave123").click("loginButton");
    }

    /** From Home as the user does: video, go on over mobile data, the consult is for me. */
    static void call(AppDriver app) {
        // The order matters: the video button, then the accept in the dialog it opens, then the
        // choice of whom the consult is for. ConsultRulesTest swaps the last pick for a family
        // member's name to reach the extra-data screen.
        app.click("botonVideoConference").click("btn_terminos_aceptar").pick("Para mí");
    }

    /** The backend's records of a list whose field has this value. */
    static int count(BackendServer backend, String list, String field, Object value) {
        // Compares string forms, so a boolean or number given as value matches the field's JSON
        // text. For example, true becomes "true" and is compared with getAsString() of
        // Abandono_Inmediato__c. A record without the field makes get(field) return null, and the
        // call then throws.
        int n = 0;
        for (JsonElement r : backend.records(list)) {
            n += String.valueOf(value).equals(r.getAsJsonObject().get(field).getAsString()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Plays the doctor's arrival in order: the connect signal, then dataDoctor, then the remote
     * stream. dataDoctor carries the name and specialty in one field, split by a JSON-escaped
     * semicolon, plus the appointment id that the survey answers later carry. settle lets the app
     * handle all three before the caller looks at the screen.
     */
    private Session doctorArrives() {
        Session doctor = Session.getLastSession();
        doctor.remoteSignal("connect", "{\"cid\":\"c1\",\"name\":\"Dra. Ana Ruiz\"}");
        doctor.remoteSignal("dataDoctor",
                "{\"nombreDoctor\":\"Dra. Ana Ruiz\\u003BPediatría\",\"citaId\":\"a06000000000009AAA\"}");
        doctor.remoteStreamReceived("Dra. Ana Ruiz");
        app.settle();
        return doctor;
    }

    @Test
    public void homeShowsGreetingScheduleAndPrice() {
        // For this user the terms dialog must be accepted after login before Home is current.
        login(app, "cobro@example.com").click("btn_terminos_aceptar");
        assertTrue(app.current() instanceof HomeActivity);
        String home = app.describe();
        // The greeting depends on the time of day, so the pattern accepts any of the three
        // greetings, followed by the user's first name.
        assertTrue(home, home.matches("(?s).*\\[labelSaludo\\]: Buen(os días|as tardes|as noches), Carlos\n.*"));
        assertTrue(home, home.contains("Horario de atención: 7:00 AM-10:00 PM"));
        assertTrue(home, home.contains("Costo de la consulta: 15.00 USD"));
        // A push from the support channel raises the unread count in textView3 to 1.
        app.push("origin=helpshift,alert=Nuevo mensaje del médico");
        assertTrue(app.describe(), app.describe().contains("[textView3]: 1"));
    }

    @Test
    public void videoConsultReachesTheCallAndTheQueueHoldsThePatient() {
        call(login(app, "paciente@example.com"));
        assertTrue(app.current() instanceof VideoConferenciaActivity);
        assertTrue(app.describe(), app.describe().contains("Un médico le atenderá en breve."));
        // Exactly one queue record names the patient, so entering the call adds them once.
        assertEquals(1, count(backend, "cola", "Paciente__c", ANA));
    }

    @Test
    public void doctorJoinsIsSubscribedAndTheControlsAct() {
        // Two cameras are registered so that switching cameras has a second one to move to.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        call(login(app, "paciente@example.com"));
        // The chat button stays hidden until a doctor has arrived.
        assertEquals(View.INVISIBLE, app.find("botonChat").getVisibility());
        doctorArrives();
        assertEquals(View.VISIBLE, app.find("botonChat").getVisibility());
        // The doctor's stream adds a single child to layoutDoctor.
        assertEquals(1, ((ViewGroup) app.find("layoutDoctor")).getChildCount()); // the doctor's video
        assertTrue(app.describe(), app.describe().contains("[labelDoctor]: Dra. Ana Ruiz\n  text [labelTiempoEspera]: Pediatría"));

        FloatingActionButton mute = (FloatingActionButton) app.find("botonMute");
        // The mute button's normal color before any press is the "on" reference. The no-video
        // check below compares with this same color.
        int on = mute.getColorNormal();
        app.click("botonMute");
        assertTrue(mute.getColorNormal() != on);
        app.click("botonNoVideo");
        assertTrue(((FloatingActionButton) app.find("botonNoVideo")).getColorNormal() != on);
        // The fragment is found by its class name used as the tag, so this relies on the activity
        // adding it under that tag.
        VideoConferenceFragment call = (VideoConferenceFragment) app.current().getFragmentManager()
                .findFragmentByTag(VideoConferenceFragment.class.getName());
        assertFalse(call.isFrontCamera());
        app.click("botonCambiarCamara");
        assertTrue(call.isFrontCamera());

        // Ending the consult leaves the queue too, and the survey follows.
        app.click("botonColgar").click("btn_cancel");
        // btn_cancel in the hang-up dialog ends the consult. The other tests show btn_wait asks
        // for a later contact and btn_continue keeps waiting.
        assertTrue(app.current() instanceof InquiryActivity);
        assertEquals(0, count(backend, "cola", "Paciente__c", ANA));
    }

    @Test
    public void hangingUpAfterTheDoctorsVideoDroppedStillLeavesTheQueue() {
        call(login(app, "paciente@example.com"));
        Session doctor = doctorArrives();
        // The drop alone takes nobody off the queue check here. Only after the hang-up must the
        // count reach 0.
        doctor.remoteStreamDropped();
        app.settle();
        app.click("botonColgar").click("btn_cancel");
        assertTrue(app.current() instanceof InquiryActivity);
        assertEquals(0, count(backend, "cola", "Paciente__c", ANA));
    }

    /**
     * Normal color of the video toggle, compared with the "off" color each test learns first.
     */
    private int cameraColor() {
        return ((FloatingActionButton) app.find("botonNoVideo")).getColorNormal();
    }

    /** Whether the camera was on: a press of its button then shows "off"; a second press undoes it. */
    private boolean cameraWasOn(int off) {
        // Pressing twice leaves the camera as it was, so asking does not change the state. This
        // only holds if both presses take effect.
        app.click("botonNoVideo");
        boolean was = cameraColor() == off;
        app.click("botonNoVideo");
        return was;
    }

    @Test
    public void aPictureOrAPickedImageLeavesTheCallWithItsCamera() {
        call(login(app, "paciente@example.com"));
        PlantillaActivity screen = (PlantillaActivity) app.current();
        // The first press reveals the "off" color and the second turns the camera back on before
        // the picture attempt.
        app.click("botonNoVideo");
        int off = cameraColor();
        app.click("botonNoVideo");
        // With nothing to answer the capture intent, the camera must stay on, as cameraWasOn then
        // checks.
        screen.takePicture(); // no capture app on this device
        app.settle();
        assertTrue(cameraWasOn(off));

        // With a capture app, takePicture stops the camera and asks for a photo (request 1); the
        // user cancels. (Its file:// output cannot be sent under Robolectric, hence by hand.)
        ((VideoConferenceFragment) screen.getFragmentManager().findFragmentByTag(VideoConferenceFragment.class.getName())).detenerCamaraVc();
        screen.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
        app.settle();
        shadowOf(screen).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertTrue(cameraWasOn(off));

        // The gallery pick returns a content URI with RESULT_OK, and the call screen must still be
        // current after handling it.
        screen.openGallery();
        app.settle();
        shadowOf(screen).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertTrue(app.current() instanceof VideoConferenciaActivity);
    }

    @Test
    public void chatWithTheDoctorBySignals() {
        call(login(app, "paciente@example.com"));
        Session doctor = doctorArrives();
        // A chat signal from the doctor opens the chat layout, which the test then uses to reply.
        doctor.remoteSignal("chat", "{\"name\":\"Dra. Ana Ruiz\",\"text\":\"¿Qué síntomas tiene?\"}");
        app.settle();
        assertEquals(View.VISIBLE, app.find("layoutChat").getVisibility());
        app.type("textMensajeChat", "Tengo \"fiebre\"").click("botonEnviarMensaje");
        String chat = app.describe();
        assertTrue(chat, chat.contains("[comment]: ¿Qué síntomas tiene?\n  text [comment]: Tengo \"fiebre\""));
        // The first signal the doctor heard after arriving is the patient's reply. It is sent as
        // JSON with spaced separators, the inner quotes escaped, and the logged-in patient's name.
        String[] heard = doctor.remoteHeardSignals().get(0);
        assertEquals("chat", heard[0]);
        assertEquals("{ \"name\" : \"Ana Pérez\", \"text\" : \"Tengo \\\"fiebre\\\"\" }", heard[1]);
    }

    @Test
    public void hangingUpBeforeTheDoctorLeavesTheQueue() {
        call(login(app, "paciente@example.com"));
        app.back(); // the call goes on in the background
        app.click("botonColgar");
        // Before any doctor connects, the hang-up dialog says that no doctor has connected yet.
        assertTrue(app.describe(), app.describe().contains("Aún no se ha conectado un médico."));
        app.click("btn_cancel");
        assertEquals(0, count(backend, "cola", "Paciente__c", ANA));
        // Leaving early removes the queue record and also writes a history record marked as an
        // immediate abandon. It also sends "disconnect" as the session's first signal.
        assertEquals(1, count(backend, "colaHistorial", "Abandono_Inmediato__c", true));
        assertEquals("disconnect", Session.getLastSession().remoteHeardSignals().get(0)[0]);
        assertTrue(app.describe(), app.describe().contains("Videoconsulta")); // the main screen again
    }

    @Test
    public void askingToBeContactedLaterRegistersTheFollowUp() {
        call(login(app, "paciente@example.com"));
        app.click("botonColgar").click("btn_wait");
        // Choosing to be contacted later stores one follow-up that links the patient to the
        // service id from the seeded data.
        JsonArray followUps = backend.records("seguimientos");
        assertEquals(1, followUps.size());
        JsonObject followUp = followUps.get(0).getAsJsonObject();
        assertEquals(ANA, followUp.get("idpaciente").getAsString());
        assertEquals("a03000000000001AAA", followUp.get("idservicio").getAsString());
        assertTrue(app.describe(), app.describe().contains("Videoconsulta"));
    }

    @Test
    public void afterTheCallTheSurveyIsStoredAndThanked() {
        call(login(app, "paciente@example.com"));
        app.click("botonColgar").click("btn_continue"); // the patient keeps waiting
        // The patient chose to keep waiting, so the doctor's later "disconnect" signal is what
        // ends the call and opens the survey.
        doctorArrives().remoteSignal("disconnect", "");
        app.settle();
        assertTrue(app.current() instanceof InquiryActivity);
        assertEquals(0, count(backend, "cola", "Paciente__c", ANA));
        assertTrue(app.describe(), app.describe().contains("Pregunta 1 de 3"));
        app.click("labelAnswer", 1); // a scale: the second row scores 4
        assertTrue(app.describe(), app.describe().contains("Pregunta 2 de 3") && app.describe().contains("¿Se resolvió su consulta?"));
        // Expected scores follow from rows: question 2 row 0 stores 2, and question 3 row 2 stores
        // 1 with the text "Tal vez".
        app.click("labelAnswer", 0).click("labelAnswer", 2);
        assertTrue(app.current() instanceof InquiryThankActivity);
        JsonArray answers = backend.records("respuestasEncuesta");
        assertEquals(3, answers.size());
        String[][] expected = {{"a0H000000000001EAA", "4"}, {"a0H000000000002EAA", "2"}, {"a0H000000000003EAA", "1"}};
        // Answers are stored in question order, and every answer carries the appointment id that
        // doctorArrives sent in dataDoctor.
        for (int i = 0; i < 3; i++) {
            JsonObject a = answers.get(i).getAsJsonObject();
            assertEquals(expected[i][0], a.get("idpregunta").getAsString());
            assertEquals(expected[i][1], a.get("numerorespuesta").getAsString());
            assertEquals("a06000000000009AAA", a.get("idcita").getAsString());
        }
        assertEquals("Tal vez", answers.get(2).getAsJsonObject().get("textorespuesta").getAsString());
        app.click("endInquiryButton");
        assertTrue(app.current() instanceof HomeActivity);
    }

    @Test
    public void supportChatOpensWithNameEmailAndMetadata() {
        login(app, "paciente@example.com").click("botonChat");
        assertTrue(app.current() instanceof ConversationActivity);
        String chat = app.describe();
        assertTrue(chat, chat.contains("Name: Pruebas Beldero, Ana Pérez") && chat.contains("Email: paciente@example.com"));
        // The match stops at the age tag's prefix, so the age value itself is not fixed by the
        // test.
        assertTrue(chat, chat.contains("hs-tags=[plan_ilimitado, pais_venezuela, telefono_+584125550101, edad_"));
        assertTrue(chat, chat.contains("User: " + ANA));
    }
}
