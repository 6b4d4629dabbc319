/*
 * Lets a user configure, in a dialog, how a selected fasindex is shown: its show type, value types
 * and numerical unit, plus one entry row for each chosen display dimension, holding either a
 * source field of a calling entity or a fixed value. afterCreateNewData loads a JSON
 * FasindexConfig passed in the "detailConfig" custom parameter into the model. The OK button runs
 * validate and, on success or on a confirmed warning, getReturnData builds a FasindexConfig that
 * is serialized to JSON and returned to the parent view. Clicking the source-field or fixed-value
 * cells opens child dialogs, and their results come back through closedCallBack, keyed by action
 * ids. A page-cache flag, "nochange", lets programmatic setValue calls skip propertyChanged
 * handling.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.data.idi.data.DimensionTypeEnum;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.NumericalUnitEnum;
import kd.data.idi.engine.FasindexHelper;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 指标配置维度取值插件
 */
public class IDIFasindexFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Custom parameter naming the entity whose head and entry properties are offered as source
     * fields; read by showField and checkProperty, and passed to
     * EntityMetadataCache.getDataEntityType, so it must name an entity known there.
     */
    private static final String CUSTOM_ENTITYNUMBER = "entitynumber";

    /**
     * Custom parameter holding the JSON of an existing FasindexConfig; when it is absent or empty
     * the form starts blank apart from the org.
     */
    private static final String CUSTOM_CONFIG = "detailConfig";

    private static final String CONTROL_OK = "btnok";

    /**
     * Callback id of the confirm raised when an already chosen fasindex is replaced; answered in
     * confirmCallBack.
     */
    private static final String ACTION_MODIFYFASINDEX = "modifyfasindex";

    /**
     * Callback id of the confirm raised when validate returns a warning on edited data; a Yes
     * answer leads to doSaveData.
     */
    private static final String ACTION_SAVEFASINDEX = "savefasindex";

    /**
     * Display text of the chosen source field; the stored key lives in FIELD_SOURFIELD, and
     * clicking this cell opens the field picker.
     */
    private static final String FIELD_SOURFIELDTXT = "sourcefieldtxt";

    private static final String FIELD_SOURFIELD = "sourcefield";

    /**
     * Display text of the fixed value; the stored value in FIELD_FIXVALUE is a primary key for
     * list-based dimensions or the key of the returned map otherwise.
     */
    private static final String FIELD_FIXVALUETXT = "fixvaluetxt";

    private static final String FIELD_FIXVALUE = "fixvalue";

    private static final String FIELD_FASINDEX = "fasindex";

    /**
     * Multi-select dimension field; changeShowDimension keeps one entry row per selected id, so
     * rows mirror this selection.
     */
    private static final String FIELD_SHOWDIMENSION = "showdimension";

    private static final String FIELD_SHOWTYPE = "showtype";

    private static final String FIELD_VALUETYPE = "valuetype";

    private static final String FIELD_DIMENSION = "dimension";

    private static final String FIELD_ORG = "org";

    private static final String FIELD_CURRENCY = "currency";

    private static final String FIELD_FASINDEXUNIT = "fasindexunit";

    private static final String FIELD_NUMERICALUNIT = "numericalunit";

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Joins an entry name and a field name into a source key, e.g. entry "items" and field "qty"
     * give "items.qty"; checkProperty relies on the same form to find the entry a key belongs to.
     */
    private static final String PROPERTYSEPARATOR = ".";

    /**
     * Close-callback id for the field picker, whose result is a map of key to display name.
     */
    private static final String ACTION_SET_DIMENSIONFIELD = "setdimensionfield";

    /**
     * Close-callback id shared by the list lookup and the dimension value page; closedCallBack
     * tells their results apart by dimension type.
     */
    private static final String ACTION_SET_DIMENSIONVALUE = "setdimensionValue";

    /**
     * validate returns one of these three: success saves at once, warn saves after a confirm when
     * data changed, and fail stops.
     */
    private static final String VALIDATE_SUCCESS = "success";

    private static final String VALIDATE_FAIL = "fail";

    private static final String VALIDATE_WARN = "warn";

    @Override
    public void registerListener(EventObject e) {
        // The OK button and both text cells route to click; the F7 listener on the dimension field
        // routes to beforeF7Select so choices are limited to the fasindex's dimensions.
        addClickListeners(new String[]{CONTROL_OK, FIELD_SOURFIELDTXT, FIELD_FIXVALUETXT});
        BasedataEdit defaultDimension = this.getControl(FIELD_SHOWDIMENSION);
        defaultDimension.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        RequestContext context = RequestContext.get();
        // The org defaults to the current request org; beforeF7Select also filters dimensions by
        // the request org, not by this field.
        this.getModel().setValue(FIELD_ORG, context.getOrgId());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String configStr = (String) formShowParameter.getCustomParam(CUSTOM_CONFIG);
        if (StringUtils.isNotEmpty(configStr)) {
            // Only a non-empty config is parsed; its show type must be non-null, since getType is
            // called on it without a check.
            FasindexConfig config = (FasindexConfig) IDIJSONUtils.cast(configStr, FasindexConfig.class);
            this.getModel().setValue(FIELD_FASINDEX, config.getFasindexId());
            this.getModel().setValue(FIELD_SHOWTYPE, config.getShowType().getType());
            this.getModel().setValue(FIELD_VALUETYPE, config.valueTypeListToStr());
            // A missing numerical unit is stored as the NULL code, so the combo always holds a
            // code that NumericalUnitEnum can convert back in getReturnData.
            this.getModel().setValue(FIELD_NUMERICALUNIT, config.getNumericalUnit() == null ? NumericalUnitEnum.NULL.getCode() : config.getNumericalUnit().getCode());
            List<FasindexConfig.DimensionValue> dimensionValueList = config.getDimensionValueList();
            // Returning here skips fasindexControl and the reset of the data-changed flag below,
            // so a config without dimensions leaves the unit fields at their form defaults.
            if (dimensionValueList == null || dimensionValueList.isEmpty()) {
                return;
            }
            // Collects dimension ids in the same order as the rows, so the multi-select field
            // matches the entry.
            Object[] showDimensionIds = new Object[dimensionValueList.size()];
            for (int i = 0; i < dimensionValueList.size(); i++) {
                // Each saved dimension gets its own new row; text and stored values are restored
                // in pairs, as getReturnData wrote them.
                int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                FasindexConfig.DimensionValue dv = dimensionValueList.get(i);
                this.getModel().setValue(FIELD_DIMENSION, dv.getDimensionId(), rowIndex);
                this.getModel().setValue(FIELD_SOURFIELDTXT, dv.getPropertyName(), rowIndex);
                this.getModel().setValue(FIELD_SOURFIELD, dv.getProperty(), rowIndex);
                this.getModel().setValue(FIELD_FIXVALUETXT, dv.getDisplayFixValue(), rowIndex);
                this.getModel().setValue(FIELD_FIXVALUE, dv.getFixValue(), rowIndex);
                showDimensionIds[i] = dv.getDimensionId();
            }
            // If this raises changeShowDimension, the rows created above already cover every id,
            // so no row is removed or added.
            this.getModel().setValue(FIELD_SHOWDIMENSION, showDimensionIds);

            // Reads the fasindex back from the model so fasindexControl gets the loaded object,
            // not the id set above.
            fasindexControl((DynamicObject) this.getModel().getValue(FIELD_FASINDEX));
        }
        // Marks the loaded state as unchanged so a later OK with a warning closes without asking
        // (see click).
        this.getModel().setDataChanged(false);

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // On warn, an unedited form just closes without returning data; on fail nothing more
            // happens, since validate has already shown any tip.
            case CONTROL_OK:
                String result = validate();
                if (VALIDATE_SUCCESS.equals(result)) {
                    doSaveData();
                } else if (VALIDATE_WARN.equals(result)) {
                    if (this.getModel().getDataChanged()) {
                        // The user's answer comes back in confirmCallBack under
                        // ACTION_SAVEFASINDEX, which calls doSaveData only on Yes.
                        this.getView().showConfirm(ResManager.loadKDString("未设置维度取值，将按所有组合计算指标，是否继续保存？", "IDIFasindexFormPlugin_11", "data-idi-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(ACTION_SAVEFASINDEX, this));
                    } else {
                        this.getView().close();
                    }
                }
                break;
            case FIELD_SOURFIELDTXT:
                showField();
                break;
            case FIELD_FIXVALUETXT:
                showValue();
                break;
        }
    }

    /**
     * The parent receives a JSON string of FasindexConfig, not the object, and this view closes
     * right after returning it.
     */
    private void doSaveData() {
        FasindexConfig config = getReturnData();
        String returnData = IDIJSONUtils.toJsonString(config);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 创建返回数据
     */
    private FasindexConfig getReturnData() {
        // Assumes a fasindex is selected; validate checks this before any path reaches doSaveData.
        FasindexConfig config = new FasindexConfig();
        DynamicObject fasindex = (DynamicObject) this.getModel().getValue(FIELD_FASINDEX);
        config.setFasindexId(fasindex.getLong("id"));
        // Precision is copied from the fasindex itself, not from a field of this form.
        config.setPrecision(fasindex.getInt("precision"));

        String showType = (String) this.getModel().getValue(FIELD_SHOWTYPE);
        config.setShowType(FasindexConfig.ShowTypeEnum.convert(showType));

        String valueType = (String) this.getModel().getValue(FIELD_VALUETYPE);
        // The comma-joined value-type string is parsed by the config, mirroring valueTypeListToStr
        // in afterCreateNewData.
        config.strToValueTypeList(valueType);

        String numericalUnit = (String) this.getModel().getValue(FIELD_NUMERICALUNIT);
        // Converts the stored combo code back; afterCreateNewData and fasindexControl keep this
        // field filled with a code.
        config.setNumericalUnit(NumericalUnitEnum.convertFromMatchType(numericalUnit));

        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        // With no rows, the dimension list is left unset on the config rather than set to an empty
        // list.
        if (rowCount > 0) {
            List<FasindexConfig.DimensionValue> dimensionValueList = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                FasindexConfig.DimensionValue dimvalue = new FasindexConfig.DimensionValue();
                DynamicObject dim = (DynamicObject) this.getModel().getValue(FIELD_DIMENSION, i);
                // The dimension primary key is cast to Long, so dimensions must use long keys.
                dimvalue.setDimensionId((Long) dim.getPkValue());
                String propertyName = (String) this.getModel().getValue(FIELD_SOURFIELDTXT, i);
                String property = (String) this.getModel().getValue(FIELD_SOURFIELD, i);
                String fixValueTxt = (String) this.getModel().getValue(FIELD_FIXVALUETXT, i);
                String fixValue = (String) this.getModel().getValue(FIELD_FIXVALUE, i);

                dimvalue.setProperty(property);
                dimvalue.setPropertyName(propertyName);
                dimvalue.setDisplayFixValue(fixValueTxt);
                dimvalue.setFixValue(fixValue);

                // A row counts as fixed when its stored fixed value is non-empty; for OTHER
                // dimensions changeValue copies the typed text there, so typed text counts as
                // fixed too.
                dimvalue.setFix(StringUtils.isNotEmpty(fixValue));

                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
                // List-based types (DATABASE, ASSISTANTDATA, PERIOD) are flagged as base data;
                // DATE, COMBO and OTHER are not.
                dimvalue.setBasedata(type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA || type == DimensionTypeEnum.PERIOD);
                // The period flag uses the same rule as validate, so a saved config marks exactly
                // the rows validate treated as period rows.
                dimvalue.setPeriodDimension(isPeriodDimension(type, getDimensionSource(dim, type)));
                dimensionValueList.add(dimvalue);
            }
            config.setDimensionValueList(dimensionValueList);
        }

        return config;
    }

    /**
     * 判断是否为期间维度
     */
    private boolean isPeriodDimension(DimensionTypeEnum dimensionTypeEnum, String baseEntityId) {
        // A DATABASE dimension counts as a period only when its source entity is "bd_period" or
        // "pa_analysisperiod"; any other source gives false, PERIOD always gives true, and every
        // other type gives false.
        if (dimensionTypeEnum == DimensionTypeEnum.DATABASE) {
            return "bd_period".equals(baseEntityId) ||
                    "pa_analysisperiod".equals(baseEntityId);
        }
        return dimensionTypeEnum == DimensionTypeEnum.PERIOD;
    }


    /**
     * 展示固定值打开表单
     */
    private void showValue() {
        // Works on the current entry row; the row-count check avoids reading a dimension when the
        // entry is empty.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (rowCount > 0) {
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(FIELD_DIMENSION, currentRowIndex);
            DimensionTypeEnum dataTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            // DATABASE, PERIOD and ASSISTANTDATA dimensions have a source entity and open a lookup
            // list; other types get null here and fall through to the type's own field.
            String baseEntityId = getDimensionSource(dimension, dataTypeEnum);
            if (StringUtils.isNotEmpty(baseEntityId)) {
                // 关联基础资料类型的维度固定值打开基础资料选择页面
                showBasedataForm(baseEntityId, dimension);
                return;
            }

            String field = dataTypeEnum.getField();
            // An empty field for the type means no editor opens for this dimension.
            if (StringUtils.isNotEmpty(field)) {
                showDimensionValueForm(currentRowIndex, field, dimension);
            }
        }
    }

    /**
     * 展示维度固定值编辑页面
     */
    private void showDimensionValueForm(int rowIndex, String field, DynamicObject dimension) {
        String value = (String) this.getModel().getValue(FIELD_FIXVALUE, rowIndex);

        // The current stored value is passed along, and the chosen value returns under
        // ACTION_SET_DIMENSIONVALUE as a map handled in closedCallBack.
        IDIDimensionValueFormPlugin.openDefaultValueFillingPage(this, field, value, String.valueOf(dimension.getPkValue()), ACTION_SET_DIMENSIONVALUE);
    }

    /**
     * 展示基础资料页面
     */
    private void showBasedataForm(String baseEntityId, DynamicObject dimension) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(baseEntityId);
        FormConfig formConfig = FormMetadataCache.getListFormConfig(baseEntityId);
        // Uses the entity's configured F7 list form, or "bos_listf7" when the entity has no list
        // form config.
        String FormId = formConfig == null ? "bos_listf7" : formConfig.getF7ListFormId();
        lsp.setFormId(FormId);
        lsp.getOpenStyle().setShowType(ShowType.Modal);

        // 辅助资料分组过滤
        if ("bos_assistantdata_detail".equals(baseEntityId)) {
            // Assistant data details are limited to the group held in the dimension's assistant
            // source id.
            long assistantTypeId = dimension.getLong("assistantsource_id");
            lsp.getListFilterParameter().getQFilters().add(new QFilter("group", "=", assistantTypeId));
        }
        // An extra filter for this dimension comes from FasindexHelper and is added only when it
        // is non-null.
        QFilter filter = FasindexHelper.queryDimensionQFilter(dimension.getLong("id"));
        if (filter != null) {
            lsp.getListFilterParameter().getQFilters().add(filter);
        }

        lsp.setLookUp(true); // 做F7选择
        // Single selection means closedCallBack reads only the first selected row.
        lsp.setMultiSelect(false); // 单选
        lsp.setShowTitle(false);
        // The selection returns through closedCallBack under the same action id as the dimension
        // value page.
        lsp.setCloseCallBack(new CloseCallBack(this, ACTION_SET_DIMENSIONVALUE));
        StyleCss sc = new StyleCss();
        sc.setHeight("580px");
        sc.setWidth("960px");
        lsp.getOpenStyle().setInlineStyleCss(sc);
        this.getView().showForm(lsp);
    }

    /**
     * 展示字段选择页面
     */
    private void showField() {
        // Like showValue, acts on the current row and does nothing when the entry is empty.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (rowCount > 0) {
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(FIELD_DIMENSION, currentRowIndex);
            // 当前维度类型
            DimensionTypeEnum dataTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            // 维度来源实体标识
            String baseEntityId = getDimensionSource(dimension, dataTypeEnum);
            // 实体标识
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_ENTITYNUMBER);
            // Candidates are limited to properties of the calling entity whose type fits the row's
            // dimension type and source (see isSelect).
            Map<String, String> availableField = matchDimensionPropertyInHeadAndEntry(entityNumber, dataTypeEnum, baseEntityId);
            String selectField = (String) this.getModel().getValue(FIELD_SOURFIELD);

            // The picker returns a map of one chosen key to its display name under
            // ACTION_SET_DIMENSIONFIELD.
            IDISelectFieldDialogPlugin.openBy(this, availableField, selectField, ACTION_SET_DIMENSIONFIELD);
        }
    }

    /**
     * 匹配主实体及分录的维度属性
     */
    private Map<String, String> matchDimensionPropertyInHeadAndEntry(String entityNumber, DimensionTypeEnum dimensionTypeEnum, String baseEntityId) {
        // Keys head fields by their name and entry fields by "entry.field", with display text
        // joined the same way; properties lacking a display name or alias are dropped.
        Map<String, String> availableField = new HashMap<>();
        getPropertyInHeadAndEntry(entityNumber, property -> {
            String name = property.getName();
            String displayName = property.getDisplayName() == null ? null : property.getDisplayName().toString();
            if (isSelect(property, dimensionTypeEnum, baseEntityId) && StringUtils.isNotEmpty(displayName) && StringUtils.isNotEmpty(property.getAlias())) {
                // An entry property is recognized by its parent being an EntryType; head
                // properties have the main entity as parent.
                if (property.getParent() instanceof EntryType) {
                    EntryType parentType = (EntryType) property.getParent();
                    String parentName = parentType.getName();
                    String parentDisplayName = parentType.getDisplayName() == null ? null : parentType.getDisplayName().toString();
                    String subPropertyName = parentName + PROPERTYSEPARATOR + name;
                    String subPropertyDisplayName = parentDisplayName + PROPERTYSEPARATOR + displayName;
                    availableField.put(subPropertyName, subPropertyDisplayName);
                } else {
                    availableField.put(name, displayName);
                }
            }
        });

        return availableField;
    }

    /**
     * 获取维度来源
     */
    public static String getDimensionSource(DynamicObject dimension, DimensionTypeEnum dimensionTypeEnum) {
        // Static so other code can resolve a dimension's source the same way. DATABASE and PERIOD
        // read the number of the "dimensionsource" object, which must be non-null; ASSISTANTDATA
        // always maps to the assistant data detail entity; other types give null, which callers
        // treat as having no list to open.
        String baseEntityId;
        switch (dimensionTypeEnum) {
            case DATABASE:
            case PERIOD:
                DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
                baseEntityId = dimensionSource.getString("number");
                break;
            case ASSISTANTDATA:
                baseEntityId = "bos_assistantdata_detail";
                break;
            default:
                baseEntityId = null;
        }
        return baseEntityId;
    }

    /**
     * 筛选可选的属性
     */
    private boolean isSelect(IDataEntityProperty property, DimensionTypeEnum dimensionTypeEnum, String baseEntityId) {
        boolean result = false;
        // Flex properties are never offered, whatever the dimension type.
        if (property instanceof FlexProp) {
            return result;
        }

        switch (dimensionTypeEnum) {
            case DATABASE:
            case PERIOD:
                // Example: a PERIOD dimension sourced from "bd_period" accepts any date-time
                // property, as well as base data properties that reference "bd_period"; a DATABASE
                // dimension with another source accepts only base data properties pointing at that
                // same entity.
                result = (("bd_period".equals(baseEntityId) || "pa_analysisperiod".equals(baseEntityId)) && property instanceof DateTimeProp)
                        || (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId().equals(baseEntityId));
                break;
            case ASSISTANTDATA:
                result = property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId().equals("bos_assistantdata_detail");
                break;
            case OTHER:
                // OTHER accepts text properties, DATE accepts date-times and COMBO accepts combos;
                // any type not listed returns false.
                result = property instanceof TextProp;
                break;
            case DATE:
                result = property instanceof DateTimeProp;
                break;
            case COMBO:
                result = property instanceof ComboProp;
                break;
        }
        return result;
    }

    /**
     * 获取主实体与分录属性
     */
    private void getPropertyInHeadAndEntry(String entityNumber, Consumer<IDataEntityProperty> consumer) {
        // Walks the top-level properties, skipping "id", and expands each entry property one level
        // into its item properties; a property inside an entry that is itself an entry is passed
        // to the consumer unexpanded.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // An empty or null collection means the consumer is never called and the picker gets no
        // candidates.
        if (properties != null && !properties.isEmpty()) {
            Iterator<IDataEntityProperty> propIterator = properties.iterator();
            while (propIterator.hasNext()) {
                IDataEntityProperty property = propIterator.next();
                String name = property.getName();
                if ("id".equals(name)) {
                    continue;
                }
                if (property instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp) property;
                    // Entry item properties are read from the entry's item type, so entry-level
                    // fields such as the entry's own key reach the consumer and are left to
                    // isSelect to filter.
                    DataEntityPropertyCollection entryProperties = entryProp._collectionItemPropertyType.getProperties();
                    Iterator<IDataEntityProperty> entryPropIterator = entryProperties.iterator();
                    while (entryPropIterator.hasNext()) {
                        IDataEntityProperty subProp = entryPropIterator.next();
                        consumer.accept(subProp);
                    }

                } else {
                    consumer.accept(property);
                }
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // When the flag is set, this handler clears it and returns, so one set of the flag
        // suppresses handling of one change event.
        if (stopPropertyChange()) {
            clearStopPropertyChange();
            return;
        }

        String property = e.getProperty().getName();
        // Only the first change of the set is examined, which suits single-field edits.
        ChangeData changeData = e.getChangeSet()[0];
        Object newData = changeData.getNewValue();
        Object oldData = changeData.getOldValue();
        switch (property) {
            case FIELD_FASINDEX:
                // Passes the old fasindex so the confirm can restore it if the user declines.
                showConfirm((DynamicObject) oldData);
                break;
            case FIELD_SHOWDIMENSION:
                changeShowDimension((DynamicObjectCollection) newData);
                break;
            case FIELD_SOURFIELDTXT:
                deleteField((String) newData);
                break;
            case FIELD_FIXVALUETXT:
                changeValue((String) newData);
                break;
        }

    }

    /**
     * 固定值变更：为空时清空固定值，否则清空取源字段
     */
    private void changeValue(String newData) {
        // An emptied text clears the stored fixed value of the current row.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (StringUtils.isEmpty(newData)) {
            this.getModel().setValue(FIELD_FIXVALUE, null, currentRowIndex);
        } else {
            int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            if (rowCount > 0) {
                DynamicObject dimension = (DynamicObject) this.getModel().getValue(FIELD_DIMENSION, currentRowIndex);
                // 当前维度类型
                DimensionTypeEnum dataTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
                // Only OTHER dimensions store the typed text as the value; for the other types the
                // stored value was already set by closedCallBack before the text.
                if (DimensionTypeEnum.OTHER == dataTypeEnum) {
                    this.getModel().setValue(FIELD_FIXVALUE, newData, currentRowIndex);
                }
            }

            // Setting a fixed value clears the source field, keeping a row to either a source
            // field or a fixed value; the flag keeps these clears from being handled again.
            setStopPropertyChange();
            this.getModel().setValue(FIELD_SOURFIELDTXT, null);
            this.getModel().setValue(FIELD_SOURFIELD, null);
            clearStopPropertyChange();
        }

    }

    /**
     * 选择取源字段按钮后，若取源字段为空，则取源字段实体属性值也清空
     */
    private void deleteField(String newValue) {
        // Only clearing matters here; a non-empty text comes from closedCallBack, which sets the
        // stored key itself.
        if (StringUtils.isEmpty(newValue)) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            this.getModel().setValue(FIELD_SOURFIELD, null, currentRowIndex);
        }
    }

    private void changeShowDimension(DynamicObjectCollection newValue) {
        // A cleared selection removes every entry row.
        if (newValue == null) {
            this.getModel().deleteEntryData(ENTRY_ENTITY);
        } else {
            Set<Long> idSet = toIdSet(newValue);
            int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            Set<Long> commonIdSet = new HashSet<>(10);
            if (rowCount > 0) {
                // Indexes to drop are collected first and removed in one call, so removing rows
                // cannot shift indexes while the loop still reads them.
                List<Integer> indexList = new ArrayList<>(rowCount);
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject dimObj = (DynamicObject) this.getModel().getValue(FIELD_DIMENSION, i);
                    Long id = dimObj.getLong("id");
                    if (!idSet.contains(id)) {
                        // 若分录维度在新集合中不存在，表示需要删除
                        indexList.add(i);
                    } else {
                        // Ids present both in rows and in the new selection keep their rows and
                        // their source fields or fixed values.
                        commonIdSet.add(id);
                    }
                }
                if (!indexList.isEmpty()) {
                    int[] indexs = new int[indexList.size()];
                    int count = 0;
                    for (Integer index : indexList) {
                        indexs[count++] = index;
                    }
                    this.getModel().deleteEntryRows(ENTRY_ENTITY, indexs);
                }
            }

            // Example: rows {A, B} and new selection {B, C} delete A's row, keep B and append one
            // row for C; when every selected id already has a row nothing is added.
            if (idSet.size() > commonIdSet.size()) {
                idSet.removeAll(commonIdSet);
                for (Long aLong : idSet) {
                    int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                    this.getModel().setValue(FIELD_DIMENSION, aLong, rowIndex);
                }
            }
        }

    }

    private Set<Long> toIdSet(DynamicObjectCollection dimensionCols) {
        Set<Long> idSet = new HashSet<>(dimensionCols.size());
        for (DynamicObject dimensionCol : dimensionCols) {
            // Multi-select items hold the referenced dimension id under "fbasedataid_id"; the set
            // drops duplicates.
            idSet.add(dimensionCol.getLong("fbasedataid_id"));
        }
        return idSet;
    }

    /**
     * 是否需要确定更该指标
     */
    private void showConfirm(DynamicObject oldValue) {
        // The first choice of a fasindex applies at once; replacing one asks first, passing the
        // old primary key as a string so a No answer can restore it.
        if (oldValue == null) {
            changeFasindex();
        } else {
            this.getView().showConfirm(ResManager.loadKDString("修改指标将清空配置信息，是否修改？", "IDIFasindexFormPlugin_2", "data-idi-formplugin"), null, MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener(ACTION_MODIFYFASINDEX, this), null, String.valueOf(oldValue.getPkValue()));
        }
    }

    /**
     * 更改指标
     */
    private void changeFasindex() {
        // Clearing the displayed dimensions drops the dimension selection, which
        // changeShowDimension turns into an empty entry.
        this.getModel().setValue(FIELD_SHOWDIMENSION, null);
        // Value type resets to C_00, the one type validate ignores when deciding whether a period
        // dimension is required.
        this.getModel().setValue(FIELD_VALUETYPE, FasindexConfig.ValueTypeEnum.C_00.getType());

        DynamicObject fasindex = (DynamicObject) this.getModel().getValue(FIELD_FASINDEX);
        // Unit fields are shown or hidden for the new fasindex's unit category.
        fasindexControl(fasindex);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Yes either applies the new fasindex or saves, depending on which confirm closed.
        if (MessageBoxResult.Yes == result) {
            if (ACTION_MODIFYFASINDEX.equals(actionId)) {
                changeFasindex();
            }
            if (ACTION_SAVEFASINDEX.equals(actionId)) {
                doSaveData();
            }
        } else if (ACTION_MODIFYFASINDEX.equals(actionId)) {
            // On No to a fasindex change, the old one is restored from the primary key string
            // passed as the custom value.
            String pkStr = (String) messageBoxClosedEvent.getCustomVaule();
            // 恢复原指标时不触发属性变更处理
            setStopPropertyChange();
            this.getModel().setValue(FIELD_FASINDEX, Long.valueOf(pkStr));
            clearStopPropertyChange();
        }

    }

    private void clearStopPropertyChange() {
        // The flag lives in the page cache, so it survives between requests of the same page.
        this.getPageCache().remove("nochange");
    }

    private void setStopPropertyChange() {
        this.getPageCache().put("nochange", "true");
    }

    private boolean stopPropertyChange() {
        // A missing entry parses as false, so handling runs unless the flag was set.
        return Boolean.parseBoolean(this.getPageCache().get("nochange"));
    }

    /**
     * 验证配置信息
     * 验证通过，显示字段和取值不为空
     * 未填写取值，验证提示未设置取值
     */
    private String validate() {
        // 校验指标是否填写
        Object fasindex = this.getModel().getValue(FIELD_FASINDEX);
        // Checks run in order; the first failure shows a tip and returns fail.
        if (fasindex == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入指标。", "IDIFasindexFormPlugin_3", "data-idi-formplugin"));
            return VALIDATE_FAIL;
        }

        // 校验指标显示维度是否填写
        DynamicObjectCollection showDimension = (DynamicObjectCollection) this.getModel().getValue(FIELD_SHOWDIMENSION);
        if (showDimension == null || showDimension.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入指标展示维度。", "IDIFasindexFormPlugin_4", "data-idi-formplugin"));
            return VALIDATE_FAIL;
        }
        // 校验值类型是否填写
        String valueTypeListStr = (String) this.getModel().getValue(FIELD_VALUETYPE);
        // An empty value type fails without a tip.
        if (StringUtils.isEmpty(valueTypeListStr)) {
            return VALIDATE_FAIL;
        }
        boolean needPeriod = false;
        // Splits the comma-joined types and ignores empty pieces; once C_00 is removed, any
        // remaining type needs a period. Example: a string with only the C_00 code gives
        // needPeriod false; adding any other code makes it true.
        String[] types = valueTypeListStr.split(",");
        Set<String> typeSet = new HashSet<>(10);
        for (String type : types) {
            if (StringUtils.isNotEmpty(type)) {
                typeSet.add(type);
            }
        }
        typeSet.remove(FasindexConfig.ValueTypeEnum.C_00.getType());

        needPeriod = typeSet.size() > 0;
        // 分录维度是否有期间维度，是否有期间维度取值
        boolean hasPeriod = false;
        boolean hasEmptyValue = false;
        // 是否有期间维度取值
        boolean hasPeriodValue = true;

        // A row is empty when it has neither source text nor value; OTHER rows read the typed text
        // cell, other types the stored fixed value.
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        List<String> propertyList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            String field = (String) this.getModel().getValue(FIELD_SOURFIELDTXT, i);
            DynamicObject dim = (DynamicObject) this.getModel().getValue(FIELD_DIMENSION, i);

            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
            boolean isBase = type != DimensionTypeEnum.OTHER;
            String value = (String) this.getModel().getValue(isBase ? FIELD_FIXVALUE : FIELD_FIXVALUETXT, i);
            boolean currentRowEmpty = false;
            if (StringUtils.isEmpty(field) && StringUtils.isEmpty(value)) {
                hasEmptyValue = true;
                currentRowEmpty = true;
            }
            // hasPeriodValue is reassigned at each period row, so after the loop it reflects the
            // last period row only.
            if (isPeriodDimension(type, getDimensionSource(dim, type))) {
                hasPeriod = true;
                hasPeriodValue = !currentRowEmpty;
            }

            // Source keys are collected for checkProperty; fixed-value rows add null.
            propertyList.add((String) this.getModel().getValue(FIELD_SOURFIELD, i));
        }

        // A comparison value type needs a period dimension among the rows, and that period row
        // must be filled.
        if (needPeriod && !hasPeriod) {
            this.getView().showTipNotification(ResManager.loadKDString("值类型涉及与往期比较，请在“指标展示维度”选择期间维度。", "IDIFasindexFormPlugin_0",
                    "data-idi-formplugin"));
            return VALIDATE_FAIL;

        } else if (needPeriod && hasPeriod && !hasPeriodValue) {
            this.getView().showTipNotification(ResManager.loadKDString("值类型涉及与往期比较，请在“指标维度取值”中设置期间维度取值。", "IDIFasindexFormPlugin_1",
                    "data-idi-formplugin"));
            return VALIDATE_FAIL;
        }

        // 校验维度取值对应字段来源情况
        if (checkProperty(propertyList)) {
            this.getView().showTipNotification(ResManager.loadKDString("指标维度取值中源单字段来源于多个分录，请修改后保存。", "IDIFasindexFormPlugin_9", "data-idi-formplugin"));
            return VALIDATE_FAIL;
        }

        // Empty rows do not block saving; they lead to a warning instead, because the indicator is
        // then computed over all combinations.
        if (hasEmptyValue) {
            return VALIDATE_WARN;
        }
        return VALIDATE_SUCCESS;
    }

    /**
     * 检查字段来源，字段来源于多个分录时不支持
     *
     * @return true-多个分录来源，false-单个来源
     */
    private boolean checkProperty(List<String> propertyList) {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_ENTITYNUMBER);
        // getAllEntities lists the main entity under its own number together with its entries,
        // which is why the main entity is skipped below.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> entryMap = entityType.getAllEntities();
        Set<String> entrySet = new HashSet<>(2);
        Set<String> keySet = entryMap.keySet();
        for (String entry : keySet) {
            // 去掉主实体
            if (!entityNumber.equals(entry)) {
                // 当存在该分录的取源单字段，收录进去
                for (String property : propertyList) {
                    String str = (entry + PROPERTYSEPARATOR);
                    // This prefix match relies on entry fields being stored as "entryName.field",
                    // the form built in matchDimensionPropertyInHeadAndEntry. A row with no
                    // source field (a fixed value) has none to match.
                    if (property != null && property.startsWith(str)) {
                        entrySet.add(entry);
                    }
                }
            }
        }

        // Example: keys "a.x" and "b.y" span two entries and return true; "a.x", "a.z" and a head
        // field "h" span one and return false.
        return entrySet.size() > 1;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (ACTION_SET_DIMENSIONFIELD.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A non-map result, such as a picker closed without choosing, leaves the row
            // untouched.
            if (returnData instanceof Map) {
                Map<String, String> selectFields = (Map) returnData;
                Set<Map.Entry<String, String>> entrySet = selectFields.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                // Only the first map entry is used: its key is stored and its value is shown.
                if (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    IDataModel model = this.getModel();
                    int dimensionEntryIndex = model.getEntryCurrentRowIndex(ENTRY_ENTITY);
                    model.setValue(FIELD_SOURFIELD, next.getKey(), dimensionEntryIndex);
                    model.setValue(FIELD_SOURFIELDTXT, next.getValue(), dimensionEntryIndex);

                    // Choosing a source field clears the fixed value of the row, guarded so
                    // changeValue does not run.
                    setStopPropertyChange();
                    this.getModel().setValue(FIELD_FIXVALUETXT, null);
                    this.getModel().setValue(FIELD_FIXVALUE, null);
                    clearStopPropertyChange();
                }
            }

        } else if (ACTION_SET_DIMENSIONVALUE.equals(actionId)) {
            Object data = closedCallBackEvent.getReturnData();
            // A null result means the dialog closed without a choice.
            if (data != null) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);

                DynamicObject dimension = (DynamicObject) this.getModel().getValue(FIELD_DIMENSION, rowIndex);
                DimensionTypeEnum dataTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));

                switch (dataTypeEnum) {
                    // 基础资料、期间、辅助资料
                    case DATABASE:
                    case PERIOD:
                    case ASSISTANTDATA:
                        // List lookups return a ListSelectedRowCollection; the single selection is
                        // row 0, whose name is shown and whose primary key is stored as a string.
                        ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) data;
                        ListSelectedRow row = rowCollection.get(0);
                        this.getModel().setValue(FIELD_FIXVALUETXT, row.getName(), rowIndex);
                        this.getModel().setValue(FIELD_FIXVALUE, String.valueOf(row.getPrimaryKeyValue()), rowIndex);
                        break;
                    // 普通文本、日期、下拉
                    case OTHER:
                    case DATE:
                    case COMBO:
                        // The dimension value page returns a map whose first entry gives the
                        // stored key and the shown text.
                        Map<String, String> dataMap = (Map) data;
                        Map.Entry<String, String> entry = dataMap.entrySet().iterator().next();
                        this.getModel().setValue(FIELD_FIXVALUETXT, entry.getValue(), rowIndex);
                        this.getModel().setValue(FIELD_FIXVALUE, entry.getKey(), rowIndex);
                        break;
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String propertyName = property.getName();
        // Only the display-dimension field is handled; without a chosen fasindex the lookup is
        // cancelled.
        if (FIELD_SHOWDIMENSION.equals(propertyName)) {
            DynamicObject fasindex = (DynamicObject) this.getModel().getValue(FIELD_FASINDEX);
            if (fasindex == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择指标。", "IDIFasindexFormPlugin_7", "data-idi-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            RequestContext context = RequestContext.get();
            // Allowed dimensions come from FasindexHelper for this fasindex and the current org;
            // an empty result cancels the lookup with a tip.
            List<Long> idList = FasindexHelper.getDimensionFromFsaindex((Long) fasindex.getPkValue(), context.getOrgId());
            if (!idList.isEmpty()) {
                QFilter filter = new QFilter("id", "in", idList);
                beforeF7SelectEvent.addCustomQFilter(filter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没找到符合条件的维度。", "IDIFasindexFormPlugin_8", "data-idi-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    /**
     * 根据指标单位分类控制
     */
    private void fasindexControl(DynamicObject fasindexObj) {
        // A missing fasindex or an unknown unit category hides all three unit fields and resets
        // the numerical unit to NULL.
        if (fasindexObj == null) {
            this.getView().setVisible(false, FIELD_CURRENCY, FIELD_FASINDEXUNIT, FIELD_NUMERICALUNIT);
            this.getModel().setValue(FIELD_NUMERICALUNIT, NumericalUnitEnum.NULL.getCode());
        } else {
            String unitCategory = fasindexObj.getString("unitcategory");
            UnitCategoryEnum unitCategoryEnum = UnitCategoryEnum.getEnum(unitCategory);
            if (unitCategoryEnum == null) {
                this.getView().setVisible(false, FIELD_CURRENCY, FIELD_FASINDEXUNIT, FIELD_NUMERICALUNIT);
                this.getModel().setValue(FIELD_NUMERICALUNIT, NumericalUnitEnum.NULL.getCode());
            } else {
                switch (unitCategoryEnum) {
                    // NUMERICAL shows only the numerical unit and leaves its combo items
                    // unchanged.
                    case NUMERICAL:
                        this.getView().setVisible(false, FIELD_CURRENCY, FIELD_FASINDEXUNIT);
                        this.getView().setVisible(true, FIELD_NUMERICALUNIT);
                        break;
                    case AMOUNT:
                        this.getView().setVisible(false, FIELD_FASINDEXUNIT);
                        this.getView().setVisible(true, FIELD_CURRENCY, FIELD_NUMERICALUNIT);
                        // AMOUNT replaces the combo items with four choices (none, thousand, ten
                        // thousand, hundred million), whose codes must match NumericalUnitEnum so
                        // getReturnData can convert them.
                        ComboEdit comboEdit = this.getControl(FIELD_NUMERICALUNIT);
                        List<ComboItem> data = new ArrayList<>(5);
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("无", "IDIFasindexFormPlugin_10", "data-idi-formplugin")
                                ), NumericalUnitEnum.NULL.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("千", "NumericalUnitEnum_0", "data-idi-core")
                                ), NumericalUnitEnum.THOUSAND.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("万", "NumericalUnitEnum_1", "data-idi-core")
                                ), NumericalUnitEnum.TENTHOUSAND.getCode()));
                        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("亿", "NumericalUnitEnum_2", "data-idi-core")
                                ), NumericalUnitEnum.HUNDREDMILLION.getCode()));
                        comboEdit.setComboItems(data);

                        // The currency name shown is taken from the fasindex's "unit" object when
                        // present.
                        DynamicObject currency = fasindexObj.getDynamicObject("unit");
                        if (currency != null) {
                            this.getModel().setValue(FIELD_CURRENCY, currency.getString("name"));
                        }
                        break;
                    case QTY:
                        // QTY hides currency and numerical unit and shows the fasindex unit's
                        // name.
                        this.getView().setVisible(false, FIELD_CURRENCY, FIELD_NUMERICALUNIT);
                        this.getView().setVisible(true, FIELD_FASINDEXUNIT);
                        DynamicObject unit = fasindexObj.getDynamicObject("unit");
                        if (unit != null) {
                            this.getModel().setValue(FIELD_FASINDEXUNIT, unit.getString("name"));
                        }
                        break;
                    default:
                }
            }
        }
    }

    /**
     * 单位分类
     */
    public enum UnitCategoryEnum {
        /**
         * Codes match the fasindex's "unitcategory" string value.
         */
        AMOUNT("1"),
        QTY("2"),
        NUMERICAL("0");

        private String code;

        UnitCategoryEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Null or unknown codes return null, which fasindexControl treats by hiding the unit
         * fields.
         */
        public static UnitCategoryEnum getEnum(String code) {
            if (code == null) {
                return null;
            }
            switch (code) {
                case "1":
                    return AMOUNT;
                case "2":
                    return QTY;
                case "0":
                    return NUMERICAL;
                default:
                    return null;
            }
        }
    }

}
