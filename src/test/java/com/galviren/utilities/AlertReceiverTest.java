/*
 * Calls AlertReceiver.onReceive directly with intents built against Robolectric's application,
 * counts the notifications posted through ShadowNotificationManager, and reads AlarmCustom's
 * birthday state. The first test sends four intents in sequence, so each assertion depends on the
 * ones before it: a reminder, another user's birthday, this user's birthday, then an empty intent.
 * The second test checks that a badly formed birth date schedules no alarm.
 */
package com.galviren.utilities;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldero.beldero1.ui.HomeActivity;
import com.galviren.controls.AlarmCustom;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local alarms' receiver and the birthday's already-notified check AlarmCustom makes. */
@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A birthday alarm intent carries the message, the user it belongs to and the
     * local-notification flag.
     */
    private Intent birthday(String user) {
        return new Intent(app, AlertReceiver.class)
                .putExtra(AlarmCustom.EXTRA_BIRTHDAY_MESSAGE, "¡Feliz cumpleaños, " + user + "!")
                .putExtra(AlarmCustom.EXTRA_BIRTHDAY_USER, user)
                .putExtra(AlarmCustom.EXTRA_BIRTHDAY_LOCAL_NOTI, true);
    }

    @Test
    public void alarmsNotifyAndBirthdayIsRecordedPerUser() {
        LoginInfo login = new LoginInfo();
        login.nombreUsuario = "paciente@example.com";
        // The login is set through LoginInfoApp's static setter, and the birthday checks below
        // pass only for a birthday recorded for this nombreUsuario.
        LoginInfoApp.setLoginInfo(login);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        AlertReceiver receiver = new AlertReceiver();

        // An appointment reminder is shown but records no birthday.
        receiver.onReceive(app, new Intent(app, AlertReceiver.class)
                .putExtra(HomeActivity.EXTRA_NOTIFICATION_MESSAGE, "Su cita es en 15 minutos")
                .putExtra(HomeActivity.EXTRA_LOCAL_NOTIFICATION, true));
        assertEquals(1, notifications.size());
        // A new AlarmCustom is created for each check, so the recorded state must persist beyond
        // any one instance.
        assertFalse(new AlarmCustom().check_notification_status());

        // Another user's birthday does not count for this login.
        receiver.onReceive(app, birthday("otro@example.com"));
        assertEquals(2, notifications.size());
        assertFalse(new AlarmCustom().check_notification_status());

        receiver.onReceive(app, birthday("paciente@example.com"));
        // The birthday notification replaces the earlier one.
        assertEquals(2, notifications.size());
        String texts = "";
        for (Notification n : notifications.getAllNotifications()) {
            // A ; follows each text, so contains matches the whole birthday message and not just
            // its start.
            texts += shadowOf(n).getContentText() + ";";
        }
        assertTrue(texts, texts.contains("¡Feliz cumpleaños, paciente@example.com!;"));
        // No notification text mentions the other user any more, so the notification that was
        // replaced is that user's birthday, not the appointment reminder.
        assertFalse(texts, texts.contains("otro"));
        assertTrue(new AlarmCustom().check_notification_status());

        // An intent that is neither alarm does nothing.
        receiver.onReceive(app, new Intent(app, AlertReceiver.class));
        assertEquals(2, notifications.size());
    }

    /** A birth date in another form than the one the caller names sets no alarm, and no crash. */
    @Test
    public void birthDateInAnotherFormSetsNoAlarm() {
        LoginInfo login = new LoginInfo();
        login.nombre = "Ana";
        LoginInfoApp.setLoginInfo(login);
        new AlarmCustom().setAlarmBirthday("¡Feliz cumpleaños, XXX!", "1985-04-12", false, true);
        // peekNextScheduledAlarm returns null when nothing has been scheduled through the shadowed
        // AlarmManager.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
