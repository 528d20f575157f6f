// Stand-in for the OpenTok Android SDK's Session: a video session on the OpenTok service. No
// server is contacted. The session plays the service's part: connect, publish, subscribe and
// signals answer through the listeners on the main looper, as the service's callbacks do.
// The other party (the doctor) is driven by a run through the small hook at the bottom:
// getLastSession(), remoteStreamReceived, remoteSignal, remoteHeardSignals and
// remoteStreamDropped.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError exception);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    private static Session lastSession;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private Connection connection;
    private PublisherKit publisher;

    // The other party's connection and its published streams, in the order they appeared, and
    // those already reported to this client during the current connection.
    private final Connection remoteConnection = new Connection();
    private final List<Stream> remoteStreams = new ArrayList<>();
    private final List<Stream> announcedStreams = new ArrayList<>();
    // The signals the other party has heard from this client: {type, data}.
    private final List<String[]> remoteHeard = new ArrayList<>();

    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
        lastSession = this;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** This client's connection, or null while not connected. */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Connects on the main looper: onConnected, then onStreamReceived for every stream the other
     * party already publishes, as the service reports existing streams on connect.
     */
    public void connect(String token) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    return;
                }
                connection = new Connection();
                announcedStreams.clear();
                if (sessionListener != null) {
                    sessionListener.onConnected(Session.this);
                }
                for (Stream stream : new ArrayList<>(remoteStreams)) {
                    announce(stream);
                }
            }
        });
    }

    /** Disconnects on the main looper: a published stream ends, then onDisconnected. */
    public void disconnect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) {
                    return;
                }
                connection = null;
                announcedStreams.clear();
                if (publisher != null) {
                    PublisherKit ended = publisher;
                    publisher = null;
                    ended.streamDestroyed();
                }
                if (sessionListener != null) {
                    sessionListener.onDisconnected(Session.this);
                }
            }
        });
    }

    /** Publishes while connected: the publisher's stream is created and onStreamCreated follows. */
    public void publish(final PublisherKit publisherKit) {
        publisherKit.attachSession(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) {
                    return;
                }
                publisher = publisherKit;
                publisherKit.streamCreated(connection);
            }
        });
    }

    /** Subscribes while connected: the subscriber connects and reports video data. */
    public void subscribe(final SubscriberKit subscriberKit) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) {
                    return;
                }
                subscriberKit.connected(Session.this);
            }
        });
    }

    /** Reports one of the other party's streams once per connection. */
    private void announce(Stream stream) {
        if (connection == null || announcedStreams.contains(stream) || !remoteStreams.contains(stream)) {
            return;
        }
        announcedStreams.add(stream);
        if (sessionListener != null) {
            sessionListener.onStreamReceived(this, stream);
        }
    }

    public void unsubscribe(SubscriberKit subscriberKit) {
        // No media flows, so there is nothing to stop; the app drops its subscriber itself.
    }

    /**
     * Sends a signal to every connection in the session, this one included, as the service does.
     * Each receiver hears it with the sender's connection.
     */
    public void sendSignal(final String type, final String data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    remoteHeard.add(new String[]{type, data});
                }
                if (connection != null && signalListener != null) {
                    signalListener.onSignalReceived(Session.this, type, data, connection);
                }
            }
        });
    }

    // ---- Hook for the other party, driven by a run ----

    /** The most recently created session. */
    public static Session getLastSession() {
        return lastSession;
    }

    /**
     * The other party publishes a stream with this name. A connected session hears
     * onStreamReceived on the main looper; otherwise it hears it when it connects.
     */
    public Stream remoteStreamReceived(String name) {
        final Stream stream = new Stream(remoteConnection, name);
        remoteStreams.add(stream);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                announce(stream);
            }
        });
        return stream;
    }

    /** The other party sends a signal; a connected session hears it with the party's connection. */
    public void remoteSignal(final String type, final String data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connection != null && signalListener != null) {
                    signalListener.onSignalReceived(Session.this, type, data, remoteConnection);
                }
            }
        });
    }

    /** The signals the other party has heard from this client, oldest first: {type, data}. */
    public List<String[]> remoteHeardSignals() {
        return remoteHeard;
    }

    /** The other party's latest stream ends; a connected session hears onStreamDropped. */
    public void remoteStreamDropped() {
        if (remoteStreams.isEmpty()) {
            return;
        }
        final Stream stream = remoteStreams.remove(remoteStreams.size() - 1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (announcedStreams.remove(stream) && connection != null && sessionListener != null) {
                    sessionListener.onStreamDropped(Session.this, stream);
                }
            }
        });
    }
}
