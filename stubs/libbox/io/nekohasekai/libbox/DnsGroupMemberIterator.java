// Stand-in for libbox's DnsGroupMemberIterator (sing-box core, not served): the generated proxies name it only.
package io.nekohasekai.libbox;

public interface DnsGroupMemberIterator {}
