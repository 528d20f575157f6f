/*
 * Runs as a started Android service that watches the device location and reacts to it in two ways.
 * onCreate builds a Google API client, onStartCommand connects it, and onConnected requests fused
 * location updates every five minutes when fine location permission is granted. Each fix is first
 * reverse-geocoded to a country; when the device crosses into or out of the stored base country,
 * the new country is posted to a remote endpoint. The place detection API then picks the most
 * likely place, and for an airport or hospital a timed check may show a notification. State is
 * shared through SharedPreferences, a SettingApp timestamp and per-type dates in
 * HelperConfigurationSession.
 */
package com.galviren.library.service.classes;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.SplashActivity;
import com.galviren.library.domain.CambioPaisRequest;
import com.galviren.library.domain.ResultData;
import com.galviren.library.resource.Configuration;
import com.galviren.library.service.source.DataJsonStructure;
import com.galviren.library.service.source.SalesForceService;
import com.galviren.library.store.HelperConfigurationSession;
import com.galviren.library.store.setting.SettingApp;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationService extends Service implements  
        	GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener, ResultCallback<Status>  {
	
	
	/**
	 * Static, so every instance of the service shares one client. onCreate replaces it each time
	 * the service is created, and every other method assumes onCreate has already run.
	 */
	private static GoogleApiClient mGoogleApiClient; 
	private static final String LOG_TAG = "PlacesAPIActivity";	
	
	private static final String TAG = "LocationService";    
	/**
	 * Minutes that must pass between a recorded airport or hospital sighting and the check that
	 * may notify. timeOutNotification compares it against whole minutes.
	 */
	public static final int TIME_OUT_VALIDATE_NOTIFICATION = 5; //minutos
	public static final String PREFERENCES = "preferencesApp";	
	
	public static final int NOTIFICATION_ID = 2;
	public static final String medipuntoSharedPrefs = "medipuntoPreferences";
	public static final String geofencesAddedKey = "geofencesAdded";
	public static final String citaMedipuntoKey = "citaMedipunto";
	public static final String medipuntoNotificationType = "medipuntoNotification";
	public static final String hospitalNotificationType = "hospitalNotification";
	public static final String airportNotificationType = "airportNotification";
	/**
	 * Interval for fused location updates: 300000 ms = 5 × 60 × 1000, so five minutes.
	 */
	public static final int TIME_IN_MILLIS = 300000;//5 minutes in millis	
	public static final int TIME_IN_MILLIS_DWELL = 300000;//5 minutes in millis
	public static final float GEOFENCE_RADIUS_IN_METERS = 250;
	private Context mContext;
	
	private Location mLastLocation;
	private LocationRequest mLocationRequest;
	
	public static final String EXTRA_CITA_MEDIPUNTO = "citaMedipunto";
	public static final String EXTRA_LAST_DATE_MEDIPUNTO = "lastDateNotiMedipunto";
	
	/**
	 * Holds the geofencesAdded and citaMedipunto flags. They are read in onCreate and
	 * onStartCommand and written by onResult and onDestroy.
	 */
	private SharedPreferences mSharedPreferencesMedipuntoGeo;        
	/**
	 * In-memory copy of the stored geofencesAdded flag; onConnected skips addGeofences while it is
	 * true.
	 */
	private boolean mGeofencesAdded;

    // The PendingIntent used to add geofences.
    private PendingIntent mGeofencePendingIntent;


	/**
	 * Reloaded from preferences on every start command and false when the key is absent.
	 */
	private boolean citaMedipunto;
	private SharedPreferences sharedAppPref;
	/**
	 * Copy of the paisBaseUsuario preference, refreshed on every geocoded fix and compared with
	 * the current country in checkCountryChanged.
	 */
	private String paisBase;

	/**
	 * True from onCreate until the first checkCountryChanged call. getCurrentCountry uses it to
	 * mark the base country as current only on the service's first fix.
	 */
	private boolean firstTime = false;
	private String paisBaseUsuario;
	HelperConfigurationSession configSessionDB;
	private LocationManager locationManager = null;	
	private Boolean flag = false;
	/**
	 * Refreshed together with paisBase and sent as the request's idpaciente by
	 * callCountryChangeService.
	 */
	private String idPaciente;
	private String countryName;	

    @Nullable
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG,"Onbind");

		// Returning null means the service cannot be bound and works only as a started service.
		return null;
	}
	
	 @Override
    public void onCreate() {
        super.onCreate();
        
        mContext = getApplicationContext();
        
        initializeLocationManager();
        configSessionDB = new HelperConfigurationSession(mContext);
        firstTime = true;
        
        mGeofencePendingIntent = null;
        
        //These are medipunto preferences
        mSharedPreferencesMedipuntoGeo = getSharedPreferences(
        		medipuntoSharedPrefs, Context.MODE_PRIVATE
        	);
        mGeofencesAdded = mSharedPreferencesMedipuntoGeo.getBoolean(geofencesAddedKey, false);
        // Built last so the client exists before onStartCommand reads its state and calls connect
        // on it.
        buildGoogleApiClient();          

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Reset first so that a missing key means false rather than the value left from an earlier
		// start.
		citaMedipunto = false;
		
		if(mSharedPreferencesMedipuntoGeo.contains(citaMedipuntoKey)){
			citaMedipunto = mSharedPreferencesMedipuntoGeo.getBoolean(citaMedipuntoKey, false);
		}			
		
		
		Log.d(TAG, "Cita medipunto: "+citaMedipunto);
		Log.d(TAG, "Google api client "+mGoogleApiClient.isConnected());
		
		// Connecting is asynchronous: onConnected or onConnectionFailed runs later, so this method
		// returns without waiting.
		if(!mGoogleApiClient.isConnected()) {
			
            if(!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()){
            	Log.d(TAG, "Not connected Google api client "+mGoogleApiClient.isConnected());
            	mGoogleApiClient.connect();
            }
            Log.d(TAG, "Return Redeliver intent");
            // START_REDELIVER_INTENT asks the system to recreate the service and redeliver the
            // last intent if the process is killed. Both branches return it.
            return START_REDELIVER_INTENT;
        }
		
		

		return START_REDELIVER_INTENT;
	
	}
	 
	 @Override	   
		public void onDestroy() {
			super.onDestroy();
			Log.d(TAG, "Service destroyed");
			SharedPreferences sPref = getSharedPreferences(
            		medipuntoSharedPrefs, Context.MODE_PRIVATE
            	);
			//Restart medipunto preferences
	        sPref.edit().putBoolean(geofencesAddedKey, false).apply();
			// Only a connected client is disconnected.
			if(mGoogleApiClient.isConnected()) {				
				mGoogleApiClient.disconnect();
			}
	        
		}
	 

	 /**
	  * Inicializa el location manager
	  */
	private void initializeLocationManager() {
		Log.e(TAG, "initializeLocationManager");
		// Lazy: only the first call fetches the system LocationManager.
		if (locationManager == null) {
			locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}	
	
	
	@Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure is only logged. Location updates stay off until a later onStartCommand calls
        // connect again.
        Log.e(LOG_TAG, "Google Places API connection failed with error code: "
                + connectionResult.getErrorCode());


    }
	
	
	/**
	 * Asks the place detection API for likely current places and passes the single most likely one
	 * to checkForNotificationType when it is an airport or a hospital. The request can throw
	 * SecurityException without location permission.
	 */
	private void callPlaceDetectionApi() throws SecurityException {
		Places.PlaceDetectionApi.getCurrentPlace(mGoogleApiClient, null).setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
			@Override
			public void onResult(@NonNull PlaceLikelihoodBuffer likelyPlaces) {
				PlaceLikelihood currentPlace = null;
				for (PlaceLikelihood placeLikelihood : likelyPlaces) {
					// Strict greater-than keeps the earlier entry on ties: with likelihoods 0.4,
					// 0.6, 0.6 the second place wins.
					if (currentPlace == null || placeLikelihood.getLikelihood() > currentPlace.getLikelihood()) {
						currentPlace = placeLikelihood;
					}
				}
				// Airport is tested first, so a place typed as both yields only the airport
				// notification. Any other place, or an empty buffer, does nothing.
				if (currentPlace != null && currentPlace.getPlace().getPlaceTypes().contains(Place.TYPE_AIRPORT)) {
					checkForNotificationType(airportNotificationType);
				} else if (currentPlace != null && currentPlace.getPlace().getPlaceTypes().contains(Place.TYPE_HOSPITAL)) {
					checkForNotificationType(hospitalNotificationType);
				}
				// The buffer is released once the loop is done to free the data it holds.
				likelyPlaces.release();
			}
		});
    }
	
	/**
	 * Revisa la fecha de la última comparación de tiempo y la actual
	 * y compara el tiempo
	 * 
	 * @param tipoNotificacion Identificador de la notificación
	 */
public void checkForNotificationType(String tipoNotificacion){
		
		// Both types share one stored SettingApp time. The first sighting only records now. A
		// sighting at least five minutes later runs the check and clears the time, so the next
		// sighting starts a new wait. Example: an airport seen at 10:00 stores 10:00, at 10:03
		// nothing happens, and at 10:05 the check runs.
		SimpleDateFormat df;
		Calendar c;
		Date fechaLocation = null;
		c = Calendar.getInstance();
		// Dates are stored as dd-MMM-yyyy text using the default locale's month names. The same
		// pattern parses them back below, giving midnight of that day.
		df = new SimpleDateFormat("dd-MMM-yyyy");		
		String formattedDate = df.format(c.getTime());
		boolean sendNotification = false;
		String locationDate = "";
	    
	    
		try {
	    	
			SettingApp settingApp = new SettingApp();			
			
	    	
	    	if(tipoNotificacion.equals(LocationService.airportNotificationType)) {
	    		Log.d(TAG,"Entro en aeropuerto: "+ LocationService.airportNotificationType);
	    		// When the stored time exists but is under five minutes old, neither branch runs
	    		// and the wait continues.
	    		if (settingApp.getAirportHospitalNotificationTime() != null && 
						timeOutNotification(settingApp.getAirportHospitalNotificationTime())){
					
					//Validate if exists location for this type
					if (!configSessionDB.existLocationByType(tipoNotificacion)) {
						createNotification(mContext, 
								mContext.getResources().getString(R.string.app_name), 
								mContext.getResources().getString(R.string.notificacionAereopuerto),
								"Beldero");
						configSessionDB.insertLocation(tipoNotificacion, formattedDate);																		
						
						
					} else{
						
						locationDate = configSessionDB.getLocationDateByType(tipoNotificacion);
						try {
							// If parsing fails, fechaLocation stays null and calculateTime throws
							// NullPointerException. The outer catch swallows it, and the stored
							// time is not cleared.
							fechaLocation = df.parse(locationDate);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					
						// calculateTime also rewrites the stored date when it returns true, so the
						// next notification of this type needs another 30 days.
						sendNotification = calculateTime(fechaLocation, tipoNotificacion);	
												
						if(sendNotification) {
							createNotification(mContext, 
								mContext.getResources().getString(R.string.app_name),
								mContext.getResources().getString(R.string.notificacionAereopuerto),
								"Beldero");													
						}
					}		
					// Cleared whether or not a notification was shown, so the next sighting starts
					// a fresh five-minute wait.
					settingApp.storeAirportHospitalNotificationTime(null);					
				} else if(settingApp.getAirportHospitalNotificationTime() == null) {	
					
					settingApp.storeAirportHospitalNotificationTime(new Date());	
				}
	    		
	    	} else if(tipoNotificacion.equals(LocationService.hospitalNotificationType)) {
	    		// Same steps as the airport branch with the hospital message. Because the
	    		// timestamp is shared, a wait started by an airport sighting can be completed by a
	    		// hospital sighting, and the reverse.
	    		Log.d(TAG,"Entro en hospital: "+ LocationService.hospitalNotificationType);
	    		if (settingApp.getAirportHospitalNotificationTime() != null && 
	    				timeOutNotification(settingApp.getAirportHospitalNotificationTime())) {
					
					//Validate if exists location for this type
					if (!configSessionDB.existLocationByType(tipoNotificacion)) {
						createNotification(mContext, 
								mContext.getResources().getString(R.string.app_name),
								mContext.getResources().getString(R.string.notificacionHospital),
								"Beldero");							
						configSessionDB.insertLocation(tipoNotificacion, formattedDate);																		
					} else{
						
						locationDate = configSessionDB.getLocationDateByType(tipoNotificacion);					
						try {
							fechaLocation = df.parse(locationDate);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						sendNotification = calculateTime(fechaLocation, tipoNotificacion);						
						if(sendNotification){
							createNotification(mContext, 
									mContext.getResources().getString(R.string.app_name),
									mContext.getResources().getString(R.string.notificacionHospital), 
									"Beldero");
						}
					}
					settingApp.storeAirportHospitalNotificationTime(null);										
				} else if(settingApp.getAirportHospitalNotificationTime() == null) {	
					
					settingApp.storeAirportHospitalNotificationTime(new Date());	
				}
	    	} else if(tipoNotificacion.equals(LocationService.medipuntoNotificationType)){
	    		
	    	}
	    	
			
	    	
		} catch(NullPointerException e) {						
			// Any NullPointerException in the steps above ends the check silently.
			e.getMessage();
		}		
	}

	/**
	 * Dado un tiempo previo calcula la diferencia entre éste y la fecha y hora actual
	 * @param airportHospitalNotificationTime Tiempo anterior
	 * @return Si la diferencia de tiempo es mayor al timeout
	 */
	private boolean timeOutNotification(Date airportHospitalNotificationTime) {		
		
		boolean resultTimeOut = false;
		
		// Elapsed time is truncated to whole minutes. For example, 299999 ms gives 4 and returns
		// false, while 300000 ms gives 5 and returns true; a time in the future gives a negative
		// value and false.
		long currentTimeMillis = new Date().getTime() - airportHospitalNotificationTime.getTime();

		long differenceInMinutes = currentTimeMillis / 1000 / 60;
		
		if(differenceInMinutes >= TIME_OUT_VALIDATE_NOTIFICATION) {
			resultTimeOut = true;
		}
		
		return resultTimeOut;
	}
	
	/**
	 * Indica si han pasado al menos 30 días desde la fecha dada; en ese caso
	 * actualiza la fecha guardada para el tipo de ubicación
	 */
public boolean calculateTime(Date fechaLocation, String typeLocation){
	    
		Date currentDate;
		long differenceMillis; 
		boolean sendNotification = false;
		
		currentDate = new Date();
		// fechaLocation must not be null, or this throws NullPointerException to the caller.
		differenceMillis= currentDate.getTime() - fechaLocation.getTime(); 
		
		long seconds = differenceMillis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		// Each division truncates, so 29 days 23 hours counts as 29 and returns false. Because
		// stored dates are midnight, a date stored on day 0 qualifies from midnight of day 30
		// onward.
		long days = hours / 24;
		
		long daysLimit = 30;  
		if((days >= daysLimit)){
			sendNotification = true;				
			Calendar c = Calendar.getInstance();

			SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
			String formattedDate = df.format(c.getTime());
			// Moves the baseline to today so the 30 days count again from this notification.
			updateLocation(formattedDate, typeLocation);				    				    
			
		}
		
		return sendNotification;
		
	}
	
	public void updateLocation(String fecha, String typeNotification){
		// Opens its own HelperConfigurationSession rather than using the configSessionDB field.
		// The effect is the same update of the date stored for this type.
		HelperConfigurationSession configSessionDB = new HelperConfigurationSession(mContext);
		configSessionDB.updateDateLocation(fecha, typeNotification);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
		Log.d(TAG, "Google Api Client Connected");
		Log.d(TAG, "Cita medipunto? "+citaMedipunto+" Geofences added? "+mGeofencesAdded);
		// Geofences are requested only when there is no citaMedipunto flag and none are recorded
		// as added.
		if(!citaMedipunto && !mGeofencesAdded){
			addGeofences();
		}
		
		// Location updates are requested here because the fused API needs a connected client.
		setUpLocationClientIfNeeded();
	}
	
	protected void createLocationRequest() {
		// Balanced power accuracy with the five-minute TIME_IN_MILLIS interval; each call replaces
		// mLocationRequest.
		mLocationRequest = LocationRequest.create()
				.setInterval(TIME_IN_MILLIS)
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}

	private void setUpLocationClientIfNeeded()
	{
		// Without fine location permission no updates are requested, so neither the country check
		// nor place detection ever runs.
		if  (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			createLocationRequest();
			// Passing this routes each fix to onLocationChanged.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		}
    }

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "Google Api client suspended");
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastLocation = location;
		// The country check runs before place detection. Place detection makes its own
		// current-place query rather than using this location.
		getCurrentCountry(mLastLocation);
		callPlaceDetectionApi();
	}		
	
	/**
	 * Reverse-geocodes the fix to at most one address, refreshes paisBase and idPaciente from
	 * preferences, and passes the country to checkCountryChanged. Geocoder.getFromLocation blocks
	 * the caller until it returns.
	 */
	public void getCurrentCountry(Location location) {

		String cityName = null;
		String countryName = null;

		Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
		List<Address> addresses;
		try {
			addresses = gcd.getFromLocation(location.getLatitude(), 
					location.getLongitude(), 1);

			// With no address, countryName stays null and the equals call below throws
			// NullPointerException. The catch at the end swallows it, so nothing is stored or sent
			// for this fix.
			if (addresses.size() > 0) {

				cityName = addresses.get(0).getLocality();
				countryName = addresses.get(0).getCountryName();

			}
			
			sharedAppPref = getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE); 
			
			paisBase = sharedAppPref.getString("paisBaseUsuario","");
			idPaciente = sharedAppPref.getString("idPaciente","");	
			SharedPreferences.Editor editor = sharedAppPref.edit();
			
			// Only on the service's first fix does being in the base country set esPaisBase
			// without calling the remote service, so checkCountryChanged sees no crossing.
			if(countryName.equals(paisBase)) {
				if(firstTime)	{

					editor.putBoolean("esPaisBase", true);
					editor.commit();
				}
			}
			
			if(!countryName.isEmpty() && countryName != null) {
				
				
				checkCountryChanged(countryName);
				
			}
			
			if(cityName != null) {
				if(!cityName.isEmpty()) {

				}
			}

			

		} 
		catch (IOException e) {

			// A geocoder IOException is only printed and this fix is skipped.
			e.printStackTrace();
		}
		catch (NullPointerException e) {

			e.printStackTrace();
		}

	}
	
    /**
     * Calls the remote service only when the device crosses the base-country boundary, using
     * esPaisBase as the last known side. Example with base A: flag true and country B calls with B
     * and stores false. B again does nothing. Back in A with flag false, it calls with A and
     * stores true.
     */
    private void checkCountryChanged(String countryname) {
    	
    	Log.d(TAG, "Pais actual: "+countryname);    	
    	sharedAppPref = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    	boolean esPaisBase =  sharedAppPref.getBoolean("esPaisBase",false);	
    	// From here on getCurrentCountry no longer sets esPaisBase itself.
    	firstTime = false;
    	Log.d(TAG, "Pais base: "+paisBase);
    	Log.d(TAG, "Es pais pase? "+esPaisBase);
		// paisBase defaults to an empty string when the preference is missing, so any named
		// country then differs from it.
		if(!countryname.isEmpty() && !countryname.equals(paisBase)){
			
			if(esPaisBase) {
				callCountryChangeService(countryname);
				// The flag is committed right after the request is queued, without waiting for the
				// answer, so a failed call is not repeated for the same crossing.
				sharedAppPref = getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = sharedAppPref.edit();
				editor.putBoolean("esPaisBase", false);
				editor.commit();
			}
			
		} else if(countryname.equals(paisBase) && esPaisBase == false) {
			callCountryChangeService(countryname);
			sharedAppPref = getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor = sharedAppPref.edit();
			editor.putBoolean("esPaisBase", true);
			editor.commit();
		}
	}
    
    private void callCountryChangeService(String countryName) {
		
    	// Sends idPaciente and the new country as JSON to the country-change address with a bearer
    	// token. The call is asynchronous, and its outcome is only logged, or shown as a toast in
    	// the sandbox environment.
    	String url = Configuration.Address.getCambioPais();
    	
    	CambioPaisRequest cambioPaisRequest = new CambioPaisRequest();
    	
    	cambioPaisRequest.idpaciente = idPaciente;
    	cambioPaisRequest.pais_ubicacion = countryName;
		
    	String json = DataJsonStructure
    			.cambioPaisJsonStructure(cambioPaisRequest);
		
		Builders.Any.F builder = Ion.with(this)
		.load(url)
		.addHeader("Authorization",  SalesForceService.Session.CreateBearer())
        .addHeader("content-type", "application/json")
        .setStringBody(json);		
		
		builder
        .as(new TypeToken<ResultData>(){})
        .setCallback(new FutureCallback<ResultData>() {
		    @Override
		    public void onCompleted(Exception e, ResultData result) {
		    	
		    	// Kept when result is null, which covers any failure; the exception e is not read.
		    	String msg = "Ocurrio un error con el servicio cambio de pais";
		    	
		    	if(result != null) {
		    		msg = "Resultado cambio de pais: "+result.status;
		    		Log.d(TAG,  msg);
		    	}
		    	
		    	if(Configuration.Connection.isSandBoxEnvironment()) {				
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();	
				}
		    }
		});		
	}



    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices
     * and Places detection APIs.
     */
    protected synchronized void buildGoogleApiClient() {
        // The service registers itself for both callbacks, so onConnected and onConnectionFailed
        // receive the outcome of connect().
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
    }
	
	/**
	 * Indica si el GPS está encendido
	 */
	private Boolean displayGpsStatus() {
		// Reads the secure location setting for the GPS provider and returns it boxed.
		ContentResolver contentResolver = getBaseContext().getContentResolver();
		boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
		if (gpsStatus) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Crear la notificación
	 * 
	 * @param context . Simplemente este el contexto
	 * @param msg . Esto es lo que mostrará el mensaje principal
	 * @param msgText . Esto es lo que se mostrará como el mensaje
	 * @param msgAlert . Esto es lo que mostrará el alerta de la notificación
	 */
	@SuppressWarnings("deprecation")
	public void createNotification(Context context, String msg, String msgText, String msgAlert) {
		
		Log.d(TAG, "Creating notification");
		
		// Tapping opens SplashActivity. With request code 0 and flags 0, the same PendingIntent
		// serves every notification.
		PendingIntent notifyIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, SplashActivity.class), 0
			);
		
		int iconNoti ;
		
		// On KitKat or lower the large icon is the small status icon; later versions use the
		// launcher icon.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
			iconNoti = R.drawable.ic_stat_notify_msg;
		} else {
			iconNoti = R.drawable.ic_launcher;
		}
				
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)						
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),iconNoti))
				.setSmallIcon(R.drawable.ic_stat_notify_msg).setContentTitle(msg)
				.setTicker(msgAlert).setContentText(msgText);					
							

		mBuilder.setContentIntent(notifyIntent);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		// Auto-cancel removes the notification once it is tapped.
		mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);		
		
		// A fixed id means each new notification replaces the previous one, so airport and
		// hospital notices never show together.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

    @Override
    public void onResult(@NonNull Status status) {
        Log.d(TAG,"Goefences result: "+status.isSuccess());
        if (status.isSuccess()) {
            Log.d(TAG, "Geofences added");
            // Toggled rather than set to true: a successful result flips the stored flag in either
            // direction.
            mGeofencesAdded = !mGeofencesAdded;            
            SharedPreferences.Editor editor = mSharedPreferencesMedipuntoGeo.edit();            
            editor.putBoolean(geofencesAddedKey, mGeofencesAdded);
            editor.apply();                        

        } else {

            // The log text comes from GeofenceErrorMessages for this status code.
            String errorMessage = GeofenceErrorMessages.getErrorString(this,
                    status.getStatusCode());
            Log.e(TAG, errorMessage+". Status code: "+status.getStatusCode());
            //Verify the GPS provider is enabled
            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            	
            	Log.d(TAG,"Failed. Retrying to add geofences");
            }

            
        }
    }

    public void addGeofences() {
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Google api clienet not connected");
            
            
        }else{
        	Log.d(TAG, "Adding geodences");
        }
    }

    public void removeGeofences() {
    	
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return;
        }

    }
    
    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A broadcast PendingIntent that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            // Returns the cached intent when the field is set; onCreate sets it to null.
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent("com.galviren.library.service.classes.ACTION_RECEIVE_GEOFENCE");
        
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this action and request code 0,
        // replacing its extras on each call.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
	/**
	 * Logs a security exception when error is called with adding or removing geofences. Call
	 * this function in response to the exception that is thrown when an app called
	 * addGeofences() or removeGeofences() without holding
	 * android.permission.ACCESS_FINE_LOCATION.
	 */
	private void logSecurityException(SecurityException securityException) {
		Log.e(TAG, "Invalid location permission. " +
				"You need to use ACCESS_FINE_LOCATION with geofences", securityException);
	}
}
