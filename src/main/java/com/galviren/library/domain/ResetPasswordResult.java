package com.galviren.library.domain;

public class ResetPasswordResult
{
    private String Mensaje;
    public String Parametros;

    public String[] getParametros()
    {
        // Splits on ";"; a null Parametros gives a one-element array whose only element is null.
        return Parametros != null ? Parametros.split(";") : new String[1];
    }
    
    public String getMensaje()
    {
        return Mensaje;
    }
}
