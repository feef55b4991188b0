// Stand-in for libbox's PlatformInterface (sing-box core, not served): what the stand-in core asks
// of the app's platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    /** Opens the device's TUN interface and gives its file descriptor. */
    int openTun(TunOptions options) throws Exception;
}
