package com.galviren.library.domain;

/**
 * The appointment and patient a survey answer belongs to.
 */
public class EncuestaData {
    public String idCita;
    public String idPaciente;
}
