package com.galviren.library.domain;

import java.util.ArrayList;

/**
 * Static holder for the survey questions of the current login and for the appointment the survey
 * is about. Both return null until set.
 */
public class EncuestaApp {

	private static EncuestaApp instance = null;
	private static ArrayList<PreguntaEncuesta> encuestaArrayList;
	private static EncuestaData encuestaData;

	private EncuestaApp()  {
    }

    static {
        try {
        	instance = new EncuestaApp();
        } catch (Exception e) {
            throw new RuntimeException("Exception occured in creating singleton instance");
        }
    }
    public static EncuestaApp getInstance() {
        return instance;
    }

    public static ArrayList<PreguntaEncuesta> getEncuestaArrayList() {
        return encuestaArrayList;
    }
    public static void setEncuestaArrayList(ArrayList<PreguntaEncuesta> encuestaArrayListData) {
        encuestaArrayList = encuestaArrayListData;
    }

    public static EncuestaData getEncuestaData() {
        return encuestaData;
    }
    public static void setEncuestaData(EncuestaData encuestaDataValue) {
        encuestaData = encuestaDataValue;
    }
}
