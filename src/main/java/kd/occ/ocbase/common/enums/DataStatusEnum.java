package kd.occ.ocbase.common.enums;

/**
 * Data status codes; compared with a ticket's cancelstatus, so SAVED agrees with
 * CancelStatusEnum.NOCANCEL.
 */
public class DataStatusEnum {
    public static final String SAVED = "A";
}
