package com.galviren.library.domain;

/**
 * Body of the usage-log request, serialised with Gson: the field names are the JSON keys (URL is
 * upper case on the wire). Null fields are left out of the JSON.
 */
public class InsertLogRequest {
    public String from_interfaz;
    public String accion;
    public String resultado_log;
    public String busqueda_por;
    public String termino_busqueda;
    public String nombre_de_usuario;
    public String datos_nuevo_paciente;
    public String datos_paciente;
    public String nacionalidad;
    public String num_factura;
    public String idpaciente;
    public String idcontacto;
    public String idaccount;
    public String URL;
    public String user_agent;
    public boolean cookies;
    public String ip;
    public String browser;
    public String cedula;
}
