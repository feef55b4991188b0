// Stand-in for libbox's DnsGroupAttemptIterator (sing-box core, not served): the generated proxies name it only.
package io.nekohasekai.libbox;

public interface DnsGroupAttemptIterator {}
