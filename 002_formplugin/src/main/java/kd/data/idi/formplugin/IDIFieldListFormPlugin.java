/*
 * A field-picker dialog. afterBindData fills an entry grid with pairs of display name and field
 * key, taken from one of three sources chosen by custom parameters. It then preselects the row
 * matching "currentSelectField". The three sources, in order of precedence, are the attachment
 * file name alone, attachment fields from a JSON map keyed by template id, and the columns of a
 * bill entity from its metadata. On OK, click returns the selected rows to the parent as [key,
 * display name] pairs and closes.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.util.FilterGridHelper;

/**
 * 字段列表选择
 */
public class IDIFieldListFormPlugin extends AbstractFormPlugin {
    private static final String FIELD_ENTRYENTITY = "entryentity";
    private static final String FIELD_PROPDISPLAYNAME = "propdisplayname";
    private static final String FIELD_PROPNAME = "propname";
    private static final String CUSTOM_ENTITYNUMBER = "entitynumber";
    /**
     * Key of the field to preselect. It is compared case-insensitively with the row keys.
     */
    private static final String CUSTOM_CURRENTSELECTFIELD = "currentSelectField";
    private static final String CONTROL_BTNOK = "btnok";
    /**
     * A string parameter. Only "true", in any case, limits bill columns to head fields.
     */
    private static final String CUSTOM_ONLYHEADFIELD = "onlyheadfield";
    /**
     * A list of names. In the attachment branch it lists fields to skip; in the bill branch it
     * lists the entries whose fields are kept.
     */
    private static final String CONTROL_LIMITFIELDS = "limitfields";
    private static final String CUSTOM_ATTACHMENTFIELD = "attachmentField";
    private static final String CustomParam_ONLY_ATTACHMENTFILENAME = "onlyAttachmentFileName";

    /**
     * params：支持子分录，获取子分录字段信息
     */
    private static final String CUSTOM_SUPPORTSUBENTRY = "supportSubEntry";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(CONTROL_BTNOK);
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = getView();
        FormShowParameter showParam = view.getFormShowParameter();
        String currentSelectField = (String) showParam.getCustomParam(CUSTOM_CURRENTSELECTFIELD);
        List<String> limitFieldSet = (List<String>) showParam.getCustomParam(CONTROL_LIMITFIELDS);
        // Holds the grid index of the next row added. It must grow exactly when a row is added, so
        // that needSelectRowIndex points at the right grid row.
        int currentRowIndex = 0;

        // 默认选中行
        int needSelectRowIndex = -1;

        TableValueSetter tableValues = new TableValueSetter();
        tableValues.addField(FIELD_PROPDISPLAYNAME);
        tableValues.addField(FIELD_PROPNAME);


        String attachmentFieldJson = (String) showParam.getCustomParam(CUSTOM_ATTACHMENTFIELD);

        Object onlyAttachmentFileName = showParam.getCustomParam(CustomParam_ONLY_ATTACHMENTFILENAME);
        // With this flag set, the grid holds just the file-name row, and that row is always
        // selected.
        if(onlyAttachmentFileName != null && (boolean)onlyAttachmentFileName) {
            needSelectRowIndex = 0;
            tableValues.addRow(new Object[]{
                    ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin", new Object[0]),
                    "filename"
            });
        } else if(attachmentFieldJson != null){
            // The JSON maps a template id to that template's attachment fields.
            Map<Long, List<AttachmentField>> fieldClassifyMap =
                    JSON.parseObject(attachmentFieldJson, new TypeReference<Map<Long, List<AttachmentField>>>(){});

            if(fieldClassifyMap != null && !fieldClassifyMap.isEmpty()){
                // The file-name row takes index 0, so the attachment field rows start at 1.
                currentRowIndex++;
                tableValues.addRow(new Object[]{
                        ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin", new Object[0]),
                        "filename"
                });

                if("filename".equalsIgnoreCase(currentSelectField)){
                    needSelectRowIndex = 0;
                }

                for (Map.Entry<Long, List<AttachmentField>> entry : fieldClassifyMap.entrySet() ){
                    Long templateId = entry.getKey();
                    List<AttachmentField> value = entry.getValue();
                    for(AttachmentField attachmentField : value){
                        String fieldName = attachmentField.getFullName();
                        // A skipped field adds no row and leaves the counter unchanged.
                        if(limitFieldSet != null && !limitFieldSet.isEmpty() && limitFieldSet.contains(fieldName)){
                            continue;
                        }

                        // The key combines template and field. For example, template 100 and field
                        // "amount" give "100,amount", and currentSelectField must use the same
                        // form to match.
                        String showFiledName = templateId != null ? templateId + "," + fieldName : fieldName;
                        tableValues.addRow(new Object[]{
                                attachmentField.getFullDisplayName(),
                                showFiledName
                        });
                        if(showFiledName.equalsIgnoreCase(currentSelectField)){
                            needSelectRowIndex = currentRowIndex;
                        }
                        currentRowIndex++;
                    }
                }
            }
        } else{
            String billEntityType = (String) showParam.getCustomParam(CUSTOM_ENTITYNUMBER);
            if (StringUtils.isNotEmpty(billEntityType))
            {
                String onlyHeadField = (String)showParam.getCustomParam(CUSTOM_ONLYHEADFIELD);
                // A missing "isbillflow" parameter counts as false.
                boolean isBillFlow = showParam.getCustomParam("isbillflow") == null ? false : (boolean) showParam.getCustomParam("isbillflow");
                boolean isOnlyHeadField = !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntityType);
                Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
                List<Map<String, Object>> cols;
                // With supportSubEntry set, all columns are taken, including sub-entry fields, and
                // onlyheadfield is ignored.
                if (isSupportSubEntry()) {
                    cols = FilterGridHelper.getAllFilterColumns(entityType);
                } else {
                    cols = FilterGridHelper.getFilterColumns(entityType, isOnlyHeadField);
                }
                for (Map<String, Object> map : cols) {
                    String entryEntity = (String) map.get("entryEntity");
                    String fieldName = (String) map.get("fieldName");
                    String fieldCaption = (String) map.get("fieldCaption");

                    if (isBillFlow) {
                        String columnType = (String) map.get("type");
                        // 单据流只保留日期类型字段
                        if (!"date".equalsIgnoreCase(columnType) && !"datetime".equalsIgnoreCase(columnType)) {
                            continue;
                        }
                    }
                    String value = fieldName;
                    boolean entryEntityNotEmpty = StringUtils.isNotEmpty(entryEntity);
                    // A column belongs to an entry when its entry name is non-empty and differs
                    // from the bill number. Head fields keep their bare name.
                    boolean isEntry = !billEntityType.equals(entryEntity);
                    if ((entryEntityNotEmpty) && (isEntry)){

                        EntityType entryType = entityTypeMap.get(entryEntity);
                        // For example, field "qty" of sub-entry "sub1" under entry "entry1" gives
                        // "entry1.sub1.qty". The same field in a plain entry "entry1" gives
                        // "entry1.qty".
                        value = entryType instanceof SubEntryType
                                ? entryType.getParent().getName() + "." + entryEntity + "." + fieldName
                                : entryEntity + "." + fieldName;

                    }
                    if ((entryEntityNotEmpty) && (isEntry)) {
                        // A null list keeps every column. Head fields are never filtered here.
                        if ((limitFieldSet != null) && (!limitFieldSet.contains(entryEntity))){
                            continue;
                        }
                    }

                    tableValues.addRow(new Object[]{
                            fieldCaption,
                            value
                    });
                    // Preselection compares the bare field name, not the prefixed key stored in
                    // the row.
                    if(fieldName.equalsIgnoreCase(currentSelectField)){
                        needSelectRowIndex = currentRowIndex;
                    }
                    currentRowIndex++;
                }
            }
        }

        if(tableValues.getCount() > 0){
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The rows are created in one batch between beginInit and endInit. updateView then
            // refreshes the grid so that the client shows them.
            model.beginInit();
            model.batchCreateNewEntryRow(FIELD_ENTRYENTITY, tableValues);
            model.endInit();
            view.updateView(FIELD_ENTRYENTITY);
        }

        if(needSelectRowIndex > -1){
            EntryGrid entry = (EntryGrid) this.getControl(FIELD_ENTRYENTITY);
            entry.selectRows(needSelectRowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
            EntryGrid entry = (EntryGrid) this.getControl(FIELD_ENTRYENTITY);
            // With no rows selected, an empty array is returned to the parent.
            int[] indexs = entry.getSelectRows();
            String[][] fields = new String[indexs.length][2];
            int i = 0;
            for (int index : indexs) {
                String[] row = new String[2];
                // Each pair puts the key first and the display name second, for example
                // {"entry1.qty", caption}.
                row[0] = (String) this.getModel().getValue(FIELD_PROPNAME, index);
                row[1] = (String) this.getModel().getValue(FIELD_PROPDISPLAYNAME, index);
                fields[(i++)] = row;
            }
            getView().returnDataToParent(fields);
            getView().close();
        }
    }

    /**
     * 是否支持获取字段分录信息标识
     * @return isSupportSubEntry=true,返回所有字段信息，包括子分录
     */
    private boolean isSupportSubEntry() {
        // A missing parameter parses as false.
        return Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_SUPPORTSUBENTRY));
    }
}
