/*
 * Checks push notifications from registration to display. The checks cover the registration id
 * sent at login, pushes turned into system notifications and inbox entries, deleting and reading
 * entries, call-to-action routing, sharing, the chat badge and event-bus cleanup. Before each
 * test, @Before resets the backend and logs in through the splash screen, so every test starts on
 * HomeActivity. backend() queries the server the way the app does so that stored fields can be
 * read back, and notification() reads the text of the first posted notification from Robolectric's
 * shadow NotificationManager. AppDriver.push takes comma-separated key=value data, and its origin
 * value picks how the app handles the push.
 */
package com.beldero.beldero1;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.NotificacionCompuestaActivity;
import com.beldero.beldero1.ui.NotificacionPushActivity;
import com.beldero.beldero1.ui.SplashActivity;
import com.beldero.beldero1.ui.WebViewActivity;
import com.galviren.controls.BusStation;
import com.galviren.controls.DialogNotificacionCompuesta;
import com.galviren.controls.NotificationRowAdapter;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.resource.Configuration.Address;
import com.galviren.library.service.rest.RestClientBase;
import com.galviren.library.service.rest.RestClientSalesForce;
import com.galviren.library.service.source.SalesForceService;
import com.galviren.library.store.setting.SettingApp;
import com.helpshift.support.ConversationActivity;
import com.squareup.otto.Bus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications: register, receive, the inbox, delete, open and its call to action, share. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private AppDriver app;

    @Before
    public void login() {
        AppDriver.backend();
        app = new AppDriver();
        app.start(SplashActivity.class);
        app.type("usernameEditText", "paciente@example.com").type("claveEditText", "clave123").click("loginButton");
        assertTrue(app.current() instanceof HomeActivity);
    }

    /** The first record of a query to the backend stand-in, asked as the app asks. */
    private static JSONObject backend(String soql) throws Exception {
        // Sends the query as a GET with the current session's bearer header, URL-encoding the
        // query after the query address. It returns the first record and throws if the result
        // holds none.
        RestClientSalesForce rest = new RestClientSalesForce();
        rest.methodCallType = RestClientBase.CallType.GET;
        rest.addHeader("Authorization", SalesForceService.Session.CreateBearer());
        rest.url = Address.getQueries() + URLEncoder.encode(soql, "UTF-8");
        return new JSONObject(rest.ExecuteCall()).getJSONArray("records").getJSONObject(0);
    }

    private String notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.text" is the platform's key for a notification's body text; only the first
        // notification in the shadow's list is read.
        return String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text"));
    }

    @Test
    public void registerStoresTheIdAndTheLoginSendsIt() throws Exception {
        String regId = new SettingApp().getRegistrationId();
        // The stored registration id begins with "reg-", and login sends it to the server as
        // "Android:" followed by that id.
        assertTrue(regId.startsWith("reg-"));
        assertEquals("Android:" + regId, backend("SELECT Paciente_To__r.Device_Token__c FROM Relacion__c"
                + " WHERE Paciente_To__c = 'a01000000000001AAA'").getJSONObject("Paciente_To__r").getString("Device_Token__c"));
    }

    @Test
    public void aPushShowsANotificationAndLandsInTheInbox() {
        // The origin value holds the kind and, after the bar, the notification's record id; text
        // is what the notification shows.
        app.push("origin=notificacion|a07000000000003AAA,text=Bienvenida a Salud Demo.");
        assertEquals("Bienvenida a Salud Demo.", notification());
        app.tapNotification();
        assertTrue(app.current() instanceof NotificacionPushActivity);
        assertTrue(app.describe().contains("Bienvenida"));
        // A second push that arrives while the push screen is open refreshes that screen with the
        // new notification.
        app.push("origin=notificacion|a07000000000005AAA,text=Chat");
        assertTrue(app.describe().contains("Chat médico"));
    }

    @Test
    public void deleteSendsTheReadMark() throws Exception {
        // Removes the first inbox entry and confirms; it must vanish from the list and be marked
        // as read on the server.
        app.menu("action_inbox").item("listNotifications", 0, true).click("btn_terminos_aceptar");
        assertFalse(app.describe().contains("Recordatorio"));
        assertEquals(true, backend("SELECT Leida__c FROM Notificaciones__c WHERE Id = 'a07000000000001AAA'").get("Leida__c"));
        // The session's notification list keeps only the remaining id.
        assertEquals("a07000000000002AAA", LoginInfoApp.getLoginInfo().Notificaciones);
    }

    @Test
    public void eachCallToActionOpensItsScreenAndShareSendsTheUrl() {
        app.push("origin=notificacion|a07000000000005AAA,text=Chat").tapNotification();
        assertTrue(app.describe().contains("Abrir el chat"));
        app.click("calltoAction");
        assertTrue(app.current() instanceof ConversationActivity);
        app.back();
        // Going back from the chat returns to the home screen, not to the notification.
        assertTrue(app.describe(), app.current() instanceof HomeActivity);

        app.push("origin=notificacion|a07000000000006AAA,text=Cita").tapNotification().click("calltoAction");
        assertTrue(app.current() instanceof HomeActivity);
        // The appointment call to action leads home, where the mobile-data warning shows because
        // there is no WiFi.
        assertTrue(app.describe().contains("No está conectado a una red WiFi"));

        app.menu("action_inbox").item("listNotifications", 1, false).menu("action_share");
        // Sharing goes out through a chooser, so the ACTION_SEND intent is nested in its
        // EXTRA_INTENT.
        Intent sent = app.outside.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("https://example.com/nutricion", sent.getStringExtra(Intent.EXTRA_TEXT));
        app.click("calltoAction");
        assertTrue(app.current() instanceof WebViewActivity);
        assertTrue(app.describe().contains("https://example.com/nutricion"));
        app.click("btn_cerrar_webview");
        assertTrue(app.current() instanceof NotificacionCompuestaActivity);
        // Closing the web view returns to the notification screen with no dialog left open.
        assertNull(app.topDialog());
    }

    @Test
    public void leftNotificationScreensLeaveTheBus() throws Exception {
        app.menu("action_inbox").item("listNotifications", 0, false).back().back();
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        // Reads Otto's private handler map; its text form names the classes still subscribed.
        String bus = String.valueOf(handlers.get(BusStation.getBus()));
        // No notification screen may stay registered after it has been left.
        assertFalse(bus, bus.contains("ui.Notificacion"));
    }

    private String inboxTitle() {
        // The inbox menu item's title is the badge: it differs while unread notifications exist.
        return shadowOf(app.current()).getOptionsMenu().findItem(R.id.action_inbox).getTitle().toString();
    }

    @Test
    public void readingEveryUnreadNotificationClearsTheInboxBadge() {
        assertEquals("Notificaciones nuevas", inboxTitle());
        // Opening both inbox entries reads every unread notification; the second one is a compound
        // notification.
        app.menu("action_inbox").item("listNotifications", 0, false).item("listNotifications", 1, false);
        assertTrue(app.current() instanceof NotificacionCompuestaActivity);
        app.back().back();
        assertTrue(app.current() instanceof HomeActivity);
        assertEquals("Notificaciones", inboxTitle());
    }

    @Test
    public void originRoutingAndTheChatBadgeCount() {
        app.push("origin=helpshift,alert=Soporte: Hola").push("origin=helpshift,alert=Soporte: Otra vez");
        // Both pushes have the chat origin; the shown text drops the part up to the colon, so
        // "Soporte: Otra vez" shows as "Otra vez".
        assertEquals("Otra vez", notification());
        // The badge counts both chat messages.
        assertEquals("2", ((TextView) app.find("textView3")).getText().toString());
        app.tapNotification();
        assertTrue(app.current() instanceof ConversationActivity);
        // Opening the chat from the notification resets the stored message count to 0.
        assertEquals(0, new SettingApp().getChatMessageCount());

        app.push("origin=cita_confirmada|a06000000000001AAA,text=Cita confirmada");
        // An appointment confirmation stores the record id without its last three characters:
        // "a06000000000001AAA" becomes "a06000000000001".
        assertEquals("a06000000000001", RuntimeEnvironment.getApplication()
                .getSharedPreferences("preferencesCitasProgramadas", 0).getString("idSFcita", ""));
        app.push("origin=otro,text=Nada");
        // An unknown origin posts nothing, so the previous text stays.
        assertEquals("Cita confirmada", notification());
    }

    /** A notification dated across a daylight-saving change (an hour short) keeps its whole days. */
    @Test
    public void dayCountOverADaylightSavingChange() {
        TimeZone device = TimeZone.getDefault();
        ZoneId newYork = ZoneId.of("America/New_York");
        // The default zone is switched to New York and is restored in finally, so later tests keep
        // the device's own zone.
        TimeZone.setDefault(TimeZone.getTimeZone(newYork));
        try {
            // Looks for the nearest spring-forward gap, where a day is an hour short; if the next
            // transition is not a gap, the previous one is used.
            ZoneOffsetTransition gap = newYork.getRules().nextTransition(Instant.now());
            if (!gap.isGap()) {
                gap = newYork.getRules().previousTransition(Instant.now());
            }
            LocalDate day = gap.getDateTimeBefore().toLocalDate();
            // Moves one day past the gap when it lies ahead and one day before it when it lies
            // behind, so the span from today always crosses the short day.
            LocalDate other = gap.getInstant().isAfter(Instant.now()) ? day.plusDays(1) : day.minusDays(1);
            // The adapter takes the date as MM/dd/yyyy text and must return the same whole-day
            // count as the calendar count from today.
            assertEquals(ChronoUnit.DAYS.between(LocalDate.now(newYork), other), new NotificationRowAdapter(app.current(), 0)
                    .get_count_of_days(other.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /** The call to action of a notification dialog opens its URL and closes the dialog. */
    @Test
    public void notificationDialogsCallToActionOpensItsUrl() {
        DialogNotificacionCompuesta dialog = new DialogNotificacionCompuesta().newInstance(app.current());
        // The URL is set through a static call before showing, and the dialog's call to action
        // then uses it.
        DialogNotificacionCompuesta.setUrlCalltoAction("https://example.com/nutricion");
        dialog.show(app.current().getFragmentManager(), "notificacion");
        app.settle();
        // Kept before the click so the test can still check whether that dialog is showing once it
        // has been closed.
        Dialog shown = dialog.getDialog();
        app.click("calltoAction");
        // The call to action sends an ACTION_VIEW intent with the URL as its data.
        assertEquals(Intent.ACTION_VIEW, app.outside.getAction());
        assertEquals("https://example.com/nutricion", app.outside.getDataString());
        assertFalse(shown.isShowing());
    }
}
