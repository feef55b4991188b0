/*
 * Go-backed proxy carrying one nullable string, read and written through native calls; equals,
 * hashCode and toString depend on that value alone.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class ChainToggleResult implements Seq.Proxy {
    
    static { Libbox.touch(); }
    
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts an existing Go reference number without allocating.
     */
    ChainToggleResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public ChainToggleResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    
    public final native String getWarmupError();
    public final native void setWarmupError(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ChainToggleResult)) {
            return false;
        }
        ChainToggleResult that = (ChainToggleResult)o;
        String thisWarmupError = this.getWarmupError();
        String thatWarmupError = that.getWarmupError();
        if (thisWarmupError == null) {
            if (thatWarmupError != null) return false;
        } else if (!thisWarmupError.equals(thatWarmupError)) {
            return false;
        }
        return true;
    }
    
    /**
     * With a null WarmupError, Arrays.hashCode over one null element gives 31 * 1 + 0 = 31;
     * otherwise the result is 31 plus the string's hash.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getWarmupError()});
    }
    
    /**
     * When unset, this prints ChainToggleResult{WarmupError:null,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChainToggleResult").append("{");
        b.append("WarmupError:").append(getWarmupError()).append(",");
        return b.append("}").toString();
    }
    
}
