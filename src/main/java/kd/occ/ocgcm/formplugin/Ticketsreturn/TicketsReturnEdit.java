/*
 * Drives the ticket-return bill form: it fills default branch and currencies on new bills,
 * rebuilds header totals (return quantity, sale amount, real return amount, deduction) from the
 * ticket entry, and fills pay way, currency and exchange rate on rows of the return-payment entry.
 * propertyChanged is the hub that sends each field change to one helper, and the F7 hooks narrow
 * the branch and ticket pickers. Copying a bill clears both entries and the positive header totals
 * so they are rebuilt. On a new bill initDefaultBranchID runs before initDefaultLocalCurrency, so
 * the settle currency is read from the branch just set.
 */
package kd.occ.ocgcm.formplugin.Ticketsreturn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.enums.DataStatusEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.common.util.OwnerUtil;

/**
 * Registered as its own F7 listener, so beforeF7Select receives the picker events of both the
 * branch and the ticket field.
 */
public class TicketsReturnEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these two registrations beforeF7Select never runs and both pickers open with
        // unfiltered lists.
        BasedataEdit ticketEdit = this.getView().getControl("ticketid");
        ticketEdit.addBeforeF7SelectListener(this);
        BasedataEdit branchEdit = this.getView().getControl("branchid");
        branchEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Local currency comes from the bill's org, and settle currency comes from the
     * selected branch; when the org id is not positive, both fields are left as they are.
     */
    private void initDefaultLocalCurrency() {
        //根据当前组织查本币ID
        long orgId = DynamicObjectUtils.getPkValue((DynamicObject) this.getModel().getValue("org"));
        // Local and settle currency are skipped together here, so a bill without an org keeps its
        // old settle currency even when a branch is set.
        if(orgId <=0){
            return;
        }
        DynamicObject currencyDyn = CurrencyHelper.getCurrency(orgId);
        long currencyId = DynamicObjectUtils.getPkValue(currencyDyn);
        this.getView().getModel().setItemValueByID("localcurrencyid", currencyId);
        DynamicObject branch = (DynamicObject)this.getModel().getValue("branchid");
        long settleCurrencyId = DynamicObjectUtils.getPkValue(branch, "currency");
        this.getView().getModel().setItemValueByID("settlecurrencyid", settleCurrencyId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Defaults are filled only when the form opens in add-new status; views, edits and copies
        // keep their stored values.
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            this.initDefaultBranchID();
            this.initDefaultLocalCurrency();
            // Deduction starts locked; setQtyAndAmount unlocks it once the ticket entry has rows.
            this.getView().setEnable(false, new String[]{"retdeductionamt"});
        }

    }

    /**
     * Takes the org's owner ids, picks the default one among them and writes it as the branch;
     * with no org the branch stays as it is.
     */
    private void initDefaultBranchID() {
        DynamicObject doBizOrg = (DynamicObject)this.getView().getModel().getValue("org");
        if (doBizOrg != null) {
            List<Object> lstOwner = OwnerUtil.getOwnerIds(DynamicObjectUtils.getPkValue(doBizOrg), true);
            Object ownerId = OwnerUtil.getDefaultOwnerId(lstOwner);
            this.getView().getModel().setValue("branchid", ownerId);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // org and branchid both reload currencies because local currency follows the org and
        // settle currency follows the branch; exchangerateid and retcurrencyid both recompute the
        // row rate, and retcurrencyid falls through into an empty default.
        switch (fieldKey) {
            case "ticketid":
                this.setQtyAndAmount();
                break;
            case "org":
            case "branchid":
                this.initDefaultLocalCurrency();
                break;
            case "returnamount":
                this.setReturnAmount();
                break;
            case "exchangerateid":
                this.setRate(e);
                break;
            case "retdeductionamt":
                this.setRetDeductionAmt();
                break;
            case "retamount":
                this.setPayAmount(e);
                break;
            case "retmodeid":
                this.setPayWayType(e);
                break;
            case "retcurrencyid":
                this.setRate(e);
            default:
        }

    }

    /**
     * Works on the row of the first change only; clearing the pay mode clears both the row's pay
     * way type and its return currency.
     */
    private void setPayWayType(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject payMode = (DynamicObject)e.getChangeSet()[0].getNewValue();
        if (payMode == null) {
            this.getModel().setValue("paywaytypeid", null, rowIndex);
            this.getModel().setValue("retcurrencyid", null, rowIndex);
        } else {
            DynamicObjectCollection payWayCol = payMode.getDynamicObjectCollection("paywaytype");
            if (payWayCol != null && payWayCol.size() > 0) {
                // Only the first pay way type listed on the pay mode is used.
                this.getModel().setValue("paywaytypeid", payWayCol.get(0).getDynamicObject("fbasedataid"), rowIndex);
                this.getView().updateView("paywaytypeid", rowIndex);
            } else {
                this.getModel().setValue("paywaytypeid", null, rowIndex);
            }
            DynamicObject branch = (DynamicObject)this.getModel().getValue("branchid");
            // The first lookup needs status C, the channel equal to the pay mode and, when a
            // branch is set, that branch in the config's tree entry.
            QFilter qFilter = new QFilter("status", "=", "C");
            if(branch!=null){
                qFilter.and("treeentryentity.branch.Id","=",branch.getPkValue());
            }
            qFilter.and("entryentity.channel.Id", "=", payMode.getPkValue());
            //如果查询不到收款配置数据，则取不控制银行的收款配置数据取
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle("dbd_payconfigs", "id,entryentity.currencyid", new QFilter[]{qFilter});
            if(dyn==null){
                // The fallback drops the branch condition and instead requires controlmode 0.
                QFilter fallbackFilter = new QFilter("entryentity.channel.Id", "=", payMode.getPkValue());
                fallbackFilter.and("status", "=", "C");
                fallbackFilter.and("controlmode", "=", "0");
                dyn = BusinessDataServiceHelper.loadSingle("dbd_payconfigs", "id,entryentity.currencyid", new QFilter[]{fallbackFilter});
            }
            // Currency comes from the first row of the config entry only; if no config or no
            // currency is found, the row keeps its previous return currency and no rate is
            // recomputed.
            if(dyn!=null&&dyn.getDynamicObjectCollection("entryentity")!=null&&dyn.getDynamicObjectCollection("entryentity").size()>0&&dyn.getDynamicObjectCollection("entryentity").get(0).get("currencyid")!=null){
                this.getModel().setValue("retcurrencyid", dyn.getDynamicObjectCollection("entryentity").get(0).get("currencyid"), rowIndex);
                this.getView().updateView("retcurrencyid", rowIndex);
                this.setRate(e);
            }
        }

    }

    /**
     * An empty or zero return amount clears the row's local-currency pay amount; any other value
     * leaves it untouched here.
     */
    private void setPayAmount(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal payAmt = (BigDecimal) e.getChangeSet()[0].getNewValue();
        if(payAmt==null || BigDecimal.ZERO.compareTo(payAmt) == 0){
            this.getModel().setValue("localcrypayamount", null, rowIndex);
        }
    }

    /**
     * Real return amount is amount minus deduction, e.g. amount 100 and deduction 30 give 70; it
     * is written through updateValue inside the model's init bracket.
     */
    private void setRetDeductionAmt() {
        BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("retdeductionamt");
        if (discountAmount != null){
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal realAmount = amount.subtract(discountAmount);
            this.updateValue("realretamount", realAmount);
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first added row gets defaults, so when several rows are added at once the
        // others keep their blank rate table and rate type.
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();
        String entryName = e.getEntryProp().getName();
        //当先的分录为回收支付分录
        if(StringUtils.equals(entryName, "ticrreturnentry")) {
            //获取表头业务组织
            DynamicObject doBizOrg = (DynamicObject) this.getView().getModel().getValue("org");
            //根据业务组织获取汇率表
            if (doBizOrg != null) {
                // The org key is cast to Long for the rate-table lookup.
                DynamicObject exrateTable = CurrencyHelper.getExRateTable((Long) doBizOrg.getPkValue());
                if (exrateTable != null) {
                    this.getModel().setValue("exchangerateid", exrateTable.getPkValue(), rowIndex);
                }
            }
            //设置 汇率类型
            this.getModel().setValue("exchangetype", 1, rowIndex);

        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();

        //当先的分录为体验券明细信息分录
        if(StringUtils.equals(entryName, "entryentity")) {
            // Only deletions in the ticket entry change the totals; deleting payment rows leaves
            // the header as it is.
            this.setQtyAndAmount();
        }
    }
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        //判断分录是否存在数据，存在先删除
        DynamicObjectCollection ticketInfoEntryColl = this.getModel().getEntryEntity("entryentity");
        if (ticketInfoEntryColl.size() > 0) {
            this.getModel().deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
        }
        //判断支付分录是否存在数据，存在先删除
        DynamicObjectCollection payEntryColl = this.getModel().getEntryEntity("ticrreturnentry");
        if (payEntryColl.size() > 0) {
            this.getModel().deleteEntryData("ticrreturnentry");
            this.getView().updateView("ticrreturnentry");
        }

        // Only positive values are cleared in these four checks; zero or negative totals stay as
        // copied.
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        if (amount != null && BigDecimal.ZERO.compareTo(amount) < 0){
            this.getModel().setValue("amount", null);
            this.getView().updateView("amount");
        }

        BigDecimal realretamount = (BigDecimal) this.getModel().getValue("realretamount");
        if (realretamount  != null && BigDecimal.ZERO.compareTo(realretamount) < 0){
            this.getModel().setValue("realretamount", null);
            this.getView().updateView("realretamount");
        }

        // Return quantity is held as an Integer, unlike the BigDecimal amount fields.
        Integer qty = (Integer) this.getModel().getValue("returnqty");
        if (qty != null && qty > 0){
            this.getModel().setValue("returnqty", null);
            this.getView().updateView("returnqty");
        }

        BigDecimal retdeductionamt = (BigDecimal) this.getModel().getValue("retdeductionamt");
        if (retdeductionamt != null && BigDecimal.ZERO.compareTo(retdeductionamt) < 0){
            this.getModel().setValue("retdeductionamt", null);
            this.getView().updateView("retdeductionamt");
        }

    }
    /**
     * Sums returnamount over the ticket rows, skipping nulls, e.g. rows 40, null and 25 give 65,
     * and writes that as real return amount; an empty entry locks the deduction field and writes
     * zero.
     */
    private void setReturnAmount() {

        BigDecimal amount = BigDecimal.ZERO;

        DynamicObjectCollection ticketInfoEntryColl = this.getModel().getEntryEntity("entryentity");
        if (ticketInfoEntryColl.size() > 0) {
            for (DynamicObject ticketInfoEntry: ticketInfoEntryColl) {
                if (ticketInfoEntry.getBigDecimal("returnamount")!= null){
                    amount = amount.add(ticketInfoEntry.getBigDecimal("returnamount"));
                }
            }
        } else {
            this.getView().setEnable(false, new String[]{"retdeductionamt"});
        }
        this.getModel().setValue("realretamount", amount);
        this.getView().updateView("realretamount");
        // Read through getBigDecimal, so a missing or null header amount counts as zero.
        BigDecimal refsaleAmount = getBigDecimal(this.getModel().getDataEntity(), "amount");
        this.setReturnAmtAndRetDeductionAmt(amount,refsaleAmount);
    }

    /**
     * Deduction is the sale amount minus the return amount when positive, e.g. 100 and 65 give 35;
     * 100 against 120 gives -20, so the deduction is cleared. Setting it goes through
     * propertyChanged to setRetDeductionAmt, which recomputes real return amount as 100 minus 35,
     * giving back 65.
     */
    private void setReturnAmtAndRetDeductionAmt(BigDecimal amount,BigDecimal refsaleAmount){
        if(refsaleAmount.subtract(amount).compareTo(BigDecimal.ZERO) > 0){
            BigDecimal retDeductionAmt = refsaleAmount.subtract(amount);
            this.getModel().setValue("retdeductionamt", retDeductionAmt);
        }else{
            this.getModel().setValue("retdeductionamt", null);
        }
    }


    /**
     * Counts ticket rows with a positive ticket id, adding each ticket's realsaleamount to amount
     * and the row's returnamount to real amount; e.g. two tickets sold at 50 and 80 and returned
     * at 45 and 80 give quantity 2, amount 130, real return 125 and deduction 5.
     */
    private void setQtyAndAmount() {
        Integer qty = 0;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal realAmount = BigDecimal.ZERO;
        DynamicObjectCollection ticketInfoEntryColl = this.getModel().getEntryEntity("entryentity");
        if (ticketInfoEntryColl.size() > 0) {
            for (DynamicObject ticketInfoEntry: ticketInfoEntryColl) {
                long ticketsInfoID = ticketInfoEntry.getLong("ticketid_id");
                if (ticketsInfoID >0){
                    qty = qty+1;
                    //结算金额
                    DynamicObject ticketInfoDyn = ticketInfoEntry.getDynamicObject("ticketid");
                    amount = amount.add(getBigDecimal(ticketInfoDyn,"realsaleamount"));
                    realAmount = realAmount.add(getBigDecimal(ticketInfoEntry,"returnamount"));
                }
                // Runs for every row, so any non-empty entry unlocks deduction even if no row
                // holds a ticket yet.
                this.getView().setEnable(true, new String[]{"retdeductionamt"});
            }
        } else {
            // On an empty entry this null is overwritten by the zero written below, so real return
            // amount ends at zero.
            this.getModel().setValue("realretamount", null);
            this.getView().setEnable(false, new String[]{"retdeductionamt"});
        }
        this.getModel().setValue("returnqty", qty);
        this.getModel().setValue("amount", amount);
        this.getModel().setValue("realretamount", realAmount);
        this.setReturnAmtAndRetDeductionAmt(realAmount,amount);
    }

    /**
     * Branch picking is limited to the org's owners; ticket picking needs both branch and org and
     * is limited by ticketInfoFilter.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        IDataModel dataModel = this.getModel();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        switch (fieldKey) {
            case "branchid":
                if (StringUtils.equals(fieldKey, "branchid")) {
                    QFilter qFilter = this.buildBranchFilter();
                    if (qFilter != null) {
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    } else {
                        // With no org there is no owner filter, so the picker is not opened.
                        event.setCancel(true);
                    }
                }
                break;
            case "ticketid":
                DynamicObject branchDyn = (DynamicObject)dataModel.getValue("branchid");
                DynamicObject bizOrgDyn = (DynamicObject)dataModel.getValue("org");
                if (!ObjectUtils.isEmpty(branchDyn) && !ObjectUtils.isEmpty(bizOrgDyn)) {
                    showParameter.getListFilterParameter().setQFilters(this.ticketInfoFilter(dataModel));
                }else{
                    // The picker is cancelled and the exception shows the message asking for both
                    // business org and sale branch.
                    event.setCancel(true);
                    throw new KDBizException("请选择业务组织和发售门店");
                }
            // The ticketid case has no break and falls into this empty default.
            default:
        }

    }

    //根据选择的发售门店过滤体验券
    private List<QFilter> ticketInfoFilter(IDataModel dataModel) {
        // The caller checks that a branch is set before this runs, so the branch key is read only
        // when a branch exists.
        DynamicObject branchDyn = (DynamicObject)dataModel.getValue("branchid");
        List<QFilter> qFilters = new ArrayList<>();
        //回收门店=当前门店
        QFilter branchFilter =  new QFilter("recyclebranchid", "=", branchDyn.getPkValue());
        //或者回收门店为空
        branchFilter.or(new QFilter("recyclebranchid", "=", 0));
        qFilters.add(branchFilter);
        //已发售
        qFilters.add(new QFilter("ticketstatus", "=", TicketStatusEnum.SEND.getName()));
        //未作废
        qFilters.add(new QFilter("cancelstatus", "=", DataStatusEnum.SAVED));
        //排除列表中已选择过的体验券
        DynamicObjectCollection ticketInfoEntryColl = dataModel.getEntryEntity("entryentity");
        // The id list stays null for an empty entry, and the not-in filter is added only with at
        // least one id; rows with ticket ids 7 and 9 exclude just those two, and rows without a
        // ticket are skipped.
        List selectedTicketInfoIds = null;
        if (ticketInfoEntryColl.size() > 0) {
            selectedTicketInfoIds = new ArrayList(ticketInfoEntryColl.size());
            for (DynamicObject ticketInfoEntry: ticketInfoEntryColl) {
                if(ticketInfoEntry.getLong("ticketid_id")>0){
                    selectedTicketInfoIds.add(ticketInfoEntry.getLong("ticketid_id"));
                }
            }
        }
        if (selectedTicketInfoIds != null && selectedTicketInfoIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", selectedTicketInfoIds));
        }

        return qFilters;
    }

    //回收门店过滤
    private QFilter buildBranchFilter() {
        // Returns null without an org, which makes beforeF7Select cancel the branch picker.
        DynamicObject doBizOrg = (DynamicObject)this.getView().getModel().getValue("org");
        if (doBizOrg != null) {
            // The org key is converted through its string form to a long.
            long bizOrgId = Long.parseLong(String.valueOf(doBizOrg.getPkValue()));
            return OwnerUtil.getOwnerIdsFilter(bizOrgId);
        } else {
            return null;
        }
    }
    //选换汇率
    private void setRate(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
        // The new value is that of the field that changed, which can be the rate table, the return
        // currency, or the pay mode when called from setPayWayType; a null clears the row's rate
        // and local pay amount.
        if (newValue == null) {
            this.getModel().setValue("exchangerate", null, rowIndex);
            this.getModel().setValue("localcrypayamount", null, rowIndex);
        } else {
            Object settleCurrency = this.getView().getModel().getValue("retcurrencyid", rowIndex);
            Object exrateTable = this.getView().getModel().getValue("exchangerateid", rowIndex);
            Object loCurrency = this.getModel().getValue("localcurrencyid");
            // All three of settle currency, rate table and local currency are needed; if any is
            // missing the rate is left unchanged.
            if (settleCurrency == null || exrateTable == null || loCurrency == null) {
                return;
            }

            Long settleCurrencyId = ((DynamicObject)settleCurrency).getLong("id");
            Long exrateTableId = ((DynamicObject)exrateTable).getLong("id");
            Long loCurrencyId = ((DynamicObject)loCurrency).getLong("id");

            // Arguments go in the order settle currency, local currency, rate table, all taken
            // from the current row and header.
            BigDecimal rate = CurrencyHelper.getExChangeRate(settleCurrencyId, loCurrencyId, exrateTableId);
            //设置汇率
            this.getModel().setValue("exchangerate", rate, rowIndex);
        }

    }
    /**
     * The write and the explicit view refresh are wrapped in beginInit and endInit on the same
     * model.
     */
    private void updateValue(String key, Object value) {
        this.getView().getModel().beginInit();
        this.getView().getModel().setValue(key, value);
        this.getView().updateView(key);
        this.getView().getModel().endInit();
    }

    /**
     * Returns zero when the object is null, its type lacks the property, or the value is null; a
     * ticket row without a ticket therefore adds zero.
     */
    public static BigDecimal getBigDecimal(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            return item.getBigDecimal(key);
        }
        return BigDecimal.ZERO;
    }
}
