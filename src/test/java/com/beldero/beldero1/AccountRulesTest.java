/*
 * Robolectric tests for the rules behind the account jobs: the password hash, session-token
 * renewal against the timeout, the login form's input checks, reading back Date text, and a login
 * that meets a bad coordinate. Tests that call AppDriver.backend() first get a fresh backend store
 * and device state. tokenIssuedMinutesAgo backdates the stored session row so validateSession can
 * be tested on either side of the timeout.
 */
package com.beldero.beldero1;

import android.widget.TextView;

import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.store.ConfigurationSession;
import com.galviren.library.session.SalesForceData;
import com.galviren.library.store.HelperConfigurationSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the account jobs rest on: the password hash, the session timeout, the login input checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void passwordIsSentAsBase64OfSha256() {
        // The expected value is the constant AccountJobsTest uses, so both tests rest on one hash
        // of "clave123".
        assertEquals(AccountJobsTest.CLAVE123_HASH, VCHISuite.SHA.hash256("clave123"));
    }

    /**
     * Backdates the token's stored last-login time by writing the "SessionAccessTokenLastLogin"
     * row. For example, 29 gives a local time 29 minutes before now, in 24-hour form with seconds.
     */
    private static void tokenIssuedMinutesAgo(long minutes) {
        ConfigurationSession row = new ConfigurationSession();
        row.setKeyName("SessionAccessTokenLastLogin");
        row.setDataValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes))));
        new HelperConfigurationSession(AppGlobal.getAppContext()).update(row);
    }

    @Test
    public void validateSessionRenewsTheTokenOnlyAfterTheTimeout() {
        // The first validateSession runs against a freshly seeded store, so it must get a
        // non-empty token.
        AppDriver.backend();
        assertTrue(VCHISuite.AutenticationSuite.validateSession());
        String token = SalesForceData.Session.getSessionAccessToken();
        assertTrue(token.length() > 0);
        SalesForceData.Session.setTimeoutSalesforce(30);
        // With a 30-minute timeout, a token 29 minutes old is still inside it and must be kept
        // unchanged.
        tokenIssuedMinutesAgo(29);
        assertTrue(VCHISuite.AutenticationSuite.validateSession());
        assertEquals(token, SalesForceData.Session.getSessionAccessToken());
        // At 31 minutes the timeout has passed, so validateSession must issue a different token.
        tokenIssuedMinutesAgo(31);
        assertTrue(VCHISuite.AutenticationSuite.validateSession());
        assertNotEquals(token, SalesForceData.Session.getSessionAccessToken());
    }

    /**
     * Fills both fields, clicks login and returns the error set on the given field.
     */
    private static CharSequence error(AppDriver app, String field, String user, String password) {
        app.type("usernameEditText", user).type("claveEditText", password).click("loginButton");
        // Staying on the login screen with no dialog is taken to mean that no server call was
        // made.
        assertTrue("no server call", app.current() instanceof LoginPacienteActivity && app.topDialog() == null);
        return ((TextView) app.find(field)).getError();
    }

    @Test
    public void loginChecksItsInputBeforeCallingTheServer() {
        AppDriver.backend();
        AppDriver app = new AppDriver();
        app.start(LoginPacienteActivity.class);
        // Every case runs on the same screen in turn. Each setText replaces the earlier text.
        CharSequence[] errors = {
                error(app, "usernameEditText", "paciente", "clave123"),
                error(app, "claveEditText", "paciente@example.com", "12345"),
                error(app, "claveEditText", "paciente@example.com", "clave<123"),
                error(app, "claveEditText", "paciente@example.com", "clave12345678901234567")};
        assertEquals(app.current().getText(R.string.correoincorrecto), errors[0]);
        assertEquals(app.current().getText(R.string.contraseñalongitud), errors[1]);
        assertEquals(app.current().getText(R.string.caracteresinvalidos), errors[2]);
        assertEquals(app.current().getText(R.string.contraseñalongitud), errors[3]);
    }

    /** Date.toString()'s text is read back at its hour (noon too) in a Spanish default locale. */
    @Test
    public void dateTextIsReadBackAtNoonInAnyLocale() {
        Locale before = Locale.getDefault();
        // The default locale is global to the JVM, so it is restored in finally for the tests that
        // follow.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            Calendar c = Calendar.getInstance();
            c.set(2023, Calendar.NOVEMBER, 14, 12, 30, 5);
            // Milliseconds are cleared because Date.toString prints whole seconds only, and
            // equality needs them to match.
            c.set(Calendar.MILLISECOND, 0);
            Date noon = c.getTime();
            assertEquals(noon, new HelperConfigurationSession(AppGlobal.getAppContext()).convertStringToDateFromDate(noon.toString()));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** A point with coordinates that are no numbers is skipped, and the login goes on. */
    @Test
    public void loginSkipsAMedipuntoWithBadCoordinates() {
        // The first seeded medipuntos record gets a non-numeric Coordenadas__c.
        AppDriver.backend().records("medipuntos").get(0).getAsJsonObject().addProperty("Coordenadas__c", "N/D");
        AppDriver app = new AppDriver();
        app.start(LoginPacienteActivity.class);
        app.type("usernameEditText", "paciente@example.com").type("claveEditText", "clave123").click("loginButton");
        // On failure, the message is the text of the screen that was reached.
        assertTrue(app.describe(), app.current() instanceof HomeActivity);
    }
}
