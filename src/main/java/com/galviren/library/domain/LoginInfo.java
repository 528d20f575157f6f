/*
 * Public-field data holder for the logged-in user's session: identity, contact details, country,
 * plan, payment, scheduling and feature flags, plus the survey questions. LoginInfoApp keeps the
 * current instance, and PatientService.getMainPatient copies the name, email, id, country, phone
 * and sex out of it.
 */
package com.galviren.library.domain;

import java.util.ArrayList;

public class LoginInfo
{
    public String apellido;
    public String nombre;
    public String edad;
    public String fechaNacimiento = "";
    public String sexo;
    public String pais;
    public String telefono;
    public int TimeoutSalesforce;
    public String idPaciente;
    public String orientacion;
    public String correo;
    public String Aseguradora;
    public String idPagoServicio;
    public String idServicio;
    public String idTerminos;
    public String horaInicio;
    public String horaFin;
    public String nombreUsuario = "";
    public String cedula;
    public String title;
    public boolean changePassword; 
    public boolean aceptoTerminos;
    public String encuesta;  
    public String Recordtype;
    public String PlanRegistro;
    public String Notificaciones;
    public String IdMetodoPago;
    public String timezone;
    public boolean chat = false;
    public boolean AccesoVCsinWifi = false;  
    public String LabelCedula = "";
    public String ValidationExpressionCedula = "";
    public int MaxLengthCedula = 0;
    public String videoEspera = "";
    public String plan = "";
    public String idioma = "";
    public boolean CitasProgramadas = false; 
    public String moneda; 
    public double precioCitasAdicionales; 
    /**
     * The survey questions as PreguntaEncuesta objects, null until assigned; the encuesta string
     * field above is separate from this list.
     */
    public ArrayList<PreguntaEncuesta> Encuesta = null;
    public String ModoVC;
    public boolean CitaMedipunto = false;
    public String URLVideoDemo = "";
	public boolean PermitirAutoLogin = false;
	public String dominioPrincipal = "";
	public boolean PasswordNumerico = false;
	public String TipoUsername = "";
	public String InicialesPais = "";
	/**
	 * MantenerCopiaPassword is a boxed Boolean that starts false. PedirCedula below has no
	 * initializer, so it stays null, and unboxing it before it is assigned throws.
	 */
	public Boolean MantenerCopiaPassword = false;
	public Boolean PedirCedula;
	public boolean MostrarHoraMilitar = false;
	public String clasePlan;
	public boolean AccesoVCApp;
    public boolean CitasProgramadasTransferibles;
    public boolean Autologout;
    public boolean LocalActivo;
    public String Local;
    public boolean loginInfoAct;
    public boolean PermitirRegistroPacientes;
    public boolean PermitirEscogerDependiente;
    public boolean PermitirRegistrarOtroDependiente;
    public boolean excluirFinSemana = false;
    public String PrecioHome;
    public String ExternalID;
    
    
}
