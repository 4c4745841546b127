package com.baidu.android.common.net;

import android.content.Context;

/**
 * Stand-in for the maker's network library, which can't be had: it chose a proxy for the device's
 * network; this one connects directly.
 */
public class ConnectManager {
    public ConnectManager(Context context) {
    }
}
