/*
 * Opens HTTPS GET or POST requests for patch data and wraps each response in a Session that checks
 * encoding, declared length and byte range before any body is read. The Context overload validates
 * the URL and request shape, then uses AndroidPatchHttpEngine on API 34+ when it reports itself
 * available, and otherwise falls through to the OkHttp path. Both Session constructors fill the
 * same public status, length, start and total fields, so callers see one shape whichever transport
 * served them. Reads then go either to the engine Body or to an OkHttp byte stream, and the caller
 * must close the Session to release the underlying response.
 */
package com.renlarix.client;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public final class PatchHttp {
    /**
     * One shared client for all OkHttp sessions; with redirects disabled a 3xx reply reaches the
     * caller as its own status instead of being followed, and each read or write may stall at most
     * 30 seconds.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .fastFallback(true)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
    .build();

    private PatchHttp() {
    }

    /**
     * Rejects a negative start offset, and a POST whose body is null or over 2 MiB (2,097,152
     * bytes), before either transport is touched.
     */
    public static Session request(Context context, String method, String url, byte[] body, long start) throws IOException {
        // On API 34+ the platform HttpEngine is used when available; otherwise OkHttp.
        if ("GET".equals(method) || "POST".equals(method)) {
            URL parsed = new URL(url);
            if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null || parsed.getRef() != null) throw new IOException("PATCH_HTTPS_URL_REQUIRED");
            if (start < 0 || ("POST".equals(method) && (body == null || body.length > 2 * 1024 * 1024))) throw new IOException("PATCH_REQUEST_INVALID");
            // acceptCompressed is true only for POST, so only engine POST replies may arrive gzip
            // or deflate encoded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && AndroidPatchHttpEngine.available(context)) return new Session(AndroidPatchHttpEngine.open(method, url, body, start), "POST".equals(method));
            return request(method, url, body, start);
        }
        throw new IOException("PATCH_METHOD_INVALID");
    }

    /**
     * Skips the start and body checks of the Context overload; the OkHttp constructor repeats the
     * HTTPS and POST size checks itself.
     */
    public static Session request(String method, String url, byte[] body, long start) throws IOException {
        if ("GET".equals(method) || "POST".equals(method)) return new Session(method, url, body, start);
        throw new IOException("PATCH_METHOD_INVALID");
    }

    /**
     * Response abstraction supplied by the engine path; Session reads its status and headers once
     * at construction and forwards every later read to it.
     */
    interface Body extends Closeable {
        int status();
        String header(String name) throws IOException;
        int read(ByteBuffer buffer) throws IOException;
    }

    public static final class Session implements Closeable {
        /**
         * For "bytes 100-199/1000", group 1 gives start 100, group 2 gives end 199 and group 3
         * gives total 1000.
         */
        private static final Pattern RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
        private final Closeable owner;
        private final Body exchange;
        private final InputStream input;
        /**
         * Copy buffer used only on the OkHttp path, between the InputStream and the caller's
         * ByteBuffer.
         */
        private final byte[] bytes = new byte[128 * 1024];
        public final int status;
        /**
         * Declared body length in bytes, or -1 when it is unknown.
         */
        public final long length;
        public final long start;
        /**
         * Full resource size; for a non-206 reply it equals length, so it may also be -1.
         */
        public final long total;

        Session(Body body, boolean acceptCompressed) throws IOException {
            owner = body;
            exchange = body;
            input = null;
            try {
            status = body.status();
            String encoding = body.header("Content-Encoding");
            // Compressed bodies are accepted only on this path, only when acceptCompressed is set,
            // and never with a 206 response.
            boolean compressed = acceptCompressed && status != 206 && ("gzip".equalsIgnoreCase(encoding) || "deflate".equalsIgnoreCase(encoding));
            if (encoding != null && !"identity".equalsIgnoreCase(encoding) && !compressed) throw new IOException("PATCH_ENCODING_INVALID");
            String declared = body.header("Content-Length");
            // A compressed body's Content-Length counts encoded bytes, not the bytes read, so it
            // is discarded as -1.
            long declaredLength = declared == null || compressed ? -1 : decimal(declared);
            if (status == 206) {
                String value = body.header("Content-Range");
                Matcher range = RANGE.matcher(value == null ? "" : value);
                if (!range.matches()) throw new IOException("PATCH_RANGE_INVALID");
                start = decimal(range.group(1));
                long end = decimal(range.group(2));
                total = decimal(range.group(3));
                // With "bytes 100-199/1000" the body must declare 199 - 100 + 1 = 100 bytes; a 206
                // without Content-Length has declaredLength -1 and always fails here.
                if (end < start || end >= total || declaredLength != end - start + 1) throw new IOException("PATCH_RANGE_INVALID");
            } else {
                start = 0;
                total = declaredLength;
            }
            length = declaredLength;
            } catch (IOException | RuntimeException failure) {
                String name = failure.getMessage();
                // Only messages shaped like PATCH_ codes reach the log; any other exception text
                // is replaced with UNCLASSIFIED.
                if (name == null || !name.matches("PATCH_[A-Z_]{1,64}")) name = "UNCLASSIFIED";
                Log.w("GamePatch", "HttpEngine response rejected: " + name + " type=" + failure.getClass().getSimpleName());
                // The caller never receives a Session on failure, so the body has to be closed
                // here.
                body.close();
                throw failure;
            }
        }

        Session(String method, String url, byte[] body, long start) throws IOException {
            URL parsed = new URL(url);
            // Repeated because this constructor is also reached from the plain overload, which
            // does no URL check.
            if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null || parsed.getRef() != null) throw new IOException("PATCH_HTTPS_URL_REQUIRED");
            // Asks for an uncompressed body; any other Content-Encoding in the reply is rejected
            // below.
            Request.Builder builder = new Request.Builder().url(url)
                .header("Accept-Encoding", "identity")
                .header("User-Agent", "Game-Patch/1");
            if ("POST".equals(method)) {
                if (body == null || body.length > 2 * 1024 * 1024) throw new IOException("PATCH_BODY_TOO_LARGE");
                // The body is one-shot, telling OkHttp not to write it twice, and its length is
                // fixed at the array size.
                builder.post(new RequestBody() {
                    @Override public MediaType contentType() { return MediaType.get("application/json"); }
                    @Override public long contentLength() { return body.length; }
                    @Override public void writeTo(BufferedSink sink) throws IOException { sink.write(body); }
                    @Override public boolean isOneShot() { return true; }
                });
            } else if (start > 0) builder.header("Range", "bytes=" + start + "-");
            Response response;
            try {
                response = CLIENT.newCall(builder.build()).execute();
            } catch (IOException failure) {
                Log.w("GamePatch", "Transport host=" + parsed.getHost() + " error=" + failure.getClass().getSimpleName());
                throw failure;
            }
            owner = response;
            exchange = null;
            try {
                status = response.code();
                // Error statuses are only logged here with two diagnostic headers; the Session is
                // still built and the caller decides what to do with the status.
                if (status >= 400) Log.w("GamePatch", "HTTP status=" + status + " host=" + parsed.getHost() + " ray=" + response.header("CF-Ray") + " mitigated=" + response.header("cf-mitigated"));
                String encoding = response.header("Content-Encoding");
                if (encoding != null && !"identity".equalsIgnoreCase(encoding)) throw new IOException("PATCH_ENCODING_INVALID");
                // OkHttp reports -1 when the length is unknown, which then also becomes total for
                // a non-206 reply.
                length = response.body().contentLength();
                if (status == 206) {
                    String value = response.header("Content-Range");
                    Matcher range = RANGE.matcher(value == null ? "" : value);
                    if (!range.matches()) throw new IOException("PATCH_RANGE_INVALID");
                    // Long.parseLong can throw NumberFormatException on an oversized number; the
                    // RuntimeException branch below still closes the response.
                    this.start = Long.parseLong(range.group(1));
                    long end = Long.parseLong(range.group(2));
                    total = Long.parseLong(range.group(3));
                    if (end < this.start || end >= total || length != end - this.start + 1) throw new IOException("PATCH_RANGE_INVALID");
                } else {
                    this.start = 0;
                    total = length;
                }
                input = response.body().byteStream();
            } catch (IOException | RuntimeException failure) {
                Log.w("GamePatch", "Transport host=" + parsed.getHost() + " error=" + failure.getClass().getSimpleName());
                response.close();
                throw failure;
            }
        }

        /**
         * Engine sessions built through this constructor never accept a compressed body.
         */
        Session(Body body) throws IOException {
            this(body, false);
        }

        /**
         * Accepts 1 to 19 ASCII digits; "9999999999999999999" passes the pattern but exceeds
         * Long.MAX_VALUE, so the parse failure is mapped to the same PATCH code.
         */
        private static long decimal(String value) throws IOException {
            if (!value.matches("[0-9]{1,19}")) throw new IOException("PATCH_HTTP_LENGTH_INVALID");
            try { return Long.parseLong(value); } catch (NumberFormatException failure) { throw new IOException("PATCH_HTTP_LENGTH_INVALID"); }
        }

        /**
         * On the OkHttp path copies at most min(target.remaining(), 128 KiB) bytes, returns 0 when
         * the target has no room, and returns the stream's -1 at end of body.
         */
        public int read(ByteBuffer target) throws IOException {
            if (exchange != null) return exchange.read(target);
            if (input == null) return -1;
            int count = input.read(bytes, 0, Math.min(target.remaining(), bytes.length));
            if (count > 0) target.put(bytes, 0, count);
            return count;
        }

        /**
         * The owner is closed in finally, so the response is released even when closing the stream
         * throws.
         */
        @Override public void close() throws IOException {
            try {
                if (input != null) input.close();
            } finally { owner.close(); }
        }
    }
}
