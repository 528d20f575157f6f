package com.galviren.library.service.classes;

/**
 * Accept-or-reject-terms request values, fixed at construction.
 */
public class ProcessTerms {

	private final String idPaciente;
	private final String idTerminos;
	private final boolean aceptados;
	private final String nombre;
	private final String cedula;

	public ProcessTerms(String idPaciente, String idTerminos, boolean aceptados, String nombre,
			String cedula) {
		this.idPaciente = idPaciente;
		this.idTerminos = idTerminos;
		this.aceptados = aceptados;
		this.nombre = nombre;
		this.cedula = cedula;
	}

	public String getIdPaciente() {
		return idPaciente;
	}

	public String getIdTerminos() {
		return idTerminos;
	}

	public boolean isAceptados() {
		return aceptados;
	}

	public String getNombre() {
		return nombre;
	}

	public String getCedula() {
		return cedula;
	}
}
