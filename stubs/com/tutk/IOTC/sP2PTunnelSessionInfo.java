/*
 * Stand-in for the vendor's P2P tunnel SDK class of the same name, which can't be had here; see
 * P2PTunnelAPIs. It is what a session's connect hands to onTunnelSessionInfoChanged, and its
 * callers only log it.
 */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {
    private final int sid;
    private final String udid;
    private final String deviceAddress;

    sP2PTunnelSessionInfo(int sid, String udid, String deviceAddress) {
        this.sid = sid;
        this.udid = udid;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public String toString() {
        return "{SID=" + sid + ", UDID=" + udid + ", device=" + deviceAddress + "}";
    }
}
