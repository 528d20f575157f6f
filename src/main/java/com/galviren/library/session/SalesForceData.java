/*
 * Saves and reads Salesforce session values (access token, time of last login and timeout in
 * minutes) as key/value rows through HelperConfigurationSession, with a new helper built from the
 * application context on each call. Each setter checks whether get returns a row whose key name
 * equals its key, then updates that row or saves a new one. The getters fall back to defaults when
 * the stored value is empty: "" for the token, the current time for the last login and 480 minutes
 * for the timeout.
 */
package com.galviren.library.session;

import android.text.TextUtils;

import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.store.ConfigurationSession;
import com.galviren.library.store.HelperConfigurationSession;

import java.util.Date;

public class SalesForceData {

    public static class Session {
        public static String getSessionAccessToken() {
            HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
            String SessionAccessToken = configSessionDB.get("SessionAccessToken").getDataValue();

            // TextUtils.isEmpty is true for both null and "", so callers never get null and can
            // test with isEmpty().
            if (TextUtils.isEmpty(SessionAccessToken))
                SessionAccessToken = "";

            return SessionAccessToken;
        }

        public static void setSessionAccessToken(String SessionAccessToken) {
            HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
            ConfigurationSession configSessionToSave = new ConfigurationSession();
            configSessionToSave.setKeyName("SessionAccessToken");
            configSessionToSave.setDataValue(SessionAccessToken);

            // get must return an object even for an absent key, with a different key name; an
            // existing key is updated and a missing one is inserted, which keeps one row per key.
            if (configSessionDB.get("SessionAccessToken").getKeyName().equals("SessionAccessToken"))
                configSessionDB.update(configSessionToSave);
            else
                configSessionDB.save(configSessionToSave);
        }


        public static Date getSessionAccessTokenLastLogin() {
            HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
            String dateLastLogin = configSessionDB.get("SessionAccessTokenLastLogin").getDataValue();

            // The stored text must be in the format that getDateTime writes in
            // setSessionAccessTokenLastLogin, because convertStringToDate parses it back.
            if (!TextUtils.isEmpty(dateLastLogin))
                return configSessionDB.convertStringToDate(dateLastLogin);

            // With no login recorded, the current time is returned, so the result is never null
            // and looks like a login made just now.
            return (new Date());
        }

        public static void setSessionAccessTokenLastLogin() {
            HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
            ConfigurationSession configSessionToSave = new ConfigurationSession();
            configSessionToSave.setKeyName("SessionAccessTokenLastLogin");
            // Stores the helper's current date-time string, not a value from the caller.
            configSessionToSave.setDataValue(configSessionDB.getDateTime());

            if (configSessionDB.get("SessionAccessTokenLastLogin").getKeyName().equals("SessionAccessTokenLastLogin"))
                configSessionDB.update(configSessionToSave);
            else
                configSessionDB.save(configSessionToSave);
        }

        public static void setTimeoutSalesforce(int TimeOutInMinutes) {
            HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
            ConfigurationSession configSessionToSave = new ConfigurationSession();
            configSessionToSave.setKeyName("TimeoutSalesforce");
            // Minutes are stored as decimal text, for example 30 becomes "30", and
            // getTimeoutSalesForce parses them back.
            configSessionToSave.setDataValue(Integer.toString(TimeOutInMinutes));

            if (configSessionDB.get("TimeoutSalesforce").getKeyName().equals("TimeoutSalesforce"))
                configSessionDB.update(configSessionToSave);
            else
                configSessionDB.save(configSessionToSave);
        }

        public static int getTimeoutSalesForce() {
            HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());
            // Integer.parseInt throws NumberFormatException if the stored text is not a whole
            // number; nothing here catches it.
            String timeout = configSessionDB.get("TimeoutSalesforce").getDataValue();

            // Default used when no timeout has been stored
            return !TextUtils.isEmpty(timeout) ? Integer.parseInt(timeout) : 480;
        }
    }

}
