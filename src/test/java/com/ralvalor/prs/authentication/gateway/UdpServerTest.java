/*
 * Drives UdpServer over loopback. One test sends gateway notice datagrams to the listening port
 * and checks the callback calls in order. The other checks that an online-list request reaches
 * each gateway's port. Callbacks record into a blocking queue, so the test thread can wait up to
 * five seconds for each call.
 */
package com.ralvalor.prs.authentication.gateway;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UdpServerTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Binding port 0 makes the OS pick a free port. The socket is closed before returning so that
     * the server can bind the same number.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each int is cast to a byte, so values above 127, such as 0xc5 or 192, are written as their
     * low eight bits.
     */
    private static void send(int port, int... values) throws Exception {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            socket.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, port));
        }
    }

    @Test
    void noticesReachTheCallbackAndAMalformedPacketIsSkipped() throws Exception {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        int port = freePort();
        UdpServer server = new UdpServer(port, new UdpCallback() {
            public void allOffline(String gatwayIp) {
                calls.add("allOffline " + gatwayIp);
            }

            public void offline(String address, String virtualIp, Integer port, String sn) {
                calls.add("offline " + address + " " + virtualIp + " " + port + " " + sn);
            }

            public void online(String address, String virtualIp, Integer port, String sn) {
                calls.add("online " + address + " " + virtualIp + " " + port + " " + sn);
            }
        });
        server.startOnlineInfoListenServer();
        try {
            // This packet must produce no callback; if it did, the first poll would return its
            // call instead of the online one.
            send(port, 0x00, 0x91, 0x02, 0x00, 0x06, 0x5c);
            // online, virtual IP 192.0.2.7, serial 01 2a bc
            send(port, 0xc5, 0x91, 0x02, 0x00, 0x10, 0x01, 0x04, 192, 0, 2, 7, 0x03, 0x01, 0x2a, 0xbc, 0x5c);
            // offline, local port 8080, serial 0a 0b
            send(port, 0xc5, 0x90, 0x02, 0x00, 0x0d, 0x02, 0x02, 0x1f, 0x90, 0x02, 0x0a, 0x0b, 0x5c);
            send(port, 0xc5, 0x8e, 0x02, 0x00, 0x06, 0x5c);
            String gateway = LOOPBACK.getHostAddress();
            // Fields a notice doesn't carry arrive as null. The serial is each byte in lowercase
            // hex without leading zeros, joined together, so 01 2a bc becomes 1, 2a, bc, that is
            // 12abc.
            assertEquals("online " + gateway + " 192.0.2.7 null 12abc", calls.poll(5, TimeUnit.SECONDS));
            assertEquals("offline " + gateway + " null 8080 a0b", calls.poll(5, TimeUnit.SECONDS));
            assertEquals("allOffline " + gateway, calls.poll(5, TimeUnit.SECONDS));
        } finally {
            server.shutdown();
        }
    }

    @Test
    void onlineListRequestGoesToEveryGateway() throws Exception {
        byte[] request = {(byte) 0xc5, (byte) 0x8f, 0x02, 0x00, 0x06, 0x5c};
        // A null callback is enough because the listener is never started in this test.
        UdpServer server = new UdpServer(freePort(), null);
        try (DatagramSocket first = new DatagramSocket(0, LOOPBACK);
                DatagramSocket second = new DatagramSocket(0, LOOPBACK)) {
            first.setSoTimeout(5000);
            second.setSoTimeout(5000);
            List<String> gateways = Arrays.asList(LOOPBACK.getHostAddress(), LOOPBACK.getHostAddress());
            // There are two gateways but only one port, and both requests reach first, so the
            // single port is used for every gateway.
            server.startGetCurrentOnlineInfo(gateways, Arrays.asList(first.getLocalPort()));
            assertArrayEquals(request, receive(first));
            assertArrayEquals(request, receive(first));
            // With as many ports as gateways, each gateway gets its own port.
            server.startGetCurrentOnlineInfo(gateways, Arrays.asList(first.getLocalPort(), second.getLocalPort()));
            assertArrayEquals(request, receive(first));
            assertArrayEquals(request, receive(second));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Copies only the received length, because the 64-byte buffer is larger than the request.
     */
    private static byte[] receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
