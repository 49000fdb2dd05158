package kd.occ.ocbase.common.enums;

/**
 * A ticket's status; getName() gives the code stored in ticketstatus.
 */
public enum TicketStatusEnum {
    NO_MAKE("A"),
    RECEIVED("B"),
    SEND("C");

    private final String code;

    TicketStatusEnum(String code) {
        this.code = code;
    }

    public String getName() {
        return code;
    }
}
