package com.galviren.library.domain;

/**
 * OAuth token reply. Fields stay null until every one of them has been read from a successful
 * reply.
 */
public class LoginResponse {
    public String id;
    public String accessToken;
    public String instanceUrl;
    public String signature;
    public String tokenType;
}
