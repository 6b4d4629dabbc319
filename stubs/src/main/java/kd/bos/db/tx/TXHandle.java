// Stand-in for the host platform: a transaction scope; closing it ends the scope (no-op here,
// a rollback mark is only remembered).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // nothing to commit or roll back in the in-memory store
    }

    @Override
    public String toString() {
        return name + (rollback ? " (rollback)" : "");
    }
}
