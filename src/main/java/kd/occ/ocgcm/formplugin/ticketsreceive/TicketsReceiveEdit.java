/*
 * Keeps a ticket-receiving bill's header totals, currencies and ticket entry consistent with its
 * business organization and receiving branch. On a new bill the default branch is filled from the
 * organization's owners, and then the local and settlement currencies; the branch must come first
 * because the settlement currency is read from it. Changing the organization or branch clears the
 * ticket entry, and changing a ticket or deleting an entry row recomputes the ticket count and
 * total value. The F7 lists for branch and ticket are filtered here: branches are limited to
 * owners of the organization, and tickets are limited to the chosen branch, the required status
 * and not-cancelled, excluding tickets already in the entry.
 */
package kd.occ.ocgcm.formplugin.ticketsreceive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.enums.CancelStatusEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.common.util.OwnerUtil;

/**
 * Form plugin for the tickets receive bill.
 */
public class TicketsReceiveEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Both the ticket and the branch fields must be registered here, or beforeF7Select is never
     * called for them and their lists open without these filters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // ticket selection
        BasedataEdit ticketEdit = this.getView().getControl("ticketsid");
        ticketEdit.addBeforeF7SelectListener(this);
        // receiving branch selection
        BasedataEdit branchEdit = this.getView().getControl("branchid");
        branchEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Only the entry-row deletion operation is handled: the count and amount are recomputed from
     * the rows that remain, and other operation keys only run the base behaviour.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                this.setQtyAndAmount();
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Sets the default receiving branch from the business organization.
     */
    private void initDefaultBranchID() {
        // With no organization set, the branch is left unchanged; otherwise the owner ids are
        // fetched with the flag true and OwnerUtil picks one of them as the default branch.
        DynamicObject doBizOrg = (DynamicObject) this.getView().getModel().getValue("org");
        if (doBizOrg != null) {
            List<Object> lstOwner = OwnerUtil.getOwnerIds(DynamicObjectUtils.getPkValue(doBizOrg), true);
            Object ownerId = OwnerUtil.getDefaultOwnerId(lstOwner);
            this.getView().getModel().setValue("branchid", ownerId);
        }
    }

    /**
     * The local currency comes from the organization through CurrencyHelper and is set on
     * currencyid with the extra argument 0; a non-positive id clears the field. The settlement
     * currency is the "currency" field of the current branch, so this must run after the branch
     * has been set.
     */
    private void initDefaultLocalCurrency() {
        long orgId = DynamicObjectUtils.getPkValue((DynamicObject) this.getModel().getValue("org"));
        // With no organization on the bill, the currency fields are left as they are.
        if (orgId <= 0) {
            return;
        }

        DynamicObject currencyDyn = CurrencyHelper.getCurrency(orgId);
        long currencyId = DynamicObjectUtils.getPkValue(currencyDyn);
        if (currencyId > 0) {
            this.getView().getModel().setItemValueByID("currencyid", currencyId, 0);
        } else {
            this.getView().getModel().setValue("currencyid", null);
        }

        DynamicObject branch = (DynamicObject) this.getModel().getValue("branchid");
        long settleCurrencyId = DynamicObjectUtils.getPkValue(branch, "currency");
        this.getView().getModel().setItemValueByID("settlecurrencyid", settleCurrencyId);
        // The values are set through the model, and the whole view is refreshed so the currency
        // fields show them.
        this.getView().updateView();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        // Defaults are applied only in add-new status, so opening an existing bill keeps its
        // stored branch and currencies.
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            this.initDefaultBranchID();
            this.initDefaultLocalCurrency();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        IDataModel dataModel = this.getView().getModel();

        switch (fieldKey) {
            case "ticketsid":
                this.setQtyAndAmount();
                break;
            case "org":
                // Entry rows were picked under the previous organization and branch filters, so
                // they are dropped; the totals then recompute to 0 and the currencies are taken
                // again for the new organization.
                dataModel.deleteEntryData("entryentity");
                this.setQtyAndAmount();
                this.initDefaultLocalCurrency();
                break;
            case "branchid":
                // The settlement currency is updated first, then the entry is cleared because the
                // ticket list filter depends on the branch, and the totals are reset.
                this.setSettleCurrencyId();
                dataModel.deleteEntryData("entryentity");
                this.setQtyAndAmount();
                break;
        }
    }

    private void setSettleCurrencyId() {
        DynamicObject branch = (DynamicObject) this.getModel().getValue("branchid");
        long settleCurrencyId = DynamicObjectUtils.getPkValue(branch, "currency");
        this.getView().getModel().setItemValueByID("settlecurrencyid", settleCurrencyId);
        this.getView().updateView();
    }

    /**
     * Counts the entry rows that have a ticket and sums those tickets' ticketvalue; rows with no
     * ticket are skipped. Example: three rows, two with tickets worth 50 and 20 and one blank,
     * give qty 2 and amount 70. An empty entry writes 0 and zero, which resets the header.
     */
    private void setQtyAndAmount() {
        Integer qty = 0;
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObjectCollection ticketInfoEntryColl = this.getModel().getEntryEntity("entryentity");

        if (ticketInfoEntryColl.size() > 0) {
            for (DynamicObject ticketInfoEntry : ticketInfoEntryColl) {
                // The raw "_id" value is read first, so a blank row gives 0 and is skipped before
                // the ticket object is used.
                long ticketsInfoID = this.getBaseDataLongPkId(ticketInfoEntry, "ticketsid");
                if (ticketsInfoID > 0) {
                    qty++;

                    DynamicObject ticketInfoDyn = ticketInfoEntry.getDynamicObject("ticketsid");
                    amount = amount.add(ticketInfoDyn.getBigDecimal("ticketvalue"));
                }
            }
        }
        this.getModel().setValue("qty", qty);
        this.getModel().setValue("amount", amount);
    }

    /**
     * Returns the primary key of a base data field as a long.
     *
     * @param billDynObj row or bill data
     * @param fieldKey   base data field key
     */
    protected long getBaseDataLongPkId(DynamicObject billDynObj, String fieldKey) {
        // Reads the foreign key stored beside the field, for example "ticketsid_id" for
        // "ticketsid", as a long.
        return billDynObj.getLong(fieldKey + "_id");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        IDataModel dataModel = this.getModel();
        switch (propName) {
            case "ticketsid":
                DynamicObject branchDyn = (DynamicObject) dataModel.getValue("branchid");
                DynamicObject bizOrgDyn = (DynamicObject) dataModel.getValue("org");
                // A ticket can be picked only when both the branch and the organization are set;
                // otherwise the list is cancelled and a localized message with key
                // TicketsReceiveEdit_0 is raised.
                if (ObjectUtils.isEmpty(branchDyn) || ObjectUtils.isEmpty(bizOrgDyn)) {
                    evt.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u7ec4\u7ec7\u548c\u9886\u53d6\u95e8\u5e97"
                            , "TicketsReceiveEdit_0", "occ-ocgcm-formplugin"));
                }
                // setQFilters replaces the list's filters with the list built from the current
                // branch and entry.
                showParameter.getListFilterParameter().setQFilters(this.buildTicketInfoFilters(dataModel));
                break;
            case "branchid":
                QFilter qFilter = this.buildBranchFilter();
                // With no organization there are no owners to filter on, so the branch list is
                // cancelled without a message.
                if (qFilter != null) {
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    evt.setCancel(true);
                }
                break;
        }
    }

    /**
     * Builds the branch filter from the owners of the business organization.
     */
    private QFilter buildBranchFilter() {
        DynamicObject doBizOrg = (DynamicObject) this.getView().getModel().getValue("org");
        if (doBizOrg != null) {
            // The primary key is turned into a long through its string form, because OwnerUtil
            // takes a long id.
            long bizOrgId = Long.parseLong(String.valueOf(doBizOrg.getPkValue()));
            return OwnerUtil.getOwnerIdsFilter(bizOrgId);
        }

        return null;
    }

    /**
     * Builds the ticket filters, excluding tickets already selected in the entry.
     *
     * @param dataModel bill data model
     */
    private List<QFilter> buildTicketInfoFilters(IDataModel dataModel) {
        // The branch is checked again here, so this method throws its own message (key
        // TicketsReceiveEdit_1) when it is called without a branch.
        DynamicObject branchDyn = (DynamicObject) dataModel.getValue("branchid");
        if (ObjectUtils.isEmpty(branchDyn)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9886\u53d6\u95e8\u5e97"
                    , "TicketsReceiveEdit_1", "occ-ocgcm-formplugin"));
        }

        DynamicObjectCollection ticketInfoEntryColl = dataModel.getEntryEntity("entryentity");
        // The id list stays null when the entry is empty, and the exclusion condition below is
        // then left out.
        List selectedTicketInfoIds = null;
        if (ticketInfoEntryColl.size() > 0) {
            selectedTicketInfoIds = new ArrayList<Long>(ticketInfoEntryColl.size());

            for (DynamicObject ticketInfoEntry : ticketInfoEntryColl) {
                if (this.getBaseDataLongPkId(ticketInfoEntry, "ticketsid") > 0) {
                    selectedTicketInfoIds.add(this.getBaseDataLongPkId(ticketInfoEntry, "ticketsid"));
                }
            }
        }
        List<QFilter> qFilters = new ArrayList<>();
        // The branch condition accepts tickets whose receiving branch is the chosen one or 0. The
        // status conditions then require the NO_MAKE status name and the not-cancelled status.
        QFilter branchFilter = new QFilter("receivebranchid", "=", branchDyn.getPkValue());
        branchFilter.or(new QFilter("receivebranchid", "=", 0));
        branchFilter.and(new QFilter("ticketstatus", "=", TicketStatusEnum.NO_MAKE.getName()));
        branchFilter.and(new QFilter("cancelstatus", "=", CancelStatusEnum.NOCANCEL));

        // The not-in condition is added only when at least one row already holds a ticket, so the
        // same ticket cannot be picked twice in one bill.
        if (!CollectionUtils.isEmpty(selectedTicketInfoIds)) {
            branchFilter.and(new QFilter("id", "not in", selectedTicketInfoIds));
        }
        qFilters.add(branchFilter);
        return qFilters;
    }
}
