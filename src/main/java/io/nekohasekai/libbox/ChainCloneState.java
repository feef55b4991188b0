/*
 * Java proxy for an object that lives in Go. The instance holds only a reference number, and every
 * field read or write goes through a native getter or setter. Construction either wraps an
 * existing number or asks Go for a new object, and both paths register the proxy with Seq. equals,
 * hashCode and toString read through those getters, so each call makes several native round trips
 * and sees the Go values of that moment.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ChainCloneState implements Seq.Proxy {
    
    static { Libbox.touch(); }
    
    /**
     * Handle to the Go-side object and the only state this proxy keeps; it is fixed at
     * construction.
     */
    public final int refnum;
    
    /**
     * Raises the Go-side reference count for refnum before handing the number out, so the Go
     * object stays alive while it is held elsewhere.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a number that already exists on the Go side and allocates nothing new.
     */
    ChainCloneState(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Has Go allocate a fresh object through __New and adopts the number it returns.
     */
    public ChainCloneState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    
    public final native String getState();
    public final native void setState(String v);
    
    public final native long getActiveConns();
    public final native void setActiveConns(long v);
    
    public final native long getLastPickedAgeMs();
    public final native void setLastPickedAgeMs(long v);
    
    public final native long getCreatedAgeMs();
    public final native void setCreatedAgeMs(long v);
    
    public final native int getMTUConfigured();
    public final native void setMTUConfigured(int v);
    
    public final native int getMTUEffective();
    public final native void setMTUEffective(int v);
    
    public final native String getMTUReason();
    public final native void setMTUReason(String v);
    
    public final native boolean getRewritten();
    public final native void setRewritten(boolean v);
    
    public final native String getLastError();
    public final native void setLastError(String v);
    
    /**
     * Value equality over all nine exposed fields, with strings compared null-safely. It returns
     * at the first mismatch, so it makes at most eighteen native calls, and stripped() takes no
     * part.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainCloneState)) {
            return false;
        }
        ChainCloneState that = (ChainCloneState)o;
        String thisState = this.getState();
        String thatState = that.getState();
        if (thisState == null) {
            if (thatState != null) return false;
        } else if (!thisState.equals(thatState)) {
            return false;
        }
        long thisActiveConns = this.getActiveConns();
        long thatActiveConns = that.getActiveConns();
        if (thisActiveConns != thatActiveConns) {
            return false;
        }
        long thisLastPickedAgeMs = this.getLastPickedAgeMs();
        long thatLastPickedAgeMs = that.getLastPickedAgeMs();
        if (thisLastPickedAgeMs != thatLastPickedAgeMs) {
            return false;
        }
        long thisCreatedAgeMs = this.getCreatedAgeMs();
        long thatCreatedAgeMs = that.getCreatedAgeMs();
        if (thisCreatedAgeMs != thatCreatedAgeMs) {
            return false;
        }
        int thisMTUConfigured = this.getMTUConfigured();
        int thatMTUConfigured = that.getMTUConfigured();
        if (thisMTUConfigured != thatMTUConfigured) {
            return false;
        }
        int thisMTUEffective = this.getMTUEffective();
        int thatMTUEffective = that.getMTUEffective();
        if (thisMTUEffective != thatMTUEffective) {
            return false;
        }
        String thisMTUReason = this.getMTUReason();
        String thatMTUReason = that.getMTUReason();
        if (thisMTUReason == null) {
            if (thatMTUReason != null) return false;
        } else if (!thisMTUReason.equals(thatMTUReason)) {
            return false;
        }
        boolean thisRewritten = this.getRewritten();
        boolean thatRewritten = that.getRewritten();
        if (thisRewritten != thatRewritten) {
            return false;
        }
        String thisLastError = this.getLastError();
        String thatLastError = that.getLastError();
        if (thisLastError == null) {
            if (thatLastError != null) return false;
        } else if (!thisLastError.equals(thatLastError)) {
            return false;
        }
        return true;
    }
    
    /**
     * Boxes the same nine values that equals compares, keeping the two consistent. If Go changes a
     * field later, an instance already stored as a hash key will no longer be found.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getState(), getActiveConns(), getLastPickedAgeMs(), getCreatedAgeMs(), getMTUConfigured(), getMTUEffective(), getMTUReason(), getRewritten(), getLastError()});
    }
    
    /**
     * Each field, including the last, is followed by a comma, and null strings print as "null", so
     * the output ends like LastError:null,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainCloneState").append("{");
        b.append("State:").append(getState()).append(",");
        b.append("ActiveConns:").append(getActiveConns()).append(",");
        b.append("LastPickedAgeMs:").append(getLastPickedAgeMs()).append(",");
        b.append("CreatedAgeMs:").append(getCreatedAgeMs()).append(",");
        b.append("MTUConfigured:").append(getMTUConfigured()).append(",");
        b.append("MTUEffective:").append(getMTUEffective()).append(",");
        b.append("MTUReason:").append(getMTUReason()).append(",");
        b.append("Rewritten:").append(getRewritten()).append(",");
        b.append("LastError:").append(getLastError()).append(",");
        return b.append("}").toString();
    }
    
    
    /**
     * Returns an iterator obtained from Go; its contents are outside equals, hashCode and
     * toString.
     */
    public native StringIterator stripped();
    
}
