/*
 * The fields are public, static and non-final, so a change affects every later use in the process;
 * TokenManager reads TOKEN_URL afresh on each sign-in.
 */
package com.baidu.speechsynthesizer.utility;

/**
 * Addresses of the speech server and its sign-in. The defaults point at the stand-in server on
 * this machine; a caller sets them to another server.
 */
public class ServerConfig {
    public static String SERVER_URL = "http://127.0.0.1:18790/text2audio";
    public static String TOKEN_URL = "http://127.0.0.1:18790/oauth/2.0/token";
}
