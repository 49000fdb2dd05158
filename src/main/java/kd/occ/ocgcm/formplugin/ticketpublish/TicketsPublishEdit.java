/*
 * Runs the ticket-publish bill form: it filters the ticket and branch pickers, fills defaults on
 * new bills, and keeps header totals in step with the ticket entry rows. Ticket-row changes go
 * through setQtyAndAmount or setRealAmount, which sum the count, original amount and received
 * amount, then hand off to setDiscountAmtAndDiscountRate. Hand edits to the discount amount or
 * rate recompute the other value and the received amount. Payment rows get a rate table when
 * added, a pay way type and currency from a pay configuration when the pay mode changes, and an
 * exchange rate from setRate. The getValue and setValue helpers treat row index 0 as the header.
 */
package kd.occ.ocgcm.formplugin.ticketpublish;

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
 * The class is its own BeforeF7SelectListener, so one beforeF7Select handles both pickers
 * registered below and picks a filter by field name.
 */
public class TicketsPublishEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {



	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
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
	 * @Description 初始化默认本位币
	 */
	private void initDefaultLocalCurrency() {

		// The local currency comes from the bill's org.
		final long orgId = DynamicObjectUtils.getPkValue((DynamicObject) this.getModel().getValue("org"));
		// An org id of zero or less stops here, so neither currency field is touched.
		if (orgId <= 0) {
			return;
		}
		// The local currency follows the org, and the settlement currency follows the selected
		// branch's currency field, so both are refreshed when either org or branch changes.
		DynamicObject currencyDyn = CurrencyHelper.getCurrency(orgId);
		long currencyId = DynamicObjectUtils.getPkValue(currencyDyn);
		this.getView().getModel().setItemValueByID("flocalcurrencyid", currencyId);
		
		DynamicObject branch = (DynamicObject)this.getModel().getValue("branchid");
		long settleCurrencyId = DynamicObjectUtils.getPkValue(branch, "currency");
		this.getView().getModel().setItemValueByID("settlecurrencyid", settleCurrencyId);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// Defaults apply only in ADDNEW status. The branch is filled before the currency because
		// initDefaultLocalCurrency reads branchid for the settlement currency. The discount fields
		// start disabled, and setQtyAndAmount enables them once the ticket entry has rows.
		if (showParameter.getStatus() == OperationStatus.ADDNEW) {
			initDefaultBranchID();
			initDefaultLocalCurrency();
			// 设置控件不可编辑
			this.getView().setEnable(false, "discountamount");
			// 设置控件不可编辑
			this.getView().setEnable(false, "discountrate");
		}

	}

	/**
	 * @Description 初始化默认业务实体
	 */
	private void initDefaultBranchID() {
		
		DynamicObject doBizOrg = (DynamicObject) this.getView().getModel().getValue("org");
		if (doBizOrg != null) {
			// The org's owner ids are loaded, with true as the second argument, and OwnerUtil
			// picks the default one, which becomes the branch.
			List<Object> lstOwner = OwnerUtil.getOwnerIds(DynamicObjectUtils.getPkValue(doBizOrg), true);
            Object ownerId = OwnerUtil.getDefaultOwnerId(lstOwner);
            this.getView().getModel().setValue("branchid",ownerId);
		}

		
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		// Ticket-row edits to ticketid and realsaleamount recompute the header totals. The two
		// discount fields each recompute the other. Payment-row fields refresh the pay way, the
		// currency and the exchange rate.
		switch (fieldKey) {
		case "ticketid":
			setQtyAndAmount();
			break;
		case "org":
		case "branchid":
			initDefaultLocalCurrency();
			break;
		case "realsaleamount":
			setRealAmount();
			break;
		case "exchangerateid":
			setRate(e);
			break;
		case "discountrate":
			setDiscountRate();
			break;
		case "discountamount":
			setDiscountAmount();
			break;
		case "payamount":
			setPayAmount(e);
			break;
		case "paymodeid":
			setPayWayType(e);
			break;
		case "paycurrencyid":
			setRate(e);
			break;
		}
	}
	
	private void setPayWayType(PropertyChangedArgs e) {
		// Only the first entry of the change set is handled, and its row index locates the payment
		// row.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject payMode = (DynamicObject) e.getChangeSet()[0].getNewValue();
		// Clearing the pay mode also clears the row's pay way type and currency, and skips the
		// configuration lookup.
		if (payMode == null) {
			getModel().setValue("paywaytypeid", null, rowIndex);
			getModel().setValue("paycurrencyid", null, rowIndex);
			return;
		}
        DynamicObjectCollection payWayCol = payMode.getDynamicObjectCollection("paywaytype");
       
        // The pay mode's first pay way type is used. If it has none, the row's pay way type is
        // cleared.
        if(payWayCol != null && payWayCol.size() > 0) {
        	getModel().setValue("paywaytypeid", payWayCol.get(0).getDynamicObject("fbasedataid"), rowIndex);
            this.getView().updateView("paywaytypeid", rowIndex);
        }
        else {
        	getModel().setValue("paywaytypeid", null, rowIndex);
        }
        
       DynamicObject branch = (DynamicObject)this.getModel().getValue("branchid");
	   // Looks up a dbd_payconfigs record with status C whose channel is this pay mode, limited to
	   // the chosen branch when there is one.
	   QFilter qFilter = new QFilter("status", "=", "C");
	   if(branch != null) {
		   qFilter.and( "treeentryentity.branch.Id", "=", branch.getPkValue());
	   }
	   qFilter.and("entryentity.channel.Id", "=", payMode.getPkValue());
	   DynamicObject dyn = BusinessDataServiceHelper.loadSingle("dbd_payconfigs", "id,entryentity.currencyid", new QFilter[]{qFilter});
	   // If nothing matches, it falls back to a status C configuration for the same channel with
	   // controlmode 0, ignoring the branch.
	   if(dyn == null) {
		   QFilter fallbackFilter = new QFilter("entryentity.channel.Id", "=", payMode.getPkValue());
		   fallbackFilter.and("status", "=", "C");
		   fallbackFilter.and("controlmode", "=", "0");
		   dyn = BusinessDataServiceHelper.loadSingle("dbd_payconfigs", "id,entryentity.currencyid", new QFilter[]{fallbackFilter});
	   }
	   // With no configuration, no entry rows, or no currency on the first entry, the pay currency
	   // keeps its value and no rate is looked up.
	   if(dyn == null || dyn.getDynamicObjectCollection("entryentity") == null || dyn.getDynamicObjectCollection("entryentity").size() <=0
			   ||dyn.getDynamicObjectCollection("entryentity").get(0).get("currencyid")==null) {
		   return;
	   }
        
       // The first configuration entry's currency becomes the row's pay currency. setRate then
       // refreshes the rate; it checks only whether the change's new value, here the pay mode, is
       // null.
       getModel().setValue("paycurrencyid", dyn.getDynamicObjectCollection("entryentity").get(0).get("currencyid"), rowIndex);
       this.getView().updateView("paycurrencyid", rowIndex);
       setRate(e);
		
	}
	
	private void setPayAmount(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		BigDecimal payAmt = (BigDecimal)e.getChangeSet()[0].getNewValue();
		// A null or zero pay amount clears the row's local-currency pay amount. A nonzero amount
		// leaves it as it is here.
		if(payAmt == null || BigDecimal.ZERO.compareTo(payAmt) == 0) {
			getModel().setValue("localcrypayamount", null, rowIndex);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		
		// Only the first added row is handled. A new payment row gets the org's exchange-rate
		// table, if one exists, and exchangetype 1. Rows added to other entries are left alone.
		int rowIndex = e.getRowDataEntities()[0].getRowIndex();
		String entryName = e.getEntryProp().getName();
		if (StringUtils.equals(entryName, "paymodeentry")) {
			DynamicObject doBizOrg = (DynamicObject) this.getView().getModel().getValue("org");
			if (doBizOrg != null) {
				// The org pk is cast straight to Long, so it must be stored as a Long.
				DynamicObject exrateTable = CurrencyHelper.getExRateTable((Long) doBizOrg.getPkValue());

				if (exrateTable != null) {
					getModel().setValue("exchangerateid", exrateTable.getPkValue(), rowIndex);
				}
			}
			getModel().setValue("exchangetype", 1, rowIndex);
		}

	}
	
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);

		String entryName = e.getEntryProp().getName();
		// Deleting a ticket row recomputes the count, the amounts and the discount from the rows
		// that remain.
		if (StringUtils.equals(entryName, "entryentity")) {
			setQtyAndAmount();
		}
	}

	/**
	 * 复制单据后清空原金额、实收金额、发布张数、折扣金额、折扣比例及分录数据
	 *
	 * @param e
	 */
	@Override
	public void afterCopyData(EventObject e) {

		// Both entries are emptied only when they have rows. Each header total is nulled only when
		// it is positive, so zero or negative copied values stay.
		super.afterCopyData(e);
		
		//清空 票务清单信息、支付方式及渠道、实收明细信息
		DynamicObjectCollection ticketInfoEntryColl = getModel().getEntryEntity("entryentity");
		if (ticketInfoEntryColl.size() > 0) {
			//清空实体数据
			getModel().deleteEntryData("entryentity");
			this.getView().updateView("entryentity");
		}
		DynamicObjectCollection payEntryColl = getModel().getEntryEntity("paymodeentry");
		if (payEntryColl.size() > 0) {
			//清空实体数据
			getModel().deleteEntryData("paymodeentry");
			this.getView().updateView("paymodeentry");
		}
		
		//原金额
		BigDecimal amount = (BigDecimal) getModel().getValue("amount");
		if (amount != null && (BigDecimal.ZERO.compareTo(amount) < 0)) {
			getModel().setValue("amount",null);
			this.getView().updateView("amount");
		}
		//实收金额
		BigDecimal realamount = (BigDecimal) getModel().getValue("realamount");
		if (realamount != null && (BigDecimal.ZERO.compareTo(realamount) < 0)) {
			getModel().setValue("realamount",null);
			this.getView().updateView("realamount");
		}
		//发布张数
		Integer qty = (Integer) getModel().getValue("publishqty");
		if (qty != null && qty > 0) {
			getModel().setValue("publishqty",null);
			this.getView().updateView("publishqty");
		}
		//折扣金额
		BigDecimal discountamount = (BigDecimal) getModel().getValue("discountamount");
		if (discountamount != null && (BigDecimal.ZERO.compareTo(discountamount) < 0)) {
			getModel().setValue("discountamount",null);
			this.getView().updateView("discountamount");
		}
		//折扣比例
		BigDecimal discountrate = (BigDecimal) getModel().getValue("discountrate");
		if (discountrate != null && (BigDecimal.ZERO.compareTo(discountrate) < 0)) {
			getModel().setValue("discountrate",null);
			this.getView().updateView("discountrate");
		}
		
	}

	/**
	 * 实收金额、折扣金额、折扣率的设置
	 */
	private void setRealAmount() {

		// 计算实收金额
		BigDecimal realAmount = BigDecimal.ZERO;
		// Adds up realsaleamount over the ticket rows and skips nulls; for example, rows of 30 and
		// 50 give 80. With no rows, realamount is not written and zero goes on to the discount
		// step.
		DynamicObjectCollection ticketInfoEntryColl = getModel().getEntryEntity("entryentity");
		
		if (ticketInfoEntryColl.size() > 0) {
		    for (DynamicObject ticketInfoEntry : ticketInfoEntryColl) {
		    	if(ticketInfoEntry.getBigDecimal("realsaleamount") != null) {
		    		realAmount = realAmount.add(ticketInfoEntry.getBigDecimal("realsaleamount"));
		    	}
		    }
		    
		    getModel().setValue("realamount", realAmount);
			this.getView().updateView("realamount");
		}
		
		// 原金额
		BigDecimal refsaleAmount = getBigDecimal(getModel().getDataEntity(), "amount");
		
		setDiscountAmtAndDiscountRate(realAmount, refsaleAmount);

	}

	private void setDiscountAmtAndDiscountRate(BigDecimal realAmount, BigDecimal refsaleAmount) {
		// 折扣金额
		if ((refsaleAmount.subtract(realAmount).compareTo(BigDecimal.ZERO) > 0) && (refsaleAmount.compareTo(BigDecimal.ZERO) > 0)) {
			
			BigDecimal discountAmount = refsaleAmount.subtract(realAmount);
			
			// 折扣率
			BigDecimal discountRate = (realAmount.divide(refsaleAmount, 4)).multiply(BigDecimal.valueOf(100));

			getModel().setValue("discountamount", discountAmount);
			getModel().setValue("discountrate", discountRate);
		}
        else {
        	getModel().setValue("discountamount", null);
			getModel().setValue("discountrate", null);
		}
	}

	/**
	 * 原金额、发布张数、原本币金额、折扣率的设置
	 */
	private void setQtyAndAmount() {
		// Only rows with a ticket (ticketid_id > 0) count toward qty and the sums. The original
		// amount comes from the ticket's refsaleamount and the received amount from the row's
		// realsaleamount.
		Integer qty = 0;
		BigDecimal refsaleAmount = BigDecimal.ZERO;
		BigDecimal realAmount = BigDecimal.ZERO;
		DynamicObjectCollection ticketInfoEntryColl = getModel().getEntryEntity("entryentity");
		if (ticketInfoEntryColl.size() > 0) {
			for (DynamicObject ticketInfoEntry : ticketInfoEntryColl) {
				long ticketsInfoID = ticketInfoEntry.getLong("ticketid_id");
				if (ticketsInfoID > 0) {
					// 发布张数
					qty = qty.intValue() + 1;

					// 原金额
					DynamicObject ticketInfoDyn = ticketInfoEntry.getDynamicObject("ticketid");
					refsaleAmount = refsaleAmount.add(getBigDecimal(ticketInfoDyn, "refsaleamount"));

					// 实收金额
					realAmount = realAmount.add(getBigDecimal(ticketInfoEntry, "realsaleamount"));
				}
			}
			
			// 设置控件可编辑
			this.getView().setEnable(true, "discountamount");
			// 设置控件可编辑
			this.getView().setEnable(true, "discountrate");

		} else {
			// 设置控件不可编辑
			this.getView().setEnable(false, "discountamount");
			// 设置控件不可编辑
			this.getView().setEnable(false, "discountrate");
		}

		// Row index 0 makes setValue write the header fields.
		setValue("publishqty", qty, 0);
		setValue("amount", refsaleAmount, 0);
		setValue("realamount", realAmount, 0);
		setDiscountAmtAndDiscountRate(realAmount, refsaleAmount);
	}
	
	/**
	 * 
	 * @方法描述：多种支付汇率信息变化
	 * @method setRate
	 */
	private void setRate(PropertyChangedArgs e) {
		// Reached from exchangerateid, paycurrencyid and, through setPayWayType, paymodeid. A null
		// new value clears the row's rate and local pay amount.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (newValue == null) {
			getModel().setValue("exchangerate", null, rowIndex);
			getModel().setValue("localcrypayamount", null, rowIndex);
			return;
		}
        Object settleCurrency = getModel().getValue("paycurrencyid", rowIndex);
		Object exrateTable = getModel().getValue("exchangerateid", rowIndex);
		Object loCurrency = getValue("flocalcurrencyid", 0);
		// The pay currency, the rate table and the header local currency must all be set.
		// Otherwise the row's current rate is left as it is.
		if(settleCurrency == null || exrateTable == null || loCurrency == null) {
			return;
		}
		
		Long settleCurrencyId =  ((DynamicObject)settleCurrency).getLong("id");
		Long exrateTableId =  ((DynamicObject)exrateTable).getLong("id");
		Long loCurrencyId =  ((DynamicObject)loCurrency).getLong("id");

		// The rate converts from the row's pay currency into the local currency, using the row's
		// rate table.
		BigDecimal rate = CurrencyHelper.getExChangeRate(settleCurrencyId,loCurrencyId,exrateTableId);

		getModel().setValue("exchangerate", rate, rowIndex);


	}

	/**
	 * 折扣金额与折扣率的联动
	 */
	private void setDiscountAmount() {
		// Index 0 reads header fields. For example, amount 100.00 with discount 20.00 gives
		// received 80.00 and rate 0.80 × 100 = 80.00. A discount or amount that is null or not
		// positive changes nothing.
		BigDecimal discountAmount = (BigDecimal) getValue("discountamount", 0);
		BigDecimal amount = (BigDecimal) getValue("amount", 0);

		// 判断金额不为0
		if (discountAmount != null && amount != null
				&& discountAmount.compareTo(BigDecimal.ZERO) > 0 && amount.compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal realAmount = amount.subtract(discountAmount);
			BigDecimal discountRate = (realAmount.divide(amount, 4)).multiply(BigDecimal.valueOf(100));

			// updateValue writes inside the model's init mode, so these values do not flow back
			// through propertyChanged into setDiscountRate.
			updateValue("discountrate", discountRate);
			updateValue("realamount", realAmount);

		}
	}

	/**
	 * 折扣率与折扣金额的联动
	 */
	private void setDiscountRate() {
		BigDecimal discountRate = (BigDecimal) getValue("discountrate", 0);
		// Only a positive rate is applied. A zero or empty rate leaves the discount amount and the
		// received amount unchanged.
		if(discountRate !=null && discountRate.compareTo(BigDecimal.ZERO) >0) {
		    BigDecimal amount = (BigDecimal) getValue("amount", 0);
		    // The rate is the received share, as computed elsewhere. Half-up rounding at the product's
		    // scale: 100.00 × 20 = 2000.00, / 100 = 20.00 received, leaving a discount of 80.00.
		    BigDecimal realAmount = (amount.multiply(discountRate)).divide(BigDecimal.valueOf(100),4);
		    BigDecimal discountAmount = amount.subtract(realAmount);
		
		    updateValue("discountamount", discountAmount);
		    updateValue("realamount", realAmount);
		}

	}
	
	

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent e) {

		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		IDataModel dataModel = this.getModel();
		switch (fieldKey) {
		case "ticketid":
			DynamicObject branchDyn = (DynamicObject) dataModel.getValue("branchid");
			DynamicObject bizOrgDyn = (DynamicObject) dataModel.getValue("org");
			// The ticket picker needs both org and branch. Without them, the picker is cancelled
			// and a business exception is thrown.
			if (ObjectUtils.isEmpty(branchDyn) || ObjectUtils.isEmpty(bizOrgDyn)) {
				e.setCancel(true);
				throw new KDBizException("请选择业务组织和发售门店");
			}

			// The picker's filters are replaced with the list from ticketInfoFilter.
			showParameter.getListFilterParameter().setQFilters(ticketInfoFilter(dataModel));
			break;
		case "branchid":

		    // Branch choices are limited to the org's owners. With no org, the picker is
		    // cancelled.
		    QFilter qFilter = buildBranchFilter();
			if (qFilter != null) {
				showParameter.getListFilterParameter().setFilter(qFilter);
			} else {
				e.setCancel(true);
			}
			break;
		default:
			break;
		}
	}
	
	private List<QFilter> ticketInfoFilter(final IDataModel dataModel) {

		DynamicObject branchDyn = (DynamicObject) dataModel.getValue("branchid");

		List<QFilter> qFilters = new ArrayList<>();
		
		// Allows tickets published by the chosen branch or with publishbranchid 0.
		QFilter branchFilter = new QFilter("publishbranchid", "=", branchDyn.getPkValue());
		branchFilter.or(new QFilter("publishbranchid", "=", 0));//根据发布机构查询
		qFilters.add(branchFilter);

		List<String> selectList = new ArrayList<String>();
		// Only tickets with status NO_MAKE or RECEIVED, and whose cancelstatus equals
		// DataStatusEnum.SAVED, can be picked.
		selectList.add(TicketStatusEnum.NO_MAKE.getName());
		selectList.add(TicketStatusEnum.RECEIVED.getName());
		qFilters.add(new QFilter("ticketstatus", "in", selectList));// 按门票状态过滤
		qFilters.add(new QFilter("cancelstatus", "=", DataStatusEnum.SAVED));// 单据状态为暂存
		DynamicObjectCollection ticketInfoEntryColl = dataModel.getEntryEntity("entryentity");
		List selectedTicketInfoIds = null;
		if (ticketInfoEntryColl.size() > 0) {
			selectedTicketInfoIds = new ArrayList<>(ticketInfoEntryColl.size());
			// Tickets already on ticket rows are left out, so the same ticket cannot appear twice.
			// When no row has a ticket, no exclusion filter is added.
			for (DynamicObject ticketInfoEntry : ticketInfoEntryColl) {
				if(ticketInfoEntry.getLong("ticketid_id") > 0) {
				    selectedTicketInfoIds.add(ticketInfoEntry.getLong("ticketid_id"));
				}
			}
		}
		
		if (selectedTicketInfoIds != null && selectedTicketInfoIds.size() > 0) {
			qFilters.add(new QFilter("id", "not in", selectedTicketInfoIds));
		}
		return qFilters;
	}

	private QFilter buildBranchFilter() {
		DynamicObject doBizOrg = (DynamicObject) this.getValue("org", 0);
		if (doBizOrg != null) {
			// The org pk is turned into a long through its string form before the owner filter is
			// built.
			long bizOrgId = Long.parseLong(String.valueOf(doBizOrg.getPkValue()));
			return OwnerUtil.getOwnerIdsFilter(bizOrgId);
		}
		
		return null;
	}

	/**
	 * 判断缺省值为零，避免中间状态由于为空，造成逻辑异常。
	 */
	public static BigDecimal getBigDecimal(DynamicObject item, String key) {

		// Returns zero when the object is null, has no such property, or holds null, so the sums
		// and comparisons always get a number.
		if (item != null && item.getDynamicObjectType().getProperties().containsKey(key)) {
			if (item.get(key) != null) {
				return item.getBigDecimal(key);
			}
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Between beginInit and endInit the model treats writes as initialization, so the change does
	 * not re-enter propertyChanged. updateView then shows the new value.
	 */
	private void updateValue(String key, final Object value) {
		getView().getModel().beginInit();
		getView().getModel().setValue(key, value);
		getView().updateView(key);
		getView().getModel().endInit();
	}

	public Object getValue(final String key, final int rowIndex) {
		// Zero or negative indexes use the one-argument form, which is how callers reach header
		// fields. A positive index reads that entry row, so index 0 cannot pick an entry's first
		// row through this helper.
		if (rowIndex > 0) {
			return this.getModel().getValue(key, rowIndex);
		}
		return this.getModel().getValue(key);
	}

	public void setValue(final String key, final Object value, final int rowIndex) {

		// This follows the same rule as getValue: a positive index writes that entry row, and
		// anything else writes the field without a row index.
		if (rowIndex > 0) {
			this.getModel().setValue(key, value, rowIndex);
		} else {
			this.getModel().setValue(key, value);
		}

	}
}
