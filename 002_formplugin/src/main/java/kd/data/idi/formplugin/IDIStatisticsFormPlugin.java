/*
 * Backs a dialog that edits one statistics configuration and hands it back to the calling form as
 * JSON. On creation, a StatisticsConfig passed in the "detailConfig" custom parameter is decoded
 * into the model. The user picks a target bill type and then a filter condition in a modal child
 * form. Property-change handlers route back into handleStatisticsPageLogic, which rebuilds panel
 * visibility, combo options and entry rows. The layout depends on whether the condition uses a
 * "last times" compare type and on the chosen dimension field type. On OK, validate prunes blank
 * rows and enforces row limits, then save serialises the model. The page cache keeps the previous
 * condition JSON for comparison, plus a "mark" flag that suppresses the confirmation prompt while
 * a target bill change is being reverted.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.util.IDIJSONUtils;

public class IDIStatisticsFormPlugin extends AbstractFormPlugin {
    private static final String KEY_TARGET_BILL_TYPE = "targetbilltype";
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_CONDITION_JSON = "condition_json";
    private static final String KEY_DIM_FLEX = "dimflex";
    private static final String KEY_DIM_FIELD_TYPE = "dimfieldtype";
    private static final String KEY_PROCESS_CONFIG_FLEX = "processconfigflex";
    private static final String KEY_DIM_PROP_NAME_FLEX = "dimpropnameflex";
    private static final String KEY_DIM_PROP_NAME = "dimpropname";
    private static final String KEY_SHOW_FIELD_FLEX = "showfieldflex";
    private static final String KEY_SHOW_FIELD = "showfield";
    private static final String KEY_RENAME_SHOW_FIELD = "renameshowfield";
    private static final String KEY_DIM_ENTRY_ENTITY_FLEX = "dimentryentityflex";
    private static final String KEY_DIM_ENTRY_ENTITY = "dimentryentity";
    private static final String KEY_METHOD = "method";
    private static final String KEY_PROP_NAME_DIM = "propnamedim";
    private static final String KEY_DISPLAY_NAME_DIM = "displaynamedim";
    private static final String KEY_LAST_TIME_PROP_NAME = "lasttimepropname";
    private static final String KEY_NO_DIM_ENTRY_ENTITY_FLEX = "nodimentryentityflex";
    private static final String KEY_NO_DIM_ENTRY_ENTITY = "nodimentryentity";
    private static final String KEY_PROP_NAME_NO_DIM = "propnamenodim";
    private static final String KEY_DISPLAY_NAME_NO_DIM = "displaynamenodim";
    private static final String KEY_BTN_OK = "btnok";
    private static final String FORM_ID_IDI_STAT_TARGET_CONFIG = "idi_stat_target_config";
    /**
     * Custom parameter keys exchanged with the parent form and with the condition form; "formula"
     * carries the condition JSON in both directions.
     */
    private static final String CustomParamKey_ENTITY_NUMBER = "entitynumber";
    private static final String CustomParamKey_FORMULA = "formula";
    private static final String CustomParamKey_TARGETENTITY_NUMBER = "targetEntityNumber";
    private static final String CustomParamKey_DETAIL_CONFIG = "detailConfig";
    /**
     * Close-callback id that marks the condition form's return so closedCallBack can tell it
     * apart.
     */
    private static final String ACTION_ID_SET_TARGET_CONDITION = "setTargetCondition";
    /**
     * Operation keys of the add-row and copy-row buttons on the two grids; beforeDoOperation caps
     * these.
     */
    private static final String KEY_OPERATE_DIMNEWENTRY = "dimnewentry";
    private static final String KEY_OPERATE_DIMCOPYENTRYROW = "dimcopyentryrow";
    private static final String KEY_OPERATE_NODIMNEWENTRY = "nodimnewentry";
    private static final String KEY_OPERATE_NODIMCOPYENTRYROW = "nodimcopyentryrow";
    /**
     * Callback id of the confirmation shown when an already chosen target bill type is changed.
     */
    private static final String CONFIRM_MODIFY_SOURCEBILL = "confirm_modify_sourcebill";

    /**
     * Restores a saved configuration when one is supplied, otherwise starts with the dimension and
     * processing panels hidden; either way it ends by caching the condition JSON.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String detailConfig = (String) formShowParameter.getCustomParam(CustomParamKey_DETAIL_CONFIG);
        if (StringUtils.isNotEmpty(detailConfig)) {
            StatisticsConfig statisticsConfig = (StatisticsConfig) IDIJSONUtils.cast(detailConfig, StatisticsConfig.class);
            // The bill type is written before the condition fields because basicPropertyChanged
            // clears those fields when the bill type changes. handleStatisticsPageLogic also
            // resets everything when the bill type is still null.
            model.setValue(KEY_TARGET_BILL_TYPE, statisticsConfig.getTargetBillType());
            IDICondition condition = statisticsConfig.getCondition();
            model.setValue(KEY_CONDITION_JSON, IDIJSONUtils.toJsonString(condition));
            // A condition without a description shows an empty text instead of failing.
            model.setValue(KEY_CONDITION, condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
            // Custom times are only restored when positive and are kept in the model as a string;
            // save parses them back with Integer.parseInt.
            if (statisticsConfig.getCustomTimes() > 0) {
                model.setValue("customerlast", String.valueOf(statisticsConfig.getCustomTimes()));
            }
            List<StatisticsConfig.DataProcessConfig> processConfigList = statisticsConfig.getProcessConfigList();
            // A missing dimension type becomes "", which sends handleStatisticsPageLogic into its
            // branch that clears the dimension field, show field and grid.
            String dimFieldType = statisticsConfig.getDimFieldType() != null ? statisticsConfig.getDimFieldType().getType() : "";
            String dimPropName = statisticsConfig.getDimPropName();
            String showField = statisticsConfig.getShowField();
            String renameShowField = statisticsConfig.getRenameShowField();
            // The flag is false so the entry-type branch fills the dimension combo and writes the
            // saved dimension and show fields back.
            handleStatisticsPageLogic(IDIJSONUtils.toJsonString(condition), processConfigList, dimFieldType, dimPropName, showField, renameShowField, false);
        } else {
            view.setVisible(Boolean.FALSE, new String[]{KEY_DIM_FLEX, KEY_PROCESS_CONFIG_FLEX});
        }
        // The cached JSON is the "old" condition that propertyChanged compares against when the
        // condition changes later.
        if (getModel().getValue(KEY_CONDITION_JSON) != null) {
            getPageCache().put(KEY_CONDITION_JSON, (String) getModel().getValue(KEY_CONDITION_JSON));
        }
    }

    /**
     * Rebuilds the dimension/processing part of the page from a condition and optional saved
     * values. It has three modes: no condition or bill type resets everything; a last-times
     * condition shows only the no-dimension grid; any other condition shows the dimension panel,
     * split by header versus entry field type. A null processConfigList gives two blank rows
     * instead of restored ones. dimPropNameChangeFlag true skips refilling the dimension combo and
     * rewriting dimPropName/showField, so a call triggered by the dimension field itself keeps the
     * user's selection.
     */
    private void handleStatisticsPageLogic(String conditionJson, List<StatisticsConfig.DataProcessConfig> processConfigList, String dimFieldType, String dimPropName, String showField, String renameShowField, boolean dimPropNameChangeFlag) {
        IDataModel model = getModel();
        IFormView view = getView();
        // Reset mode: both grids are emptied and all dimension values cleared, so no leftover rows
        // survive a missing condition or bill type.
        if (StringUtils.isEmpty(conditionJson) || model.getValue(KEY_TARGET_BILL_TYPE) == null) {
            model.setValue(KEY_CONDITION_JSON, "");
            model.setValue(KEY_CONDITION, "");
            view.setVisible(Boolean.FALSE, new String[]{KEY_DIM_FLEX, KEY_PROCESS_CONFIG_FLEX});
            model.setValue(KEY_DIM_FIELD_TYPE, "");
            model.setValue(KEY_DIM_PROP_NAME, "");
            model.setValue(KEY_SHOW_FIELD, "");
            model.setValue(KEY_RENAME_SHOW_FIELD, "");
            model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
            model.deleteEntryData(KEY_NO_DIM_ENTRY_ENTITY);
            return;
        }
        IDICondition condition = (IDICondition) IDIJSONUtils.cast(conditionJson, IDICondition.class);
        boolean lastTimeFlag = isLastTimes(condition);
        // Last-times mode has no dimension: dimension values and the dimension grid are cleared
        // and hidden, and only the no-dimension grid is shown.
        if (lastTimeFlag) {
            model.setValue(KEY_DIM_FIELD_TYPE, "");
            model.setValue(KEY_DIM_PROP_NAME, "");
            model.setValue(KEY_SHOW_FIELD, "");
            model.setValue(KEY_RENAME_SHOW_FIELD, "");
            model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
            view.setVisible(Boolean.FALSE, new String[]{KEY_DIM_FLEX, KEY_DIM_PROP_NAME_FLEX, KEY_SHOW_FIELD_FLEX, KEY_DIM_ENTRY_ENTITY_FLEX});
            view.setVisible(Boolean.TRUE, new String[]{KEY_PROCESS_CONFIG_FLEX, KEY_NO_DIM_ENTRY_ENTITY_FLEX});
            model.deleteEntryData(KEY_NO_DIM_ENTRY_ENTITY);
            // Saved rows are loaded in one batch between beginInit and endInit, so the load counts
            // as initialisation rather than a series of edits. updateView then refreshes the grid
            // from the model.
            if (processConfigList != null && !processConfigList.isEmpty()) {
                AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
                abstractModel.beginInit();
                // Each row array passed to addRow must follow the order in which the fields were
                // added; here that is property name, then display name.
                TableValueSetter tvs = new TableValueSetter(new String[0]);
                tvs.addField(KEY_PROP_NAME_NO_DIM, new Object[0]);
                tvs.addField(KEY_DISPLAY_NAME_NO_DIM, new Object[0]);
                for (StatisticsConfig.DataProcessConfig processConfig : processConfigList) {
                    tvs.addRow(new Object[]{processConfig.getPropName(), processConfig.getDisplayName()});
                }
                abstractModel.batchCreateNewEntryRow(KEY_NO_DIM_ENTRY_ENTITY, tvs);
                abstractModel.endInit();
                getView().updateView(KEY_NO_DIM_ENTRY_ENTITY);
            } else {
                // With nothing to restore, two empty rows are offered as a starting point.
                model.createNewEntryRow(KEY_NO_DIM_ENTRY_ENTITY);
                model.createNewEntryRow(KEY_NO_DIM_ENTRY_ENTITY);
            }
            // Only the property-name options are needed here, and initPropNameComb targets the
            // no-dimension column because the condition is last-times.
            initPropNameComb(IDIJSONUtils.toJsonString(condition));
        } else {
            // Dimension mode: the no-dimension grid is discarded and hidden, and the dimension
            // panel is shown.
            model.deleteEntryData(KEY_NO_DIM_ENTRY_ENTITY);
            view.setVisible(Boolean.FALSE, new String[]{KEY_NO_DIM_ENTRY_ENTITY_FLEX});
            view.setVisible(Boolean.TRUE, new String[]{KEY_DIM_FLEX});
            // An empty type leaves only the type selector visible; the else branch at the end
            // clears everything below it.
            model.setValue(KEY_DIM_FIELD_TYPE, dimFieldType);
            if (StringUtils.isNotEmpty(dimFieldType)) {
                view.setVisible(Boolean.TRUE, new String[]{KEY_PROCESS_CONFIG_FLEX});
                // Header type: statistics run over header fields, so dimension field, show field
                // and date column do not apply and are cleared and hidden.
                if (StatisticsConfig.DimFieldType.HEADER.getType().equalsIgnoreCase(dimFieldType)) {
                    view.setVisible(Boolean.TRUE, new String[]{KEY_DIM_ENTRY_ENTITY_FLEX});
                    model.setValue(KEY_DIM_PROP_NAME, "");
                    model.setValue(KEY_SHOW_FIELD, "");
                    model.setValue(KEY_RENAME_SHOW_FIELD, "");
                    view.setVisible(Boolean.FALSE, new String[]{KEY_DIM_PROP_NAME_FLEX, KEY_SHOW_FIELD_FLEX, KEY_LAST_TIME_PROP_NAME});
                    model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
                    if (processConfigList != null && !processConfigList.isEmpty()) {
                        AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
                        abstractModel.beginInit();
                        TableValueSetter tvs = new TableValueSetter(new String[0]);
                        tvs.addField(KEY_METHOD, new Object[0]);
                        tvs.addField(KEY_PROP_NAME_DIM, new Object[0]);
                        tvs.addField(KEY_DISPLAY_NAME_DIM, new Object[0]);
                        for (StatisticsConfig.DataProcessConfig processConfig : processConfigList) {
                            // Header rows restore method, property and display name; the date
                            // column is not part of the header layout.
                            tvs.addRow(new Object[]{processConfig.getMethod(), processConfig.getPropName(), processConfig.getDisplayName()});
                        }
                        abstractModel.batchCreateNewEntryRow(KEY_DIM_ENTRY_ENTITY, tvs);
                        abstractModel.endInit();
                        getView().updateView(KEY_DIM_ENTRY_ENTITY);
                    } else {
                        model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
                        model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
                    }
                    // Method options for the header type depend on whether the source and target
                    // bills are the same, see initMethodComb.
                    initMethodComb(StatisticsConfig.DimFieldType.HEADER);
                    initPropNameComb(IDIJSONUtils.toJsonString(condition));
                } else {
                    // Entry type: unless the call came from a dimension field change, fill the
                    // dimension combo and the show field options, restore the saved values, and
                    // load the method and date-field options.
                    if (!dimPropNameChangeFlag) {
                        view.setVisible(Boolean.TRUE, new String[]{KEY_DIM_PROP_NAME_FLEX, KEY_SHOW_FIELD_FLEX});
                        initDimPropNameCombo();
                        initShowField(dimPropName);
                        model.setValue(KEY_DIM_PROP_NAME, dimPropName);
                        model.setValue(KEY_SHOW_FIELD, showField);
                        model.setValue(KEY_RENAME_SHOW_FIELD, renameShowField);
                        initMethodComb(StatisticsConfig.DimFieldType.ENTRY);
                        initTimePropComb(IDIJSONUtils.toJsonString(condition));
                    }
                    // The dimension grid is always cleared here. A dimension field change
                    // therefore replaces the user's rows with two blank ones, because that caller
                    // passes no processConfigList.
                    model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
                    // Rows become available only once a dimension field is chosen, since the
                    // property options are limited to that field's entry.
                    if (StringUtils.isNotEmpty(dimPropName)) {
                        view.setVisible(Boolean.TRUE, new String[]{KEY_DIM_ENTRY_ENTITY_FLEX, KEY_LAST_TIME_PROP_NAME});
                        if (processConfigList != null && !processConfigList.isEmpty()) {
                            AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
                            abstractModel.beginInit();
                            TableValueSetter tvs = new TableValueSetter(new String[0]);
                            tvs.addField(KEY_METHOD, new Object[0]);
                            tvs.addField(KEY_PROP_NAME_DIM, new Object[0]);
                            tvs.addField(KEY_DISPLAY_NAME_DIM, new Object[0]);
                            // Entry rows carry a fourth column, the date field used by the LAST
                            // method.
                            tvs.addField(KEY_LAST_TIME_PROP_NAME, new Object[0]);
                            for (StatisticsConfig.DataProcessConfig processConfig : processConfigList) {
                                tvs.addRow(new Object[]{processConfig.getMethod(), processConfig.getPropName(), processConfig.getDisplayName(), processConfig.getLastTimePropName()});
                            }
                            abstractModel.batchCreateNewEntryRow(KEY_DIM_ENTRY_ENTITY, tvs);
                            abstractModel.endInit();
                            getView().updateView(KEY_DIM_ENTRY_ENTITY);
                        } else {
                            model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
                            model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
                        }
                        initPropNameComb(IDIJSONUtils.toJsonString(condition));
                    } else {
                        view.setVisible(Boolean.FALSE, new String[]{KEY_DIM_ENTRY_ENTITY_FLEX});
                    }
                }
                // Replays methodChange for each restored row so the property and date columns get
                // the enable state that matches their method. Index i matches row i because the
                // rows were created in list order.
                if (processConfigList != null && !processConfigList.isEmpty()) {
                    for (int rowIndex = 0; rowIndex < processConfigList.size(); rowIndex++) {
                        StatisticsConfig.DataProcessConfig processConfig = processConfigList.get(rowIndex);
                        methodChange(processConfig.getMethod() != null ? processConfig.getMethod().getType() : "", rowIndex);
                    }
                }
            } else {
                // Dimension panel visible but no type chosen yet: everything that depends on the
                // type is cleared and hidden.
                model.setValue(KEY_DIM_PROP_NAME, "");
                model.setValue(KEY_SHOW_FIELD, "");
                model.setValue(KEY_RENAME_SHOW_FIELD, "");
                model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
                view.setVisible(Boolean.FALSE, new String[]{KEY_DIM_PROP_NAME_FLEX, KEY_SHOW_FIELD_FLEX, KEY_DIM_ENTRY_ENTITY_FLEX});
            }
        }
    }

    /**
     * Clicks on the condition field (which opens the condition form) and on the OK button are
     * routed to click.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{KEY_CONDITION, "btnok"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case KEY_CONDITION:
                showConditionForm();
                break;
            case KEY_BTN_OK:
                // validate may delete blank rows as a side effect; only when it passes is the JSON
                // from save returned to the parent and the dialog closed.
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
     * Checks the form in a fixed order and stops at the first failure, showing one notification
     * and returning false. It also deletes blank rows from whichever grid is active before
     * counting them, so save only sees kept rows.
     */
    private boolean validate() {
        IDataModel model = getModel();
        Object targetBill = model.getValue(KEY_TARGET_BILL_TYPE);
        String targetCondition = (String) model.getValue(KEY_CONDITION);
        String targetConditionJson = (String) model.getValue(KEY_CONDITION_JSON);
        StringBuilder notifyMessage = new StringBuilder();
        // Missing bill type and missing condition are reported together in one message, joined by
        // a full-width comma when both are absent.
        if (targetBill == null) {
            notifyMessage.append(ResManager.loadKDString("“目标单类型”", "IDIStatisticsFormPlugin_11", "data-idi-formplugin", new Object[0]));
        }
        // The condition counts as missing if either its description text or its JSON is empty.
        if (StringUtils.isEmpty(targetCondition) || StringUtils.isEmpty(targetConditionJson)) {
            if (notifyMessage.length() > 0) {
                notifyMessage.append('，');
            }
            notifyMessage.append(ResManager.loadKDString("“目标单过滤条件”", "IDIStatisticsFormPlugin_12", "data-idi-formplugin", new Object[0]));
        }
        if (notifyMessage.length() > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请录入%s。", "IDIStatisticsFormPlugin_4", "data-idi-formplugin", new Object[0]), notifyMessage.toString()));
            return false;
        }
        String renameShowField = (String) model.getValue(KEY_RENAME_SHOW_FIELD);
        String showField = (String) model.getValue(KEY_SHOW_FIELD);
        // A rename value is only meaningful with a show field, so a rename without one is
        // rejected.
        if (StringUtils.isNotEmpty(renameShowField) && StringUtils.isEmpty(showField)) {
            getView().showTipNotification(ResManager.loadKDString("请选择展示字段或清空重命名展示字段的内容。", "IDIStatisticsFormPlugin_17", "data-idi-formplugin", new Object[0]));
            return false;
        }
        List<Integer> deleteList = new ArrayList<>();
        // Last-times branch: rows without a property name are pruned silently; display names are
        // not required here.
        if (isLastTimes((IDICondition) IDIJSONUtils.cast(targetConditionJson, IDICondition.class))) {
            int rowCount = model.getEntryRowCount(KEY_NO_DIM_ENTRY_ENTITY);
            for (int i = 0; i < rowCount; i++) {
                String propName = (String) model.getValue(KEY_PROP_NAME_NO_DIM, i);
                if (StringUtils.isEmpty(propName)) {
                    deleteList.add(Integer.valueOf(i));
                }
            }
            int[] deleteArr = new int[deleteList.size()];
            for (int i = 0; i < deleteArr.length; i++) {
                deleteArr[i] = deleteList.get(i).intValue();
            }
            model.deleteEntryRows(KEY_NO_DIM_ENTRY_ENTITY, deleteArr);
            rowCount = getModel().getEntryRowCount(KEY_NO_DIM_ENTRY_ENTITY);
            // The five-row cap applies only to the "lastThreeTimes" compare type; "lastTime" and
            // "lastCustomTimes" have no cap here. Zero rows after pruning is always an error.
            if (rowCount > 5 && isLastThreeTimes()) {
                getView().showTipNotification(ResManager.loadKDString("时间过滤为“最近三次”时，“数据处理”最多增加5行。", "IDIStatisticsFormPlugin_2", "data-idi-formplugin", new Object[0]));
                return false;
            } else if (rowCount == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请录入“展示字段”信息。", "IDIStatisticsFormPlugin_5", "data-idi-formplugin", new Object[0]));
                return false;
            }
        } else {
            String dimFieldType = (String) getModel().getValue(KEY_DIM_FIELD_TYPE);
            if (StringUtils.isEmpty(dimFieldType)) {
                getView().showTipNotification(ResManager.loadKDString("请选择“字段类型”。", "IDIStatisticsFormPlugin_8", "data-idi-formplugin", new Object[0]));
                return false;
            }
            String dimPropName = (String) getModel().getValue(KEY_DIM_PROP_NAME);
            // The entry type needs a dimension field; the header type does not use one.
            if (StatisticsConfig.DimFieldType.ENTRY.getType().equalsIgnoreCase(dimFieldType) && StringUtils.isEmpty(dimPropName)) {
                getView().showTipNotification(ResManager.loadKDString("请选择“维度字段”。", "IDIStatisticsFormPlugin_3", "data-idi-formplugin", new Object[0]));
                return false;
            }
            // Dimension and show field must share their first two dot-separated segments, i.e.
            // belong to the same base data. For example "entry.material.number" and
            // "entry.material.name" pass, while "entry.customer.name" fails. Paths with a single
            // segment on either side skip this check.
            if (StringUtils.isNotEmpty(showField) && StringUtils.isNotEmpty(dimPropName)) {
                List<String> showFieldCollect = (List) Arrays.stream(showField.split("\\.")).collect(Collectors.toList());
                List<String> dimPropNameCollect = (List) Arrays.stream(dimPropName.split("\\.")).collect(Collectors.toList());
                if (showFieldCollect.size() > 1 && dimPropNameCollect.size() > 1 && (!showFieldCollect.get(0).equals(dimPropNameCollect.get(0)) || !showFieldCollect.get(1).equals(dimPropNameCollect.get(1)))) {
                    getView().showErrorNotification(ResManager.loadKDString("维度字段和展示字段必须为同一个基础资料的字段，请重新配置。", "IDIStatisticsFormPlugin_18", "data-idi-formplugin", new Object[0]));
                    return false;
                }
            }
            int rowCount = model.getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
            // Row rules: a row with neither method nor property is pruned. A method is required
            // once a property is set. Every method except COUNT needs a property. A display name
            // is always required, and LAST also needs a date field. Messages report 1-based row
            // numbers (i + 1).
            for (int i = 0; i < rowCount; i++) {
                String method = (String) model.getValue(KEY_METHOD, i);
                String propName = (String) model.getValue(KEY_PROP_NAME_DIM, i);
                String displayNameDim = (String) model.getValue(KEY_DISPLAY_NAME_DIM, i);
                if (StringUtils.isEmpty(method) && StringUtils.isEmpty(propName)) {
                    deleteList.add(Integer.valueOf(i));
                } else if (StringUtils.isEmpty(method)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行%2$s不能为空。", "IDIStatisticsFormPlugin_6", "data-idi-formplugin", new Object[0]), Integer.valueOf(i + 1), ResManager.loadKDString("“处理方式”", "IDIStatisticsFormPlugin_13", "data-idi-formplugin", new Object[0])));
                    return false;
                } else {
                    if (!StatisticsConfig.MethodType.COUNT.getType().equalsIgnoreCase(method) && StringUtils.isEmpty(propName)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行%2$s不能为空。", "IDIStatisticsFormPlugin_6", "data-idi-formplugin", new Object[0]), Integer.valueOf(i + 1), ResManager.loadKDString("“处理字段”", "IDIStatisticsFormPlugin_14", "data-idi-formplugin", new Object[0])));
                        return false;
                    } else if (StringUtils.isEmpty(displayNameDim)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行%2$s不能为空。", "IDIStatisticsFormPlugin_6", "data-idi-formplugin", new Object[0]), Integer.valueOf(i + 1), ResManager.loadKDString("“处理结果命名”", "IDIStatisticsFormPlugin_15", "data-idi-formplugin", new Object[0])));
                        return false;
                    } else {
                        String lastTimePropName = (String) model.getValue(KEY_LAST_TIME_PROP_NAME, i);
                        if (StatisticsConfig.MethodType.LAST.getType().equalsIgnoreCase(method) && StringUtils.isEmpty(lastTimePropName)) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行%2$s不能为空。", "IDIStatisticsFormPlugin_6", "data-idi-formplugin", new Object[0]), Integer.valueOf(i + 1), ResManager.loadKDString("“日期字段”", "IDIStatisticsFormPlugin_16", "data-idi-formplugin", new Object[0])));
                            return false;
                        }
                    }
                }
            }
            // Deletion runs after the scan so the collected indices still refer to the unmodified
            // grid.
            int[] deleteArr = new int[deleteList.size()];
            for (int i = 0; i < deleteArr.length; i++) {
                deleteArr[i] = deleteList.get(i).intValue();
            }
            model.deleteEntryRows(KEY_DIM_ENTRY_ENTITY, deleteArr);
            rowCount = model.getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
            // The entry type allows at most four rows after pruning, matching the cap in
            // beforeDoOperation. The header type has no row cap here.
            if (StatisticsConfig.DimFieldType.ENTRY.getType().equalsIgnoreCase(dimFieldType) && rowCount > 4) {
                getView().showTipNotification(ResManager.loadKDString("维度字段类型为“分录字段”时，“数据处理”最多增加4行。", "IDIStatisticsFormPlugin_1", "data-idi-formplugin", new Object[0]));
                return false;
            } else if (rowCount == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请录入“处理方式”和“处理字段”。", "IDIStatisticsFormPlugin_7", "data-idi-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the configuration from the current model; it relies on validate having run, since the
     * bill type is cast and dereferenced without a null check. The target bill is stored as its
     * primary key value, the same string later passed to EntityMetadataCache.
     */
    private String save() {
        IDataModel model = getModel();
        StatisticsConfig statisticsConfig = new StatisticsConfig();
        statisticsConfig.setTargetBillType((String) ((DynamicObject) model.getValue(KEY_TARGET_BILL_TYPE)).getPkValue());
        String conditionJson = (String) model.getValue(KEY_CONDITION_JSON);
        statisticsConfig.setCondition((IDICondition) IDIJSONUtils.cast(conditionJson, IDICondition.class));
        statisticsConfig.setDimFieldType(StatisticsConfig.DimFieldType.convert((String) model.getValue(KEY_DIM_FIELD_TYPE)));
        statisticsConfig.setDimPropName((String) model.getValue(KEY_DIM_PROP_NAME));
        statisticsConfig.setShowField((String) model.getValue(KEY_SHOW_FIELD));
        statisticsConfig.setRenameShowField((String) model.getValue(KEY_RENAME_SHOW_FIELD));
        List<StatisticsConfig.DataProcessConfig> processConfigList = new ArrayList<>();
        // Last-times rows are all stored with the DISPLAY method because that grid has no method
        // column. Dimension rows convert their method string and keep their date field.
        if (isLastTimes((IDICondition) IDIJSONUtils.cast(conditionJson, IDICondition.class))) {
            DynamicObjectCollection collection = model.getEntryEntity(KEY_NO_DIM_ENTRY_ENTITY);
            for (DynamicObject dynamicObject : collection) {
                StatisticsConfig.DataProcessConfig dataProcessConfig = new StatisticsConfig.DataProcessConfig();
                dataProcessConfig.setMethod(StatisticsConfig.MethodType.DISPLAY);
                dataProcessConfig.setPropName(dynamicObject.getString(KEY_PROP_NAME_NO_DIM));
                dataProcessConfig.setDisplayName(dynamicObject.getString(KEY_DISPLAY_NAME_NO_DIM));
                processConfigList.add(dataProcessConfig);
            }
        } else {
            DynamicObjectCollection collection = model.getEntryEntity(KEY_DIM_ENTRY_ENTITY);
            for (DynamicObject dynamicObject : collection) {
                StatisticsConfig.DataProcessConfig dataProcessConfig = new StatisticsConfig.DataProcessConfig();
                dataProcessConfig.setMethod(StatisticsConfig.MethodType.convert(dynamicObject.getString(KEY_METHOD)));
                dataProcessConfig.setPropName(dynamicObject.getString(KEY_PROP_NAME_DIM));
                dataProcessConfig.setDisplayName(dynamicObject.getString(KEY_DISPLAY_NAME_DIM));
                dataProcessConfig.setLastTimePropName(dynamicObject.getString(KEY_LAST_TIME_PROP_NAME));
                processConfigList.add(dataProcessConfig);
            }
        }
        statisticsConfig.setProcessConfigList(processConfigList);
        String customLastStr = (String) getModel().getValue("customerlast");
        if (StringUtils.isNotEmpty(customLastStr)) {
            statisticsConfig.setCustomTimes(Integer.parseInt(customLastStr));
        }
        return IDIJSONUtils.toJsonString(statisticsConfig);
    }

    /**
     * Opens the condition form modally. It passes the current condition JSON, the source entity
     * number from this form's own show parameters, the target bill key and the custom times. The
     * result comes back through closedCallBack under ACTION_ID_SET_TARGET_CONDITION.
     */
    private void showConditionForm() {
        DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE);
        if (targetBill == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先填写“目标单类型”。", "IDIStatisticsFormPlugin_0", "data-idi-formplugin", new Object[0]));
            return;
        }
        String sourceBill = getSourceEntityNumber();
        // Fails fast with a NullPointerException when the caller did not supply an entity number,
        // before any form is opened.
        Objects.requireNonNull(sourceBill);
        String conditionJson = (String) getModel().getValue(KEY_CONDITION_JSON);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID_IDI_STAT_TARGET_CONFIG);
        showParameter.setCaption(ResManager.loadKDString("目标单过滤条件", "IDIStatisticsFormPlugin_9", "data-idi-formplugin", new Object[0]));
        showParameter.getCustomParams().put(CustomParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustomParamKey_ENTITY_NUMBER, sourceBill);
        showParameter.getCustomParams().put(CustomParamKey_TARGETENTITY_NUMBER, targetBill.getPkValue());
        showParameter.getCustomParams().put("customValue", getModel().getValue("customerlast"));
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SET_TARGET_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Only the condition form's result is handled; its return data is expected to be a string map,
     * and a null result is ignored by receiveStatisticsTargetConfig.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        if (ACTION_ID_SET_TARGET_CONDITION.equals(actionId)) {
            receiveStatisticsTargetConfig((Map) result);
        }
    }

    /**
     * The JSON is written before the description on purpose: the condition property handler reads
     * the new condition from condition_json and the old one from the page cache. An empty formula
     * leaves the condition unchanged, while the custom times are always overwritten, even with
     * null.
     */
    private void receiveStatisticsTargetConfig(Map<String, String> result) {
        if (result != null) {
            String conditionStr = result.get(CustomParamKey_FORMULA);
            if (StringUtils.isNotEmpty(conditionStr)) {
                IDICondition condition = (IDICondition) IDIJSONUtils.cast(conditionStr, IDICondition.class);
                getModel().setValue(KEY_CONDITION_JSON, conditionStr);
                getModel().setValue(KEY_CONDITION, condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
            }
            String customLastStr = result.get("customValue");
            getModel().setValue("customerlast", customLastStr);
        }
    }

    /**
     * Caps row additions before they happen. Adding or copying in the dimension grid is refused at
     * four existing rows when the type is entry. Adding or copying in the no-dimension grid is
     * refused at five rows when the condition is "lastThreeTimes". The count is taken before the
     * new row, so 4 existing rows blocks a fifth.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ((!KEY_OPERATE_DIMNEWENTRY.equalsIgnoreCase(operateKey) && !KEY_OPERATE_DIMCOPYENTRYROW.equalsIgnoreCase(operateKey)) || !StatisticsConfig.DimFieldType.ENTRY.getType().equalsIgnoreCase((String) getModel().getValue(KEY_DIM_FIELD_TYPE))) {
            if ((KEY_OPERATE_NODIMNEWENTRY.equalsIgnoreCase(operateKey) || KEY_OPERATE_NODIMCOPYENTRYROW.equalsIgnoreCase(operateKey)) && isLastThreeTimes()) {
                int count = getModel().getEntryRowCount(KEY_NO_DIM_ENTRY_ENTITY);
                if (count >= 5) {
                    args.cancel = true;
                    getView().showTipNotification(ResManager.loadKDString("时间过滤为“最近三次”时，“数据处理”最多增加5行。", "IDIStatisticsFormPlugin_2", "data-idi-formplugin", new Object[0]));
                }
            }
            return;
        }
        int count = getModel().getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
        if (count >= 4) {
            args.cancel = true;
            getView().showTipNotification(ResManager.loadKDString("维度字段类型为“分录字段”时，“数据处理”最多增加4行。", "IDIStatisticsFormPlugin_1", "data-idi-formplugin", new Object[0]));
        }
    }

    /**
     * Handles the answer to the bill type confirmation. No restores the previous bill by its
     * number and sets mark to "-1" so the resulting change event doesn't prompt again. Yes clears
     * the condition data that depended on the old bill.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        if (CONFIRM_MODIFY_SOURCEBILL.equalsIgnoreCase(actionId)) {
            if (MessageBoxResult.No == messageBoxResult) {
                String oldNumber = messageBoxClosedEvent.getCustomVaule();
                getPageCache().put("mark", "-1");
                getModel().setValue(KEY_TARGET_BILL_TYPE, oldNumber);
            } else if (MessageBoxResult.Yes == messageBoxResult) {
                basicPropertyChanged(KEY_TARGET_BILL_TYPE, null);
            }
        }
    }

    /**
     * Only the first entry of the change set is read, so old and new values describe a single
     * field change.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        switch (propertyName) {
            // The new bill type is already in the model when this runs. A change away from an
            // existing value asks for confirmation and carries the old number as custom value; a
            // first selection clears condition data directly. When mark is "-1" the event is the
            // revert from confirmCallBack, so the mark is removed and nothing else happens.
            case KEY_TARGET_BILL_TYPE: {
                String mark = getPageCache().get("mark");
                if (StringUtils.isEmpty(mark)) {
                    if (oldValue != null) {
                        DynamicObject oldBill = (DynamicObject) oldValue;
                        getView().showConfirm(ResManager.loadKDString("切换目标单类型后，检查项的配置内容将被清空。是否确认切换？", "IDIStatisticsFormPlugin_10", "data-idi-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_MODIFY_SOURCEBILL, this), null, (String) oldBill.get("number"));
                    } else if (newValue != null) {
                        basicPropertyChanged(propertyName, null);
                    }
                } else if ("-1".equals(getPageCache().get("mark"))) {
                    getPageCache().remove("mark");
                }
                break;
            }
            // Becoming empty or becoming set forces a full rebuild. Between two non-empty
            // conditions, a rebuild happens only if the last-times mode differs between the cached
            // and current JSON. Otherwise only the date-field options are refreshed and the
            // existing rows are kept.
            case KEY_CONDITION:
                if (StringUtils.isEmpty((String) oldValue) || StringUtils.isEmpty((String) newValue)) {
                    basicPropertyChanged(propertyName, (String) newValue);
                } else {
                    IDICondition oldCondition = (IDICondition) IDIJSONUtils.cast(getPageCache().get(KEY_CONDITION_JSON), IDICondition.class);
                    IDICondition newCondition = (IDICondition) IDIJSONUtils.cast((String) getModel().getValue(KEY_CONDITION_JSON), IDICondition.class);
                    if (isLastTimes(oldCondition) != isLastTimes(newCondition)) {
                        basicPropertyChanged(propertyName, (String) newValue);
                    } else {
                        initTimePropComb((String) getModel().getValue(KEY_CONDITION_JSON));
                    }
                }
                // The cache is refreshed after every condition change so the next comparison uses
                // this condition as the old one.
                getPageCache().put(KEY_CONDITION_JSON, (String) getModel().getValue(KEY_CONDITION_JSON));
                break;
            case KEY_DIM_FIELD_TYPE: {
                // Show field options depend on the dimension field, which the type change
                // invalidates, so they are emptied before rebuilding.
                ComboEdit showFieldCombo = (ComboEdit) getControl(KEY_SHOW_FIELD);
                showFieldCombo.setComboItems(Collections.emptyList());
                dimFieldTypeChanged((String) newValue);
                break;
            }
            case KEY_DIM_PROP_NAME:
                // Rows are rebuilt first, then the show field options for the new dimension field
                // are loaded; initShowField also clears the current show field and rename.
                dimPropNameChanged((String) newValue);
                initShowField((String) newValue);
                break;
            case KEY_SHOW_FIELD:
                // A new show field makes the previous rename meaningless, so it is cleared.
                getModel().setValue(KEY_RENAME_SHOW_FIELD, "");
                break;
            case KEY_METHOD: {
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                methodChange((String) newValue, rowIndex);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets the enable state of one row's columns from its method. LAST enables the date column,
     * any other method clears and disables it. COUNT clears and disables the property column, any
     * other method enables it. For example, SUM gives an empty, disabled date column and an
     * enabled property column.
     */
    private void methodChange(String methodType, int rowIndex) {
        if (StatisticsConfig.MethodType.LAST.getType().equalsIgnoreCase(methodType)) {
            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{KEY_LAST_TIME_PROP_NAME});
        } else {
            getModel().setValue(KEY_LAST_TIME_PROP_NAME, "", rowIndex);
            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{KEY_LAST_TIME_PROP_NAME});
        }
        if (StatisticsConfig.MethodType.COUNT.getType().equalsIgnoreCase(methodType)) {
            getModel().setValue(KEY_PROP_NAME_DIM, "", rowIndex);
            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{KEY_PROP_NAME_DIM});
            return;
        }
        getView().setEnable(Boolean.TRUE, rowIndex, new String[]{KEY_PROP_NAME_DIM});
    }

    /**
     * Target bill change: only the condition fields and custom times are cleared. The rest is
     * reset when the condition branch of propertyChanged sees the empty value and calls back here.
     */
    private void basicPropertyChanged(String key, String newValue) {
        IDataModel model = getModel();
        IFormView view = getView();
        if (KEY_TARGET_BILL_TYPE.equalsIgnoreCase(key)) {
            model.setValue(KEY_CONDITION_JSON, "");
            model.setValue(KEY_CONDITION, "");
            model.setValue("customerlast", "");
            return;
        }
        // Any other key hides both panels and rebuilds. An empty newValue leaves conditionJson
        // empty, which sends handleStatisticsPageLogic into its reset mode.
        view.setVisible(Boolean.FALSE, new String[]{KEY_DIM_FLEX, KEY_PROCESS_CONFIG_FLEX});
        String conditionJson = "";
        if (StringUtils.isNotEmpty(newValue)) {
            conditionJson = (String) model.getValue(KEY_CONDITION_JSON);
        }
        handleStatisticsPageLogic(conditionJson, null, null, null, null, null, false);
    }

    /**
     * Clearing the type does nothing here. A non-empty type rebuilds the page with no saved rows,
     * so the grid restarts with two blank rows.
     */
    private void dimFieldTypeChanged(String newValue) {
        if (StringUtils.isNotEmpty(newValue)) {
            String conditionJson = (String) getModel().getValue(KEY_CONDITION_JSON);
            handleStatisticsPageLogic(conditionJson, null, newValue, null, null, null, false);
        }
    }

    /**
     * Passes the flag as true so the rebuild keeps the just-selected dimension field instead of
     * refilling its combo and overwriting it.
     */
    private void dimPropNameChanged(String newValue) {
        if (StringUtils.isNotEmpty(newValue)) {
            String conditionJson = (String) getModel().getValue(KEY_CONDITION_JSON);
            String dimFieldType = (String) getModel().getValue(KEY_DIM_FIELD_TYPE);
            handleStatisticsPageLogic(conditionJson, null, dimFieldType, newValue, null, null, true);
        }
    }

    /**
     * Offers entry fields of the target bill as dimension candidates. Fields whose entity key
     * equals the bill's own key (header fields) are skipped, as are fields whose source property
     * sits in a sub-entry. Each option's value is the full field name used elsewhere in this form.
     */
    private void initDimPropNameCombo() {
        DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE);
        String targetBillPkValue = (String) targetBill.getPkValue();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetBillPkValue);
        EntityTypeUtil helper = new EntityTypeUtil();
        List<FilterField> filterFields = helper.getFilterFields(entityType, false);
        List<ComboItem> comboItemList = new ArrayList<>(10);
        ComboEdit comboEdit = (ComboEdit) getControl(KEY_DIM_PROP_NAME);
        for (FilterField filterField : filterFields) {
            if (!filterField.getEntityKey().equalsIgnoreCase(targetBillPkValue) && !(filterField.getSrcFieldProp().getParent() instanceof SubEntryType)) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(filterField.getCaption());
                comboItem.setValue(filterField.getFullFieldName());
                comboItemList.add(comboItem);
            }
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * Builds the method options. The entry type offers MIN, MAX, SUM, AVG, LAST and COUNT. The
     * header type offers MIN, MAX, SUM, AVG and COUNT, plus RANK only when the source entity
     * number equals the target bill key.
     */
    private void initMethodComb(StatisticsConfig.DimFieldType dimFieldType) {
        List<ComboItem> comboItemList = new ArrayList<>(6);
        List<StatisticsConfig.MethodType> methodTypeList;
        if (dimFieldType.getType().equalsIgnoreCase(StatisticsConfig.DimFieldType.ENTRY.getType())) {
            methodTypeList = Arrays.asList(StatisticsConfig.MethodType.MIN, StatisticsConfig.MethodType.MAX, StatisticsConfig.MethodType.SUM, StatisticsConfig.MethodType.AVG, StatisticsConfig.MethodType.LAST, StatisticsConfig.MethodType.COUNT);
        } else {
            String sourceBill = getSourceEntityNumber();
            DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE);
            String targetBillNumber = (String) targetBill.getPkValue();
            methodTypeList = sourceBill.equals(targetBillNumber) ? Arrays.asList(StatisticsConfig.MethodType.MIN, StatisticsConfig.MethodType.MAX, StatisticsConfig.MethodType.SUM, StatisticsConfig.MethodType.AVG, StatisticsConfig.MethodType.RANK, StatisticsConfig.MethodType.COUNT) : Arrays.asList(StatisticsConfig.MethodType.MIN, StatisticsConfig.MethodType.MAX, StatisticsConfig.MethodType.SUM, StatisticsConfig.MethodType.AVG, StatisticsConfig.MethodType.COUNT);
        }
        for (StatisticsConfig.MethodType methodType : methodTypeList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(methodType.getDesc()));
            comboItem.setValue(methodType.getType());
            comboItemList.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit) getControl(KEY_METHOD);
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * Fills the property column that matches the condition's mode. For the entry type it lists
     * numeric fields of the dimension field's own entry that are neither flex properties nor base
     * data filter controls; with no dimension field chosen the list is empty. Otherwise,
     * last-times conditions list every field from getFilterFields(entityType, true), and other
     * conditions keep only numeric, non-flex fields without a base data filter control type.
     */
    private void initPropNameComb(String conditionJson) {
        IDICondition condition = (IDICondition) IDIJSONUtils.cast(conditionJson, IDICondition.class);
        List<ComboItem> comboItemList = new ArrayList<>(10);
        DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType((String) targetBill.getPkValue());
        EntityTypeUtil helper = new EntityTypeUtil();
        if (isEntryDimFieldType()) {
            List<FilterField> filterFields = helper.getFilterFields(entityType, false);
            String dimPropName = (String) getModel().getValue(KEY_DIM_PROP_NAME);
            String entityKey = null;
            // Finds the entity key of the chosen dimension field by its full name; the first match
            // wins.
            for (FilterField filterField : filterFields) {
                if (filterField.getFullFieldName().equalsIgnoreCase(dimPropName)) {
                    entityKey = filterField.getEntityKey();
                    break;
                }
            }
            if (StringUtils.isNotEmpty(entityKey)) {
                for (FilterField filterField : filterFields) {
                    if (!(filterField.getFieldProp() instanceof FlexProp) && StringUtils.isEmpty(filterField.getBaseDataFilterControlType()) && filterField.getEntityKey().equalsIgnoreCase(entityKey) && isNumberField(filterField.getFieldType())) {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(filterField.getCaption());
                        comboItem.setValue(filterField.getFullFieldName());
                        comboItemList.add(comboItem);
                    }
                }
            }
        } else {
            List<FilterField> filterFields = helper.getFilterFields(entityType, true);
            boolean lastTime = isLastTimes(condition);
            for (FilterField filterField : filterFields) {
                if (lastTime || (isNumberField(filterField.getFieldType()) && !(filterField.getFieldProp() instanceof FlexProp) && StringUtils.isEmpty(filterField.getBaseDataFilterControlType()))) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(filterField.getCaption());
                    comboItem.setValue(filterField.getFullFieldName());
                    comboItemList.add(comboItem);
                }
            }
        }
        // The target column is chosen from the condition: the no-dimension property column for
        // last-times conditions, the dimension property column otherwise.
        ComboEdit comboEdit = null;
        if (isLastTimes(condition)) {
            comboEdit = (ComboEdit) getControl(KEY_PROP_NAME_NO_DIM);
        } else {
            comboEdit = (ComboEdit) getControl(KEY_PROP_NAME_DIM);
        }
        comboEdit.setComboItems(comboItemList);
    }

    // java.sql.Types codes of numeric columns
    private boolean isNumberField(int fieldType) {
        return fieldType == -7 || fieldType == -5 || fieldType == 3 || fieldType == 6 || fieldType == 4 || fieldType == 2 || fieldType == 7 || fieldType == 5 || fieldType == -6 || fieldType == 8;
    }

    /**
     * A condition counts as last-times when any of its filter rows uses the compare type
     * "lastTime", "lastThreeTimes" or "lastCustomTimes". A null condition or a null filter
     * condition counts as not last-times.
     */
    private boolean isLastTimes(IDICondition condition) {
        if (condition == null) {
            return false;
        }
        FilterCondition filterCondition = condition.getFilterCondition();
        if (filterCondition != null) {
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            for (SimpleFilterRow filterRow : filterRowList) {
                if ("lastTime".equals(filterRow.getCompareType()) || "lastThreeTimes".equals(filterRow.getCompareType()) || "lastCustomTimes".equals(filterRow.getCompareType())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Narrower check used for the five-row cap; it reads the condition JSON from the model rather
     * than taking it as an argument.
     */
    private boolean isLastThreeTimes() {
        IDICondition condition = (IDICondition) IDIJSONUtils.cast((String) getModel().getValue(KEY_CONDITION_JSON), IDICondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRowList) {
            if ("lastThreeTimes".equals(filterRow.getCompareType())) {
                return true;
            }
        }
        return false;
    }

    private boolean isEntryDimFieldType() {
        String dimFieldType = (String) getModel().getValue(KEY_DIM_FIELD_TYPE);
        return StatisticsConfig.DimFieldType.ENTRY.getType().equalsIgnoreCase(dimFieldType);
    }

    /**
     * Builds the date-field options for LAST rows from the condition itself. Only fields that
     * appear in its filter rows and are date or timestamp columns are offered, each field once. A
     * condition without a filter condition leaves both the options and the rows untouched.
     */
    private void initTimePropComb(String conditionJson) {
        IDICondition condition = (IDICondition) IDIJSONUtils.cast(conditionJson, IDICondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        if (filterCondition != null) {
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            ComboEdit comboEdit = (ComboEdit) getControl(KEY_LAST_TIME_PROP_NAME);
            DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType((String) targetBill.getPkValue());
            EntityTypeUtil helper = new EntityTypeUtil();
            List<FilterField> filterFields = helper.getFilterFields(entityType, false);
            List<ComboItem> comboItemList = new ArrayList<>(filterRowList.size());
            List<String> fieldNameList = new ArrayList<>(filterRowList.size());
            for (SimpleFilterRow filterRow : filterRowList) {
                // fieldNameList prevents a field used in several filter rows from being listed
                // twice. A date field is recorded even when no filter field matches its name, so
                // such a field adds no option.
                if (!fieldNameList.contains(filterRow.getFieldName()) && parseDateTimeCondition(filterRow)) {
                    Iterator<FilterField> fieldIterator = filterFields.iterator();
                    while (true) {
                        if (!fieldIterator.hasNext()) {
                            break;
                        }
                        FilterField filterField = fieldIterator.next();
                        // The first filter field with the same short name supplies the caption;
                        // its full name becomes the option value.
                        if (filterField.getFieldName().equalsIgnoreCase(filterRow.getFieldName())) {
                            ComboItem comboItem = new ComboItem();
                            comboItem.setCaption(filterField.getCaption());
                            comboItem.setValue(filterField.getFullFieldName());
                            comboItemList.add(comboItem);
                            break;
                        }
                    }
                    fieldNameList.add(filterRow.getFieldName());
                }
            }
            comboEdit.setComboItems(comboItemList);
            // clear date fields that are no longer part of the condition
            int entryRowCount = getModel().getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
            // Only dimension grid rows are checked, since only they have a date column. A row
            // keeps its value when it matches a recorded name ignoring case; otherwise the value
            // is set to null.
            for (int i = 0; i < entryRowCount; i++) {
                String timeProp = (String) getModel().getValue(KEY_LAST_TIME_PROP_NAME, i);
                Iterator<String> nameIterator = fieldNameList.iterator();
                while (true) {
                    if (nameIterator.hasNext()) {
                        String fieldName = nameIterator.next();
                        if (fieldName.equalsIgnoreCase(timeProp)) {
                            break;
                        }
                    } else {
                        getModel().setValue(KEY_LAST_TIME_PROP_NAME, null, i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Looks up the filter row's field among the target bill's filter columns by exact name and
     * reports whether its column type is date or timestamp. The metadata and columns are loaded
     * again on every call, and an unknown field name returns false.
     */
    private boolean parseDateTimeCondition(SimpleFilterRow filterRow) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType((String) ((DynamicObject) getModel().getValue(KEY_TARGET_BILL_TYPE)).getPkValue());
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
        for (Map<String, Object> fieldMap : cols) {
            if (filterRow.getFieldName().equals(fieldMap.get("fieldName"))) {
                Integer fieldType = (Integer) fieldMap.get("fieldType");
                // java.sql.Types DATE or TIMESTAMP
                if (fieldType.intValue() == 91 || fieldType.intValue() == 93) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The source entity number is supplied by the caller under "entitynumber"; it feeds the
     * condition form and the RANK decision in initMethodComb.
     */
    private String getSourceEntityNumber() {
        return (String) getView().getFormShowParameter().getCustomParam(CustomParamKey_ENTITY_NUMBER);
    }

    /**
     * Always clears the show field and its rename first, so any change of dimension field starts
     * over. Options are rebuilt only for the entry type, and only when the dimension field is a
     * base data property. The header type leaves the combo as it is, which propertyChanged has
     * already emptied on a type change.
     */
    private void initShowField(String dimPropField) {
        IDataModel model = getModel();
        model.setValue(KEY_SHOW_FIELD, "");
        model.setValue(KEY_RENAME_SHOW_FIELD, "");
        if (StringUtils.isNotEmpty(dimPropField)) {
            DynamicObject targetBill = (DynamicObject) model.getValue(KEY_TARGET_BILL_TYPE);
            String targetBillPkValue = (String) targetBill.getPkValue();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetBillPkValue);
            if (isEntryDimFieldType()) {
                List<ComboItem> comboItemList = new ArrayList<>(8);
                List<FilterField> filterFields = new EntityTypeUtil().getFilterFields(entityType, false);
                String entityKey = null;
                String srcFieldKey = null;
                FilterField entityField = null;
                // Takes the entity key and source field key of the chosen dimension field; a name
                // that matches nothing leaves entityKey null and produces an empty option list.
                for (FilterField filterField : filterFields) {
                    if (filterField.getFullFieldName().equalsIgnoreCase(dimPropField)) {
                        entityKey = filterField.getEntityKey();
                        srcFieldKey = filterField.getSrcFieldKey();
                        entityField = filterField;
                        break;
                    }
                }
                if (StringUtils.isNotEmpty(entityKey) && entityField != null && (entityField.getSrcFieldProp() instanceof BasedataProp)) {
                    for (FilterField filterField : filterFields) {
                        // Lists fields in the same entry that come from the same source field,
                        // that is, other attributes of the same base data. When the dimension
                        // field has no source key, every field of the entry qualifies.
                        if (filterField.getEntityKey().equalsIgnoreCase(entityKey) && (srcFieldKey == null || (filterField.getSrcFieldKey() != null && filterField.getSrcFieldKey().equals(srcFieldKey)))) {
                            ComboItem comboItem = new ComboItem();
                            comboItem.setCaption(filterField.getCaption());
                            comboItem.setValue(filterField.getFullFieldName());
                            comboItemList.add(comboItem);
                        }
                    }
                }
                ComboEdit showFieldCombo = (ComboEdit) getControl(KEY_SHOW_FIELD);
                showFieldCombo.setComboItems(comboItemList);
            }
        }
    }
}
