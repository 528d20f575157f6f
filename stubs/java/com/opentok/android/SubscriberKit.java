// Stand-in for the OpenTok Android SDK's SubscriberKit: receives one remote stream. No media
// arrives; Session.subscribe connects it and reports video data once, and it shows a plain view.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError exception);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel);
    }

    /** The session this subscriber was subscribed through. */
    Session session;

    private final Stream stream;
    private final View view;
    private SubscriberListener subscriberListener;
    private VideoListener videoListener;
    private boolean subscribeToVideo = true;

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.view = new View(context);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /** The session this subscriber was subscribed through, or null before that. */
    public Session getSession() {
        return session;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    public void setStyle(String key, String value) {
        // The plain view draws no video, so there is nothing to scale or fill.
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    /** Called by the session on the main looper: the subscriber is connected to its stream. */
    void connected(Session session) {
        this.session = session;
        if (subscriberListener != null) {
            subscriberListener.onConnected(this);
        }
        if (subscribeToVideo && videoListener != null) {
            videoListener.onVideoDataReceived(this);
        }
    }
}
