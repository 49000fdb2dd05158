package kd.occ.ocbase.common.pojo;

import java.util.List;

import kd.occ.ocbase.common.enums.TicketFlowOperTypeEnum;

/**
 * What a batch of ticket action flows records: the ticket ids, the operation and the bill form.
 */
public class TicketFlowParamVO {
    private List<Long> billIdList;
    private TicketFlowOperTypeEnum operType;
    private String billFormId;

    public List<Long> getBillIdList() {
        return billIdList;
    }

    public void setBillIdList(List<Long> billIdList) {
        this.billIdList = billIdList;
    }

    public TicketFlowOperTypeEnum getOperType() {
        return operType;
    }

    public void setOperType(TicketFlowOperTypeEnum operType) {
        this.operType = operType;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
