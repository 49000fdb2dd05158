// Stand-in for the host platform: a transaction; marked for rollback, closing undoes its writes.
package kd.bos.db.tx;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;

public class TXHandle implements AutoCloseable {

    private final Map<String, TreeMap<Long, DynamicObject>> before = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(before);
        }
    }
}
