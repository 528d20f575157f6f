package com.galviren.library.domain;

/**
 * Body of the country-change request, serialised with Gson: the field names are the JSON keys.
 */
public class CambioPaisRequest {
    public String idpaciente;
    public String pais_ubicacion;
}
