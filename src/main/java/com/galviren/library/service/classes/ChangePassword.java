package com.galviren.library.service.classes;

/**
 * Change-password request values, fixed at construction. The argument order is the one the
 * caller uses: old and new password, new user name and its flag, device token, then the user and
 * the usual request fields, and last the clear-text copy of the password.
 */
public class ChangePassword {

	private final String password;
	private final String newPassword;
	private final String newUsername;
	private final boolean flagUserName;
	private final String deviceToken;
	private final String user;
	private final String dominio;
	private final String userAgent;
	private final boolean cookies;
	private final String ip;
	private final String url;
	private final String local;
	private final String recordType;
	private final boolean movil;
	private final String copiaPassword;

	public ChangePassword(String password, String newPassword, String newUsername,
			boolean flagUserName, String deviceToken, String user, String dominio,
			String userAgent, boolean cookies, String ip, String url, String local,
			String recordType, boolean movil, String copiaPassword) {
		this.password = password;
		this.newPassword = newPassword;
		this.newUsername = newUsername;
		this.flagUserName = flagUserName;
		this.deviceToken = deviceToken;
		this.user = user;
		this.dominio = dominio;
		this.userAgent = userAgent;
		this.cookies = cookies;
		this.ip = ip;
		this.url = url;
		this.local = local;
		this.recordType = recordType;
		this.movil = movil;
		this.copiaPassword = copiaPassword;
	}

	public String getPassword() {
		return password;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public String getNewUsername() {
		return newUsername;
	}

	public boolean getFlagUserName() {
		return flagUserName;
	}

	public String getDeviceToken() {
		return deviceToken;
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

	/**
	 * The caller calls isEmpty on this value, so it must be constructed with a non-null text.
	 */
	public String getCopiaPassword() {
		return copiaPassword;
	}
}
