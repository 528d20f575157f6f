package com.galviren.library.domain;

/**
 * Body of the join-video-queue request, serialised with Gson: the field names are the JSON keys.
 * Null fields are left out of the JSON.
 */
public class InsertQueueRequest {
    public String idpaciente;
    public String idservicio;
    public Boolean flag_ptosalud;
    public String pais;
    public String idcontacto;
    public String factura;
    public String presion;
    public double temperatura;
    public double frecuencia_cardiaca;
    public double peso;
    public double glicemia;
    public String tokbox_id;
    public String token_paciente;
    public String token_doctor;
    public String token_control_calidad;
    public String especialista;
    public String idcita_agendada;
    public boolean isMobile;
    public String dispositivo;
    public String browser;
    public String user_agent;
    public String ip;
    public int minutos_paciente;
    public String appId;
    public String device_token;
    public String orden_servicio;
    public String local;
    public String recordType;
}
