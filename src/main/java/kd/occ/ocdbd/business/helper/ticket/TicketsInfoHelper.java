package kd.occ.ocdbd.business.helper.ticket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.CancelStatusEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.TicketRuleCodeHelper;

/**
 * Makes the tickets (ocdbd_ticketsinfo) of make bills.
 */
public class TicketsInfoHelper {

    /**
     * Makes qty tickets for each bill, numbered from its ticket type's code rule, and advances the
     * rule by qty. Returns the tickets' ids and numbers in number order, empty when none were
     * made. The third argument has no use here.
     */
    public static List<TicketsInfoVO> saveTicketsInfo(List<Long> billIds, String billFormId, String third) {
        List<TicketsInfoVO> result = new ArrayList<>();
        for (Long billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billFormId);
            DynamicObject ticketType = DynamicObjectUtils.getDynamicObject(bill, "ticketstypeid");
            long ruleId = DynamicObjectUtils.getPkValue(ticketType, "ticketcoderule");
            int qty = DynamicObjectUtils.getInt(bill, "qty");
            if (qty <= 0 || ruleId == 0) {
                continue;
            }
            List<String> numbers = TicketRuleCodeHelper.getTicketCode(ruleId, qty);
            Date now = TimeServiceHelper.now();
            DynamicObject[] tickets = new DynamicObject[numbers.size()];
            for (int i = 0; i < tickets.length; i++) {
                DynamicObject ticket = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketsinfo");
                ticket.set("number", numbers.get(i));
                ticket.set("tickettypeid", ticketType);
                ticket.set("ticketvalue", ticketType.getBigDecimal("ticketvalue"));
                ticket.set("refsaleamount", ticketType.getBigDecimal("ticketvalue"));
                ticket.set("starttime", bill.getDate("startdate"));
                ticket.set("endtime", bill.getDate("enddate"));
                ticket.set("makebranchid", bill.getDynamicObject("makebranchid"));
                ticket.set("ticketstatus", TicketStatusEnum.NO_MAKE.getName());
                ticket.set("cancelstatus", CancelStatusEnum.NOCANCEL);
                ticket.set("maketime", now);
                tickets[i] = ticket;
            }
            SaveServiceHelper.save(tickets);
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "ocdbd_tictcoderule");
            rule.set("currentserialnum", rule.getLong("currentserialnum") + qty);
            SaveServiceHelper.update(rule);
            // The numbers were generated in serial order, so the list is already in number order.
            for (DynamicObject ticket : tickets) {
                TicketsInfoVO vo = new TicketsInfoVO();
                vo.setId(DynamicObjectUtils.getPkValue(ticket));
                vo.setNumber(ticket.getString("number"));
                result.add(vo);
            }
        }
        return result;
    }
}
