/*
 * Tests the validity-adjustment bill, whose rows name either ticket types or single tickets
 * depending on "adjustmenttype". An instance initializer creates a Fixture before the fields below
 * it, because initializers run in source order; the fields then save two types with their own
 * usage modes and dates, and open the bill. assertShown checks which columns each mode shows and
 * that switching mode leaves one blank row. rows reads the raw "<key>_id" of each row, to see
 * which rows survive save or submit.
 */
package kd.occ.ocgcm.formplugin.validitychallenge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.occ.ocgcm.formplugin.Fixture;

class ValidityChallengeTest {

    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    {
        // The Fixture is made only for what it saves; the instance is not kept.
        new Fixture();
    }
    private final DynamicObject t1 = type("T1", "A", "2026-01-01", "2026-06-30");
    private final DynamicObject t2 = type("T2", "B", "2026-02-01", "2026-12-31");
    private final FormView bill = FormView.open("ocgcm_validitychallenge");

    private static DynamicObject type(String number, String usagemode, String start, String end) {
        return Fixture.save("ocdbd_ticketstype", "number", number, "usagemode", usagemode, "startdate", day(start), "enddate", day(end));
    }

    /**
     * Wraps the checked ParseException because field initializers of a class with only the default
     * constructor may not throw checked exceptions.
     */
    private static Date day(String text) {
        try {
            return DAY.parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Object> rows(String key) {
        return bill.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.get(key + "_id")).collect(Collectors.toList());
    }

    private static List<Object> ids(List<DynamicObject> list) {
        return list.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private void assertShown(boolean byType) {
        Map<String, Boolean> visible = bill.visible;
        for (String key : List.of("ticketstype", "ticketstypename", "tickettypevalue")) {
            // The field key is passed as the assertion message, so a failure names the column.
            assertEquals(byType, visible.get(key), key);
        }
        for (String key : List.of("ticket", "ticketstatus", "ticketvalue", "maketime")) {
            assertEquals(!byType, visible.get(key), key);
        }
        // After a mode switch the entry holds a single row, and that row has neither a type nor a
        // ticket.
        assertEquals(1, bill.getModel().getEntryEntity("entryentity").size());
        assertNull(bill.getModel().getValue("ticketstype", 0));
        assertNull(bill.getModel().getValue("ticket", 0));
    }

    @Test
    void adjustsTicketTypesAndDropsBlankRowsOnSave() {
        EntryGrid grid = bill.getControl("entryentity");
        assertShown(true);
        bill.getModel().setValue("ticketstype", t1.getPkValue(), 0);
        // Picking a type copies its start date, end date and usage mode into the row.
        assertEquals("2026-01-01", DAY.format(bill.getModel().getValue("oldstartdate", 0)));
        assertEquals("2026-06-30", DAY.format(bill.getModel().getValue("oldenddate", 0)));
        assertEquals("A", bill.getModel().getValue("usagemode", 0));
        // Filling the only row leaves no row selected. Filling row 2 of three selects row 2.
        assertEquals(-1, grid.selectedRow);
        bill.getModel().createNewEntryRow("entryentity");
        bill.getModel().createNewEntryRow("entryentity");
        bill.getModel().setValue("ticketstype", t2.getPkValue(), 2);
        assertEquals("2026-12-31", DAY.format(bill.getModel().getValue("oldenddate", 2)));
        assertEquals("B", bill.getModel().getValue("usagemode", 2));
        assertEquals(2, grid.selectedRow);

        bill.invokeOperation("save");
        // Save drops the blank middle row, leaving t1 then t2.
        assertEquals(List.of(t1.getPkValue(), t2.getPkValue()), rows("ticketstype"));
    }

    @Test
    void switchingTypeSwapsColumnsAndTicketsCopyTheirValidity() {
        DynamicObject k1 = Fixture.save("ocdbd_ticketsinfo", "number", "K1", "tickettypeid", t2,
                "starttime", day("2026-03-01"), "endtime", day("2026-09-30"));
        DynamicObject k2 = Fixture.save("ocdbd_ticketsinfo", "number", "K2", "tickettypeid", t1);
        bill.getModel().setValue("ticketstype", t1.getPkValue(), 0);
        bill.getModel().createNewEntryRow("entryentity");
        // A type already on a row is not offered again.
        assertEquals(List.of(t2.getPkValue()), ids(bill.showF7("ticketstype")));
        bill.getModel().setValue("ticketstype", null, 0);

        // Mode "1" adjusts single tickets, so the columns swap and the rows are reset.
        bill.getModel().setValue("adjustmenttype", "1");
        assertShown(false);
        bill.getModel().createNewEntryRow("entryentity");
        bill.getModel().setValue("ticket", k1.getPkValue(), 1);
        // A ticket copies its own dates, March to September, rather than its type's, and takes
        // usage mode "B" from its type t2.
        assertEquals("2026-03-01", DAY.format(bill.getModel().getValue("oldstartdate", 1)));
        assertEquals("2026-09-30", DAY.format(bill.getModel().getValue("oldenddate", 1)));
        assertEquals("B", bill.getModel().getValue("usagemode", 1));
        assertEquals(1, ((EntryGrid) bill.getControl("entryentity")).selectedRow);
        // K1 is already on a row, so only K2 is offered.
        assertEquals(List.of(k2.getPkValue()), ids(bill.showF7("ticket")));
        bill.getModel().setValue("ticket", null, 1);

        bill.getModel().setValue("adjustmenttype", "0");
        assertShown(true);
    }

    @Test
    void submitDropsEveryBlankRow() {
        bill.getModel().createNewEntryRow("entryentity");
        bill.getModel().createNewEntryRow("entryentity");
        bill.getModel().setValue("ticketstype", t2.getPkValue(), 1);
        bill.invokeOperation("submit");
        // Rows 0 and 2 are blank and dropped on submit, leaving only t2.
        assertEquals(List.of(t2.getPkValue()), rows("ticketstype"));
    }
}
