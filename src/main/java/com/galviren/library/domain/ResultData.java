/*
 * Generic result wrapper with an optional payload. The status starts as "failed" and the message
 * as the localized error string. getMessage and getMessageWithParameters turn a message key into
 * text: first from a string resource with that name, then through a translation call, and finally
 * the raw key.
 */
package com.galviren.library.domain;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.beldero.beldero1.R;
import com.galviren.library.log.LogManager;
import com.galviren.library.service.source.BusinessServices;

public class ResultData<T>
{
    public String status = "failed";
    public String message;
    private T t;
    
    /**
     * Reads the application context from AppGlobal, so AppGlobal.setAppContext must run before any
     * ResultData is built.
     */
    public ResultData()
    {
        this.status = "failed";
        this.message = AppGlobal.getAppContext().getString(R.string.msgError);
    }
    
    public void setData(T data) {
        t = data;
    }

    public T getData() {
        return t;
    }
    
    public Boolean isOk()
    {
        // Exact, case-sensitive comparison, so only "success" counts; "Success" does not, and a
        // null status throws.
        return status.compareTo("success") == 0 ? true : false;
    }
    
    public String getMessage() 
    {
    	int message_key;
    	String packageName = AppGlobal.getAppContext().getPackageName();
    	if(!TextUtils.isEmpty(message))
    	{
        	// getIdentifier returns 0 when no string resource has this name, which sends the key
        	// to the translation step.
        	message_key = AppGlobal.getAppContext().getResources().getIdentifier(this.message, "string", packageName);
        	
        	if(message_key > 0)
        	{
        		return AppGlobal.getAppContext().getString(message_key);
        	}
        	else
        	{
        		try 
				{
        			TranslateKeyAsyncTask translateKeyAsyncTask = new TranslateKeyAsyncTask();
        			// get() blocks the calling thread until the background translation finishes.
        			// Any exception, including a null Data, falls back to the raw message.
        			TranslateKey translateKey = translateKeyAsyncTask.execute(message).get();
	        		if(translateKey.Success && !translateKey.Data.isEmpty())
	            	{
	            		return translateKey.Data;
	            	}
				} 
				catch (Exception ex) 
				{
				}
        		return this.message;
        	}
    	}
    	return "";
    }
    
    public String getMessageWithParameters(String mensaje, String[] parameters)
    {
    	int message_key;
    	String packageName = AppGlobal.getAppContext().getPackageName();
    	if(!TextUtils.isEmpty(mensaje))
    	{
    		message_key = AppGlobal.getAppContext().getResources().getIdentifier(mensaje, "string", packageName);
    		// parameters must not be null. If formatting fails, the error is logged and control
    		// leaves the chain, so the method returns "" rather than the key.
    		if(message_key > 0 && parameters.length > 0)
        	{
    			try
    			{
    				return String.format(AppGlobal.getAppContext().getString(message_key), parameters);
    			}
    			catch(Exception ex)
    			{
    				LogManager.Logger.logError("ResultData.getMessageWithParameters", ex);
    			}
        	}
    		else if(message_key > 0)
        	{
        		return AppGlobal.getAppContext().getString(message_key);
        	}
        	else
        	{
        		try 
				{
        			TranslateKeyAsyncTask translateKeyAsyncTask = new TranslateKeyAsyncTask();
        			TranslateKey translateKey = translateKeyAsyncTask.execute(mensaje).get();
	        		if(translateKey.Success && !translateKey.Data.isEmpty())
	            	{
	        			if(parameters.length > 0)
	        			{
	        				return String.format(translateKey.Data, parameters);
	        			}
	        			return translateKey.Data;
	            	}
				} 
				catch (Exception ex) 
				{
				}
        		return mensaje;
        	}
    	}
    	return "";
    }
    
    
    /**
     * Inner class; it asks the business service to translate one key and returns a TranslateKey
     * with Success false if the call throws.
     */
    public class TranslateKeyAsyncTask extends AsyncTask<String, Void, TranslateKey>
	{
		
		Exception exception;
		TranslateKey translateKey = new TranslateKey();
		
		@Override
		protected void onPreExecute() 
		{
			
		}
		
		@Override
		protected TranslateKey doInBackground(String... params) 
		{
			try 
			{
				// The target language is always "es".
				translateKey = BusinessServices.Translate.translateKey(params[0], "es");
			} 
			catch (Exception ex) 
			{
				exception = ex;
				LogManager.Logger.logError("TranslateKeyAsyncTask", ex);
				translateKey.Success = false;
			}
			
			return translateKey;
		}

	}
}
