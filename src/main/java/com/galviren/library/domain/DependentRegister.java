package com.galviren.library.domain;

/**
 * Data part of the register-dependent reply, read by Gson; the field names are the JSON keys.
 */
public class DependentRegister {
    public String idPaciente;
    public boolean PermitirRegistrarOtroDependiente;
}
