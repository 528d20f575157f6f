// Stand-in for the OpenTok Android SDK's BaseAudioDevice: the audio device whose output goes to
// the speakerphone or the handset. No audio is played; it only keeps the chosen mode.
package com.opentok.android;

public class BaseAudioDevice {

    public enum OutputMode {
        SpeakerPhone,
        Handset
    }

    private OutputMode outputMode = OutputMode.SpeakerPhone;

    BaseAudioDevice() {
    }

    public boolean setOutputMode(OutputMode mode) {
        outputMode = mode;
        return true;
    }
}
