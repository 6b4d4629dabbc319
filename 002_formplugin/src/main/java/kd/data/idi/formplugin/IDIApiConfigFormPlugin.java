/*
 * Lets the API configuration form block a save whose parameter entry is incomplete, with extra
 * checks for the KDGJ number. The save operation is intercepted before it runs and checked in
 * order: the URL first, then every parameter row from the bottom up, then the mobile requirement.
 * Any failed check sets args.cancel and shows a tip notification. Flags set during the row scan
 * carry the mobile result to the final check.
 */
package kd.data.idi.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * @func api配置表单插件
 */
public class IDIApiConfigFormPlugin extends AbstractFormPlugin {
    /**
     * Keys of the parameter entry and its three columns; the paramtype column holds what the
     * messages call the parameter value.
     */
    private static final String KEY_PARAM_ENTRY_ENTITY = "paramentryentity";
    private static final String KEY_PARAM_NAME = "paramname";
    private static final String KEY_PARAM_TYPE = "paramtype";
    private static final String KEY_PARAM_DESC = "paramdesc";

    private static final String OPERATION_SAVE = "save";
    private static final String KEY_PARAM_NUMBER = "number";
    /**
     * When the number field equals KDGJ, the URL must equal KEY_VALUE_KDGJURL exactly and a row
     * named KEY_VALUE_MOBILE with a matching value is required.
     */
    private static final String KEY_VALUE_KDGJ = "KDGJ";
    private static final String KEY_VALUE_KDGJURL = "https://b.kuaidi100.com";
    private static final String KEY_PARAM_URL = "url";
    private static final String KEY_VALUE_MOBILE = "mobile";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the save operation is checked; other operations pass through untouched.
        if (OPERATION_SAVE.equalsIgnoreCase(operateKey)) {
            String number = (String) this.getModel().getValue(KEY_PARAM_NUMBER);
            boolean isKuaidi = KEY_VALUE_KDGJ.equals(number);

            // The URL check returns at once, so with a wrong URL no row messages are shown.
            if (isKuaidi && (!KEY_VALUE_KDGJURL.equals(this.getModel().getValue(KEY_PARAM_URL)))) {
                args.cancel = true;
                this.getView().showTipNotification(ResManager.loadKDString("API配置中的URL配置错误，请修改配置。", "IDIApiConfigFormPlugin_1", "data-idi-formplugin", new Object[0]));
                return;
            }

            // 遍历参数新建行
            int rowCount = this.getModel().getEntryRowCount(KEY_PARAM_ENTRY_ENTITY);
            // hasMobile turns true at the first scanned row named mobile; isMobile turns true once
            // any examined value matches the pattern, and neither is reset.
            boolean hasMobile = false;
            boolean isMobile = false;
            // Rows are scanned from last to first, so when several rows are incomplete the
            // notification for the topmost one is issued last.
            for (int i = rowCount - 1; i >= 0; i--) {
                String paramName = (String) this.getModel().getValue(KEY_PARAM_NAME, i);
                String paramType = (String) this.getModel().getValue(KEY_PARAM_TYPE, i);
                String paramDesc = (String) this.getModel().getValue(KEY_PARAM_DESC, i);

                // Rows with name, value and description all empty are skipped, so blank trailing
                // rows never block the save.
                if (!StringUtils.isEmpty(paramName) || !StringUtils.isEmpty(paramType) || !StringUtils.isEmpty(paramDesc)) {
                    // Values are tested only on rows scanned before, and including, the first row
                    // named mobile.
                    if (isKuaidi && !hasMobile) {
                        hasMobile = KEY_VALUE_MOBILE.equals(paramName);
                        if (StringUtils.isNotEmpty(paramType) && !isMobile) {
                            // The value must be a three-character prefix from the listed groups
                            // followed by exactly eight digits, for eleven characters in all.
                            String mobileRegex = "^((13[0-9])|(14[5,6,7,9])|(15[^4])|(16[5,6])|(17[0-9])|(18[0-9])|(19[1,8,9]))\\d{8}$";
                            isMobile = paramType.matches(mobileRegex);
                        }
                    }

                    String paramMessage = ResManager.loadKDString("“参数信息”", "IDIApiConfigFormPlugin_3", "data-idi-formplugin", new Object[0]);
                    String paramNameMessage = ResManager.loadKDString("“参数名”", "IDIApiConfigFormPlugin_4", "data-idi-formplugin", new Object[0]);
                    String paramValueMessage = ResManager.loadKDString("“参数值”", "IDIApiConfigFormPlugin_5", "data-idi-formplugin", new Object[0]);
                    String paramNameAndValueMessage = String.format(ResManager.loadKDString("%1$s和%2$s", "IDIApiConfigFormPlugin_6", "data-idi-formplugin", new Object[0]), paramNameMessage, paramValueMessage);
                    // A missing name names both fields in the message when the value is also
                    // empty, otherwise the name alone; a named row with no value names the value.
                    if (StringUtils.isEmpty(paramName)) {
                        args.cancel = true;
                        if (StringUtils.isEmpty(paramType)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写%1$s第%2$d行:%3$s。", "IDIApiConfigFormPlugin_0", "data-idi-formplugin", new Object[0]), paramMessage, i + 1, paramNameAndValueMessage));
                        } else {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写%1$s第%2$d行:%3$s。", "IDIApiConfigFormPlugin_0", "data-idi-formplugin", new Object[0]), paramMessage, i + 1, paramNameMessage));
                        }
                    } else {
                        if (StringUtils.isEmpty(paramType)) {
                            args.cancel = true;
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写%1$s第%2$d行:%3$s。", "IDIApiConfigFormPlugin_0", "data-idi-formplugin", new Object[0]), paramMessage, i + 1, paramValueMessage));
                        }
                    }
                }
            }

            // This check runs even when a row message was already shown; with no filled rows
            // hasMobile stays false, so a KDGJ save is always cancelled.
            if (isKuaidi && (!hasMobile || (hasMobile && !isMobile))) {
                args.cancel = true;
                this.getView().showTipNotification(ResManager.loadKDString("检查API配置中参数名是否为“mobile”，参数值是否为注册手机号。", "IDIApiConfigFormPlugin_2", "data-idi-formplugin", new Object[0]));
            }
        }
    }

}
