/*
 * Tests the ticket-making bill and the progress window it opens. Each instance saves a code rule
 * (prefix GT, four-digit serials, current serial 7) and a ticket type that uses it, worth 100 and
 * valid for 30 days. saveBill sets type and quantity, saves, and runs ticketmake, which puts the
 * window in bill.child. Tests then click btnstart, wait in pollToEnd until the progress bar
 * reports 100, close the window, and check the bill, the rule's counter, the type's status and the
 * action flows.
 */
package kd.occ.ocgcm.formplugin.ticketsmake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocgcm.formplugin.Fixture;

class TicketsMakeTest {

    private final Fixture fixture = new Fixture();
    /**
     * Current serial 7 makes GT0008 the next number. Making three tickets uses GT0008 to GT0010
     * and leaves the counter at 10; making none leaves it at 7.
     */
    private final DynamicObject rule = Fixture.save("ocdbd_tictcoderule", "number", "R01", "enable", "1", "prefix", "GT",
            "serialnumlength", 4, "currentserialnum", 7);
    private final DynamicObject type = Fixture.save("ocdbd_ticketstype", "number", "T01", "name", "T01", "ticketcoderule", rule,
            "validperiodtype", "A", "validitydays", 30, "ticketvalue", 100);

    private FormView saveBill(int qty) {
        FormView bill = FormView.open("ocgcm_ticketsmake");
        bill.getModel().setValue("ticketstypeid", type.getPkValue());
        bill.getModel().setValue("qty", qty);
        // The window receives the saved bill's pk as its "fid" parameter, so the bill is saved
        // before ticketmake runs.
        bill.invokeOperation("save");
        bill.invokeOperation("ticketmake");
        return bill;
    }

    /**
     * Polls at most 100 times, 100 ms apart (about 10 s in all), and stops early once the bar
     * reports 100; the final assert fails the test if it never gets there. Making runs while the
     * test goes on, as the refused second click in another test shows.
     */
    private static void pollToEnd(FormView window) throws InterruptedException {
        ProgressBar progressBar = window.getControl("progressbarap");
        for (int i = 0; i < 100 && progressBar.poll() < 100; i++) {
            Thread.sleep(100);
        }
        assertEquals(100, progressBar.poll());
    }

    @Test
    void makesTicketsNumberedFromTheRule() throws InterruptedException {
        FormView bill = saveBill(3);
        assertEquals(fixture.shop.getPkValue(), ((DynamicObject) bill.getModel().getValue("makebranchid")).getPkValue());
        // Before anything is made, the ticket number shows the first number the rule will give.
        assertEquals("GT0008", bill.getModel().getValue("ticketsno"));
        FormView window = bill.child;
        assertEquals(bill.getModel().getDataEntity().getPkValue(), window.getFormShowParameter().getCustomParam("fid"));
        assertEquals("tester", window.getModel().getValue("createid"));
        window.click("btnstart");
        pollToEnd(window);
        // The tip reports completion with 3 tickets, and the start button is disabled afterwards.
        assertEquals("本次制券完成,总共制作礼券【3】张", window.getModel().getValue("tips"));
        assertFalse(window.enabled.get("btnstart"));
        window.click("btnclose");

        assertTrue(window.closed);
        // The number range, make status "1", the type's status "1" and the counter at 10 are
        // checked after the window is closed.
        assertEquals("GT0008", bill.getModel().getValue("ticketsstartvalue"));
        assertEquals("GT0010", bill.getModel().getValue("ticketsendvalue"));
        assertEquals("1", bill.getModel().getValue("makestatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(type.getPkValue(), "ocdbd_ticketstype").getString("maketicketstatus"));
        assertEquals(10, BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "ocdbd_tictcoderule").getInt("currentserialnum"));
        // One flow exists per made ticket. The numbers are sorted because the list's order is not
        // part of the check.
        List<DynamicObject> flows = ListView.open("ocgcm_ticketactionflow");
        assertEquals(List.of("GT0008", "GT0009", "GT0010"), flows.stream()
                .map(flow -> flow.getDynamicObject("ticketid").getString("number")).sorted().collect(Collectors.toList()));
        assertEquals("1", flows.get(0).getString("opertype"));
    }

    @Test
    void refusesToRestartCloseEarlyOrMakeTwice() throws InterruptedException {
        FormView bill = saveBill(1);
        FormView window = bill.child;
        window.click("btnstart");
        // A second start while making runs gives a do-not-repeat notice. Closing is then refused
        // with a notice, and the window stays open.
        window.click("btnstart");
        assertEquals("礼券制作过程中，请勿重复操作", window.notification);
        window.click("btnclose");
        assertEquals("礼券制作过程中，无法关闭", window.notification);
        assertFalse(window.closed);
        // No range is written back while making is still running.
        assertNull(bill.getModel().getValue("ticketsstartvalue"));
        pollToEnd(window);
        window.click("btnclose");
        // With one ticket, the range both starts and ends at GT0008.
        assertEquals("GT0008", bill.getModel().getValue("ticketsendvalue"));

        bill.invokeOperation("ticketmake");
        // A second ticketmake on a made bill is refused with a notice and opens no new window.
        assertEquals("已制券，不能重复操作", bill.notification);
        assertSame(window, bill.child);
    }

    @Test
    void makingNothingLeavesTheBillUnchanged() throws InterruptedException {
        FormView bill = saveBill(0);
        FormView window = bill.child;
        window.click("btnstart");
        pollToEnd(window);
        // With quantity 0 the tip reports failure with 0 tickets. Make status stays "0", no range
        // is set, and the rule's counter is not advanced.
        assertEquals("本次制券失败,总共制券【0】张", window.getModel().getValue("tips"));
        window.click("btnclose");
        assertTrue(window.closed);
        assertEquals("0", bill.getModel().getValue("makestatus"));
        assertNull(bill.getModel().getValue("ticketsstartvalue"));
        assertEquals(7, BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "ocdbd_tictcoderule").getInt("currentserialnum"));
    }

    @Test
    void ticketTypeSetsValidityUnlessItsRuleIsDisabled() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Validity type "B" carries fixed dates. The type saved after it uses a rule with enable
        // "0" and must be rejected.
        DynamicObject fixed = Fixture.save("ocdbd_ticketstype", "number", "T02", "ticketcoderule", rule, "validperiodtype", "B",
                "startdate", day.parse("2026-01-01"), "enddate", day.parse("2026-06-30"));
        DynamicObject disabledRule = Fixture.save("ocdbd_tictcoderule", "number", "R02", "enable", "0");
        DynamicObject disabled = Fixture.save("ocdbd_ticketstype", "number", "T03", "ticketcoderule", disabledRule);
        FormView bill = FormView.open("ocgcm_ticketsmake");

        bill.getModel().setValue("ticketstypeid", type.getPkValue());
        // The milliseconds between end and start, divided by 86,400,000, give whole days; a type
        // "A" type with 30 validity days yields 30.
        long days = (((java.util.Date) bill.getModel().getValue("enddate")).getTime()
                - ((java.util.Date) bill.getModel().getValue("startdate")).getTime()) / 86_400_000L;
        assertEquals(30, days);
        bill.getModel().setValue("ticketstypeid", fixed.getPkValue());
        // A fixed-date type copies its end date onto the bill.
        assertEquals("2026-06-30", day.format(bill.getModel().getValue("enddate")));
        bill.getModel().setValue("ticketstypeid", disabled.getPkValue());
        // Picking a type whose rule is disabled clears the type and both dates and shows a notice
        // that starts with the rule-disabled message.
        assertNull(bill.getModel().getValue("ticketstypeid"));
        assertNull(bill.getModel().getValue("startdate"));
        assertNull(bill.getModel().getValue("enddate"));
        assertTrue(bill.notification.startsWith("券号规则已禁用"));
    }

    @Test
    void branchLookupListsTheOrgShopsAndNeedsAnOrg() {
        DynamicObject otherOrg = Fixture.save("bos_org", "number", "O02");
        // The shop lookup must leave out this channel of another org and list the second enabled
        // shop after the fixture shop.
        Fixture.save("ocdbd_channel", "number", "X01", "saleorg", otherOrg, "enable", "1");
        DynamicObject second = fixture.shop("S02", fixture.currency, "1");
        FormView bill = FormView.open("ocgcm_ticketsmake");
        assertEquals(List.of(fixture.shop.getPkValue(), second.getPkValue()),
                bill.showF7("makebranchid").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // With org id 0 in the request context, the shop lookup returns null.
        RequestContext.set(new RequestContext("tester", 0));
        assertNull(FormView.open("ocgcm_ticketsmake").showF7("makebranchid"));
    }
}
