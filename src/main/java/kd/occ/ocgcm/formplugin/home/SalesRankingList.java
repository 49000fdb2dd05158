/*
 * Builds a per-branch ranking of ticket activity from status C rows of ocgcm_ticketactionflow and
 * fills entryentity with it. afterCreateNewData reads datarange and orderby from the custom
 * parameters and turns datarange into a bizdate lower bound. It then calls buildDataSet, which
 * adds the opertype filter, sums ticketvalue and counts rows per branch and opertype. The grouped
 * rows, sorted by summed value, are matched to channel records loaded from ocdbd_channel. orderby
 * picks which opertype drives the ranking, and the other opertype's totals fill the paired
 * columns.
 */
package kd.occ.ocgcm.formplugin.home;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * 发券、核券排行列表
 *
 */
public class SalesRankingList extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取自定义参数
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		String datarange = param.get("datarange").toString();
		String order = param.get("orderby").toString();
		QFilter qFilter = new QFilter("billstatus", "=", "C");
		// Each datarange code sets the start date. A code not listed adds no date bound, so every
		// date passes.
		switch (datarange) {
		case "A":
			qFilter.and("bizdate", ">=", DateUtil.getFirstDayOfMonth(TimeServiceHelper.today()));
			break;
		case "B":
			qFilter.and("bizdate", ">=", DateUtil.getBeforeMonth(3));
			break;
		case "C":
			qFilter.and("bizdate", ">=", DateUtil.getFirstDayOfYear(TimeServiceHelper.today()));
			break;
		case "D":
			qFilter.and("bizdate", ">=", DateUtil.getFirstDayOfWeek(TimeServiceHelper.today()));
			break;
		case "E":
			qFilter.and("bizdate", ">=", DateUtil.getTodayWee());
			break;
		}
		// buildDataSet adds opertype in (2, 3) to this same filter and returns one row per
		// branchid and opertype pair.
		DataSet dataSet = buildDataSet(new String[] { "2", "3" }, qFilter);
		// Sorting by summed value, largest first, means the index below ranks branches from the
		// largest total down.
		dataSet = dataSet.orderBy(new String[] { "ticketvalue desc" });
		DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(dataSet);
		dataSet.close();
		// With no grouped rows the entry grid is left as it is.
		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			return;
		}

		DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		Long[] branchIds = dynamicObjectCollection.stream().map(s -> Long.parseLong(s.getString("branchid")))
				.toArray(Long[]::new);
		// All channels are loaded in one call and matched by id inside the loop, instead of one
		// load per row.
		DynamicObject[] branchs = BusinessDataServiceHelper
				.load(branchIds, EntityMetadataCache.getDataEntityType("ocdbd_channel"));
		int index = 0;
		for (DynamicObject dyo : dynamicObjectCollection) {
			// Rows whose branchid is 0 are skipped and use up no rank.
			if (dyo.get("branchid").equals(0L) || !(dyo.get("branchid") instanceof Long)) {
				continue;
			}
			// Order A ranks opertype 3 rows and fills in the same branch's opertype 2 totals;
			// order B does the reverse. Any other code adds no rows.
			switch (order) {
			case "A":
				if (dyo.get("opertype").equals("3")) {
					DynamicObject dynamicObject = new DynamicObject(entryEntity.getDynamicObjectType());
					for (DynamicObject branch : branchs) {
						if (branch.getString("id").equals(dyo.get("branchid").toString())) {
							dynamicObject.set("branch", branch);
							break;
						}
					}
					// A branch with no loaded channel is dropped before index grows, so ranks stay
					// consecutive.
					if (dynamicObject.get("branch") == null) {
						continue;
					}
					index++;
					dynamicObject.set("ranking", index);
					// Example: a summed value of 120.8 is stored as 120, because intValue
					// truncates; a sum of zero or less stores zero.
					if (dyo.getBigDecimal("ticketvalue").compareTo(BigDecimal.ZERO) > 0) {
						dynamicObject.set("publishamount", new BigDecimal(dyo.get("ticketvalue").toString()).intValue());
					} else {
						dynamicObject.set("publishamount", BigDecimal.ZERO);
					}
					// The id column holds the per-group count made by count("id") in buildDataSet,
					// not a record id.
					dynamicObject.set("publishnumber", dyo.get("id"));
					// Scans for the same branch's row of the other opertype. If there is none, the
					// write-off fields stay unset for this entry.
					for (DynamicObject pairedRow : dynamicObjectCollection) {
						if (pairedRow.getString("branchid")
								.equals(dynamicObject.getDynamicObject("branch").getString("id"))
								&& pairedRow.getString("opertype").equals("2")) {
							dynamicObject.set("writeoffamount",
									new BigDecimal(pairedRow.get("ticketvalue").toString()).intValue());
							dynamicObject.set("writeoffnember", pairedRow.get("id"));
						}
					}
					entryEntity.add(dynamicObject);
				}
				break;
			case "B":
				if (dyo.get("opertype").equals("2")) {
					DynamicObject dynamicObject = new DynamicObject(entryEntity.getDynamicObjectType());
					for (DynamicObject branch : branchs) {
						if (branch.getString("id").equals(dyo.getString("branchid"))) {
							dynamicObject.set("branch", branch);
							break;
						}
					}
					if (dynamicObject.get("branch") == null) {
						continue;
					}
					index++;
					dynamicObject.set("ranking", index);
					// Same truncation as order A: a sum of 45.9 is stored as 45 in writeoffamount.
					if (dyo.getBigDecimal("ticketvalue").compareTo(BigDecimal.ZERO) > 0) {
						dynamicObject.set("writeoffamount", new BigDecimal(dyo.get("ticketvalue").toString()).intValue());
					} else {
						dynamicObject.set("writeoffamount", BigDecimal.ZERO);
					}
					dynamicObject.set("writeoffnember", dyo.get("id"));
					// The matching opertype 3 row, if any, supplies publishamount and
					// publishnumber for this branch.
					for (DynamicObject pairedRow : dynamicObjectCollection) {
						if (pairedRow.getString("branchid")
								.equals(dynamicObject.getDynamicObject("branch").getString("id"))
								&& pairedRow.getString("opertype").equals("3")) {
							dynamicObject.set("publishamount",
									new BigDecimal(pairedRow.get("ticketvalue").toString()).intValue());
							dynamicObject.set("publishnumber", pairedRow.get("id"));
						}
					}
					entryEntity.add(dynamicObject);
				}
				break;

			}
			getView().updateView();

		}

	}

	private String getSelectField() {
		return String.join(",", "branchid", "billformid", "opertype", "tickettypeid.ticketvalue as ticketvalue");
	}

	private DataSet buildDataSet(String[] operType, QFilter qFilter) {
		// Adds the opertype condition to the caller's filter object itself, so reusing that
		// QFilter later would keep this condition.
		qFilter.and("opertype", "in", operType);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocgcm_ticketactionflow",
				getSelectField(), qFilter.toArray(), null);
		// Example: three opertype 3 rows of 50, 30 and 20 for one branch become one row with
		// ticketvalue 100 and id 3.
		GroupbyDataSet groupByDataSet = dataSet.groupBy(new String[] { "branchid", "opertype" });
		groupByDataSet = groupByDataSet.sum("ticketvalue").count("id");
		return groupByDataSet.finish();
	}
}
