/*
 * Keeps small pieces of app state in Android SharedPreferences and answers whether the app's
 * process is in the foreground. Most values go to a private preference file named by
 * Configuration.Connection.getDominio(), and only the language goes to a second file,
 * preferencesMedipunto. Each store method opens an editor, writes one key, or one key plus the app
 * version, and commits it. Each getter reads its key with a fixed default. The PayPal token and
 * the registration ID are saved together with the current version name parsed as a float. Their
 * getters, and the notification-time getter, return empty results once that saved version differs
 * from the running one.
 */
package com.galviren.library.store.setting;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.galviren.library.domain.AppGlobal;
import com.galviren.library.resource.Configuration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * SettingApp class provides methods to manage application preferences.
 *
 */

public class SettingApp {

	/**
	 * Name of the main preference file, taken from Configuration.Connection.getDominio() once,
	 * when the class is loaded; every key except the language uses this file.
	 */
	private static final String PREFS_NAME = Configuration.Connection.getDominio();
	private static final String PREFS_MEDIPUNTO = "preferencesMedipunto";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_TOKEN = "token_paypal";
    /**
     * This key is written by both storeTokenPaypal and storeRegistrationId, so whichever of them
     * ran last sets the version that getTokenPayPal, getRegistrationId and
     * getAirportHospitalNotificationTime compare against.
     */
    private static final String PROPERTY_APP_VERSION = "app_Version";
    private static final String LAST_USER = "last_user";
    private static final String APP_LANGUAGE = "idioma";
    private static final String FIRST_TIME = "primer_uso";
    private static final String SALES_FORCE_SERVER_ADDRESS = "sf_server_address";
    private static final String MSG_HELPSHIFT = "helpshift";
    private static final String AIRPORT_HOSPITAL_NOTIFICATION_TIME = "airport_hospital_notification_time";
    private static final String MSJ_HELPSHIFT_READED = "msj_helpshift_readed";
    private static final String FIRST_TIME_CHAT = "first_time_chat";
    private static final String FIRST_TIME_VC = "first_time_video";
    private static final String LAST_TIME_LOGIN_INFO = "last_time_login";
    private static final String IS_CHAT_ACTIVE = "chat_active";
    private static final String CHAT_MESSAGE_COUNT = "chat_message_count";
    
    /**
     * commit writes to disk synchronously before returning, so a getter called afterwards sees the
     * new value; every store method below uses the same edit, put and commit pattern.
     */
    public void storeFirstTimeChat (Boolean isFirstTimeChat){
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_TIME_CHAT, isFirstTimeChat);
        editor.commit();
    }
    
    /**
     * Returns false until storeFirstTimeChat has been called.
     */
    public Boolean getFirstTimeChat (){
        return getPreferences().getBoolean(FIRST_TIME_CHAT, false);
    }
    
    public void storeFirstTimeVC (Boolean isFirstTimeVC){
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_TIME_VC, isFirstTimeVC);
        editor.commit();
    }
    
    public Boolean getFirstTimeVC (){
        return getPreferences().getBoolean(FIRST_TIME_VC, false);
    }
    
    public void storeLastTimeLogin (long lastTime){
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_TIME_LOGIN_INFO, lastTime);
        editor.commit();
    }
    
    public long getLastTimeLogin(){
        // Long.MIN_VALUE is the default, so it marks a login time that was never stored.
        return getPreferences().getLong(LAST_TIME_LOGIN_INFO, Long.MIN_VALUE);
    }
    
    public void storeStatusChatActive (Boolean isChatActive){
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_CHAT_ACTIVE, isChatActive);
        editor.commit();
    }
    
    public Boolean getIsChatActive (){
        return getPreferences().getBoolean(IS_CHAT_ACTIVE, false);
    }
    
    public void storeChatMessageCount (int count){
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CHAT_MESSAGE_COUNT, count);
        editor.commit();
    }
    
    public int getChatMessageCount (){
        // Returns 0 when no count has been stored.
        return getPreferences().getInt(CHAT_MESSAGE_COUNT, 0);
    }
    
    public void storeMsjReceivedHelpshift (Boolean hayMsj){
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(MSG_HELPSHIFT, hayMsj);
        editor.commit();
    }
    
    public Boolean getValidarMsjHelpshift (){
        return getPreferences().getBoolean(MSG_HELPSHIFT, false);
    }
    
    public void storeStatusMsjReaded (Boolean isMsjReaded){
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(MSJ_HELPSHIFT_READED, isMsjReaded);
        editor.commit();
    }
    
    public Boolean isMsjReaded (){
        return getPreferences().getBoolean(MSJ_HELPSHIFT_READED, false);
    }
    
    public void storeLastUser (String user){
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_USER, user);
        editor.commit();
    }
    
    public String getLastUser (){
        // Returns an empty string, not null, when no user has been stored.
        return getPreferences().getString(LAST_USER, "");
    }
    
    public void storeAppLanguage (String idioma) {
		// The language is kept in the separate preferencesMedipunto file, so it is read and
		// written apart from every other key in this class.
		SharedPreferences prefs = getMedipuntoPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(APP_LANGUAGE, idioma);
		editor.commit();
	}
	
    public String getAppLanguage() {
        
        return getMedipuntoPreferences().getString(APP_LANGUAGE, "");
    }
    
    public void storeFirstTime (Boolean firstTime){
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_TIME, firstTime);
        editor.commit();
    }
    
    public boolean getFirstTime (){
        // Unlike the other flags, this one defaults to true, so a fresh install reports first use
        // until storeFirstTime(false) is called.
        return getPreferences().getBoolean(FIRST_TIME, true);
    }

    /**
     * Stores the token paypal.
     * <p>
     * Stored along this is the app version.
     *
     * @param token token paypal.
     */
    public void storeTokenPaypal(String token) {
        SharedPreferences prefs = getPreferences();
        // The version is read before the editor opens, so a version name that cannot be parsed
        // makes getAppVersion throw and nothing is written.
        float appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_TOKEN, token);
        editor.putFloat(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Gets the current paypal token.
     * <p>
     * If result is empty, the paypal token does not exist or it is not valid,
     * such as when the app was upgraded.
     *
     * @return paypal token, or empty string if there is no existing
     *         paypal token.
     */
    public String getTokenPayPal() {
        SharedPreferences prefs = getPreferences();
        String token = prefs.getString(PROPERTY_TOKEN, "");
        // A missing token returns early, without querying the package manager.
        if (token.isEmpty()) {
            return "";
        }
        // the stored value is only valid for the app version it was stored with
        float registeredVersion = prefs.getFloat (PROPERTY_APP_VERSION, Float.MIN_VALUE);
        float currentVersion = getAppVersion();
        // The comparison is exact. A token saved under version 2.1 returns empty after an update
        // to 2.2, until storeTokenPaypal or storeRegistrationId saves 2.2.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return token;
    }

    /**
     * Stores the salesforce server address.
     * <p>
     * @param serverAddress salesforce server address.
     */
	public void storeSFServerAddress(String serverAddress) {
		SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SALES_FORCE_SERVER_ADDRESS, serverAddress);
        editor.commit();
	}

    /**
     * Gets the current salesforce server address.
     *
     * @return server address, or empty string if there is no existing
     *         server address.
     */
	public String getSFServerAddress() {
        // Returns an empty string when no address has been stored.
        return getPreferences().getString(SALES_FORCE_SERVER_ADDRESS, "");
	}
	
    /**
     * Stores the registration ID and the app version in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    public void storeRegistrationId(String regId) {
        SharedPreferences prefs = getPreferences();
        float appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putFloat(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * Gets the current registration ID, if there is one.
     * <p>
     * If result is empty, the registration ID does not exist or it is not valid,
     * such as when the app was upgraded.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId() {
        SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // check if app was updated; if it was, we must clear the registration ID
        // since the existing regID is not guaranteed to work with the new app version
        float registeredVersion = prefs.getFloat (PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        float currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's SharedPreferences.
     */
    private SharedPreferences getPreferences() {
		// The file is opened on each call, in MODE_PRIVATE, through AppGlobal.getAppContext(), so
		// these calls need that method to return a context.
		return AppGlobal.getAppContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's SharedPreferences.
     */
    private SharedPreferences getMedipuntoPreferences() {
		return AppGlobal.getAppContext().getSharedPreferences(PREFS_MEDIPUNTO,
                Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version name from the {@code PackageManager}, parsed as a float.
     */
    private float getAppVersion() {
        try {
            PackageInfo packageInfo = AppGlobal.getAppContext().getPackageManager()
                    .getPackageInfo(AppGlobal.getAppContext().getPackageName(), 0);
            // The version name must be a plain decimal number. "1.10" and "1.1" both parse to 1.1
            // and count as the same version, while "1.2.3" makes Float.parseFloat throw
            // NumberFormatException, which this method does not catch.
            return Float.parseFloat(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is turned into an unchecked exception, so callers do not have to
            // declare it.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    public Boolean isAppForeground() {
    	Boolean isForeground = false;
    	try {
    		// execute starts the task on the AsyncTask executor, and get blocks the calling thread
    		// until doInBackground returns. An interruption or execution failure is printed and
    		// the method returns false.
    		isForeground = new ForegroundCheck().execute().get();
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return isForeground;
    }

    /**
     * This is an inner class, so each instance is tied to a SettingApp. It runs the check in
     * doInBackground and hands the result back to isAppForeground through get.
     */
    public class ForegroundCheck extends AsyncTask<Void, Void, Boolean> {
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		Context context = AppGlobal.getAppContext();
    		Boolean isForeground;
    		try {
    			isForeground = isAppOnForeground(context);
			} catch (Exception e) {
				// Any exception thrown during the lookup is reported as not in the foreground.
				isForeground = false;
			}
    		return isForeground;
    	}
    	
    	private boolean isAppOnForeground(Context context) {
    		ActivityManager activityManager = (ActivityManager) context
    				.getSystemService(Context.ACTIVITY_SERVICE);
    		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
    				.getRunningAppProcesses();
    		boolean isForeground = false;
    		// getRunningAppProcesses may return null, which is treated as not in the foreground.
    		if (appProcesses == null) {
    			return isForeground;
    		}
    		final String packageName = context.getPackageName();
    		Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
    		while (iterator.hasNext()) {
    			ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
    			// Only a process whose name equals the package name and whose importance is
    			// IMPORTANCE_FOREGROUND counts. A secondary process with a suffixed name, or the
    			// main process while it is in the background, does not.
    			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    					&& appProcess.processName.equals(packageName)) {
    				isForeground = true;
    				break;
    			}
    		}
    		return isForeground;
    	}
    }


	public void storeAirportHospitalNotificationTime(Date dateNotification) {
		SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // The 'Z' is a quoted literal, not a zone, so the time is written in the device's default
        // time zone. The getter parses with the same pattern.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        try {
        	// A null date, or any exception while formatting, stores an empty string, which the
        	// getter reads as no time.
        	if (dateNotification != null){
        		String datetime = dateformat.format(dateNotification);
				editor.putString(AIRPORT_HOSPITAL_NOTIFICATION_TIME, datetime);
        	} else {
        		editor.putString(AIRPORT_HOSPITAL_NOTIFICATION_TIME, "");        		
        	}        	
		} catch (Exception e) {
			editor.putString(AIRPORT_HOSPITAL_NOTIFICATION_TIME, "");
		}
        
        editor.commit();
	}
	
	public Date getAirportHospitalNotificationTime() {
		SharedPreferences prefs = getPreferences();
		String notificationDate = prefs.getString(AIRPORT_HOSPITAL_NOTIFICATION_TIME, "");
		Date date = null;
        // An empty string, whether from a null store or a missing key, returns null.
        if (notificationDate.isEmpty()) {
            return date;
        }
        // the stored time is only used if the app version has not changed
        float registeredVersion = prefs.getFloat (PROPERTY_APP_VERSION, Float.MIN_VALUE);
        float currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            return date;
        }
        
        try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			date = format.parse(notificationDate);
		} catch (Exception e) {
			date = null;
		}
        
        return date;
	}
}
