package com.beldero.beldero1.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Declared in the manifest as a disabled HOME activity. LoginPacienteActivity enables it for a
 * moment so that Android asks again for the default home app. It shows nothing.
 */
public class FakeLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
