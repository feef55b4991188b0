// Stand-in for libbox's OverrideOptions (sing-box core, not served): no overrides are read.
package io.nekohasekai.libbox;

public final class OverrideOptions {}
