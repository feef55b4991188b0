/*
 * Java handle for a Go-side result holding a single state string, reached through getState and
 * setState. equals, hashCode and toString all derive from that one string.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class EndpointToggleResult implements Seq.Proxy {
    static {
        // Makes Libbox initialize before this class's native methods are used.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go reference for handing this proxy to Go.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    EndpointToggleResult(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public EndpointToggleResult() {
        // Creates the Go object and registers this proxy with Seq.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native String getState();

    public native void setState(String p0);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof EndpointToggleResult))
            return false;
        EndpointToggleResult that = (EndpointToggleResult) o;
        String thisState = this.getState();
        String thatState = that.getState();
        // Two results with null state are equal; null against non-null is not.
        if (thisState == null) {
            if (thatState != null)
                return false;
        } else {
            if (!thisState.equals(thatState))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 plus the state's hash, or 31 when the state is
        // null.
        return Arrays.hashCode(new Object[] { getState() });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Yields EndpointToggleResult{State:s,}.
        b.append("EndpointToggleResult").append("{");
        b.append("State:").append(getState()).append(",");
        return b.append("}").toString();
    }
}
