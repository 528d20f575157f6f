package com.galviren.library.domain;

/**
 * Reply of the insert-scheduled-appointment call: the id of the new appointment.
 */
public class CitaProgramadaResponse {
    public String id;
}
