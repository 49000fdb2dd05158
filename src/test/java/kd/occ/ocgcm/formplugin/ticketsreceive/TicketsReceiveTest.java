/*
 * Tests the ticket-receive bill: header defaults from the user's org and shop, picking tickets
 * from the lookup, the quantity and amount totals, the lookup filters, and what changing org or
 * shop clears. Each instance saves a USD currency and two free tickets, one worth 50 at the
 * fixture shop and one worth 100 with no shop. pick adds one entry row per argument. totals
 * renders qty and amount as one string, so the open form and a reloaded record are compared the
 * same way.
 */
package kd.occ.ocgcm.formplugin.ticketsreceive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocgcm.formplugin.Fixture;

class TicketsReceiveTest {

    private static final String FORM = "ocgcm_ticketsreceive";
    private final Fixture fixture = new Fixture();
    private final DynamicObject usd = Fixture.save("bd_currency", "number", "USD", "name", "USD");
    private final DynamicObject t50 = ticket("G1", fixture.shop, "A", "A", 50);
    /**
     * Both tickets are status "A" and cancel status "A". The lookup offers the shopless ticket as
     * well as the shop's.
     */
    private final DynamicObject t100 = ticket("G2", null, "A", "A", 100);

    private static DynamicObject ticket(String number, DynamicObject shop, String status, String cancel, int value) {
        return Fixture.save("ocdbd_ticketsinfo", "number", number, "receivebranchid", shop, "ticketstatus", status,
                "cancelstatus", cancel, "ticketvalue", value);
    }

    private static List<Object> ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static Object pk(FormView bill, String key) {
        DynamicObject value = (DynamicObject) bill.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    /** A new row per ticket id; null leaves the row blank. */
    private static void pick(FormView bill, Object... tickets) {
        for (Object ticket : tickets) {
            // A row is created even for a null argument, which gives a blank row that the totals
            // must ignore.
            int row = bill.getModel().createNewEntryRow("entryentity");
            if (ticket != null) {
                bill.getModel().setValue("ticketsid", ticket, row);
            }
        }
    }

    private static String totals(DynamicObject bill) {
        // stripTrailingZeros turns 150.00 into "150", and toPlainString avoids the exponent form,
        // such as 1E+2, that stripping gives for 100.
        return bill.getInt("qty") + " " + bill.getBigDecimal("amount").stripTrailingZeros().toPlainString();
    }

    @Test
    void receivesTicketsPickedFromTheLookup() {
        FormView bill = FormView.open(FORM);
        // Shop, currency and settlement currency all default from the fixture.
        assertEquals(fixture.shop.getPkValue(), pk(bill, "branchid"));
        assertEquals(fixture.currency.getPkValue(), pk(bill, "currencyid"));
        assertEquals(fixture.currency.getPkValue(), pk(bill, "settlecurrencyid"));
        // Picks every ticket the lookup offers, in lookup order; the saved rows keep that order.
        pick(bill, ids(bill.showF7("ticketsid")).toArray());
        // Two tickets, 50 + 100 = 150.
        assertEquals("2 150", totals(bill.getModel().getDataEntity()));
        bill.invokeOperation("save");
        // The bill is reloaded from storage so that totals and rows are checked as saved.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(), FORM);
        assertEquals("2 150", totals(saved));
        assertEquals(List.of(t50.getPkValue(), t100.getPkValue()), saved.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getDynamicObject("ticketsid").getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void countsOnlyRowsWithATicketAndRecountsOnDelete() {
        FormView bill = FormView.open(FORM);
        pick(bill, t50.getPkValue(), null, t100.getPkValue());
        // The blank middle row is not counted.
        assertEquals("2 150", totals(bill.getModel().getDataEntity()));
        bill.invokeOperation("deleteentry");
        // After deleteentry the totals cover the 50 ticket alone, so the row with the 100 ticket
        // is the one removed.
        assertEquals("1 50", totals(bill.getModel().getDataEntity()));
    }

    @Test
    void lookupsNeedOrgAndShopAndOfferOnlyFreeTicketsOfTheShop() {
        DynamicObject closed = fixture.shop("S02", usd, "0");
        DynamicObject otherOrg = Fixture.save("bos_org", "number", "O02");
        Fixture.save("ocdbd_channel", "number", "X01", "saleorg", otherOrg, "enable", "1");
        // The lookup must skip these three tickets: G3 belongs to another shop, G4 has status "B",
        // and G5 has cancel status "B".
        ticket("G3", closed, "A", "A", 1);
        ticket("G4", fixture.shop, "B", "A", 1);
        ticket("G5", fixture.shop, "A", "B", 1);
        FormView bill = FormView.open(FORM);
        // The USD shop saved with flag "0" is listed; the other org's channel is not.
        assertEquals(List.of(fixture.shop.getPkValue(), closed.getPkValue()), ids(bill.showF7("branchid")));
        pick(bill, t50.getPkValue(), null);
        // The picked t50 is left out, and the blank row changes nothing.
        assertEquals(List.of(t100.getPkValue()), ids(bill.showF7("ticketsid")));

        bill.getModel().setValue("branchid", null);
        // The ticket lookup throws without a shop, and again without an org. Without an org, the
        // shop lookup gives null.
        assertThrows(KDBizException.class, () -> bill.showF7("ticketsid"));
        bill.getModel().setValue("branchid", fixture.shop.getPkValue());
        bill.getModel().setValue("org", null);
        assertThrows(KDBizException.class, () -> bill.showF7("ticketsid"));
        assertNull(bill.showF7("branchid"));
    }

    @Test
    void orgAndShopChangesEmptyTheRowsAndRereadCurrencies() {
        DynamicObject bareOrg = Fixture.save("bos_org", "number", "O02");
        // The new org has a channel with enable "0", an enabled USD shop, and no currency of its
        // own.
        Fixture.save("ocdbd_channel", "number", "S00", "saleorg", bareOrg, "enable", "0");
        DynamicObject usdShop = Fixture.save("ocdbd_channel", "number", "S02", "saleorg", bareOrg, "currency", usd, "enable", "1");
        FormView bill = FormView.open(FORM);
        pick(bill, t50.getPkValue());
        bill.getModel().setValue("org", bareOrg.getPkValue());
        // Changing the org empties the rows and zeroes the totals. The currency follows the org to
        // null, while the settlement currency is kept.
        assertTrue(bill.getModel().getEntryEntity("entryentity").isEmpty());
        assertEquals("0 0", totals(bill.getModel().getDataEntity()));
        assertNull(pk(bill, "currencyid"));
        assertEquals(fixture.currency.getPkValue(), pk(bill, "settlecurrencyid"));

        pick(bill, t50.getPkValue());
        bill.getModel().setValue("branchid", usdShop.getPkValue());
        // Changing the shop empties the rows again and takes the settlement currency from the
        // shop.
        assertTrue(bill.getModel().getEntryEntity("entryentity").isEmpty());
        assertEquals("0 0", totals(bill.getModel().getDataEntity()));
        assertEquals(usd.getPkValue(), pk(bill, "settlecurrencyid"));

        // Opening the bill under the new org defaults to its enabled shop rather than the one with
        // enable "0". The cast needs the org's pk to be a Long.
        RequestContext.set(new RequestContext("tester", (Long) bareOrg.getPkValue()));
        FormView fresh = FormView.open(FORM);
        assertEquals(usdShop.getPkValue(), pk(fresh, "branchid"));
        assertNull(pk(fresh, "currencyid"));
        assertEquals(usd.getPkValue(), pk(fresh, "settlecurrencyid"));
    }
}
