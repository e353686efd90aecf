/*
 * A read-only holder for the token pair of a token answer; nothing in the class sets its fields.
 */
package com.telveza.vrhouse.capture.network.bean;

/**
 * Payload of getAccessToken and getRefreshToken: the token sent as Authorization and the long
 * token that gets a new pair when the first expires.
 */
public class AccessBean {

    private String token;
    private String longToken;

    public String getToken() {
        return token;
    }

    public String getLongToken() {
        return longToken;
    }
}
