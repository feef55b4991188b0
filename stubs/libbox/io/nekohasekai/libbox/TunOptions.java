// Stand-in for libbox's TunOptions (sing-box core, not served): the tun inbound's settings that the
// stand-in core hands to PlatformInterface.openTun.
package io.nekohasekai.libbox;

public final class TunOptions {
    private final String address;
    private final int prefixLength;
    private final int mtu;
    private final String dnsServer;
    private final boolean autoRoute;

    TunOptions(String address, int prefixLength, int mtu, String dnsServer, boolean autoRoute) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.mtu = mtu;
        this.dnsServer = dnsServer;
        this.autoRoute = autoRoute;
    }

    public String getAddress() { return address; }

    public int getPrefixLength() { return prefixLength; }

    public int getMtu() { return mtu; }

    public String getDnsServer() { return dnsServer; }

    public boolean getAutoRoute() { return autoRoute; }
}
