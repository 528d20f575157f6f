package com.galviren.library.domain;

/**
 * A push notification as read from the backend query. The local-store form,
 * domain.store.ConfigurateNotificacion, extends this class and reads and writes these same fields
 * through getters and setters. Each value starts as empty text, which is what a lookup of a row not
 * yet stored gives.
 */
public class Notification {
    public String idNotification = "";
    public String tituloNotificacion = "";
    public String notificacionDetalle = "";
    public String urlImagen = "";
    public String callToAction = "";
    public String urlCallToAction = "";
    public String labelCallToAction = "";
    public String textoLargo = "";

    public void setIdNotification(String idNotification) {
        this.idNotification = idNotification;
    }
}
