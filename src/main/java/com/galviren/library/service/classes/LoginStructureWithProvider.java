/*
 * Holds the same login values as LoginStructure plus the proveedor_especificado flag. All are
 * final fields set once by the constructor and returned unchanged by the getters. There are no
 * setters, so changing any value needs a new instance.
 */
package com.galviren.library.service.classes;

public class LoginStructureWithProvider {
	
	private final String user;	
	private final String password;
	private final String dominio;
	private final String userAgent;
	private final Boolean cookies;
	private final String ip;
	private final String url;
	private final String local;
	private final String recordType;
	private final Boolean movil;
	private final String deviceToken;
	/**
	 * Boxed like cookies and movil, so null is accepted and returned as given.
	 */
	private final Boolean proveedor_especificado;

	
	
	
	/**
	 * Twelve parameters in field order with proveedor_especificado last, after deviceToken. Most
	 * are Strings, so a misordered call still compiles.
	 */
	public LoginStructureWithProvider(String user, String password,
			String dominio, String userAgent, Boolean cookies, String ip,
			String url, String local, String recordType, Boolean movil,
			String deviceToken, Boolean proveedor_especificado) {
		
		this.user = user;
		this.password = password;
		this.dominio = dominio;
		this.userAgent = userAgent;
		this.cookies = cookies;
		this.ip = ip;
		this.url = url;
		this.local = local;
		this.recordType = recordType;
		this.movil = movil;
		this.deviceToken = deviceToken;
		this.proveedor_especificado = proveedor_especificado;
	}

	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getDominio() {
		return dominio;
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
	public Boolean getCookies() {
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
	
	public Boolean getMovil() {
		return movil;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public Boolean getProveedor_especificado() {
		return proveedor_especificado;
	}

}
