/*
 * Edits a budget detail configuration for an entity and returns it to the parent form as a JSON
 * string. When new data is created, the amount-field dropdown is filled with the entity's
 * number-type fields. Any configuration passed in is then loaded into the form. On OK the amount
 * field must be set; the five form values are then packed into a BudgetConfig, serialised,
 * returned and the form closes.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BudgetConfig;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @func 预算控制动态表单插件
 */
public class IDIBudgetFormPlugin extends AbstractFormPlugin {
    private static final String KEY_CONTROL_OK = "btnok";
    private static final String KEY_PARAMETER_ENTITYNUMBER = "entitynumber";
    /**
     * detailConfig is a JSON BudgetConfig previously produced by save, used to prefill the form
     * when editing.
     */
    private static final String KEY_PARAMETER_DETAILCONFIG = "detailConfig";
    private static final String KEY_FIELD_AMOUNTFIELD = "amountfield";
    private static final String KEY_FIELD_DETECTEDTEXT = "detectedtext";
    private static final String KEY_FIELD_NOTDETECTEDTEXT = "notdetectedtext";
    private static final String KEY_FIELD_DETECTEDICON = "detectedicon";
    private static final String KEY_FIELD_NOTDETECTEDICON = "notdetectedicon";
    private static final String KEY_PARAMETER_ONLYHEADFIELD = "onlyheadfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_CONTROL_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case KEY_CONTROL_OK:
                // When validation fails the form stays open with an error notification, and
                // nothing is returned.
                if (validate()) {
                    String result = save();
                    getView().returnDataToParent(result);
                    getView().close();
                }
                break;
            default:
                break;
        }



    }

    /**
     * 保存明细配置信息
     */
    private String save() {
        // Only the amount field is required; the four text and icon values are copied as they are,
        // empty or not.
        BudgetConfig bc = new BudgetConfig();
        IDataModel model = getModel();

        bc.setAmountField((String)model.getValue(KEY_FIELD_AMOUNTFIELD));
        bc.setDetectedIcon((String)model.getValue(KEY_FIELD_DETECTEDICON));
        bc.setDetectedText((String)model.getValue(KEY_FIELD_DETECTEDTEXT));
        bc.setNotDetectedIcon((String)model.getValue(KEY_FIELD_NOTDETECTEDICON));
        bc.setNotDetectedText((String)model.getValue(KEY_FIELD_NOTDETECTEDTEXT));
        return IDIJSONUtils.toJsonString(bc);
    }

    /**
     * 校验相关配置是否维护完整
     *
     * @return 校验结果。true表示维护完整，false表示维护不完整
     */
    private boolean validate() {
        String amountField = (String) getModel().getValue(KEY_FIELD_AMOUNTFIELD);
        // An empty amount field is the only condition that blocks saving.
        if (StringUtils.isEmpty(amountField)) {
            getView().showErrorNotification(ResManager.loadKDString("源单检查字段。", "IDIBudgetFormPlugin_0", "data-idi-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = (String) fsp.getCustomParam(KEY_PARAMETER_ENTITYNUMBER);
        String detailConfig = (String) fsp.getCustomParam(KEY_PARAMETER_DETAILCONFIG);
        String onlyHeadField = (String) fsp.getCustomParam(KEY_PARAMETER_ONLYHEADFIELD);
        // Header-only mode is on only when the parameter text parses as true; a missing or blank
        // value means false.
        boolean isOnlyHeadField = !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField);

        // The dropdown is filled before the saved configuration is applied below, so its items
        // exist when the amount field value is set.
        if (StringUtils.isNotEmpty(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, isOnlyHeadField);
            // 初始化金额字段下拉菜单
            initAmountFieldCombo(cols, isOnlyHeadField, entityNumber);
        }

        if (!StringUtils.isEmpty(detailConfig)) {
            BudgetConfig bc = IDIJSONUtils.cast(detailConfig, BudgetConfig.class);
            IDataModel model = getModel();
            model.setValue(KEY_FIELD_AMOUNTFIELD, bc.getAmountField());
            model.setValue(KEY_FIELD_DETECTEDTEXT, bc.getDetectedText());
            model.setValue(KEY_FIELD_DETECTEDICON, bc.getDetectedIcon());
            model.setValue(KEY_FIELD_NOTDETECTEDTEXT, bc.getNotDetectedText());
            model.setValue(KEY_FIELD_NOTDETECTEDICON, bc.getNotDetectedIcon());

        }
    }

    /**
     * 初始化金额字段下拉菜单
     */
    private void initAmountFieldCombo(List<Map<String, Object>> filterFieldList, boolean isOnlyHeadField, String entityNumber) {
        // A null or empty column list, or one without number fields, leaves the dropdown's items
        // unchanged.
        if (filterFieldList == null) {
            return;
        }
        List<ComboItem> list = new ArrayList<>();
        for (Map<String, Object> map : filterFieldList) {
            String type = (String) map.get("type");
            // Only columns whose type is "number", ignoring case, are offered as amount fields.
            if ("number".equalsIgnoreCase(type)) {
                String entryEntity = (String) map.get("entryEntity");
                String fieldName = (String) map.get("fieldName");
                String fieldCaption = (String) map.get("fieldCaption");
                LocaleString localeString = new LocaleString();
                localeString.setLocaleValue(fieldCaption);
                String value = fieldName;
                // Entry fields are stored qualified, e.g. entry1.amount, while header fields keep
                // the bare field name; this is the value saved as amountField.
                if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity)) {
                    value = entryEntity + "." + fieldName;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(localeString);
                comboItem.setValue(value);
                list.add(comboItem);
            }
        }

        if (!list.isEmpty()) {
            ComboEdit comboEdit = this.getControl(KEY_FIELD_AMOUNTFIELD);
            comboEdit.setComboItems(list);
        }

    }

}
