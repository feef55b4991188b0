/*
 * Go-backed proxy for a group with tag, mode and current-member strings, reached through native
 * accessors over a reference number. Members are not stored here; they are fetched from Go as an
 * iterator. Equality and hashing use only the three strings.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class DnsGroup implements Seq.Proxy {
    
    static { Libbox.touch(); }
    
    public final int refnum;
    
    /**
     * Raises the Go reference count before returning refnum.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go reference number without allocating.
     */
    DnsGroup(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public DnsGroup() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native String getMode();
    public final native void setMode(String v);
    
    public final native String getCurrent();
    public final native void setCurrent(String v);
    
    
    /**
     * Returns members from Go as an iterator. They are left out of equals, hashCode and toString,
     * so groups with equal strings but different members compare equal.
     */
    public native DnsGroupMemberIterator members();
    
    /**
     * Compares the three strings null-safely, in the order tag, mode, current, returning at the
     * first mismatch.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DnsGroup)) {
            return false;
        }
        DnsGroup that = (DnsGroup)o;
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        if (thisTag == null) {
            if (thatTag != null) return false;
        } else if (!thisTag.equals(thatTag)) {
            return false;
        }
        String thisMode = this.getMode();
        String thatMode = that.getMode();
        if (thisMode == null) {
            if (thatMode != null) return false;
        } else if (!thisMode.equals(thatMode)) {
            return false;
        }
        String thisCurrent = this.getCurrent();
        String thatCurrent = that.getCurrent();
        if (thisCurrent == null) {
            if (thatCurrent != null) return false;
        } else if (!thisCurrent.equals(thatCurrent)) {
            return false;
        }
        return true;
    }
    
    /**
     * Hashes the same three strings equals uses, so equal groups hash alike.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getTag(), getMode(), getCurrent()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DnsGroup").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("Mode:").append(getMode()).append(",");
        b.append("Current:").append(getCurrent()).append(",");
        return b.append("}").toString();
    }
    
}
