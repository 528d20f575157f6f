package com.galviren.library.domain;

/**
 * Reply of the translation service. Same shape as CycleLogic: Success starts as false and the
 * texts as "", so an empty instance is a safe "not translated".
 */
public class TranslateKey
{
    public Boolean Success = false;
    public String Message = "";
    public String Data = "";
}
