/*
 * Shows the thank-you screen after a survey and decides where its end button leads. onCreate reads
 * the shared preference file and applies orientation and language as InquiryActivity does, then
 * attaches one of two click listeners. When both autoLogOut and esMedipunto are true, the button
 * ends the session: if the library configuration's medipunto flag is set, the whole app is closed,
 * and otherwise the remembered login is cleared and patient login opens. In every other case the
 * button opens Home.
 */
package com.beldero.beldero1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.receivers.OnScreenOffReceiver;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.store.setting.SettingApp;

import java.util.Locale;

public class InquiryThankActivity extends KioskModeBaseActivity {

    Button endInquiryButton;

    private SharedPreferences sharedMedipunto;

    private Boolean autologout = false;

    private Boolean mediPunto;

    private String idioma;

    private String orientacion;

    SharedPreferences sharedPref;

    SettingApp settings;

    public static final String MY_PREFERENCES = "preferencesMedipunto" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.agradecimiento_encuesta);

        settings = new SettingApp();

        // Both fields open the same preference file, so they read the same values.
        sharedMedipunto = getSharedPreferences(MY_PREFERENCES,Context.MODE_PRIVATE);
        sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

        mediPunto = sharedPref.getBoolean("esMedipunto", false);

        idioma = sharedPref.getString("idioma", "");

        orientacion = sharedPref.getString("orientacion","");

        //orientacion
        if(orientacion.equals("Horizontal")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }

        //Idioma
        if(!idioma.equals("")) {
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // As in InquiryActivity, idioma only gates the switch and the locale comes from
            // settings.getAppLanguage(); setContentView has already run above, so the layout was
            // inflated before this change.
            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);
        }

        endInquiryButton = (Button)findViewById(R.id.endInquiryButton);

        // autologout stays false when the key is absent, which matches the default that getBoolean
        // would return anyway.
        if(sharedMedipunto.contains("autoLogOut")){
            autologout = sharedMedipunto.getBoolean("autoLogOut", false);
        }

        // Both flags must be true for the button to end the session; either one alone leads to
        // Home.
        if(autologout == true && mediPunto == true){
            endInquiryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    cerrarSesionMedipuntoApp();
                }
            });
        }

        else {

            endInquiryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            });
        }
    }

    private void cerrarMedipuntoApp(){
        // Finishes this activity and those beneath it with the same affinity, then kills this
        // process.
        finishAffinity();
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        System.exit(0);
    }

    private void cerrarSesionMedipuntoApp() {
        if(com.galviren.library.resource.Configuration.Connection.getMedipuntoFire()){
            cerrarMedipuntoApp();
        }
        else {
            // Clears the remembered login before returning to patient login, so the next patient
            // starts without stored credentials.
            VCHISuite.AutenticationSuite.setLoginInfoRemember(null,"",false);
            Intent intent = new Intent(InquiryThankActivity.this, LoginPacienteActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inquiry_thank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Same Back handling as InquiryActivity: the task moves to the background unless kiosk
        // mode is active.
        if(!OnScreenOffReceiver.isKioskModeActive(getApplicationContext())){
            moveTaskToBack(true);
        }
        else{
            super.onBackPressed();
        }
    }
}
