package com.galviren.library.domain;

/**
 * One country record of the country query. Id and Pais__c are filled by Gson (the field names are
 * the record keys). Translate is the display name, filled by ListData.CountryData.
 */
public class Country {
    public String Id;
    public String Pais__c;
    public String Translate;

    public String getPais() {
        return Pais__c;
    }
}
