/*
 * Callbacks a request reports to; returning true stops the remaining callbacks from being called.
 */
package com.ai.t.network;

public interface NetworkCallback<T> {
    public boolean onNetFinished(RestResponse<T> response);
    public boolean onNetError(RestError response);
}
