/*
 * Serializable summary of a scheduled appointment; every field starts as an empty string, so
 * reading one before it is set gives "" rather than null.
 */
package com.galviren.library.domain;

import java.io.Serializable;

public class ScheduledQuote implements Serializable
{
    public String fechaYHoraC = "";
    public String patientName = "";
    public String statusC = "";
    public String doctorName = "";
    public String Id = "";
    public String IdCita = "";
    public String Especialidad = "";
    public String patientID = "";
    public String doctorID = "";
}
