/*
 * Immutable request data with ten values, set once by the constructor into public final fields.
 * Callers can read the fields directly or through the matching getters.
 */
package com.galviren.library.service.classes;

public class ValidateQuoteRequest {

    public final String idPacienteUser;
    public final String idPacienteCita;
    public final String idServicio;
    public final String pais;
    public final String ip;
    public final String local;
    public final String recordType;
    /**
     * Boxed, so callers may pass null, unlike most flags in this package.
     */
    public final Boolean movil;
    public final String ordenServicio;
    public final String codigo;


    /**
     * codigoPromocional is stored in the field codigo. Eight of the ten parameters are Strings in
     * a row, so swapped arguments still compile.
     */
    public ValidateQuoteRequest(final String idPacienteUser, final String idPacienteCita, final String idServicio,
                                final String pais, final String ip, final String local, final String recordType,
                                final Boolean movil, final String ordenServicio, final String codigoPromocional) {
        this.idPacienteUser = idPacienteUser;
        this.idPacienteCita = idPacienteCita;
        this.idServicio = idServicio;
        this.pais = pais;
        this.ip = ip;
        this.local = local;
        this.recordType = recordType;
        this.movil = movil;
        this.ordenServicio = ordenServicio;
        this.codigo = codigoPromocional;
    }

    public String getIdPacienteCita() {
        return idPacienteCita;
    }

    public String getIdPacienteUser() {
        return idPacienteUser;
    }

    public String getIdServicio() {
        return idServicio;
    }

    public String getIp() {
        return ip;
    }

    public String getLocal() {
        return local;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getOrdenServicio() {
        return ordenServicio;
    }

    public String getPais() {
        return pais;
    }

    public String getRecordType() {
        return recordType;
    }

    /**
     * Returns the boxed value; writing `if (req.isMovil())` unboxes it and throws
     * NullPointerException when null was passed in.
     */
    public Boolean isMovil() {
        return movil;
    }
}
