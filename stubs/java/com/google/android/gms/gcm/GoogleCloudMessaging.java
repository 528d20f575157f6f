// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (Play Services): registers the app
// for push messages and tells the kinds of received messages apart. No Google server is called;
// the registration id is derived from the sender ids and the package name, so the same app and
// sender always get the same id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /** Blocking in the real library, so callers run it off the main thread. */
    public String register(String... senderIds) throws IOException {
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            senders.append(senderId).append(',');
        }
        if (senders.length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        String seed = context.getPackageName() + ":" + senders;
        return "reg-" + UUID.nameUUIDFromBytes(seed.getBytes(Charset.forName("UTF-8")));
    }

    /** The "message_type" extra of a received GCM intent; a plain message carries none. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
