/*
 * Mutable holder with public fields and no methods, so callers assign and read each field
 * directly.
 */
package com.galviren.library.service.classes;

public class ValidarCitaProgramada {
    public String idpaciente_user;
    public String idpaciente_cita;
    public String idservicio;
    public String pais;
    public boolean movil;
    public Cita_Agendada__c nCitaA;
}
