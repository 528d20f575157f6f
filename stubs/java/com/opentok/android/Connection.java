// Stand-in for the OpenTok Android SDK's Connection: one party's connection to a session,
// identified by an id the service hands out.
package com.opentok.android;

import java.util.UUID;

public class Connection {

    private final String connectionId = UUID.randomUUID().toString();

    Connection() {
    }

    public String getConnectionId() {
        return connectionId;
    }
}
