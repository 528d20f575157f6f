/*
 * Checks what LocationService does with location fixes: it posts a change of base country to the
 * patient record, and it shows airport and hospital notifications only after a wait. loginAt()
 * sets up place types, the location permission and a geocoder country for each point, moves the
 * device, then logs in; moveTo() changes the fused location and settles the app so the service
 * reacts. recordedCountry() polls the first patient record until the app's post lands. The last
 * test calls checkForNotificationType directly and moves the stored times back instead of waiting.
 */
package com.galviren.library.service.classes;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import com.beldero.beldero1.AppDriver;
import com.beldero.beldero1.DeviceGeocoder;
import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.SplashActivity;
import com.galviren.library.store.HelperConfigurationSession;
import com.galviren.library.store.setting.SettingApp;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LocationServiceTest {

    /**
     * Each point is given a country in loginAt: Caracas and Maracaibo are Venezuela, and Bogota is
     * Colombia.
     */
    private static final double[] CARACAS = {10.49, -66.88}, MARACAIBO = {10.65, -71.64}, BOGOTA = {4.71, -74.07};
    /**
     * One minute in milliseconds, for shifting stored times back.
     */
    private static final long MINUTE = 60000;

    private BackendServer backend;
    private AppDriver app;

    /** A device that allows the app's location, at FIRST (a place of these types), where the patient logs in. */
    private void loginAt(double[] first, Integer... placeTypes) {
        backend = AppDriver.backend();
        app = new AppDriver();
        // Place types are set before login, so the first fix already sees them.
        Places.PlaceDetectionApi.setCurrentPlace(Arrays.asList(placeTypes));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceGeocoder.place(CARACAS[0], CARACAS[1], "Venezuela");
        DeviceGeocoder.place(MARACAIBO[0], MARACAIBO[1], "Venezuela");
        DeviceGeocoder.place(BOGOTA[0], BOGOTA[1], "Colombia");
        // Before start() no activity exists, so moveTo only sets the location and skips settle().
        moveTo(first);
        app.start(SplashActivity.class);
        app.type("usernameEditText", "paciente@example.com").type("claveEditText", "clave123").click("loginButton");
    }

    private void moveTo(double[] point) {
        Location location = new Location("fused");
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        LocationServices.FusedLocationApi.setLocation(location);
        // settle() runs only once an activity is running, which lets the service handle the new
        // fix.
        if (app.current() != null) {
            app.settle();
        }
    }

    /** The country the backend recorded for the patient (null: none), once the app's post lands. */
    private String recordedCountry(boolean posted) {
        JsonElement pais = backend.records("pacientes").get(0).getAsJsonObject().get("Pais_Ubicacion__c");
        // When a post is expected, the check settles up to 50 rounds until the field appears; with
        // posted false it reads once, to check that nothing was posted.
        for (int i = 0; posted && pais == null && i < 50; i++) {
            app.settle(100);
            pais = backend.records("pacientes").get(0).getAsJsonObject().get("Pais_Ubicacion__c");
        }
        return pais == null ? null : pais.getAsString();
    }

    private static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void leavingTheBaseCountryPostsCambioPais() {
        // The first fix in Caracas sets Venezuela as the base country without posting it; moving
        // to Bogota then posts Colombia.
        loginAt(CARACAS);
        assertNull(recordedCountry(false));
        moveTo(BOGOTA);
        assertEquals("Colombia", recordedCountry(true));
    }

    @Test
    public void anAirportLeadsToTheAirportNotification() {
        loginAt(CARACAS, Place.TYPE_AIRPORT);
        assertEquals(0, notifications().size());
        // The first fix at the airport started the app's five-minute wait; it is over.
        new SettingApp().storeAirportHospitalNotificationTime(new Date(new SettingApp().getAirportHospitalNotificationTime().getTime() - 5 * MINUTE));
        moveTo(CARACAS);
        assertEquals(Arrays.asList(app.current().getString(R.string.notificacionAereopuerto)), notifications());
    }

    @Test
    public void onlyAFlipOfTheBaseCountryIsPosted() {
        loginAt(BOGOTA);
        assertNull(recordedCountry(false));
        moveTo(CARACAS);
        assertEquals("Venezuela", recordedCountry(true));
        // After Venezuela is posted the field is removed. Maracaibo is in Venezuela too, so no new
        // post may bring it back.
        backend.records("pacientes").get(0).getAsJsonObject().remove("Pais_Ubicacion__c");
        moveTo(MARACAIBO);
        assertNull(recordedCountry(false));
    }

    @Test
    public void notificationsWaitFiveMinutesThenThirtyDays() {
        AppDriver.backend();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        SettingApp settings = new SettingApp();
        settings.storeRegistrationId("reg");
        String hospital = LocationService.hospitalNotificationType;
        String text = service.getString(R.string.notificacionHospital);

        // The first call only stores the start of the wait and shows nothing.
        service.checkForNotificationType(hospital);
        assertNotNull(settings.getAirportHospitalNotificationTime());
        // Five minutes less one second is still inside the wait: nothing shows and the stored time
        // stays.
        settings.storeAirportHospitalNotificationTime(new Date(System.currentTimeMillis() - 5 * MINUTE + 1000));
        service.checkForNotificationType(hospital);
        assertEquals(0, notifications().size());
        assertNotNull(settings.getAirportHospitalNotificationTime());

        // At exactly five minutes the hospital notification shows and the stored time is cleared.
        settings.storeAirportHospitalNotificationTime(new Date(System.currentTimeMillis() - 5 * MINUTE));
        service.checkForNotificationType(hospital);
        assertEquals(Arrays.asList(text), notifications());
        assertNull(settings.getAirportHospitalNotificationTime());

        HelperConfigurationSession db = new HelperConfigurationSession(service);
        SimpleDateFormat day = new SimpleDateFormat("dd-MMM-yyyy");
        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A last notification 29 days ago blocks a new one even after the wait. At 30 days it
        // shows again, and the stored date becomes today.
        db.updateDateLocation(day.format(new Date(System.currentTimeMillis() - 29 * 24 * 60 * MINUTE)), hospital);
        settings.storeAirportHospitalNotificationTime(new Date(System.currentTimeMillis() - 5 * MINUTE));
        service.checkForNotificationType(hospital);
        assertEquals(0, notifications().size());

        db.updateDateLocation(day.format(new Date(System.currentTimeMillis() - 30 * 24 * 60 * MINUTE)), hospital);
        settings.storeAirportHospitalNotificationTime(new Date(System.currentTimeMillis() - 5 * MINUTE));
        service.checkForNotificationType(hospital);
        assertEquals(Arrays.asList(text), notifications());
        assertEquals(day.format(new Date()), db.getLocationDateByType(hospital));
    }
}
