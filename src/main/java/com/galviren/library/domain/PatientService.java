/*
 * Serializable patient record whose toString returns only the full name, so a list or adapter that
 * relies on toString shows the name. getMainPatient builds the logged-in patient from the stored
 * LoginInfo.
 */
package com.galviren.library.domain;

import java.io.Serializable;
import java.util.Date;

public class PatientService implements Serializable 
{		
    public String Aseguradora;
    public String Clave;
    public String Cedula;
    public String Correo_Electronico;
    public String CorreoOpcional;    
    public Date Fecha_de_Nacimiento;
    public String Nombre;
    public String Apellido;
    public String Nombre_Completo;
    public String Paciente_Id;
    public boolean Activo;
    public String Dominio;
    public String Pais_Residencia;
    public String Pais_Nacimiento;
    public String Telefono;
    public String Tipo;
    public String Sexo;
    public boolean EsDependiente; 
    public String Tipo_Relacion;     
    public Date Ventana_Ilimitada;
    public String CopiaPassword = "";
    public String Idioma;
    public String Usuario;
    
    @Override
    public String toString()
    {
    	// A null Nombre_Completo formats as the text "null".
    	return String.format("%s", Nombre_Completo); 
    }   
    
    /**
     * Returns a new object and leaves this one unchanged. Nombre_Completo is "nombre apellido", so
     * "A" and "B" give "A B". Activo is true, and fields not copied, such as Cedula or
     * Fecha_de_Nacimiento, stay null. LoginInfo must already be set.
     */
    public PatientService getMainPatient()
    { 
     PatientService mainPatient = new PatientService();
     LoginInfo loginInfo = LoginInfoApp.getLoginInfo();
     mainPatient.Nombre_Completo = String.format("%s %s", loginInfo.nombre, loginInfo.apellido);
     mainPatient.Nombre  = loginInfo.nombre;
    mainPatient.Apellido  = loginInfo.apellido;
     mainPatient.Activo = true;
     mainPatient.Correo_Electronico = loginInfo.correo;
     mainPatient.Paciente_Id = loginInfo.idPaciente;
     mainPatient.Pais_Nacimiento = loginInfo.pais;
     mainPatient.Telefono = loginInfo.telefono;
     mainPatient.Sexo = loginInfo.sexo;
    
     return mainPatient;
    }
}
