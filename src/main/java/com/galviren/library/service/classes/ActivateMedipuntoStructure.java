/*
 * Holds the six request values in final fields: the constructor sets them once and each getter
 * returns its value unchanged, so the class has no setters.
 */
package com.galviren.library.service.classes;

/**
 * Activate/deactivate-medipunto request values, fixed at construction.
 */
public class ActivateMedipuntoStructure {

	private final String dominio;
	private final String idDispositivo;
	/**
	 * One structure serves both requests, and this flag tells activating from deactivating.
	 */
	private final boolean activar;
	private final String modeloDispositivo;
	private final String sistemaOperativo;
	private final String version;

	/**
	 * No argument is checked, so a null given here comes back from the matching getter.
	 */
	public ActivateMedipuntoStructure(String dominio, String idDispositivo, boolean activar,
			String modeloDispositivo, String sistemaOperativo, String version) {
		this.dominio = dominio;
		this.idDispositivo = idDispositivo;
		this.activar = activar;
		this.modeloDispositivo = modeloDispositivo;
		this.sistemaOperativo = sistemaOperativo;
		this.version = version;
	}

	public String getDominio() {
		return dominio;
	}

	public String getIdDispositivo() {
		return idDispositivo;
	}

	public boolean isActivar() {
		return activar;
	}

	public String getModeloDispositivo() {
		return modeloDispositivo;
	}

	public String getSistemaOperativo() {
		return sistemaOperativo;
	}

	public String getVersion() {
		return version;
	}
}
