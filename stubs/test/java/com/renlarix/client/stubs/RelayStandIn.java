package com.renlarix.client.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Stand-in for the hosting relay (a game's server, not rebuilt here), on this machine. POST
 * connect-ticket issues a one-use ticket for {host, device, ip, port} when the device is the one
 * whose P-256 key (a JWK) it was given and the port is valid. GET connect upgrades to a WebSocket
 * with subprotocol "binary" only for a known ticket whose X-Device-Proof, the raw r||s signature of
 * "apk-play-connect-v1\n" + ticket, verifies with that key. It then pipes binary frames to and from
 * a TCP connection to ip:port; a failed connection is reported in a text frame, and the game
 * server's end of stream closes the WebSocket. HostingGateway reaches it through the system
 * property com.renlarix.client.relay = url().
 */
public final class RelayStandIn extends Dispatcher implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();
    private final String device;
    private final PublicKey key;

    public RelayStandIn(String deviceJwk) throws Exception {
        JSONObject jwk = new JSONObject(deviceJwk);
        AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
        curve.init(new ECGenParameterSpec("secp256r1"));
        key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(coordinate(jwk, "x"), coordinate(jwk, "y")), curve.getParameterSpec(ECParameterSpec.class)));
        StringBuilder id = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(deviceJwk.getBytes(StandardCharsets.UTF_8))) {
            id.append(String.format("%02x", value));
        }
        device = id.toString();
        server.setDispatcher(this);
        server.start();
    }

    private static BigInteger coordinate(JSONObject jwk, String name) throws Exception {
        return new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString(name)));
    }

    public String url() {
        return server.url("/v1/").toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getUrl().encodedPath();
            if (path.equals("/v1/connect-ticket")) {
                JSONObject ticket = new JSONObject(request.getBody().utf8());
                int port = ticket.getInt("port");
                if (!device.equals(ticket.getString("device")) || port < 1 || port > 65535) return refuse();
                String id = UUID.randomUUID().toString();
                tickets.put(id, ticket);
                return new MockResponse.Builder().body(new JSONObject().put("ticket", id).toString()).build();
            }
            String id = request.getHeaders().get("X-Game-Ticket");
            JSONObject ticket = path.equals("/v1/connect") && id != null ? tickets.remove(id) : null;
            if (ticket == null) return refuse();
            Signature proof = Signature.getInstance("SHA256withECDSAinP1363Format");
            proof.initVerify(key);
            proof.update(("apk-play-connect-v1\n" + id).getBytes(StandardCharsets.UTF_8));
            if (!proof.verify(Base64.getDecoder().decode(request.getHeaders().get("X-Device-Proof")))) return refuse();
            return new MockResponse.Builder().addHeader("Sec-WebSocket-Protocol", "binary")
                    .webSocketUpgrade(new Pipe(ticket.getString("ip"), ticket.getInt("port"))).build();
        } catch (Exception malformed) {
            return refuse();
        }
    }

    private static MockResponse refuse() {
        return new MockResponse.Builder().code(403).build();
    }

    @Override
    public void close() {
        server.close();
    }

    /** One relayed link: the WebSocket on one side, the game server's TCP connection on the other. */
    private static final class Pipe extends WebSocketListener {
        private final String ip;
        private final int port;
        private Socket game;

        Pipe(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public synchronized void onOpen(WebSocket webSocket, Response response) {
            try {
                game = new Socket(ip, port);
            } catch (IOException unreachable) {
                webSocket.send("game server unreachable");
                webSocket.close(1011, null);
                return;
            }
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[16 * 1024];
                try (InputStream input = game.getInputStream()) {
                    for (int read; (read = input.read(buffer)) > 0; ) webSocket.send(ByteString.of(buffer, 0, read));
                } catch (IOException ignored) {
                }
                webSocket.close(1000, null);
            }, "Relay stand-in");
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public synchronized void onMessage(WebSocket webSocket, ByteString bytes) {
            try {
                game.getOutputStream().write(bytes.toByteArray());
            } catch (IOException closed) {
                webSocket.close(1011, null);
            }
        }

        @Override
        public synchronized void onClosing(WebSocket webSocket, int code, String reason) {
            try {
                if (game != null) game.close();
            } catch (IOException ignored) {
            }
            webSocket.close(1000, null);
        }
    }
}
