/*
 * Drives an alarm-settings dialog. It reads an entity number from the show parameters and builds
 * the filter grid's columns from it, with each column's compare operators trimmed and re-labelled.
 * It restores any saved alarm config: the texts and check-vote flag in afterCreateNewData, and the
 * filter condition later in afterBindData. Users pick hover fields through a modal field list
 * whose result comes back in closedCallBack. On OK the hover rows are checked against the entry
 * entities that the current filter rows reference, and the brackets are balanced. The config is
 * then returned to the parent as a JSON string and the dialog closes.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;
import kd.data.idi.util.FilterGridHelper;
import kd.data.idi.util.IDIJSONUtils;

/**
 * desc: 告警设置页面插件
 */
public class IDIAlarmFormPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener {

    /**
     * Custom param holding the main entity number; columns, the field picker and validation all
     * look up metadata by it.
     */
    private static final String CUSTPARAMKEY_ENTITY_NUMBER = "entitynumber";

    /**
     * String flag; head-only columns are requested only when it is non-blank and
     * Boolean.parseBoolean reads it as true.
     */
    private static final String CUSTPARAMKEY_ONLYHEADFIELD = "onlyheadfield";

    /**
     * JSON of a previously saved AlarmConfig; when empty the form keeps its default values and the
     * filter grid gets no value.
     */
    private static final String CUSTOMPARAM_DETAIL_CONFIG = "detailConfig";

    /**
     * Compared with AnalysisMode.NOSCORE's type to decide whether the check-vote field is hidden.
     */
    private static final String CUSTOMPARAM_ANALYSISMODE = "analysis_mode";

    private static final String KEY_FAIL_TEXT = "fail_text";

    private static final String KEY_FILTERGRID = "filtergridap";

    private static final String KEY_SUCCESS_TEXT = "success_text";

    private static final String KEY_BTNOK = "btnok";

    private static final String KEY_CHECK_VOTE = "checkvote";


    /**
     * Registers clicks for the OK button and the hover display-name field, and registers this
     * plugin as the grid's F7 listener so filterGridF7Click can suppress the popup.
     */
    @Override
    public void initialize() {
        addClickListeners(KEY_BTNOK,"propdisplayname");
        //对过滤列表进行初始化
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        filterGrid.addFilterGridF7ClickEvents(this);
    }

    /**
     * Edits cols in place: non-List compareTypes drop the column, each operator group is kept,
     * relabelled or removed by the rules below, date ranges are replaced, and a column left with
     * no operators is dropped.
     */
    private void checkFilterColumns(List<Map<String, Object>> cols, String billStatusField) {
        Iterator<Map<String, Object>> colsIterator = cols.iterator();
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        while (colsIterator.hasNext()) {
            Map<String, Object> item = colsIterator.next();
            String fieldEntityNumber = (String) item.get("entryEntity");
            String fieldName = (String) item.get("fieldName");
            // False whenever no bill status field was given, so group 10 operators then fall
            // through to the final else and are removed.
            boolean isBillStatus = StringUtils.isNotEmpty(billStatusField) && fieldName.equals(billStatusField);
            Object compareTypes = item.get("compareTypes");
            if (compareTypes instanceof List) {
                List compareTypeList = (List) compareTypes;
                boolean containDateGroup = false;
                List<CompareTypeDto> defaultDateCompareType = new ArrayList<>();
                Iterator compareTypesIterator = compareTypeList.iterator();
                while (compareTypesIterator.hasNext()) {
                    Object obj = compareTypesIterator.next();
                    if (obj instanceof CompareTypeDto) {
                        CompareTypeDto compareType = (CompareTypeDto) obj;
                        //基础组处理
                        if (compareType.getGroupId() == 0) {
                            compareType.setInputCtlType(-1);
                            compareType.setNeedInput(false);
                            if (CompareTypeEnum.EQUAL.getId().equals(compareType.getId())) {
                                compareType.setName(new LocaleString(ResManager.loadKDString("相等", "IDIAlarmFormPlugin_0", "data-idi-formplugin")));
                            } else if (CompareTypeEnum.NOTEQUAL.getId().equals(compareType.getId())) {
                                compareType.setName(new LocaleString(ResManager.loadKDString("不相等", "IDIAlarmFormPlugin_1", "data-idi-formplugin")));
                            }
                            continue;

                        } else if (compareType.getGroupId() == 5) {
                            containDateGroup = true;
                            if (CompareTypeEnum.TODAY.getId().equals(compareType.getId()) || CompareTypeEnum.YESTERDAY.getId().equals(compareType.getId())) {
                                compareType.setInputCtlType(-1);
                                compareType.setNeedInput(false);
                                defaultDateCompareType.add(compareType);
                            }
                            compareTypesIterator.remove();
                        } else if (isBillStatus && compareType.getGroupId() == 10) {
                            if (CompareTypeEnum.CHECKBOXEQUAL.getId().equals(compareType.getId()) || CompareTypeEnum.CHECKBOXNOTEQUAL.getId().equals(compareType.getId())) {
                                compareTypesIterator.remove();
                            }
                            continue;
                        } else if (compareType.getGroupId() == 4) {
                            if (!"number".equalsIgnoreCase((String) item.get("type")) || !(CompareTypeEnum.LESS.getId().equals(compareType.getId())
                                    || CompareTypeEnum.LESSOREQUAL.getId().equals(compareType.getId())
                                    || CompareTypeEnum.GREATER.getId().equals(compareType.getId())
                                    || CompareTypeEnum.GREATEROREQUAL.getId().equals(compareType.getId()))) {
                                compareTypesIterator.remove();
                            }
                        } else if (compareType.getGroupId() == 7) {
                            compareType.setInputCtlType(-1);
                            compareType.setNeedInput(false);
                            if (CompareTypeEnum.ORGEQUAL.getId().equals(compareType.getId())) {
                                compareType.setName(new LocaleString(ResManager.loadKDString("相等", "IDIAlarmFormPlugin_0", "data-idi-formplugin")));
                            } else if (CompareTypeEnum.ORGNOTEQUAL.getId().equals(compareType.getId())) {
                                compareType.setName(new LocaleString(ResManager.loadKDString("不相等", "IDIAlarmFormPlugin_1", "data-idi-formplugin")));
                            } else {
                                compareTypesIterator.remove();
                            }
                            continue;
                        } else {
                            compareTypesIterator.remove();
                        }
                        // Skips the removal below, which is meant only for list elements that are
                        // not CompareTypeDto.
                        continue;
                    }

                    compareTypesIterator.remove();
                }

                // Runs only when the column had a date group; the six fixed relative ranges go to
                // the front, then TODAY/YESTERDAY are inserted ahead of them, giving TODAY,
                // YESTERDAY, 1W, 2W, 1M, 0C, 3M, -3M, then the other kept operators.
                if (containDateGroup) {
                    List<CompareTypeDto> addCompareType = Arrays.asList(new CompareTypeDto("IDI_BETWEEN_1W", new LocaleString(ResManager.loadKDString("1周内", "IDIAlarmFormPlugin_2", "data-idi-formplugin"))
                            , false, "", 5, -1, false, false, false, false),
                            new CompareTypeDto("IDI_BETWEEN_2W", new LocaleString(ResManager.loadKDString("2周内", "IDIAlarmFormPlugin_3", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
                            new CompareTypeDto("IDI_BETWEEN_1M", new LocaleString(ResManager.loadKDString("1个月内","IDIAlarmFormPlugin_4", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
                            new CompareTypeDto("IDI_BETWEEN_0C", new LocaleString(ResManager.loadKDString("本月内","IDIAlarmFormPlugin_6", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
                            new CompareTypeDto("IDI_BETWEEN_3M", new LocaleString(ResManager.loadKDString("前3个月","IDIAlarmFormPlugin_7", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false),
                            new CompareTypeDto("IDI_BETWEEN_-3M", new LocaleString(ResManager.loadKDString("后3个月","IDIAlarmFormPlugin_8", "data-idi-formplugin")), false, "", 5, -1, false, false, false, false));
                    for (CompareTypeDto dto : addCompareType) {
                        dto.setVisible(true);
                    }
                    compareTypeList.addAll(0, addCompareType);

                    if (!defaultDateCompareType.isEmpty()) {
                        compareTypeList.addAll(0, defaultDateCompareType);
                    }
                }

                // SIMILAR is appended last, and only for text fields whose entryEntity equals the
                // main entity number, so entry-level text fields never get it.
                if ("text".equalsIgnoreCase((String) item.get("type")) && entityNumber.equals(fieldEntityNumber)) {
                    CompareTypeDto similarType = new CompareTypeDto("SIMILAR", new LocaleString(ResManager.loadKDString("相似","IDIAlarmFormPlugin_5", "data-idi-formplugin")), false, "", 0, -1, false, false, false, false);
                    similarType.setVisible(true);
                    compareTypeList.add(similarType);
                }

                // E.g. a column whose only operators were group 4 ones on a non-number field ends
                // up empty here and is removed from the grid.
                if (compareTypeList.isEmpty()) {
                    colsIterator.remove();
                }

                continue;
            }
            // Columns whose compareTypes is missing or not a List are dropped entirely.
            colsIterator.remove();
        }
    }

    /**
     * Configures the grid columns when an entity number is present, restores saved texts, check
     * vote and hover rows from detailConfig, and hides check vote in no-score mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        String onlyHeadField = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ONLYHEADFIELD);

        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        String detailConfig = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_DETAIL_CONFIG);
        String analysisMode = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_ANALYSISMODE);
        boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);

        if (StringUtils.isNotBlank(entityNumber)) {
            //获取过滤条件列表数据项
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // Grid columns come from FilterGridHelper; the second argument limits them to head
            // fields when the flag is set.
            List<Map<String, Object>> cols = FilterGridHelper.getFilterColumns(entityType, !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField));

            String billStatusField = null;
            // Only bill entity types expose a bill status field; for other types it stays null and
            // no group 10 operator survives filtering.
            if (entityType instanceof BillEntityType) {
                BillEntityType billEntityType = (BillEntityType) entityType;
                billStatusField = billEntityType.getBillStatus();
            }

            // Must run before setFilterColumns because it prunes the same list the grid receives.
            checkFilterColumns(cols, billStatusField);

            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber);
        }


        if (StringUtils.isNotEmpty(detailConfig)) {
            AlarmConfig alarmConfig = (AlarmConfig) IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
            // Null texts are written as empty strings so the text fields never receive null.
            this.getModel().setValue(KEY_SUCCESS_TEXT, alarmConfig.getSuccessText() == null ? "" : alarmConfig.getSuccessText());
            this.getModel().setValue(KEY_FAIL_TEXT, alarmConfig.getFailText() == null ? "" : alarmConfig.getFailText());
            this.getModel().setValue(KEY_CHECK_VOTE, alarmConfig.isCheckVote());
            List<AlarmHoverSettingRow> hoverSetting = alarmConfig.getHoverSetting();
            if (CollectionUtils.isNotEmpty(hoverSetting)) {
                // Existing rows are cleared first so that row i created by the batch lines up with
                // hoverSetting index i in the loop.
                this.getModel().deleteEntryData("entryentity");
                this.getModel().batchCreateNewEntryRow("entryentity", hoverSetting.size());
                for (int i = 0; i < hoverSetting.size(); i++) {
                    AlarmHoverSettingRow alarmHoverSettingRow = hoverSetting.get(i);
                    this.getModel().setValue("propname", alarmHoverSettingRow.getPropName(), i);
                    this.getModel().setValue("propdisplayname", alarmHoverSettingRow.getPropDisplayName(), i);
                    this.getModel().setValue("displayname", alarmHoverSettingRow.getDisplayName(), i);
                }
            }
        }

        if (isNoScore) {
            this.getView().setVisible(false, KEY_CHECK_VOTE);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Applies the saved filter condition after binding, once afterCreateNewData has already
        // given the grid its columns; detailConfig is parsed again here.
        super.afterBindData(e);
        //对过滤列表进行初始化
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        String detailConfig = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_DETAIL_CONFIG);
        if (StringUtils.isNotEmpty(detailConfig)) {
            AlarmConfig alarmConfig = (AlarmConfig) IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
            filterGrid.SetValue(alarmConfig.getFilterCondition());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        // Only the first entry of the change set is read; clearing the display name also clears
        // the propname behind it, so validate later reports the row as incomplete.
        if ("propdisplayname".equals(e.getProperty().getName())) {
            Object newValue = changeData.getNewValue();
            if(ObjectUtils.isEmpty(newValue)) {
                model.setValue("propname", null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (KEY_BTNOK.equalsIgnoreCase(ctlSource.getKey())) {
            //根据输入，点击确定时，需要对参数进行校验。
            boolean flag = validate();
            if (flag) {
                FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                AlarmConfig alarmObj = new AlarmConfig();
                FilterCondition filterCondition = filterGridState.getFilterCondition();
                // Counts bracket characters across all rows; e.g. rows with "((" and ")" give 2
                // versus 1 and stop the save. Only totals are compared, so ")" on an early row and
                // "(" on a later one still passes.
                int leftBracketCount = 0;
                int rightBracketCount = 0;
                for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
                    leftBracketCount += simpleFilterRow.getLeftBracket().length();
                    rightBracketCount += simpleFilterRow.getRightBracket().length();
                }
                if (leftBracketCount != rightBracketCount) {
                    this.getView().showErrorNotification(ResManager.loadKDString("表达式有语法错误：左括号与右括号不匹配，请重新设置！","IDIAlarmFormPlugin_12", "data-idi-formplugin"));
                    return;
                }
                alarmObj.setFilterCondition(filterCondition);
                alarmObj.setSuccessText((String) this.getModel().getValue(KEY_SUCCESS_TEXT));
                alarmObj.setFailText((String) this.getModel().getValue(KEY_FAIL_TEXT));
                // Check vote is cast straight to Boolean from the model value.
                alarmObj.setCheckVote((Boolean) this.getModel().getValue(KEY_CHECK_VOTE));

                List<AlarmHoverSettingRow> hoverSettingRows = new ArrayList<>();
                // Hover rows are copied in entry order with no filtering; validate has already
                // required every propname to be non-blank.
                for (DynamicObject dynamicObject : this.getModel().getEntryEntity("entryentity")) {
                    String propName = dynamicObject.getString("propname");
                    String propDisplayName = dynamicObject.getString("propdisplayname");
                    String displayName = dynamicObject.getString("displayname");
                    hoverSettingRows.add(new AlarmHoverSettingRow(propName, propDisplayName, displayName));
                }
                alarmObj.setHoverSetting(hoverSettingRows);
                // The parent receives a JSON string rather than an AlarmConfig object; the dialog
                // closes right after returning it.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(alarmObj));
                this.getView().close();
            }

        } else if ("propdisplayname".equals(ctlSource.getKey())) {
            // Clicking the display-name cell opens the field picker instead of allowing free
            // entry.
            showFieldSelectList();
        }
    }

    /**
     * Entry entities of the main entity that no filter row references are collected, excluding the
     * main entity name itself. A hover row fails if its propname is blank or its part before the
     * first dot names one of them. E.g. filter rows on entry A and a hover field "B.qty" fail at
     * that row, while a head field "qty" passes because its prefix is not an entity name.
     */
    private boolean validate() {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        List<String> limitSelectEntryNumbers = getLimitSelectEntryNumbers();
        Set<String> inValidEntryEntityNumbers = EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().keySet()
                .stream().filter(number -> !number.equals(entityNumber)).filter(number -> !limitSelectEntryNumbers.contains(number)).collect(Collectors.toSet());
        // One-based row number used in the message; checking stops at the first failing row.
        int index = 1;
        for (DynamicObject hoverSetting : this.getModel().getEntryEntity("entryentity")) {
            String propName = hoverSetting.getString("propname");
            if(StringUtils.isBlank(propName)) {
                this.getView().showTipNotification(ResManager.loadKDString("请将悬停展示字段录入完整。","IDIAlarmFormPlugin_13", "data-idi-formplugin"));
                return false;
            } else if(inValidEntryEntityNumbers.contains(propName.split("\\.")[0])) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("悬停信息第%s行所选择的字段不在检查条件的分录字段范围内，请重新选择。","IDIAlarmFormPlugin_10", "data-idi-formplugin"), index));
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * Opens idi_fieldlist modally with the entity number, the current row's field and the allowed
     * entry entities; the chosen field comes back in closedCallBack under the action id
     * "fieldSelectPageCloseBack".
     */
    private void showFieldSelectList() {
        final String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        FormShowParameter fsp = new FormShowParameter();
        // 设置单据标识
        fsp.setFormId("idi_fieldlist");
        // 设置打开方式为模态
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 传递参数
        fsp.setCustomParam(CUSTPARAMKEY_ENTITY_NUMBER, entityNumber);
        // The value is read from the current row of the hover entry, the same row closedCallBack
        // later writes to.
        String selectedPropName = (String) this.getModel().getValue("propname", this.getModel().getEntryCurrentRowIndex("entryentity"));
        if(StringUtils.isNotBlank(selectedPropName)) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(selectedPropName.split("\\.")[0]);
            if(property instanceof EntryProp) {
                // The entry prefix is stripped only when at least two characters follow the dot;
                // e.g. "entryentity.qty" becomes "qty", but "e.x" stays unchanged.
                int pointIndex = selectedPropName.indexOf(".");
                if(pointIndex > -1 && pointIndex + 1 < selectedPropName.length() - 1) {
                    selectedPropName = selectedPropName.substring(pointIndex + 1);
                }
            }
        }
        fsp.setCustomParam("currentSelectField", selectedPropName);
        fsp.setCustomParam("limitfields", getLimitSelectEntryNumbers());
        fsp.setCloseCallBack(new CloseCallBack(this, "fieldSelectPageCloseBack"));
        this.getView().showForm(fsp);
    }

    /**
     * Builds the distinct list of entry entities that the current filter rows use, in first-seen
     * order. Head fields are skipped because their parent is not an EntryType. Both validate and
     * the field picker rely on this list.
     */
    private List<String> getLimitSelectEntryNumbers() {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        List<String> limitEntryEntityNumberList = new ArrayList<>(4);
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        List<SimpleFilterRow> filterRows = ((FilterGrid) this.getControl(KEY_FILTERGRID)).getFilterGridState().getFilterCondition().getFilterRow();
        for(SimpleFilterRow filterRow : filterRows) {
            // Only the part before the first dot is used as the key into the entity's field map.
            String fieldName = filterRow.getFieldName().split("\\.")[0];
            IDataEntityType parentEntityType = allFields.get(fieldName).getParent();
            String parentNumber = parentEntityType.getName();
            if(limitEntryEntityNumberList.contains(parentNumber)) {
                continue;
            }
            if(parentEntityType instanceof EntryType) {
                limitEntryEntityNumberList.add(parentNumber);
            }
        }
        return  limitEntryEntityNumberList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // Only the "newentry" operation is capped: with 4 hover rows present, adding a fifth is
        // cancelled with a tip.
        if("newentry".equals(keyName)) {
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            if(entryRowCount >= 4) {
                this.getView().showTipNotification(ResManager.loadKDString("悬停信息配置分录只允许新增4行分录。","IDIAlarmFormPlugin_11", "data-idi-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("fieldSelectPageCloseBack".equals(actionId)) {
            // A null result, as when the picker closes without a choice, leaves the current row
            // untouched.
            if(closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The result is expected as a two-dimensional string array; only the first non-null
            // row is used, with [0] as the field key and [1] as its display name.
            String[][] returnData = (String[][]) closedCallBackEvent.getReturnData();
            int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            for(String[] field : returnData) {
                if(field == null) {
                    continue;
                } else {
                    this.getModel().setValue("propname", field[0], currentIndex);
                    // The display name is passed through a resource-loaded format string and
                    // written to the same row as propname.
                    this.getModel().setValue("propdisplayname", String.format(ResManager.loadKDString("%s", "IDIAlarmFormPlugin_9", "data-idi-formplugin"), field[1]), currentIndex);
                    break;
                }
            }
        }
    }

    /**
     * Cancels the F7 click so the grid opens no field-selection window for its conditions.
     */
    @Override
    public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {
        // 不弹出选择过滤字段窗口
        filterGridF7ClickEvent.setCancel(true);
    }
}
