/*
 * Pairs a request with the HTTP status code, the response object and a map of response headers.
 * Headers can be added one at a time or replaced all at once through setHeaders, which copies the
 * given map so later changes to the caller's map do not show up here.
 */
package com.ai.t.network;

import java.util.HashMap;
import java.util.Map;

public class RestResponse<T> {
    protected RestRequest _req;
    protected T _responseObj;
    protected int _statusCode;
    protected HashMap<String, String> _headers;

    public RestResponse(final RestRequest req, final int statusCode, final T responseObj) {
        this._responseObj = responseObj;
        this._req = req;
        this._statusCode = statusCode;
        this._headers = new HashMap<String, String>();
    }

    public void addHeader(String key, String value) {
        this._headers.put(key, value);
    }

    /**
     * A plain HashMap lookup on the exact key, so matching is case-sensitive and an absent name
     * returns null.
     */
    public String getHeaderValue(String key) {
        return this._headers.get(key);
    }

    public RestRequest getReq() {
        return this._req;
    }

    public T getResponseObj() {
        return this._responseObj;
    }

    public int getStatusCode() {
        return this._statusCode;
    }

    public void setHeaders(Map<String, String> headers) {
        this._headers = new HashMap<String, String>(headers);
    }

    public void setResponseObj(T response) {
        this._responseObj = response;
    }
}
