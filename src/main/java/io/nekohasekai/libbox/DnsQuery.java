/*
 * Java handle for a Go-side DNS query record. Its domain, query type, rcode, TTL, source, failed
 * flag, error, server, server type, fanned and survival flags and process info are native
 * properties with getters and setters. answers, attempts, groupPath and outbound hand back
 * iterator proxies instead. refnum names the Go object, trackGoRef ties it to this proxy, and
 * incRefnum bumps it when the handle is passed to Go. equals and hashCode cover the twelve
 * properties but none of the four iterator methods, so queries with different answers can still
 * compare equal.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class DnsQuery implements Seq.Proxy {
    static {
        // Makes Libbox initialize before any native method here runs.
        Libbox.touch();
    }

    /**
     * Handle of the Go object; it is the only state held in Java.
     */
    public final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go reference before the handle leaves for the Go side.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing Go object by its handle.
     */
    DnsQuery(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DnsQuery() {
        // Creates a new Go object and registers this proxy for it with Seq.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /**
     * These four calls return iterator proxies over Go-side data; none of them has a setter in
     * this class.
     */
    public native DnsAnswerIterator answers();

    public native DnsGroupAttemptIterator attempts();

    public native String getDNSServer();

    public native String getDNSServerType();

    public native String getDomain();

    public native String getError();

    public native boolean getFailed();

    public native boolean getFanned();

    /**
     * The result may be null; equals and hashCode both accept a null ProcessInfo.
     */
    public native ProcessInfo getProcessInfo();

    public native int getQueryType();

    public native int getRcode();

    public native String getSource();

    public native boolean getSurvival();

    public native int getTTL();

    public native StringIterator groupPath();

    public native StringIterator outbound();

    public native void setDNSServer(String p0);

    public native void setDNSServerType(String p0);

    public native void setDomain(String p0);

    public native void setError(String p0);

    public native void setFailed(boolean p0);

    public native void setFanned(boolean p0);

    public native void setProcessInfo(ProcessInfo p0);

    public native void setQueryType(int p0);

    public native void setRcode(int p0);

    public native void setSource(String p0);

    public native void setSurvival(boolean p0);

    public native void setTTL(int p0);

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null on its own, so the explicit null check only short-circuits.
        if (o == null || !(o instanceof DnsQuery))
            return false;
        DnsQuery that = (DnsQuery) o;
        String thisDomain = this.getDomain();
        String thatDomain = that.getDomain();
        // Null-safe string comparison: both null counts as equal.
        if (thisDomain == null) {
            if (thatDomain != null)
                return false;
        } else {
            if (!thisDomain.equals(thatDomain))
                return false;
        }
        int thisQueryType = this.getQueryType();
        int thatQueryType = that.getQueryType();
        // Numeric fields compare with !=, and the method stops at the first difference.
        if (thisQueryType != thatQueryType)
            return false;
        int thisRcode = this.getRcode();
        int thatRcode = that.getRcode();
        if (thisRcode != thatRcode)
            return false;
        int thisTTL = this.getTTL();
        int thatTTL = that.getTTL();
        if (thisTTL != thatTTL)
            return false;
        String thisSource = this.getSource();
        String thatSource = that.getSource();
        if (thisSource == null) {
            if (thatSource != null)
                return false;
        } else {
            if (!thisSource.equals(thatSource))
                return false;
        }
        boolean thisFailed = this.getFailed();
        boolean thatFailed = that.getFailed();
        if (thisFailed != thatFailed)
            return false;
        String thisError = this.getError();
        String thatError = that.getError();
        if (thisError == null) {
            if (thatError != null)
                return false;
        } else {
            if (!thisError.equals(thatError))
                return false;
        }
        String thisDNSServer = this.getDNSServer();
        String thatDNSServer = that.getDNSServer();
        if (thisDNSServer == null) {
            if (thatDNSServer != null)
                return false;
        } else {
            if (!thisDNSServer.equals(thatDNSServer))
                return false;
        }
        String thisDNSServerType = this.getDNSServerType();
        String thatDNSServerType = that.getDNSServerType();
        if (thisDNSServerType == null) {
            if (thatDNSServerType != null)
                return false;
        } else {
            if (!thisDNSServerType.equals(thatDNSServerType))
                return false;
        }
        boolean thisFanned = this.getFanned();
        boolean thatFanned = that.getFanned();
        if (thisFanned != thatFanned)
            return false;
        boolean thisSurvival = this.getSurvival();
        boolean thatSurvival = that.getSurvival();
        if (thisSurvival != thatSurvival)
            return false;
        // ProcessInfo equality is delegated to ProcessInfo.equals, so that class's rules decide
        // this field.
        ProcessInfo thisProcessInfo = this.getProcessInfo();
        ProcessInfo thatProcessInfo = that.getProcessInfo();
        if (thisProcessInfo == null) {
            if (thatProcessInfo != null)
                return false;
        } else {
            if (!thisProcessInfo.equals(thatProcessInfo))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve values, in the same order, as equals; a null string or
        // ProcessInfo adds 0 at its position.
        return Arrays.hashCode(new Object[] { getDomain(), getQueryType(), getRcode(), getTTL(), getSource(),
                getFailed(), getError(), getDNSServer(), getDNSServerType(), getFanned(), getSurvival(),
                getProcessInfo() });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Output looks like DnsQuery{Domain:d,QueryType:1,...,ProcessInfo:null,}, with a comma
        // after every field.
        b.append("DnsQuery").append("{");
        b.append("Domain:").append(getDomain()).append(",");
        b.append("QueryType:").append(getQueryType()).append(",");
        b.append("Rcode:").append(getRcode()).append(",");
        b.append("TTL:").append(getTTL()).append(",");
        b.append("Source:").append(getSource()).append(",");
        b.append("Failed:").append(getFailed()).append(",");
        b.append("Error:").append(getError()).append(",");
        b.append("DNSServer:").append(getDNSServer()).append(",");
        b.append("DNSServerType:").append(getDNSServerType()).append(",");
        b.append("Fanned:").append(getFanned()).append(",");
        b.append("Survival:").append(getSurvival()).append(",");
        b.append("ProcessInfo:").append(getProcessInfo()).append(",");
        return b.append("}").toString();
    }
}
