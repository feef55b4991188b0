// Stand-in for libbox's Libbox (the sing-box core's Java entry, not served): setup is recorded and
// checkConfig really checks a config's structure.
package io.nekohasekai.libbox;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    private static final Set<String> INBOUNDS = new HashSet<>(Arrays.asList("tun", "socks", "mixed", "http"));
    private static final Set<String> OUTBOUNDS = new HashSet<>(Arrays.asList(
            "direct", "block", "socks", "http", "vless", "vmess", "trojan", "shadowsocks", "selector", "urltest"));

    static volatile SetupOptions options;

    private Libbox() {}

    public static void touch() {}

    public static void setup(SetupOptions setupOptions) {
        options = setupOptions;
    }

    /** Throws when the config is not valid JSON, names an unknown type, repeats a tag or points at a missing outbound. */
    public static void checkConfig(String config) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(config);
        } catch (JSONException error) {
            throw new Exception("decode config: " + error.getMessage());
        }
        Set<String> inboundTags = new HashSet<>();
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int index = 0; inbounds != null && index < inbounds.length(); index++) {
            JSONObject inbound = inbounds.getJSONObject(index);
            if (!INBOUNDS.contains(inbound.optString("type"))) {
                throw new Exception("inbounds[" + index + "]: unknown inbound type: " + inbound.optString("type"));
            }
            String tag = inbound.optString("tag");
            if (!tag.isEmpty() && !inboundTags.add(tag)) throw new Exception("duplicate inbound tag: " + tag);
        }
        Set<String> outboundTags = new HashSet<>();
        JSONArray outbounds = root.optJSONArray("outbounds");
        for (int index = 0; outbounds != null && index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.getJSONObject(index);
            if (!OUTBOUNDS.contains(outbound.optString("type"))) {
                throw new Exception("outbounds[" + index + "]: unknown outbound type: " + outbound.optString("type"));
            }
            String tag = outbound.optString("tag");
            if (!outboundTags.add(tag)) throw new Exception("duplicate outbound tag: " + tag);
        }
        for (int index = 0; outbounds != null && index < outbounds.length(); index++) {
            requireOutbound(outboundTags, outbounds.getJSONObject(index).optString("detour"), "detour");
        }
        JSONObject dns = root.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int index = 0; servers != null && index < servers.length(); index++) {
            requireOutbound(outboundTags, servers.getJSONObject(index).optString("detour"), "dns detour");
        }
        JSONObject route = root.optJSONObject("route");
        if (route != null) {
            JSONArray rules = route.optJSONArray("rules");
            for (int index = 0; rules != null && index < rules.length(); index++) {
                requireOutbound(outboundTags, rules.getJSONObject(index).optString("outbound"), "route rule");
            }
            requireOutbound(outboundTags, route.optString("final"), "route final");
        }
    }

    private static void requireOutbound(Set<String> tags, String tag, String where) throws Exception {
        if (!tag.isEmpty() && !tags.contains(tag)) throw new Exception(where + ": outbound not found: " + tag);
    }
}
