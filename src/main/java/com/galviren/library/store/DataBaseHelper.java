package com.galviren.library.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldero.beldero1.R;
import com.galviren.library.log.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * DataBaseHelper handles the basic functions (such as upgrades, closing and 
 * creation of the database) for these utilities.
 * This class should be used as the superclass by the classes that need to access the database.
 **/
public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Database tag
	 **/
	protected static final String LOG = "DataBaseHelper";

	/**
	 * database version
	 **/
	protected static final int DATABASE_VERSION = 2;

	public static final String EMPTY_STRING = "";
	
	/*
	 * Tables names 
	 */
	
	/**
	 * Name of the table for this session data
	 **/
	protected static final String TABLE_CONFIGURATION_SESSION = "configuration_session";
	
	/**
	 * Name of the table for push notifications stored on the device
	 **/
	protected static final String PUSHNOTIFICACION_TABLE_NAME = "notificationPush";
	
	/**
	 * Name of the table for the notifications of each user
	 **/
	protected static final String NOTIFICACION_TABLE_NAME = "notification";
	
	/**
	 * Name of the location table
	 **/
	protected static final String LOCATION_TABLE_NAME = "localizacion";
	
	/**
	 * Name of the medipunto coordinates table
	 **/
	protected static final String MEDIPUNTO_COORDS_TABLE_NAME = "medipuntoCoords";
	
	
	/**
	 * Common column names
	 **/

	/**
	 * Column name for the ID. 
	 **/
	protected static final String KEY_ID = "id";
	
	/**
	 * Column name for the key value. 
	 **/
	protected static final String keyNameColumn = "keyName";
	
	/**
	 * Column name for the stored data. 
	 **/
	protected static final String dataValue = "dataValue";	
	
	/**
	 * Column name for the date of creation of this item.
	 **/
	protected static final String KEY_CREATED_AT = "created_at";
	
	/**
	 * Column names for the device' items
	 **/
	protected static final String PUSHNOTIFICACION_COLUMN_ID = "idNotificacion";
	/**
	 * A column added to a create statement reaches only tables created afterwards. IF NOT EXISTS
	 * leaves an existing table unchanged, so an existing file also needs a version step that
	 * alters it.
	 */
	protected static final String PUSHNOTIFICACION_COLUMN_TITLE = "notificationTitle";
	protected static final String PUSHNOTIFICACION_COLUMN_IDUSUARIO = "idUsuario";
	protected static final String PUSHNOTIFICACION_COLUMN_DETALLE = "notificacionDetalle";	
	protected static final String PUSHNOTIFICACION_COLUMN_LEIDA = "notificacionLeida";
	protected static final String PUSHNOTIFICACION_COLUMN_FECHA = "notificacionFecha";
	//Para imagenes en las notificaciones
	protected static final String PUSHNOTIFICACION_COLUMN_URL_IMAGEN = "urlImagen";
	//Para los botones en las notificaciones
	protected static final String PUSHNOTIFICACION_COLUMN_CALL_TO_ACTION_BUTTON = "callToActionButton";
	protected static final String PUSHNOTIFICACION_COLUMN_LABEL_CALL_TO_ACTION = "callToActionLabel";
	protected static final String PUSHNOTIFICACION_COLUMN_URL_CALL_TO_ACTION = "callToActionUrl";
	//Para poder replicar bien las notificaciones
	protected static final String PUSHNOTIFICACION_COLUMN_TEXTO_LARGO = "notificacionTextoLargo";
	protected static final String PUSHNOTIFICACION_COLUMN_MENSAJE_COMPUESTO = "notificationMensajeCompuesto";
	
	/**
	 * Column names for the usuario's push notifications received
	 **/	
	protected static final String NOTIFICACION_COLUMN_IDUSUARIO = "idUsuario";
	/**
	 * Both this table and the push table use the same names idUsuario and idNotificacion, so rows
	 * can be matched by identical column names.
	 */
	protected static final String NOTIFICACION_COLUMN_ID = "idNotificacion";
	
	
	/*
	 * Column names for the location where a user comming from
	 */
	
	protected static final String LOCATION_TYPE = "tipoLocation";	
	protected static final String LOCATION_DATE = "fechaLocation";
	
	/*
	 * Column names for the medipunto configuration coordinates
	 */
	
	protected static final String MEDIPUNTOCOORDS_COLUMN_NAME = "medipuntoName";
	/**
	 * Coordinates are stored as REAL, and the name is UNIQUE, so a second insert with the same
	 * name breaks the constraint unless the insert says how to resolve the conflict.
	 */
	protected static final String MEDIPUNTOCOORDS_COLUMN_LAT = "medipuntoLatitude";	
	protected static final String MEDIPUNTOCOORDS_COLUMN_LONG = "medipuntoLongitude";
	
	/**
	 * Table create statement for configuration session.
	 * This table should have 4 columns <code>KEY_ID</code>, <code>keyNameColumn</code>, <code>dataValue</code> and <code>KEY_CREATED_AT</code>.
	 **/
    private static final String CREATE_TABLE_CONFIGURATION_SESSION =
            "CREATE TABLE IF NOT EXISTS "
            + TABLE_CONFIGURATION_SESSION
            + "("
            + KEY_ID
            + " INTEGER PRIMARY KEY,"
            + keyNameColumn
            + " TEXT UNIQUE,"
            + dataValue
            + " TEXT,"
            + KEY_CREATED_AT
            + " DATETIME"
            + ")";
	
	
	/**
	 * Table create statement for notification on device.
	 * This table should have 12 columns <code>PUSHNOTIFICACION_COLUMN_ID</code>, <code>PUSHNOTIFICACION_COLUMN_TITLE</code>, 
	 * <code>PUSHNOTIFICACION_COLUMN_IDUSUARIO</code>, <code>PUSHNOTIFICACION_COLUMN_DETALLE</code>, <code>PUSHNOTIFICACION_COLUMN_LEIDA</code>
	 * <code>PUSHNOTIFICACION_COLUMN_FECHA</code> and <code>PUSHNOTIFICACION_COLUMN_TEXTO_LARGO</code> 
	 * and <code>PUSHNOTIFICACION_COLUMN_MENSAJE_COMPUESTO</code>
	 **/
    private static final String CREATE_TABLE_PUSH_NOTIFICATION = "CREATE TABLE IF NOT EXISTS " + PUSHNOTIFICACION_TABLE_NAME + "(" + 
    										PUSHNOTIFICACION_COLUMN_ID + " TEXT," + 
    										PUSHNOTIFICACION_COLUMN_TITLE + " TEXT," +
                                            PUSHNOTIFICACION_COLUMN_IDUSUARIO + " TEXT," +
    										PUSHNOTIFICACION_COLUMN_DETALLE + " TEXT," +
    										PUSHNOTIFICACION_COLUMN_LEIDA + " TEXT," + 
    										PUSHNOTIFICACION_COLUMN_FECHA + " TEXT," +
    										PUSHNOTIFICACION_COLUMN_URL_IMAGEN + " TEXT," +
    										PUSHNOTIFICACION_COLUMN_CALL_TO_ACTION_BUTTON + " TEXT," +
    										PUSHNOTIFICACION_COLUMN_LABEL_CALL_TO_ACTION + " TEXT," +
    										PUSHNOTIFICACION_COLUMN_URL_CALL_TO_ACTION + " TEXT," +
    										PUSHNOTIFICACION_COLUMN_TEXTO_LARGO+ " TEXT," +
    										PUSHNOTIFICACION_COLUMN_MENSAJE_COMPUESTO+ " TEXT" +
    										")";
	
	
	/**
	 * Table create statement for notification for a user.
	 * This table should have 2 columns <code>NOTIFICACION_COLUMN_IDUSUARIO</code>, <code>NOTIFICACION_COLUMN_ID</code>
	 **/
    private static final String CREATE_TABLE_NOTIFICATION = "CREATE TABLE IF NOT EXISTS " + NOTIFICACION_TABLE_NAME + "(" + 
    										NOTIFICACION_COLUMN_IDUSUARIO + " TEXT," + 
    										NOTIFICACION_COLUMN_ID + " TEXT, " + 
    										// La combinacion de estas dos columnas es la pk
    										"PRIMARY KEY ("+ NOTIFICACION_COLUMN_IDUSUARIO +","+ NOTIFICACION_COLUMN_ID +")" +
    										")";
    
	/**
	 * Table create statement for the location type and its date.
	 * This table should have 2 columns <code>LOCATION_TYPE</code>, <code>LOCATION_DATE</code>
	 **/
    private static final String CREATE_TABLE_LOCATION = "CREATE TABLE IF NOT EXISTS " + LOCATION_TABLE_NAME + "(" + 
    										LOCATION_DATE + " DATETIME," + 
    										LOCATION_TYPE + " TEXT UNIQUE" +    										
    										")";
    
	/**
	 * Table create statement for medipunto location coordinates.
	 * This table should have 3 columns <code>MEDIPUNTOCOORDS_COLUMN_NAME</code>, <code>MEDIPUNTOCOORDS_COLUMN_LAT</code>, 
	 * <code>MEDIPUNTOCOORDS_COLUMN_LONG</code>
	 **/
    private static final String CREATE_TABLE_MEDIPUNTO_COORDS = "CREATE TABLE IF NOT EXISTS " + MEDIPUNTO_COORDS_TABLE_NAME + "(" + 
    										MEDIPUNTOCOORDS_COLUMN_NAME + " TEXT UNIQUE," + 
    										MEDIPUNTOCOORDS_COLUMN_LAT + " REAL," + 
    										MEDIPUNTOCOORDS_COLUMN_LONG + " REAL " +
    										")";
    
	/**
	 * Database helper constructor.
	 * @param context Context for the local device.
	 **/
	public DataBaseHelper(Context context){
		// The file name comes from a string resource. A different name opens a different file,
		// which then starts empty through onCreate.
		super(context, context.getString(R.string.DATABASE), null, DATABASE_VERSION);
	}

		
	/**
	 * This method is executed when the database is created. It creates the needed tables
	 * <code>CREATE_TABLE_CONFIGURATION_SESSION</code>, <code>CREATE_TABLE_PUSH_NOTIFICATION</code>, <code>CREATE_TABLE_NOTIFICATION</code>, 
	 * <code>CREATE_TABLE_LOCATION</code>, <code>CREATE_TABLE_MEDIPUNTO_COORDS</code>
	 **/
	@Override
	public void onCreate(SQLiteDatabase db) {		
        // This runs only when no database file exists yet. It must create every table, including
        // those onUpgrade adds, or new installs and upgraded ones will differ.
        db.execSQL(CREATE_TABLE_CONFIGURATION_SESSION);
        db.execSQL(CREATE_TABLE_PUSH_NOTIFICATION);
        db.execSQL(CREATE_TABLE_NOTIFICATION);
        db.execSQL(CREATE_TABLE_LOCATION);
        db.execSQL(CREATE_TABLE_MEDIPUNTO_COORDS);
	}

	/**
	 * This method is executed when the database is upgraded. 
	 * When upgrading from version 1, the tables added since then are created.
	 **/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version-1 file does any work here, and each case ends in break, so it runs only
		// its own statements. A newer version needs its own case, and older files must still get
		// every step in between.
		switch (oldVersion) {
		case 1:
	        // These four tables are the ones a version-1 file lacks; configuration_session is left
	        // as it is. IF NOT EXISTS makes running these again harmless.
	        db.execSQL(CREATE_TABLE_PUSH_NOTIFICATION);
	        db.execSQL(CREATE_TABLE_NOTIFICATION);
	        db.execSQL(CREATE_TABLE_LOCATION);
	        db.execSQL(CREATE_TABLE_MEDIPUNTO_COORDS);
	        break;
		default:
			break;
		}
		
	}
	
	/**
	 * To close the database.
	 **/
	public void closeDB() {
		// getReadableDatabase opens the database if it is not already open, and may create or
		// upgrade it first, so this call can open the file only to close it.
		SQLiteDatabase db = this.getReadableDatabase();
	    if (db != null && db.isOpen()) {
	        db.close();
	    }
	}
	
	/**
	 * Returns the current date and time as a String.
	 **/
	public String getDateTime() {
	    // Zero-padded fields in the order year, month, day, hour, minute, second, with 24-hour HH
	    // (14:05:09, not 2:05:09), make text comparisons in SQL follow time order.
	    SimpleDateFormat dateFormat =
	            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    Date date = new Date();
	    return dateFormat.format(date);
	}
	
	/**
	 * This reads the same pattern that getDateTime writes. No locale is given, so the default
	 * locale is used, as in getDateTime.
	 */
	public Date convertStringToDate(String momento) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date fecha = null;
		try {
			fecha = formatter.parse(momento);
		} catch (ParseException ex) {
			LogManager.Logger.logError(LOG, ex);
		}
		// This is null when momento does not match the pattern. The error is only logged, so
		// callers must check for null.
		return fecha;
	}

	/**
	 * This pattern follows the text form of Date.toString(), with its 24-hour HH and its English
	 * day and month names, whatever the default locale.
	 */
	public Date convertStringToDateFromDate(String momento) {
		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		Date fecha = null;
		try {
			fecha = formatter.parse(momento);
		} catch (ParseException ex) {
			LogManager.Logger.logError(LOG, ex);
		}
		// As in convertStringToDate, this is null when parsing fails.
		return fecha;
	}
}
