/*
 * Registers the device for GCM push with the configured sender id and hands the resulting token to
 * Helpshift. checkPlayServices reports whether Play Services is usable, showing a resolution
 * dialog or finishing the activity when it is not. registerInBackground runs the blocking
 * registration on an AsyncTask. It then queues the Helpshift registration on the UI thread and
 * stores the token in settings.
 */
package com.beldero.beldero1.ui.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.helpshift.Core;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.Configuration;
import com.galviren.library.store.setting.SettingApp;

public class RegisterGcm {
			
	/**
	 * Request code for the error dialog, so the activity's result can be matched to it.
	 */
	static private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;
	String SENDER_ID = Configuration.Connection.getGoogleCloudMessaging_SENDER_ID();
	Context context;
	String regId;
	Activity activity;
	private SettingApp settings;
	public RegisterGcm (Activity act)
	{
		// The application context is kept for GCM and Helpshift, and the activity for dialogs,
		// finishing and UI-thread work.
		this.context = act.getApplicationContext();
		this.activity = act;
		settings = new SettingApp();
	}
	
	public void setGcm ()
	{
		this.gcm = GoogleCloudMessaging.getInstance(this.context);
	}
	
	public boolean checkPlayServices() 
	{
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppGlobal.getAppContext());
	    if (resultCode != ConnectionResult.SUCCESS) {
	        // Recoverable errors get the Play Services dialog; other errors close the activity.
	        // Both paths return false.
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this.activity,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            this.activity.finish();
	        }
	        return false;
	    }
	    return true;
	}
	

	// Registra el dispositivo en GCM
	public void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) 
			{
				try 
	            {
	            	 // Creates the instance here when setGcm was not called first.
	            	 if (gcm == null) 
	                 {
	                     gcm = GoogleCloudMessaging.getInstance(context);
	                 }
	            	 
	                 // register blocks until the token arrives, so it runs off the main thread.
	                 regId = gcm.register(SENDER_ID);

	                // Runs before the token is stored but executes later on the UI thread; it
	                // checks regId itself.
	                sendRegistrationIdToBackend();
	                
	                // A null or empty token is not saved.
	                if(regId != null && !regId.isEmpty())
	                {
	                	settings.storeRegistrationId(regId);
	                }
	                
	            } 
	            catch (Exception ex) 
	            {
	            	// Any failure is only logged as a tracking event; nothing is stored or
	            	// retried.
	            	LogManager.Logger.sendLogEvent("Tracking IT", "Registrando_SENDERID", "Registro_invalido_token_null");
				}
			 // There is no onPostExecute, so the result is unused.
			 return  null;			
			}
			
		    }.execute(null, null, null);  
	}
	
	// Metodo que envia el token a la plataforma de helpshift para poder chatear
    private void sendRegistrationIdToBackend() {
		// Helpshift registration is posted to the activity's UI thread.
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	   if(regId != null && !regId.isEmpty()){
       	                Core.registerDeviceToken(context, regId);
	        	   }
	            }
	        });
	    }	
}
