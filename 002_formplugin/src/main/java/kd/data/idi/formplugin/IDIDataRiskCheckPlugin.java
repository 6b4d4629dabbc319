/*
 * Shows risk check data from the "riskData" JSON parameter in an entry grid whose columns are
 * generated at runtime: a value-type column, a value column, then one column per dimension of the
 * first table row. The same column set is built at three levels that must agree by key
 * (key_autotext0, key_autotext1, …). getEntityType adds text properties to a cloned entity type,
 * initialize adds matching fields and controls to the runtime metadata, and afterCreateNewData
 * sends grid column definitions to the client and fills one entry row per table row. Each step
 * parses the parameter again and stops quietly when the data or its table is missing.
 */
package kd.data.idi.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntryType;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.show.DimensionModel;
import kd.data.idi.data.show.FasindexModel;
import kd.data.idi.data.show.FasindexTableDataModel;

/**
 * 数据风险检查表单插件：根据风险数据动态构造分录列并展示
 *
 */
public class IDIDataRiskCheckPlugin extends AbstractFormPlugin implements ClickListener {
    
    private final static Log log = LogFactory.getLog(IDIDataRiskCheckPlugin.class);
    /**
     * Prefix for the generated keys: column i gets KEY_AUTOTEXT + i, so the first dimension column
     * is "key_autotext2".
     */
    private static final String KEY_AUTOTEXT = "key_autotext";
    private static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * Parses the parameter on every call. A missing or empty parameter returns null with no
     * message, while unparseable JSON is logged, shown as a tip and also returns null, so callers
     * treat both cases as having no data.
     */
    protected FasindexModel getEntryColumnAndData(IFormView view){
        // 获取风险数据
        String entryInfoJson = (String) view.getFormShowParameter().getCustomParam("riskData");
        if (StringUtils.isEmpty(entryInfoJson)) {
            return null;
        }
        FasindexModel fasindexModel = null;
        try {
            fasindexModel = JSONUtils.cast(entryInfoJson, FasindexModel.class);
        } catch (IOException ioException) {
            log.error("json cast Error："+ioException.getMessage());
            getView().showTipNotification(ResManager.loadKDString("JSON转换异常。","IDIDataRiskCheckPlugin_0","data-idi-formplugin"));
            return null;
        }
        return fasindexModel;
    }

    @Override
    public void initialize() {
        // Builds the runtime fields and controls for the generated columns and registers them with
        // the view.
        initRunTimeColumnMeta();
    }

    private void initRunTimeColumnMeta(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FasindexModel fasindexModel = getEntryColumnAndData(view);
        if (fasindexModel == null) {
            return;
        }
        // 主实体
        MainEntityType mainType = model.getDataEntityType();
        // 获取表单元数据
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        // 获取实体元数据对象
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        // Runtime entity metadata is extended only when there is at least one table row, because
        // the columns come from the first row.
        List<FasindexTableDataModel> tableData = fasindexModel.getTableData();
        if (tableData == null || tableData.isEmpty()) {
            return;
        }

        // 根据入参构造控件
        List<Control> controlList = new ArrayList<>(tableData.size() + 1);
        // Columns come from the first row's dimensions only. For example, two dimensions give four
        // columns: value type, indicator value, then the two dimension keys as headers.
        FasindexTableDataModel fasindexTableDataModel = tableData.get(0);
        List<DimensionModel> dimension = fasindexTableDataModel.getDimension();
        Container entryContainer = this.getControl("entryentity");
        // 构造列下标（从0开始）
        for (int i = 0; i < dimension.size() + 2; i++) {
            // 构造文本字段标识名称
            LocaleString localeString = null;
            if (i == 0) {
                localeString = new LocaleString(ResManager.loadKDString("值类型", "IDIDataRiskCheckPlugin_2", "data-idi-formplugin"));
            } else if (i == 1) {
                localeString = new LocaleString(ResManager.loadKDString("指标值", "IDIDataRiskCheckPlugin_5", "data-idi-formplugin"));
            } else {
                localeString = new LocaleString(dimension.get(i - 2).getKey());
            }

            // 设置字段对象
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            TextField textField = new TextField();
            // The field and its appearance get fresh short ids each time, while the key
            // KEY_AUTOTEXT + i is fixed and shared with the entity property and the grid column.
            textField.setId(Uuid8.generateShortUuid());
            textField.setKey(KEY_AUTOTEXT + i);
            textField.setName(localeString);
            textField.setMustInput(true);
            textField.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(textField);

            // 设置控件
            entryFieldAp.setId(Uuid8.generateShortUuid());
            entryFieldAp.setFieldId(Uuid8.generateShortUuid());
            entryFieldAp.setKey(KEY_AUTOTEXT + i);
            entryFieldAp.setName(localeString);
            entryFieldAp.setField(textField);
            entryFieldAp.setWidth(new LocaleString("100px"));

            // 构造控件对象
            TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
            textEdit.setFieldKey(KEY_AUTOTEXT + i);
            textEdit.setModel(model);
            textEdit.setView(view);
            textEdit.setEntryKey(KEY_ENTRYENTITY);
            entryContainer.getItems().add(textEdit);
            controlList.add(textEdit);
        }
        // 创建快捷索引
        view.createControlIndex(controlList);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 构造列
        buildColumnUI(view);
        // 构造展示分录数据
        buildDataToShowEntry(model,view);
    }

    private void buildDataToShowEntry(IDataModel model, IFormView view) {
        FasindexModel fasindexModel = getEntryColumnAndData(view);
        if (fasindexModel == null) {
            return;
        }
        List<FasindexTableDataModel> tableData = fasindexModel.getTableData();
        // The title is set even when the table has no rows.
        model.setValue("title",fasindexModel.getTitle());
        if (tableData == null || tableData.isEmpty()) {
            return;
        }
        // 构造动态分录的值
        for (FasindexTableDataModel tableDatum : tableData) {
            List<DimensionModel> dimension = tableDatum.getDimension();
            // One entry row is created per table row, in list order, and every column of that row
            // is filled from it.
            int entryRow = model.createNewEntryRow(KEY_ENTRYENTITY);
            // 构造列下标（从0开始）
            for (int i = 0; i < dimension.size() + 2; i++) {
                String value;
                if (i == 0){
                    value = tableDatum.getValueType();
                    if (StringUtils.isEmpty(value)) {
                        // An empty value type falls back to a localized "current period value"
                        // label.
                        value = ResManager.loadKDString("本期值", "IDIDataRiskCheckPlugin_3", "data-idi-formplugin");
                    }
                } else if (i == 1) {
                    value = tableDatum.getValue();
                    // An empty value and the literal text "null" both show as "-". For example,
                    // dimension values "East" and "" show as "East" and "-".
                    if (StringUtils.isEmpty(value) || "null".equals(value)) {
                        value = "-";
                    }
                } else {
                    value = dimension.get(i - 2).getValue();
                    if (StringUtils.isEmpty(value) || "null".equals(value)) {
                        value = "-";
                    }
                }
                model.setValue(KEY_AUTOTEXT + i, value, entryRow);
            }
        }
        // 重新加载分录数据
        view.updateView(KEY_ENTRYENTITY);
    }

    /**
     * 构造列
     *
     * @param view 当前表单视图
     */
    private void buildColumnUI(IFormView view) {
        try {
            FasindexModel fasindexModel = getEntryColumnAndData(view);
            if (fasindexModel == null) {
                return;
            }
            List<FasindexTableDataModel> tableData = fasindexModel.getTableData();
            // 初始化默认字段列
            if (tableData == null || tableData.isEmpty()) {
                return;
            }
            List<DimensionModel> dimension = tableData.get(0).getDimension();
            // 获取代理对象
            IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
            List<Map<String, Object>> columnList = new ArrayList<>(10);
            Map<String, Object> entryEntityMap = new HashMap<>(4);
            entryEntityMap.put("rk", "rk");
            entryEntityMap.put("fseq", "fseq");
            // 构造列下标（从0开始）
            for (int i = 0; i < dimension.size() + 2; i++) {
                String name;
                if (i == 0) {
                    name = ResManager.loadKDString("值类型", "IDIDataRiskCheckPlugin_2", "data-idi-formplugin");
                } else if (i == 1) {
                    name = ResManager.loadKDString("指标值", "IDIDataRiskCheckPlugin_5", "data-idi-formplugin");
                } else {
                    name = dimension.get(i - 2).getKey();
                }

                columnList.add(genColumn(KEY_AUTOTEXT + i, name, this.genTextEditor()));
            }
            entryEntityMap.put("columns", columnList);
            clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns",
                    new Object[] {entryEntityMap});
        } catch (Exception ex) {
            log.error(String.format("PADynamicEntryFormPlugin.buildColumnUI error : %s", ex.getMessage()));
        }
    }

    /**
     * Replaces the form's entity type with a clone that carries the generated text properties, so
     * the model can store values under the KEY_AUTOTEXT keys.
     */
    public void getEntityType(final GetEntityTypeEventArgs e) {
        try {
            // 优先获取原来的实体类型
            MainEntityType oldMainType = e.getOriginalEntityType();
            // 复制原来的实体
            MainEntityType newMainType = (MainEntityType)oldMainType.clone();
            if(newMainType == null){
                return;
            }
            IFormView view = this.getView();
            // 注册动态属性
            this.registerDynamicProps(newMainType,view);
            // 创建实体索引
            newMainType.createPropIndexsNoCache();
            e.setNewEntityType(newMainType);
        } catch (Exception ex) {
            // On failure the error is logged and no new type is set, so the event keeps its
            // original entity type, which lacks the generated properties.
            log.error(String.format("PADynamicEntryFormPlugin.getEntityType error : %s", ex.getMessage()));
        }
    }

    private void registerDynamicProps(MainEntityType newMainType,IFormView view){
        FasindexModel fasindexModel = getEntryColumnAndData(view);
        if (fasindexModel == null) {
            return;
        }
        List<FasindexTableDataModel> tableData = fasindexModel.getTableData();
        if (tableData == null || tableData.isEmpty()) {
            return;
        }
        // The first-row rule and the keys must stay in step with initRunTimeColumnMeta and
        // buildColumnUI, or values, controls and grid columns will not line up.
        List<DimensionModel> dimension = tableData.get(0).getDimension();
        // 获取主分录对象
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        // 构造列下标（从0开始）
        for (int i = 0; i < dimension.size() + 2; i++) {
            // 构造文本字段标识名称
            LocaleString localeString = null;
            if (i == 0) {
                localeString = new LocaleString(ResManager.loadKDString("值类型", "IDIDataRiskCheckPlugin_2", "data-idi-formplugin"));
            } else if (i == 1) {
                localeString = new LocaleString(ResManager.loadKDString("指标值", "IDIDataRiskCheckPlugin_5", "data-idi-formplugin"));
            } else {
                localeString = new LocaleString(dimension.get(i - 2).getKey());
            }
            // 构造属性
            TextProp textProp = new TextProp();
            textProp.setName(KEY_AUTOTEXT + i);
            textProp.setDisplayName(localeString);
            // Each generated property is marked Copyable through FeatureOption.
            textProp.setFeatures(FeatureOption.Copyable.getValue());
            entryType.addProperty(textProp);
        }
    }

    // 构造文本默认编辑器参数
    private Map<String, Object> genTextEditor() {
        // Editor settings for a plain text cell: no edit button, tooltips shown, "mi" set to
        // false.
        Map<String, Object> editor = new HashMap<>(4);
        editor.put("mi", false);
        editor.put("type", "text");
        editor.put("showEditButton", false);
        editor.put("isshowtooltip", true);
        return editor;
    }

    private Map<String, Object> genColumn(String key, String column, Map<String, Object> editor) {
        Map<String, Object> map = new HashMap<>(16);
        // dataIndex ties the client column to the entity property with the same key. The header is
        // the display name, and the 100px width matches the generated metadata fields.
        map.put("dataIndex", key);
        map.put("filter", true);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", true);
        map.put("w", new LocaleString("100px"));
        map.put("header", new LocaleString(column));
        map.put("editor", editor);
        map.put("visible", true);
        return map;
    }

}
