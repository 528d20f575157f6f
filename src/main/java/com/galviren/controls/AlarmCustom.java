/*
 * Schedules a one-shot local birthday notification and reports whether one was already given.
 * setAlarmBirthday fills the login name into the message and asks calculateNextBirthday for the
 * delay until 08:00 on the next birthday. It then hands AlarmManager a broadcast to AlertReceiver
 * that carries the message, the user name and a local-alarm flag. check_notification_status reads
 * a private preferences store and reports true only for a saved flag that belongs to the logged-in
 * user. Its result can be passed to calculateNextBirthday as didAlertedToday, so a reminder given
 * today is not repeated. Both methods use the application context taken when the object is built.
 */
package com.galviren.controls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.utilities.AlertReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class AlarmCustom {



    /**
     * Name of the private preferences store, plus the two keys in it that
     * check_notification_status needs together before it can report true.
     */
    public static final String PREFERENCES_NOTIFICATIONS = "preferencesNotifications";
    public static final String USER_TAG = "user";

    public static final String BIRTHDAY_NOTIFIED = "birthdayNotification";
    /**
     * Keys of the extras put on the alarm intent for AlertReceiver to read.
     */
    public static final String EXTRA_BIRTHDAY_LOCAL_NOTI = "alarmLocalBirthdayNotification";
    public static final String EXTRA_BIRTHDAY_MESSAGE = "msg";
    public static final String EXTRA_BIRTHDAY_USER = "birthdayUser";

    /**
     * Fixed request code used with FLAG_CANCEL_CURRENT below, so a new birthday alarm replaces a
     * still-pending one with the same code and a matching intent instead of adding a second.
     */
    private static final int REQUEST_CODE = 3;
    private SharedPreferences sharedPrefNoti;

    private SettingApp settings = new SettingApp();
    private Context context = AppGlobal.getAppContext();

    /**
     * "XXX" in the message is replaced by the login name. The extras let AlertReceiver tell this
     * local alarm apart and know which user it belongs to. A birth date that does not parse sets
     * no alarm.
     */
    public void setAlarmBirthday(String birthdayMessage, String fechaNac, boolean didAlertedToday, boolean upToDate) {

        String happyBirthdayMessage = birthdayMessage.replace("XXX", LoginInfoApp.getLoginInfo().nombre);
        Long nextAlarm = calculateNextBirthday(fechaNac, didAlertedToday, upToDate);
        if (nextAlarm == null) {
            return;
        }
        // calculateNextBirthday returns a delay, so it is added back onto the current time to get
        // the absolute wall-clock time that RTC_WAKEUP expects. RTC_WAKEUP also wakes the device
        // when the alarm fires.
        Long triggerTime = new GregorianCalendar().getTimeInMillis() + nextAlarm.longValue();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

        Intent alertIntent = new Intent( context, AlertReceiver.class );
        alertIntent.putExtra(EXTRA_BIRTHDAY_MESSAGE, happyBirthdayMessage );
        alertIntent.putExtra(EXTRA_BIRTHDAY_USER, LoginInfoApp.getLoginInfo().nombreUsuario);
        alertIntent.putExtra(EXTRA_BIRTHDAY_LOCAL_NOTI, true );

        alarmManager.set( AlarmManager.RTC_WAKEUP, triggerTime,
                PendingIntent.getBroadcast( context, REQUEST_CODE,
                        alertIntent, PendingIntent.FLAG_CANCEL_CURRENT  ) );
    }

    /**
     * Milliseconds from now to the next birthday at 08:00, or null when fechaNac does not match
     * the format upToDate picks.
     */
    public Long calculateNextBirthday(String fechaNac, boolean didAlertedToday, boolean upToDate) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        // The parse locale follows the app's language setting rather than the device default.
        conf.locale = new Locale(settings.getAppLanguage());
        SimpleDateFormat dateFormat;
        // With upToDate the text must look like "1990-05-05 00:00:00"; otherwise a plain date such
        // as "05/05/1990" is expected.
        if (upToDate) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", conf.locale);
        } else {
            dateFormat = new SimpleDateFormat("dd/MM/yyyy", conf.locale);
        }

        // Parsing and reading the birth date in GMT keeps its day and month as written, whatever
        // the device zone. Only the month and day are used below; the birth year is ignored.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date toConvert = null;
        try {
            toConvert = dateFormat.parse(fechaNac);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        Calendar birthDay = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        birthDay.setTimeInMillis(toConvert.getTime());
        long currentTime = System.currentTimeMillis();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(currentTime);

        // Compares month, then day, then time of day with today in the device's zone, and a
        // birthday already past this year moves to next year. On 10 March, a 5 May birthday gives
        // monthResult = 2 - 4 = -2 and stays this year, while a 20 January one gives 2 - 0 = 2 and
        // moves on a year.
        int currentMonth = now.get(Calendar.MONTH);

        int birthDayMonth = birthDay.get(Calendar.MONTH);
        int currentYear = now.get(Calendar.YEAR);

        int monthResult = currentMonth - birthDayMonth;

        if (monthResult > 0) {
            currentYear++;
        } else {
            if (monthResult == 0) {
                int currentDay = now.get(Calendar.DAY_OF_MONTH);
                int birthDayDay = birthDay.get(Calendar.DAY_OF_MONTH);

                int dayResult = currentDay - birthDayDay;

                if (dayResult > 0) {
                    currentYear++;
                } else if (dayResult == 0) {
                    int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
                    int minute = now.get(Calendar.MINUTE);

                    // The alarm fires at 08:00, so after that time today's birthday counts as passed
                    boolean hasPassedBirthday = false;
                    if (hourOfDay > 8) {
                        hasPassedBirthday = true;
                    } else if (hourOfDay == 8 && minute > 0) {
                        hasPassedBirthday = true;
                    }
                    // On the birthday itself, a reminder already given today also pushes the alarm
                    // a year ahead. At 07:30 with none given, the result is about 30 minutes.
                    if (didAlertedToday || hasPassedBirthday) {
                        currentYear++;
                    }
                }
            }
        }

        // Starts from today in the device zone and is moved to 08:00:00.000 on the birthday's day
        // and month in the chosen year.
        Calendar nextBirthDay = Calendar.getInstance();
        nextBirthDay.set(Calendar.HOUR_OF_DAY, 8);
        nextBirthDay.set(Calendar.MINUTE, 0);
        nextBirthDay.set(Calendar.SECOND, 0);
        nextBirthDay.set(Calendar.DAY_OF_MONTH, birthDay.get(Calendar.DAY_OF_MONTH));
        nextBirthDay.set(Calendar.MONTH, birthDayMonth);
        nextBirthDay.set(Calendar.YEAR, currentYear);
        nextBirthDay.set(Calendar.MILLISECOND, 0);

        return nextBirthDay.getTimeInMillis() - now.getTimeInMillis();
    }

    /**
     * True only when both keys exist, the saved user equals the logged-in user name and the saved
     * flag is true. A flag saved for another user reads as false.
     */
    public boolean check_notification_status() {
        boolean didNotifyBirthday = false;
        sharedPrefNoti = context.getSharedPreferences(PREFERENCES_NOTIFICATIONS, Context.MODE_PRIVATE);
        if (sharedPrefNoti.contains(BIRTHDAY_NOTIFIED) && sharedPrefNoti.contains(USER_TAG)) {
            boolean birthday_saved = sharedPrefNoti.getBoolean(BIRTHDAY_NOTIFIED, false);
            String user_saved = sharedPrefNoti.getString(USER_TAG, "");
            String currentUser = LoginInfoApp.getLoginInfo().nombreUsuario;

            if (currentUser.equals(user_saved)) {
                if (birthday_saved) {
                    didNotifyBirthday = true;
                }
            }
        }
        return didNotifyBirthday;
    }

}
