/*
 * Tests the file descriptor from HostingGateway.open by reading and writing it with libc calls, as
 * the game does, with RelayStandIn serving as the relay. One test carries bytes both ways to a
 * loopback game server and sees the link end. The other checks that a rejected open and an
 * unreachable port each end the link.
 */
package com.renlarix.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlarix.client.stubs.RelayStandIn;
import com.renlarix.client.stubs.ShadowLibcLinux.Libc;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fd that HostingGateway.open hands the game, bridged through the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostingGatewayTest {
    private static RelayStandIn relay;

    @Before
    public void pointAtTheRelay() throws Exception {
        if (relay == null) {
            relay = new RelayStandIn(PatchIdentity.publicKey());
            System.setProperty("com.renlarix.client.relay", relay.url());
        }
    }

    /** Reads what the game reads from its fd: count bytes, fewer only at end of stream. */
    private static byte[] read(int fd, int count) {
        // Loops until count bytes arrive and stops early on 0 (end of stream) or a negative
        // result. Asking for 4 when 3 bytes and then the end arrive returns those 3 bytes.
        byte[] all = new byte[count];
        int total = 0;
        while (total < count) {
            byte[] chunk = new byte[count - total];
            long read = Libc.C.read(fd, chunk, chunk.length);
            if (read <= 0) break;
            System.arraycopy(chunk, 0, all, total, (int) read);
            total += (int) read;
        }
        return Arrays.copyOf(all, total);
    }

    @Test(timeout = 30_000)
    public void gameBytesReachTheGameServerAndItsAnswerComesBack() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int fd = HostingGateway.open("host-1", "127.0.0.1", server.getLocalPort());
            assertTrue(fd >= 0);
            // A fresh link first yields the single byte 1, read before any game data is written.
            assertArrayEquals(new byte[]{1}, read(fd, 1));
            Libc.C.write(fd, "ping".getBytes(UTF_8), 4);
            try (Socket game = server.accept()) {
                assertArrayEquals("ping".getBytes(UTF_8), game.getInputStream().readNBytes(4));
                game.getOutputStream().write("pong".getBytes(UTF_8));
                assertArrayEquals("pong".getBytes(UTF_8), read(fd, 4));
            }
            // The game server's end of stream makes the relay close, which ends the link.
            assertEquals(0, read(fd, 1).length);
            Libc.C.close(fd);
        }
    }

    @Test(timeout = 30_000)
    public void aRejectedTicketOrATextFrameEndsTheLink() throws Exception {
        // With port 0 the open is rejected, so the fd gives end of stream straight away.
        int rejected = HostingGateway.open("host-1", "127.0.0.1", 0);
        assertEquals(0, read(rejected, 1).length);
        int closedPort;
        // Binding a socket and then closing it leaves a port on which nothing listens.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        // The relay reports the unreachable game server in a text frame.
        int unreachable = HostingGateway.open("host-1", "127.0.0.1", closedPort);
        // Asking for 2 bytes returns only the leading 1, because the text frame ends the link
        // right after it.
        assertArrayEquals(new byte[]{1}, read(unreachable, 2));
        Libc.C.close(rejected);
        Libc.C.close(unreachable);
    }
}
