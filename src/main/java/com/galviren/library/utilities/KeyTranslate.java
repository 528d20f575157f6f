/*
 * Looks up a string resource by its name in the app's package and, when parameters are given,
 * formats the resource text with them.
 */
package com.galviren.library.utilities;

import android.text.TextUtils;

import com.galviren.library.domain.AppGlobal;
import com.galviren.library.log.LogManager;

public class KeyTranslate {

    
    public static String getMessageWithParameters(String mensaje, String[] parameters) {
    	String packageName = AppGlobal.getAppContext().getPackageName();
    	int resId = 0;
    	if(!TextUtils.isEmpty(mensaje)) {
    		resId = AppGlobal.getAppContext().getResources().getIdentifier(mensaje, "string", packageName);
    		// parameters is read only after the name resolves, so a null array throws only for a
    		// known name. An unknown name returns mensaje unchanged, and a format failure is
    		// logged and returns an empty string.
    		if(resId > 0 && parameters.length > 0) {
    			try {
    				mensaje = String.format(AppGlobal.getAppContext().getString(resId), parameters);	
    			}
    			catch (Exception ex) {
    				LogManager.Logger.logError("ResultData.getMessageWithParameters",ex);
    				return "";
    			}
    			
    		}
    		else {
    			if(resId > 0) {
        			mensaje = AppGlobal.getAppContext().getString(resId);
        		}
    		}
    		return mensaje;
    	}
    	return "";
    }
    
}
