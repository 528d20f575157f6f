/*
 * Shows a full-screen, two-page intro pager with a circle indicator, and opens a location-settings
 * prompt when the GPS provider is off. The activity passes itself as the click listener into each
 * page through MyPagerAdapter. Clicks on loginSlider or registroSlider open login or registration
 * and finish this screen.
 */
package com.beldero.beldero1.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.fragments.SliderIntroButtonFragment;
import com.galviren.library.log.LogManager;
import com.viewpagerindicator.CirclePageIndicator;

public class SliderActivity extends FragmentActivity implements View.OnClickListener{

    public ViewPager pager;
    public MyPagerAdapter myPagerAdapter;
    private Boolean gpsEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //quitar barra de notificaciones
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.slideractivity);

        // Defining the Adapter
        pager = (ViewPager)findViewById(R.id.viewPager);
        // The limit of 3 is more than the 2 pages, so both pages stay loaded while swiping.
        pager.setOffscreenPageLimit(3);
        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(myPagerAdapter);

        CirclePageIndicator cpi = (CirclePageIndicator)findViewById(R.id.indicator);
        cpi.setViewPager(pager);

        LogManager.Logger.sendLogScreen("Slider");

        // Checked once in onCreate, so coming back from the settings screen does not check again.
        gpsEnabled = displayGpsStatus();
        if(!gpsEnabled )
            alertbox();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //---------------------------------------------------------------------
    // implements OnClickListener methods
    //---------------------------------------------------------------------

    @Override
    public void onClick(View v) {

        // Any other view id is ignored.
        switch (v.getId()) {
            case R.id.loginSlider: iniciarApp();
                break;
            case R.id.registroSlider: irRegistro();
                break;
            default:
                return;
        }
    }

    protected void alertbox() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must press one of the buttons. The positive button opens the
        // system location settings.
        builder.setMessage(getResources().getString(R.string.gpsContentDialog))
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.gpsStatusDialog))
                .setPositiveButton(getResources().getString(R.string.gpsButtonOn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                Intent myIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancelar),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private Boolean displayGpsStatus() {
        ContentResolver contentResolver = getBaseContext()
                .getContentResolver();
        boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(
                contentResolver, LocationManager.GPS_PROVIDER);
        if (gpsStatus) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Always has 2 pages. Positions 0 and 1 build SliderIntroButtonFragment with keys "intro1" and
     * "intro2" and their strings, passing false and then true as the flag. Other positions return
     * null, which getCount keeps out of range.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter{

        private View.OnClickListener mOnClickListener = null;

        public MyPagerAdapter(FragmentManager fm, View.OnClickListener onClickListener) {
            super(fm);
            mOnClickListener = onClickListener;
        }

        @Override
        public Fragment getItem(int pos) {

            switch(pos) {

                case 0:
                    return SliderIntroButtonFragment.newInstance(getApplicationContext(), "intro1", getApplication().getResources().getString(R.string.intro1), false, mOnClickListener);
                case 1:
                    return SliderIntroButtonFragment.newInstance(getApplicationContext(), "intro2", getApplication().getResources().getString(R.string.intro2), true, mOnClickListener);
                default:
                    return null;
            }
        }


        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    private void irRegistro(){
        // Opened without flags, and this screen finishes so Back does not return to the intro.
        Intent mainIntent = new Intent(this, RegistroActivity.class);
        startActivity(mainIntent);
        finish();
    }

    private void iniciarApp(){

        Intent mainIntent = new Intent(this, LoginPacienteActivity.class);
        // CLEAR_TOP removes any activities above an existing login in the task, and finish drops
        // this screen as well.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }
}
