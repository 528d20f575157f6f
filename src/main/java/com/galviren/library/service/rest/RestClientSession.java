package com.galviren.library.service.rest;

/**
 * Client for the OAuth token request, sent as a form POST (value pairs, no isJSONPush). It
 * behaves exactly like RestClientBase.
 */
public class RestClientSession extends RestClientBase {
}
