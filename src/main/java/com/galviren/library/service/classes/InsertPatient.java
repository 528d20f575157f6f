package com.galviren.library.service.classes;

import com.galviren.library.domain.PatientService;

/**
 * Register-patient (or dependent) request values, fixed at construction. With the 10-argument
 * constructor local, recordType and idPlan stay null, so the JSON body leaves those keys out.
 */
public class InsertPatient {

	private final PatientService patient;
	private final boolean dependiente;
	private final String idRepresentante;
	private final String relacion;
	private final String dominio;
	private final String userAgent;
	private final boolean cookies;
	private final String ip;
	private final String url;
	private final boolean movil;
	private final String local;
	private final String recordType;
	private final String idPlan;

	public InsertPatient(PatientService patient, boolean dependiente, String idRepresentante,
			String relacion, String dominio, String userAgent, boolean cookies, String ip,
			String url, boolean movil) {
		this(patient, dependiente, idRepresentante, relacion, dominio, userAgent, cookies, ip,
				url, movil, null, null, null);
	}

	public InsertPatient(PatientService patient, boolean dependiente, String idRepresentante,
			String relacion, String dominio, String userAgent, boolean cookies, String ip,
			String url, boolean movil, String local, String recordType, String idPlan) {
		this.patient = patient;
		this.dependiente = dependiente;
		this.idRepresentante = idRepresentante;
		this.relacion = relacion;
		this.dominio = dominio;
		this.userAgent = userAgent;
		this.cookies = cookies;
		this.ip = ip;
		this.url = url;
		this.movil = movil;
		this.local = local;
		this.recordType = recordType;
		this.idPlan = idPlan;
	}

	public PatientService getPatient() {
		return patient;
	}

	public boolean getDependiente() {
		return dependiente;
	}

	public String getIdRepresentante() {
		return idRepresentante;
	}

	public String getRelacion() {
		return relacion;
	}

	public String getDominio() {
		return dominio;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public boolean isCookies() {
		return cookies;
	}

	public String getIp() {
		return ip;
	}

	public String getUrl() {
		return url;
	}

	public boolean isMovil() {
		return movil;
	}

	public String getLocal() {
		return local;
	}

	public String getRecordType() {
		return recordType;
	}

	public String getIdPlan() {
		return idPlan;
	}
}
