package com.beldero.beldero1;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.beldero.beldero1.ui.DatosAdicionales;
import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.RegistroActivity;
import com.beldero.beldero1.ui.RegistroDependienteActivity;
import com.beldero.beldero1.ui.SliderActivity;
import com.beldero.beldero1.ui.TerminosActivity;
import com.galviren.controls.AlarmCustom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The registration jobs as a user runs them against the backend stand-in: the intro slider,
 * registering a patient, choosing who a consult is for, registering a dependent, and completing
 * the additional data (with the birthday alarm it sets).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    private static AppDriver login(String user, String password) {
        AppDriver app = new AppDriver();
        app.start(LoginPacienteActivity.class);
        app.type("usernameEditText", user).type("claveEditText", password).click("loginButton");
        return app;
    }

    /** Home's video button on mobile data, confirmed: the list of who the consult is for. */
    private static void askForConsult(AppDriver app) {
        app.click("botonVideoConference").click("btn_terminos_aceptar");
    }

    private static String field(AppDriver app, String id) {
        return ((EditText) app.find(id)).getText().toString();
    }

    @Test
    public void introSliderLeadsToRegistrationAndToLogin() {
        AppDriver.backend();
        AppDriver app = new AppDriver();
        // The first run (ConfigActiveSlidersPrincipal on) starts the slider, with no session yet.
        app.start(SliderActivity.class);
        assertEquals(2, ((ViewPager) app.find("viewPager")).getAdapter().getCount());
        app.click("button2").click("registroSlider");
        assertTrue(app.current() instanceof RegistroActivity);
        app.click("pais").pick("Venezuela");
        assertEquals("Venezuela", field(app, "pais"));

        AppDriver again = new AppDriver();
        again.start(SliderActivity.class);
        again.click("button2").click("loginSlider");
        assertTrue(again.current() instanceof LoginPacienteActivity);
    }

    @Test
    public void registerPatientThenLogIn() {
        AppDriver.backend();
        AppDriver app = new AppDriver();
        app.start(LoginPacienteActivity.class);
        app.click("botonRegistro");
        app.type("nombrePaciente", "Elena").type("apellido", "Mora").type("email", "elena@example.com");
        app.click("sexo").pick("Femenino").pick("Venezuela");
        app.type("clave", "secreta1").type("confirmarClave", "secreta1").menu("action_registro");
        assertTrue(app.describe(), app.current() instanceof TerminosActivity);
        app.click("btn_terminos_aceptar");
        assertTrue(app.current() instanceof HomeActivity);

        assertTrue(login("elena@example.com", "secreta1").current() instanceof HomeActivity);
    }

    @Test
    public void chooseWhoTheConsultIsFor() {
        AppDriver.backend();
        AppDriver app = login("paciente@example.com", "clave123");
        askForConsult(app);
        String list = app.describe();
        assertTrue(list, list.contains("item: Para mí\n  item: Luis Pérez\n  item: Sofía Pérez\n  item: Alguien más\n"));
        // Sofía lacks data: the consult goes on to the additional data form, for her.
        app.pick("Sofía Pérez");
        assertTrue(app.current() instanceof DatosAdicionales);
        assertTrue(app.current().getIntent().getBooleanExtra("isDependent", false));
        assertEquals("a01000000000003AAA", app.current().getIntent().getStringExtra("idDependent"));
        app.click("btnCerrar");
        assertTrue(app.current() instanceof HomeActivity);
        askForConsult(app);
        app.pick("Alguien más");
        assertTrue(app.current() instanceof RegistroDependienteActivity);
    }

    @Test
    public void registerDependentThenConsultForThem() {
        AppDriver.backend();
        AppDriver app = login("paciente@example.com", "clave123");
        askForConsult(app);
        app.pick("Alguien más");
        app.type("editTextNombre", "Tomás").type("editTextApellido", "Pérez");
        app.click("editTextFechaNacimiento").click("button1");
        app.pick("Masculino").pick("Hijo(a)");
        app.menu("action_registro");
        // Home validates the consult for the new dependent, who still lacks data.
        assertTrue(app.describe(), app.current() instanceof DatosAdicionales);
        assertTrue(app.current().getIntent().getBooleanExtra("isDependent", false));
        assertEquals("", field(app, "cedula"));
        app.click("btnCerrar");
        askForConsult(app);
        assertTrue(app.describe().contains("item: Tomás Pérez\n  item: Alguien más\n"));
    }

    @Test
    public void completeAdditionalDataSetsTheBirthdayAlarm() {
        AppDriver.backend();
        AppDriver app = login("cobro@example.com", "clave123");
        app.click("btn_terminos_aceptar");
        askForConsult(app);
        app.pick("Para mí");
        assertTrue(app.current() instanceof DatosAdicionales);
        app.type("cedula", "15666777").type("editTextTelefono", "04125550199");
        app.click("fechaNacimiento").click("button1");
        app.click("btnContinuar");
        // Back on Home, the consult goes on to the payment the server asks for.
        assertTrue(app.current() instanceof HomeActivity);
        assertTrue(app.describe(), app.describe().contains("15.00"));

        // The birthday alarm the form set reaches AlertReceiver, which records it for this user.
        assertFalse(new AlarmCustom().check_notification_status());
        String shown = app.alarm();
        assertTrue(shown, shown.contains("¡Feliz cumpleaños, Carlos!"));
        assertTrue(new AlarmCustom().check_notification_status());
    }
}
