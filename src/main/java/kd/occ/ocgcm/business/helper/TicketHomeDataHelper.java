/*
 * Builds the rows of the ticket-situation chart. It loads every ticket type and sorts the types by
 * number. It then reads the flows with billstatus "C" once and tallies them into two maps keyed by
 * type id. Last, it emits one map per type with the name and both counts. Types with no matching
 * flow get 0, and flows whose opertype is neither "3" nor "2" are ignored.
 */
package kd.occ.ocgcm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Issued and written-off counts per ticket type for the home chart.
 */
public class TicketHomeDataHelper {

    /**
     * One map per ticket type in number order: "name", "publishnumber" (audited flows of
     * opertype "3") and "writeoffnember" (opertype "2"), counts as Long.
     */
    public static List<Map<String, Object>> getTicketTypeData() {
        DynamicObject[] types = BusinessDataServiceHelper.load("ocdbd_ticketstype", "number,name", new QFilter[0]);
        // Sorting by number, with nulls first, fixes the chart order whatever order the load
        // returns: T01 comes before T02.
        Arrays.sort(types, Comparator.comparing((DynamicObject type) -> type.getString("number"),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        Map<Long, Long> published = new HashMap<>();
        Map<Long, Long> writtenOff = new HashMap<>();
        // A single query serves all types, so the number of queries does not grow with the number
        // of types.
        for (DynamicObject flow : QueryServiceHelper.query("ocgcm_ticketactionflow", "tickettypeid,opertype",
                new QFilter("billstatus", "=", "C").toArray())) {
            if ("3".equals(flow.getString("opertype"))) {
                // merge starts a type at 1 and adds 1 for each further flow, so two "3" flows of
                // one type give 2.
                published.merge(flow.getLong("tickettypeid"), 1L, Long::sum);
            } else if ("2".equals(flow.getString("opertype"))) {
                writtenOff.merge(flow.getLong("tickettypeid"), 1L, Long::sum);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>(types.length);
        for (DynamicObject type : types) {
            // The id is read as a long, like the flow loop's keys, so the boxed Long lookups
            // match.
            long typeId = DynamicObjectUtils.getPkValue(type);
            // LinkedHashMap keeps the keys in the order put: name, then issued, then written off.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", type.getString("name"));
            row.put("publishnumber", published.getOrDefault(typeId, 0L));
            row.put("writeoffnember", writtenOff.getOrDefault(typeId, 0L));
            result.add(row);
        }
        return result;
    }
}
