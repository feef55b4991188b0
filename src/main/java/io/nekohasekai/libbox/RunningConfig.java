/*
 * Java handle for a Go-side running configuration whose only exposed value is the text returned by
 * content. There is no setter, so the text is set on the Go side.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class RunningConfig implements Seq.Proxy {
    static {
        // Makes Libbox initialize before content can be called.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    RunningConfig(int refnum) {
        // Wraps an existing Go object by its handle and tracks it.
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public RunningConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /**
     * Reads the text from Go on each call.
     */
    public native String content();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof RunningConfig))
            return false;
        RunningConfig that = (RunningConfig) o;
        return true;
    }

    @Override
    public int hashCode() {
        // Constant hash of 1 for every instance.
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Always yields RunningConfig{}.
        b.append("RunningConfig").append("{");
        return b.append("}").toString();
    }
}
