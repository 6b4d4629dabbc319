/*
 * Lets a user choose which field of a source bill supplies each of three invoice-fetch values
 * (clientid, secret, bxdkey) and hands the choice back to the opener as JSON.
 * openInvoiceCustomPage shows the page modally, passing the entity number and any earlier JSON as
 * custom parameters, and registers a close callback on the calling plugin. afterCreateNewData
 * fills the three combo boxes from that entity's filter columns and then restores the earlier
 * values. A click on OK copies the three model values into a CustomInvoiceParam, returns its JSON
 * to the parent and closes the page.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.CustomInvoiceParam;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 发票自定义取数参数（客户端标识、密钥、报销单标识对应的源单字段）配置页。
 */
public class IDIInvoiceCustomFormPlugin extends AbstractFormPlugin {

    /** 表单标识 */
    private static final String FORMID = "idi_invoice_customparam";
    /** 表单参数——源单实体标识 */
    private static final String PARAM_ENTITYNUMBER = "entitynumber";
    /** 表单参数——已配置的参数（CustomInvoiceParam 的 JSON） */
    private static final String PARAM_DETAILCONFIG = "detailConfig";
    /**
     * Key of the only control whose clicks click() acts on; registerListener subscribes it, so a
     * renamed button needs both places changed.
     */
    private static final String KEY_CONTROL_OK = "btnok";
    /**
     * The three keys below name both the combo controls and the model fields, so the same key
     * fills the choices and reads the chosen value back.
     */
    private static final String KEY_FIELD_CLIENTID = "clientid";
    private static final String KEY_FIELD_SECRET = "secret";
    private static final String KEY_FIELD_BXDKEY = "bxdkey";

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
        // The actionId lets the opener tell this page's returned JSON apart in its closedCallBack
        // from other child pages it opens.
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_CONTROL_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Without an entity number the combos are not given items here, though earlier values are
        // still restored below.
        String entityNumber = (String) fsp.getCustomParam(PARAM_ENTITYNUMBER);
        // Each of the three values is read from a field of the source bill: head fields keep their
        // name, entry fields are offered as "entry.field".
        if (StringUtils.isNotEmpty(entityNumber)) {
            List<ComboItem> items = new ArrayList<>();
            for (Map<String, Object> col : new EntityTypeUtil()
                    .getFilterColumns(EntityMetadataCache.getDataEntityType(entityNumber), false)) {
                String entryEntity = (String) col.get("entryEntity");
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString((String) col.get("fieldCaption")));
                // Worked example: a column qty whose entryEntity is entry becomes the value
                // entry.qty, while billno on the head, or any column whose entryEntity equals the
                // bill's own number, stays billno.
                item.setValue(StringUtils.isEmpty(entryEntity) || entityNumber.equals(entryEntity)
                        ? (String) col.get("fieldName") : entryEntity + "." + col.get("fieldName"));
                items.add(item);
            }
            // All three combos receive the same list, so each one offers identical choices.
            for (String key : new String[] {KEY_FIELD_CLIENTID, KEY_FIELD_SECRET, KEY_FIELD_BXDKEY}) {
                ((ComboEdit) this.getControl(key)).setComboItems(items);
            }
        }
        CustomInvoiceParam param = IDIJSONUtils.cast((String) fsp.getCustomParam(PARAM_DETAILCONFIG),
                CustomInvoiceParam.class);
        // The restore runs only when the cast yields an object, which covers a first opening with
        // no earlier configuration.
        if (param != null) {
            this.getModel().setValue(KEY_FIELD_CLIENTID, param.getClientId());
            this.getModel().setValue(KEY_FIELD_SECRET, param.getSecret());
            this.getModel().setValue(KEY_FIELD_BXDKEY, param.getBxdKey());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_CONTROL_OK.equals(((Control) evt.getSource()).getKey())) {
            CustomInvoiceParam param = new CustomInvoiceParam();
            param.setClientId((String) this.getModel().getValue(KEY_FIELD_CLIENTID));
            param.setSecret((String) this.getModel().getValue(KEY_FIELD_SECRET));
            param.setBxdKey((String) this.getModel().getValue(KEY_FIELD_BXDKEY));
            // No value is required here: a combo left empty is passed on as whatever the model
            // holds for it.
            this.getView().returnDataToParent(IDIJSONUtils.toJsonString(param));
            // The data is returned before the page closes, so the opener's callback receives it.
            this.getView().close();
        }
    }
}
