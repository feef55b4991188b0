// Stand-in for libbox's ProcessInfo (sing-box core, not served): the generated proxies name it only.
package io.nekohasekai.libbox;

public final class ProcessInfo {}
