/*
 * Holds the query parameters for an OpenID Connect userinfo request. The constructor seeds
 * schema=openid, setAccessToken adds the URL-encoded token, and getContainerMap returns the live
 * map.
 */
package com.paypal.api.openidconnect;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UserinfoParameters {
    
    private static final String ACCESSTOKEN = "access_token";
    private static final String SCHEMA = "schema";
    private Map<String, String> containerMap;

public UserinfoParameters() {
    this.containerMap = new HashMap<String, String>();   
    this.containerMap.put(SCHEMA, "openid");
}

public Map<String, String> getContainerMap() { return this.containerMap; }

public void setAccessToken(String accesstoken) {
    try {
        // Form encoding turns spaces into "+" and "/" into "%2F"; UTF-8 is always supported, so
        // the catch never runs.
        this.containerMap.put(ACCESSTOKEN, URLEncoder.encode(accesstoken, "UTF-8"));
    } catch (UnsupportedEncodingException ignored) {
        /* Never */
    }
}


}
