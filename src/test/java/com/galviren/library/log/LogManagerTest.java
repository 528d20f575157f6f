/*
 * Checks analytics and server logging after a login that starts from the splash screen. The first
 * test reads the hits that the app tracker recorded and the default uncaught-exception handler.
 * The second writes an interface log and a video-session log through VCHISuite, then reads them
 * back from the backend's logs and logsVideo records.
 */
package com.galviren.library.log;

import com.beldero.beldero1.AppDriver;
import com.beldero.beldero1.ui.SplashActivity;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfoApp;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    /**
     * A field initializer, so JUnit's new instance per test gives each test new server data.
     */
    private final BackendServer backend = AppDriver.backend();
    private final AppDriver app = new AppDriver();

    private void login() {
        app.start(SplashActivity.class);
        app.type("usernameEditText", "paciente@example.com").type("claveEditText", "clave123").click("loginButton");
    }

    @Test
    public void screensReachTheAppTrackerAndCrashesItsReporter() {
        login();
        // Hits are listed in the order they were sent, so the last is the Home screen view and the
        // one before it is Login; &cd, &t and &tid are the screen name, hit type and tracking id
        // parameters.
        List<Map<String, String>> hits = LogAnalytics.getTracker(LogAnalytics.TrackerName.APP_TRACKER).getSentHits();
        Map<String, String> home = hits.get(hits.size() - 1);
        assertEquals("Home", home.get("&cd"));
        assertEquals("screenview", home.get("&t"));
        assertEquals("UA-00000000-1", home.get("&tid"));
        assertEquals("Login", hits.get(hits.size() - 2).get("&cd"));
        // Crash reporting works by installing the reporter as the default uncaught-exception
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
    }

    @Test
    public void logCoreLogsReachTheBackend() {
        login();
        String idPaciente = LoginInfoApp.getLoginInfo().idPaciente;
        VCHISuite.LogCore.insertLog("Home", "Videoconsulta", null, idPaciente);
        // The video log needs the queue row id that insertQueue returns, so the queue row is made
        // first.
        String fila = VCHISuite.QuoteSuite.insertQueue(idPaciente, false).getData().idFilaPacientes;
        VCHISuite.LogCore.logVideoConferencia(fila, "Se conecta a la sesion");

        JsonObject log = backend.records("logs").get(0).getAsJsonObject();
        assertEquals("Home Videoconsulta", log.get("from_interfaz").getAsString() + " " + log.get("accion").getAsString());
        // The log carries the user name, the patient id and the domain, the last in its URL field.
        assertEquals("paciente@example.com " + idPaciente + " salud-demo", log.get("nombre_de_usuario").getAsString()
                + " " + log.get("idpaciente").getAsString() + " " + log.get("URL").getAsString());
        JsonObject video = backend.records("logsVideo").get(0).getAsJsonObject();
        assertEquals(fila, video.get("idfilapacientes").getAsString());
        assertEquals("Se conecta a la sesion", video.get("log").getAsString());
    }
}
