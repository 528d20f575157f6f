package com.galviren.library.domain;

/**
 * Body of the update-payment request, serialised with Gson: the field names are the JSON keys.
 * Null fields are left out of the JSON.
 */
public class UpdatePaymentRequest {
    public String idpago;
    public String idmetodopago;
    public String status_pago;
    public String tranid;
    public String monto;
    public String moneda;
    public boolean userhasaccount;
    public String origen;
    public String parent_tranid;
    public String razon;
    public String pasarela_id;
    public String ip;
    public String paymenttype;
    public String codigo_autorizacion;
    public String digitos_tarjeta;
}
