/*
 * Go-backed proxy describing one attempt: server, server type, outcome and a round-trip time in
 * milliseconds, each read and written through native accessors over a reference number. equals,
 * hashCode and toString read all four values afresh from Go on every call.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class DnsGroupAttempt implements Seq.Proxy {
    
    static { Libbox.touch(); }
    
    public final int refnum;
    
    /**
     * Raises the Go reference count before returning refnum, so the Go object survives the
     * handoff.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing Go reference number; the public constructor allocates through __New.
     */
    DnsGroupAttempt(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public DnsGroupAttempt() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    
    public final native String getServer();
    public final native void setServer(String v);
    
    public final native String getServerType();
    public final native void setServerType(String v);
    
    public final native String getOutcome();
    public final native void setOutcome(String v);
    
    public final native int getRTTMs();
    public final native void setRTTMs(int v);
    
    /**
     * Compares three strings null-safely, then the int round-trip time, and returns false at the
     * first mismatch.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsGroupAttempt)) {
            return false;
        }
        DnsGroupAttempt that = (DnsGroupAttempt)o;
        String thisServer = this.getServer();
        String thatServer = that.getServer();
        if (thisServer == null) {
            if (thatServer != null) return false;
        } else if (!thisServer.equals(thatServer)) {
            return false;
        }
        String thisServerType = this.getServerType();
        String thatServerType = that.getServerType();
        if (thisServerType == null) {
            if (thatServerType != null) return false;
        } else if (!thisServerType.equals(thatServerType)) {
            return false;
        }
        String thisOutcome = this.getOutcome();
        String thatOutcome = that.getOutcome();
        if (thisOutcome == null) {
            if (thatOutcome != null) return false;
        } else if (!thisOutcome.equals(thatOutcome)) {
            return false;
        }
        int thisRTTMs = this.getRTTMs();
        int thatRTTMs = that.getRTTMs();
        if (thisRTTMs != thatRTTMs) {
            return false;
        }
        return true;
    }
    
    /**
     * Covers the same four values equals compares; the int is boxed as Integer.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getServer(), getServerType(), getOutcome(), getRTTMs()});
    }
    
    /**
     * With nothing set, the strings print as "null", e.g.
     * DnsGroupAttempt{Server:null,...,RTTMs:0,} when the int reads zero.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsGroupAttempt").append("{");
        b.append("Server:").append(getServer()).append(",");
        b.append("ServerType:").append(getServerType()).append(",");
        b.append("Outcome:").append(getOutcome()).append(",");
        b.append("RTTMs:").append(getRTTMs()).append(",");
        return b.append("}").toString();
    }
    
}
