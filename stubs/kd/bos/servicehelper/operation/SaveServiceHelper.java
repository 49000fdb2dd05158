// Stand-in for the host platform: saves records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves each record, giving it an id on its first save. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }
}
