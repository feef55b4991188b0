// Stand-in for libbox's StringIterator (sing-box core, not served).
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();

    int len();
}
