package com.galviren.library.domain;

/**
 * Body of the insert-payment request, serialised with Gson: the field names are the JSON keys.
 * Null fields are left out of the JSON.
 */
public class InsertPaymentRequest {
    public String idpaciente;
    public String status_pago;
    public String producto;
    public String moneda;
    public String segunda_moneda;
    public Boolean actualizar_tasa;
    public String pais;
    public String idmetodopago;
    public String idplan;
    public String idcita;
    public String idcodpac;
    public String iddoctor;
    public String idcitaprogramada;
    public String ip;
    public String local;
    public String record_type;
    public String monto;
    public double tasa_cambio;
    public String dominio;
    public String especialidad;
}
