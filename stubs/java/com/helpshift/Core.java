// Stand-in for the Helpshift SDK's Core: the support-chat user session (login, name and email,
// push device token). No Helpshift server is contacted; the values are kept in the static fields
// below, which the conversation screen shows and tests may read.
package com.helpshift;

import android.content.Context;

public class Core {

    /** The identifier of the logged-in user, or null after logout. */
    public static String loggedInId;
    /** The user's name and email, from login or setNameAndEmail. */
    public static String name;
    public static String email;
    /** The last push token registered with registerDeviceToken. */
    public static String deviceToken;

    public static void login(String identifier, String name, String email) {
        Core.loggedInId = identifier;
        Core.name = name;
        Core.email = email;
    }

    public static void logout() {
        loggedInId = null;
        name = null;
        email = null;
    }

    public static void setNameAndEmail(String name, String email) {
        Core.name = name;
        Core.email = email;
    }

    public static void registerDeviceToken(Context context, String deviceToken) {
        Core.deviceToken = deviceToken;
    }
}
