/*
 * Go-backed proxy holding a tag and five long counters, each reached through native accessors over
 * a reference number. The positions list is not a field; it comes from Go as an iterator on each
 * call. Value equality and hashing cover only the tag and counters.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ChainState implements Seq.Proxy {
    
    static { Libbox.touch(); }
    
    public final int refnum;
    
    /**
     * Raises the Go reference count before returning refnum, so the Go object outlives the
     * handoff.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing Go reference number; the public constructor below allocates a new one
     * through __New.
     */
    ChainState(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public ChainState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native long getDials();
    public final native void setDials(long v);
    
    public final native long getErrors();
    public final native void setErrors(long v);
    
    public final native long getClonesCreated();
    public final native void setClonesCreated(long v);
    
    public final native long getClonesEvicted();
    public final native void setClonesEvicted(long v);
    
    public final native long getLiveClones();
    public final native void setLiveClones(long v);
    
    
    /**
     * Yields positions from Go as an iterator. They are not compared, hashed or printed, so two
     * states with equal counters but different positions are equal.
     */
    public native ChainPositionIterator positions();
    
    /**
     * Checks the tag null-safely, then the five longs, returning false at the first difference.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainState)) {
            return false;
        }
        ChainState that = (ChainState)o;
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        if (thisTag == null) {
            if (thatTag != null) return false;
        } else if (!thisTag.equals(thatTag)) {
            return false;
        }
        long thisDials = this.getDials();
        long thatDials = that.getDials();
        if (thisDials != thatDials) {
            return false;
        }
        long thisErrors = this.getErrors();
        long thatErrors = that.getErrors();
        if (thisErrors != thatErrors) {
            return false;
        }
        long thisClonesCreated = this.getClonesCreated();
        long thatClonesCreated = that.getClonesCreated();
        if (thisClonesCreated != thatClonesCreated) {
            return false;
        }
        long thisClonesEvicted = this.getClonesEvicted();
        long thatClonesEvicted = that.getClonesEvicted();
        if (thisClonesEvicted != thatClonesEvicted) {
            return false;
        }
        long thisLiveClones = this.getLiveClones();
        long thatLiveClones = that.getLiveClones();
        if (thisLiveClones != thatLiveClones) {
            return false;
        }
        return true;
    }
    
    /**
     * Boxes the same six values equals compares, so equal states always hash alike.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getTag(), getDials(), getErrors(), getClonesCreated(), getClonesEvicted(), getLiveClones()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainState").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("Dials:").append(getDials()).append(",");
        b.append("Errors:").append(getErrors()).append(",");
        b.append("ClonesCreated:").append(getClonesCreated()).append(",");
        b.append("ClonesEvicted:").append(getClonesEvicted()).append(",");
        b.append("LiveClones:").append(getLiveClones()).append(",");
        return b.append("}").toString();
    }
    
}
