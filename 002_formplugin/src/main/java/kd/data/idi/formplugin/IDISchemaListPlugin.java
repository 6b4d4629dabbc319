/*
 * List-page plugin for decision schemes that opens the idi_schema_config form for new, copy,
 * modify and view, and guards these operations along the way. beforeDoOperation holds back enable
 * until the disclaimer is accepted and marks modify to skip validation. afterDoOperation picks the
 * permission item, status and custom parameters for each operation, takes a data lock for modify,
 * checks the user's function permission, and then opens the config form in the tabap tab with a
 * listoperation close callback. When a lock fails, a confirm dialog appears whose Yes button runs
 * view. closedCallBack re-invokes enable once the disclaimer returns true, and refreshes the list
 * on every close. The plugin also fills the filter combo items, restricts F7 choices, copies
 * rule_tag into rule on export and checks the license before the list opens.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIDisclaimerUtil;

public class IDISchemaListPlugin extends AbstractListPlugin {
    /**
     * Custom parameter keys passed to the config form: billId carries the source or edited record
     * id, iscopy marks a copy and onlyview marks read-only viewing.
     */
    private static final String CustParamKey_BillId = "billId";
    private static final String CustParamKey_ISCOPY = "iscopy";
    private static final String CustParamKey_ONLYVIEW = "onlyview";
    private static final String FormId_Schema_Config = "idi_schema_config";
    private static final String Key_TABAP = "tabap";
    private static final String Key_BILLLISTAP = "billlistap";
    private static final String OperateKey_Copy = "copy";
    private static final String OperateKey_New = "new";
    /**
     * Action id that closedCallBack matches in order to treat a close as the answer to the
     * disclaimer.
     */
    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";
    private static final String OPERATION_ENABLE = "enable";
    private static final String ActionId_LockedConfirm = "lockedConfirm";



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if (OPERATION_ENABLE.equals(formOperate.getOperateKey())) {
            Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
            // Enable is held back when isNewsAndEnabled reports true for the selected ids and the
            // disclaimer status is false; the disclaimer is shown instead, and once it is accepted
            // closedCallBack invokes enable again.
            if (IDIDisclaimerUtil.isNewsAndEnabled(ids) && !IDIDisclaimerUtil.disclaimerStatus()) {
                IDIDisclaimerUtil.showDisclaimer(this.getView(), this);
                args.setCancel(true);
            }
        } else if ("modify".equals(formOperate.getOperateKey())) {
            // Modify sets the ignoreValidation option to the string true on the operation before
            // the operation runs.
            formOperate.getOption().setVariableValue("ignoreValidation", Boolean.TRUE.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Only these four operation keys open the config form; every other operation ends after
        // the superclass handling.
        if (OperateKey_New.equals(args.getOperateKey()) ||
                "modify".equals(args.getOperateKey()) ||
                "view".equals(args.getOperateKey()) ||
                OperateKey_Copy.equals(args.getOperateKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            String permission = null;
            String operateCaption = null;

            // Each branch sets the permission item id that is checked further down and the caption
            // shown in the denial message; modify and view share the same item and caption.
            if (OperateKey_New.equals(args.getOperateKey())) {
                permission = "47156aff000000ac";   // 新增
                operateCaption = ResManager.loadKDString("新增", "IDISchemaListPlugin_0", "data-idi-formplugin");
                showParameter.setStatus(OperationStatus.ADDNEW);
            } else if (OperateKey_Copy.equals(args.getOperateKey())) {
                permission = "4730fc9f000020ae";   // 复制
                operateCaption = ResManager.loadKDString("复制", "IDISchemaListPlugin_2", "data-idi-formplugin");
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCustomParam(CustParamKey_ISCOPY, Boolean.TRUE); // 做复制标识
                // Copy reads the list's checked rows rather than the focus row, so with zero or
                // several checked rows nothing opens.
                Object pkValue = getSelectedPkValue();
                if (pkValue == null) {
                    return;
                }
                showParameter.setCustomParam(CustParamKey_BillId, pkValue); // 复制相关ID
            } else if ("modify".equals(args.getOperateKey()) ||
                    "view".equals(args.getOperateKey())) {
                permission = "4715a0df000000ac";   // 编辑
                operateCaption = ResManager.loadKDString("修改", "IDISchemaListPlugin_4", "data-idi-formplugin");
                // Modify and view take the operation's focused row instead of the checked rows,
                // and open nothing when there is no focused row.
                Object pkValue = getPkValue(args);
                if (pkValue == null) {
                    return;
                }
                showParameter.setCustomParam(CustParamKey_BillId, pkValue);
                showParameter.setStatus(OperationStatus.EDIT);
                if ("modify".equals(args.getOperateKey())) {
                    // 需要进行数据加锁
                    if (!requireDataMutex(pkValue)) {
                        return;
                    }
                } else if ("view".equals(args.getOperateKey())) {
                    showParameter.setCustomParam(CustParamKey_ONLYVIEW, true);
                }
            }
            // 權限控制
            String userID = String.valueOf(RequestContext.get().getCurrUserId());
            if (StringUtils.isNotEmpty(userID) && StringUtils.isNotEmpty(permission) &&
                    !PermissionServiceHelper.hasSpecificPerm(Long.parseLong(userID),
                            "idi", FormId_Schema_Config, permission)) {
                // 您没有业务对象“决策方案配置”操作“%s”的功能权限，请联系管理员。
                String errorMesg = ResManager.loadKDString("您没有业务对象“决策方案配置”操作“%s”的功能权限，请联系管理员。",
                        "IDISchemaListPlugin_3", "data-idi-formplugin");
                // The operation's localized caption fills the %s placeholder, so a denied copy
                // names the copy operation in the message.
                getView().showErrorNotification(String.format(errorMesg, operateCaption));
                return;
            }

            showParameter.setFormId(FormId_Schema_Config);
            // The form opens as a new main tab inside the tabap container, and the listoperation
            // callback sends its close to closedCallBack, which refreshes the list.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey(Key_TABAP);
            CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    /**
     * 根据数据id申请数据锁
     */
    private boolean requireDataMutex(Object pkValue) {
        // A null id is treated as success without any lock being requested.
        if (pkValue == null) {
            return true;
        }
        StringBuilder failInfo = new StringBuilder();
        // The lock is keyed by the record id as text, the idi_schema entity and the modify
        // operation.
        MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(pkValue), null, null,
                "idi_schema", "modify", true, null);
        // failInfo collects the reason text when require fails, and that text becomes the message
        // of the confirm dialog.
        boolean isLockSucceed = MutexHelper.require(getView(), lockInfo, failInfo);
        if (!isLockSucceed) {
            showLockedConfirm(failInfo);
        }
        return isLockSucceed;
    }

    /**
     * 数据加锁失败提示
     */
    private void showLockedConfirm(StringBuilder failInfo) {
        // Relabels the two buttons so that No reads cancel and Yes reads view record; the
        // lockedConfirm callback id sends the answer to confirmCallBack.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        //取消
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "IDISchemaListPlugin_6",
                "data-idi-formplugin"));
        //查看单据
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看单据", "IDISchemaListPlugin_7",
                "data-idi-formplugin"));
        getView().showConfirm(failInfo.toString(), null, MessageBoxOptions.YesNo,
                null, new ConfirmCallBackListener(ActionId_LockedConfirm, this), btnNameMaps, "");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        //取消按钮不处理
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Only Yes on the lock dialog triggers view, which goes through the view branch of
        // afterDoOperation and opens the record with onlyview set; No and answers from other
        // dialogs do nothing.
        if (MessageBoxResult.Yes == messageBoxResult && ActionId_LockedConfirm.equals(actionId)) {
            //查看单据
            getView().invokeOperation("view");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedcallbackevent) {
        String actionId = closedcallbackevent.getActionId();
        String returnData = (String) closedcallbackevent.getReturnData();

        if (CLOSED_CALLBACK_DISCLAIMER.equals(actionId)) {
            // The disclaimer returns the string true when it is accepted; any other value,
            // including null, shows the tip instead of enabling.
            if (Boolean.parseBoolean(returnData)) {
                this.getView().invokeOperation(OPERATION_ENABLE);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "未接受免责声明，不允许启用新闻类检查项。",
                        "IDISchemaListPlugin_5", "data-idi-formplugin"));
            }
        }

        ((IListView)this.getView()).refresh();
    }

    /**
     * Returns the id of the single checked row: several checked rows show an error and return
     * null, and no checked row returns null without a message.
     */
    private Object getSelectedPkValue() {
        BillList list = (BillList) getView().getControl(Key_BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        if (pks.length > 1) {
            getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                    "IDISchemaListPlugin_1", "data-idi-formplugin"));
            return null;
        }
        if (pks.length == 0) {
            return null;
        }
        return pks[0];
    }

    /**
     * Uses the operation's focused list row; a source that is not a FormOperate, or one that has
     * no focused row, gives null.
     */
    private Object getPkValue(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) source;
            final ListSelectedRow listFocusRow1 = formOperate.getListFocusRow();
            if (listFocusRow1 != null) {
                return listFocusRow1.getPrimaryKeyValue();
            }
        }
        return null;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        CommonFilterColumn entityNumberName = (CommonFilterColumn) args.getFilterColumn("sourceentitynumber.name");
        List<ComboItem> dv = new ArrayList<ComboItem>();
        Set<String> newValues = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("IDISchemaListPlugin.filterContainerInit", "idi_schema",
                "number,sourceentitynumber.id,sourceentitynumber.name", null, null)) {
            if (dataSet != null && !dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    String idStr = row.getString("sourceentitynumber.id");
                    if (newValues.add(idStr)) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(row.getString("sourceentitynumber.name")));
                        item.setValue(idStr);
                        dv.add(item);
                    }
                }
            }
        }
        entityNumberName.setComboItems(dv);
    }

    /**
     * Limits the F7 for sourceentitynumber.id to the ids referenced by some idi_schema record;
     * duplicates stay in the in-list, and when there are no records no filter is added at all.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("sourceentitynumber.id".equals(args.getFieldName())) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("IDISchemaListPlugin.filterContainerInit",
                    "idi_schema", "number,sourceentitynumber.id,sourceentitynumber.name", null, null)) {
                if (dataSet != null && !dataSet.isEmpty()) {
                    List<String> idList = new ArrayList<>();
                    for (Row row : dataSet) {
                        idList.add(row.getString("sourceentitynumber.id"));
                    }
                    args.getQfilters().add(new QFilter("id", "in", idList.toArray()));
                }
            }
        }
    }
    
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        //导出的时候，将rule_tag字段值填充至规则脚本字段
        if (queryValues != null && queryValues.length > 0) {
            // Only the first record's type is checked for a rule property; when it has one,
            // rule_tag is copied into rule on every exported record, which IDISchemaEdit blanks
            // again on import.
            IDataEntityType dataEntityType = queryValues[0].getDataEntityType();
            IDataEntityProperty property = (IDataEntityProperty) dataEntityType.getProperties().get("rule");
            if (property != null) {
                for (DynamicObject dynamicObject : queryValues) {
                    dynamicObject.set("rule", dynamicObject.get("rule_tag"));
                }
            }
        }
    }

    /**
     * 打开表单前事件，判断是否有授权
     * @param e preOpenFormEventArgs
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Version 1.0 skips the license check and always opens the list.
        String version = LicenseServiceHelper.getProductVersion();
        if ("1.0".equals(version)) {
            return;
        }

        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
        boolean hasLicense = checkResult.getHasLicense();

        // Opening is cancelled when the PRO_IDI group check reports no license; the message from
        // the check is set even when opening goes ahead.
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
    }
}
