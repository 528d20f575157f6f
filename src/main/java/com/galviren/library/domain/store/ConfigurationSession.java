/*
 * A BaseModel subclass pairing a key name with a string value; getKeyName turns a null or empty
 * key into an empty string, while getDataValue returns the stored value as is, possibly null.
 */
package com.galviren.library.domain.store;

import android.text.TextUtils;

import com.galviren.library.store.BaseModel;

public class ConfigurationSession extends BaseModel {

    private String dataValue;
    private String keyName;

    public String getDataValue() {
        return dataValue;
    }

    public void setDataValue(String data) {
        this.dataValue = data;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyName() {
        return !TextUtils.isEmpty(keyName)  ? keyName : "";
    }

}
