// Stand-in for gomobile's go.Seq (the Go reference tracker behind libbox's generated proxies):
// only the members that the proxies call. No Go side exists here, so references are not tracked.
package go;

public final class Seq {
    private Seq() {}

    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}
}
