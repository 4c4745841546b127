/*
 * Process-wide holder of the speech access token. While the cached token is unexpired, getToken
 * returns it directly. Otherwise it posts a client_credentials form, with the API key and secret
 * key from the manifest meta-data, to ServerConfig.TOKEN_URL. It then caches the access_token and
 * expires_in from the JSON answer. Both methods are synchronized, so callers arriving together
 * wait for a single fetch instead of each signing in.
 */
package com.baidu.speechsynthesizer.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Holds the access token. It signs in with the API key and secret key of the app's manifest
 * meta-data, and keeps the token until it expires.
 */
public class TokenManager {
    private static TokenManager instance;

    private final Context context;
    private String token;
    private long expiresAt;

    private TokenManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to whichever Activity
        // or other context the first caller passed.
        this.context = context.getApplicationContext();
    }

    public static synchronized TokenManager getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is used; contexts passed later are ignored.
            instance = new TokenManager(context);
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null || System.currentTimeMillis() >= expiresAt) {
            // Cleared before the fetch, so a failed sign-in returns null instead of the expired
            // token.
            token = null;
            ProxyHttpClient httpClient = new ProxyHttpClient(context, new ConnectManager(context));
            try {
                Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("grant_type", "client_credentials"));
                params.add(new BasicNameValuePair("client_id", metaData.getString("com.baidu.speech.API_KEY")));
                params.add(new BasicNameValuePair("client_secret", metaData.getString("com.baidu.speech.SECRET_KEY")));
                HttpPost httpPost = new HttpPost(ServerConfig.TOKEN_URL);
                httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                JSONObject json = new JSONObject(EntityUtils.toString(httpClient.execute(httpPost).getEntity(), "utf-8"));
                token = json.getString("access_token");
                // expires_in is in seconds, so 2592000 gives an expiry 2592000000 ms from now.
                expiresAt = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
            } catch (Exception e) {
                // Any exception during the sign-in is only logged, and the method returns null.
                SpeechLogger.logE("get token failed: " + e);
            } finally {
                // Closed whether or not the sign-in worked.
                httpClient.close();
            }
        }
        return token;
    }
}
