/*
 * Checks that the splash screen, with new server data and no stored session, hands off to the
 * patient login screen.
 */
package com.beldero.beldero1.ui;

import com.beldero.beldero1.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void freshInstallStartsOnLogin() {
        AppDriver.backend();
        AppDriver app = new AppDriver();
        app.start(SplashActivity.class);
        assertTrue(app.describe(), app.current() instanceof LoginPacienteActivity);
    }
}
