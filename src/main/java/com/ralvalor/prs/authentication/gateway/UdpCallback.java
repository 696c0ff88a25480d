/*
 * Receives the gateway notifications that UdpServer decodes: one client going online or offline,
 * or every client of a gateway going offline at once.
 */
package com.ralvalor.prs.authentication.gateway;

public interface UdpCallback {
    void allOffline(String gatwayIp);

    void offline(String address, String virtualIp, Integer port, String sn);

    void online(String address, String virtualIp, Integer port, String sn);
}
