// Stand-in for the host platform: starts a transaction on the in-memory store.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
