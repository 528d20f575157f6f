/*
 * Static map from provider name to domain, filled from a JSON array. A repeated name overwrites
 * the earlier domain, and nothing here clears the map, so repeated calls accumulate entries.
 */
package com.galviren.library.domain;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProveedoresList {

	private static HashMap<String, String> hashProveedores = new HashMap<String, String>();
	
	
	public static void setProveedores(JSONArray proveedores)
	  {
	    
	    if (proveedores != null) 
	    { 
	      for (int i=0;i<proveedores.length();i++)
	      { 
	        try 
	        {
	          final JSONObject proveedor = proveedores.getJSONObject(i);
	          // An entry missing either key throws JSONException and is skipped; the loop carries
	          // on with the next one.
	          hashProveedores.put(proveedor.getString("nombre"), proveedor.getString("dominio"));	          	          
	        }
	        catch (JSONException e) {
	            e.printStackTrace();
	          }
	      } 
	    }
	  }
	
	public static HashMap<String, String> getProveedores() {
	       return hashProveedores;
	   }
}
