/*
 * Generic reply envelope that Gson fills from the JSON keys state, payload and msg; success means
 * state is exactly the text "200".
 */
package com.telveza.vrhouse.capture.network;

public class BaseResponse<T> {
    private String state;
    private T payload;
    String msg;

    public boolean isSuccess() {
        return "200".equals(state);
    }

    public String getCode() {
        return state;
    }

    public T getData() {
        return payload;
    }

    public String getMsg() {
        return msg;
    }
}
