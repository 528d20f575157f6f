/*
 * Public-field holder whose only logic splits Parametros.
 */
package com.galviren.library.domain;

public class ValidateQuote {

    public String Mensaje = null;
    public String Producto;
    public boolean Cobrar;
    public double Tasa;
    public String Moneda;
    public double MontoOriginal;
    public String MonedaOriginal;
    public String Parametros;
    public String Monto;
    public String MensajeIntermedio;
    public String ParamsIntermedio;
    public boolean IrACita;
    public boolean CompletarDatosCita;

    /**
     * A null Parametros gives a one-element array holding null, not an empty array; split also
     * drops trailing empty parts, so "a;b;" gives two elements.
     */
    public String[] getParametros(){
        return Parametros != null ? Parametros.split(";") : new String[1];
    }
}
