/*
 * Holds one set of login values in final fields. The constructor takes all eleven, and each getter
 * returns its field unchanged. The cookies and movil fields are boxed Booleans, so they hold null
 * if the caller passes null.
 */
package com.galviren.library.service.classes;

public class LoginStructure {
	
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
	 * Parameters follow the field order exactly, with deviceToken last. Since most are Strings, a
	 * misordered call still compiles, and nothing is checked or defaulted.
	 */
	public LoginStructure(String user, String password, String dominio,
			String userAgent, Boolean cookies, String ip, String url,
			String local, String recordType, Boolean movil, String deviceToken) {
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
	
	

}
