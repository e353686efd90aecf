/*
 * An unchecked exception that carries the answer's state code beside its message; ExceptionManager
 * reads that code to spot token errors.
 */
package com.telveza.vrhouse.capture.network;

/**
 * A web API answer whose state is not "200": code is that state, the message the answer's msg.
 */
public class ApiException extends RuntimeException {
    private final String code;

    public ApiException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
