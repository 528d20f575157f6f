package com.galviren.library.domain;

import java.util.ArrayList;
import java.util.Arrays;

public class PreguntaEncuesta
{
    public String IDPregunta;  
    public int Orden;
    public String Pregunta;
    public String Respuestas;
    public Boolean isActual = false;
    public Boolean PreguntaConEscala;
    
    public ArrayList<String> getRespuestasArrayList()
	  {
    	// Splits Respuestas on " ** " (space, two asterisks, space), so "Si ** No" gives ["Si",
    	// "No"]. A null Respuestas throws.
    	return new ArrayList<String>(Arrays.asList(Respuestas.split(" \\*\\* ")));
	  } 
    
    public int getOrden()
    {
    	return  Orden;
    }

}
