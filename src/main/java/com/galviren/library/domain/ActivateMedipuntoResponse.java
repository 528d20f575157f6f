/*
 * Public-field data holder for a medipunto activation response. Fields with initializers start as
 * empty strings or false; the rest default to null, 0 or false until they are assigned.
 */
package com.galviren.library.domain;

public class ActivateMedipuntoResponse {
	public String pais;
	public String orientacion;
	public String modoVC;
	public String InicialesPais;
	public String recordType;
	public int MaxLengthCedula;
	public boolean PasswordNumerico;
	public String ValidationExpressionCedula;
	public String planRegistro;
	public String idMedipunto;
	public String nombre;
	public boolean permitirRegistroPacientes;
	public boolean autologout;
	public String URLVideoDemo = "";
	public boolean PermitirAutoLogin = false;
	public String TipoUsername = "";
	public String LabelCedula = "";
	public String nombreMedipunto = "";
    public boolean MantenerCopiaPassword = false;
	public String Idioma = "";
	
}
