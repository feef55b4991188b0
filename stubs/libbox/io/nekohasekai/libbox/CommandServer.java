// Stand-in for libbox's CommandServer (the sing-box core's service host, not served): it opens the
// TUN through the platform from the config's tun inbound and serves the config's SOCKS inbound as a
// real SOCKS5 server that relays each CONNECT directly. No packet from the TUN is routed.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final List<SocksServer> servers = new ArrayList<>();
    private boolean started;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /**
     * Here start only raises a flag that startOrReloadService requires. The libbox class also
     * opens its command socket for clients.
     */
    public void start() {
        started = true;
    }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server not started");
        Libbox.checkConfig(config);
        closeService();
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int index = 0; inbounds != null && index < inbounds.length(); index++) {
            JSONObject inbound = inbounds.getJSONObject(index);
            if (inbound.optString("type").equals("tun")) {
                String[] address = inbound.getJSONArray("address").getString(0).split("/");
                String[] parts = address[0].split("\\.");
                String dns = parts[0] + "." + parts[1] + "." + parts[2] + "." + (Integer.parseInt(parts[3]) + 1);
                int fd = platform.openTun(new TunOptions(address[0], Integer.parseInt(address[1]),
                        inbound.optInt("mtu", 9000), dns, inbound.optBoolean("auto_route")));
                if (fd < 0) throw new Exception("open tun: no descriptor");
            } else if (inbound.optString("type").equals("socks")) {
                JSONArray users = inbound.optJSONArray("users");
                SocksServer server = new SocksServer(inbound.optString("listen", "127.0.0.1"), inbound.getInt("listen_port"));
                for (int user = 0; users != null && user < users.length(); user++) {
                    server.allow(users.getJSONObject(user).optString("username"), users.getJSONObject(user).optString("password"));
                }
                servers.add(server);
                server.start();
            }
        }
    }

    public synchronized void closeService() {
        for (SocksServer server : servers) server.close();
        servers.clear();
    }

    public void close() {
        closeService();
        started = false;
    }
}
