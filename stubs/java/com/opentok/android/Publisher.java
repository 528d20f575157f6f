// Stand-in for the OpenTok Android SDK's Publisher: a PublisherKit that uses the device camera.
// No camera is opened.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    private boolean backCamera;

    public Publisher(Context context, String name) {
        super(context, name);
    }

    public void swapCamera() {
        backCamera = !backCamera;
    }
}
