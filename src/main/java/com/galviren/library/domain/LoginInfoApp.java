/*
 * Static holder for the current LoginInfo. getLoginInfo returns null until setLoginInfo runs, and
 * PatientService.getMainPatient dereferences the result without a check.
 */
package com.galviren.library.domain;

public class LoginInfoApp {
	
	private static LoginInfoApp instance = null;
	private static LoginInfo loginInfo;
	
	private LoginInfoApp()  {
    }
	
    static {
        try {
        	instance = new LoginInfoApp();
        } catch (Exception e) {
            throw new RuntimeException("Exception occured in creating singleton instance");
        }
    }
    public static LoginInfoApp getInstance() {
        return instance;
    }
    
    public static LoginInfo getLoginInfo() {
        return loginInfo;
    }
    public static  void setLoginInfo(LoginInfo loginInfoData) {
        loginInfo = loginInfoData;
    }		
}
