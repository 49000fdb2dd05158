/*
 * Exercises the ticket-publish bill form end to end. The instance fields and the initializer block
 * save a USD currency, a USD-to-local rate of 7.10, two tickets, two pay channels and four pay
 * configs, and only then open the bill. JUnit creates a new instance for each test, so each test
 * starts from freshly saved records. Field initializers and the block run in source order, so the
 * shop is already in USD when the form opens. Tests drive the form through set, add and f7, and
 * check many fields at once by comparing one space-joined string built by values.
 */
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

    /**
     * Header totals in a fixed order. One ticket of 100.00 sold for 80.00 renders as "1 100.00
     * 80.00 20.00 80.00": the discount is 100 − 80 and the rate is the share actually paid, 80 /
     * 100 × 100.
     */
    private static final String[] SUMS = {"publishqty", "amount", "realamount", "discountamount", "discountrate"};
    private final Fixture fixture = new Fixture();
    private final DynamicObject usd = Fixture.save("bd_currency");
    /**
     * Both tickets are status "A" and cancel status "A" with a reference price of 100.00. t1 has
     * no shop and t2 has the fixture shop, and the lookup test expects both to be offered.
     */
    private final DynamicObject t1 = ticket("A", "A", null);
    private final DynamicObject t2 = ticket("B", "A", fixture.shop);
    private final DynamicObject pw = Fixture.save("dbd_paywaytype");
    /**
     * The card channel gets one "paywaytype" entry row pointing at pw, which is where a card pay
     * row's pay way type comes from. Cash has no such row, so its pay way type stays null.
     */
    private final DynamicObject card = save(Fixture.save("dbd_paychannel"), "paywaytype", "fbasedataid", pw);
    private final DynamicObject cash = Fixture.save("dbd_paychannel");

    {
        // Effective from the epoch, so any bill date finds this rate and a USD pay row gets 7.10.
        Fixture.save("bd_exrate", "exratetable", fixture.rateTable, "currency", usd, "tocurrency", fixture.currency, "rate", "7.10", "effectdate", new Date(0));
        // With the shop saved in USD, the bill defaults its settlement currency to USD while the
        // local currency stays the fixture currency.
        fixture.shop.set("currency", usd);
        SaveServiceHelper.save(new DynamicObject[] {fixture.shop});
        // The tests expect these configs to give a card row USD and a cash row the local currency.
        config("A", "1", card, fixture.currency, fixture.shop);
        config("C", "1", card, usd, fixture.shop);
        config("C", "1", cash, usd, null);
        config("C", "0", cash, fixture.currency, null);
    }

    private FormView bill = FormView.open("ocgcm_ticketspublish");

    private static DynamicObject ticket(String status, String cancel, DynamicObject shop) {
        return Fixture.save("ocdbd_ticketsinfo", "ticketstatus", status, "cancelstatus", cancel, "publishbranchid", shop, "refsaleamount", "100.00");
    }

    /**
     * Adds one row to the named entry collection, fills it from alternating key/value arguments,
     * saves the whole record and returns it so calls can nest as in config. Arguments must come in
     * pairs.
     */
    private static DynamicObject save(DynamicObject obj, String entry, Object... keyValues) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * The inner save adds a branch row (an empty branch when shop is null) to the tree entry; the
     * outer save adds the channel and currency row.
     */
    private static void config(String status, String mode, DynamicObject channel, DynamicObject cur, DynamicObject shop) {
        save(save(Fixture.save("dbd_payconfigs", "status", status, "controlmode", mode), "treeentryentity", "branch", shop),
                "entryentity", "channel", channel, "currencyid", cur);
    }

    private static String pk(Object o) {
        // String.valueOf turns null into "null", which is why expected strings hold a literal
        // "null" for empty fields.
        return String.valueOf(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
    }

    /**
     * Tests pass -1 to read header fields and a row index to read entry fields.
     */
    private String values(int row, String... keys) {
        return Stream.of(keys).map(k -> pk(bill.getModel().getValue(k, row))).collect(Collectors.joining(" "));
    }

    private int add(String entry) {
        return bill.getModel().createNewEntryRow(entry);
    }

    private void set(String key, Object value, int row) {
        // Records are set by primary key, as a lookup pick would set them.
        bill.getModel().setValue(key, value instanceof DynamicObject ? pk(value) : value, row);
    }

    private String f7(String key) {
        return bill.showF7(key).stream().map(TicketsPublishTest::pk).collect(Collectors.joining(" "));
    }

    @Test
    void sellsATicketAtADiscountAndTakesPay() {
        // Header defaults: the fixture shop, the fixture currency as local currency, USD as
        // settlement currency, and a locked discount rate.
        assertEquals(pk(fixture.shop) + " " + pk(fixture.currency) + " " + pk(usd) + false, values(-1, "branchid", "flocalcurrencyid", "settlecurrencyid") + bill.enabled.get("discountrate"));
        set("ticketid", t1, add("entryentity"));
        set("realsaleamount", "80.00", 0);
        // Once a ticket row exists, the discount amount becomes editable.
        assertEquals("1 100.00 80.00 20.00 80.00" + true, values(-1, SUMS) + bill.enabled.get("discountamount"));
        set("paymodeid", card, add("paymodeentry"));
        // The card row takes the fixture rate table, exchange type "1", pw, USD from the config,
        // and 7.10 from the saved rate.
        assertEquals(pk(fixture.rateTable) + " 1 " + pk(pw) + " " + pk(usd) + " 7.10", values(0, "exchangerateid", "exchangetype", "paywaytypeid", "paycurrencyid", "exchangerate"));
    }

    @Test
    void looksUpOrgShopsAndFreeTickets() {
        // The second shop must appear in the shop lookup. The next lines add a channel of another
        // org, which must not appear, and three tickets the ticket lookup must skip: one with
        // status "C", one with cancel status "B", and one bound to the second shop.
        DynamicObject other = fixture.shop("S02", fixture.currency, "0");
        Fixture.save("ocdbd_channel", "saleorg", Fixture.save("bos_org"));
        ticket("C", "A", null);
        ticket("A", "B", null);
        ticket("A", "A", other);
        assertEquals(pk(fixture.shop) + " " + pk(other), f7("branchid"));
        assertEquals(pk(t1) + " " + pk(t2), f7("ticketid"));
        set("ticketid", t1, add("entryentity"));
        // A ticket already on a row is no longer offered.
        assertEquals(pk(t2), f7("ticketid"));
        set("branchid", null, 0);
        // Without a shop, the ticket lookup refuses with a message asking for both an org and a
        // shop.
        assertEquals("请选择业务组织和发售门店", assertThrows(KDBizException.class, () -> bill.showF7("ticketid")).getMessage());
        set("org", Fixture.save("bos_org", "currency", usd), 0);
        // Choosing an org that has a currency resets the local currency to that currency.
        assertEquals(pk(usd), values(-1, "flocalcurrencyid"));
        set("org", null, 0);
        // With no org, the shop lookup gives null rather than a list.
        assertNull(bill.showF7("branchid"));
    }

    @Test
    void discountsFollowRowsAndTypingAndACopyStartsEmpty() {
        set("ticketid", t1, add("entryentity"));
        set("realsaleamount", "120.00", 0);
        // Selling above the 100.00 reference price leaves the discount amount and rate null.
        assertEquals("1 100.00 120.00 null null", values(-1, SUMS));
        bill.getModel().deleteEntryRows("entryentity", new int[] {add("entryentity")});
        assertEquals("1 100.00 120.00 null null", values(-1, SUMS));
        set("discountrate", "20", 0);
        // Typing a header rate of 20 sets the real amount to 100 × 20% = 20.00 and the discount to
        // 80.00.
        assertEquals("1 100.00 20.00 80.00 20", values(-1, SUMS));
        set("discountamount", "30.00", 0);
        // Typing a 30.00 discount works backwards: real amount 100 − 30 = 70.00, rate 70.00.
        assertEquals("1 100.00 70.00 30.00 70.00", values(-1, SUMS));
        add("entryentity");
        set("ticketid", t2, add("entryentity"));
        // The blank row is not counted, so quantity is 2 and amount is 200.00. The discount is 200
        // − 120 = 80.00 and the rate is 120 / 200 × 100 = 60.00.
        assertEquals("2 200.00 120.00 80.00 60.00", values(-1, SUMS));
        add("paymodeentry");
        bill.invokeOperation("save");
        // The copy is opened from the saved bill before the original's rows are removed.
        FormView copy = FormView.copy("ocgcm_ticketspublish", bill.getModel().getDataEntity().getPkValue());
        bill.getModel().deleteEntryRows("entryentity", new int[] {0, 1, 2});
        // With every ticket row gone, the totals fall to 0, both discount fields to null, and the
        // discount amount is locked again.
        assertEquals("0 0 0 null null" + false, values(-1, SUMS) + bill.enabled.get("discountamount"));
        bill = copy;
        assertEquals("null null null null null null null", values(0, "ticketid", "exchangetype") + " " + values(-1, SUMS));
        set("realsaleamount", "50.00", add("entryentity"));
        // In the copy, a row holding only a real amount adds that amount to the total while
        // quantity and amount stay null.
        assertEquals("null null 50.00 null null", values(-1, SUMS));
    }

    @Test
    void payRowsGetCurrencyAndRateEachOnItsOwn() {
        set("paymodeid", card, add("paymodeentry"));
        set("paymodeid", cash, add("paymodeentry"));
        set("paycurrencyid", fixture.currency, 0);
        // Row 0 set to the local currency gets rate 1. The cash row has no pay way type and its
        // own local currency at rate 1.
        assertEquals("1 null " + pk(fixture.currency) + " 1", values(0, "exchangerate") + " " + values(1, "paywaytypeid", "paycurrencyid", "exchangerate"));
        set("localcrypayamount", "1", 0);
        set("localcrypayamount", "1", 1);
        set("payamount", "9", 1);
        set("payamount", "0", 1);
        set("exchangerateid", null, 0);
        // Clearing row 0's rate table empties its rate and local amount. On row 1, after the pay
        // amount goes to 9 and then 0, the local amount ends null and the rate stays 1.
        assertEquals("null null null 1", values(0, "exchangerate", "localcrypayamount") + " " + values(1, "localcrypayamount", "exchangerate"));
        set("paymodeid", null, 0);
        // Clearing row 0's pay mode clears its pay way type and currency but leaves row 1's
        // currency as it was.
        assertEquals("null null " + pk(fixture.currency), values(0, "paywaytypeid", "paycurrencyid") + " " + values(1, "paycurrencyid"));
    }
}
