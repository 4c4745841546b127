package com.baidu.android.common.net;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Stand-in for the maker's network library, which can't be had: an Apache HTTP client that
 * connects directly.
 */
@SuppressWarnings("deprecation")
public class ProxyHttpClient extends DefaultHttpClient {
    public ProxyHttpClient(Context context, ConnectManager connectManager) {
    }
}
