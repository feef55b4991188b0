// Stand-in for libbox's SetupOptions (sing-box core, not served): the options FastVpnService sets.
package io.nekohasekai.libbox;

public final class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
    public long logMaxLines;
    public String crashReportSource;
    public boolean oomKillerDisabled;
    public boolean powerReportEnabled;
    public String commandServerSecret;
}
