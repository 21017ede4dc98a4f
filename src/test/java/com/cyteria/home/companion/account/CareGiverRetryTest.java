/*
 * Serves a caregiver read that fails with 404 the first time and succeeds after that. It checks
 * that the account repository's loadUser still delivers the record and that the server was read
 * exactly twice.
 */
package com.cyteria.home.companion.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.net.CompanionApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** A caregiver record that the backend has not made yet (404) is read again after a delay. */
@RunWith(RobolectricTestRunner.class)
public class CareGiverRetryTest {

    @Test
    public void aMissingCareGiverIsLoadedOnRetry() throws Exception {
        // Counts requests across the server's handler threads; the handler reads the count to
        // choose its reply.
        AtomicInteger reads = new AtomicInteger();
        // The backend stand-in makes the record on first access, so a 404 comes from this one.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The first request gets 404 with an error body, and each later request gets 200 with
            // a record named Kim.
            boolean made = reads.incrementAndGet() > 1;
            byte[] body = (made ? "{\"details\":{\"uid\":\"u1\",\"name\":\"Kim\"}}" : "{\"error\":\"no caregiver\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(made ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The repository talks to this server's port rather than to the app's configured base
            // URL.
            AuthRepository repository = new AuthRepository(
                    new CompanionApi("http://localhost:" + server.getAddress().getPort()),
                    new AnalyticsTracker(RuntimeEnvironment.getApplication()), new UserResultCache(), "example.com");
            UserSession session = new UserSession(TestBackend.signUp("Kim"));
            // The token follows the uid:number form the other tests use; this server never reads
            // it.
            session.setToken(session.getUid() + ":0");

            Result<CareGiverInfo> loaded = TestBackend.await(repository.loadUser(session));

            assertNull(loaded.getError());
            assertEquals("Kim", loaded.getValue().getDetails().getName());
            // Two reads means one 404 and one successful retry, with no read after the success.
            assertEquals(2, reads.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
