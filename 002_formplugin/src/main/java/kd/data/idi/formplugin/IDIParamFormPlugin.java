/*
 * Guards edits to idi_param_config records. After binding, a preset record has param_key and
 * param_desc locked. Before save, the value is checked against a format tied to its key: a 0 to 1
 * confidence for attachment_recognition, or an integer range for numb_all and numb_classification.
 * The key must also not exist on another record, and any failure cancels the save. After save, the
 * "param" cache entry for that key is deleted.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;

/**
 * <p>参数配置单据 动态表单插件</p>
 *
 */
public class IDIParamFormPlugin extends AbstractFormPlugin {

    private static final String PARAMKEY_NUMALL = "numb_all";
    private static final String PARAMKEY_NUMBCLASSIFICATION = "numb_classification";

    /**
     * 数据绑定事件监听
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A null ispreset leaves both fields editable.
        Object isPreset = this.getModel().getValue("ispreset");
        if(isPreset != null) {
            boolean ispreset = (boolean)isPreset;
            if (ispreset) {
                getView().setEnable(Boolean.FALSE, new String[]{"param_key", "param_desc"});
            }
        }
    }

    /**
     * 按钮操作事件拦截
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs ev) {
        super.beforeDoOperation(ev);
        Object source = ev.getSource();

        // Only a FormOperate source carries the operate key needed below.
        if (!(source instanceof FormOperate)) {
            return;
        }

        FormOperate fo = (FormOperate) source;
        // 保存前校验参数值格式，并控制参数名不能重复
        if ("save".equals(fo.getOperateKey())) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            //匹配参数名
            String paramKey = (String) model.getValue("param_key");

            String paramValue = (String) model.getValue("param_val");
            // Each format check applies only to its own key; other keys go straight to the
            // duplicate check.
            if ("attachment_recognition".equals(paramKey) &&
                    !checkRecognitionPattern(paramValue)) {
                ev.setCancel(true);
                return;
            }

            if (PARAMKEY_NUMALL.equals(paramKey) &&
                    !checkNumPattern(paramValue, 4000, ResManager.loadKDString("只能输入(0,4000]范围内的整数。", "IDIParamFormPlugin_2", "data-idi-formplugin",
                            new Object[]{}))) {
                ev.setCancel(true);
                return;
            }
            if (PARAMKEY_NUMBCLASSIFICATION.equals(paramKey)) {
                // The upper bound for numb_classification is the current numb_all value, e.g. 500
                // gives the range (0, 500] and fills the same number into the message.
                int max = ParamFactory.getNumbAll();
                String error = ResManager.loadKDString("只能输入(0, %d]范围内的整数。", "IDIParamFormPlugin_3", "data-idi-formplugin",
                        new Object[]{});
                error = String.format(error, max);
                if (!checkNumPattern(paramValue, max, error)) {
                    ev.setCancel(true);
                    return;
                }
            }

            // A null primary key means a new record, so any existing row with the key is a
            // duplicate; for an existing record, its own row is excluded.
            Object pkValue = model.getDataEntity().getPkValue();

            QFilter filter = new QFilter("param_key", "=", paramKey);
            if (pkValue != null) {// 修改单据
                filter.and(new QFilter("id", "!=", pkValue));
            }
            if (QueryServiceHelper.exists("idi_param_config", filter.toArray())) {
                view.showErrorNotification(ResManager.loadKDString("参数名重复。", "IDIParamFormPlugin_0", "data-idi-formplugin",
                        new Object[]{}));
                ev.setCancel(true);
            }

        }

    }

    /**
     * 按钮操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ev) {
        super.afterDoOperation(ev);
        if ("save".equals(ev.getOperateKey())) {
            // 清空缓存
            Object paramKey = this.getModel().getValue("param_key");
            if (paramKey != null) {
                // Deleting the cache entry for the saved key keeps cached reads from returning the
                // value that was replaced.
                CacheManager.del("param", paramKey.toString());
            }
        }

    }

    /**
     * 验证 数值格式 防止后台抛异常
     *
     * @return true 验证通过
     */
    private boolean checkNumPattern(String paramValue, int max, String errMsg) {

        boolean result = false;


        // Only plain digit strings reach the range test, e.g. with max 4000: "4000" passes, "0"
        // fails the lower bound, and "-1" or "1.5" fail the pattern.
        if (StringUtils.isNotEmpty(paramValue) && paramValue.matches("^\\d+$")) {
            int value = Integer.parseInt(paramValue);
            if (value > 0 && value <= max) {
                result = true;
            }
        }
        if (!result) {
            this.getView().showTipNotification(errMsg);
        }
        return result;
    }

    /**
     * 验证 置信度 防止后台抛异常
     *
     * @return true 验证通过
     */
    private boolean checkRecognitionPattern(String recognitionVal) {

        boolean result = false;
        // Accepts 0 or 1 alone, 0 with one or two decimals, or 1 followed by one or two zeros:
        // "0.75" and "1.00" pass, while "1.5", ".5" and "0.123" fail.
        String regex = "^(0(\\.\\d{1,2})?|1(\\.0{1,2})?)$";

        if (recognitionVal != null && !recognitionVal.isEmpty()) {
            result = recognitionVal.matches(regex);
        }
        if (!result) {
            this.getView().showTipNotification(ResManager.loadKDString("数值范围规则 ：0≤置信度≤1，最多保留2位小数。", "IDIParamFormPlugin_1",
                    "data-idi-formplugin", new Object[]{}));
        }
        return result;
    }

}
