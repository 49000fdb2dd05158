/*
 * Drives the ticket-return bill through its form model. The fixture gives a CNY org with a rate
 * table and a shop that is switched to USD, with a USD-to-CNY rate of 7. There are two tickets
 * with status "C" and cancel status "A": one worth 200 at the shop and one worth 100 with no
 * branch. The tests check header defaults and totals, the caption when a bill is reopened, the
 * shop and ticket lookups, copying, and how each pay row follows its return mode.
 */
package kd.occ.ocgcm.formplugin.Ticketsreturn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocgcm.formplugin.Fixture;

class TicketsReturnTest {

    private static final String FORM = "ocgcm_ticketsreturn";
    /**
     * Fields initialize in declaration order. The fixture clears the store and sets the request
     * org before the currency, pay type and tickets below are saved, and each test method gets a
     * fresh instance.
     */
    private final Fixture fixture = new Fixture();
    private final DynamicObject usd = Fixture.save("bd_currency", "number", "USD");
    private final DynamicObject cash = Fixture.save("dbd_paywaytype", "number", "CASH");
    private final DynamicObject t200 = ticket(fixture.shop, "C", "A", 200);
    /**
     * t200 is at the fixture shop and t100 has no recycling branch. Both count as returnable in
     * the lookups below.
     */
    private final DynamicObject t100 = ticket(null, "C", "A", 100);

    TicketsReturnTest() {
        // The shop was saved as CNY by the fixture and is switched to USD here. The rate row has
        // been in effect since the epoch, so getExChangeRate finds 7 for USD to CNY.
        fixture.shop.set("currency", usd);
        SaveServiceHelper.save(new DynamicObject[] {fixture.shop});
        Fixture.save("bd_exrate", "exratetable", fixture.rateTable, "currency", usd, "tocurrency", fixture.currency, "rate", 7,
                "effectdate", new Date(0));
    }

    private static DynamicObject ticket(DynamicObject shop, String status, String cancel, int amount) {
        return Fixture.save("ocdbd_ticketsinfo", "recyclebranchid", shop, "ticketstatus", status, "cancelstatus", cancel,
                "realsaleamount", amount);
    }

    private static Object norm(Object v) {
        // Reduces references to their primary keys and BigDecimals to exact ints, so an expected
        // 200 equals a stored 200. intValueExact throws on a fractional amount.
        return v instanceof DynamicObject d ? d.getPkValue() : v instanceof BigDecimal b ? b.intValueExact() : v;
    }

    private static void has(IDataModel m, int row, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            // The field name doubles as the assertion message, so a failure names the field.
            assertEquals(norm(kv[i + 1]), norm(m.getValue((String) kv[i], row)), (String) kv[i]);
        }
    }

    private static void f7(FormView bill, String key, DynamicObject... listed) {
        // Compares, in order, the records the lookup on key offers with the expected ones, both
        // reduced by norm.
        assertEquals(Stream.of(listed).map(TicketsReturnTest::norm).toList(),
                bill.showF7(key).stream().map(TicketsReturnTest::norm).toList());
    }

    private FormView billWithTicket() {
        FormView bill = FormView.open(FORM);
        IDataModel m = bill.getModel();
        // One ticket row that returns 150 of a 200 ticket, then an empty pay row, then a save so
        // the bill gets a key.
        m.createNewEntryRow("entryentity");
        m.setValue("ticketid", t200.getPkValue());
        m.setValue("returnamount", 150);
        m.createNewEntryRow("ticrreturnentry");
        bill.invokeOperation("save");
        return bill;
    }

    @Test
    void returnsATicketAndListsIt() {
        FormView bill = billWithTicket();
        IDataModel m = bill.getModel();
        // One ticket of 200 returned at 150 leaves a deduction of 200 - 150 = 50. The local
        // currency is the org's CNY and the settle currency is the shop's USD.
        has(m, -1, "branchid", fixture.shop, "localcurrencyid", fixture.currency, "settlecurrencyid", usd,
                "returnqty", 1, "amount", 200, "realretamount", 150, "retdeductionamt", 50);
        Object pk = m.getDataEntity().getPkValue();
        // The bill shows no caption until salestatus is B and the bill is saved. Opening with no
        // key also shows none.
        assertNull(ListView.openBill(FORM, pk).getFormShowParameter().caption);
        m.setValue("salestatus", "B");
        bill.invokeOperation("save");
        assertEquals("待退款回收单", ListView.openBill(FORM, pk).getFormShowParameter().caption);
        assertNull(ListView.openBill(FORM, null).getFormShowParameter().caption);
    }

    @Test
    void lookupsListOrgShopsAndReturnableTickets() {
        DynamicObject s2 = fixture.shop("S02", usd, "1");
        // A shop of another org, which the shop lookup must skip. Then three tickets the ticket
        // lookup must skip while the bill's default shop is S01: one at S02, one with status B and
        // one with cancel status B.
        Fixture.save("ocdbd_channel", "saleorg", Fixture.save("bos_org"), "enable", "1");
        ticket(s2, "C", "A", 1);
        ticket(null, "B", "A", 1);
        ticket(null, "C", "B", 1);
        FormView bill = FormView.open(FORM);
        IDataModel m = bill.getModel();
        // Deduction stays disabled while the bill has no ticket row.
        assertEquals(false, bill.enabled.get("retdeductionamt"));
        f7(bill, "branchid", fixture.shop, s2);
        f7(bill, "ticketid", t200, t100);
        m.createNewEntryRow("entryentity");
        m.setValue("ticketid", t200.getPkValue());
        // A ticket already on a row drops out of the lookup, which leaves only t100.
        f7(bill, "ticketid", t100);
        m.setValue("branchid", null);
        // With no shop chosen, the ticket lookup throws instead of listing.
        assertEquals("请选择业务组织和发售门店", assertThrows(KDBizException.class, () -> bill.showF7("ticketid")).getMessage());
        // Changing the org refreshes the local currency from the new org's currency.
        m.setValue("org", Fixture.save("bos_org", "currency", usd).getPkValue());
        has(m, -1, "localcurrencyid", usd);

        // Org id 0 means there is no current org. The shop lookup then returns null, and the
        // ticket lookup throws even with a shop set.
        RequestContext.set(new RequestContext("tester", 0));
        FormView noOrg = FormView.open(FORM);
        assertNull(noOrg.showF7("branchid"));
        noOrg.getModel().setValue("branchid", fixture.shop.getPkValue());
        assertThrows(KDBizException.class, () -> noOrg.showF7("ticketid"));
    }

    @Test
    void ticketRowsKeepTotalsAndACopyStartsEmpty() {
        FormView bill = billWithTicket();
        IDataModel m = bill.getModel();
        // A copy starts with no ticket or pay rows and with empty totals.
        IDataModel copy = FormView.copy(FORM, m.getDataEntity().getPkValue()).getModel();
        assertEquals(0, copy.getEntryEntity("entryentity").size() + copy.getEntryEntity("ticrreturnentry").size());
        has(copy, -1, "amount", null, "realretamount", null, "returnqty", null, "retdeductionamt", null);
        copy.createNewEntryRow("entryentity");
        copy.setValue("returnamount", 40);
        // On a row with no ticket, a return of 40 gives a real return of 40 and leaves the
        // deduction empty.
        has(copy, -1, "realretamount", 40, "retdeductionamt", null);

        assertEquals(true, bill.enabled.get("retdeductionamt"));
        // A manual deduction of 30 on the 200 ticket makes the real return 200 - 30 = 170.
        m.setValue("retdeductionamt", 30);
        has(m, -1, "realretamount", 170);
        m.createNewEntryRow("entryentity");
        m.setValue("ticketid", t100.getPkValue());
        // With t100 added, the worth is 200 + 100 = 300 and the returns are 150 (the new row has
        // none yet), so the deduction is 300 - 150 = 150.
        has(m, -1, "returnqty", 2, "amount", 300, "realretamount", 150, "retdeductionamt", 150);
        m.setValue("returnamount", 200);
        // A return of 200 on the second row gives 150 + 200 = 350, which is above the 300 worth,
        // and the deduction becomes empty.
        has(m, -1, "realretamount", 350, "retdeductionamt", null);
        m.deleteEntryRows("entryentity", new int[] {0, 1});
        // Removing both rows sets the count and the worth to 0 and disables the deduction again.
        has(m, -1, "returnqty", 0, "amount", 0);
        assertEquals(false, bill.enabled.get("retdeductionamt"));
    }

    @Test
    void payRowsFollowTheirModeEachOnItsRow() {
        // A return mode whose pay type is CASH, and a pay config with status C that offers that
        // mode in USD to the fixture shop.
        DynamicObject mode = Fixture.save("dbd_paychannel");
        mode.getDynamicObjectCollection("paywaytype").addNew().set("fbasedataid", cash);
        DynamicObject config = Fixture.save("dbd_payconfigs", "status", "C");
        config.getDynamicObjectCollection("entryentity").addNew().set("channel", mode);
        config.getDynamicObjectCollection("entryentity").get(0).set("currencyid", usd);
        config.getDynamicObjectCollection("treeentryentity").addNew().set("branch", fixture.shop);
        SaveServiceHelper.save(new DynamicObject[] {mode, config});
        IDataModel m = FormView.open(FORM).getModel();
        m.createNewEntryRow("ticrreturnentry");
        // A new pay row takes the org's rate table and exchange type 1 before any mode is chosen.
        has(m, 0, "exchangerateid", fixture.rateTable, "exchangetype", 1);
        m.setValue("retmodeid", mode.getPkValue(), 0);
        m.createNewEntryRow("ticrreturnentry");
        m.setValue("retmodeid", mode.getPkValue(), 1);
        // Row 0 is checked after row 1 also picks the mode. It keeps CASH, USD and the USD-to-CNY
        // rate of 7.
        has(m, 0, "paywaytypeid", cash, "retcurrencyid", usd, "exchangerate", 7);

        m.setValue("localcrypayamount", 5, 1);
        m.setValue("retamount", 5, 1);
        // Setting the return amount back to 0 clears that row's local-currency amount.
        m.setValue("retamount", 0, 1);
        has(m, 1, "localcrypayamount", null);
        // Clearing row 0's mode empties only row 0's derived fields, and row 1 keeps its own.
        m.setValue("retmodeid", null, 0);
        has(m, 0, "paywaytypeid", null, "retcurrencyid", null, "exchangerate", null);
        has(m, 1, "paywaytypeid", cash, "retcurrencyid", usd, "exchangerate", 7);
    }
}
