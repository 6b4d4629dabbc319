/*
 * Applies rules to the modify and delete operations on the idi_param_config list. Modify is
 * cancelled when more than one row is selected, or when a selected record's param_key contains
 * data_disclaimer in any letter case. Delete removes the "param" cache entry for each selected
 * record's key while the rows can still be loaded, before the delete proceeds.
 */
package kd.data.idi.formplugin;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.engine.CacheManager;

/**
 * <p>参数配置 列表插件</p>
 *
 */
public class IDIParamListPlugin extends AbstractListPlugin {

    private static final String FormId_IDI_PARAM_CONFIG = "idi_param_config";

    private static final String KEYWORD_DATA_DISCLAIMER = "data_disclaimer";

    private static final String OPERATION_MODIFY = "modify";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if(OPERATION_MODIFY.equals(formOperate.getOperateKey())){
            // An empty selection adds no checks and leaves the operation to proceed as is.
            Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
            if (ids != null && ids.length > 0) {
                if (ids.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据。",
                            "IDIParamListPlugin_1", "data-idi-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                Map<Object, DynamicObject> paramConfig =
                        BusinessDataServiceHelper.loadFromCache(ids, FormId_IDI_PARAM_CONFIG);
                for (DynamicObject dyo : paramConfig.values()) {
                    // Lower-casing with a fixed English locale makes the match case-insensitive
                    // regardless of the default locale, e.g. a key Data_Disclaimer_Text is
                    // blocked.
                    if (dyo.getString("param_key").toLowerCase(Locale.ENGLISH).contains(KEYWORD_DATA_DISCLAIMER)) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许修改数据安全免责声明相关的系统参数。",
                                "IDIParamListPlugin_0", "data-idi-formplugin", new Object[]{}));
                        args.setCancel(true);
                    }

                }
            }
        } else if ("delete".equals(formOperate.getOperateKey())) {
            Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
            if (ids != null && ids.length > 0) {
                if (ids.length < 1) {
                    return;
                }
                Map<Object, DynamicObject> paramConfig =
                        BusinessDataServiceHelper.loadFromCache(ids, FormId_IDI_PARAM_CONFIG);
                for (DynamicObject dyo : paramConfig.values()) {
                    // Keys are read from the rows before they are deleted, so each matching cache
                    // entry can be dropped by key.
                    CacheManager.del("param", dyo.getString("param_key"));
                }
            }
        }
    }
}
