/*
 * Holds reset-password values in final fields set once by the constructor and exposed through
 * getters. Unlike LoginStructure, cookies and movil are primitive booleans here, so they can never
 * be null.
 */
package com.galviren.library.service.classes;

public class ResetPassword {
	
	private final String user;
	private final String dominio;
	private final String userAgent;
	private final boolean cookies;
	private final String ip;
	private final String url;
	private final String local;
	private final String recordType;
	private final boolean movil;
	private final String email;
	private final boolean EmailLocal;
	private final boolean segunda_llamada;


	
	
    /**
     * Argument order differs from field order: emailLocal comes before email, and segundaLlamada
     * is last. Several parameters share a type, so a misordered call still compiles.
     */
    public ResetPassword(String user, String dominio, String userAgent,
			boolean cookies, String ip, String url, String local,
			String recordType, boolean movil, boolean emailLocal, String email,
			boolean segundaLlamada) {
		
		this.user = user;
		this.dominio = dominio;
		this.userAgent = userAgent;
		this.cookies = cookies;
		this.ip = ip;
		this.url = url;
		this.local = local;
		this.recordType = recordType;
		this.movil = movil;
		this.email = email;
		// EmailLocal and segunda_llamada are named differently from their parameters, so they are
		// assigned without a this. prefix.
		EmailLocal = emailLocal;
		segunda_llamada = segundaLlamada;
	}

	public String getUser() {
		return user;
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

	public String getLocal() {
		return local;
	}

	public String getRecordType() {
		return recordType;
	}

	public boolean isMovil() {
		return movil;
	}

	public boolean isEmailLocal() {
		return EmailLocal;
	}

	public String getEmail() {
		return email;
	}

	public boolean isSegunda_llamada() {
		return segunda_llamada;
	}
	
}
