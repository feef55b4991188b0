/*
 * Java handle for a Go-side URL test result holding a delay and an error string, both read and
 * written through native accessors. equals compares the delay and then the error, null-safely.
 * hashCode hashes the same pair in the same order.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class URLTestOutboundResult implements Seq.Proxy {
    static {
        // Makes Libbox initialize before the native accessors are used.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go reference before the handle crosses to Go.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    URLTestOutboundResult(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public URLTestOutboundResult() {
        // Creates a new Go object and registers this proxy with Seq.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native int getDelay();

    public native String getError();

    public native void setDelay(int p0);

    public native void setError(String p0);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof URLTestOutboundResult))
            return false;
        URLTestOutboundResult that = (URLTestOutboundResult) o;
        int thisDelay = this.getDelay();
        int thatDelay = that.getDelay();
        // A differing delay returns false before the error is read from Go.
        if (thisDelay != thatDelay)
            return false;
        String thisError = this.getError();
        String thatError = that.getError();
        // Two null errors are equal; null against a message is not.
        if (thisError == null) {
            if (thatError != null)
                return false;
        } else {
            if (!thisError.equals(thatError))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: delay 5 and a null error give (31+5)*31+0 = 1116.
        return Arrays.hashCode(new Object[] { getDelay(), getError() });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("URLTestOutboundResult").append("{");
        // StringBuilder prints a null string as null, giving
        // URLTestOutboundResult{Delay:5,Error:null,}.
        b.append("Delay:").append(getDelay()).append(",");
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
