/*
 * Tests NetworkManager against a local HttpServer that serves canned replies. Each test builds a
 * RestRequest with the builder or MultipartBuilder and sends it, most of them through
 * sendRequestAsync with a callback that completes futures, and one through sendRequestSync. Server
 * state read by the tests is the attempt counter of the flaky path and the future the upload path
 * fills.
 */
package com.ai.t.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkManagerTest {
    /**
     * Filled from the JSON reply; the field names match the reply's keys.
     */
    static class Device {
        String id;
        int roomType;
    }

    private HttpServer server;
    private String baseUrl;
    /**
     * Completed by the upload handler with the Content-Type header, a line break and the request
     * body.
     */
    private final CompletableFuture<String> received = new CompletableFuture<>();
    /**
     * Counts hits on the flaky path; only the first one gets a 500.
     */
    private final AtomicInteger attempts = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/device", ex -> reply(ex, 200, "{\"id\":\"d1\",\"roomType\":2}"));
        server.createContext("/missing", ex -> reply(ex, 404, "{\"error\":\"no such device\"}"));
        server.createContext("/expired", ex -> {
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(401, -1);
            ex.close();
        });
        // The first attempt fails; a later one echoes the body it received.
        server.createContext("/flaky", ex -> {
            // The whole body is read before replying, so the reply echoes exactly what arrived.
            byte[] body = ex.getRequestBody().readAllBytes();
            reply(ex, attempts.getAndIncrement() == 0 ? 500 : 200, new String(body, StandardCharsets.UTF_8));
        });
        server.createContext("/upload", ex -> {
            received.complete(ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, 200, "ok");
        });
        server.start();
        // Built from the port actually bound, since it was chosen at startup.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The length sent is the byte count of the UTF-8 encoding, not the character count.
     */
    private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Success completes the first future and error the second, so a test waits on whichever
     * outcome it expects.
     */
    private static <T> NetworkCallback<T> callback(CompletableFuture<RestResponse<T>> done, CompletableFuture<RestError> failed) {
        return new NetworkCallback<T>() {
            @Override
            public boolean onNetFinished(RestResponse<T> response) {
                done.complete(response);
                return true;
            }

            @Override
            public boolean onNetError(RestError response) {
                failed.complete(response);
                return true;
            }
        };
    }

    @Test
    public void jsonReplyIsParsedIntoItsClass() throws Exception {
        CompletableFuture<RestResponse<Device>> done = new CompletableFuture<>();
        RestRequest<Device> req = RestRequest.createRequestBuilder(Device.class)
                .setBaseUrl(baseUrl).setResUrl("device").setHttpMethod("GET")
                .addCallback(callback(done, new CompletableFuture<>())).build();
        NetworkManager.getInstance().sendRequestAsync(req);

        // The timeout makes a missing callback fail the test instead of hanging it.
        Device device = done.get(10, TimeUnit.SECONDS).getResponseObj();
        assertEquals("d1", device.id);
        assertEquals(2, device.roomType);
    }

    @Test
    public void streamReplyIsReadableAfterTheCall() throws Exception {
        RestRequest<InputStream> req = RestRequest.createRequestBuilder(InputStream.class)
                .setBaseUrl(baseUrl).setResUrl("device").setHttpMethod("GET").build();
        // Closing the stream is left to the test, which reads it only after the call returned.
        try (InputStream in = NetworkManager.getInstance().sendRequestSync(req).getResponseObj()) {
            assertEquals("{\"id\":\"d1\",\"roomType\":2}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * One retry allows two attempts: the first gets a 500, and the second must carry the file body
     * again for the echo to read "BODY".
     */
    @Test
    public void retryResendsTheStreamBody() throws Exception {
        File file = new File(Files.createTempDirectory("body").toFile(), "body.txt");
        Files.write(file.toPath(), "BODY".getBytes(StandardCharsets.UTF_8));
        CompletableFuture<RestResponse<String>> done = new CompletableFuture<>();
        RestRequest<String> req = RestRequest.createRequestBuilder(String.class)
                .setBaseUrl(baseUrl).setResUrl("flaky").setHttpMethod("POST").setRetries(1)
                .setBodyStream(new FileInputStream(file))
                .addCallback(callback(done, new CompletableFuture<>())).build();
        NetworkManager.getInstance().sendRequestAsync(req);

        assertEquals("BODY", done.get(10, TimeUnit.SECONDS).getResponseObj());
        // Exactly two hits show that one retry was made after the 500 and none after the 200.
        assertEquals(2, attempts.get());
    }

    @Test
    public void errorStatusReachesOnNetErrorWithItsBody() throws Exception {
        CompletableFuture<RestError> failed = new CompletableFuture<>();
        RestRequest<Device> req = RestRequest.createRequestBuilder(Device.class)
                .setBaseUrl(baseUrl).setResUrl("missing").setHttpMethod("GET")
                .addCallback(callback(new CompletableFuture<>(), failed)).build();
        NetworkManager.getInstance().sendRequestAsync(req);

        RestError error = failed.get(10, TimeUnit.SECONDS);
        // The error body is handed back as the raw string, not parsed into Device.
        assertEquals(404, error.getStatusCode());
        assertEquals("{\"error\":\"no such device\"}", error.getResponseObj());

        // With no error body the status stays and its message stands in.
        CompletableFuture<RestError> expired = new CompletableFuture<>();
        NetworkManager.getInstance().sendRequestAsync(RestRequest.createRequestBuilder(Device.class)
                .setBaseUrl(baseUrl).setResUrl("expired").setHttpMethod("GET")
                .addCallback(callback(new CompletableFuture<>(), expired)).build());
        error = expired.get(10, TimeUnit.SECONDS);
        assertEquals(401, error.getStatusCode());
        // "Unauthorized" is the standard HTTP reason phrase for 401.
        assertEquals("Unauthorized", error.getResponseObj());
    }

    @Test
    public void multipartUploadCarriesFieldsAndFile() throws Exception {
        File file = new File(Files.createTempDirectory("upload").toFile(), "room.jpg");
        Files.write(file.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        MultipartBuilder builder = new MultipartBuilder();
        // A null file name makes the part take the file's own name, room.jpg, as the assertions
        // check.
        builder.setFile("picture", null, file);
        // The non-ASCII value checks that text fields are sent as UTF-8.
        builder.setBaseUrl(baseUrl).setResUrl("upload").setHttpMethod("POST").addParam("name", "Küche");
        CompletableFuture<RestResponse<String>> done = new CompletableFuture<>();
        RestRequest<String> req = builder.build();
        req.setResponseClass(String.class);
        req.addCallback(callback(done, new CompletableFuture<>()));
        NetworkManager.getInstance().sendRequestAsync(req);

        assertEquals("ok", done.get(10, TimeUnit.SECONDS).getResponseObj());
        // The handler fills this future before it replies, so a short wait is enough.
        String body = received.get(1, TimeUnit.SECONDS);
        assertTrue(body, body.startsWith("multipart/form-data; boundary="));
        assertTrue(body, body.contains("name=\"picture\"; filename=\"room.jpg\""));
        assertTrue(body, body.contains("Content-Type: image/jpeg"));
        assertTrue(body, body.contains("name=\"name\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"));
        // The boundary runs from after the 9 characters of "boundary=" up to the line break the
        // handler put after the header.
        String boundary = body.substring(body.indexOf("boundary=") + 9, body.indexOf('\n'));
        assertEquals("JPEGDATA", part(body, boundary, "picture"));
        assertEquals("Küche", part(body, boundary, "name"));

        // An upload that cannot be read gives no request at all.
        InputStream unreadable = new FileInputStream(file);
        // Closed before use, so reading it during build fails.
        unreadable.close();
        MultipartBuilder broken = new MultipartBuilder();
        broken.setInputStream("picture", "room.jpg", "image/jpeg", unreadable);
        broken.setBaseUrl(baseUrl).setResUrl("upload").setHttpMethod("POST");
        assertThrows(RuntimeException.class, broken::build);
    }

    /** A part's content: what lies between its blank line and the line break before the next boundary. */
    private static String part(String body, String boundary, String name) {
        // Matches the part's name header, any further header lines, the blank line, then the
        // shortest content up to CRLF and the next boundary; DOTALL lets the content span lines.
        Matcher m = Pattern.compile("name=\"" + name + "\"[^\r]*\r\n(?:[^\r]+\r\n)*\r\n(.*?)\r\n--" + boundary, Pattern.DOTALL).matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }
}
