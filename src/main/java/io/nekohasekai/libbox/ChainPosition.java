/*
 * Go-backed proxy for one position, holding only a reference number. Its strings, booleans, long
 * counter and nested ChainCloneState are all read and written through native accessors. equals and
 * hashCode compare by value and descend into the nested ChainCloneState, so one comparison can
 * cross into Go many times.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ChainPosition implements Seq.Proxy {
    
    static { Libbox.touch(); }
    
    public final int refnum;
    
    /**
     * Raises the Go reference count before returning refnum, keeping the Go object alive while the
     * number is used elsewhere.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go reference number without allocating.
     */
    ChainPosition(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Allocates a new Go object through __New and tracks it with Seq.
     */
    public ChainPosition() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    
    public final native String getTag();
    public final native void setTag(String v);
    
    public final native boolean getIsGroup();
    public final native void setIsGroup(boolean v);
    
    public final native String getNow();
    public final native void setNow(String v);
    
    public final native boolean getTransparent();
    public final native void setTransparent(boolean v);
    
    public final native boolean getDisabled();
    public final native void setDisabled(boolean v);
    
    public final native long getErrors();
    public final native void setErrors(long v);
    
    public final native ChainCloneState getClone();
    public final native void setClone(ChainCloneState v);
    
    /**
     * Compares the seven accessor values in declaration order and stops at the first difference.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainPosition)) {
            return false;
        }
        ChainPosition that = (ChainPosition)o;
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        if (thisTag == null) {
            if (thatTag != null) return false;
        } else if (!thisTag.equals(thatTag)) {
            return false;
        }
        boolean thisIsGroup = this.getIsGroup();
        boolean thatIsGroup = that.getIsGroup();
        if (thisIsGroup != thatIsGroup) {
            return false;
        }
        String thisNow = this.getNow();
        String thatNow = that.getNow();
        if (thisNow == null) {
            if (thatNow != null) return false;
        } else if (!thisNow.equals(thatNow)) {
            return false;
        }
        boolean thisTransparent = this.getTransparent();
        boolean thatTransparent = that.getTransparent();
        if (thisTransparent != thatTransparent) {
            return false;
        }
        boolean thisDisabled = this.getDisabled();
        boolean thatDisabled = that.getDisabled();
        if (thisDisabled != thatDisabled) {
            return false;
        }
        long thisErrors = this.getErrors();
        long thatErrors = that.getErrors();
        if (thisErrors != thatErrors) {
            return false;
        }
        // The nested clone is compared through ChainCloneState.equals. Two positions whose clones
        // are distinct proxies with equal field values still count as equal, and a null clone
        // matches only another null.
        ChainCloneState thisClone = this.getClone();
        ChainCloneState thatClone = that.getClone();
        if (thisClone == null) {
            if (thatClone != null) return false;
        } else if (!thisClone.equals(thatClone)) {
            return false;
        }
        return true;
    }
    
    /**
     * getClone contributes through ChainCloneState.hashCode, which reads nine more values, so the
     * hash stays consistent with the deep equals.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getTag(), getIsGroup(), getNow(), getTransparent(), getDisabled(), getErrors(), getClone()});
    }
    
    /**
     * The clone prints through ChainCloneState.toString, nesting its braces, e.g.
     * Clone:ChainCloneState{...},}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainPosition").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("IsGroup:").append(getIsGroup()).append(",");
        b.append("Now:").append(getNow()).append(",");
        b.append("Transparent:").append(getTransparent()).append(",");
        b.append("Disabled:").append(getDisabled()).append(",");
        b.append("Errors:").append(getErrors()).append(",");
        b.append("Clone:").append(getClone()).append(",");
        return b.append("}").toString();
    }
    
}
