/*
 * Result holder with success and completion flags, a message and a status, initialized to false
 * and empty strings.
 */
package com.galviren.library.domain;

public class CycleLogic
{
    public Boolean Success = false;
    public String Message = "";
    
    public Boolean Completado = false;
    public String Status = "";
}
