/*
 * Reads medipunto entries from a JSON array and stores each name with its latitude and longitude
 * through HelperConfigurationSession.
 */
package com.galviren.library.domain;

import com.galviren.library.store.HelperConfigurationSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedipuntoList {
	/**
	 * Created when the class loads, using the context from AppGlobal, so setAppContext must have
	 * run before MedipuntoList is first touched.
	 */
	private static final HelperConfigurationSession configSessionDB = new HelperConfigurationSession(AppGlobal.getAppContext());

	  public static void setMedipuntos(JSONArray medipuntos)
	  {
	    
	    // A null array is ignored. Each entry is handled on its own, so a failure prints its stack
	    // trace and skips only that entry.
	    if (medipuntos != null) 
	    { 
	      for (int i=0;i<medipuntos.length();i++)
	      { 
	        try 
	        {
	          final JSONObject medipunto = medipuntos.getJSONObject(i);
	          // Coordenadas is "lat,lon". A value without a comma or with a non-numeric part skips
	          // only that entry, through the index or number format exception.
	          final String[] coordenadas_split = medipunto.getString("Coordenadas").split(",");
	          double latitud = Double.parseDouble(coordenadas_split[0]);
			double longitud = Double.parseDouble(coordenadas_split[1]);
	          final String nombre = medipunto.getString("Nombre");
	          // Reached only after both coordinates and the name parse, so a bad entry writes
	          // nothing.
	          configSessionDB.insertMedipunto(nombre, latitud, longitud);
	        }
	        catch (JSONException e) {
	            e.printStackTrace();
	          }
	        catch (ArrayIndexOutOfBoundsException out) {
            out.printStackTrace();
          }
	        catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
	      } 
	    }
	  }
	}
