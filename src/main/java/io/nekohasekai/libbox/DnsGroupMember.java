/*
 * Java handle for a Go-side DNS group member record. The record holds a tag, a server type, clean
 * and current flags, live error and win counters, the last error age and the last RTT. The Java
 * object holds nothing but refnum, and every property is read and written through the native
 * getters and setters. Both constructors register the proxy with Seq, and incRefnum adds a Go
 * reference whenever the handle is handed back across the bridge. equals, hashCode and toString
 * re-read all eight properties, so each call to them crosses into native code several times.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class DnsGroupMember implements Seq.Proxy {
    static {
        // Calling a static method of Libbox makes that class initialize before any native method
        // of this class can run.
        Libbox.touch();
    }

    /**
     * Names the Go object this proxy stands for; being final, one proxy never switches to another
     * object.
     */
    public final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go-side reference for this proxy before the handle is returned for passing across
        // the bridge.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an object that already exists on the Go side, identified by the given handle.
     */
    DnsGroupMember(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DnsGroupMember() {
        // Allocates a new Go object and keeps its handle.
        this.refnum = __New();
        // Registers this proxy with Seq so the Go reference is tied to this Java object's
        // lifetime.
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native boolean getClean();

    public native boolean getCurrent();

    public native long getLastErrorAgeMs();

    public native int getLastRTTMs();

    public native int getLiveErrors();

    public native int getLiveWins();

    public native String getServerType();

    public native String getTag();

    public native void setClean(boolean p0);

    public native void setCurrent(boolean p0);

    public native void setLastErrorAgeMs(long p0);

    public native void setLastRTTMs(int p0);

    public native void setLiveErrors(int p0);

    public native void setLiveWins(int p0);

    public native void setServerType(String p0);

    public native void setTag(String p0);

    @Override
    public boolean equals(Object o) {
        // instanceof is already false for null, so the null test only short-circuits.
        if (o == null || !(o instanceof DnsGroupMember))
            return false;
        DnsGroupMember that = (DnsGroupMember) o;
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        // Strings compare null-safely: two nulls match, but null against a value does not.
        if (thisTag == null) {
            if (thatTag != null)
                return false;
        } else {
            if (!thisTag.equals(thatTag))
                return false;
        }
        String thisServerType = this.getServerType();
        String thatServerType = that.getServerType();
        if (thisServerType == null) {
            if (thatServerType != null)
                return false;
        } else {
            if (!thisServerType.equals(thatServerType))
                return false;
        }
        boolean thisClean = this.getClean();
        boolean thatClean = that.getClean();
        if (thisClean != thatClean)
            return false;
        int thisLiveErrors = this.getLiveErrors();
        int thatLiveErrors = that.getLiveErrors();
        if (thisLiveErrors != thatLiveErrors)
            return false;
        long thisLastErrorAgeMs = this.getLastErrorAgeMs();
        long thatLastErrorAgeMs = that.getLastErrorAgeMs();
        if (thisLastErrorAgeMs != thatLastErrorAgeMs)
            return false;
        int thisLiveWins = this.getLiveWins();
        int thatLiveWins = that.getLiveWins();
        if (thisLiveWins != thatLiveWins)
            return false;
        boolean thisCurrent = this.getCurrent();
        boolean thatCurrent = that.getCurrent();
        if (thisCurrent != thatCurrent)
            return false;
        int thisLastRTTMs = this.getLastRTTMs();
        int thatLastRTTMs = that.getLastRTTMs();
        if (thisLastRTTMs != thatLastRTTMs)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight values that equals compares, so equal members hash alike; booleans
        // are boxed, so true adds 1231 and false adds 1237.
        return Arrays.hashCode(new Object[] { getTag(), getServerType(), getClean(), getLiveErrors(),
                getLastErrorAgeMs(), getLiveWins(), getCurrent(), getLastRTTMs() });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Output looks like DnsGroupMember{Tag:a,ServerType:t,...,LastRTTMs:12,}, with a comma
        // after every field, the last one included.
        b.append("DnsGroupMember").append("{");
        b.append("Tag:").append(getTag()).append(",");
        b.append("ServerType:").append(getServerType()).append(",");
        b.append("Clean:").append(getClean()).append(",");
        b.append("LiveErrors:").append(getLiveErrors()).append(",");
        b.append("LastErrorAgeMs:").append(getLastErrorAgeMs()).append(",");
        b.append("LiveWins:").append(getLiveWins()).append(",");
        b.append("Current:").append(getCurrent()).append(",");
        b.append("LastRTTMs:").append(getLastRTTMs()).append(",");
        return b.append("}").toString();
    }
}
