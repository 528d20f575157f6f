/*
 * Stores and reads app data in a local SQLite database through the inherited helper, using five
 * tables: key/value session settings in configuration_session, dated location entries in
 * localizacion keyed by type, named map coordinates in medipuntoCoords, full push-notification
 * records in notificationPush, and bare user/notification id pairs in notification. Most methods
 * open a database, run one insert, update, delete or query, and copy cursor rows into
 * ConfigurationSession, ConfigurateNotificacion, Notification or LatLng objects. The
 * ConfigurationSession methods fulfil the generic DataBaseInterface contract, and the rest serve
 * one table each. No insert looks for an existing row first, so the exist* queries are the way to
 * tell whether a row is already there.
 */
package com.galviren.library.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.galviren.library.domain.Notification;
import com.galviren.library.domain.store.ConfigurateNotificacion;
import com.galviren.library.domain.store.ConfigurationSession;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Table names and column names are written as string literals in each method, so renaming a column
 * means changing every query, insert and cursor read that uses it.
 */
public class HelperConfigurationSession extends DataBaseHelper implements DataBaseInterface<ConfigurationSession> {
    private Boolean firstTimeInsert = true;
    private static final String TAG = "DBConfigSession";

    public HelperConfigurationSession(Context context) {
        super(context);
    }

    @Override
    public long save(ConfigurationSession toSave) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Stores the row with a timestamp from getDateTime; get and getAll later parse created_at
        // with the pattern yyyy-MM-dd HH:mm:ss, so the stored text must follow that pattern for
        // createdAt to be filled.
        values.put("keyName", toSave.getKeyName());
        values.put("dataValue", toSave.getDataValue());
        values.put("created_at", getDateTime());

        // Insert the new row, returning the primary key value of the new row
        long id_configuration_session = db.insert("configuration_session", null, values);
        closeDB();
        return id_configuration_session;
    }

    /**
     * Adds a row without checking for an existing one of the same type; updateDateLocation changes
     * the date of rows that already exist, and existLocationByType tells which of the two to call.
     */
    public boolean insertLocation(String type, String date) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("fechaLocation", date);

        contentValues.put("tipoLocation", type);
        db.insert("localizacion", null, contentValues);
        closeDB();
        // The result of db.insert is ignored, so true comes back even when no row was written.
        return true;
    }

    /**
     * Any exception during the insert is logged and swallowed, and the method still reaches
     * closeDB and returns true, so the return value does not show whether the row was stored.
     */
    public boolean insertMedipunto(String namePoint,Double latitude,Double longitude){
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            contentValues.put("medipuntoName", namePoint);
            contentValues.put("medipuntoLatitude", latitude);
            contentValues.put("medipuntoLongitude", longitude);
            db.insert("medipuntoCoords", null, contentValues);
        }
        catch(Exception e){
            Log.e(TAG,"Database exception: "+e.getMessage());
            e.printStackTrace();
        }

        closeDB();
        return true;
    }

    public HashMap<String,LatLng> getMedipuntoCoords(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery= "Select * from medipuntoCoords" ;
        Cursor cursor = db.rawQuery(sqlQuery, null);
        // Names become map keys, so if two rows share a name, the row read later replaces the
        // earlier one's coordinates.
        HashMap<String,LatLng> medipuntoLocations = new HashMap<>();
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {

                String namePoint = cursor.getString(cursor.getColumnIndex("medipuntoName"));
                LatLng latLng = new LatLng(cursor.getDouble(cursor.getColumnIndex("medipuntoLatitude")),
                        cursor.getDouble(cursor.getColumnIndex("medipuntoLongitude")));
                medipuntoLocations.put(namePoint,latLng);

            } while (cursor.moveToNext());
            cursor.close();
        } else {
            cursor.close();
            // An empty table gives null rather than an empty map, so callers must check for null
            // before iterating.
            medipuntoLocations = null;
        }
        return medipuntoLocations;
    }
    /**
     * Every matching row is visited and date is overwritten each time, so with several rows of one
     * type the date of the last row in cursor order is returned; with none, null is returned.
     */
    public String getLocationDateByType(String type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery= "Select * from localizacion where tipoLocation=?" ;
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{type});
        String date = null;
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {

                date = cursor.getString(cursor.getColumnIndex("fechaLocation"));

            } while (cursor.moveToNext());
            cursor.close();
        } else
            cursor.close();
        return date;
    }

    public boolean existLocationByType(String type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery= "Select * from localizacion where tipoLocation=?" ;
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{type});
        // Only the row count is needed, so the cursor is closed straight away without reading any
        // column.
        int size = cursor.getCount();
        cursor.close();
        return size > 0;
    }

    /**
     * Copies the twelve notification fields into same-named columns one by one;
     * getNotificationById and getNotificationsById read back exactly these columns, so a field
     * added here must be added to both readers.
     */
    public boolean insertNotificacionPush(ConfigurateNotificacion configurateNotificacion) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("notificationTitle", configurateNotificacion.getTituloNotificacion());
        contentValues.put("idNotificacion", configurateNotificacion.getIdNotification());
        contentValues.put("idUsuario", configurateNotificacion.getIdPaciente());
        contentValues.put("notificacionDetalle", configurateNotificacion.getNotificacionDetalle());
        contentValues.put("notificacionFecha", configurateNotificacion.getNotificacionFecha());
        contentValues.put("notificacionLeida", configurateNotificacion.getNotificacionLeida());
        contentValues.put("urlImagen", configurateNotificacion.getUrlImagen());
        contentValues.put("callToActionButton",configurateNotificacion.getCallToAction());
        contentValues.put("callToActionLabel",configurateNotificacion.getLabelCallToAction());
        contentValues.put("callToActionUrl",configurateNotificacion.getUrlCallToAction());
        contentValues.put("notificationMensajeCompuesto",configurateNotificacion.getMensajeCompuesto());
        contentValues.put("notificacionTextoLargo",configurateNotificacion.getTextoLargo());
        db.insert("notificationPush", null, contentValues);
        closeDB();
        return true;
    }

    /**
     * The notification table holds only the user and notification id pair, with no content;
     * getAllIdNotificationsById and existNotificacion read it back.
     */
    public boolean insertNotificacion(String idUser, String idNotificacion) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("idUsuario", idUser);
        contentValues.put("idNotificacion", idNotificacion);
        db.insert("notification", null, contentValues);
        closeDB();
        return true;
    }


    /**
     * Both ids must match for a row to count, so the same notification id stored for another user
     * gives false.
     */
    public boolean existNotificacion(String idpaciente, String idNotificacion) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery= "Select * from notification where idUsuario=? AND idNotificacion=? " ;
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{idpaciente,idNotificacion});
        int size = cursor.getCount();
        cursor.close();
        return size > 0;
    }

    public boolean existNotificacionPush(String idpaciente, String idNotificacion) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery= "Select * from notificationPush where idUsuario=? AND idNotificacion=? " ;

        Cursor cursor = db.rawQuery(sqlQuery, new String[]{idpaciente,idNotificacion});
        int size = cursor.getCount();

        cursor.close();
        return size > 0;
    }


    /**
     * Coordinates arrive as strings here, unlike insertMedipunto, and every row whose name equals
     * namePoint is updated; if none match, nothing changes and true is still returned.
     */
    public boolean updateMedipunto(String namePoint,String latitude,String longitude){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("medipuntoLatitude", latitude);
        contentValues.put("medipuntoLongitude", longitude);
        db.update("medipuntoCoords", contentValues, "medipuntoName=?", new String[]{String.valueOf(namePoint)});
        closeDB();
        return true;
    }

    /**
     * updateKey is used as the column name, so the caller chooses which notificationPush column to
     * change, for example notificacionLeida; the match is on idNotificacion alone, so rows with
     * that id are changed for every user.
     */
    public boolean updateNotification(String updateKey, String updateValue, String idNotification) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(updateKey, updateValue);
        db.update("notificationPush", contentValues, "idNotificacion=?", new String[]{String.valueOf(idNotification)});
        closeDB();
        return true;
    }
    /**
     * Sets the date on every localizacion row of the given type; String.valueOf on a null key
     * yields the text null, which then only matches rows of that literal type.
     */
    public boolean updateDateLocation(String date,String updateKey){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("fechaLocation", date);
        db.update("localizacion", contentValues, "tipoLocation=?", new String[]{String.valueOf(updateKey)});
        closeDB();
        return true;
    }


    /**
     * A fresh object is filled on each pass of the loop, so with duplicate rows the last one's
     * values win; with no match, an object with no fields set is returned rather than null.
     */
    public ConfigurateNotificacion getNotificationById(String idpaciente, String idNotification) {

        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery= "Select * from notificationPush where idUsuario= ? "+
                "AND idNotificacion = ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{idpaciente,idNotification});
        ConfigurateNotificacion notificacion = new ConfigurateNotificacion();
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                notificacion.setTituloNotificacion(cursor.getString(cursor.getColumnIndex("notificationTitle")));
                notificacion.setIdNotification(cursor.getString(cursor.getColumnIndex("idNotificacion")));
                notificacion.setIdPaciente(cursor.getString(cursor.getColumnIndex("idUsuario")));
                notificacion.setNotificacionDetalle(cursor.getString(cursor.getColumnIndex("notificacionDetalle")));
                notificacion.setNotificacionFecha(cursor.getString(cursor.getColumnIndex("notificacionFecha")));
                notificacion.setNotificacionLeida(cursor.getString(cursor.getColumnIndex("notificacionLeida")));
                notificacion.setUrlImagen(cursor.getString(cursor.getColumnIndex("urlImagen")));
                notificacion.setCallToAction(cursor.getString(cursor.getColumnIndex("callToActionButton")));
                notificacion.setLabelCallToAction(cursor.getString(cursor.getColumnIndex("callToActionLabel")));
                notificacion.setUrlCallToAction(cursor.getString(cursor.getColumnIndex("callToActionUrl")));
                notificacion.setMensajeCompuesto(cursor.getString(cursor.getColumnIndex("notificationMensajeCompuesto")));
                notificacion.setTextoLargo(cursor.getString(cursor.getColumnIndex("notificacionTextoLargo")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return notificacion;
    }

    /**
     * Unlike getNotificationById, each row gets its own object, so the list holds one entry per
     * stored row, duplicates included, and is empty rather than null when nothing matches.
     */
    public List<ConfigurateNotificacion> getNotificationsById(String idpaciente) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery= "Select * from notificationPush where idUsuario=? " ;
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{idpaciente});
        List<ConfigurateNotificacion> list = new ArrayList<>();
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                ConfigurateNotificacion notificacion = new ConfigurateNotificacion();
                notificacion.setTituloNotificacion(cursor.getString(cursor.getColumnIndex("notificationTitle")));
                notificacion.setIdNotification(cursor.getString(cursor.getColumnIndex("idNotificacion")));
                notificacion.setIdPaciente(cursor.getString(cursor.getColumnIndex("idUsuario")));
                notificacion.setNotificacionDetalle(cursor.getString(cursor.getColumnIndex("notificacionDetalle")));
                notificacion.setNotificacionFecha(cursor.getString(cursor.getColumnIndex("notificacionFecha")));
                notificacion.setNotificacionLeida(cursor.getString(cursor.getColumnIndex("notificacionLeida")));
                notificacion.setUrlImagen(cursor.getString(cursor.getColumnIndex("urlImagen")));
                notificacion.setCallToAction(cursor.getString(cursor.getColumnIndex("callToActionButton")));
                notificacion.setLabelCallToAction(cursor.getString(cursor.getColumnIndex("callToActionLabel")));
                notificacion.setUrlCallToAction(cursor.getString(cursor.getColumnIndex("callToActionUrl")));
                notificacion.setMensajeCompuesto(cursor.getString(cursor.getColumnIndex("notificationMensajeCompuesto")));
                notificacion.setTextoLargo(cursor.getString(cursor.getColumnIndex("notificacionTextoLargo")));
                list.add(notificacion);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return list;
    }

    /**
     * Only the idNotificacion column is copied, so every other field of each returned Notification
     * keeps its default value.
     */
    public List<Notification> getAllIdNotificationsById(String idpaciente) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery= "Select * from notification where idUsuario=? " ;
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{idpaciente});
        List<Notification> list = new ArrayList<Notification>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Notification notification = new Notification();
                notification.setIdNotification(cursor.getString(cursor.getColumnIndex("idNotificacion")));
                list.add(notification);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDB();
        return list;
    }

    /**
     * A null user id returns false at once without touching the database.
     */
    public boolean haveUnreadNotificacion(String idpaciente) {
        boolean haveUnread = false;
        if(idpaciente != null) {
            // The read flag is compared as text, so only rows whose notificacionLeida column holds
            // exactly false count as unread.
            String notificacionLeida = "false";
            SQLiteDatabase db = this.getReadableDatabase();
            String sqlQuery = "Select * from notificationPush where idUsuario=? AND "
                    +"notificacionLeida=? " ;
            Cursor cursor = db.rawQuery(sqlQuery, new String[]{idpaciente,notificacionLeida});
            int size = cursor.getCount();
            cursor.close();
            if(size > 0){
                haveUnread = true;
            }
        }

        return haveUnread;
    }

    @Override
    public long update(ConfigurationSession toUpdate) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("dataValue", toUpdate.getDataValue());
        // Update the row with this key, returning the number of affected rows
        long rowsUpdated = db.update("configuration_session", values, "keyName = ?", new String[]{String.valueOf(toUpdate.getKeyName())});
        closeDB();

        return rowsUpdated;
    }

    @Override
    public void delete(String toDelete) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every configuration_session row with this key; unlike the other writers, this
        // method does not call closeDB afterwards.
        db.delete("configuration_session", "keyName = ?", new String[]{String.valueOf(toDelete)});
    }

     public void deletePushNotification(String IdNotificacion, String idpaciente) {
        SQLiteDatabase database = this.getWritableDatabase();
        String tabla = "notificationPush";
        // The arguments are ordered user first, then notification, to match the placeholders in
        // the where clause, which is the reverse of the method's parameter order.
        String[] mensajeArgs = {idpaciente, IdNotificacion};
        try {
            database.delete(tabla, "idUsuario = ? AND idNotificacion = ?", mensajeArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the database whether or not the delete threw, and any
            // exception is printed and not rethrown.
            database.close();
        }
    }
    /**
     * Removes only the id pair from the notification table; the full record in notificationPush is
     * removed separately by deletePushNotification.
     */
    public void deleteNotification(String IdNotificacion, String idpaciente) {
        SQLiteDatabase database = this.getWritableDatabase();
        String tabla = "notification";
        String[] mensajeArgs = {idpaciente, IdNotificacion};
        try {
            database.delete(tabla, "idUsuario = ? AND idNotificacion = ?", mensajeArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.close();
        }
    }

    @Override
    public ConfigurationSession get(String toGet) {
        String query = "Select id, keyName, dataValue, created_at from configuration_session where keyName = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(toGet)});
        // If no row has this key, the object is returned with none of its fields set instead of
        // null, so callers must check its contents.
        ConfigurationSession configurationSession = new ConfigurationSession();

        if (cursor.getCount() > 0) {

            // only the first matching row is read
            cursor.moveToFirst();
            configurationSession.setKeyName(cursor.getString(cursor.getColumnIndex("keyName")));
            configurationSession.setDataValue(cursor.getString(cursor.getColumnIndex("dataValue")));
            // If created_at does not parse with this pattern, the exception is printed and
            // createdAt stays unset, while key, value and id are still filled.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                configurationSession.setCreatedAt(format.parse(cursor.getString(cursor.getColumnIndex("created_at"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            configurationSession.setId(cursor.getInt(cursor.getColumnIndex("id")));

        }
        cursor.close();
        closeDB();
        return configurationSession;
    }

    @Override
    public ConfigurationSession getById(Integer toGet) {
        return null;
    }

    @Override
    public List<ConfigurationSession> getAll() {
        // Reads every configuration_session row in the order the cursor gives, with no filter or
        // sorting, and returns an empty list when the table is empty.
        String query = "Select id, keyName, dataValue, created_at from configuration_session";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        List<ConfigurationSession> list = new ArrayList<ConfigurationSession>();

        if (cursor.getCount() > 0) {

            // looping through all rows and adding to list
            cursor.moveToFirst();
            do {
                ConfigurationSession configuration_session = new ConfigurationSession();
                configuration_session.setKeyName(cursor.getString(cursor.getColumnIndex("keyName")));
                configuration_session.setDataValue(cursor.getString(cursor.getColumnIndex("dataValue")));
                configuration_session.setId(cursor.getInt(cursor.getColumnIndex("id")));
                // A new formatter is built for each row, and a row whose created_at fails to parse
                // is still added to the list without a creation date.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    configuration_session.setCreatedAt(format.parse(cursor.getString(cursor.getColumnIndex("created_at"))));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                list.add(configuration_session);
            } while (cursor.moveToNext());

        }
        cursor.close();
        closeDB();
        return list;
    }
}
