/*
 * Bridges a local socket pair to a relay WebSocket, giving native code a plain file descriptor for
 * a hosted game connection. open() hands one end's descriptor to the caller and starts a daemon
 * thread whose run() fetches a connect ticket over HTTP, signs it with the device key, opens the
 * WebSocket with itself as listener, then copies local bytes out to the socket; the listener
 * callbacks copy incoming binary frames back through write(). end() is the single idempotent
 * shutdown, guarded by the instance lock, and each connection holds one of 64 semaphore slots
 * until run() exits.
 */
package com.renlarix.client;

import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public final class HostingGateway extends WebSocketListener {
    /** The relay; the system property com.renlarix.client.relay points it elsewhere. */
    private static final String BASE = System.getProperty("com.renlarix.client.relay", "https://relay.example/v1/");
    /**
     * Redirects are not followed, so a 3xx from the relay counts as a failed ticket request; the
     * ping interval keeps idle WebSockets alive.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS).build();
    /**
     * Acquired in open() and released once, either in open()'s failure path or in run()'s finally
     * block.
     */
    private static final Semaphore SLOTS = new Semaphore(64);
    private final ParcelFileDescriptor peer;
    private WebSocket socket;
    private boolean ended;

    private HostingGateway(ParcelFileDescriptor peer) { this.peer = peer; }

    /**
     * Returns -1 when all slots are taken or setup fails; otherwise returns the detached
     * descriptor of sockets[0], which the caller then owns, while the gateway keeps sockets[1].
     */
    public static int open(String host, String ip, int port) {
        if (!SLOTS.tryAcquire()) return -1;
        ParcelFileDescriptor[] sockets = null;
        try {
            sockets = ParcelFileDescriptor.createSocketPair();
            HostingGateway gateway = new HostingGateway(sockets[1]);
            Thread worker = new Thread(() -> gateway.run(host, ip, port),
                    "Hosting game connection");
            worker.setDaemon(true); worker.start();
            return sockets[0].detachFd();
        } catch (Exception ignored) {
            if (sockets != null) for (ParcelFileDescriptor fd : sockets) {
                try { fd.close(); } catch (IOException error) { }
            }
            SLOTS.release(); return -1;
        }
    }

    /**
     * Lowercase hex of the SHA-256 of the public key, 64 characters. A byte is sign-extended to
     * int, but & 15 after >>> 4 still yields the high nibble: (byte) 0xA5 gives 10 then 5, so
     * "a5".
     */
    private static String device() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(PatchIdentity.publicKey().getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte value : digest) result.append(Character.forDigit((value >>> 4) & 15, 16))
                .append(Character.forDigit(value & 15, 16));
        return result.toString();
    }

    private void run(String host, String ip, int port) {
        try {
            String ticket;
            JSONObject request = new JSONObject().put("host", host)
                    .put("device", device()).put("ip", ip).put("port", port);
            try (Response response = HTTP.newCall(new Request.Builder()
                    .url(BASE + "connect-ticket")
                    .post(RequestBody.create(request.toString(), MediaType.get("application/json")))
                    .build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.w("RenlaRix", "Hosting connection ticket rejected (HTTP " + response.code() + ")");
                    throw new IOException("Connection ticket rejected");
                }
                ticket = new JSONObject(response.body().string()).getString("ticket");
            }
            // The signed challenge is a fixed first line followed by the ticket; the signature
            // travels in a request header.
            String challenge = "apk-play-connect-v1\n" + ticket;
            String proof = PatchIdentity.sign(challenge.getBytes(StandardCharsets.UTF_8));
            // Checked under the lock end() takes, so no socket is created after shutdown and end()
            // always sees a created socket to cancel.
            synchronized (this) {
                if (ended) return;
                socket = HTTP.newWebSocket(new Request.Builder()
                        .url(BASE + "connect").header("Sec-WebSocket-Protocol", "binary")
                        .header("X-Game-Ticket", ticket).header("X-Device-Proof", proof)
                        .build(), this);
            }
            byte[] buffer = new byte[16 * 1024];
            for (;;) {
                // Blocks until local data arrives; a return of 0 means the local side closed, and
                // a false from send means the WebSocket is closing or its outgoing queue is full;
                // either ends the loop.
                int read = Os.read(peer.getFileDescriptor(), buffer, 0, buffer.length);
                if (read <= 0 || !socket.send(ByteString.of(buffer, 0, read)))
                    throw new IOException("Game transport closed");
            }
        } catch (Exception ignored) {
        } finally {
            // end() shuts the socket down, which unblocks any pending read; the descriptor is
            // closed only here, after the loop has stopped using it.
            end();
            try { peer.close(); } catch (IOException ignored) { }
            SLOTS.release();
        }
    }

    private synchronized void end() {
        if (ended) return;
        ended = true;
        try { Os.shutdown(peer.getFileDescriptor(), OsConstants.SHUT_RDWR); }
        catch (Exception ignored) { }
        if (socket != null) socket.cancel();
    }

    /**
     * Loops because Os.write may write fewer bytes than asked; any failure shuts the connection
     * down.
     */
    private void write(byte[] data) {
        try {
            for (int offset = 0; offset < data.length;) {
                int written = Os.write(peer.getFileDescriptor(), data,
                        offset, data.length - offset);
                if (written <= 0) throw new IOException("Game stream closed");
                offset += written;
            }
        } catch (Exception ignored) { end(); }
    }

    @Override public void onOpen(WebSocket webSocket, Response response) {
        // A handshake that did not agree to the "binary" subprotocol is dropped; otherwise a
        // single byte of value 1 is written locally before any relayed data.
        if (!"binary".equals(response.header("Sec-WebSocket-Protocol"))) { end(); return; }
        write(new byte[]{1});
    }
    @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
        write(bytes.toByteArray());
    }
    /**
     * Text frames are not part of the stream and end the connection.
     */
    @Override public void onMessage(WebSocket webSocket, String text) { end(); }
    @Override public void onClosing(WebSocket webSocket, int code, String reason) { end(); }
    @Override public void onClosed(WebSocket webSocket, int code, String reason) { end(); }
    @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
        // Logs only when the failure arrives before shutdown, so closes that follow end() stay
        // quiet.
        synchronized (this) { if (!ended) Log.w("RenlaRix", "Hosting connection interrupted ("
                + (response == null ? error.getClass().getSimpleName()
                : "HTTP " + response.code()) + ")"); }
        end();
    }
}
