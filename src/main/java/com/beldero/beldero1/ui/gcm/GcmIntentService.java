/*
 * Handles each incoming push intent on the service's worker thread. It reads the "origin" and
 * "text" extras and the stored chat, read and foreground flags. It then picks a branch by origin
 * value: helpshift, mensaje_directo, cita_confirmada, cita_usada or notificacion. A branch may
 * post a bus event, write preferences and decide whether a system notification is shown. When one
 * is shown, iniciarEnvioNotificacion filters by GCM message type and sendNotification builds a
 * notification that opens HomeActivity with the push extras. The fields messageType,
 * idNotificacion and isForeground carry state from onHandleIntent into sendNotification.
 */
package com.beldero.beldero1.ui.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.HomeActivity;
import com.galviren.controls.BusStation;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.store.ConfigurateNotificacion;
import com.galviren.library.log.LogManager;
import com.galviren.library.store.setting.SettingApp;

import java.util.ArrayList;
import java.util.List;

public class GcmIntentService extends IntentService {
	
	/**
	 * NotificationManager.notify is always called with this same id, so a new notification
	 * replaces the one still showing instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private String messageType;	
	private PendingIntent contentIntent;
	List<ConfigurateNotificacion> notificaciones = new ArrayList<>();
	
    public static final String TAG = "GCM Demo";
    public static final String TAG2 = "GCMIntentService";
    public static final String PREFERENCES_CITAPROGRAMADA = "preferencesCitasProgramadas";
    
    private String origenMsj;
    private String detalleNotificacion;
    
    private boolean goToInbox = false;
    /**
     * Stays "" unless the notificacion branch sets it; sendNotification forwards it as the
     * "notificacion_id" extra either way.
     */
    private String idNotificacion = "";
    boolean firstTime = true;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		SettingApp settings = new SettingApp();
	 	messageType = gcm.getMessageType(intent);
	    // The origin decides the branch below; a null or empty origin matches no branch, so no
	    // notification is sent.
	    origenMsj = intent.getExtras().getString("origin");
	    detalleNotificacion = intent.getExtras().getString("text");
	    
	    Log.i(TAG2, "onHandleIntent inicio");
	    Boolean isMsjReaded = false;
	    Boolean isChatActive = false;
	    Boolean enviarNotif = false;
		// When the app context is null the flags are not read and all stay false, so the message
		// is handled as unread, chat inactive and app in background.
		if(AppGlobal.getAppContext() != null)
		{
		    isMsjReaded = new SettingApp().isMsjReaded();
		    isChatActive = new SettingApp().getIsChatActive();
		    isForeground = new SettingApp().isAppForeground();
		}
		
		// An open chat counts the message as read, and the stored Helpshift received flag is
		// cleared.
		if (isChatActive){
			isMsjReaded = true;
			settings.storeMsjReceivedHelpshift(false);
		}

	    if (origenMsj != null && !origenMsj.isEmpty() && origenMsj.equals("helpshift"))
	    {
	    	
	    	// Only three combinations notify: foreground with chat closed and unread, background
	    	// with chat closed and unread, and background with chat open. Because an open chat
	    	// forces isMsjReaded to true above, an open chat in the foreground never notifies.
	    	if (isForeground == true && isChatActive == false && isMsjReaded == false ||
	    			isForeground == false && isChatActive == false  && isMsjReaded == false ||
	    			isForeground == false && isChatActive == true  && isMsjReaded == true)
	    	{
	    		//Notificar
	    		enviarNotif = true;
	    		settings.storeMsjReceivedHelpshift(true);
	    		// Raises the stored chat counter by one, for example from 2 to 3.
	    		settings.storeChatMessageCount(settings.getChatMessageCount() + 1);
	    	}
	    	
	    	// With the chat closed and the app in front, a broadcast lets the running screen react
	    	// to the Helpshift message.
	    	if (isChatActive == false){
	        	if (AppGlobal.getAppContext() != null && isForeground == true)
	        	{
			       	updateMyActivity(getApplicationContext(), origenMsj);
	        	}	    		
	    	}
		}
	    else if (origenMsj != null && !origenMsj.isEmpty() && origenMsj.equals("mensaje_directo"))
	    {
	    	enviarNotif = true;
	    }
	    else if (origenMsj != null && !origenMsj.isEmpty() && origenMsj.contains("cita_confirmada"))
	    {
	    	enviarNotif = true;
	    	// The appointment id is the first 15 characters of the second "|" field and is kept
	    	// under "idSFcita".
	    	String idCita = intent.getExtras().getString("origin").split("\\|")[1].substring(0, 15);
	    	
	    	SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_CITAPROGRAMADA, MODE_PRIVATE);
	        SharedPreferences.Editor editor = sharedPref.edit();
	        editor.putString("idSFcita", idCita);
	        // commit writes synchronously, so the id is stored before the bus event below is
	        // posted.
	        editor.commit();

	    	BusStation.getBus().post("cita_confirmada");	    	
	    }
	    else if (origenMsj != null && !origenMsj.isEmpty() && origenMsj.contains("cita_usada"))
	    {
	    	BusStation.getBus().post("cita_usada");
	    	enviarNotif = true;
	    } 
	    else if (origenMsj != null && !origenMsj.isEmpty() && origenMsj.contains("notificacion") )
	    {
	    	Log.i(TAG2, "onHandleIntent dentro del if notificacion");
	    	// The id is cut to the 15-character key the local store uses, and joins the session's
	    	// list that saveNotifications fetches into the inbox.
	    	idNotificacion = intent.getExtras().getString("origin").split("\\|")[1].substring(0, 15);
	    	if (LoginInfoApp.getLoginInfo() != null) {
	    		LoginInfoApp.getLoginInfo().Notificaciones += "," + idNotificacion;
	    	}
	    	
	    	enviarNotif = true;
	    	
	    	// Flags "irNotificacionPush" as "true" in the "preferencesMedipunto" preferences.
	    	SharedPreferences shared = getSharedPreferences("preferencesMedipunto", MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			editor.putString("irNotificacionPush", "true");
			editor.commit();	    		    	
	    						
	    	// Posts "notificacion|<id>", for example "notificacion|a07000000000001" for origin
	    	// "notificacion|a07000000000001AAA".
	    	BusStation.getBus().post("notificacion" + "|" + idNotificacion);
	    	
	    	Log.i(TAG2, "Foreground "+isForeground);
	    	if(isForeground == false)
	    	{
	    		enviarNotif = true;
	    	}
	    }    
	    
		// A notification is built only when a branch above chose to send one.
		if (enviarNotif == true){
			iniciarEnvioNotificacion(extras, messageType, intent);
		}
	    
	    // Runs after every branch, whether or not a notification was sent.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);	
	}

	/**
	 * Empty extras show nothing. Send-error and deleted types show the whole extras bundle as
	 * text, and a normal message shows its "text" extra. Any other type shows nothing.
	 */
	private void iniciarEnvioNotificacion(Bundle extras, String messageType, Intent intent) {
		if (!extras.isEmpty()) {
    	    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString(), intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras.getString("text"), intent);
                Log.i(TAG, "Received: " + extras.toString());
            }    	    
        }
	}
	

	// Put the message into a notification and post it.
	public void sendNotification(String msg, Intent intents) {
 
		// The manager is fetched again on each call and kept in the field.
		mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String titulo = getResources().getString(R.string.NOTIFICATION_TITLE);
		
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        
        // The id is added to the incoming intent before its extras are copied, so HomeActivity
        // receives it.
        intents.putExtra("notificacion_id", idNotificacion);
        
        notificationIntent.putExtras(intents.getExtras());
        
        // Helpshift pushes also tell HomeActivity to open the chat.
        if (intents.getExtras().getString("origin").equals("helpshift")){
        	notificationIntent.putExtra("accionNotificacion", "chat");
        }
        
        Log.i(TAG2, "sendNotification");
        /* Flags que mantienen una propia instancia activa de la aplicacion */
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Validar que la aplicacion esta cerrada //
        if (AppGlobal.getAppContext() == null || (intents.getExtras().getString("origin").equals("mensaje_directo") && isForeground == false)){
            // The intent is rebuilt from scratch here, so the flags set above and any
            // "accionNotificacion" extra are dropped. Only the push extras plus "mensaje_directo"
            // = true remain.
            notificationIntent = new Intent(this, HomeActivity.class);
            notificationIntent.putExtras(intents.getExtras());
            notificationIntent.putExtra("mensaje_directo", true);        	
        }
        
        if (intents.getExtras().getString("origin").equals("helpshift")){
			// For Helpshift the body becomes the "alert" extra with the Helpshift title string
			// removed, replacing msg, and the received flag is stored again.
			String textNotification = intents.getExtras().getString("alert");
			textNotification = textNotification.replace(getResources().getString(R.string.NOTIFICATION_HELPSHIFT_TITLE), "");
			msg = textNotification;
			
        	new SettingApp().storeMsjReceivedHelpshift(true);
		}
        
        // Logs the event with the origin as both action and label.
        LogManager.Logger.sendLogEvent("Notificaciones", intents.getExtras().getString("origin"), intents.getExtras().getString("origin"));
        	
        // Request code 0 is used on every call, so the same PendingIntent is reused and
        // FLAG_UPDATE_CURRENT replaces its extras with this message's.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 
        // Big-text style shows the whole message, default sound plays, and auto-cancel removes the
        // notification when it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_stat_notify_msg)
        .setContentTitle(titulo)
        .setStyle(new NotificationCompat.BigTextStyle()
             .bigText(msg))
        .setDefaults(Notification.DEFAULT_SOUND)
        .setAutoCancel(true)
        .setContentText(msg);
        
 
        mBuilder.setContentIntent(contentIntent);
  
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        
      }
	
	/**
	 * Sends an app-wide broadcast with action "main_notification_service" carrying the origin, for
	 * any receiver registered for that action.
	 */
	static void updateMyActivity(Context context, String origin) {
		Intent intent = new Intent("main_notification_service");
							  intent.putExtra("origin", origin);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Defaults to false and is set only when the app context exists; sendNotification also reads
	 * it.
	 */
	Boolean isForeground = false;	
	
}
