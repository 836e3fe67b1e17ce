/*
 * Runs PatchHttp requests on the platform HttpEngine and turns its asynchronous callbacks into a
 * body the caller reads with blocking calls. available builds one shared engine and must return
 * true before open is called, because open uses the static engine with no null check. open builds
 * and starts a UrlRequest whose callbacks run on one shared single-thread executor and are queued
 * in that request's Exchange. The calling thread then blocks for the first event, which is the
 * response info. Each later read asks the request for one chunk and blocks until that chunk, the
 * end marker or a failure is queued, so one thread must make the reads in sequence.
 */
package com.renlarix.client;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpException;
import android.net.http.UploadDataProvider;
import android.net.http.UploadDataSink;
import android.net.http.UrlRequest;
import android.net.http.UrlResponseInfo;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/** PatchHttp's transport on the platform HttpEngine (API 34+). */
final class AndroidPatchHttpEngine {
    /**
     * One callback thread serves every request and every upload provider, so the callbacks of all
     * requests run one after another.
     */
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor();
    /**
     * Marker queued on success or cancel and compared by identity, so read can tell the end of the
     * body apart from a data chunk.
     */
    private static final Object END = new Object();
    private static HttpEngine engine;
    /**
     * Set on the first call even when the build fails, so a failed build is never retried and
     * later calls just report false.
     */
    private static boolean tried;

    private AndroidPatchHttpEngine() {
    }

    /** Builds the engine once; false when the platform can't build one. */
    static synchronized boolean available(Context context) {
        if (!tried) {
            tried = true;
            try {
                engine = new HttpEngine.Builder(context.getApplicationContext()).build();
            } catch (RuntimeException | LinkageError unavailable) {
                Log.w("GamePatch", "HttpEngine unavailable: " + unavailable.getClass().getSimpleName());
            }
        }
        return engine != null;
    }

    /** Starts one request and blocks until its response (or a redirect, which is not followed). */
    static PatchHttp.Body open(String method, String url, byte[] body, long start) throws IOException {
        Exchange exchange = new Exchange();
        UrlRequest.Builder builder = engine.newUrlRequestBuilder(url, CALLBACKS, exchange)
            .setHttpMethod(method)
            .addHeader("User-Agent", "Game-Patch/1");
        if ("POST".equals(method)) {
            builder.addHeader("Content-Type", "application/json").setUploadDataProvider(new UploadDataProvider() {
                private int offset;
                @Override public long getLength() { return body.length; }
                @Override public void read(UploadDataSink sink, ByteBuffer buffer) {
                    // Copies only what the buffer has room for, so a 100-byte body and a 64-byte
                    // buffer go out as 64 bytes, then 36; getLength tells the engine when the body
                    // is complete.
                    int count = Math.min(buffer.remaining(), body.length - offset);
                    buffer.put(body, offset, count);
                    offset += count;
                    sink.onReadSucceeded(false);
                }
                // Resetting offset lets the engine send the body again from byte zero whenever it
                // asks to rewind.
                @Override public void rewind(UploadDataSink sink) { offset = 0; sink.onRewindSucceeded(); }
            }, CALLBACKS);
        } else {
            // Session takes a compressed body only for POST.
            builder.addHeader("Accept-Encoding", "identity");
            // A positive start resumes from that byte: 4096 sends "bytes=4096-" and asks for the
            // rest of the resource, while zero or a negative value sends no Range header.
            if (start > 0) builder.addHeader("Range", "bytes=" + start + "-");
        }
        exchange.request = builder.build();
        exchange.request.start();
        // Blocks for the first queued event, which is the UrlResponseInfo from a started response
        // or a redirect; a failure queued first is thrown from next() as IOException instead.
        exchange.response = (UrlResponseInfo) exchange.next();
        return exchange;
    }

    /** Callbacks queue their results; the caller's thread takes them one at a time. */
    private static final class Exchange implements UrlRequest.Callback, PatchHttp.Body {
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        private UrlRequest request;
        private UrlResponseInfo response;
        private volatile boolean ended;

        /**
         * Events come out in the order the callback thread queued them, so data chunks stay in
         * sequence; interruption and a queued HttpException both surface as IOException.
         */
        private Object next() throws IOException {
            Object event;
            try { event = events.take(); } catch (InterruptedException interrupted) { throw new IOException("PATCH_HTTP_INTERRUPTED"); }
            if (event instanceof HttpException) throw new IOException((HttpException) event);
            return event;
        }

        @Override public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String location) {
            // The 3xx itself is the response, with no body.
            ended = true;
            events.add(info);
            request.cancel();
        }
        @Override public void onResponseStarted(UrlRequest request, UrlResponseInfo info) { events.add(info); }
        @Override public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer) { events.add(buffer); }
        @Override public void onSucceeded(UrlRequest request, UrlResponseInfo info) { events.add(END); }
        @Override public void onFailed(UrlRequest request, UrlResponseInfo info, HttpException error) { events.add(error); }
        @Override public void onCanceled(UrlRequest request, UrlResponseInfo info) { events.add(END); }

        @Override public int status() { return response.getHttpStatusCode(); }

        /**
         * Linear, case-insensitive scan that returns the first header with the name, or null when
         * there is none.
         */
        @Override public String header(String name) {
            for (Map.Entry<String, String> header : response.getHeaders().getAsList()) {
                if (header.getKey().equalsIgnoreCase(name)) return header.getValue();
            }
            return null;
        }

        /**
         * Each call asks the request to fill the caller's buffer and then waits for the callback.
         * A ByteBuffer event means data was written, so the change in position is the count. END
         * means the body is finished, and a failure is thrown.
         */
        @Override public int read(ByteBuffer buffer) throws IOException {
            if (ended) return -1;
            // A read into a buffer with no room would be an error for the request, so a full
            // buffer returns 0 without a round trip.
            if (!buffer.hasRemaining()) return 0;
            int before = buffer.position();
            request.read(buffer);
            if (next() == END) {
                ended = true;
                return -1;
            }
            return buffer.position() - before;
        }

        /**
         * Marks the body ended before cancelling, so later reads return -1 and never wait on a
         * queue that gets no more data.
         */
        @Override public void close() {
            ended = true;
            request.cancel();
        }
    }
}
