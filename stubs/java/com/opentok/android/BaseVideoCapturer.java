// Stand-in for the OpenTok Android SDK's BaseVideoCapturer: the publisher's camera capturer. No
// camera is opened; it only tracks whether capture is running.
package com.opentok.android;

public class BaseVideoCapturer {

    private boolean captureStarted;

    public void init() {
    }

    public int startCapture() {
        captureStarted = true;
        return 0;
    }

    public boolean isCaptureStarted() {
        return captureStarted;
    }

    public void destroy() {
        captureStarted = false;
    }
}
