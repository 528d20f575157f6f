package com.galviren.library.service.rest;

/**
 * Client for the backend's JSON endpoints and SOQL queries. Every caller sets the Bearer header
 * and isJSONPush itself, so it behaves exactly like RestClientBase.
 */
public class RestClientSalesForce extends RestClientBase {
}
