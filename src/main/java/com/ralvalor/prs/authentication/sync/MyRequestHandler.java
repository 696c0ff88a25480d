/*
 * Callback for one matched HTTP path; handlers write their own response through the given context.
 */
package com.ralvalor.prs.authentication.sync;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

public interface MyRequestHandler  {

    /**
     * 处理请求; request 在处理完成后会被自动释放,无需显式释放
     */
    void handle(FullHttpRequest request, ChannelHandlerContext channelHandlerContext) throws Exception;
}
