/*
 * Keeps a decision extension record's method-parameter grid in step with a JSON text field, which
 * is where the parameters are stored. On load it fills the multi-select business entity field from
 * the single-select one when the multi-select is empty, rebuilds the grid from the JSON, and
 * normalizes the display type and service type. Before save it rejects more than 10 rows or a
 * repeated name and overwrites the JSON with the grid. After a successful save it rebuilds the
 * grid and, if the record is disabled, offers to enable it through a confirm box whose callback
 * saves the stored record. Adding a row is refused once 10 exist.
 */
package kd.data.idi.formplugin.decision;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.decision.constant.DecisionExtType;
import kd.data.idi.decision.constant.MicroServiceType;
import kd.data.idi.util.Pair;

/**
 * <p>
 * 决策管理 - 扩展信息 - 表单插件
 * </p>
 */
public class IDIDecisionExtInfoFormPlugin extends AbstractBasePlugIn {

    /**
     * 方法参数分录
     */
    private static final String ENTRY_PARAM = "paramentryentity";

    /**
     * 参数分录 - 参数名称
     */
    private static final String ENTRY_FIELD_PARAM_NAME = "param_name";

    /**
     * 方法参数分录 - 参数值
     */
    private static final String ENTRY_FIELD_PARAM_VALUE = "param_value";

    /**
     * 方法参数分录 - 参数描述
     */
    private static final String ENTRY_FIELD_PARAM_DESC = "param_desc";

    /**
     * 方法参数字段标识
     */
    private static final String FIELD_METHODPARAMS = "methodparams_tag";

    /**
     * 详情页面展示方式
     */
    private static final String FIELD_DETAILDISPLAYTYPE = "detaildisplaytype";

    /**
     * 业务实体 - 扩展类型
     */
    private static final String FIELD_EXTTYPE = "ext_type";

    /**
     * 业务实体 - 微服务类型
     */
    private static final String FIELD_SERVICETYPE = "service_type";

    /**
     * 业务实体字段标识，单选
     */
    private static final String FIELD_SRCENTITYNUM = "srcentitynum";

    /**
     * 业务实体字段标识，多选
     */
    private static final String FIELD_SRCENTITYNUMS = "srcentitynums";

    /**
     * 新增分录
     */
    private static final String OPERATE_NEWENTRY_PARAM = "newentry_param";

    /**
     * 设置启用禁用
     */
    private static final String ActionId_SET_ENABLE = "setEnable";

    /**
     * Runs once the stored record is in the model, so every initializer below reads persisted
     * values rather than defaults.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 初始化多选业务实体类型字段
        initSrcEntityNums();

        // 从JSON字段更新参数分录
        refreshParamEntry();

        // 初始化其他字段
        initOtherFields();
    }

    /**
     * 初始化多选业务实体字段数据
     */
    private void initSrcEntityNums() {
        // A null or empty result here is what triggers copying the old single-select value.
        MulBasedataDynamicObjectCollection srcEntityNums = (MulBasedataDynamicObjectCollection) getModel().getValue(FIELD_SRCENTITYNUMS);

        // 初始化多选业务实体字段，将单选业务实体类型字段填充迁移到多选字段
        if (srcEntityNums == null || srcEntityNums.isEmpty()) {
            DynamicObject oldSrcEntityNum = (DynamicObject) getModel().getValue(FIELD_SRCENTITYNUM);
            if (oldSrcEntityNum != null) {
                // The multi-select field is set with an array holding the primary key; the
                // single-select field itself is left unchanged.
                getModel().setValue(FIELD_SRCENTITYNUMS, new Object[]{oldSrcEntityNum.getPkValue()});
            }
        }
    }

    /**
     * 刷新方法参数分录
     * <br/><br/>
     * 方法参数分录的数据使用JSON字段进行存储，并提前将JSON字段的数据更新到分录中，并提交分录渲染。<br/>
     * 最终的功能为：进入页面，初始化渲染分录数据。
     */
    private void refreshParamEntry() {
        // Expected to hold a JSON list of maps keyed by param_name, param_value and param_desc,
        // the same shape verifyEntryParams writes.
        String methodParams = (String) getModel().getValue(FIELD_METHODPARAMS);

        // 初始化后的方法参数为空
        if (StringUtils.isBlank(methodParams)) {
            // With blank JSON the grid is left exactly as loaded, not cleared.
            return;
        }

        // Each element is treated as a map of string to string keyed by the entry field names;
        // surrounding whitespace is trimmed before parsing.
        List<Map<String, String>> paramList = (List<Map<String, String>>) SerializationUtils.fromJsonString(methodParams.trim(), List.class);

        // 初始化后的方法参数为空
        if (paramList == null || paramList.isEmpty()) {
            return;
        }

        IDataModel model = getModel();
        // Deleting the rows first lets this method run again after a save without duplicating
        // rows; the rebuild happens between beginInit and endInit.
        model.beginInit();

        model.deleteEntryData(ENTRY_PARAM);
        // One row is created per map, so row i matches list element i; three stored parameters
        // give rows 0, 1 and 2.
        model.batchCreateNewEntryRow(ENTRY_PARAM, paramList.size());
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_PARAM);

        for (int i = 0; i < paramList.size(); i++) {
            Map<String, String> paramMap = paramList.get(i);

            DynamicObject entry = entryEntity.get(i);

            // A key missing from a stored map sets the field to null.
            entry.set(ENTRY_FIELD_PARAM_NAME, paramMap.get(ENTRY_FIELD_PARAM_NAME));
            entry.set(ENTRY_FIELD_PARAM_VALUE, paramMap.get(ENTRY_FIELD_PARAM_VALUE));
            entry.set(ENTRY_FIELD_PARAM_DESC, paramMap.get(ENTRY_FIELD_PARAM_DESC));
        }

        model.endInit();

        // 标记数据状态，以及更新单据视图
        model.setDataChanged(false);
        // The values were set directly on the row objects, so the grid is redrawn explicitly.
        getView().updateView(ENTRY_PARAM);
    }

    /**
     * 初始化其他字段数据
     */
    private void initOtherFields() {
        // 详情展示方式以字符串读取，转成int类型后重新赋值
        String detailDisplayType = (String) getModel().getValue(FIELD_DETAILDISPLAYTYPE);
        if (StringUtils.isNotEmpty(detailDisplayType)) {
            // Stored as text but written back as a number, so "2" becomes 2; text that is not a
            // number throws NumberFormatException and stops the load.
            getModel().setValue(FIELD_DETAILDISPLAYTYPE, Integer.parseInt(detailDisplayType));
        }

        // 微服务类型字段为空时赋默认值
        String extType = (String) getModel().getValue(FIELD_EXTTYPE);
        // Only the microservice extension type gets a default service type; other types keep
        // whatever is stored.
        if (DecisionExtType.MSERVICE.getType().equals(extType)) {
            String serviceType = (String) getModel().getValue(FIELD_SERVICETYPE);
            if (StringUtils.isBlank(serviceType)) {
                getModel().setValue(FIELD_SERVICETYPE, MicroServiceType.BIZ.getType());
            }
        }
    }

    /**
     * Only save and the add-row operation are checked; any other operation passes through
     * untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if ("save".equals(operateKey)) {
            Pair<Boolean, String> paramVerifyResult = verifyEntryParams();

            // Cancelling here stops the save, and the JSON field is not rewritten because
            // verification returned before that step.
            if (Boolean.FALSE.equals(paramVerifyResult.getKey())) {
                // 校验未通过，取消保存操作，并给出错误提示
                args.setCancel(true);
                getView().showErrorNotification(paramVerifyResult.getValue());
            }
        } else if (OPERATE_NEWENTRY_PARAM.equals(operateKey)) {
            DynamicObjectCollection paramCol = getModel().getEntryEntity(ENTRY_PARAM);
            // Uses >= because this runs before the row is added: with 10 rows present, the 11th is
            // refused.
            if (paramCol.size() >= 10) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("最多支持配置10个参数。", "IDIDecisionExtInfoFormPlugin_0", "data-idi-formplugin"));
            }
        }
    }

    /**
     * 方法参数分录数据校验
     * <br/><br/>
     * 方法参数分录的数据最终以JSON形式存在JSON字段，在保存前，将分录的数据<b>覆盖</b>到JSON字段中
     *
     * @return KEY - 是否通过；VALUE - 校验未通过时的提示信息
     */
    private Pair<Boolean, String> verifyEntryParams() {
        Pair<Boolean, String> result = null;

        // Repeats the 10-row limit at save time: 10 rows pass, 11 or more fail.
        DynamicObjectCollection paramCol = getModel().getEntryEntity(ENTRY_PARAM);

        // 微服务方法参数不能超过10个
        if (paramCol.size() > 10) {
            result = new Pair<>(Boolean.FALSE, ResManager.loadKDString("最多支持配置10个参数。", "IDIDecisionExtInfoFormPlugin_0", "data-idi-formplugin"));
            return result;
        }

        // 用于重复校验
        Set<String> paramNameSet = new HashSet<>(10);
        // Collects the rows that pass, in grid order; this list replaces the whole JSON field, so
        // rows removed from the grid drop out of the stored JSON.
        List<Map<String, String>> paramList = new ArrayList<>(10);

        // 校验分录
        for (int i = 0; i < paramCol.size(); i++) {
            DynamicObject paramDO = (DynamicObject) paramCol.get(i);

            String paramName = paramDO.getString(ENTRY_FIELD_PARAM_NAME);

            // 至少需要填写参数名称
            if (StringUtils.isBlank(paramName)) {
                // Rows without a name are left out of the JSON, so the refresh after save removes
                // them from the grid.
                continue;
            }

            // The comparison is case-sensitive, so "id" and "ID" are both accepted. A second "id"
            // fails at that row, and the JSON field keeps its old value.
            if (paramNameSet.contains(paramName)) {
                // 参数重复
                result = new Pair<>(
                        Boolean.FALSE,
                        String.format(ResManager.loadKDString("微服务接口参数名[%1$s]重复了，请检查。", "IDIDecisionExtInfoFormPlugin_1", "data-idi-formplugin"), paramName)
                );
                return result;
            } else {
                paramNameSet.add(paramName);
            }

            paramList.add(buildSingleEntryParam(paramDO));
        }

        // 数据验证通过, 更新JSON字段值
        getModel().setValue(FIELD_METHODPARAMS, SerializationUtils.toJsonString(paramList));

        // By now the JSON field holds the grid contents, and the save that follows carries them;
        // the message is empty on success.
        return new Pair<>(Boolean.TRUE, "");
    }

    /**
     * 构建方法参数分录的单条数据
     * <br/><br/>
     * 单条分录的字段包括：参数名称、参数值、参数描述
     *
     * @param paramDO 参数分录实体
     * @return 单条分录信息
     */
    private Map<String, String> buildSingleEntryParam(DynamicObject paramDO) {
        // Always holds exactly the three entry field keys, matching what refreshParamEntry reads
        // back.
        Map<String, String> paramMap = new HashMap<>(4);
        paramMap.put(ENTRY_FIELD_PARAM_NAME, paramDO.getString(ENTRY_FIELD_PARAM_NAME));
        paramMap.put(ENTRY_FIELD_PARAM_VALUE, paramDO.getString(ENTRY_FIELD_PARAM_VALUE));
        paramMap.put(ENTRY_FIELD_PARAM_DESC, paramDO.getString(ENTRY_FIELD_PARAM_DESC));
        return paramMap;
    }

    /**
     * Only acts after a save that succeeded; a failed save leaves the grid as the user left it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        // 保存完毕后，先更新参数分录信息，然后启动设置
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Rebuilds the grid from the JSON written during verification, so rows without names
            // disappear and the changed flag is cleared.
            refreshParamEntry();

            // 提示保存后，立即启用
            if ("0".equals(getModel().getValue("enable"))) {
                // Only for records whose enable value is the string "0". The prompt carries the
                // callback id setEnable and, as its custom value, the first saved primary key,
                // which confirmCallBack uses to load the record.
                this.getView().showConfirm(ResManager.loadKDString("保存成功，是否马上启用？", "IDIDecisionExtInfoFormPlugin_3", "data-idi-formplugin"), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(ActionId_SET_ENABLE, this.getPluginName()), null, String.valueOf(args.getOperationResult().getSuccessPkIds().get(0)));
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is compared case-insensitively; other ids are ignored.
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();

        String actionId = messageBoxClosedEvent.getCallBackId();
        if (ActionId_SET_ENABLE.equalsIgnoreCase(actionId)) {
            if (MessageBoxResult.Yes == messageBoxResult) {
                String billIdStr = messageBoxClosedEvent.getCustomVaule();
                // Loads the stored record by its id string rather than using the form model, sets
                // enable to "1" and saves that record directly.
                DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billIdStr, "idi_decision_extinfo");
                billObj.set("enable", "1");
                SaveServiceHelper.save(new DynamicObject[]{billObj});

                // Mirrors the stored change in the form and clears the changed flag, since the
                // record itself is already saved.
                getModel().setValue("enable", "1");
                getModel().setDataChanged(false);
                getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "IDIDecisionExtInfoFormPlugin_4", "data-idi-formplugin"));

            } else {
                // Any answer other than Yes, including closing the box, only shows a notice; the
                // record stays disabled.
                getView().
                        showSuccessNotification(ResManager.loadKDString("已保存为禁用状态，需启用后才在“决策方案配置”中可见。", "IDIDecisionExtInfoFormPlugin_2", "data-idi-formplugin"));
            }
        }
    }

}
