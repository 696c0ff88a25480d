/*
 * Starts CustomHttpServer with one handler on /sync and sends raw HTTP/1.1 requests over a socket
 * to check routing by path prefix. Matching paths reach the handler, including an absolute-form
 * target, and anything else gets 404 with an empty body.
 */
package com.ralvalor.prs.authentication.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CustomHttpServerTest {

    /** Sends one GET with the given request target; returns the status line and the body. */
    private static String get(int port, String target) throws Exception {
        // The five-second read timeout makes a server that never answers or never closes fail the
        // test instead of hanging it.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 0\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String status = in.readLine();
            String line;
            // Skips headers up to the blank line. The body is then read to end of stream, which
            // relies on the server closing the connection, as the handler's CLOSE listener does.
            while (!(line = in.readLine()).isEmpty()) {
                // headers
            }
            StringBuilder body = new StringBuilder();
            while ((line = in.readLine()) != null) {
                body.append(line);
            }
            // Body lines are joined without line breaks, and an empty body leaves a trailing
            // space, as the 404 expectation shows.
            return status + " " + body;
        }
    }

    @Test
    void requestsGoToTheHandlerOfTheirPrefixOrGet404() throws Exception {
        int port;
        // Takes a free port number from the OS and releases it before the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CustomHttpServer server = new CustomHttpServer().registerHandler("/sync", (request, ctx) ->
                ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                        Unpooled.copiedBuffer("handled", StandardCharsets.UTF_8)))
                        .addListener(ChannelFutureListener.CLOSE));
        server.start(port);
        try {
            assertEquals("HTTP/1.1 200 OK handled", get(port, "/sync/apps"));
            assertEquals("HTTP/1.1 200 OK handled", get(port, "http://127.0.0.1:" + port + "/sync/apps"));
            assertEquals("HTTP/1.1 404 Not Found ", get(port, "/other"));
        } finally {
            server.stop();
        }
    }
}
