package kd.occ.ocdbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Ticket numbers from a code rule (ocdbd_tictcoderule).
 */
public class TicketRuleCodeHelper {

    /**
     * The next count numbers after the rule's current serial: prefix plus the serial, zero-padded
     * to serialnumlength. The rule is only read; the caller advances it.
     */
    public static List<String> getTicketCode(long ruleId, int count) {
        List<String> codes = new ArrayList<>();
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "ocdbd_tictcoderule");
        if (rule == null) {
            return codes;
        }
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        int length = rule.getInt("serialnumlength");
        long current = rule.getLong("currentserialnum");
        for (int i = 1; i <= count; i++) {
            String serial = String.valueOf(current + i);
            codes.add(prefix + "0".repeat(Math.max(0, length - serial.length())) + serial);
        }
        return codes;
    }
}
