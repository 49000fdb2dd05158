/*
 * Before a ticket-return bill opens from the list, loads the stored bill by its key and, when its
 * salestatus is B, sets a different form caption; a bill opened without a key shows the default
 * caption.
 */
package kd.occ.ocgcm.formplugin.Ticketsreturn;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TicketsReturnList extends AbstractListPlugin {
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        // 编辑页面
        Object pkId =parameter.getPkId();
        // A new bill has no key and no status yet.
        if (pkId == null) {
            return;
        }
        // Read from cache by key, and only salestatus is used.
        DynamicObject ticketsReturnInfo = BusinessDataServiceHelper.loadSingleFromCache(pkId, "ocgcm_ticketsreturn");
        String saleStatus = ticketsReturnInfo.getString("salestatus");
        if("B".equals(saleStatus)){
            parameter.setCaption("待退款回收单");
        }
    }
}
