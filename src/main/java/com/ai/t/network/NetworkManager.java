/*
 * Runs HTTP requests described by RestRequest objects over HttpURLConnection, either on the
 * calling thread or on a shared scheduled thread pool, and reports the outcome through the
 * request's callbacks. A single lazily created manager holds the pool, the JSON parser and the
 * logger that every request uses. Each request goes through RestRequestRunnable.call. There,
 * openUrlConnection builds the URL, sets headers and timeouts, writes the body and may follow a
 * redirect, and call then reads headers and body into a RestResponse or a RestError. Failures with
 * retries left are rescheduled on the pool after the request's retry timeout.
 */
package com.ai.t.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NetworkManager {
    private final HashMap<Object, Object> _requestMap = new HashMap<>();
    /**
     * Milliseconds, used for both the connect and the read timeout when a request sets zero or a
     * negative value.
     */
    public static int NETWORK_TIMEOUT_DEFAULT = 15 * 1000;
    private ScheduledExecutorService _executor;
    private IParser _parser;
    private static NetworkManager _instance;

    private boolean _enableDebug = false;
    private ILogger _logger;

    /**
     * shutdownNow interrupts requests in flight and drops scheduled retries; the next getInstance
     * builds a fresh manager with the default parser and logger.
     */
    public static void cleanUp() {
        if (_instance != null && _instance._executor != null) {
            _instance._executor.shutdownNow();
            _instance._executor = null;
        }

        _instance = null;
    }

    /**
     * Created on the first call; later calls return the same manager until cleanUp.
     */
    public static NetworkManager getInstance() {
        if (_instance == null) _instance = new NetworkManager();
        return _instance;
    }

    private NetworkManager() {
    }

    /**
     * Pool of eight threads, created on first use and again after cleanUp or a null setExecutor.
     */
    private ScheduledExecutorService getThreadPoolExecutor() {
        if (_executor == null) {
            _executor = Executors.newScheduledThreadPool(8);
        }
        return _executor;
    }

    /**
     * Reads in 5 KB chunks until read returns 0 or -1 and returns all the bytes. It leaves the
     * stream open and returns null on any error, including a null stream.
     */
    private byte[] inputStreamToBytearr(InputStream stream) {
        try {
            int bytesRead = 0;
            byte[] buffer = new byte[5 * 1024];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            do {
                bytesRead = stream.read(buffer);
                if (bytesRead > 0) {
                    baos.write(buffer, 0, bytesRead);
                }
            } while (bytesRead > 0);

            return baos.toByteArray();
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * One attempt of a request; the same object is rescheduled for each retry, so _conn refers to
     * the latest attempt's connection.
     */
    class RestRequestRunnable<T> implements Callable<RestResponse<T>> {
        private RestRequest _req;
        // The connection last opened, so that one whose request fails while it is being sent is
        // still released.
        private HttpURLConnection _conn;

        public RestRequestRunnable(RestRequest req) {
            _req = req;
        }

 
        @Override
        public RestResponse<T> call() {
            // A request canceled before it starts returns null, so its Future yields null and no
            // callback runs.
            if (_req.getIsCanceled()) return null;

            InputStream stream = null;

            HttpURLConnection conn = null;

            RestResponse response;
            try {
                conn = openUrlConnection(_req);

                int statusCode = -1;
                if (conn != null) {
                    statusCode = conn.getResponseCode();
                }

                if (_enableDebug) {
                    getLogger().log(NetworkManager.class.getSimpleName(), "Status code: " + statusCode);
                    getLogger().log(NetworkManager.class.getSimpleName(), conn.getResponseMessage());
                    getLogger().log(NetworkManager.class.getSimpleName(), "Content length: " + conn.getContentLength() + " type:" + conn.getContentType());
                }

                // Repeated header values are joined with commas, e.g. two Set-Cookie values a and
                // b give "a,b"; HttpURLConnection lists the status line under a null key, which
                // HashMap accepts.
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    String delim = "";
                    for (String val : entry.getValue()) {
                        sb.append(delim);
                        sb.append(val);
                        delim = ",";
                    }
                    if (_enableDebug)
                        getLogger().log(NetworkManager.class.getSimpleName(), entry.getKey() + ": " + sb.toString());
                    headers.put(entry.getKey(), sb.toString());
                }

                // Any status below 400 counts as success, including a 3xx that was not followed.
                if (conn != null && statusCode < 400) {
                    stream = conn.getInputStream();
                    if (_req.getResponseClass() != null) {
                        if (_req.getResponseClass().equals(InputStream.class)) {
                            response = new RestResponse<Object>(_req, statusCode, stream);
                            // the response hands the open stream to the caller, whose close
                            // releases the connection
                            stream = null;
                            conn = null;
                        } else {
                            // The stream is closed here; the second close in finally has no effect
                            // under the Closeable contract.
                            Object obj = parseResponse(stream, _req.getResponseClass());
                            response = new RestResponse<>(_req, statusCode, obj);
                            stream.close();
                        }
                    } else {
                        // With no response class the body is not read; the status and headers
                        // alone make the response.
                        response = new RestResponse(_req, statusCode, null);
                    }

                    response.setHeaders(headers);
                    // Callbacks run on this thread before the response is returned, so the Future
                    // completes only after them.
                    onSuccess(response);
                    return response;
                } else {
                    String error = null;
                    if (conn != null) {
                        stream = conn.getErrorStream();
                        // The error stream is null when the server sends no error body; the status
                        // message stands in then.
                        if (stream != null) error = (String) parseResponse(stream, String.class);
                        if (error == null) error = conn.getResponseMessage();
                        if (stream != null) stream.close();
                    }

                    // Reached for every status of 400 or above.
                    response = new RestError(_req, statusCode, error);
                    response.setHeaders(headers);
                    onFailed((RestError) response);
                    return response;
                }

            } catch (Throwable ex) {
                if (conn == null) conn = _conn;

                // Exceptions from connecting, sending or parsing give status -1 with the Throwable
                // as the error, and go through the same retry logic.
                response = new RestError(_req, -1, ex);
                ex.printStackTrace();
                onFailed((RestError) response);
                return response;
            } finally {
                // Runs on every path; stream and conn are null here when the response took
                // ownership of them, so nothing is closed under the caller.
                try {
                    if (stream!=null){
                        stream.close();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    if (conn!=null){
                        conn.disconnect();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Pops callbacks one at a time until one returns true, none are left, or the request is
         * canceled. A callback that throws is logged and the next one is tried, and popped
         * callbacks are gone from the request.
         */
        private void onSuccess(RestResponse response) {

            while (!_req.getIsCanceled()) {
                NetworkCallback callback = _req.peekCallback();

                if (callback == null) return;

                try {
                    callback = _req.popCallback();
                    if (callback == null) continue;

                    if (callback.onNetFinished(response))
                        return;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * With retries left, callbacks are notified without being removed and the same runnable is
         * rescheduled; on the last failure they are popped. E.g. retriesCount 2 gives three
         * attempts: the first two failures each notify, decrement and reschedule, and the third
         * pops the callbacks. The Future from sendRequestAsync carries only the first attempt's
         * result.
         */
        public void onFailed(RestError response) {
            if (_req.getIsCanceled()) return;

            if (_req.getRetriesCount() > 0) {
                if (_req.getCallbacks() != null) {
                    // Walks the list from its last element to the first and stops at the first
                    // callback that returns true.
                    for (int i = _req.getCallbacks().size() - 1; i >= 0; i--) {
                        NetworkCallback callback = (NetworkCallback) _req.getCallbacks().get(i);
                        try {
                            if (callback.onNetError(response)) {
                                break;
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }

                    _req.setRetriesCount(_req.getRetriesCount() - 1);
                    // The retry sends the body from its start again.
                    if (_req.getBodyStream() instanceof ByteArrayInputStream)
                        ((ByteArrayInputStream) _req.getBodyStream()).reset();
                    if (_req.getRetriesCount() >= 0 && !_req.getIsCanceled()) {
                        getThreadPoolExecutor().schedule(this, _req.getRetryTimeout(), TimeUnit.MILLISECONDS);
                    }
                }
            } else {
                if (_req.getCallbacks() != null) {
                    int len = _req.getCallbacks().size();
                    // Pops at most as many callbacks as were present at the start, stopping early
                    // when one returns true.
                    for (int i = 0; i < len; i++) {
                        NetworkCallback callback = _req.popCallback();
                        try {
                            if (callback.onNetError(response))
                                break;
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }


        /**
         * Builds the URL as the base, then "/" and the resource path if one is set, then for GET
         * the parameters as a query. E.g. base b, path a and params {q: "x y"} with URL encoding
         * give b/a?q=x+y. For other methods the parameters become a form body when no other body
         * is set.
         */
        private HttpURLConnection openUrlConnection(RestRequest req) throws IOException {
            HttpURLConnection conn;
            StringBuilder sb = new StringBuilder();
            sb.append(req.getBaseUrl());
            if (req.getResUrl() != null && req.getResUrl().length() > 0) {
                sb.append("/");
                sb.append(req.getResUrl());
            }

            StringBuilder args = new StringBuilder();
            if (req.getParams() != null) {
                String delimiter = ""; //set after first entry
                // Keys and values must be Strings; without URL encoding they are copied as they
                // are.
                for (Map.Entry entry : (Set<Map.Entry>) req.getParams().entrySet()) {
                    args.append(delimiter);
                    String value = (String) entry.getValue();
                    String key = (String) entry.getKey();
                    if (req.isUrlEncoded()) {
                        key = URLEncoder.encode(key, "UTF-8");
                        value = URLEncoder.encode(value, "UTF-8");
                    }
                    args.append(key);
                    args.append("=");
                    args.append(value);
                    delimiter = "&";
                }

            }

            URL url;
            if (req.getHttpMethod().equals("GET") && args.length() > 0) {
                sb.append("?");
                sb.append(args.toString());
                url = new URL(sb.toString());
            } else {
                url = new URL(sb.toString());
                // Stored on the request, so a retry or redirect finds a string body and does not
                // rebuild it.
                if (req.getStringBody() == null && req.getBodyStream() == null && req.getJsonObjectBody() == null && args.length() > 0) {
                    req.setBody(args.toString());
                }
            }

            if (_enableDebug)
                getLogger().log(NetworkManager.class.getSimpleName(), url.toString());

            conn = _conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod(req.getHttpMethod());

            // HttpURLConnection follows same-protocol redirects itself; redirects that change
            // protocol are left to the check after the response code.
            conn.setInstanceFollowRedirects(req.shouldFollowRedirect());


            if (req.getHeaders() != null) {
                for (Map.Entry entry : (Set<Map.Entry>) req.getHeaders().entrySet()) {
                    if (_enableDebug)
                        getLogger().log(NetworkManager.class.getSimpleName(), "Header " + entry.getKey() + ": " + entry.getValue());

                    conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            int timeout = req.getRequestTimeoutMilis();
            if (timeout <= 0) timeout = NetworkManager.NETWORK_TIMEOUT_DEFAULT;
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);

            if (req.getBodyStream() != null) {
                // With retries left the body is held in memory, so that a retry can send it again.
                if (req.getRetriesCount() > 0 && !(req.getBodyStream() instanceof ByteArrayInputStream)) {
                    InputStream body = req.getBodyStream();
                    req.setBody(inputStreamToBytearr(body));
                    body.close();
                }
                // A Content-Length header switches on fixed-length streaming, sized by what the
                // body stream reports as available, so the connection does not buffer the body. A
                // header that is not a number is caught and the default mode stays.
                if (!TextUtils.isEmpty(req.getHeader("Content-Length"))) {
                    try {
                        long contentLength = Long.parseLong(req.getHeader("Content-Length"));
                        conn.setFixedLengthStreamingMode(req.getBodyStream().available());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(out);
                InputStream bufferedInputStream = new BufferedInputStream(req.getBodyStream());
                if (_enableDebug && req.isDebuggable() && bufferedInputStream.available() < 10 * 1024) {
                    byte[] bodyBytes = inputStreamToBytearr(bufferedInputStream);
                    getLogger().log(NetworkManager.class.getSimpleName(), new String(bodyBytes));
                    bufferedInputStream.close();
                    bufferedInputStream = new ByteArrayInputStream(bodyBytes);
                }
                // Writes in 100 KB chunks, flushing after each, and reports progress against the
                // size available() gave before the first read. The listener is called once more
                // after the final read with an unchanged count.
                byte[] buffer = new byte[100 * 1024];

                int bytesRead = 0;
                int totalBytesRead = 0;
                int totalBytesInFile = bufferedInputStream.available();
                RequestProgressListener listener = req.getProgressListener();
                do {
                    bytesRead = bufferedInputStream.read(buffer);
                    if (bytesRead > 0) {
                        bos.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        bos.flush();
                    }
                    if (listener != null)
                        listener.onProgress(totalBytesRead, totalBytesInFile);
                } while (bytesRead > 0);

                // Both the wrapper and the request's own body stream are closed; a retry relies on
                // a byte-array body, whose close has no effect.
                bufferedInputStream.close();
                req.getBodyStream().close();
                bos.flush();
                bos.close();
                out.close();

            } else if (req.getStringBody() != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");

                String retval = req.getStringBody();
                if (_enableDebug)
                    getLogger().log(NetworkManager.class.getSimpleName(), req.getStringBody());

                writer.write(retval);
                writer.flush();
                writer.close();
                out.close();
            } else if (req.getJsonObjectBody() != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                // Object bodies are serialized with the manager's parser, Gson unless another was
                // set.
                String retval = getParser().toJson(req.getJsonObjectBody());
                if (_enableDebug)
                    getLogger().log(NetworkManager.class.getSimpleName(), retval);

                writer.write(retval);
                writer.flush();
                writer.close();
                out.close();
            }

            // Reading the status code sends the request if it has not gone yet and waits for the
            // response headers.
            int rc = conn.getResponseCode();
            // Only 301, 302, 307 and 308 qualify, and only when the request both follows redirects
            // and allows unsecured ones; the Location value becomes the whole new URL.
            if (shouldRedirect(rc) && req.shouldFollowRedirect() && req.allowUnsecuredRedirect()) {
                String location = conn.getHeaderField("Location");
                if (location != null) {
                    conn.disconnect();
                    req.setBaseUrl(location);
                    req.setResUrl("");
                    // The recursive call opens a new connection to the new URL with the same
                    // method, headers and parameters.
                    return openUrlConnection(req);
                }
            }

            return conn;
        }

       

        /**
         * String and byte[] read the whole body, and String decodes it with the platform default
         * charset. Any other class is decoded as JSON by the parser, read through a reader with
         * the default charset.
         */
        public Object parseResponse(InputStream stream, Class<? extends Object> responseClass) throws IOException {
            if (responseClass.equals(String.class)) {
                String ret = new String(inputStreamToBytearr(stream));
                if (_enableDebug) {
                    getLogger().log(NetworkManager.class.getSimpleName(), ret);
                }
                return ret;
            } else if (responseClass.equals(byte[].class)) {
                byte[] ret = inputStreamToBytearr(stream);
                if (_enableDebug) {
                    getLogger().log(NetworkManager.class.getSimpleName(), new String(ret));
                }
                return ret;
            } else {
                if (_enableDebug) {
                    byte[] ret = inputStreamToBytearr(stream);
                    getLogger().log(NetworkManager.class.getSimpleName(), new String(ret));
                    return getParser().fromJson(new String(ret), responseClass);
                } else {
                    InputStreamReader stmReader = new InputStreamReader(stream);
                    Object ret = getParser().fromJson(stmReader, responseClass);
                    stmReader.close();
                    return ret;
                }
            }

        }


    }

    /**
     * Covers 301 and 302 through the HttpURLConnection constants and 307 and 308 by number; 303 is
     * not included.
     */
    private boolean shouldRedirect(int responseCode) {
        return (responseCode >= HttpURLConnection.HTTP_MOVED_PERM && responseCode <= HttpURLConnection.HTTP_MOVED_TEMP) ||
                (responseCode >= 307 && responseCode <= 308);

    }

    /**
     * Target for debug lines; every call in this class passes the manager's class name as the tag.
     */
    public interface ILogger {
        void log(String tag, String message);
    }

    public void setLogger(ILogger logger) {
        this._logger = logger;
    }

    /**
     * Without a logger set, one writing to the Android log at info level is created and kept.
     */
    public ILogger getLogger() {
        if (_logger == null) _logger = new ILogger() {
            @Override
            public void log(String tag, String message) {
                Log.i(tag, message);
            }
        };

        return _logger;
    }


    /**
     * JSON conversion used for response bodies and object request bodies; GsonParserAdapter is the
     * default.
     */
    public interface IParser {
        <T> T fromJson(Reader reader, Class<T> responseClass);

        <T> T fromJson(String json, Class<T> responseClass);

        String toJson(Object jsonObject);
    }

    public IParser getParser() {
        if (_parser == null) _parser = new GsonParserAdapter();
        return _parser;
    }

    public void setParser(IParser parser) {
        this._parser = parser;
    }

    public ScheduledExecutorService getExecutor() {
        return getThreadPoolExecutor();
    }

    /**
     * The old pool gets shutdown, not shutdownNow, so its queued tasks and already scheduled
     * retries still run there. Passing null makes the next use create a fresh pool of eight.
     */
    public void setExecutor(ScheduledExecutorService executorService) {
        if (_executor != null) _executor.shutdown();

        this._executor = executorService;
    }

    /**
     * Returns at once; the Future holds the first attempt's response, or null for a canceled
     * request.
     */
    public <T> Future<RestResponse<T>> sendRequestAsync(RestRequest<T> req) {
        return getThreadPoolExecutor().submit(new RestRequestRunnable<>(req));
    }

    /**
     * Runs on the calling thread and blocks until the response and its callbacks are done; retries
     * still go to the pool.
     */
    public <T> RestResponse<T> sendRequestSync(RestRequest<T> req) {
        return new RestRequestRunnable<T>(req).call();
    }

    // debug output stays off regardless of the argument
    public void setEnableDebug(boolean enable) {
        this._enableDebug = false;
    }
}
