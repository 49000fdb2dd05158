package kd.occ.ocbase.common.enums;

/**
 * Cancel status codes stored in a ticket's cancelstatus.
 */
public class CancelStatusEnum {
    public static final String NOCANCEL = "A";
}
