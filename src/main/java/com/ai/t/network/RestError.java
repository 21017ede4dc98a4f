/*
 * Failure response carrying a status code, or -1, and the error body, status message or exception.
 */
package com.ai.t.network;

public class RestError extends RestResponse {
    public RestError(RestRequest req, int statusCode, Object error) {
        super(req, statusCode, error);
    }
}
