// Stand-in for the older Helpshift SDK's Helpshift class, which bundled the user session and the
// conversation screen. It keeps the same state as Core and support.Support and opens the same
// stand-in conversation screen.
package com.helpshift;

import android.app.Activity;

import com.helpshift.support.Support;

import java.util.HashMap;
import java.util.Map;

public class Helpshift {

    public static void login(String identifier, String name, String email) {
        Core.login(identifier, name, email);
    }

    public static void logout() {
        Core.logout();
    }

    public static void setUserIdentifier(String userIdentifier) {
        Support.setUserIdentifier(userIdentifier);
    }

    public static void setNameAndEmail(String name, String email) {
        Core.setNameAndEmail(name, email);
    }

    @SuppressWarnings("unchecked")
    public static void showConversation(Activity activity, HashMap config) {
        Support.showConversation(activity, (Map<String, Object>) config);
    }
}
