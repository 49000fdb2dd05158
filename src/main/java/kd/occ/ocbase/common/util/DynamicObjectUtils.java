package kd.occ.ocbase.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe reads of a record's values.
 */
public class DynamicObjectUtils {

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }

    public static String getString(DynamicObject obj, String key) {
        return obj == null ? null : obj.getString(key);
    }

    public static int getInt(DynamicObject obj, String key) {
        return obj == null ? 0 : obj.getInt(key);
    }

    public static Date getDate(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDate(key);
    }

    /**
     * The record's id, 0 when there is no record.
     */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        return ((Number) obj.getPkValue()).longValue();
    }

    /**
     * The id of the basedata record under basedataKey, 0 when it is empty.
     */
    public static long getPkValue(DynamicObject obj, String basedataKey) {
        return getPkValue(getDynamicObject(obj, basedataKey));
    }
}
