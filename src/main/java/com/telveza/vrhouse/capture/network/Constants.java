/*
 * Key names for stored user values; RetrofitHelper reads USER_TOKEN through SPUtil for the
 * Authorization header and for request signing.
 */
package com.telveza.vrhouse.capture.network;

public class Constants {
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_TOKEN = "user_token";
    public static final String USER_LONG_TOKEN = "user_long_token";

}
