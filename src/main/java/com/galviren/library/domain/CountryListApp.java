/*
 * Static holder for the country list, with a lookup from a translated country name back to the
 * country's name.
 */
package com.galviren.library.domain;

import java.util.List;

public class CountryListApp {
	
	private static CountryListApp instance = null;
	private static List<Country> countryList;
	
	private CountryListApp()  {
    }
	
    static {
        try {
        	instance = new CountryListApp();
        } catch (Exception e) {
            throw new RuntimeException("Exception occured in creating singleton instance");
        }
    }
    public static CountryListApp getInstance() {
        return instance;
    }
    
    public static List<Country> getCountryList() {
        return countryList;
    }
    public static  void setCountryList(List<Country> countryListData) {
        countryList = countryListData;
    }
    
    /**
     * Scans the whole list, so the last matching entry wins. With no match the input comes back
     * unchanged. The list must be set first, since size() is called on it.
     */
    public static String getCountryName(String countryTranslate)
	  {
    String countryNameResult = countryTranslate;        
    
		for (int i = 0; i < getCountryList().size(); i++)
			{
			if (getCountryList().get(i).Translate.equals(countryTranslate))
				{
				countryNameResult = getCountryList().get(i).getPais();
				}
			}
		   return countryNameResult;
		  }

}
