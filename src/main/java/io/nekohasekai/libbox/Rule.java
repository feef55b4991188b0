/*
 * Java handle for a Go-side rule made of a type, a payload, an action and a DNS flag, each held in
 * Go and reached through native accessors. An instance comes from __New or from a supplied handle,
 * and trackGoRef then registers it. equals checks the three strings null-safely and then the flag.
 * hashCode hashes the same four values in the same order, so equal rules share a hash.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class Rule implements Seq.Proxy {
    static {
        // Makes Libbox initialize before any native call.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go reference when the handle is passed to Go.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Rule(int refnum) {
        // Wraps an existing Go object by its handle.
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Rule() {
        // Creates a new Go object and registers it with Seq.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native String getAction();

    public native boolean getIsDNS();

    public native String getPayload();

    public native String getType();

    public native void setAction(String p0);

    public native void setIsDNS(boolean p0);

    public native void setPayload(String p0);

    public native void setType(String p0);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Rule))
            return false;
        Rule that = (Rule) o;
        String thisType = this.getType();
        String thatType = that.getType();
        // A null type matches only another null type.
        if (thisType == null) {
            if (thatType != null)
                return false;
        } else {
            if (!thisType.equals(thatType))
                return false;
        }
        String thisPayload = this.getPayload();
        String thatPayload = that.getPayload();
        if (thisPayload == null) {
            if (thatPayload != null)
                return false;
        } else {
            if (!thisPayload.equals(thatPayload))
                return false;
        }
        String thisAction = this.getAction();
        String thatAction = that.getAction();
        if (thisAction == null) {
            if (thatAction != null)
                return false;
        } else {
            if (!thisAction.equals(thatAction))
                return false;
        }
        boolean thisIsDNS = this.getIsDNS();
        boolean thatIsDNS = that.getIsDNS();
        // The flag is compared last, after up to three string checks that may already have
        // returned.
        if (thisIsDNS != thatIsDNS)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: all strings null and IsDNS false give ((1*31*31*31)*31)+1237 = 923521+1237 =
        // 924758.
        return Arrays.hashCode(new Object[] { getType(), getPayload(), getAction(), getIsDNS() });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Yields, for example, Rule{Type:t,Payload:p,Action:a,IsDNS:false,}.
        b.append("Rule").append("{");
        b.append("Type:").append(getType()).append(",");
        b.append("Payload:").append(getPayload()).append(",");
        b.append("Action:").append(getAction()).append(",");
        b.append("IsDNS:").append(getIsDNS()).append(",");
        return b.append("}").toString();
    }
}
