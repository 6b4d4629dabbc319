/*
 * Opens as a dialog that sets the parameter of one invoice check rule row: an amount field, a date
 * field with a start date, or a consecutive-number range. afterCreateNewData reads the entity
 * number, rowIndex and earlier values from the custom parameters. It shows the controls for that
 * row and fills the field combos from the entity's filter columns. Pressing save runs save, which
 * turns the entered values into a caption-and-value map and sends it to the parent as JSON. The
 * dialog then closes. When the entity number is missing, both steps return before doing anything.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * <p>描述：财务数据管家，影像识别场景==>发票配置插件</p >
 */
public class IDIInvoiceParamConfigFormPlugin extends AbstractFormPlugin {

    /**
     * Control keys of this form. The from-date, from-date-field and number-range keys are also the
     * names of the custom parameters read in afterCreateNewData, and the two date keys name the
     * entries of the date config map built in save.
     */
    private static final String KEY_FIELD_AMOUNTFIELD = "amountfield";
    private static final String KEY_FIELD_FROMDATEFIELD = "fromdatefield";
    private static final String KEY_FIELD_FROMDATE = "fromdate";
    private static final String KEY_NUMBERRANGE = "numberrange";
    private static final String KEY_DATE_MONTH = "datemonth";
    private static final String KEY_DATE_DAY = "dateday";
    private static final String KEY_SAVE = "save";

    /**
     * Custom parameter naming the entity whose fields fill the combos and let save map a chosen
     * value back to its caption.
     */
    private static final String KEY_PARAMETER_ENTITYNUMBER = "entitynumber";

    //返回给父界面的数据
    private static final String CHECKITEM_PARAMCONFIG = "checkitem_paramconfig";
    /**
     * Together with CHECKITEM_PARAMCONFIG, the only keys of the map returned to the parent:
     * display text (a field caption or formatted range) under CHECKITEM_PARAMCONFIG, and the
     * stored value here.
     */
    private static final String PARAMCONFIG_VALUE = "paramconfig_value";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls get click listeners, but click acts on the save key alone.
        this.addClickListeners(new String[]{KEY_DATE_MONTH, KEY_SAVE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller supplies entitynumber, rowIndex and any previous values (amountFieldName,
        // fromdate, fromdatefield, numberrange) as custom parameters.
        FormShowParameter fsp = getView().getFormShowParameter();
        String entityNumber = (String) fsp.getCustomParam(KEY_PARAMETER_ENTITYNUMBER);

        //获取单据字段
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityTypeUtil helper = new EntityTypeUtil();
        // Each column map is later read for its fieldName, fieldCaption, type and entryEntity
        // entries.
        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);
        IFormView view = this.getView();
        //根据传递的规则行index号显示界面控件
        int rowIndex = (int) fsp.getCustomParam("rowIndex");
        //6：金额；7：日期；8：连号
        if (6 == rowIndex) {
            // Amount row: only the amount combo is shown, filled with number-typed columns and
            // preselected with the amountFieldName parameter.
            view.setVisible(Boolean.TRUE, new String[]{KEY_FIELD_AMOUNTFIELD});
            view.setVisible(Boolean.FALSE, new String[]{KEY_FIELD_FROMDATEFIELD,
                    KEY_FIELD_FROMDATE, KEY_NUMBERRANGE, KEY_DATE_MONTH, KEY_DATE_DAY, KEY_DATE_DAY});
            initAmountField(cols, entityNumber);
            getModel().setValue(KEY_FIELD_AMOUNTFIELD, fsp.getCustomParam("amountFieldName"));
        } else if (7 == rowIndex) {
            view.setVisible(Boolean.FALSE, new String[]{KEY_FIELD_AMOUNTFIELD, KEY_NUMBERRANGE});
            view.setVisible(Boolean.TRUE, new String[]{KEY_FIELD_FROMDATEFIELD, KEY_FIELD_FROMDATE, KEY_DATE_MONTH, KEY_DATE_DAY, KEY_DATE_DAY});
            this.initFromDateFieldCombo(cols, entityNumber);
            // The start date arrives as epoch milliseconds and is turned into a Date in
            // changeCrossoneYear.
            Long fromDateLong = (Long) fsp.getCustomParam(KEY_FIELD_FROMDATE);
            String fromDateField = (String) fsp.getCustomParam(KEY_FIELD_FROMDATEFIELD);
            this.changeCrossoneYear(fromDateLong, fromDateField);
        } else if (8 == rowIndex) {
            view.setVisible(Boolean.FALSE, new String[]{KEY_FIELD_AMOUNTFIELD, KEY_FIELD_FROMDATEFIELD, KEY_FIELD_FROMDATE});
            view.setVisible(Boolean.TRUE, new String[]{KEY_NUMBERRANGE});
            String numRange = (String) fsp.getCustomParam(KEY_NUMBERRANGE);
            // With no range passed, the field defaults to "1".
            getModel().setValue(KEY_NUMBERRANGE, StringUtils.isEmpty(numRange) ? "1" : numRange);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // Any key other than save falls through with no action.
        switch (key) {
            case KEY_SAVE:
                save();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the result by which field holds a value, checked in order: amount field first, then
     * date field with a start date, then rowIndex 8. When none applies, a required-field tip is
     * shown and the dialog stays open.
     */
    private void save() {
        FormShowParameter fsp = getView().getFormShowParameter();
        String entityNumber = (String) fsp.getCustomParam(KEY_PARAMETER_ENTITYNUMBER);
        //获取单据字段
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityTypeUtil helper = new EntityTypeUtil();
        // Columns are fetched again so that the chosen value can be mapped back to its caption.
        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);

        Map<String, Object> resultMap = new HashMap<String, Object>();
        String amountField = (String) this.getModel().getValue(KEY_FIELD_AMOUNTFIELD);
        String fromDateField = (String) this.getModel().getValue(KEY_FIELD_FROMDATEFIELD);
        int rowIndex = (int) fsp.getCustomParam("rowIndex");
        //金额字段
        if (StringUtils.isNotEmpty(amountField)) {
            resultMap.put(PARAMCONFIG_VALUE, amountField);
            if (cols != null) {
                for (Map<String, Object> map : cols) {
                    String fieldName = (String) map.get("fieldName");
                    // The amount value is matched against the bare field name, ignoring case. When
                    // no column matches, the result carries the value but no caption.
                    if (fieldName.equalsIgnoreCase(amountField)) {
                        resultMap.put(CHECKITEM_PARAMCONFIG, map.get("fieldCaption"));
                        break;
                    }
                }
            }

        } else if (StringUtils.isNotEmpty(fromDateField) && this.getModel().getValue(KEY_FIELD_FROMDATE) != null) {
            //日期字段
            Map<String, Object> configValueMap = new HashMap<String, Object>();
            configValueMap.put(KEY_FIELD_FROMDATEFIELD, fromDateField);
            configValueMap.put(KEY_FIELD_FROMDATE, this.getModel().getValue(KEY_FIELD_FROMDATE));

            ComboEdit comboEdit = getControl(KEY_FIELD_FROMDATEFIELD);
            if (comboEdit != null && cols != null) {
                for (Map<String, Object> map : cols) {
                    String fieldName = (String) map.get("fieldName");
                    // Date combo values may be qualified as entryEntity.fieldName by
                    // processFilterField, so both forms are compared. For example, a value
                    // "detail.bizdate" matches the column with fieldName bizdate in entry detail.
                    if (fieldName.equalsIgnoreCase(fromDateField)
                            || fromDateField.equalsIgnoreCase(this.processFilterField(map, entityNumber).getValue())) {
                        resultMap.put(CHECKITEM_PARAMCONFIG, map.get("fieldCaption"));
                        // The date config map is added only when a column matches. Otherwise
                        // neither key is put.
                        resultMap.put(PARAMCONFIG_VALUE, configValueMap);
                        break;
                    }
                }
            }
        } else if (rowIndex == 8) {
            //连号，直接获取数字
            String numRange = this.getModel().getValue(KEY_NUMBERRANGE).toString();
            resultMap.put(CHECKITEM_PARAMCONFIG, String.format(ResManager.loadKDString("连号范围：%s", "IDIInvoiceParamConfigFormPlugin_1", "data-idi-formplugin"), numRange));
            resultMap.put(PARAMCONFIG_VALUE, numRange);
        } else {
            getView().showTipNotification(ResManager.loadKDString("星标字段为必填项，请补充完整。", "IDIInvoiceParamConfigFormPlugin_0", "data-idi-formplugin"));
            return;
        }

        // Only reached from a branch that did not return, so the dialog closes only after a result
        // is built.
        this.getView().returnDataToParent(IDIJSONUtils.toJsonString(resultMap));
        this.getView().close();
    }


    /**
     * The do-while skips every column whose type is not "number". Once the iterator runs out, any
     * collected items become the amount combo's options, and with none the combo is left as it
     * was.
     */
    private void initAmountField(List<Map<String, Object>> cols, String entityNumber) {
        if (cols == null) {
            return;
        }

        List<ComboItem> list = new ArrayList<ComboItem>();
        Iterator iterator = cols.iterator();

        while (true) {
            Map map;
            String type;
            do {
                if (!iterator.hasNext()) {
                    if (!list.isEmpty()) {
                        ComboEdit comboEdit = getControl(KEY_FIELD_AMOUNTFIELD);
                        comboEdit.setComboItems(list);
                    }

                    return;
                }

                map = (Map) iterator.next();
                type = (String) map.get("type");
            } while (!"number".equals(type));

            list.add(this.processFilterField(map, entityNumber));
        }
    }

    /**
     * Caption comes from fieldCaption. The value is fieldName, prefixed with the entry entity and
     * a dot when one is set and differs from the main entity. With entity "bill" and column
     * entryEntity "detail", fieldName "amount" gives "detail.amount"; with entryEntity "bill" it
     * gives "amount".
     */
    private ComboItem processFilterField(Map<String, Object> map, String entityNumber) {
        String entryEntity = (String) map.get("entryEntity");
        String fieldName = (String) map.get("fieldName");
        String fieldCaption = (String) map.get("fieldCaption");
        LocaleString localeString = new LocaleString();
        localeString.setLocaleValue(fieldCaption);
        String value = fieldName;
        if (!StringUtils.isEmpty(entryEntity)) {
            if (!entityNumber.equals(entryEntity)) {
                value = entryEntity + "." + fieldName;
            }
        }
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(localeString);
        comboItem.setValue(value);
        return comboItem;
    }

    private void initFromDateFieldCombo(List<Map<String, Object>> cols, String entityNumber) {
        if (cols == null) {
            return;
        }
        List<ComboItem> list = new ArrayList<>();
        for (Map<String, Object> map : cols) {
            String type = (String) map.get("type");
            // Both "datetime" and "date" columns are offered as date fields.
            if ("datetime".equals(type) || "date".equals(type)) {
                list.add(this.processFilterField(map, entityNumber));
            }
        }
        if (!list.isEmpty()) {
            ComboEdit comboEdit = getControl(KEY_FIELD_FROMDATEFIELD);
            comboEdit.setComboItems(list);
        }
    }

    /**
     * @Description:加载其他界面数据
     */
    private void changeCrossoneYear(Long fromDateLong, String fromDateField) {
        // A null start date leaves the date field untouched, while the field combo is set even
        // when its value is null.
        if (fromDateLong != null) {
            this.getModel().setValue(KEY_FIELD_FROMDATE, new Date(fromDateLong));
        }
        this.getModel().setValue(KEY_FIELD_FROMDATEFIELD, fromDateField);
    }
}
