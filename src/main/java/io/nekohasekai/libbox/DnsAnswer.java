/*
 * Go-backed proxy for a record with name, type, record data and TTL, held as a reference number
 * with native accessors. Value equality and hashing cover all four fields, each read through a
 * separate native call.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class DnsAnswer implements Seq.Proxy {
    
    static { Libbox.touch(); }
    
    public final int refnum;
    
    /**
     * Raises the Go reference count before returning refnum, keeping the Go object alive while it
     * is held.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing Go reference number; the public constructor allocates through __New
     * instead.
     */
    DnsAnswer(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public DnsAnswer() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    
    public final native String getName();
    public final native void setName(String v);
    
    public final native int getType();
    public final native void setType(int v);
    
    public final native String getRData();
    public final native void setRData(String v);
    
    public final native int getTTL();
    public final native void setTTL(int v);
    
    /**
     * Strings are compared null-safely and ints directly. The check stops at the first difference,
     * in the order name, type, data, TTL.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsAnswer)) {
            return false;
        }
        DnsAnswer that = (DnsAnswer)o;
        String thisName = this.getName();
        String thatName = that.getName();
        if (thisName == null) {
            if (thatName != null) return false;
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        int thisType = this.getType();
        int thatType = that.getType();
        if (thisType != thatType) {
            return false;
        }
        String thisRData = this.getRData();
        String thatRData = that.getRData();
        if (thisRData == null) {
            if (thatRData != null) return false;
        } else if (!thisRData.equals(thatRData)) {
            return false;
        }
        int thisTTL = this.getTTL();
        int thatTTL = that.getTTL();
        if (thisTTL != thatTTL) {
            return false;
        }
        return true;
    }
    
    /**
     * Type and TTL are boxed as Integer, whose hash is the int value itself; the fields match
     * those compared in equals.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getName(), getType(), getRData(), getTTL()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsAnswer").append("{");
        b.append("Name:").append(getName()).append(",");
        b.append("Type:").append(getType()).append(",");
        b.append("RData:").append(getRData()).append(",");
        b.append("TTL:").append(getTTL()).append(",");
        return b.append("}").toString();
    }
    
}
