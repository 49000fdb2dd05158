/*
 * Writes one action-flow record for each ticket a batch names. The tickets are loaded by id, and
 * each flow copies the ticket's type and making branch. The form id and the operation code come
 * from the parameter. All flows get billstatus "C" and the same timestamps, and they are saved in
 * a single call.
 */
package kd.occ.ocdbd.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;

/**
 * Records ticket action flows (ocgcm_ticketactionflow).
 */
public class TicketActionFlowHelper {

    /**
     * Saves one audited flow per ticket in the parameter's id list.
     */
    public static void saveTicketActionFLow(TicketFlowParamVO param) {
        List<Long> ticketIds = param.getBillIdList();
        // A null or empty id list returns before any query, so nothing is loaded or saved.
        if (ticketIds == null || ticketIds.isEmpty()) {
            return;
        }
        DynamicObject[] tickets = BusinessDataServiceHelper.load("ocdbd_ticketsinfo", "tickettypeid,makebranchid",
                new QFilter("id", "in", ticketIds).toArray());
        // Both times are read once, so every flow in the batch has the same create and modify time
        // and the same business date.
        Date now = TimeServiceHelper.now();
        Date today = TimeServiceHelper.today();
        DynamicObject[] flows = new DynamicObject[tickets.length];
        for (int i = 0; i < tickets.length; i++) {
            DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocgcm_ticketactionflow");
            flow.set("ticketid", tickets[i]);
            flow.set("tickettypeid", tickets[i].getDynamicObject("tickettypeid"));
            flow.set("branchid", tickets[i].getDynamicObject("makebranchid"));
            flow.set("billformid", param.getBillFormId());
            // The parameter must carry an operation type. A null one throws NullPointerException
            // here, before anything is saved.
            flow.set("opertype", param.getOperType().getValue());
            flow.set("bizdate", today);
            // Status "C" is the value TicketHomeDataHelper filters on, so flows written here count
            // in the home chart.
            flow.set("billstatus", "C");
            flow.set("createtime", now);
            flow.set("modifytime", now);
            flows[i] = flow;
        }
        SaveServiceHelper.save(flows);
    }
}
