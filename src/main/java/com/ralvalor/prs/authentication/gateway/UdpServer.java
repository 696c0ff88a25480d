/*
 * Listens on one UDP port for gateway notifications, decodes each datagram and reports it through
 * a UdpCallback; it can also send a request for the current online list to each gateway. The
 * constructor binds the socket, and startOnlineInfoListenServer starts one background thread that
 * receives packets, copies each one and hands it to processReceiveUdpPack. That method checks the
 * frame markers and calls online, offline or allOffline. The same socket is used to send the list
 * requests, so gateway replies come back to the listener. shutdown closes the socket, which ends
 * the receive loop.
 */
package com.ralvalor.prs.authentication.gateway;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class UdpServer {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private final DatagramSocket datagramSocket;
    private final UdpCallback callback;
    /**
     * A single thread means packets are decoded, and callbacks run, one at a time in arrival order
     * on that thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * The socket is bound here, so a port already in use fails with SocketException at
     * construction, before any listener starts.
     */
    public UdpServer(int gatewayReceivePort, UdpCallback callback) throws SocketException {
        this.datagramSocket = new DatagramSocket(gatewayReceivePort);
        this.callback = callback;

    }

    /**
     * 启动监听上下线
     * udp消息服务
     */
    public void startOnlineInfoListenServer() {
        logger.debug("启动上下线监听服务,端口:{}", datagramSocket.getLocalPort());
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // The buffer and the packet are reused for every datagram; any datagram longer
                // than 1024 bytes is cut to 1024 by the socket.
                byte[] recvBuf = new byte[1024];
                DatagramPacket recvPacket = new DatagramPacket(recvBuf,
                        recvBuf.length);
                try {
                    // Interrupting the thread alone does not unblock receive; the loop normally
                    // ends when shutdown closes the socket and receive throws.
                    while (!Thread.currentThread().isInterrupted()) {
                        // 此方法在接收到数据报之前会一直阻塞
                        datagramSocket.receive(recvPacket);
                        logger.debug("收到网关{}的通知信息", recvPacket.getAddress().getHostAddress());
                        try {
                            // Only the received length is copied, so bytes from an earlier, longer
                            // datagram in the reused buffer are not parsed.
                            byte[] pack = Arrays.copyOf(recvPacket.getData(), recvPacket.getLength());
                            processReceiveUdpPack(recvPacket.getAddress(), recvPacket.getPort(), pack);
                        } catch (Exception e) {
                            // A bad packet is only logged here, so the loop goes on with the next
                            // datagram.
                            logger.warn("处理收到的数据出错！" + e.getMessage(), e);
                        }
                    }
                } catch (IOException e) {
                    // This branch also covers the SocketException thrown when shutdown closes the
                    // socket, after which this thread no longer receives.
                    logger.error("Gateway Udp Receiver IOException :" + e.getMessage());
                } catch (Exception e) {
                    logger.error("Gateway Udp Receiver Error : " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Frame layout: 0xc5, type, version 0x02, a two-byte length, the type's fields, then 0x5c; a
     * failed Assert throws IllegalArgumentException, which the receive loop logs.
     */
    private void processReceiveUdpPack(InetAddress address, int port, byte[] pack) {
        // 解析UDP包
        ByteArrayDataInput input = ByteStreams.newDataInput(pack);

        Assert.isTrue(input.readUnsignedByte() == 0xc5, "pkt_begin != 0xc5");
        int type = input.readUnsignedByte();
        Assert.isTrue(input.readUnsignedByte() == 0x02, "version != 0x02");
        // The length is read only to move past it; fields are read by their own layout.
        int payloadLength = input.readUnsignedShort();   // 负载数据长度
        if (type == 0x91 || type == 0x90) {   // 上/下线通知
            if (logger.isDebugEnabled()) {
                if (type == 0x91) {
                    logger.debug("通知类型:上线");
                } else if (type == 0x90) {
                    logger.debug("通知类型:下线");
                }
            }
            // The mark is a type byte and a length byte; type 1 is followed by four IP bytes, type
            // 2 by a two-byte port, and the other value is left null.
            int markType = input.readUnsignedByte();
            int markLen = input.readUnsignedByte();
            String ip = null;
            Integer forwardPort = null;
            if (markType == 0) {
                logger.debug("连接标识类型:无");
            } else if (markType == 1) {
                logger.debug("连接标识类型:虚拟ip");
                ip = getVirtualIp(input, markLen);
                logger.debug("获取到虚拟IP:{}", ip);
            } else if (markType == 2) {
                logger.debug("连接标识类型:本地端口");
                forwardPort = getForwardPort(input, markLen);
                logger.debug("获取到本地端口:{}", forwardPort);
            }
            // The sn field is a length byte followed by that many raw bytes.
            int snLen = input.readUnsignedByte();
            logger.debug("获取sn长度:{}", snLen);
            String sn = getSnFromPack(input, snLen);
            logger.debug("获取到sn:{}", sn);
            // The callback gets the sender's address, not a field of the packet, as the gateway
            // address.
            if (type == 0x91) {
                callback.online(address.getHostAddress(), ip, forwardPort, sn);
            } else if (type == 0x90) {
                callback.offline(address.getHostAddress(), ip, forwardPort, sn);
            }
        } else if (type == 0x8E) {   // 网关启停
            // The gateway start/stop type has no fields, so the end marker is read right after the
            // length.
            logger.debug("通知类型:网关启停");
            callback.allOffline(address.getHostAddress());
        } else {
            logger.debug("未知的通知类型:{}", Integer.toHexString(type));
        }
        // The callback has already run by this point, so it fires even when this end check then
        // fails.
        int pktEnd = input.readUnsignedByte();
        Assert.isTrue(pktEnd == 0x5c, "pkt_end = 0x5c");
    }

    /**
     * Each byte becomes two lowercase hex digits, then a single leading '0' is dropped: bytes 0x01
     * 0xAB give "01ab" and then "1ab"; bytes 0x00 0x12 give "0012" and then "012".
     */
    private String getSnFromPack(ByteArrayDataInput input, int snLen) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < snLen; ++i) {
            String s = Integer.toHexString(input.readUnsignedByte());
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        // 剔除开头冗余的0
        if (sb.length() > 0 && sb.charAt(0) == '0') {
            sb.deleteCharAt(0);
        }
        return sb.toString();
    }

    /**
     * Reads exactly two bytes as an unsigned big-endian port, 0 to 65535, whatever markLen says.
     */
    private Integer getForwardPort(ByteArrayDataInput input, int markLen) {
        return input.readUnsignedShort();
    }

    /**
     * Reads exactly four bytes as a dotted address, for example c0 a8 01 0a gives 192.168.1.10.
     */
    private String getVirtualIp(ByteArrayDataInput input, int markLen) {
        return input.readUnsignedByte() + "." +
                input.readUnsignedByte() + "." +
                input.readUnsignedByte() + "." +
                input.readUnsignedByte();

    }

    /**
     * 向各网关发送获取当前在线列表的请求
     */
    public void startGetCurrentOnlineInfo(List<String> gatewayIpList, List<Integer> gatewayPortList) {
        // 组装获取当前在线信息的请求报文
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // The request is six bytes: begin 0xc5, type 0x8f, version 0x02, the two-byte length 6,
        // end 0x5c.
        out.writeByte(0xc5);
        out.writeByte(0x8f);
        out.writeByte(0x02);
        out.writeShort(6);
        out.writeByte(0x5c);

        byte[] bytes = out.toByteArray();

        // Only IOException is caught per gateway, so an unknown host or a failed send skips that
        // gateway alone.
        for (int i = 0; i < gatewayIpList.size(); i++) {
            String gateway = null;
            Integer port = null;
            try {
                gateway = gatewayIpList.get(i);
                port = getGatewayPort(gatewayPortList, i);
                DatagramPacket pack = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(gateway), port);
                logger.debug("发送获取当前在线列表的请求给{}:{}", gateway, port);
                datagramSocket.send(pack);
            } catch (IOException e) {
                logger.warn("给{}:{}发送获取当前在线通知信息失败！" + e.getMessage(), gateway, port, e);
            }
        }
    }

    /**
     * A one-element port list is shared by every gateway; otherwise ports pair with IPs by index,
     * and a shorter list throws IndexOutOfBoundsException, which stops the loop.
     */
    private Integer getGatewayPort(List<Integer> gatewayPortList, int index) {
        return gatewayPortList.size() == 1? gatewayPortList.get(0) : gatewayPortList.get(index);
    }

    public void shutdown() throws Exception {
        try {
            datagramSocket.close();
        } catch (Exception e) {
            logger.error("close udp receiver datagramSocket error ! " + e.getMessage());
        }
        // shutdownNow runs after the socket close, which is what actually unblocks the receive
        // thread.
        executorService.shutdownNow();
    }
}
