/*
 * Holds everything needed to describe one HTTP call: the method, base and resource URL, headers,
 * params, a body given as a string, stream, bytes or object, timing and retry settings, redirect
 * flags and the expected response class. Instances are built either with the public constructor
 * plus setters or with the nested Builder. Every Builder method writes straight into a single
 * request object, which build() then hands back. Callbacks are kept on a stack, so the most
 * recently added one is peeked or popped first. Cancellation is a thread-safe flag that the code
 * running the request can poll.
 */
package com.ai.t.network;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestRequest<T> {
    private String _resUrl;
    private String _baseUrl;
    private String _bodyStr;
    private boolean _urlEncoded;
    /**
     * Created in every constructor and never reassigned, so callers can rely on these maps being
     * non-null; a repeated key replaces its earlier value.
     */
    private final Map<String, String> _params, _headers;
    private int _command;
    private Class<T> _responseClass;

    private RequestProgressListener _progressListener;

    /**
     * Both start at 0; setRetryTimeout clamps negative values to 0, while the retry count is
     * stored exactly as given.
     */
    private int _retriesCount, _retryTimeout;
    private int _requestTimeoutMilis;

    private String _httpMethod;
    private boolean _isAuthRequired;
    /**
     * The raw element type lets callbacks of any response type be stored; LIFO order means the
     * last added callback is the first one peeked or popped.
     */
    private final Stack<NetworkCallback> _callbacks;
    private InputStream _bodyStream;
    private Object _extra;
    private Object _jsonObjectBody;

    /**
     * An AtomicBoolean, so a cancel() call on one thread is seen by another thread polling
     * getIsCanceled(); nothing in this class ever clears it once set.
     */
    private AtomicBoolean _isCanceled = new AtomicBoolean(false);

    /**
     * By default redirects are followed, unsecured redirects are refused and debug mode is off,
     * unless a setter changes them.
     */
    private boolean _followRedirect = true;
    private boolean _allowUnsecuredRedirect = false;
    private boolean _debuggable = false;

    public static <T> Builder<T> createRequestBuilder(Class<T> responseClass) {
        return new Builder<T>(responseClass);
    }

    /**
     * A fluent wrapper around one RestRequest that is created up front; every setter mutates that
     * same instance and returns the builder.
     */
    public static class Builder<T> {
        private final RestRequest<T> _req;

        public Builder(Class<T> responseClass) {
            _req = new RestRequest<T>();
            _req.setResponseClass(responseClass);
        }

        public Builder() {
            _req = new RestRequest<T>();
        }

        /**
         * Returns the live object rather than a copy, so builder calls made after build() still
         * change the request already handed out.
         */
        public RestRequest<T> build() {
            return _req;
        }

        public Builder<T> addCallback(NetworkCallback<T> callback) {
            _req.addCallback(callback);
            return this;
        }

        public Builder<T> addHeader(String key, String value) {
            _req.addHeader(key, value);
            return this;
        }

        public Builder<T> addParam(String key, String value) {
            _req.addParam(key, value);
            return this;
        }

        public Builder<T> setAllowUnsecuredRedirect(boolean allowUnsecuredRedirect) {
            _req.setAllowUnsecuredRedirect(allowUnsecuredRedirect);
            return this;
        }

        public Builder<T> setAuthRequired(boolean authRequired) {
            _req.setAuthRequired(authRequired);
            return this;
        }

        public Builder<T> setBaseUrl(String baseUrl) {
            _req.setBaseUrl(baseUrl);
            return this;
        }

        public Builder<T> setBodyStr(String bodyStr) {
            _req.setBody(bodyStr);
            return this;
        }

        public Builder<T> setBodyStream(InputStream bodyStream) {
            _req.setBodyStream(bodyStream);
            return this;
        }

        /**
         * Replaces rather than appends: the stack is cleared, then the given stack's elements are
         * copied in bottom-to-top order, so the same callback ends up on top.
         */
        public Builder<T> setCallbacks(Stack<NetworkCallback<T>> callbacks) {
            _req.getCallbacks().clear();
            _req.getCallbacks().addAll(callbacks);
            return this;
        }

        public Builder<T> setCommand(int command) {
            _req.setCommand(command);
            return this;
        }

        public Builder<T> setDebuggable(boolean debuggable) {
            _req.setDebuggable(debuggable);
            return this;
        }

        public Builder<T> setExtra(Object extra) {
            _req.setExtra(extra);
            return this;
        }

        public Builder<T> setFollowRedirect(boolean shouldFollowRedirect) {
            _req.setFollowRedirect(shouldFollowRedirect);
            return this;
        }

        /**
         * Works on the map returned by getHeaders(), which is the request's own map, so clearing
         * it also drops any headers added earlier.
         */
        public Builder<T> setHeaders(HashMap<String, String> headers) {
            _req.getHeaders().clear();
            _req.getHeaders().putAll(headers);
            return this;
        }

        /**
         * Writes the private field directly because RestRequest has no setter for the HTTP method;
         * the JSON object body below is set the same way.
         */
        public Builder<T> setHttpMethod(String httpMethod) {
            _req._httpMethod = httpMethod;
            return this;
        }

        public Builder<T> setJsonObjectBody(Object object) {
            _req._jsonObjectBody = object;
            return this;
        }

        public Builder<T> setParams(HashMap<String, String> params) {
            _req.setParams(params);
            return this;
        }

        public Builder<T> setProgressListener(RequestProgressListener progressListener) {
            _req.setProgressListener(progressListener);
            return this;
        }

        /**
         * Wraps the bytes in a ByteArrayInputStream and replaces any earlier body stream; the
         * string body field is left untouched.
         */
        public Builder<T> setRawBody(byte[] rawBody) {
            _req.setBodyStream(new ByteArrayInputStream(rawBody));
            return this;
        }

        public Builder<T> setRequestTimeoutMilis(int timeout) {
            _req.setRequestTimeoutMilis(timeout);
            return this;
        }

        public Builder<T> setResponseClass(Class<T> responseClass) {
            _req.setResponseClass(responseClass);
            return this;
        }

        public Builder<T> setResUrl(String resUrl) {
            _req.setResUrl(resUrl);
            return this;
        }

        public Builder<T> setRetries(int retriesCount) {
            _req.setRetriesCount(retriesCount);
            return this;
        }

        /**
         * Negative values become 0 here, and setRetryTimeout clamps again, so for example -500
         * ends up stored as 0.
         */
        public Builder<T> setRetryTimeout(int retryTimeout) {
            if (retryTimeout < 0) retryTimeout = 0;

            _req.setRetryTimeout(retryTimeout);
            return this;
        }

        public Builder<T> setUrlEncoded(boolean urlEncoded) {
            _req.setUrlEncoded(urlEncoded);
            return this;
        }
    }

    public RestRequest(String httpMethod, String resUrl, Class<T> responseClass, int command) {
        _resUrl = resUrl;
        _responseClass = responseClass;
        _httpMethod = httpMethod;
        _command = command;

        _callbacks = new Stack<NetworkCallback>();
        _headers = new HashMap<String, String>();
        _params = new HashMap<String, String>();
    }

    /**
     * Package-private, so outside code must go through the Builder or the public constructor; URL,
     * method and response class stay null until they are set.
     */
    RestRequest() {
        _callbacks = new Stack<NetworkCallback>();
        _headers = new HashMap<String, String>();
        _params = new HashMap<String, String>();
    }

    /**
     * Null callbacks are skipped without error; returns this for chaining.
     */
    public RestRequest addCallback(NetworkCallback<T> callback) {
        if (callback != null) {
            _callbacks.add(callback);
        }
        return this;
    }

    /**
     * Copies in the given stack's iteration order (bottom to top), so its top element also ends up
     * on top here; a null stack is ignored.
     */
    public RestRequest addCallbacks(Stack<? extends NetworkCallback<T>> cbs) {
        if (cbs != null) {
            this._callbacks.addAll(cbs);
        }
        return this;
    }

    public RestRequest addHeader(String key, String value) {
        _headers.put(key, value);
        return this;
    }

    public void addParam(String key, String value) {
        _params.put(key, value);
    }

    /**
     * Merges into the existing params and overwrites keys that are already present; unlike
     * setParams, it does not clear first.
     */
    public void addParams(final Map<String, String> newParams) {
        _params.putAll(newParams);
    }

    public boolean allowUnsecuredRedirect() {
        return _allowUnsecuredRedirect;
    }

    public void cancel() {
        _isCanceled.set(true);
    }

    public String getBaseUrl() {
        return _baseUrl;
    }

    public InputStream getBodyStream() {
        return _bodyStream;
    }

    /**
     * Returns the internal stack itself, so changes the caller makes affect this request.
     */
    public Stack<NetworkCallback> getCallbacks() {
        return _callbacks;
    }

    public int getCommand() {
        return _command;
    }

    public Object getExtra() {
        return _extra;
    }

    public String getHeader(String name) {
        return _headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return _headers;
    }

    public String getHttpMethod() {
        return _httpMethod;
    }

    public boolean getIsCanceled() {
        // The null check is defensive, since the field is initialised when the object is
        // constructed.
        return _isCanceled != null && _isCanceled.get();
    }

    public Object getJsonObjectBody() {
        return _jsonObjectBody;
    }

    public Map<String, String> getParams() {
        return _params;
    }

    public RequestProgressListener getProgressListener() {
        return _progressListener;
    }

    public int getRequestTimeoutMilis() {
        return _requestTimeoutMilis;
    }

    public String getResUrl() {
        return _resUrl;
    }

    public Class<T> getResponseClass() {
        return _responseClass;
    }

    public int getRetriesCount() {
        return this._retriesCount;
    }

    public int getRetryTimeout() {
        return this._retryTimeout;
    }

    public String getStringBody() {
        return _bodyStr;
    }

    public boolean isAuthRequired() {
        return _isAuthRequired;
    }

    public boolean isDebuggable() {
        return _debuggable;
    }

    public boolean isUrlEncoded() {
        return _urlEncoded;
    }

    /**
     * Returns the top callback without removing it, or null where Stack.peek would throw
     * EmptyStackException.
     */
    public NetworkCallback peekCallback() {
        if (!_callbacks.empty())
            return _callbacks.peek();

        return null;
    }

    /**
     * Removes and returns the most recently added callback, or null on an empty stack, so repeated
     * calls walk the callbacks from newest to oldest.
     */
    public NetworkCallback popCallback() {
        if (!_callbacks.empty())
            return _callbacks.pop();

        return null;

    }

    public void setAllowUnsecuredRedirect(boolean allowUnsecuredRedirect) {
        this._allowUnsecuredRedirect = allowUnsecuredRedirect;
    }

    public void setAuthRequired(boolean authRequired) {
        _isAuthRequired = authRequired;
    }

    public void setBaseUrl(String baseUrl) {
        _baseUrl = baseUrl;
    }

    public void setBody(String body) {
        _bodyStr = body;
    }

    /**
     * A byte-array body is exposed through getBodyStream, not getStringBody; the string and stream
     * bodies are independent fields and both may be set.
     */
    public void setBody(byte[] body) {
        this._bodyStream = new ByteArrayInputStream(body);
    }

    public void setBodyStream(InputStream bodyStream) {
        _bodyStream = bodyStream;
    }

    public void setCommand(int command) {
        _command = command;
    }

    public void setDebuggable(boolean debuggable) {
        this._debuggable = debuggable;
    }

    public RestRequest setExtra(Object extra) {
        _extra = extra;
        return this;
    }

    public void setFollowRedirect(boolean followRedirect) {
        this._followRedirect = followRedirect;
    }

    /**
     * Replaces the whole map; a null argument leaves the params empty instead of failing.
     */
    public void setParams(final Map<String, String> newParams) {
        _params.clear();
        if (newParams != null) {
            _params.putAll(newParams);
        }
    }

    public void setProgressListener(RequestProgressListener progressListener) {
        _progressListener = progressListener;
    }

    public void setRequestTimeoutMilis(int timeoutMilis) {
        _requestTimeoutMilis = timeoutMilis;
    }

    public void setResUrl(final String resUrl) {
        this._resUrl = resUrl;
    }

    public void setResponseClass(final Class<T> responseClass) {
        this._responseClass = responseClass;
    }

    public void setRetriesCount(int count) {
        this._retriesCount = count;
    }

    public void setRetryTimeout(int timeout) {
        // Clamps to 0, so -1 stores 0 while 250 stores 250.
        this._retryTimeout = timeout < 0 ? 0 : timeout;
    }

    public void setUrlEncoded(boolean urlEncoded) {
        this._urlEncoded = urlEncoded;
    }

    public boolean shouldFollowRedirect() {
        return _followRedirect;
    }
}
