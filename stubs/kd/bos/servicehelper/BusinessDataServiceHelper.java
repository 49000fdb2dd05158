// Stand-in for the host platform: loads whole records from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * This reads the store straight, with no cache in between, unlike the platform's method of the
     * same name.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /** The first match in id order, whatever the field list; null when none. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entity, Arrays.asList(filters));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Whole records come back whatever selectFields names, unlike the platform, which loads only
     * the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Store.find(entity, Arrays.asList(filters)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}
