/*
 * Implements the manager's parser interface by passing each call straight to one shared Gson
 * instance, which reads JSON into the requested class or writes an object out as JSON.
 */
package com.ai.t.network;

import com.google.gson.Gson;

import java.io.Reader;

public class GsonParserAdapter implements NetworkManager.IParser {
    private final Gson _gson = new Gson();

    @Override
    public <T> T fromJson(Reader reader, Class<T> type) {
        return _gson.fromJson(reader, type);
    }

    @Override
    public <T> T fromJson(String json, Class<T> type) {
        return _gson.fromJson(json, type);
    }

    @Override
    public String toJson(Object jsonObject) {
        return _gson.toJson(jsonObject);
    }
}
