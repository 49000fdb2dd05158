package kd.occ.ocgcm.formplugin.ticketpublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocgcm.formplugin.Fixture;

class TicketsPublishTest {

    private static final String[] SUMS = {"publishqty", "amount", "realamount", "discountamount", "discountrate"};
    private final Fixture f = new Fixture();
    private final DynamicObject usd = Fixture.save("bd_currency");
    private final DynamicObject t1 = ticket("A", "A", null);
    private final DynamicObject t2 = ticket("B", "A", f.shop);
    private final DynamicObject pw = Fixture.save("dbd_paywaytype");
    private final DynamicObject card = save(Fixture.save("dbd_paychannel"), "paywaytype", "fbasedataid", pw);
    private final DynamicObject cash = Fixture.save("dbd_paychannel");

    {
        Fixture.save("bd_exrate", "exratetable", f.rateTable, "currency", usd, "tocurrency", f.currency, "rate", "7.10", "effectdate", new Date(0));
        f.shop.set("currency", usd);
        SaveServiceHelper.save(new DynamicObject[] {f.shop});
        config("A", "1", card, f.currency, f.shop);
        config("C", "1", card, usd, f.shop);
        config("C", "1", cash, usd, null);
        config("C", "0", cash, f.currency, null);
    }

    private FormView bill = FormView.open("ocgcm_ticketspublish");

    private static DynamicObject ticket(String status, String cancel, DynamicObject shop) {
        return Fixture.save("ocdbd_ticketsinfo", "ticketstatus", status, "cancelstatus", cancel, "publishbranchid", shop, "refsaleamount", "100.00");
    }

    private static DynamicObject save(DynamicObject obj, String entry, Object... keyValues) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static void config(String status, String mode, DynamicObject channel, DynamicObject cur, DynamicObject shop) {
        save(save(Fixture.save("dbd_payconfigs", "status", status, "controlmode", mode), "treeentryentity", "branch", shop),
                "entryentity", "channel", channel, "currencyid", cur);
    }

    private static String p(Object o) {
        return String.valueOf(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
    }

    private String s(int row, String... keys) {
        return Stream.of(keys).map(k -> p(bill.getModel().getValue(k, row))).collect(Collectors.joining(" "));
    }

    private int add(String entry) {
        return bill.getModel().createNewEntryRow(entry);
    }

    private void set(String key, Object value, int row) {
        bill.getModel().setValue(key, value instanceof DynamicObject ? p(value) : value, row);
    }

    private String f7(String key) {
        return bill.showF7(key).stream().map(TicketsPublishTest::p).collect(Collectors.joining(" "));
    }

    @Test
    void sellsATicketAtADiscountAndTakesPay() {
        assertEquals(p(f.shop) + " " + p(f.currency) + " " + p(usd) + false, s(-1, "branchid", "flocalcurrencyid", "settlecurrencyid") + bill.enabled.get("discountrate"));
        set("ticketid", t1, add("entryentity"));
        set("realsaleamount", "80.00", 0);
        assertEquals("1 100.00 80.00 20.00 80.00" + true, s(-1, SUMS) + bill.enabled.get("discountamount"));
        set("paymodeid", card, add("paymodeentry"));
        assertEquals(p(f.rateTable) + " 1 " + p(pw) + " " + p(usd) + " 7.10", s(0, "exchangerateid", "exchangetype", "paywaytypeid", "paycurrencyid", "exchangerate"));
    }

    @Test
    void looksUpOrgShopsAndFreeTickets() {
        DynamicObject other = f.shop("S02", f.currency, "0");
        Fixture.save("ocdbd_channel", "saleorg", Fixture.save("bos_org"));
        ticket("C", "A", null);
        ticket("A", "B", null);
        ticket("A", "A", other);
        assertEquals(p(f.shop) + " " + p(other), f7("branchid"));
        assertEquals(p(t1) + " " + p(t2), f7("ticketid"));
        set("ticketid", t1, add("entryentity"));
        assertEquals(p(t2), f7("ticketid"));
        set("branchid", null, 0);
        assertEquals("请选择业务组织和发售门店", assertThrows(KDBizException.class, () -> bill.showF7("ticketid")).getMessage());
        set("org", null, 0);
        assertNull(bill.showF7("branchid"));
    }

    @Test
    void discountsFollowRowsAndTypingAndACopyStartsEmpty() {
        set("ticketid", t1, add("entryentity"));
        set("realsaleamount", "120.00", 0);
        assertEquals("1 100.00 120.00 null null", s(-1, SUMS));
        set("discountrate", "20", 0);
        assertEquals("1 100.00 80.00 20.00 20", s(-1, SUMS));
        set("discountamount", "30.00", 0);
        assertEquals("1 100.00 70.00 30.00 70.00", s(-1, SUMS));
        add("entryentity");
        set("ticketid", t2, add("entryentity"));
        assertEquals("2 200.00 120.00 80.00 60.00", s(-1, SUMS));
        add("paymodeentry");
        bill.invokeOperation("save");
        FormView copy = FormView.copy("ocgcm_ticketspublish", bill.getModel().getDataEntity().getPkValue());
        bill.getModel().deleteEntryRows("entryentity", new int[] {0, 1, 2});
        assertEquals("0 0 0 null null" + false, s(-1, SUMS) + bill.enabled.get("discountamount"));
        bill = copy;
        assertEquals("null null null null null null null", s(0, "ticketid", "exchangetype") + " " + s(-1, SUMS));
    }

    @Test
    void payRowsGetCurrencyAndRateEachOnItsOwn() {
        set("paymodeid", card, add("paymodeentry"));
        set("paymodeid", cash, add("paymodeentry"));
        set("paycurrencyid", f.currency, 0);
        assertEquals("1 null " + p(f.currency) + " 1", s(0, "exchangerate") + " " + s(1, "paywaytypeid", "paycurrencyid", "exchangerate"));
        set("localcrypayamount", "1", 0);
        set("localcrypayamount", "1", 1);
        set("payamount", "9", 1);
        set("payamount", "0", 1);
        set("exchangerateid", null, 0);
        assertEquals("null null null 1", s(0, "exchangerate", "localcrypayamount") + " " + s(1, "localcrypayamount", "exchangerate"));
        set("paymodeid", null, 0);
        assertEquals("null null " + p(f.currency), s(0, "paywaytypeid", "paycurrencyid") + " " + s(1, "paycurrencyid"));
    }
}
