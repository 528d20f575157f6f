// Stand-in for the OpenTok Android SDK's AudioDeviceManager: holds the one audio device that all
// publishers and subscribers share.
package com.opentok.android;

public class AudioDeviceManager {

    private static BaseAudioDevice audioDevice;

    public static synchronized BaseAudioDevice getAudioDevice() {
        if (audioDevice == null) {
            audioDevice = new BaseAudioDevice();
        }
        return audioDevice;
    }
}
