package com.beldero.beldero1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.beldero.beldero1.ui.CambioClaveActivity;
import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.SplashActivity;
import com.beldero.beldero1.ui.TerminosActivity;
import com.beldero.beldero1.ui.asynctask.AutologinAsyncktask;
import com.beldero.beldero1.ui.asynctask.LoginPacienteTask;
import com.galviren.controls.BusStation;
import com.galviren.library.store.setting.SettingApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs (jobs.md #1, #2, #4, #5, #7-#12), driven from their screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Base64(SHA-256("clave123")), the form the app sends and the stand-in stores. */
    static final String CLAVE123_HASH = "WsCFLncFBtzYDxo20gunh4v4IkS4NtkyRZO9FLxW3LU=";

    private AppDriver app = new AppDriver();

    @Before
    public void backend() {
        AppDriver.backend();
    }

    private AppDriver login(String user, String password) {
        if (app.current() == null) {
            app.start(LoginPacienteActivity.class);
        }
        return app.type("usernameEditText", user).type("claveEditText", password).click("loginButton");
    }

    /** A new start of the app from the launcher. */
    private void newStart() {
        app = new AppDriver();
        app.start(SplashActivity.class);
    }

    private boolean on(Class<?> screen) {
        return screen.isInstance(app.current());
    }

    @Test
    public void loginOpensHome() {
        Activity screen = app.start(LoginPacienteActivity.class);
        login("paciente@example.com", "clave123");
        assertTrue(on(HomeActivity.class));
        assertTrue(app.describe(), app.describe().contains(", Ana"));
        // The closed login screen has left the event bus.
        assertThrows(IllegalArgumentException.class, () -> BusStation.getBus().unregister(screen));
    }

    @Test
    public void loginTasksStartedOnTheLoginScreenGoOn() {
        LoginPacienteActivity screen = (LoginPacienteActivity) app.start(LoginPacienteActivity.class);
        new AutologinAsyncktask(screen, "", "paciente@example.com", CLAVE123_HASH).execute();
        app.settle();
        assertTrue(on(HomeActivity.class));
        Activity again = app.start(LoginPacienteActivity.class);
        new LoginPacienteTask(again, new SettingApp(), true).execute("cobro@example.com", CLAVE123_HASH);
        app.settle();
        assertTrue(on(TerminosActivity.class));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        app.start(LoginPacienteActivity.class);
        app.type("usernameEditText", "paciente@example.com").type("claveEditText", "otraclave").imeDone("claveEditText");
        assertTrue(on(LoginPacienteActivity.class));
        assertTrue(app.describe(), app.describe().contains("Usuario o clave incorrectos."));
    }

    @Test
    public void accountInTwoDomainsChoosesItsProvider() {
        login("multi@example.com", "clave123");
        assertTrue(app.describe(), app.describe().contains("Elija su proveedor"));
        app.pick("Clínica Norte");
        assertTrue(on(HomeActivity.class));
        assertTrue(app.describe(), app.describe().contains("Agendar cita")); // clinica-norte's scheduled-appointments home
    }

    @Test
    public void termsRejectedGoToLoginAndAcceptedToHome() {
        login("cobro@example.com", "clave123");
        assertTrue(on(TerminosActivity.class));
        WebView web = (WebView) app.find("webViewTerminosUso");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Salud Demo ofrece orientación"));
        app.click("btn_terminos_cancelar");
        assertTrue(on(LoginPacienteActivity.class));
        login("cobro@example.com", "clave123").click("btn_terminos_aceptar");
        assertTrue(on(HomeActivity.class));
    }

    @Test
    public void homeTermsLinkIsReadOnlyAndReturnRefreshesAStaleLogin() {
        login("paciente@example.com", "clave123");
        SettingApp settings = new SettingApp();
        long stale = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(481);
        settings.storeLastTimeLogin(stale);
        app.click("tv_terminos_link");
        assertTrue(on(TerminosActivity.class));
        assertEquals(View.GONE, app.find("btn_terminos_aceptar").getVisibility());
        app.click("btn_cerrar_terminos");
        assertTrue(on(HomeActivity.class));
        assertTrue("Home logs in again", settings.getLastTimeLogin() > stale);
    }

    @Test
    public void forcedPasswordChangeLeadsHome() {
        login("cambio@example.com", "temporal1");
        assertTrue(on(CambioClaveActivity.class));
        app.type("editTextPasswdNuevo", "temporal1").type("editTextConfirmarPasswd", "temporal1").click("aceptButton");
        assertTrue(app.describe(), app.describe().contains("La nueva clave debe ser distinta de la actual."));
        app.click("btn_terminos_aceptar");
        app.type("editTextPasswdNuevo", "nueva123").type("editTextConfirmarPasswd", "nueva123").click("aceptButton");
        assertTrue(on(HomeActivity.class));
    }

    private void recover(String user) {
        app.click("botonRecuperarClave").type("editTextCorreoUsuario", user).menu("action_registro");
    }

    @Test
    public void recoveryShowsTheDialogTheServersReplyPicks() {
        app.start(LoginPacienteActivity.class);
        recover("paciente@example.com");
        assertTrue(app.describe(), app.describe().contains("Enviamos una nueva contraseña a p***@example.com."));
        app.click("btn_terminos_aceptar");
        assertTrue(on(LoginPacienteActivity.class));

        recover("VE12345678"); // a pharmacy's local user with an e-mail: to me or to the pharmacy
        assertTrue(app.describe(), app.describe().contains("Enviarme a mí") && app.describe().contains("Enviar a la farmacia"));
        app.click("btn_terminos_cancelar");
        assertTrue(app.describe(), app.describe().contains("Su solicitud fue enviada al administrador de Farmacia Central."));
        app.back();

        recover("VE87654321"); // a local user without an e-mail: to the administrator only
        assertTrue(app.describe(), app.describe().contains("Enviar al administrador"));
        app.click("btn_terminos_aceptar");
        assertTrue(app.describe(), app.describe().contains("Su solicitud fue enviada al administrador de Box Clínica Norte."));
        app.back();

        recover("multi@example.com");
        app.pick("Clínica Norte");
        assertTrue(app.describe(), app.describe().contains("Enviamos una nueva contraseña a m***@example.com."));
    }

    @Test
    public void recoveryByIdNumberInTwoDomainsSendsTheSameUserAfterTheProvider() {
        JsonArray pacientes = AppDriver.backend().records("pacientes");
        JsonObject copy = pacientes.get(8).getAsJsonObject().deepCopy();
        copy.addProperty("Dominio__c", "clinica-norte");
        pacientes.add(copy);
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencesMedipunto", 0).edit()
                .putString("TipoUsername", "Cédula").putString("InicialesPais", "VE").putInt("MaxLengthCedula", 8)
                .putString("ValidationExpressionCedula", "^[0-9]{6,8}$").commit();
        app.start(LoginPacienteActivity.class);
        recover("12345678");
        app.pick("Clínica Norte");
        assertTrue(app.describe(), app.describe().contains("Enviar a la farmacia"));
    }

    @Test
    public void rememberedLoginOpensHomeOnTheNextStart() {
        app.start(LoginPacienteActivity.class);
        app.click("recordarUsuarioSwitch");
        login("paciente@example.com", "clave123");
        newStart();
        assertTrue("not remembered", on(LoginPacienteActivity.class));
        login("paciente@example.com", "clave123"); // "Recordar usuario" is on again
        newStart();
        assertTrue(on(HomeActivity.class));
    }

    private void link(String uri) {
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri), RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    @Test
    public void deepLinkLogsIn() {
        link("beldero://login?UN:paciente@example.com&PWD:" + CLAVE123_HASH);
        assertTrue(on(HomeActivity.class));
    }

    @Test
    public void deepLinkWithoutCredentialsOrWithWrongOnesOpensLogin() {
        link("beldero://login");
        assertTrue(app.describe(), on(LoginPacienteActivity.class));
        link("beldero://login?UN:paciente@example.com&PWD:otra");
        assertTrue(app.describe(), on(LoginPacienteActivity.class));
    }

    @Test
    public void logoutReturnsToLoginAndForgetsTheRememberedLogin() {
        login("paciente@example.com", "clave123");
        app.menu("action_cerrar");
        assertTrue(on(LoginPacienteActivity.class));
        newStart();
        assertTrue(on(LoginPacienteActivity.class));
    }
}
