/*
 * Holds synthesis request parameters as string pairs; getParams hands out the live map, not a
 * copy, so a caller's puts and removes change the config itself.
 */
package com.baidu.speechsynthesizer.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Request parameters that the caller fills, such as "aue", "cod" and "pdt". All are sent to the
 * server.
 */
public class SynthesisConfig {
    private final Map<String, String> params = new HashMap<String, String>();

    public Map<String, String> getParams() {
        return params;
    }
}
