package com.beldero.beldero1;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.SplashActivity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.opentok.android.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: launches SplashActivity under Robolectric against the backend stand-in, prints
 * the screen the app's own navigation reaches, then runs the user's steps (-Dsteps="a; b; ..."),
 * printing the screen after each. Steps: type ID TEXT, click ID [N], ime ID, menu ID, back,
 * pick TEXT, item LIST N, longitem LIST N, wait MILLIS, overlay (the user allows "display over
 * other apps" in the system settings screen), boot (the device restarts: BOOT_COMPLETED),
 * launch [URI] (a new start of the app, with the URI as a VIEW intent's data when given),
 * push KEY=VALUE,KEY=VALUE (a GCM message: origin, text, alert), notification (tap the latest one),
 * place airport|hospital|none, location LAT LON COUNTRY, sleep SECONDS,
 * doctor join NAME / doctor signal TYPE [DATA] / doctor leave (the doctor in the video session).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class AppStart {

    @Test
    public void start() {
        AppDriver.backend();
        AppDriver app = new AppDriver();
        app.start(SplashActivity.class);
        System.out.println(app.describe());
        String steps = System.getProperty("steps", "").trim();
        if (steps.isEmpty()) {
            assertTrue(app.current() instanceof LoginPacienteActivity);
            return;
        }
        for (String step : steps.split(";")) {
            String[] w = step.trim().split(" ", 3);
            switch (w[0]) {
                case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "click": if (w.length > 2) app.click(w[1], Integer.parseInt(w[2])); else app.click(w[1]); break;
                case "ime": app.imeDone(w[1]); break;
                case "menu": app.menu(w[1]); break;
                case "back": app.back(); break;
                case "pick": app.pick(step.trim().substring(5)); break;
                case "item": app.item(w[1], Integer.parseInt(w[2]), false); break;
                case "longitem": app.item(w[1], Integer.parseInt(w[2]), true); break;
                case "wait": app.settle(Long.parseLong(w[1])); break;
                case "overlay": ShadowSettings.setCanDrawOverlays(true); break;
                case "boot": app.boot(); break;
                case "launch":
                    app = new AppDriver();
                    Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
                    app.start(w.length > 1 ? launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(w[1])) : launch);
                    break;
                case "push": app.push(step.trim().substring(5)); break;
                case "notification": app.tapNotification(); break;
                case "alarm": System.out.print(app.alarm()); break;
                case "place": place(w[1]); break;
                case "location": location(app, step.trim().split(" ", 4)); break;
                case "sleep": sleep(app, Long.parseLong(w[1])); break;
                case "doctor": doctor(step.trim().split(" ", 4)); app.settle(); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println("> " + step.trim());
            System.out.println(app.describe());
        }
    }

    /** The device is at a place of this type (Places stand-in); none: at no known place. */
    private static void place(String type) {
        Places.PlaceDetectionApi.setCurrentPlace(type.equals("airport") ? Arrays.asList(Place.TYPE_AIRPORT)
                : type.equals("hospital") ? Arrays.asList(Place.TYPE_HOSPITAL) : null);
    }

    /**
     * The device is at LAT LON, a point of COUNTRY (the geocoder's answer there), and the user
     * allows the app's location (which the app never asks for itself).
     */
    private static void location(AppDriver app, String[] w) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceGeocoder.place(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w[3]);
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(w[1]));
        location.setLongitude(Double.parseDouble(w[2]));
        LocationServices.FusedLocationApi.setLocation(location);
        app.settle();
    }

    /** Real time passes (the app's own clock rules read the wall clock, which `wait` does not move). */
    private static void sleep(AppDriver app, long seconds) {
        try {
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        app.settle();
    }

    /** The doctor, the other party of the latest video session (the OpenTok stand-in's hook). */
    private static void doctor(String[] w) {
        Session session = Session.getLastSession();
        switch (w[1]) {
            case "join": session.remoteStreamReceived(w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : ""); break;
            case "signal": session.remoteSignal(w[2], w.length > 3 ? w[3] : ""); break;
            case "leave": session.remoteStreamDropped(); break;
            default: throw new IllegalArgumentException("unknown doctor step: " + w[1]);
        }
    }
}
