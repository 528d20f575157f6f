package com.galviren.library.domain.store;

import com.galviren.library.domain.Notification;

/**
 * A push notification as kept in the local notificationPush table. The eight values it shares
 * with domain.Notification are that class's public fields, read and written here through getters
 * and setters (setIdNotification is inherited). IdPaciente, NotificacionFecha, NotificacionLeida
 * and MensajeCompuesto exist only in this local form; the last two hold the text "true" or
 * "false" (empty until the row is stored).
 */
public class ConfigurateNotificacion extends Notification {

    private String idPaciente = "";
    private String notificacionFecha = "";
    private String notificacionLeida = "";
    private String mensajeCompuesto = "";

    public String getIdNotification() {
        return idNotification;
    }

    public String getTituloNotificacion() {
        return tituloNotificacion;
    }

    public void setTituloNotificacion(String tituloNotificacion) {
        this.tituloNotificacion = tituloNotificacion;
    }

    public String getNotificacionDetalle() {
        return notificacionDetalle;
    }

    public void setNotificacionDetalle(String notificacionDetalle) {
        this.notificacionDetalle = notificacionDetalle;
    }

    public String getUrlImagen() {
        return urlImagen;
    }

    public void setUrlImagen(String urlImagen) {
        this.urlImagen = urlImagen;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getLabelCallToAction() {
        return labelCallToAction;
    }

    public void setLabelCallToAction(String labelCallToAction) {
        this.labelCallToAction = labelCallToAction;
    }

    public String getUrlCallToAction() {
        return urlCallToAction;
    }

    public void setUrlCallToAction(String urlCallToAction) {
        this.urlCallToAction = urlCallToAction;
    }

    public String getTextoLargo() {
        return textoLargo;
    }

    public void setTextoLargo(String textoLargo) {
        this.textoLargo = textoLargo;
    }

    public String getIdPaciente() {
        return idPaciente;
    }

    public void setIdPaciente(String idPaciente) {
        this.idPaciente = idPaciente;
    }

    public String getNotificacionFecha() {
        return notificacionFecha;
    }

    public void setNotificacionFecha(String notificacionFecha) {
        this.notificacionFecha = notificacionFecha;
    }

    public String getNotificacionLeida() {
        return notificacionLeida;
    }

    public void setNotificacionLeida(String notificacionLeida) {
        this.notificacionLeida = notificacionLeida;
    }

    public String getMensajeCompuesto() {
        return mensajeCompuesto;
    }

    public void setMensajeCompuesto(String mensajeCompuesto) {
        this.mensajeCompuesto = mensajeCompuesto;
    }
}
