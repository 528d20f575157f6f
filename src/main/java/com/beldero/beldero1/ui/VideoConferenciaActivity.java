package com.beldero.beldero1.ui;

import android.content.Context;
import android.os.Bundle;

import com.beldero.beldero1.ui.fragments.VideoConferenceFragment;

/**
 * Video call screen started by HomeActivity. The call itself is VideoConferenceFragment, which
 * needs a PlantillaActivity host and reads the intent's extras (paciente, sessionId, tokenId,
 * IdFilaPaciente, minutesWait, messageTimeKey, openTracking) as its arguments.
 */
public class VideoConferenciaActivity extends PlantillaActivity {

    /**
     * Medipunto mode, read by DialogInformationCustom(Promo): abandoning the appointment logs out.
     * Whether the consultation ends in the inquiry is VideoConferenceFragment.goInquiry.
     */
    public static boolean mediPunto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PlantillaActivity places the login fragment whenever the intent has extras, so the extras
        // are held back while it builds the screen.
        Bundle extras = getIntent().getExtras();
        getIntent().replaceExtras((Bundle) null);
        super.onCreate(savedInstanceState);
        getIntent().replaceExtras(extras);

        mediPunto = getSharedPreferences("preferencesMedipunto", Context.MODE_PRIVATE)
                .getBoolean("esMedipunto", false);

        // After a recreation the fragment manager restores the (retained) call fragment.
        if (savedInstanceState == null) {
            VideoConferenceFragment fragment = new VideoConferenceFragment();
            fragment.setArguments(extras);
            replaceFragment(fragment);
        }
    }
}
