/*
 * Public fields only; MontoOriginal is a boxed Double that may be null, while Tasa and Monto
 * default to 0.
 */
package com.galviren.library.domain;

public class ValidarCitaProgramadaRespuesta {
	public boolean Cobrar;
	public String Moneda;
	public String MonedaOriginal;
	public Double MontoOriginal;
	public double Tasa;
	public double Monto;
	public String Parametros;
	public String Producto;
	public String Mensaje;
	public String IdCitaProgramada;

}
