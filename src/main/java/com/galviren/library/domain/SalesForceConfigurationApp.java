/*
 * Reads and stores the Salesforce server address through SettingApp.
 */
package com.galviren.library.domain;

import com.galviren.library.business.VCHISuite;
import com.galviren.library.store.setting.SettingApp;

public class SalesForceConfigurationApp {

	public static String getServerAddress()
	{
		SettingApp settingApp =  new SettingApp();
		String serverAddress = settingApp.getSFServerAddress();
		// When no address is stored yet, a session login is created and the setting is read again;
		// the result can still be null or empty if that login stored nothing.
		if(serverAddress == null || serverAddress.isEmpty())
		{
			VCHISuite.AutenticationSuite.createSessionLogin();
			serverAddress = settingApp.getSFServerAddress();
		}
		return serverAddress;
	}
	
	public static  void setServerAddress(String serverAddressData)
	{
        SettingApp settingApp =  new SettingApp();
        settingApp.storeSFServerAddress(serverAddressData);
	}
}
