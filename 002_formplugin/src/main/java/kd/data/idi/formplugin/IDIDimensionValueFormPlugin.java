/*
 * A modal dialog that lets the user pick one default value for a dimension, shown as a text, date
 * or combo field. openDefaultValueFillingPage serializes a DimParam to JSON under the "param"
 * custom parameter of form "idi_dimensionvalue". When the dialog's data is created,
 * afterCreateNewData reads that JSON back, makes the matching field visible and fills in its
 * starting value. On OK, click reads the field, turns it into a string and returns a one-entry map
 * to the parent. The parent receives that map through the close callback tagged with
 * closeActionId.
 */
package kd.data.idi.formplugin;

import java.io.Serializable;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 维度默认值选择
 */
public class IDIDimensionValueFormPlugin extends AbstractFormPlugin {

    private static final String CONTROL_OK = "btnok";

    /**
     * Key under which the JSON form of DimParam is handed from openDefaultValueFillingPage to the
     * opened dialog.
     */
    private static final String CUSTOM_PARAM = "param";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(CONTROL_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A missing or empty parameter yields null, and then no field is shown or filled.
        DimParam dimParam = getCustomParam();
        if(dimParam != null){
            settingFieldVisible(dimParam);
            initFieldValue(dimParam);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = getModel();
        IFormView view = getView();
        if(CONTROL_OK.equals(key)){
            DimParam dimParam = getCustomParam();
            if(dimParam != null){
                MultiFuncFieldSelectEnum fieldSelectEnum = dimParam.getFieldSelectEnum();
                // The field key on the form equals the enum code, so this reads the one field that
                // matches the chosen type.
                Object enumValue = model.getValue(fieldSelectEnum.getCode());
                // A null value, or one whose string form is empty, only shows a tip, and the
                // dialog stays open.
                if(enumValue == null || String.valueOf(enumValue).isEmpty()){
                    view.showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "IDIDimensionValueFormPlugin_0", "data-idi-formplugin", new Object[0]));
                    return;
                }

                // The key and the value both start as the formatted string. A DATE is formatted
                // with KDDateFormatUtils, so the parent gets text, not a Date.
                Map<String, String> dataMap = new HashMap<>(2);
                String dataStr = fieldSelectEnum.toString(enumValue);
                dataMap.put(dataStr, dataStr);
                switch (fieldSelectEnum){
                    case TEXT:
                    case DATE:
                        view.returnDataToParent(dataMap);
                        break;
                    case COMBO:
                        // The items are reloaded from the dimension, because only the stored value
                        // is held in the field and the caption has to be looked up. For a selected
                        // value "1" whose item caption is "Yes", the map becomes {"1":"Yes"}. If
                        // no item matches, the map stays {"1":"1"}.
                        List<ComboItem> comboItems = dimParam.genComboItem();
                        Optional<ComboItem> selectItem = comboItems.stream()
                                .filter(item -> dataStr.equals(item.getValue()))
                                .findAny();
                        selectItem.ifPresent(comboItem -> dataMap.put(dataStr, comboItem.getCaption().toString()));
                        view.returnDataToParent(dataMap);
                        break;
                    default:
                        // Only reached by a constant that has no case here.
                        throw new KDBizException("unsupported type in click");
                }

                // The dialog closes only after returnDataToParent, so the parent's close callback
                // sees the map.
                view.close();
            }
        }
    }

    /**
     * 设置默认值
     * @param dimParam
     */
    private void initFieldValue(DimParam dimParam){
        MultiFuncFieldSelectEnum fieldSelectEnum = dimParam.getFieldSelectEnum();
        String valueStr = dimParam.getData();
        switch (fieldSelectEnum){
            case TEXT:
                getModel().setValue(fieldSelectEnum.getCode(), valueStr);
                break;
            case DATE:
                // convertData parses the stored string into a Date. If parsing fails, the original
                // string is set unchanged.
                Object value = fieldSelectEnum.convertData(valueStr);
                getModel().setValue(fieldSelectEnum.getCode(), value);
                break;
            case COMBO:
                // The value is set before the combo items are loaded from the dimension's
                // enumeration. genComboItem throws if the dimension id is empty.
                getModel().setValue(fieldSelectEnum.getCode(), valueStr);
                ComboEdit comboEdit = (ComboEdit) this.getControl(fieldSelectEnum.getCode());
                comboEdit.setComboItems(dimParam.genComboItem());
                break;
            default:
                throw new KDBizException("unsupported type in set value");
        }
    }

    /**
     * 显示维度值
     * @param dimParam
     */
    private void settingFieldVisible(DimParam dimParam){
        MultiFuncFieldSelectEnum fieldSelectEnum = dimParam.getFieldSelectEnum();
        // The array has a single element, so only the field for this type is made visible. The
        // other fields keep whatever visibility the form design gives them.
        String[] visibleFieldNumbers = Stream.of(fieldSelectEnum.getCode())
                .toArray(String[]::new);
        this.getView().setVisible(Boolean.TRUE, visibleFieldNumbers);
    }

    private DimParam getCustomParam() {
        String paramStr = (String)getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM);
        if (StringUtils.isEmpty(paramStr)) {
            return null;
        } else {
            // Parses the JSON written by openDefaultValueFillingPage back into a DimParam.
            return IDIJSONUtils.cast(paramStr, DimParam.class);
        }
    }

    /**
     * 弹出
     *
     * @param plugIn
     * @param field field
     * @param value 维度值
     * @param dimensionId 维度id
     * @param closeActionId 关闭回调标示
     */
    public static void openDefaultValueFillingPage(AbstractFormPlugin plugIn, String field, String value, String dimensionId, String closeActionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("idi_dimensionvalue");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caller's plugin uses closeActionId to recognise this dialog's returned map in its
        // close callback.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugIn, closeActionId));
        // getEnumByCode throws KDBizException for an unknown field code, so the form is never
        // shown in that case.
        DimParam dimParam = new DimParam(MultiFuncFieldSelectEnum.getEnumByCode(field), dimensionId, value);
        formShowParameter.setCustomParam(CUSTOM_PARAM, IDIJSONUtils.toJsonString(dimParam));
        plugIn.getView().showForm(formShowParameter);
    }

    /**
     * Carries the field type, the dimension id and the current value through the custom parameter
     * as JSON. The getters and setters let the JSON round trip fill its fields.
     */
    protected static class DimParam implements Serializable {

        public static final long serialVersionUID = 8222040969094219724L;

        // 字段类型
        MultiFuncFieldSelectEnum fieldSelectEnum;

        // 维度id
        String dimIdStr;

        // 默认值
        String data;

        public DimParam(MultiFuncFieldSelectEnum fieldSelectEnum, String dimIdStr, String data) {
            this.fieldSelectEnum = fieldSelectEnum;
            this.dimIdStr = dimIdStr;
            this.data = data;
        }

        public MultiFuncFieldSelectEnum getFieldSelectEnum() {
            return fieldSelectEnum;
        }

        public void setFieldSelectEnum(MultiFuncFieldSelectEnum fieldSelectEnum) {
            this.fieldSelectEnum = fieldSelectEnum;
        }

        public String getDimIdStr() {
            return dimIdStr;
        }

        public void setDimIdStr(String dimIdStr) {
            this.dimIdStr = dimIdStr;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        /**
         * 组装comboItem下拉框
         *
         * @return 下拉框集合
         */
        public List<ComboItem> genComboItem() {
            // Both checks run before any load. A non-empty but non-numeric id still fails at
            // Long.valueOf with NumberFormatException.
            if (StringUtils.isEmpty(dimIdStr)) {
                throw new KDBizException("dimsnion is null");
            }
            if(fieldSelectEnum != MultiFuncFieldSelectEnum.COMBO){
                throw new KDBizException("unsupported type");
            }
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dimIdStr), "pa_dimension");
            // Each row of the dimension's "entryentityenums" entry becomes one item, with "title"
            // as the caption and "value" as the stored value.
            return dimension.getDynamicObjectCollection("entryentityenums")
                    .stream()
                    .map(obj -> new ComboItem(new LocaleString(obj.getString("title")), obj.getString("value")))
                    .collect(Collectors.toList());
        }
    }

    public enum MultiFuncFieldSelectEnum {
        TEXT("text"),
        DATE("date"),
        COMBO("combo");

        private final String code;

        private MultiFuncFieldSelectEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }

        /**
         * Makes a linear, case-sensitive comparison of the codes. A null or unknown code matches
         * no constant and throws.
         */
        public static MultiFuncFieldSelectEnum getEnumByCode(String code) {
            for (MultiFuncFieldSelectEnum enums : MultiFuncFieldSelectEnum.values()) {
                if (enums.getCode().equals(code)) {
                    return enums;
                }
            }
            throw new KDBizException("not exit MultiFuncFieldSelectEnum by " + code);
        }

        /**
         * Only DATE parses the input. Any parse failure, including a null input, is swallowed and
         * the input is returned unchanged, as it is for every other type.
         */
        public Object convertData(String data){
            if(this == DATE){
                try {
                    return KDDateFormatUtils.getDateFormat().parse(data);
                }catch (Throwable ignore){}
            }
            return data;
        }

        /**
         * DATE formats the value. If formatting throws, for example on a null or a non-Date value,
         * this falls back to String.valueOf, and a null input still returns null.
         */
        public String toString(Object data){
            if(this == DATE){
                try {
                    return KDDateFormatUtils.getDateFormat().format(data);
                }catch (Throwable ignore){}
            }
            return data == null ? null :String.valueOf(data);
        }
    }

}
