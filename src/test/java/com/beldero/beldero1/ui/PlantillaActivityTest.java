/*
 * Checks that PlantillaActivity chooses the fragment it hosts from boolean extras, and that the
 * login, main, patient-registration and dependent-registration fragments work inside it. Each test
 * begins in the login fragment, then follows the flow by tapping, and proves which fragment is on
 * screen by finding a view id that belongs to it. Results are read from the backend's pacientes
 * and cola records. JUnit makes a new instance for each test, so the field initializers give every
 * test new server data and a new driver.
 */
package com.beldero.beldero1.ui;

import android.content.Intent;

import com.beldero.beldero1.AppDriver;
import com.beldero.beldero1.ui.fragments.MainFragment;
import com.galviren.library.domain.LoginInfoApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlantillaActivityTest {

    /**
     * A field initializer, so each test instance starts from new server data.
     */
    private final BackendServer backend = AppDriver.backend();
    private final AppDriver app = new AppDriver();

    /**
     * Each given name becomes a boolean extra set to true; with no names the intent carries no
     * fragment extras at all.
     */
    private static Intent plantilla(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlantillaActivity.class);
        for (String extra : extras) {
            intent.putExtra(extra, true);
        }
        return intent;
    }

    private void loginInFragment(String user, String password) {
        // The ir_a_loguin extra makes the activity show its login fragment.
        app.start(plantilla("ir_a_loguin"));
        app.type("usernameEditText", user).type("claveEditText", password).click("loginButton");
    }

    @Test
    public void eachExtraShowsItsFragmentAndTheLoginFragmentLogsIn() {
        loginInFragment("paciente@example.com", "clave123");
        assertTrue(app.current() instanceof PlantillaActivity);
        // Finding a view from each fragment shows which one is on screen: the video button for
        // home, nombrePaciente for registration and labelSaludo for the main fragment.
        app.find("botonVideoConference");
        // With both main_fragment and registro_paciente set, the registration form is the one that
        // shows.
        app.start(plantilla("main_fragment", "registro_paciente"));
        app.find("nombrePaciente");
        app.start(plantilla("main_fragment"));
        app.find("labelSaludo");
        // action_cerrar logs out, which leaves the app on the login screen.
        app.menu("action_cerrar");
        assertTrue(app.describe(), app.current() instanceof LoginPacienteActivity);
        // An intent with no fragment extras but origin=push, like one from a notification, also
        // ends on login once the session is gone.
        Intent fromNotification = plantilla();
        fromNotification.putExtra("origin", "push");
        app.start(fromNotification);
        assertTrue(app.describe(), app.current() instanceof LoginPacienteActivity);
    }

    @Test
    public void mainFragmentWithoutALoginGoesToTheLoginScreen() {
        loginInFragment("paciente@example.com", "clave123");
        // The session is cleared before MainFragment is swapped in, and settle() lets the fragment
        // transaction run so its login redirect can happen.
        LoginInfoApp.setLoginInfo(null);
        ((PlantillaActivity) app.current()).replaceFragment(new MainFragment());
        app.settle();
        assertTrue(app.describe(), app.current() instanceof LoginPacienteActivity);
    }

    @Test
    public void aCreditMessageThenTheExtraDataGoOnToTheCallForThePatient() {
        // One credit makes the consult show the credit message instead of a payment.
        backend.records("pacientes").get(3).getAsJsonObject().addProperty("Creditos__c", 1); // cobro@example.com
        loginInFragment("cobro@example.com", "clave123");
        // This user must accept the terms first.
        app.click("btn_terminos_aceptar");
        // entendido_btn_vc closes the video-consult notice and btn_terminos_aceptar confirms
        // mobile data before the list of who the consult is for.
        app.click("botonVideoConference").click("entendido_btn_vc").click("btn_terminos_aceptar").pick("Para mí");
        assertTrue(app.describe(), app.describe().contains("Esta consulta usará uno de sus 1 créditos disponibles."));
        // Accepting the credit message opens the additional-data form, and button1 confirms its
        // birth-date dialog.
        app.click("btn_terminos_aceptar").click("fechaNacimiento").click("button1");
        app.type("cedula", "12345678").type("editTextTelefono", "04145550000").click("btnContinuar");
        // The hang-up button shows that the call started, and the newest queue row belongs to this
        // patient.
        app.find("botonColgar");
        JsonArray cola = backend.records("cola");
        assertEquals("a01000000000004AAA", cola.get(cola.size() - 1).getAsJsonObject().get("Paciente__c").getAsString());
    }

    @Test
    public void registroDependienteFragmentAddsTheDependentInTheMainDomain() {
        loginInFragment("paciente@example.com", "clave123");
        app.click("botonVideoConference").click("entendido_btn_vc").click("btn_terminos_aceptar").pick("Alguien más");
        // Typing straight into the picker-backed date, gender and relationship fields skips their
        // dialogs.
        app.type("editTextNombre", "Luis").type("editTextApellido", "Pérez").type("editTextFechaNacimiento", "5/3/2015")
                .type("editTextGenero", "Masculino").type("editTextParentesco", "Hijo(a)");
        app.menu("action_registro");
        JsonArray pacientes = backend.records("pacientes");
        JsonObject dependiente = pacientes.get(pacientes.size() - 1).getAsJsonObject();
        assertEquals("Luis Pérez", dependiente.get("Name").getAsString());
        assertEquals("Masculino", dependiente.get("Sexo__c").getAsString());
        // The new dependent's record carries salud-demo as its domain.
        assertEquals("salud-demo", dependiente.get("Dominio__c").getAsString());
    }

    @Test
    public void loginFragmentLeadsThroughTermsAndPasswordChange() {
        loginInFragment("cobro@example.com", "clave123");
        // This user is first shown the terms of use, and home appears only after accepting them.
        app.find("webViewTerminosUso");
        app.click("btn_terminos_aceptar");
        app.find("botonVideoConference");

        // A temporary password leads to the change-password form. After the change, home opens,
        // and a new login works with the new password.
        loginInFragment("cambio@example.com", "temporal1");
        app.type("editTextPasswdNuevo", "nueva123").type("editTextConfirmarPasswd", "nueva123").menu("action_registro");
        app.find("botonVideoConference");
        loginInFragment("cambio@example.com", "nueva123");
        app.find("botonVideoConference");
    }
}
