/*
 * Exercises the kiosk ("medipunto") features through commands typed into the login screen's user
 * field and through system events such as boot, idle time, key presses and focus loss. Kiosk mode
 * is read through OnScreenOffReceiver.isKioskModeActive, which these tests turn on by setting
 * KIOSK_STATE in the kiosk preferences. The device settings that activation stores live separately
 * in the medipunto preferences. Activation needs the overlay permission first. Afterwards the
 * tests check preferences, toasts, view visibility, key handling and which activity is current.
 */
package com.beldero.beldero1;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.beldero.beldero1.kiosk.receivers.OnScreenOffReceiver;
import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.InquiryActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.SplashActivity;
import com.beldero.beldero1.ui.VideoDemo2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs #33-#36 and #39: the medipunto kiosk, driven from the login screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /**
     * The Robolectric application, used for preferences, string resources and the record of
     * activities started and broadcasts sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void backend() {
        AppDriver.backend();
    }

    private SharedPreferences medipunto() {
        return app.getSharedPreferences(LoginPacienteActivity.MY_PREFERENCES_MEDIPUNTO, Context.MODE_PRIVATE);
    }

    private boolean kiosk() {
        return OnScreenOffReceiver.isKioskModeActive(app);
    }

    /** The seeded device "Sala de Espera Demo" is this machine (no wlan0: 02:00:00:00:00:00). */
    private AppDriver activated() {
        // Without the overlay permission, activation only shows a toast asking for it, as
        // activationStoresKioskSettingsAndSwitchesLogin shows.
        ShadowSettings.setCanDrawOverlays(true);
        AppDriver d = new AppDriver();
        d.start(SplashActivity.class);
        // Typing the command is enough to act. settle lets the reply arrive, and the click
        // dismisses the confirmation dialog.
        d.type("usernameEditText", "activar medipunto").settle();
        return d.click("btn_terminos_aceptar");
    }

    private void login(AppDriver d) {
        d.type("usernameEditText", "paciente@example.com").type("claveEditText", "clave123").click("loginButton");
    }

    @Test
    public void aClosedSurveyLogsNobodyOutLater() {
        medipunto().edit().putBoolean("esMedipunto", true).commit();
        Intent survey = new Intent(app, InquiryActivity.class).putExtra("IdFilaPaciente", "f1");
        Robolectric.buildActivity(InquiryActivity.class, survey).setup().pause().stop().destroy();
        // Drains the activities the survey opened while it ran, so the later null check sees only
        // what would start afterwards.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the survey itself opened
        }
        // Moves the main looper's clock 91 seconds ahead, so any delayed logout the destroyed
        // survey had posted would have run by now.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void activationStoresKioskSettingsAndSwitchesLogin() {
        AppDriver d = new AppDriver();
        Activity first = d.start(SplashActivity.class);
        d.type("usernameEditText", "activar medipunto").settle();
        // The first attempt without the permission leaves kiosk mode off.
        assertEquals("Please set the permission and try again", ShadowToast.getTextOfLatestToast());
        assertFalse(kiosk());

        ShadowSettings.setCanDrawOverlays(true);
        d.type("usernameEditText", "activar medipunto").settle();
        // The stored values come from the seeded device record that matches this machine.
        assertTrue(d.describe().contains(app.getString(R.string.medipunto_Activado)));
        assertEquals("Kiosk Mode Activated!", ShadowToast.getTextOfLatestToast());
        assertTrue(kiosk());
        SharedPreferences m = medipunto();
        assertTrue(m.getBoolean("esMedipunto", false));
        assertEquals("Sala de Espera Demo", m.getString("nombreMedipunto", ""));
        assertEquals("Medipunto_Sala", m.getString("recordTypeMedipunto", ""));
        assertEquals("https://www.youtube.com/embed/sala-demo", m.getString("urlVideoDemo", ""));
        assertTrue(m.getBoolean("autoLogOut", false));
        assertFalse(m.getBoolean("PermitirRegistroPacientes", true));

        d.click("btn_terminos_aceptar");
        // Accepting replaces the login with a new instance that uses the kiosk layout: the video
        // label is shown, and registration and remember-user are hidden.
        assertTrue(d.current() != first && d.current() instanceof LoginPacienteActivity);
        assertEquals(View.VISIBLE, d.find("labelVideoEvento").getVisibility());
        assertEquals(View.INVISIBLE, d.find("botonRegistro").getVisibility());
        assertEquals(View.INVISIBLE, d.find("layoutRecordarUsuario").getVisibility());
    }

    @Test
    public void unknownDeviceGivesMensajeMedipunto() {
        // A MAC address that matches no seeded device gives the message and stores nothing.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:00:00:AA:BB:99");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ShadowSettings.setCanDrawOverlays(true);
        AppDriver d = new AppDriver();
        d.start(SplashActivity.class);
        d.type("usernameEditText", "activar medipunto").settle();
        assertTrue(d.describe().contains(app.getString(R.string.mensaje_medipunto)));
        assertFalse(kiosk());
        assertFalse(medipunto().getBoolean("esMedipunto", false));
    }

    @Test
    public void deactivation() {
        AppDriver d = activated();
        // "soy medipunto" sends a request while the device is active, and its dialog is dismissed
        // before deactivating.
        d.type("usernameEditText", "soy medipunto").settle();
        assertTrue(d.describe().contains("Request sent"));
        d.click("btn_terminos_aceptar");

        d.type("usernameEditText", "desactivar modo kiosco").settle();
        assertEquals("Modo Kiosco Desactivado!", ShadowToast.getTextOfLatestToast());
        assertFalse(kiosk());

        // The stand-in now holds the device as inactive: the login reply's LocalActivo=false
        // wipes the medipunto settings, and Home takes its plain layout.
        login(d);
        assertTrue(d.current() instanceof HomeActivity);
        assertFalse(medipunto().getBoolean("esMedipunto", false));
        assertEquals(View.VISIBLE, d.find("botonChat").getVisibility());
    }

    @Test
    public void versionappShowsVersionAndForceCrashThrows() {
        AppDriver d = new AppDriver();
        d.start(SplashActivity.class);
        d.type("usernameEditText", "versionapp");
        // versionapp shows the package, version code and version name in a toast. force crash
        // throws out of the typing step itself.
        assertEquals("PackageName = com.beldero.beldero1\nVersionCode = 1\nVersionName = 1.0",
                ShadowToast.getTextOfLatestToast());
        assertThrows(RuntimeException.class, () -> d.type("usernameEditText", "force crash"));
    }

    @Test
    public void bootStartsSplashOnlyInKioskMode() {
        AppDriver d = new AppDriver();
        // Without the kiosk flag, a boot starts nothing. With it set, the boot ends on the login
        // screen.
        d.boot();
        assertNull(d.current());

        app.getSharedPreferences(LoginPacienteActivity.MY_PREFERENCES_KIOSK, Context.MODE_PRIVATE).edit()
                .putBoolean(LoginPacienteActivity.KIOSK_STATE, true).commit();
        d.boot();
        assertTrue(d.current() instanceof LoginPacienteActivity);
    }

    @Test
    public void idleTimerOnHomeOpensDemoAndBackReturns() {
        AppDriver d = activated();
        login(d);
        assertTrue(d.current() instanceof HomeActivity);
        assertEquals(View.VISIBLE, d.find("labelVideoEventoHome").getVisibility());
        assertEquals(View.GONE, d.find("chatMainLinear").getVisibility());

        // Two 25-second waits with a touch between keep Home current, so the touch resets the idle
        // timer. Six more seconds, 31 after the touch, opens the demo. The timeout therefore lies
        // between 25 and 31 seconds.
        d.settle(25000);
        d.current().onUserInteraction();
        d.settle(25000);
        assertTrue(d.current() instanceof HomeActivity);
        d.settle(6000);
        assertTrue(d.current() instanceof VideoDemo2Activity);
        // The "ir" extra tells the demo to return to Home when the user goes back.
        assertEquals("home", d.current().getIntent().getStringExtra("ir"));

        d.back();
        assertTrue(d.current() instanceof HomeActivity);
    }

    @Test
    public void lockDownActsOnlyInKioskMode() {
        AppDriver d = new AppDriver();
        Activity login = d.start(SplashActivity.class);
        assertFalse(kiosk());
        // Outside kiosk mode the volume key reaches the focused field and is not consumed. Focus
        // loss sends no close-dialogs broadcast, the keyguard flag stays unset, and back moves the
        // task behind.
        List<Integer> seen = keysSeenByField(d);
        assertFalse(login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, (int) seen.get(0));
        login.onWindowFocusChanged(false);
        assertFalse(closedSystemDialogs());
        assertFalse(shadowOf(login.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD));
        d.back();
        assertTrue(shadowOf(login).isTaskMovedToBack());

        app.getSharedPreferences(LoginPacienteActivity.MY_PREFERENCES_KIOSK, Context.MODE_PRIVATE).edit()
                .putBoolean(LoginPacienteActivity.KIOSK_STATE, true).commit();
        assertTrue(kiosk());
        // In kiosk mode both volume keys are consumed before the field sees them, while other keys
        // still pass. Focus loss closes system dialogs, and back leaves the login current.
        Activity kiosk = d.start(LoginPacienteActivity.class);
        seen = keysSeenByField(d);
        assertTrue(kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(List.of(KeyEvent.KEYCODE_A), seen);
        kiosk.onWindowFocusChanged(false);
        assertTrue(closedSystemDialogs());
        assertTrue(shadowOf(kiosk.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD));
        d.back();
        assertTrue(d.current() == kiosk && !kiosk.isFinishing() && !shadowOf(kiosk).isTaskMovedToBack());
    }

    private List<Integer> keysSeenByField(AppDriver d) {
        List<Integer> seen = new ArrayList<>();
        View field = d.find("usernameEditText");
        field.requestFocus();
        // The listener records each key code and returns false, since add returns true and "&&
        // false" makes the result false. The event therefore goes on to normal handling.
        field.setOnKeyListener((v, keyCode, event) -> seen.add(keyCode) && false);
        return seen;
    }

    private boolean closedSystemDialogs() {
        // Scans every broadcast the application has sent so far, so a close-dialogs broadcast from
        // earlier in the test would also count.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }
}
