package kd.occ.ocdbd.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The shops (ocdbd_channel) that belong to a sales org.
 */
public class OwnerUtil {

    /**
     * Ids of the org's shops in id order; onlyEnabled keeps those with enable "1".
     */
    public static List<Object> getOwnerIds(long orgId, boolean onlyEnabled) {
        QFilter filter = new QFilter("saleorg", "=", orgId);
        if (onlyEnabled) {
            filter.and("enable", "=", "1");
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_channel", "id", filter.toArray());
        List<Object> ownerIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ownerIds.add(row.getLong("id"));
        }
        return ownerIds;
    }

    public static Object getDefaultOwnerId(List<Object> ownerIds) {
        return ownerIds == null || ownerIds.isEmpty() ? null : ownerIds.get(0);
    }

    /**
     * Limits a lookup to the org's shops.
     */
    public static QFilter getOwnerIdsFilter(long orgId) {
        return new QFilter("id", "in", getOwnerIds(orgId, false));
    }
}
