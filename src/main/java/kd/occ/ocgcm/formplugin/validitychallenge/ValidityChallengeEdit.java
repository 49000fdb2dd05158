/*
 * Handles a validity adjustment bill whose entry rows refer either to ticket types (adjustment
 * type "0") or to single tickets (type "1"). Switching the type shows the matching columns, hides
 * the others and resets the entry to one blank row. Picking a ticket or ticket type copies its
 * original start and end dates and its usage mode into the row. The F7 lists leave out items
 * already in the entry. After save or submit, rows that refer to neither a type nor a ticket are
 * deleted.
 */
package kd.occ.ocgcm.formplugin.validitychallenge;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Form plugin for the validity adjustment bill.
 */
public class ValidityChallengeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Registering both fields here is what routes their F7 lists through beforeF7Select, which
     * excludes rows already chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // ticket selection
        BasedataEdit ticketEdit = this.getView().getControl("ticket");
        ticketEdit.addBeforeF7SelectListener(this);

        // ticket type selection
        BasedataEdit ticketTypeEdit = this.getView().getControl("ticketstype");
        ticketTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New bills start in type "0", so the ticket-type columns are shown and the entry holds
        // one blank row.
        adjustmentTypeChange("0");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // A change event without a change set carries no value or row index, so nothing is done.
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String fieldKey = e.getProperty().getName();

        switch (fieldKey) {
            case "adjustmenttype":
                adjustmentTypeChange(newValue);
                break;
            case "ticket":
                ticketChange(rowIndex);
                break;
            case "ticketstype":
                ticketTypeChange(rowIndex);
                break;
        }
        // refresh the entry and keep the changed row selected
        this.getView().updateView("entryentity");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Selection is applied only to rows after the first; a change on row 0 leaves the grid
        // selection as it is.
        if (rowIndex != 0) {
            entryGrid.selectRows(rowIndex);
        }
    }

    /**
     * The row is taken from the bill's data entity and its fields are set on the object itself, so
     * these values appear only after the entry refresh in propertyChanged.
     */
    private void ticketTypeChange(int rowIndex) {
        // changed row
        DynamicObject changeRowDyo = this.getView().getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity").get(rowIndex);
        // copy the original validity from the ticket type
        DynamicObject ticketType = changeRowDyo.getDynamicObject("ticketstype");
        // A cleared type leaves nothing to copy.
        if (ticketType == null) {
            return;
        }
        changeRowDyo.set("oldstartdate", ticketType.get("startdate"));
        changeRowDyo.set("oldenddate", ticketType.get("enddate"));
        changeRowDyo.set("usagemode", ticketType.get("usagemode"));
    }

    /**
     * The dates come from the ticket's starttime and endtime. The usage mode is not read from the
     * ticket; it is looked up on its ticket type in ocdbd_ticketstype by id.
     */
    private void ticketChange(int rowIndex) {
        // changed row
        DynamicObject changeRowDyo = this.getView().getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity").get(rowIndex);
        // copy the original validity from the ticket
        DynamicObject ticket = changeRowDyo.getDynamicObject("ticket");
        // A cleared ticket leaves nothing to copy.
        if (ticket == null) {
            return;
        }
        changeRowDyo.set("oldstartdate", ticket.get("starttime"));
        changeRowDyo.set("oldenddate", ticket.get("endtime"));
        // look up the usage mode of the ticket's type
        long ticketTypeId = ticket.getDynamicObject("tickettypeid").getLong("id");
        QFilter qFilter = new QFilter("id", "=", ticketTypeId);
        DynamicObject ticketType = QueryServiceHelper.queryOne("ocdbd_ticketstype", "usagemode", qFilter.toArray());
        changeRowDyo.set("usagemode", ticketType.get("usagemode"));
        changeRowDyo.set("usagemode", ticketType.get("usagemode"));
    }

    /**
     * Type "0" shows the ticket-type columns and type "1" shows the single-ticket columns; any
     * other value leaves visibility unchanged, but the entry is still reset.
     */
    private void adjustmentTypeChange(Object newValue) {
        switch (ObjectUtils.nullSafeToString(newValue)) {
            case "0":
                this.getView().setVisible(false, "ticket", "ticketstatus", "ticketvalue", "maketime");
                this.getView().setVisible(true, "ticketstype", "ticketstypename", "tickettypevalue");
                break;
            case "1":
                this.getView().setVisible(true, "ticket", "ticketstatus", "ticketvalue", "maketime");
                this.getView().setVisible(false, "ticketstype", "ticketstypename", "tickettypevalue");
                break;

        }
        // reset the entry to a single empty row
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        // Rows from the previous type refer to the other kind of item, so they are dropped and
        // exactly one blank row remains.
        entryEntity.clear();
        entryEntity.addNew();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "save":
            case "submit":
                // Indexes of rows with neither a ticket type nor a ticket are collected and then
                // deleted together. Example: rows [type A, blank, blank] give indexes [1, 2],
                // leaving only the type A row.
                DynamicObjectCollection dyoCollection = this.getView().getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity");
                List<Integer> removeRow = new ArrayList<>(0);
                for (int i = 0; i < dyoCollection.size(); i++) {
                    DynamicObject dyo = dyoCollection.get(i);
                    if (dyo.get("ticketstype") == null && dyo.get("ticket") == null) {
                        removeRow.add(i);
                    }
                }
                int[] intArray = removeRow.stream().mapToInt(Integer::valueOf).toArray();
                this.getModel().deleteEntryRows("entryentity", intArray);
                break;
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Ids are collected only when the picked field matches the bill's adjustment type;
        // otherwise the list stays empty.
        List<Long> ids = new ArrayList<>(0);
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(Boolean.TRUE);
        String adjustmentType = dataEntity.getString("adjustmenttype");
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");

        switch (fieldKey) {
            case "ticket":
                if (StringUtils.equals(adjustmentType, "1")) {
                    for (DynamicObject entryRow : entryEntity) {
                        long id = DynamicObjectUtils.getPkValue(entryRow, "ticket");
                        ids.add(id);
                    }
                }
                break;
            case "ticketstype":
                if (StringUtils.equals(adjustmentType, "0")) {
                    for (DynamicObject entryRow : entryEntity) {
                        long id = DynamicObjectUtils.getPkValue(entryRow, "ticketstype");
                        ids.add(id);
                    }
                }
                break;
        }
        // The not-in filter is set for both fields on every open, even when the id list is empty,
        // and it replaces the list's filter.
        QFilter qFilter = new QFilter("id", "not in", ids);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

}
