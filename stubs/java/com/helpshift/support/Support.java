// Stand-in for the Helpshift SDK's support.Support: identifies the user and opens the
// support-chat conversation. No Helpshift server is contacted; showConversation opens the
// stand-in ConversationActivity with the user's name, email and the metadata it was handed.
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.Core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class Support {

    public enum EnableContactUs {
        NEVER
    }

    /** The identifier set with setUserIdentifier. */
    public static String userIdentifier;

    public static void setUserIdentifier(String userIdentifier) {
        Support.userIdentifier = userIdentifier;
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra(ConversationActivity.EXTRA_NAME, Core.name);
        intent.putExtra(ConversationActivity.EXTRA_EMAIL, Core.email);
        intent.putExtra(ConversationActivity.EXTRA_USER_IDENTIFIER, userIdentifier);
        intent.putExtra(ConversationActivity.EXTRA_METADATA, describe(config));
        activity.startActivity(intent);
    }

    /** Map and array values as readable text, for example {hs-tags=[plan, país]}. */
    private static String describe(Object value) {
        if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < items.length; i++) {
                text.append(i > 0 ? ", " : "").append(describe(items[i]));
            }
            return text.append(']').toString();
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<?, ?> entry = entries.next();
                text.append(entry.getKey()).append('=').append(describe(entry.getValue()));
                if (entries.hasNext()) {
                    text.append(", ");
                }
            }
            return text.append('}').toString();
        }
        return String.valueOf(value);
    }
}
