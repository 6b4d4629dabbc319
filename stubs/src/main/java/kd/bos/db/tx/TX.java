// Stand-in for the host platform: opens a transaction scope; the in-memory store has no
// transactions, so the scope only runs its body.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}
