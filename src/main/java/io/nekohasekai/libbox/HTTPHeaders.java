/*
 * Java handle for a Go-side header collection that Java can only append to through add; no method
 * here reads entries back.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class HTTPHeaders implements Seq.Proxy {
    static {
        // Makes Libbox initialize before any native call.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public HTTPHeaders() {
        // Allocates through __NewHTTPHeaders rather than __New, then registers the proxy with Seq.
        this.refnum = __NewHTTPHeaders();
        Seq.trackGoRef(refnum, this);
    }

    HTTPHeaders(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewHTTPHeaders();

    /**
     * Passes the pair to Go; whether a repeated key keeps its earlier values is decided there.
     */
    public native void add(String key, String value);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof HTTPHeaders))
            return false;
        HTTPHeaders that = (HTTPHeaders) o;
        return true;
    }

    @Override
    public int hashCode() {
        // Empty array, so the hash is always 1.
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("HTTPHeaders").append("{");
        return b.append("}").toString();
    }
}
