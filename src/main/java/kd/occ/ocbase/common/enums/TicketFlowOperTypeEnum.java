package kd.occ.ocbase.common.enums;

/**
 * The operation a ticket action flow records; getValue() gives the code stored in opertype.
 */
public enum TicketFlowOperTypeEnum {
    TICKET_MAKE("1");

    private final String value;

    TicketFlowOperTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
