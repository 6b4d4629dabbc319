package kd.data.idi.formplugin;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票自定义取数参数（客户端标识、密钥、报销单标识对应的源单字段）配置页。
 */
public class IDIInvoiceCustomFormPlugin {

    /** 表单标识 */
    private static final String FORMID = "idi_invoice_customparam";
    /** 表单参数——源单实体标识 */
    private static final String PARAM_ENTITYNUMBER = "entitynumber";
    /** 表单参数——已配置的参数（CustomInvoiceParam 的 JSON） */
    private static final String PARAM_DETAILCONFIG = "detailConfig";

    private IDIInvoiceCustomFormPlugin() {
    }

    /**
     * 以模态方式打开配置页；关闭时页面返回的 JSON 交给 plugin 的 closedCallBack，回调标识为 actionId。
     *
     * @param plugin       打开页面的插件
     * @param entityNumber 源单实体标识
     * @param paramJson    已配置的参数，可为空
     * @param actionId     关闭回调标识
     */
    public static void openInvoiceCustomPage(AbstractFormPlugin plugin, String entityNumber, String paramJson,
                                             String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORMID);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(PARAM_ENTITYNUMBER, entityNumber);
        fsp.setCustomParam(PARAM_DETAILCONFIG, paramJson);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }
}
