/*
 * Public, mutable fields with no logic; AbrirSeguimiento is boxed, so it may be null.
 */
package com.galviren.library.domain;

public class VCData {

	public String Token;
	public String SessionId;
	public String idFilaPacientes;
	public String Minutos;
	public String TiempoEspera;
	public Boolean AbrirSeguimiento;
}
