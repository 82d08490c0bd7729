package com.soldevel.passport.xdsdk.helper.http;

import java.util.LinkedHashMap;
import java.util.Map;

/** Request parameters in the order they were put. */
public class RequestParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }
}
