/*
 * Java handle for a Go-side URL fetch result. It exposes the content, content type, elapsed
 * milliseconds, remote address, status and a truncated flag through read-only native calls.
 * equals, hashCode and toString read none of these values.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class GetURLResult implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go reference before the handle is passed to Go.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    GetURLResult(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public GetURLResult() {
        // Allocates a Go object and registers this proxy with Seq.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /**
     * There are no setters, so these values can be given only on the Go side; each call reads them
     * from Go.
     */
    public native String content();

    public native String contentType();

    public native int elapsedMs();

    public native String remoteAddr();

    public native int status();

    public native boolean truncated();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof GetURLResult))
            return false;
        GetURLResult that = (GetURLResult) o;
        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of an empty array is 1, so every instance hashes to 1.
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Always yields GetURLResult{}.
        b.append("GetURLResult").append("{");
        return b.append("}").toString();
    }
}
