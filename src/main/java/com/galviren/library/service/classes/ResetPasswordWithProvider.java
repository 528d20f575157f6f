/*
 * Holds the fixed set of values for a password-reset request made with a provider. The constructor
 * copies its thirteen arguments into final fields, and each getter returns one of them unchanged,
 * so an instance never changes after it is built.
 */
package com.galviren.library.service.classes;

public class ResetPasswordWithProvider {
    private final String user;
    private final String dominio;
    private final String userAgent;
    private final boolean cookies;
    private final String ip;
    private final String url;
    private final String local;
    private final String recordType;
    private final boolean movil;
    /**
     * Boxed Boolean, but the constructor takes a primitive boolean and autoboxes it, so objects
     * built here never hold null.
     */
    private final Boolean proveedor_especificado;
    private final String email;
    private final boolean EmailLocal;
    private final boolean segunda_llamada;


    /**
     * Argument order matters because many adjacent parameters share a type: emailLocal comes
     * before email, which is the reverse of the field order, and a swap of two String or two
     * boolean arguments still compiles.
     */
    public ResetPasswordWithProvider(final String user, final String dominio, final String userAgent, final boolean cookies, final String ip, final String url, final String local, final String recordType, final boolean movil, final boolean proveedor_especificado, final boolean emailLocal, final String email, final boolean segundaLlamada) {
        this.user = user;
        this.dominio = dominio;
        this.userAgent = userAgent;
        this.cookies = cookies;
        this.ip = ip;
        this.url = url;
        this.local = local;
        this.recordType = recordType;
        this.movil = movil;
        this.proveedor_especificado = proveedor_especificado;
        this.email = email;
        this.EmailLocal = emailLocal;
        this.segunda_llamada = segundaLlamada;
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
     * Returns a Boolean object; unboxing it is safe for instances from this constructor because
     * the value was never null.
     */
    public Boolean getProveedor_especificado() {
        return proveedor_especificado;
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
