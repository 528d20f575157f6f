// Stand-in for the OpenTok Android SDK's PublisherKit: the local audio-video publisher. It sends
// no media; it keeps the publish flags, a camera capturer and a plain view, and gets its stream
// when Session.publish succeeds.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError exception);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String name;
    private final View view;
    private final BaseVideoCapturer capturer = new BaseVideoCapturer();
    private PublisherListener publisherListener;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    private Session session;
    private Stream stream;

    protected PublisherKit(Context context, String name) {
        this.name = name;
        this.view = new View(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public View getView() {
        return view;
    }

    public void setStyle(String key, String value) {
        // The plain view draws no video, so there is nothing to scale or fill.
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Stops the capturer. A published stream ends, and the listener set at that moment hears
     * onStreamDestroyed on the main looper.
     */
    public void destroy() {
        capturer.destroy();
        final Stream ended = stream;
        final PublisherListener listener = publisherListener;
        stream = null;
        if (ended != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStreamDestroyed(PublisherKit.this, ended);
                }
            });
        }
    }

    void attachSession(Session session) {
        this.session = session;
    }

    /** Called by the session on the main looper once it is connected: the stream now exists. */
    void streamCreated(Connection connection) {
        if (!capturer.isCaptureStarted()) {
            capturer.init();
            capturer.startCapture();
        }
        stream = new Stream(connection, name);
        if (publisherListener != null) {
            publisherListener.onStreamCreated(this, stream);
        }
    }

    /** Called by the session on the main looper when it disconnects. */
    void streamDestroyed() {
        Stream ended = stream;
        stream = null;
        if (ended != null && publisherListener != null) {
            publisherListener.onStreamDestroyed(this, ended);
        }
    }
}
