/*
 * Each test enqueues a canned response on a local HTTPS MockWebServer, calls PatchHttp.request
 * through a helper that always asks for /patch/data.pak, then checks the Session's status, length,
 * total and start and drains its body with readAll. Refusals are checked by exception message
 * alone, which is the code string PatchHttp throws. The last test builds Sessions straight from an
 * in-memory Body to reach the checks of the engine path.
 */
package com.renlarix.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PatchHttp as the game calls it, against a local HTTPS server that the test JVM trusts. */
@RunWith(RobolectricTestRunner.class)
public class PatchHttpTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Read relative to the working directory, so the build must produce this keystore before
        // the tests run.
        try (FileInputStream input = new FileInputStream("target/tls/server.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; the nulls leave trust managers and randomness to the JSSE
        // defaults.
        tls.init(managers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory());
        server.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private PatchHttp.Session request(String method, byte[] body, long start) throws IOException {
        // start is the byte offset to resume from; 0 asks for the whole file.
        return PatchHttp.request(RuntimeEnvironment.getApplication(), method, server.url("/patch/data.pak").toString(), body, start);
    }

    private static byte[] readAll(PatchHttp.Session session) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // At 4 bytes a read, the 11 bytes of patch-bytes take at least three reads, so bodies
        // longer than one buffer are covered.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        while (session.read(buffer) != -1) {
            // Relies on read advancing the position by the bytes it filled; clear resets it for
            // the next read.
            all.write(buffer.array(), 0, buffer.position());
            buffer.clear();
        }
        session.close();
        return all.toByteArray();
    }

    private static String failure(ThrowingRunnable call) {
        return assertThrows(Exception.class, call).getMessage();
    }

    @Test
    public void downloadsAWholeFile() throws Exception {
        server.enqueue(new MockResponse.Builder().body("patch-bytes").build());
        PatchHttp.Session session = request("GET", null, 0);
        assertEquals(200, session.status);
        // On a 200, length and total both equal the 11 bytes of patch-bytes.
        assertEquals(11, session.length);
        assertEquals(11, session.total);
        assertArrayEquals("patch-bytes".getBytes(UTF_8), readAll(session));
    }

    @Test
    public void resumesWithARangeAndChecksTheContentRange() throws Exception {
        // bytes 6-10/11 names bytes 6 to 10 inclusive, 5 bytes of an 11-byte file, matching the
        // 5-byte body.
        server.enqueue(new MockResponse.Builder().code(206).addHeader("Content-Range", "bytes 6-10/11").body("bytes").build());
        PatchHttp.Session session = request("GET", null, 6);
        assertEquals("bytes=6-", server.takeRequest().getHeaders().get("Range"));
        assertEquals(6, session.start);
        assertEquals(11, session.total);
        assertArrayEquals("bytes".getBytes(UTF_8), readAll(session));
        // The 4-byte body gets Content-Length 4 against the 5 bytes the range promises, so request
        // itself refuses it.
        server.enqueue(new MockResponse.Builder().code(206).addHeader("Content-Range", "bytes 6-10/11").body("byte").build());
        assertEquals("PATCH_RANGE_INVALID", failure(() -> request("GET", null, 6)));
    }

    @Test
    public void uploadsAJsonBodyOfAtMostTwoMebibytes() throws Exception {
        server.enqueue(new MockResponse.Builder().body("{}").build());
        readAll(request("POST", "{\"report\":1}".getBytes(UTF_8), 0));
        RecordedRequest sent = server.takeRequest();
        assertEquals("{\"report\":1}", sent.getBody().utf8());
        assertTrue(sent.getHeaders().get("Content-Type").startsWith("application/json"));
        // 2 * 1024 * 1024 + 1 is 2,097,153 bytes, one byte past 2 MiB.
        assertEquals("PATCH_REQUEST_INVALID", failure(() -> request("POST", new byte[2 * 1024 * 1024 + 1], 0)));
    }

    @Test
    public void refusesWhatIsNotPlainHttpsGetOrPost() throws Exception {
        server.enqueue(new MockResponse.Builder().code(302).addHeader("Location", server.url("/elsewhere")).build());
        assertEquals(302, request("GET", null, 0).status);
        // A count of 1 shows the Location was not followed.
        assertEquals(1, server.getRequestCount());
        String http = server.url("/patch").toString().replace("https:", "http:");
        assertEquals("PATCH_HTTPS_URL_REQUIRED", failure(() -> PatchHttp.request(RuntimeEnvironment.getApplication(), "GET", http, null, 0)));
        assertEquals("PATCH_METHOD_INVALID", failure(() -> request("PUT", new byte[0], 0)));
        server.enqueue(new MockResponse.Builder().addHeader("Content-Encoding", "gzip").body("x").build());
        assertEquals("PATCH_ENCODING_INVALID", failure(() -> request("GET", null, 0)));
    }

    /** A response of the HttpEngine path. */
    private static final class EngineBody implements PatchHttp.Body {
        final int status;
        final Map<String, String> headers;
        /**
         * Set by close, so a test can check that a refused Session closed its Body.
         */
        boolean closed;

        EngineBody(int status, Map<String, String> headers) {
            this.status = status;
            this.headers = headers;
        }

        @Override public int status() { return status; }
        @Override public String header(String name) { return headers.get(name); }
        @Override public int read(ByteBuffer buffer) { return -1; }
        @Override public void close() { closed = true; }
    }

    @Test
    public void engineResponsesTakeGzipOnlyForWholeUploads() throws Exception {
        // With the flag true, gzip is taken and the Content-Length of 9 is not used: length and
        // total stay -1.
        PatchHttp.Session upload = new PatchHttp.Session(new EngineBody(200, Map.of("Content-Encoding", "gzip", "Content-Length", "9")), true);
        assertEquals(-1, upload.length);
        assertEquals(-1, upload.total);
        EngineBody download = new EngineBody(200, Map.of("Content-Encoding", "gzip"));
        assertEquals("PATCH_ENCODING_INVALID", failure(() -> new PatchHttp.Session(download)));
        assertTrue(download.closed);
        assertEquals("PATCH_ENCODING_INVALID", failure(() -> new PatchHttp.Session(new EngineBody(206,
                Map.of("Content-Encoding", "gzip", "Content-Range", "bytes 0-0/9", "Content-Length", "1")), true)));
        // A leading plus, which Long.parseLong accepts, still makes the length invalid.
        EngineBody badLength = new EngineBody(200, Map.of("Content-Length", "+9"));
        assertEquals("PATCH_HTTP_LENGTH_INVALID", failure(() -> new PatchHttp.Session(badLength)));
        assertTrue(badLength.closed);
    }
}
