package com.galviren.library.service.classes;

/**
 * The appointment record sent nested (as nCitaA) in ValidarCitaProgramada. It has exactly the
 * fields of ProgramarCita, whose names are the record's field names on the wire; Gson serialises
 * the inherited fields too.
 */
public class Cita_Agendada__c extends ProgramarCita {
}
