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
        checkEntries(root, "inbound", INBOUNDS, true);
        Set<String> outboundTags = checkEntries(root, "outbound", OUTBOUNDS, false);
        requireOutbounds(outboundTags, root.optJSONArray("outbounds"), "detour");
        JSONObject dns = root.optJSONObject("dns");
        requireOutbounds(outboundTags, dns == null ? null : dns.optJSONArray("servers"), "detour");
        JSONObject route = root.optJSONObject("route");
        if (route != null) {
            requireOutbounds(outboundTags, route.optJSONArray("rules"), "outbound");
            requireOutbound(outboundTags, route.optString("final"), "route final");
        }
    }

    /** Checks each entry's type and that its tags are unique (an inbound's tag may be left out); gives the tags. */
    private static Set<String> checkEntries(JSONObject root, String kind, Set<String> types, boolean tagOptional) throws Exception {
        Set<String> tags = new HashSet<>();
        JSONArray entries = root.optJSONArray(kind + "s");
        for (int index = 0; entries != null && index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            if (!types.contains(entry.optString("type"))) {
                throw new Exception(kind + "s[" + index + "]: unknown " + kind + " type: " + entry.optString("type"));
            }
            String tag = entry.optString("tag");
            if (!(tagOptional && tag.isEmpty()) && !tags.add(tag)) throw new Exception("duplicate " + kind + " tag: " + tag);
        }
        return tags;
    }

    /** Requires the field, where an entry of the array sets it, to name an existing outbound. */
    private static void requireOutbounds(Set<String> tags, JSONArray entries, String field) throws Exception {
        for (int index = 0; entries != null && index < entries.length(); index++) {
            requireOutbound(tags, entries.getJSONObject(index).optString(field), field);
        }
    }

    private static void requireOutbound(Set<String> tags, String tag, String where) throws Exception {
        if (!tag.isEmpty() && !tags.contains(tag)) throw new Exception(where + ": outbound not found: " + tag);
    }
}
