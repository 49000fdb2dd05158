/*
 * Backs the gift ticket making bill. Picking a ticket type previews one ticket number from the
 * type's code rule and fills the validity dates. When the ticketmake operation succeeds and the
 * bill is not yet made and the rule is enabled, a floating popup opens with the bill id. When that
 * popup closes with a "start,end" string, the stored bill gets the range and status "1", the
 * ticket type is flagged as made, and the form refreshes. The making-branch picker is limited to
 * owners of the selected organization, and new bills get a default branch.
 */
package kd.occ.ocgcm.formplugin.ticketsmake;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.TicketRuleCodeHelper;
import kd.occ.ocdbd.common.util.OwnerUtil;

/**
 * 礼券制作界面
 */
public class TicketsMakeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_TICKETMAKE = "ticketmake";
    /**
     * Action id tying the popup's close back to closedCallBack.
     */
    private static final String KEY_CALLBACK = "callback";
    /**
     * Operation key invoked after a successful make to reload the stored bill.
     */
    private static final String KEY_REFRESH = "refresh";
    public static final String KEY_ID = "id";
    public static final String KEY_FID = "fid";
    public static final String KEY_RULEID = "ruleid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {KEY_TICKETMAKE});
        BasedataEdit fieldEdit = this.getView().getControl("makebranchid");
        // Lets beforeF7Select filter or block the branch list.
        fieldEdit.addBeforeF7SelectListener(this);
    }
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Only brand-new bills get a default branch; other statuses keep their stored value.
        if(showParameter.getStatus() == OperationStatus.ADDNEW){
            initDefaultBranchID();
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();

        if (StringUtils.equals("ticketmake", formOperate.getOperateKey())) {
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

                // 判断单据是否是制卷状态，不能重复制卷
                String status = (String) this.getModel().getValue("makestatus");
                //判断是否存在规则没有被启用的情况
                String ticketRuleStatus = getTicketCodeRuleStatus(this.getModel().getDataEntity().getDynamicObject("ticketstypeid"));
                // "1" is the status updateTicketInfo writes after a successful make; a rule whose
                // enable is "0" blocks the popup.
                if ("1".equals(status)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("已制券，不能重复操作","TicketsMakeFormPlugin_0", "occ-ocgcm-formplugin", new Object[0]));
                }else if("0".equals(ticketRuleStatus)){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("券号规则已禁用，无法生成券号,请选择其他礼券类型","TicketsMakeFormPlugin_1", "occ-ocgcm-formplugin", new Object[0]));
                }
                else {
                    // 获取主单id
                    Long fid = (Long) this.getModel().getDataEntity().getPkValue();
                    openTicketMakeWindow(fid);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // An empty change set means nothing changed, so no defaults are recalculated.
        if (e.getChangeSet().length <= 0) {
            return;
        }
        final String fieldKey = e.getProperty().getName();
        // 礼券类型变化处理
        if ("ticketstypeid".equals(fieldKey)) {
            // Returns 0 and clears the type when the type is empty or its rule is disabled, so no
            // number is previewed.
            long ticketRuleId = getTicketRuleId();
            if (ticketRuleId > 0) {
                // Requests one code from the rule and shows it in ticketsno; an empty or null list
                // leaves ticketsno as it was.
                List<String> codelist = TicketRuleCodeHelper.getTicketCode(ticketRuleId, 1);
                if (codelist != null && codelist.size() > 0)
                    this.getModel().setValue("ticketsno", codelist.get(0));
            }
            // 设置默认有效期
            DynamicObject dataEntity =this.getModel().getDataEntity(true);
            final DynamicObject ticketType = DynamicObjectUtils.getDynamicObject(dataEntity, "ticketstypeid");
            if (ticketType != null) {
                String validPeriodType = DynamicObjectUtils.getString(ticketType, "validperiodtype");
                // Type "A" counts validity from now: with validitydays 30, start is the current
                // server time and end is that time plus 30 days. Any other type copies its fixed
                // start and end dates.
                if (StringUtils.equals("A", validPeriodType)) {
                    Date dtNow = TimeServiceHelper.now();
                    final int day = DynamicObjectUtils.getInt(ticketType, "validitydays");
                    this.getView().getModel().setValue("startdate", dtNow);
                    this.getView().getModel().setValue("enddate", DateUtil.dayAdd(dtNow, day));
                } else {
                    this.getView().getModel().setValue("startdate", DynamicObjectUtils.getDate(ticketType, "startdate"));
                    this.getView().getModel().setValue("enddate", DynamicObjectUtils.getDate(ticketType, "enddate"));
                }
            } else {

                // With no ticket type, both dates are emptied.
                this.getView().getModel().setValue("startdate", null);
                this.getView().getModel().setValue("enddate", null);
            }
        }
    }

    /**
     * Yields the code rule id of the selected type, or 0. When the rule's enable is "0", it also
     * clears the type and shows an error.
     */
    private long getTicketRuleId() {
        DynamicObject tickettype = (DynamicObject) this.getModel().getValue("ticketstypeid");
        if (tickettype != null) {
            String enable = getTicketCodeRuleStatus(tickettype);
            // Any enable value other than "0", including null, counts as enabled.
            if(!"0".equals(enable)) {
                    return	tickettype.getDynamicObject("ticketcoderule").getLong("id");
                }
            else {
                this.getModel().setValue("ticketstypeid", "");
                this.getView().showErrorNotification(
                        ResManager.loadKDString("券号规则已禁用，无法生成券号,请选择其他礼券类型","TicketsMakeFormPlugin_1", "occ-ocgcm-formplugin", new Object[0]));

            }
        }
        return 0;
    }

    private String getTicketCodeRuleStatus(DynamicObject tickettype) {
        // Each call reloads the rule by id with only its enable field, so the check reflects
        // stored data rather than the cached type.
        long ticketcoderuleid = tickettype.getDynamicObject("ticketcoderule").getLong("id");
        DynamicObject coderuleEntity = getTicketCodeRuleEntity(ticketcoderuleid);
        return coderuleEntity.getString("enable");
    }

    private DynamicObject getTicketCodeRuleEntity(long ticketcoderuleId) {
        //根据券号规则id获取对应规则数据
        QFilter filter = new QFilter("id", "=", ticketcoderuleId);
        // loadSingle is given only the enable field, which is all the caller reads.
        return BusinessDataServiceHelper.loadSingle(
                "ocdbd_tictcoderule","enable",filter.toArray());
    }


    /**
     * 打开动态表单展示窗体
     *
     * @param fid
     */
    private void openTicketMakeWindow(Long fid) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ocgcm_ticketmake_view");
        formShowParameter.setCustomParam(KEY_FID, fid);
        // Evaluated again when the popup opens, so it yields 0 if the type is missing at that
        // moment.
        formShowParameter.setCustomParam(KEY_RULEID, getTicketRuleId()); // 券号规则id
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Routes the popup's return value to closedCallBack under KEY_CALLBACK.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_CALLBACK));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null comes back when the popup closed before finishing or made no tickets, so nothing is
        // updated.
        if (closedCallBackEvent.getReturnData() == null)
            return;
        if (StringUtils.equals(KEY_CALLBACK, closedCallBackEvent.getActionId())) {
            // 制卷成功后将初始值和结尾值写入当前界面，并且更新制卷状态
            String returndata = (String) closedCallBackEvent.getReturnData();
            // Splits the popup's "first,last" string: "1001,1020" gives startno "1001" and endno
            // "1020".
            String startno = returndata.split(",")[0];
            String endno = returndata.split(",")[1];
            // 更新底层数据
            updateTicketInfo(startno, endno);
            // Both updates go straight to storage, not through this form's model.
            updateMaketicketstatus();
            // 刷新界面
            this.getView().updateView();
            // Triggers the form's refresh operation so the stored range and status written above
            // appear on screen.
            this.getView().invokeOperation(KEY_REFRESH); // 使用界面刷新按钮
        }
    }

    /**
     * 更新礼券信息
     */
    public void updateTicketInfo(String ticketsstartvalue, String ticketsendvalue) {
        // Reloads the bill with only the three fields it writes, then saves that partial object.
        Long fid = this.getModel().getDataEntity().getLong("id");
        QFilter[] qFilters = {new QFilter("id", "=", fid)};
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle("ocgcm_ticketsmake", "makestatus,ticketsstartvalue,ticketsendvalue", qFilters);
        dynamicObject.set("makestatus", "1");
        dynamicObject.set("ticketsstartvalue", ticketsstartvalue);
        dynamicObject.set("ticketsendvalue", ticketsendvalue);
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * 更新制卷状态为已制券
     */
    public void updateMaketicketstatus() {
        DynamicObject tickettype = (DynamicObject) this.getModel().getValue("ticketstypeid");
        // Marks the ticket type object held in the model as made and saves it directly.
        tickettype.set("maketicketstatus", "1");
        SaveServiceHelper.update(tickettype);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        final String fieldKey = event.getProperty().getName();
        // 礼券生成部门 makebranchid
        if ("makebranchid".equals(fieldKey)) {
            // With no organization there is no filter, and the branch list is not opened at all.
            QFilter qFilter =  buildFilter();
            if(qFilter != null){
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }else {
                event.setCancel(true);
            }
        }
    }

    private QFilter buildFilter() {
        DynamicObject doBizOrg = (DynamicObject)this.getView().getModel().getValue("org");
        if(doBizOrg != null){
            // The primary key is converted through its string form to a long for the owner lookup.
            long bizOrgId = Long.parseLong(String.valueOf(doBizOrg.getPkValue()));
            return OwnerUtil.getOwnerIdsFilter(bizOrgId);
        }
        return null;
    }

    //按当前组织初始化默认的礼券生成部门
    private void initDefaultBranchID() {
        DynamicObject doBizOrg = (DynamicObject)this.getView().getModel().getValue("org");
        if(doBizOrg != null){
            // Defaults the branch to the owner that OwnerUtil picks from the organization's owner
            // ids; with no organization the field is left untouched.
            List<Object> lstOwner = OwnerUtil.getOwnerIds(DynamicObjectUtils.getPkValue(doBizOrg), true);
            Object ownerId = OwnerUtil.getDefaultOwnerId(lstOwner);
            this.getView().getModel().setValue("makebranchid", ownerId);
        }

    }
}
