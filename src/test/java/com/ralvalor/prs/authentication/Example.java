/*
 * Wires DataManager, UdpServer and CustomHttpServer together in one process for a manual run. The
 * mappings are printed once at start. The UDP listener is then started before the online-list
 * requests go out, and last the HTTP server keeps main waiting until it terminates. The /sync
 * handler captures dataManager, so every request queries the databases afresh instead of reusing
 * the mappings printed at start.
 */
package com.ralvalor.prs.authentication;

import com.google.common.collect.Lists;
import com.ralvalor.prs.authentication.gateway.UdpCallback;
import com.ralvalor.prs.authentication.gateway.UdpServer;
import com.ralvalor.prs.authentication.sync.CustomHttpServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * A caller's part, not a test: prints DataManager's mappings, prints gateway notices heard on a UDP
 * port, asks the given gateways for their online lists and answers /sync over HTTP until stopped.
 * Arguments: properties file, UDP port, HTTP port, then any gateways as host:port.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(args[0]))
		{
			props.load(in);
		}
		// The constructor refuses a missing or blank setting with IllegalArgumentException, so a
		// bad properties file fails here, before anything is printed or any server opens.
		DataManager dataManager = new DataManager(props);
		System.out.println("server IP to resources: " + dataManager.getServerIp2ResMappings(dataManager.getIp2Group()));
		System.out.println("server IP to tables: " + dataManager.getServerIp2TabMappings(dataManager.getIp2Group()));
		System.out.println("app to resources: " + dataManager.getAppResMappings(dataManager.getAppResGroupMappings()));
		System.out.println("temporary app to resources: "
				+ dataManager.getAppResMappings(dataManager.getAppResGroupMappings(true)));
		System.out.println("app to tables: " + dataManager.getAppTabMappings(dataManager.getAppResGroupMappings()));
		System.out.println("temporary app to tables: "
				+ dataManager.getAppTabMappings(dataManager.getAppResGroupMappings(true)));
		System.out.println("app to serials: " + dataManager.getAppSnMappings());
		System.out.println("temporary app to serials: " + dataManager.getAppSnMappings(true));

		// The callbacks only print. address is the IP of the gateway that sent the notice, and
		// virtualIp or port arrive as null when a notice carries only one of them.
		UdpServer udpServer = new UdpServer(Integer.parseInt(args[1]), new UdpCallback()
		{
			@Override public void allOffline(String gatwayIp)
			{
				System.out.println("all offline at gateway " + gatwayIp);
			}

			@Override public void offline(String address, String virtualIp, Integer port, String sn)
			{
				System.out.println("offline at " + address + ": ip " + virtualIp + ", port " + port + ", sn " + sn);
			}

			@Override public void online(String address, String virtualIp, Integer port, String sn)
			{
				System.out.println("online at " + address + ": ip " + virtualIp + ", port " + port + ", sn " + sn);
			}
		});
		udpServer.startOnlineInfoListenServer();
		// Arguments from index 3 on are gateways. With none, both lists stay empty and
		// startGetCurrentOnlineInfo has no gateway to ask.
		List<String> ips = Lists.newArrayList();
		List<Integer> ports = Lists.newArrayList();
		for (int i = 3; i < args.length; i++)
		{
			// Splitting at the last colon keeps any colons in the host part, so "::1:9000" gives
			// host "::1" and port 9000. An argument with no colon makes substring throw.
			int colon = args[i].lastIndexOf(':');
			ips.add(args[i].substring(0, colon));
			ports.add(Integer.valueOf(args[i].substring(colon + 1)));
		}
		udpServer.startGetCurrentOnlineInfo(ips, ports);

		// The body is the map's toString plus a newline, and Content-Length is set from its byte
		// count. The CLOSE listener ends the connection after the write, so each connection
		// carries exactly one response.
		CustomHttpServer httpServer = new CustomHttpServer().registerHandler("/sync", (request, ctx) ->
		{
			ByteBuf body = Unpooled.copiedBuffer(dataManager.getAppSnMappings() + "\n", CharsetUtil.UTF_8);
			DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
					HttpResponseStatus.OK, body);
			HttpUtil.setContentLength(response, body.readableBytes());
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		});
		httpServer.start(Integer.parseInt(args[2]));
		System.out.println("UDP on port " + args[1] + ", HTTP on port " + args[2] + "; stop with Ctrl-C");
		// Keeps main from returning until the HTTP server terminates.
		httpServer.awaitTermination();
	}
}
