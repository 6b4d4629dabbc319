/*
 * Edits a bill-flow configuration in a form whose entry grid holds one row per bill type, with the
 * row's date field, up to four display properties and a joined caption string for them, plus a
 * deadline bill type and its date field in the header. When the form opens, a JSON config from the
 * custom parameters is unpacked into rows and combo options; on confirm the rows are validated,
 * packed back into JSON and returned to the parent. Picking a date field or display fields opens a
 * modal child form, and its result comes back through closedCallBack, routed by action id. Field
 * changes cascade: a new bill type clears the row's dependent fields and rebuilds the deadline
 * bill type options from the rows, and a new deadline bill type rebuilds the deadline date options
 * from that bill's metadata.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillFlowConfigDetail;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 单据流配置表单插件
 */
public class IDIBillFlowFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the confirm button; clicking it validates the rows and returns the JSON config to the
     * parent.
     */
    private static final String CONFIRM = "buttonconfirm";

    private static final String TOOLBAR = "advcontoolbarap";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String BILL_TYPE_NUMBER = "billtypenumber";

    private static final String ENTITY_NUMBER = "entitynumber";

    /**
     * Custom parameter holding the source bill's display name, used only in the "at least one row
     * must be this bill" error.
     */
    private static final String CustomParam_ENTITY_NAME = "billName";

    private static final String IS_BILL_FLOW = "isbillflow";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * Entry column holding the caption of the chosen date field, which is what the user sees.
     */
    private static final String DATE_FIELD_NAME = "propdisplayname";

    /**
     * Entry column holding the property key of the chosen date field, which is what gets saved and
     * passed to child forms.
     */
    private static final String DATE_FIELD_PEOPERTY = "propname";

    /**
     * Entry column holding the display captions joined with '、'; getReturnData splits it back into
     * a list.
     */
    private static final String SHOW_TOTAL_COLUMN = "showtotalcolumn";

    /**
     * Prefix for the four entry columns propertyname1 to propertyname4, which hold the chosen
     * display property keys.
     */
    private static final String PROPERTY_NAME = "propertyname";

    /**
     * Header combo for the deadline bill type; its options are rebuilt from the entry rows.
     */
    private static final String BILL_TYPE_NUMBER_OF_DEADLINE = "billtypenumberofdeadline";

    /**
     * Header combo for the deadline date field; its options come from the date columns of the
     * deadline bill type.
     */
    private static final String DATE_FIELD_OF_DEADLINE = "datefieldofdeadline";

    private static final String IDI_FIELDLIST = "idi_fieldlist";

    /**
     * Action id routing the date-field picker's result to reciveBillField.
     */
    private static final String CLOSE_DATE_FIELD = "close_date_field";

    private static final String BILL_FLOW_FIELDLIST = "idi_flow_fieldlist";

    /**
     * Action id routing the display-field picker's result to reciveBillFlowField.
     */
    private static final String CLOSE_EXTERNAL_COLUMN_FIELD = "close_external_column_field";

    /**
     * Custom parameter carrying the existing config as JSON; when empty, the form keeps its
     * default new data.
     */
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";

    /**
     * Custom parameters below are passed to the display-field picker: selected keys as a JSON
     * array, the date property as a limit, and the head-only flag.
     */
    private static final String SELECT_FIELDS = "selectfields";

    private static final String CURRENT_SELECT_FIELD = "currentSelectField";

    private static final String LIMIT_FIELDS = "limitfields";

    private static final String CUSTOM_ONLYHEADFIELD = "onlyheadfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the date caption and total caption cells open the pickers via click.
        this.addClickListeners(CONFIRM,BILL_TYPE_NUMBER,DATE_FIELD_NAME,SHOW_TOTAL_COLUMN);
        this.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The clicked control's key picks the action; confirm closes the form only when
        // isDataCorrect passes, otherwise the form stays open with its notification.
        Control control = (Control)evt.getSource();
        switch(control.getKey()){
            case DATE_FIELD_NAME:
                showBillFieldForm();
                break;
            case SHOW_TOTAL_COLUMN:
                showExternalBillColumnField();
                break;
            case CONFIRM:
                if (isDataCorrect()){
                    // The parent receives this JSON string as the return data of its own close
                    // callback.
                    String returnData = getReturnData();
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                }
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Rebuilding the options after a deletion also clears the deadline fields if the deleted
        // row held the selected deadline bill.
        this.refreshBillTypeOption();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the one set in the CloseCallBack when the picker was opened; both
        // receivers ignore a null result.
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        switch (actionId){
            case CLOSE_DATE_FIELD:
                //接收日期字段
                this.reciveBillField(result);
                break;
            case CLOSE_EXTERNAL_COLUMN_FIELD:
                //显示单据外显字段
                this.reciveBillFlowField(result);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The focused row is taken as the row that changed, so the cleanup below acts on it.
        int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        switch (e.getProperty().getName()){
            case BILL_TYPE_NUMBER:
                //检测单据类型重复
                this.checkBillTypeRepeat();
                //清理单据外显和统计外显
                this.clearExternalColumn(currentRow);
                // The date field and display fields belong to the previous bill type, so they are
                // all reset.
                this.getModel().setValue(SHOW_TOTAL_COLUMN,"",currentRow);
                this.clearCurrentRowDateField(currentRow);
                //刷新结束单据类型选项值
                this.refreshBillTypeOption();
                break;
            case DATE_FIELD_NAME:
                String dateFieldName = (String)this.getModel().getValue(DATE_FIELD_NAME,currentRow);
                if (StringUtils.isEmpty(dateFieldName)) {
                    // Clearing the caption also clears the property key so the two stay paired.
                    this.getModel().setValue(DATE_FIELD_PEOPERTY, "", currentRow);
                }
                //清理单据外显和统计外显
                this.clearExternalColumn(currentRow);
                this.getModel().setValue(SHOW_TOTAL_COLUMN,"",currentRow);
                break;
            case SHOW_TOTAL_COLUMN:
                String totalColumn = (String)this.getModel().getValue(SHOW_TOTAL_COLUMN,currentRow);
                if (StringUtils.isEmpty(totalColumn)){
                    // An emptied caption string clears the four property keys behind it so they do
                    // not linger unseen.
                    this.clearExternalColumn(currentRow);
                }
                break;
            case BILL_TYPE_NUMBER_OF_DEADLINE:
                //刷新结束日期字段
                this.refreshDateFieldOfDeadline();
                break;
            default:
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //1.获取参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取数据集配置信息
        String detailConfig = (String)formShowParameter.getCustomParam(CustomParam_DETAIL_CONFIG);
        if(StringUtils.isNotEmpty(detailConfig)){
            // Default rows are removed so only the loaded detail rows remain.
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            //获取单据流配置设置对象
            BillFlowConfig billFlowConfig = IDIJSONUtils.cast(detailConfig,BillFlowConfig.class);
            //获取单据流设置信息
            List<BillFlowConfigDetail> billFlowConfigDetailList = billFlowConfig.getDetailList();
            if(!billFlowConfigDetailList.isEmpty()){
                //给子表和结束日期字段赋值
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                // Rows are loaded in one batch between beginInit and endInit, and the view is
                // refreshed with updateView afterwards.
                model.beginInit();
                TableValueSetter tableValueSetter = new TableValueSetter();
                // The field order here must match the Object[] built in setCurrentRowData: bill
                // type, date caption, date property, total caption, then propertyname1 to 4.
                tableValueSetter.addField(BILL_TYPE_NUMBER);
                tableValueSetter.addField(DATE_FIELD_NAME);
                tableValueSetter.addField(DATE_FIELD_PEOPERTY);
                tableValueSetter.addField(SHOW_TOTAL_COLUMN);
                // Adds propertyname1 to propertyname4.
                for (int i = 1;i < 5;i++){
                    tableValueSetter.addField(PROPERTY_NAME + i);
                }
                //设置子表数据
                List<ComboItem> endBillTypeList = initEndBillTypeList(billFlowConfigDetailList,tableValueSetter);
                ComboEdit endBillTypeComboEdit = (ComboEdit)this.getControl(BILL_TYPE_NUMBER_OF_DEADLINE);
                endBillTypeComboEdit.setComboItems(endBillTypeList);
                model.batchCreateNewEntryRow(ENTRY_ENTITY,tableValueSetter);
                model.endInit();
                this.getView().updateView(ENTRY_ENTITY);
            }
            //设置结束日期
            List<ComboItem> endDateList = initEndDateList(billFlowConfig.getBillTypeNumberOfDeadline());
            ComboEdit endDateComboEdit = (ComboEdit)this.getControl(DATE_FIELD_OF_DEADLINE);
            endDateComboEdit.setComboItems(endDateList);
            this.getModel().setValue(BILL_TYPE_NUMBER_OF_DEADLINE,billFlowConfig.getBillTypeNumberOfDeadline());
            this.getModel().setValue(DATE_FIELD_OF_DEADLINE,billFlowConfig.getDateFieldOfDeadline());
        }

    }

    /**
     * Every detail becomes an entry row, but only details with both a bill number and a name
     * become deadline bill type options; duplicates are not filtered.
     */
    private List<ComboItem> initEndBillTypeList(List<BillFlowConfigDetail> billFlowConfigDetailList,TableValueSetter tableValueSetter){
        List<ComboItem> endBillTypeList = new ArrayList<>();
        for (BillFlowConfigDetail detail : billFlowConfigDetailList){
            //给子表赋值
            tableValueSetter = this.setCurrentRowData(detail,tableValueSetter);
            String billNumber = detail.getBillTypeNumber();
            String billName = detail.getBillTypeNumberEntityName();
            if(StringUtils.isNotEmpty(billNumber) && StringUtils.isNotEmpty(billName)){
                ComboItem comboItem = new ComboItem();
                LocaleString localeString = new LocaleString();
                localeString.setLocaleValue(billName);
                comboItem.setCaption(localeString);
                comboItem.setValue(billNumber);
                endBillTypeList.add(comboItem);
            }
        }
        return endBillTypeList;
    }

    /**
     * Builds deadline date options from the bill's filter columns, keeping only columns of type
     * date or datetime (case-insensitive); a null or empty bill number gives an empty list.
     */
    private List<ComboItem> initEndDateList(String billTypeNumber){
        List<ComboItem> endDateList = new ArrayList<>();;

        if(StringUtils.isNotEmpty(billTypeNumber)){
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billTypeNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String,Object>> cols = helper.getFilterColumns(entityType, true);
            for (Map<String,Object> map : cols){
                String entryEntity = (String)map.get("entryEntity");
                String fieldName = (String)map.get("fieldName");
                String fieldCaption = (String)map.get("fieldCaption");
                String columnType = (String)map.get("type");
                //筛选日期类型
                if("date".equalsIgnoreCase(columnType) || "datetime".equalsIgnoreCase(columnType)){
                    String value = fieldName;
                    // Entry fields are qualified by their entry key: for bill "x_bill", a field
                    // "bizdate" in entry "entry1" gets the value "entry1.bizdate", while a head
                    // field, whose entryEntity is empty or equals "x_bill", stays "bizdate".
                    if(StringUtils.isNotEmpty(entryEntity) && !billTypeNumber.equals(entryEntity)){
                        value = entryEntity + "." + fieldName;
                    }
                    ComboItem endDateComboItem = new ComboItem();
                    LocaleString endDateLocaleString = new LocaleString();
                    endDateLocaleString.setLocaleValue(fieldCaption);
                    endDateComboItem.setCaption(endDateLocaleString);
                    endDateComboItem.setValue(value);
                    endDateList.add(endDateComboItem);
                }
            }
        }
        return endDateList;
    }

    /**
     * 清理单据外显和统计外显
     */
    private void clearExternalColumn(int currentRow){
        // Clears propertyname1 to 4 only; callers clear SHOW_TOTAL_COLUMN themselves where needed.
        for (int k = 1; k < 5; k++) {
            this.getModel().setValue(PROPERTY_NAME + k, "", currentRow);
        }
    }

    /**
     * 获取要返回的数据内容
     */
    public String getReturnData(){
        //获取子表的行数
        int totalRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        //配置对象
        BillFlowConfig billFlowConfig = new BillFlowConfig();
        // Builds the config from the grid. Rows with no bill type, or with an empty number or date
        // property, are dropped rather than reported, since isDataCorrect runs first on confirm.
        billFlowConfig.setBillTypeNumberOfDeadline((String)this.getModel().getValue(BILL_TYPE_NUMBER_OF_DEADLINE));
        billFlowConfig.setDateFieldOfDeadline((String)this.getModel().getValue(DATE_FIELD_OF_DEADLINE));

        //子配置信息
        List<BillFlowConfigDetail> detailList = new ArrayList<>();
        for (int i = 0;i < totalRowCount;i++){
            //1.获取单据类型编码
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER,i);
            if(dynamicObject == null){
                continue;
            }
            String billTypeNumber = (String)dynamicObject.get(NUMBER);
            //2.读取日期字段
            String dateFieldName = (String)this.getModel().getValue(DATE_FIELD_PEOPERTY,i);
            if(StringUtils.isNotEmpty(billTypeNumber) && StringUtils.isNotEmpty(dateFieldName)){
                BillFlowConfigDetail billFlowConfigDetail = new BillFlowConfigDetail();
                billFlowConfigDetail.setBillTypeNumber(billTypeNumber);
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue)dynamicObject.get(NAME);
                // The saved bill name is the zh_CN value of the bill's name.
                String billEntityName = ormLocaleValue.getLocaleValue_zh_CN();
                billFlowConfigDetail.setBillTypeNumberEntityName(billEntityName);
                billFlowConfigDetail.setDateFieldName(dateFieldName);
                billFlowConfigDetail.setDateFieldEntityName((String) this.getModel().getValue(DATE_FIELD_NAME,i));
                String showTotalColumnName = (String)this.getModel().getValue(SHOW_TOTAL_COLUMN,i);
                // Splits the joined captions back into a list, for example "Amount、Date" becomes
                // ["Amount","Date"]; an empty string gives null.
                List<String> totalColumnNameList = StringUtils.isNotEmpty(showTotalColumnName) ? (Arrays.asList(showTotalColumnName.split("、"))) : null;
                billFlowConfigDetail.setDisplayFieldNameList(totalColumnNameList);
                billFlowConfigDetail.setCalculateDistanceDays(true);
                //单据外显字段信息
                List<String> externalColumnList = new ArrayList<>();
                // Blank slots are skipped, so gaps close up: propertyname1="a", 2="", 3="c" gives
                // ["a","c"].
                for (int k = 1;k < 5;k++){
                    String externalProperty = (String)this.getModel().getValue(PROPERTY_NAME + k,i);
                    if(StringUtils.isNotEmpty(externalProperty)){
                        externalColumnList.add(externalProperty);
                    }
                }
                billFlowConfigDetail.setDisplayFieldList(externalColumnList);
                detailList.add(billFlowConfigDetail);
            }
        }
        billFlowConfig.setDetailList(detailList);
        // The result has the same shape that afterCreateNewData reads from
        // CustomParam_DETAIL_CONFIG.
        return IDIJSONUtils.toJsonString(billFlowConfig);
    }

    /**
     * 展示单据属性列表
     */
    private void showBillFieldForm(){
        // Works only when a row is focused; without a bill type it shows a notification and opens
        // nothing.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (currentRowIndex > -1){
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER,currentRowIndex);

            if (dynamicObject == null){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择单据类型。", "IDIBillFlowFormPlugin_2", "data-idi-formplugin"));
                return;
            }

            String billType = (String) dynamicObject.get(NUMBER);

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(IDI_FIELDLIST);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam(ENTITY_NUMBER,billType);
            //传回显字段
            fsp.setCustomParam(CURRENT_SELECT_FIELD,this.getModel().getValue(DATE_FIELD_PEOPERTY,currentRowIndex));
            fsp.setCustomParam(IS_BILL_FLOW,Boolean.TRUE);
            fsp.setCustomParam(CUSTOM_ONLYHEADFIELD,"true");
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSE_DATE_FIELD));
            this.getView().showForm(fsp);
        }
    }

    /**
     * 展示外显字段
     */
    private void showExternalBillColumnField(){
        // Needs both a bill type and a date property on the focused row, and otherwise shows a
        // notification instead of opening the picker.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (currentRowIndex > -1) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(BILL_TYPE_NUMBER, currentRowIndex);

            if (dynamicObject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择单据类型。", "IDIBillFlowFormPlugin_2", "data-idi-formplugin"));
                return;
            }
            //日期字段
            String dateFieldPropertyName = (String)this.getModel().getValue(DATE_FIELD_PEOPERTY,currentRowIndex);
            if (StringUtils.isEmpty(dateFieldPropertyName)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择日期字段。", "IDIBillFlowFormPlugin_3", "data-idi-formplugin"));
                return;
            }
            String showTotalColumn = (String)this.getModel().getValue(SHOW_TOTAL_COLUMN,currentRowIndex);
            String billType = (String) dynamicObject.get(NUMBER);

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(BILL_FLOW_FIELDLIST);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The literal key is the same string as BILL_TYPE_NUMBER.
            fsp.setCustomParam("billtypenumber", billType);
            //传回显字段
            List<String> fields = new ArrayList<>();
            // Currently filled property keys are sent as a JSON array so the picker can preselect
            // them.
            for (int i = 1;i <= 4;i++){
                String propertyValue = (String)this.getModel().getValue(PROPERTY_NAME + i,currentRowIndex);
                if (StringUtils.isNotEmpty(propertyValue)){
                    fields.add(propertyValue);
                }
            }
            fsp.setCustomParam(SELECT_FIELDS,IDIJSONUtils.toJsonString(fields));
            // The row's date property is sent as a limit, which is why changing the date clears
            // these display fields.
            fsp.setCustomParam(LIMIT_FIELDS,dateFieldPropertyName);
            fsp.setCustomParam(CUSTOM_ONLYHEADFIELD,Boolean.TRUE);
            fsp.setCustomParam(SHOW_TOTAL_COLUMN,showTotalColumn);
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSE_EXTERNAL_COLUMN_FIELD));
            this.getView().showForm(fsp);
        }
    }

    /**
     * 接收单据字段
     * @param result 传参
     *               二维数组[属性名][属性显示名]
     */
    private void reciveBillField(Object result){
        // Expects each element as [property key, caption]; every non-null element is written to
        // the same focused row, so the last one wins.
        String[][] fields;
        if(result != null){
            fields = (String[][]) result;
            int currrentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);

            for (int i = 0;i < fields.length; i++) {
                String[] field = (String[])fields[i];
                if(field != null){
                    this.getModel().setValue(DATE_FIELD_PEOPERTY,field[0],currrentIndex);
                    this.getModel().setValue(DATE_FIELD_NAME,field[1],currrentIndex);
                }
            }
        }
    }

    /**
     * 接收外显字段数据
     * @param result 传参
     *               二维数组[属性显示名][属性名][重命名后的显示名]
     */
    private void reciveBillFlowField(Object result){
        // Each element is [caption, property key, optional rename]; element i goes to slot i+1,
        // and the joined caption uses the rename when it is non-empty.
        String[][] fields;
        if(result != null){
            fields = (String[][]) result;
            int currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            StringBuilder showTotalColumnName = new StringBuilder();
            for (int i = 0;i < fields.length; i++) {
                String[] field = (String[])fields[i];
                // A null or empty element is skipped but still takes up its slot number, so that
                // slot keeps its old value.
                if(field == null || field.length < 1){
                    continue;
                }
                String proDispalyName = field[0];
                String propertyName = field.length >= 2 ? field[1] : "";
                String proDisplayRename = field.length >= 3 ? field[2] : "";
                String indexNumber = String.valueOf(i + 1);
                this.getModel().setValue(PROPERTY_NAME + indexNumber,propertyName,currentIndex);
                if(showTotalColumnName.length() < 1){
                    // Example: [["Amount","amt","Total"],["Date","bizdate"]] sets
                    // propertyname1=amt and propertyname2=bizdate, and the caption "Total、Date".
                    showTotalColumnName.append(StringUtils.isNotEmpty(proDisplayRename) ? proDisplayRename : proDispalyName);
                }else{
                    showTotalColumnName.append('、').append(StringUtils.isNotEmpty(proDisplayRename) ? proDisplayRename : proDispalyName);
                }
            }
            this.getModel().setValue(SHOW_TOTAL_COLUMN,showTotalColumnName.toString(),currentIndex);
            //单据外显最多四个,未选满时从超出的那一个开始清空
            for (int k = 4;k > fields.length;k--) {
                this.getModel().setValue(PROPERTY_NAME + k,"",currentIndex);
            }
        }
    }

    /**
     * 数据校验
     */
    private boolean isDataCorrect(){
        //获取子表的行数
        int totalRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        //表体字段数据校验
        List<String> billTypeList = new ArrayList<>();
        // Stops at the first failing row with a notification. Rows with no bill type are skipped,
        // and at least one row must use the source bill given in ENTITY_NUMBER.
        boolean atLeastOneMatch = false;
        String sourceBillNumber = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        for (int i = 0;i < totalRowCount;i++){
            //1.获取单据类型
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER,i);
            if(dynamicObject == null){
                continue;
            }
            String billType = (String) dynamicObject.get(NUMBER);
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue)dynamicObject.get(NAME);
            String billName = ormLocaleValue.toString();
            //判断是否为空
            if(!StringUtils.isNotEmpty(billType)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择单据类型。", "IDIBillFlowFormPlugin_2", "data-idi-formplugin"));
                return false;
            }
            //2.判断日期字段是否为空
            String dateFieldProperty = (String)this.getModel().getValue(DATE_FIELD_PEOPERTY,i);
            if(StringUtils.isEmpty(dateFieldProperty)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择日期字段。", "IDIBillFlowFormPlugin_3", "data-idi-formplugin"));
                return false;
            }
            //3.判断是否存在重复的单据编码
            if(!billTypeList.isEmpty() && billTypeList.contains(billType)){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”单据类型重复。", "IDIBillFlowFormPlugin_1", "data-idi-formplugin"),billName));
                return false;
            }else if(billType.equals(sourceBillNumber)){
                atLeastOneMatch = true;
            }
            billTypeList.add(billType);

        }
        // An empty grid, or one with no bill types chosen, also fails here.
        if (!atLeastOneMatch){
            String sourceBillEntityName = (String)this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NAME);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“单据类型”中需要有一行单据是“%s”。", "IDIBillFlowFormPlugin_0", "data-idi-formplugin"),sourceBillEntityName));
            return false;
        }
        return true;
    }

    /**
     * 检测单据类型是否重复
     */
    private void checkBillTypeRepeat(){
        //获取子表的行数
        int totalRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        // Compares the focused row's bill number with every other row and throws on the first
        // match; the message uses the matching row's name.
        int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if(currentRow > -1){
            //获取当前行单据类型
            DynamicObject currentDynamicObject = (DynamicObject)this.getModel().getValue(BILL_TYPE_NUMBER,currentRow);
            if(currentDynamicObject != null){
                String currentBillNumber = (String) currentDynamicObject.get(NUMBER);
                if (StringUtils.isNotEmpty(currentBillNumber)){
                    for (int i = 0; i < totalRowCount; i++) {
                        if(i == currentRow){
                            continue;
                        }
                        //获取单据类型
                        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(BILL_TYPE_NUMBER, i);
                        if (dynamicObject == null) {
                            continue;
                        }
                        String billNumber = (String) dynamicObject.get(NUMBER);
                        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) dynamicObject.get(NAME);
                        String billName = ormLocaleValue.toString();
                        if (currentBillNumber.equals(billNumber)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("“%s”单据类型重复。", "IDIBillFlowFormPlugin_1", "data-idi-formplugin"),billName));
                        }
                    }
                }
            }
        }
    }

    /**
     * 清理当前行的日期字段信息
     */
    private void clearCurrentRowDateField(int currentRow){
        // Clears both the date caption and the property key, and does nothing when no row is
        // focused.
        if(currentRow > -1){
            this.getModel().setValue(DATE_FIELD_NAME,"",currentRow);
            this.getModel().setValue(DATE_FIELD_PEOPERTY,"",currentRow);
        }
    }

    /**
     * 设置当前行的数据
     */
    private TableValueSetter setCurrentRowData(BillFlowConfigDetail detail,TableValueSetter tableValueSetter){
        //拼接统计外显字段名称
        List<String> totalColumnNameList = detail.getDisplayFieldNameList();
        // Joins the saved caption list with '、', the reverse of the split in getReturnData;
        // ["A","B"] becomes "A、B".
        StringBuilder totalColumnName = new StringBuilder();
        if(!CollectionUtils.isEmpty(totalColumnNameList)){
            for (String fieldName : totalColumnNameList) {
                if (totalColumnName.length() > 0) {
                    totalColumnName.append('、').append(fieldName);
                } else {
                    totalColumnName.append(fieldName);
                }
            }
        }
        //显示字段
        List<String> externalColumnList = detail.getDisplayFieldList();
        // Fills up to four slots from the saved list, pads missing ones with "", and ignores
        // entries past the fourth.
        String firstProperty = externalColumnList.size() > 0 ? externalColumnList.get(0) : "";
        String secondProperty = externalColumnList.size() > 1 ? externalColumnList.get(1) : "";
        String thirdProperty = externalColumnList.size() > 2 ? externalColumnList.get(2) : "";
        String fourthProperty = externalColumnList.size() > 3 ? externalColumnList.get(3) : "";
        //1.赋值
        tableValueSetter.addRow(new Object[]{
                detail.getBillTypeNumber(),
                detail.getDateFieldEntityName(),
                detail.getDateFieldName(),
                totalColumnName.toString(),
                firstProperty, secondProperty,thirdProperty,fourthProperty
        });
        return tableValueSetter;
    }

    /**
     * 刷新结束单据类型下拉选项
     */
    private void refreshBillTypeOption(){
        //下拉框当前值
        String endBillTypeOfChecked = (String)this.getModel().getValue(BILL_TYPE_NUMBER_OF_DEADLINE );
        // Rebuilds the deadline bill type options from the rows that have both a number and a
        // name, and checks case-insensitively whether the current selection is still among them.
        boolean containEndBillType = false;
        //获取子表的行数
        int totalRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        //重置下拉框内容
        List<ComboItem> endBillTypeList = new ArrayList<>();
        for (int i = 0; i < totalRowCount; i++) {
            //获取单据类型
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(BILL_TYPE_NUMBER, i);
            if (dynamicObject == null) {
                continue;
            }
            String billNumber = (String) dynamicObject.get(NUMBER);
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) dynamicObject.get(NAME);
            String billName = ormLocaleValue.toString();
            if (!StringUtils.isNotEmpty(billNumber) || !StringUtils.isNotEmpty(billName)) {
                continue;
            }
            if(billNumber.equalsIgnoreCase(endBillTypeOfChecked)){
                containEndBillType = true;
            }
            ComboItem comboItem = new ComboItem();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(billName);
            comboItem.setCaption(localeString);
            comboItem.setValue(billNumber);
            endBillTypeList.add(comboItem);
        }
        ComboEdit endBillTypeComboEdit = (ComboEdit) this.getControl(BILL_TYPE_NUMBER_OF_DEADLINE);
        endBillTypeComboEdit.setComboItems(endBillTypeList);
        // When there is no selection at all, containEndBillType also stays false, so both values
        // are cleared, which leaves them empty.
        if(!containEndBillType){
            //若移除了当前选中的结束单据,结束日期字段清空
            this.getModel().setValue(DATE_FIELD_OF_DEADLINE,"");
            this.getModel().setValue(BILL_TYPE_NUMBER_OF_DEADLINE,"");
        }
    }

    /**
     * 刷新结束日期
     */
    private void refreshDateFieldOfDeadline(){
        //获取结束单据类型编码
        String billTypeNumber = (String)this.getModel().getValue(BILL_TYPE_NUMBER_OF_DEADLINE);
        // An empty deadline bill type gives an empty option list.
        List<ComboItem> endDateList = initEndDateList(billTypeNumber);
        ComboEdit endDateComboEdit = (ComboEdit)this.getControl(DATE_FIELD_OF_DEADLINE);
        endDateComboEdit.setComboItems(endDateList);
    }
}
