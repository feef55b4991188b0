/*
 * Java handle for a Go-side pool slot with a slot number, a tag and a delay, each kept in Go and
 * reached through native getters and setters. equals compares slot, tag and delay in that order
 * and stops at the first difference. hashCode and toString use the same three values.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class PoolSlot implements Seq.Proxy {
    static {
        // Makes Libbox initialize before the native methods run.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go reference before the handle crosses to Go.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    PoolSlot(int refnum) {
        // Wraps an existing Go object by its handle.
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public PoolSlot() {
        // Creates a new Go object and tracks it through Seq.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native int getDelay();

    public native int getSlot();

    public native String getTag();

    public native void setDelay(int p0);

    public native void setSlot(int p0);

    public native void setTag(String p0);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PoolSlot))
            return false;
        PoolSlot that = (PoolSlot) o;
        int thisSlot = this.getSlot();
        int thatSlot = that.getSlot();
        if (thisSlot != thatSlot)
            return false;
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        // Null-safe tag comparison: two nulls are equal.
        if (thisTag == null) {
            if (thatTag != null)
                return false;
        } else {
            if (!thisTag.equals(thatTag))
                return false;
        }
        int thisDelay = this.getDelay();
        int thatDelay = that.getDelay();
        if (thisDelay != thatDelay)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: slot 0, tag null and delay 0 give ((1*31+0)*31+0)*31+0 = 29791.
        return Arrays.hashCode(new Object[] { getSlot(), getTag(), getDelay() });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Yields, for example, PoolSlot{Slot:2,Tag:t,Delay:40,}.
        b.append("PoolSlot").append("{");
        b.append("Slot:").append(getSlot()).append(",");
        b.append("Tag:").append(getTag()).append(",");
        b.append("Delay:").append(getDelay()).append(",");
        return b.append("}").toString();
    }
}
