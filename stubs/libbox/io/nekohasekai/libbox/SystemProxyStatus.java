// Stand-in for libbox's SystemProxyStatus (sing-box core, not served).
package io.nekohasekai.libbox;

public final class SystemProxyStatus {}
