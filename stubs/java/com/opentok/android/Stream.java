// Stand-in for the OpenTok Android SDK's Stream: a published audio-video stream, identified by
// an id and owned by the connection that publishes it.
package com.opentok.android;

import java.util.UUID;

public class Stream {

    private final String streamId = UUID.randomUUID().toString();
    private final Connection connection;
    private final String name;

    Stream(Connection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    public String getStreamId() {
        return streamId;
    }

    Connection getConnection() {
        return connection;
    }

    String getName() {
        return name;
    }
}
