/*
 * Lets a user build a filter condition that compares fields of one entry with fields of another
 * entry of the same entity, then returns it to the caller as JSON. The entity number and any saved
 * condition arrive as custom parameters. afterCreateNewData loads the entry-level field columns
 * into the filter grid, afterBindData restores the saved condition, and the OK click rebuilds the
 * condition from the grid state, validates it and returns it. Column building and compare-field
 * building apply the same selection rules (entry fields only, one shared compare-type list, extra
 * id entries for basedata fields), so the grid and the filter builder work on matching fields.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.CompareColumnHelper;
import kd.data.idi.util.IDIJSONUtils;

/**
 * <p> 跨分录关联规则编辑页插件
 *
 */
public class IDICrossEntryRuleFormPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener {

    /** 控件标识——确定按钮 */
    private static final String CONTROL_BTNOK = "btnok";
    /** 控件标识——过滤控件 */
    private static final String CONTROL_FILTER = "filtergridap";

    /** 表单参数——主实体标识 */
    private static final String PARAM_SOURCEENTITYNUMBER = "entitynumber";
    /** 表单参数——跨分录条件配置 */
    private static final String PARAM_TARGETCONDITIONCONFIG = "formula";

    /**
     * <p>
     * 为过滤控件注册 F7 点击事件
     */
    @Override
    public void initialize() {
        // Registering here routes every F7 click in the grid to filterGridF7Click, which blocks
        // selection for certain field types.
        FilterGrid filterGrid = this.getControl(CONTROL_FILTER);
        filterGrid.addFilterGridF7ClickEvents(this);
    }

    /**
     * <p>
     * 注册点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(CONTROL_BTNOK);
    }

    /**
     * <p>
     * 执行时机：打开新增或编辑分录规则表单时
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String sourceNumber = this.getSourceEntityNumber();
        // Without an entity number no columns are set and the grid stays empty.
        if (sourceNumber == null || sourceNumber.isEmpty()) {
            return;
        }
        EntityTypeUtil helper = new EntityTypeUtil();

        List<Map<String, Object>> cols = createFieldMap(sourceNumber, helper);

        FilterGrid filterGrid = this.getControl(CONTROL_FILTER);

        // 设置列
        CompareColumnHelper.processPropertyName(sourceNumber, cols);
        filterGrid.setFilterColumns(cols);
        filterGrid.setEntityNumber(sourceNumber);
        filterGrid.setFieldColumns(cols);
    }

    /**
     * <p>
     * 执行时机：打开新增或编辑分录规则表单时
     * <p>
     * 回显配置的过滤条件公式
     */
    @Override
    public void afterBindData(EventObject e) {
        // 获取待编辑的条件表达式
        String conditionJson = this.getConditionJson();
        // 回显
        if (StringUtils.isNotEmpty(conditionJson)) {
            // The saved parameter has the shape of the JSON that the OK click returns. Only its
            // FilterCondition is restored here; the description is rebuilt on the next OK.
            IDICondition conditionObj = SerializationUtils.fromJsonString(conditionJson, IDICondition.class);

            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                FilterGrid filterGrid = this.getControl(CONTROL_FILTER);
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    /**
     * 字段类型为 91 或 93 的字段取消 F7 选择
     */
    public void filterGridF7Click(FilterGridF7ClickEvent e) {

        // The column list is rebuilt from metadata on every click rather than cached, and it is
        // matched by fieldName against the clicked field.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.getSourceEntityNumber());

        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
        for (Map<String, Object> fieldMap : cols) {
            if (e.getFieldName().equals(fieldMap.get("fieldName"))) {
                Integer fieldType = (Integer) fieldMap.get("fieldType");
                // Field types 91 and 93 have their F7 picker cancelled; every other type keeps the
                // default selection behaviour.
                if (fieldType.intValue() == 91 || fieldType.intValue() == 93) {
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * <p>
     * 分录规则表单各按钮的点击响应
     *
     * @param evt 点击事件的参数
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Only the OK button is handled. When validation fails, a tip is shown and the form stays
        // open without returning anything.
        if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
            IDICondition condition = this.getCondition();
            if (this.validate(condition)) {
                this.getView().returnDataToParent(IDIJSONUtils.toJsonString(condition));
                this.getView().close();
            }
        }
    }

    /**
     * <p> 字段列组装
     *
     * @return 结果字段列表
     */
    private List<Map<String, Object>> createFieldMap(String entityNumber, EntityTypeUtil helper) {
        // Every column gets this same compare-type list. validate later requires each row's value
        // to be a dotted field reference, so rows compare fields with fields.
        List<CompareType> fieldEqualCompareType = CompareColumnHelper.getFieldEqualCompareType();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<FilterField> filterFields = helper.getFilterFields(entityType, false);
        List<Map<String, Object>> resultFieldCols = new ArrayList<>(filterFields.size());

        Iterator<FilterField> filterFieldIterator = filterFields.iterator();
        // The same set is passed to every genIdColumnMap call in the loop below, so the helper can
        // keep state across fields.
        Set<String> baseDataIdSet = new HashSet<>(8);

        while (filterFieldIterator.hasNext()) {
            FilterField filterField = filterFieldIterator.next();

            // Header fields are skipped: only fields whose source property's parent is an
            // EntryType become columns.
            if (filterField.getSrcFieldProp().getParent() instanceof EntryType) {
                Map<String, Object> filterColumn = filterField.createFilterColumn();
                filterColumn.put("compareTypes", fieldEqualCompareType);

                // 处理基础资料字段
                if (filterField.getLatestParent() instanceof IBasedataField) {
                    CompareColumnHelper.baseDataTextFieldCompare(filterField, filterColumn);

                    // A basedata field can add an extra id column ahead of its text column; null
                    // means the helper produced none.
                    Map<String, Object> idColumn = CompareColumnHelper.genIdColumnMap(filterField, baseDataIdSet, entityType, fieldEqualCompareType);

                    if (idColumn != null) {
                        resultFieldCols.add(idColumn);
                    }
                }

                resultFieldCols.add(filterColumn);
            }
        }
        return resultFieldCols;
    }

    private IDICondition getCondition() {
        FilterGrid filterGrid = this.getControl(CONTROL_FILTER);

        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        String sourceNumber = this.getSourceEntityNumber();
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(sourceNumber);

        // 添加比对字段
        List<FilterField> sourceFields = this.addCompareField(sourceNumber);

        // Passing the compare fields lets the builder treat a row's right-hand value as a field
        // reference. They are also added to the filter object so that buildFilter can resolve
        // them.
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true, sourceFields);
        filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
        filterBuilder.setUserService(this.getView().getService(IUserService.class));
        filterBuilder.getFilterObject().addCompareFileds(sourceFields);
        filterBuilder.buildFilter(false);

        FilterObject filterObject = filterBuilder.getFilterObject();

        FilterCondition gridCondition = filterGridState.getFilterCondition();
        // The built filter text is written back into the grid's own condition. The returned JSON
        // therefore carries both the editable rows, which afterBindData restores, and the finished
        // filter text, which also becomes the description.
        gridCondition.setFilter(filterObject.getFilter());

        IDICondition condition = new IDICondition();
        condition.setDescription(new LocaleString(filterObject.getFilter()));
        condition.setFilterCondition(gridCondition);
        return condition;
    }

    /**
     * <p> 组装比对字段
     *
     * @param entityNumber 实体标识
     * @return 处理后的字段列表
     */
    private List<FilterField> addCompareField(String entityNumber) {
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<FilterField> fieldFilter = helper.getFilterFields(sourceEntityType, false);
            List<CompareType> fieldEqualCompareType = CompareColumnHelper.getFieldEqualCompareType();

            List<FilterField> idFieldList = new ArrayList<>(10);
            Set<String> idSet = new HashSet<>(10);

            // Mirrors the column selection in createFieldMap, but on FilterField objects for the
            // builder: entry fields get the shared compare types, and basedata fields may add an
            // id field.
            for (FilterField ff : fieldFilter) {
                if (ff.getSrcFieldProp().getParent() instanceof EntryType) {
                    ff.setCompareTypes(fieldEqualCompareType);
                    if (ff.getLatestParent() instanceof IBasedataField) {
                        FilterField idFilterField = CompareColumnHelper.genIdField(ff, idSet, sourceEntityType, fieldEqualCompareType);
                        if (idFilterField != null) {
                            idFieldList.add(idFilterField);
                        }
                    }
                }

                // 子分录字段去掉父分录名前缀
                if (ff.getSrcFieldProp().getParent() instanceof SubEntryType) {
                    // A sub-entry field's full name starts with its parent entry name and a dot.
                    // For example, parent "entry1" gives 6 + 1 = 7, which turns "entry1.sub1.qty"
                    // into "sub1.qty".
                    int parentPrefix = ff.getSrcFieldProp().getParent().getParent().getName().length() + 1;
                    ff.setFullFieldName(ff.getFullFieldName().substring(parentPrefix));
                }
            }

            // Id fields are appended only after the loop, so the prefix stripping above never
            // applies to them; they still get the fieldName step below.
            fieldFilter.addAll(idFieldList);

            // 字段名统一设为属性全名
            for (FilterField ff : fieldFilter) {
                // From here on, every field, including the appended id fields, is identified by
                // its full name.
                ff.setFieldName(ff.getFullFieldName());
            }
            return fieldFilter;
        }
        // A blank entity number yields null rather than an empty list.
        return null;
    }

    /**
     * <p>
     * 校验规则：过滤条件涉及的分录最多两个，否则提示并禁止返回
     *
     * @param condition 条件字典对象
     * @return 是否通过校验
     */
    private boolean validate(IDICondition condition) {
        IFormView view = this.getView();
        // If any part is missing, the "complete source field, compare condition and target field"
        // tip is shown and the form stays open.
        if (condition == null || condition.getFilterCondition() == null || condition.getDescription() == null) {
            view.showTipNotification(ResManager.loadKDString("源单字段、比较条件、目标单字段请录入完整。", "IDIQueryTargetBillFormPlugin_0", "data-idi-formplugin",
                        new Object[0]));
            return false;
        }

        Set<String> differentEntrySet = new HashSet<>(2);
        FilterCondition filterCondition = condition.getFilterCondition();
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        // A condition with no rows passes validation.
        if (filterRow != null && !filterRow.isEmpty()) {
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                List<?> values = simpleFilterRow.getValue();
                FilterValue firstValue = values == null || values.isEmpty() ? null : (FilterValue) values.get(0);
                // The first value must be a dotted field reference such as "entryB.amount". A
                // literal, an empty value or a missing value is rejected with the same
                // completeness tip.
                if (firstValue == null || firstValue.getValue() == null || firstValue.getValue().toString().indexOf('.') < 0) {
                    view.showTipNotification(ResManager.loadKDString("源单字段、比较条件、目标单字段请录入完整。", "IDIQueryTargetBillFormPlugin_0", "data-idi-formplugin",
                        new Object[0]));
                    return false;
                }
                String valueName = firstValue.getValue().toString();
                // The entry name is the text before the first dot on each side. For example, rows
                // "a.x = b.y" and "a.z = c.w" collect {a, b, c}, and the size of 3 fails on the
                // second row.
                String leftEntryName = fieldName.substring(0, fieldName.indexOf('.'));
                String rightEntryName = valueName.substring(0, valueName.indexOf('.'));
                differentEntrySet.add(leftEntryName);
                differentEntrySet.add(rightEntryName);
                // Rows that stay within one or two entries keep the set at two names or fewer and
                // pass. The first row that brings in a third entry is rejected immediately.
                if (differentEntrySet.size() > 2) {
                    view.showTipNotification(ResManager.loadKDString("仅支持配置两个分录间的跨分录关联规则，请修改。",
                        "IDICrossEntryRuleFormPlugin_0", "data-idi-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取源单唯一标识
     * @return 实体标识
     */
    private String getSourceEntityNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_SOURCEENTITYNUMBER);
    }

    /**
     * 获取配置的过滤条件
     * @return 过滤条件的json字符串
     */
    private String getConditionJson() {
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TARGETCONDITIONCONFIG);
    }
}
