// Stand-in for libbox's CommandServerHandler (sing-box core, not served).
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    void triggerNativeCrash();

    void writeDebugMessage(String message);

    int connectSSHAgent();
}
