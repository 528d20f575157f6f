package com.beldero.beldero1;

import android.content.Intent;
import android.net.Uri;

import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.SplashActivity;
import com.opentok.android.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;

/**
 * The app's start: launches SplashActivity under Robolectric against the backend stand-in, prints
 * the screen the app's own navigation reaches, then runs the user's steps (-Dsteps="a; b; ..."),
 * printing the screen after each. Steps: type ID TEXT, click ID [N], ime ID, menu ID, back,
 * pick TEXT, item LIST N, longitem LIST N, wait MILLIS, overlay (the user allows "display over
 * other apps" in the system settings screen), boot (the device restarts: BOOT_COMPLETED),
 * launch [URI] (a new start of the app, with the URI as a VIEW intent's data when given),
 * push KEY=VALUE,KEY=VALUE (a GCM message: origin, text, alert), notification (tap the latest one),
 * doctor join NAME / doctor signal TYPE [DATA] / doctor leave (the doctor in the video session).
 */
@RunWith(RobolectricTestRunner.class)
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
                case "doctor": doctor(step.trim().split(" ", 4)); app.settle(); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println("> " + step.trim());
            System.out.println(app.describe());
        }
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
