/*
 * Checks the home cards against action flows saved directly. The sales-ranking card ranks shops by
 * issued or written-off value over a chosen date range, the ticket-situation histogram counts
 * flows per type, and the flow list has a default order. Gold (value 100, number T02) and Silver
 * (12.75, number T01) have different values, so each ranking row shows both a summed value and a
 * flow count.
 */
package kd.occ.ocgcm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.HistogramChart;
import kd.bos.list.ListView;
import kd.bos.mvc.form.FormView;
import kd.occ.ocgcm.formplugin.Fixture;

class HomeCardsTest {

    /**
     * Not final, because the date-range test swaps in a fresh fixture for each range, and the
     * fixture clears the store.
     */
    private Fixture fixture = new Fixture();
    private final DynamicObject gold = Fixture.save("ocdbd_ticketstype", "number", "T02", "name", "Gold", "ticketvalue", 100);
    /**
     * Silver has the lower number, so number order puts it before Gold in the chart.
     */
    private final DynamicObject silver = Fixture.save("ocdbd_ticketstype", "number", "T01", "name", "Silver", "ticketvalue", "12.75");

    private static DynamicObject flow(DynamicObject shop, DynamicObject type, String opertype, String status, Date bizdate) {
        return Fixture.save("ocgcm_ticketactionflow", "branchid", shop, "tickettypeid", type, "opertype", opertype,
                "billstatus", status, "bizdate", bizdate);
    }

    private static Date day(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Each ranking row as shop:rank:issued value/flows:written-off value/flows. */
    private static List<String> rows(FormView card) {
        // Reads the rows from the card's child view, the embedded ranking form, in the entry's
        // stored order.
        return card.child.getModel().getEntryEntity("entryentity").stream().map(r -> r.getDynamicObject("branch").getString("number")
                + ":" + r.get("ranking") + ":" + r.get("publishamount") + "/" + r.get("publishnumber") + ":"
                + r.get("writeoffamount") + "/" + r.get("writeoffnember")).toList();
    }

    /**
     * S01 issues Silver twice and writes off Gold once. S02 issues Gold once and writes off Silver
     * once. One more Gold issue has status B and must not count.
     */
    private void saveFlows() {
        Date today = new Date();
        DynamicObject second = fixture.shop("S02", fixture.currency, "1");
        flow(fixture.shop, silver, "3", "C", today);
        flow(fixture.shop, silver, "3", "C", today);
        flow(fixture.shop, gold, "2", "C", today);
        flow(fixture.shop, gold, "3", "B", today);
        flow(second, gold, "3", "C", today);
        flow(second, silver, "2", "C", today);
    }

    @Test
    void rankingCardRanksShopsByIssuedValue() {
        saveFlows();
        FormView card = FormView.open("ocgcm_salesrankingcard");
        assertEquals("ocgcm_salesranking", card.child.getFormShowParameter().getFormId());
        assertEquals("content", card.child.getFormShowParameter().getOpenStyle().targetKey);
        assertEquals(Map.of("datarange", "A", "orderby", "A"), card.child.getFormShowParameter().getCustomParams());
        // Ranked by issued value, S02's one Gold (100) beats S01's two Silver, so S02 is rank 1.
        assertEquals(List.of("S02:1:100/1:12/1", "S01:2:25/2:100/1"), rows(card));
    }

    @Test
    void orderByWriteOffsAndFlowsWithoutShopAreLeftOut() {
        saveFlows();
        for (String opertype : new String[] {"3", "3", "2", "2"}) {
            // Four status-C flows with no shop. The ranking leaves them out, so the rows match the
            // first test.
            flow(null, gold, opertype, "C", new Date());
        }
        FormView card = FormView.open("ocgcm_salesrankingcard");
        assertEquals(List.of("S02:1:100/1:12/1", "S01:2:25/2:100/1"), rows(card));
        card.getModel().setValue("orderby", "B");
        assertEquals("B", card.child.getFormShowParameter().getCustomParam("orderby"));
        // Ordered by written-off value, S01's Gold write-off (100) now outranks S02's Silver
        // write-off.
        assertEquals(List.of("S01:1:25/2:100/1", "S02:2:100/1:12/1"), rows(card));
    }

    @Test
    void dateRangeCountsFlowsFromItsFirstDay() {
        LocalDate today = LocalDate.now();
        // The expected first day per range code: month start, three months back, year start,
        // Monday of this week, and today. Z is a code the assertion below expects to apply no
        // start date.
        Map<String, LocalDate> firstDays = Map.of("A", today.withDayOfMonth(1), "B", today.minusMonths(3),
                "C", today.withDayOfYear(1), "D", today.with(DayOfWeek.MONDAY), "E", today, "Z", today);
        firstDays.forEach((range, first) -> {
            fixture = new Fixture();
            DynamicObject type = Fixture.save("ocdbd_ticketstype", "ticketvalue", 100);
            // One flow exactly at the first midnight and one a second before it, so the first must
            // count and the second must not.
            flow(fixture.shop, type, "3", "C", day(first));
            flow(fixture.shop, type, "3", "C", new Date(day(first).getTime() - 1000));
            FormView card = FormView.open("ocgcm_salesrankingcard");
            card.getModel().setValue("datarange", range);
            assertEquals(range, card.child.getFormShowParameter().getCustomParam("datarange"));
            // Known ranges count only the flow on the first day (100/1). Z counts both (200/2).
            assertEquals(List.of("Z".equals(range) ? "S01:1:200/2:0/0" : "S01:1:100/1:0/0"), rows(card), range);
        });
    }

    @Test
    void chartCountsIssuedAndWrittenOffFlowsPerTicketType() {
        saveFlows();
        // An issued Gold flow with no shop still counts here, because the chart groups by ticket
        // type only, so Gold's issued count is 2.
        flow(null, gold, "3", "C", new Date());
        // Bronze has no flows and shows zeros, and the types appear in number order T01, T02, T03.
        Fixture.save("ocdbd_ticketstype", "number", "T03", "name", "Bronze");
        HistogramChart chart = FormView.open("ocgcm_ticketsituation").getControl("histogramchartap");
        assertEquals(List.of("Silver", "Gold", "Bronze"), chart.xAxes.get(0).categorys);
        assertEquals(List.of("发售数", "核销数"), chart.series.stream().map(s -> s.name).toList());
        // Issued counts are Silver 2, Gold 2 (without the status-B flow) and Bronze 0. Written-off
        // counts are 1, 1 and 0.
        assertEquals(List.of(2L, 2L, 0L), Arrays.stream(chart.series.get(0).data).map(Number::longValue).toList());
        assertEquals(List.of(1L, 1L, 0L), Arrays.stream(chart.series.get(1).data).map(Number::longValue).toList());
    }

    @Test
    void flowListShowsNewestCreatedFirstThenNewestModified() {
        Date today = day(LocalDate.now());
        Date yesterday = day(LocalDate.now().minusDays(1));
        // Two flows share today's create time and differ in modify time. The list must put the
        // newest created first and order the tie by newest modified.
        Object older = Fixture.save("ocgcm_ticketactionflow", "createtime", yesterday, "modifytime", today).getPkValue();
        Object first = Fixture.save("ocgcm_ticketactionflow", "createtime", today, "modifytime", new Date()).getPkValue();
        Object second = Fixture.save("ocgcm_ticketactionflow", "createtime", today, "modifytime", today).getPkValue();
        assertEquals(List.of(first, second, older), ListView.open("ocgcm_ticketactionflow").stream().map(DynamicObject::getPkValue).toList());
    }
}
