/*
 * Plain holder with public fields and no methods. Callers assign the fields directly, and unset
 * fields stay null, 0.0 or false.
 */
package com.galviren.library.service.classes;

public class ProgramarCita {

	public String Servicio__c;
	public String Especialidad__c;
	public String Fecha_Deseada__c;
	public String Preferencia_de_Idioma__c;
	public String Telefono__c;
	public String Paciente__c;
	public String Region__c;
	public String Pais__c;
	public String Encuesta__c;
	public String Fecha_Aceptacion_Terminos__c;
	public String Terminos_Servicio__c;

    public String Moneda__c;
    public double Precio_Cita__c;
    public boolean Pagada__c;
	public String Status__c;
	public String Device_Token__c;
	public boolean Correo_Inicial_After_Update__c;

}
