/*
 * Runs a Netty HTTP server that sends each full request to the first registered handler whose path
 * is a prefix of the request path. Handlers are added with registerHandler, and the pipeline built
 * in start decodes HTTP, joins each message into one FullHttpRequest and passes it to
 * InnerServerHandler. That handler reduces an absolute URI to its path, looks up a handler and
 * answers 404 otherwise. stop clears the handlers and shuts down the channel and both event loop
 * groups, and awaitTermination blocks until the server channel closes.
 */
package com.ralvalor.prs.authentication.sync;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomHttpServer {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * This is a plain HashMap read on worker threads, so handlers are registered before start is
     * called.
     */
    private Map<String, MyRequestHandler> requestHandlerMap = new HashMap<>();
    private ServerBootstrap serverBootstrap;
    private Channel serverChannel;

    /**
     * Registering the same path again replaces the earlier handler; returning this lets calls be
     * chained.
     */
    public CustomHttpServer registerHandler(String path, MyRequestHandler requestHandler) {
        requestHandlerMap.put(path,requestHandler);
        return this;
    }

    /**
     * 启动server
     * @param port 监听端口
     */
    public void start(int port) throws Exception {

        // A thread count of 0 lets Netty pick its default size; the boss group accepts connections
        // and the worker group serves them.
        EventLoopGroup bossGroup = new NioEventLoopGroup(0,
                new DefaultThreadFactory("authentication-sync-Boss"));
        EventLoopGroup workerGroup = new NioEventLoopGroup(0,
                new DefaultThreadFactory("authentication-sync-Worker"));

        serverBootstrap = new ServerBootstrap();
        // bind(port).sync() blocks until the port is bound and rethrows a bind failure to the
        // caller of start.
        serverBootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_BACKLOG, 1024 * 4)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ch.pipeline().addLast(new HttpServerCodec());
                        // Requests are merged into a single FullHttpRequest up to 10 MB of
                        // content; larger ones never reach InnerServerHandler.
                        ch.pipeline().addLast(new HttpObjectAggregator(10 * 1024 * 1024));
                        ch.pipeline().addLast(new InnerServerHandler());
                    }
                });
        //绑定
        serverChannel = serverBootstrap.bind(port).sync().channel();
    }

    /**
     * Safe to call before start, since each step checks for null; the channel closes first, so no
     * new connections arrive while the groups shut down.
     */
    public void stop() throws InterruptedException {
        logger.info("stop CustomHttpServer ...");
        requestHandlerMap.clear();
        if(serverChannel != null){
            serverChannel.close().awaitUninterruptibly();
        }
        if(serverBootstrap != null){
            serverBootstrap.group().shutdownGracefully().awaitUninterruptibly();
            serverBootstrap.childGroup().shutdownGracefully().awaitUninterruptibly();
        }
    }

    /**
     * Needs start to have run first, because serverChannel is only set there.
     */
    public void awaitTermination() throws InterruptedException {
        serverChannel.closeFuture().sync();
    }

    /**
     * SimpleChannelInboundHandler releases the message once channelRead0 returns, so a handler
     * that uses the request later has to retain it itself.
     */
    private class InnerServerHandler extends SimpleChannelInboundHandler<FullHttpMessage> {

        @Override
        protected void channelRead0(ChannelHandlerContext channelHandlerContext, FullHttpMessage fullHttpMessage) throws Exception {

            // Any other FullHttpMessage gets no reply.
            if(fullHttpMessage instanceof FullHttpRequest){
                FullHttpRequest request = (FullHttpRequest)fullHttpMessage;
                String uri = request.getUri();
                //uri 可能是 path,也可能是absolute_url
                try{
                    uri = new URL(uri).getPath();
                }catch (Exception e){
                    // 不是absolute_url时保留原值
                }

                logger.debug("receive request uri is {}",uri);

                // The match is on a string prefix, so a path /sync also takes /syncAll; HashMap
                // order is unspecified, so when two registered paths are prefixes of each other,
                // which one wins is not fixed.
                for (String one : requestHandlerMap.keySet()) {
                    if (uri.startsWith(one)){
                        requestHandlerMap.get(one).handle(request,channelHandlerContext);
                        return;
                    }
                }

                // An unmatched path gets an empty 404 and the connection is closed once the write
                // completes.
                DefaultFullHttpResponse response =
                        new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
                //writeAndFlush 释放分配的bytebuf.
                channelHandlerContext.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }

    }
}
