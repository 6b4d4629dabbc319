/*
 * Shows a bill's fields as a checkable list and returns up to four chosen fields, in a chosen
 * order, to the parent form. When the data is bound, the opener's custom parameters supply the
 * bill type, the fields already chosen, their renames, and fields to hide. These produce one row
 * per field, with earlier choices pre-ticked and numbered. On OK the ticked rows are validated,
 * sorted by their position value and returned as display name, property name and rename triples
 * before the form closes. Unticking a row clears its rename and position.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 单据流程字段选择动态表单插件
 */
public class IDIBillFlowFieldFormPlugin extends AbstractFormPlugin {
    private static final String FIELD_ENTRYENTITY = "entryentity";
    private static final String FIELD_PROPDISPLAYNAME = "propdisplayname";
    private static final String FIELD_PROPNAME = "propname";
    private static final String BILL_TYPE_NUMBER = "billtypenumber";
    /**
     * selectfields is a JSON array of property columns in display order, and showtotalcolumn holds
     * the matching renames joined by "、" at the same indexes.
     */
    private static final String CUSTOM_SELECTFIELDS = "selectfields";
    private static final String CONTROL_BTNOK = "btnok";
    private static final String CUSTOM_ONLYHEADFIELD = "onlyheadfield";
    private static final String CONTROL_LIMITFIELDS = "limitfields";
    private static final String RENAME = "rename";
    private static final String CHECKBOX_FIELD = "checkboxfield";
    private static final String POSITION = "position";
    private static final String SHOW_TOTAL_COLUMN = "showtotalcolumn";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is listened for; click reacts to no other control.
        addClickListeners(new String[]{CONTROL_BTNOK});
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String billType = fsp.getCustomParam(BILL_TYPE_NUMBER);
        // Without a bill type number the entry stays empty.
        if (!StringUtils.isEmpty(billType)) {
            // 已选字段
            String fields = fsp.getCustomParam(CUSTOM_SELECTFIELDS);
            List<String> selectedList = StringUtils.isNotEmpty(fields) ? IDIJSONUtils.jsonCastToList(fields, String.class) : null;
            // 非列表字段
            Boolean isOnlyHeadField = fsp.getCustomParam(CUSTOM_ONLYHEADFIELD);
            // 限制的字段
            String limitField = fsp.getCustomParam(CONTROL_LIMITFIELDS);
            // 合计、汇总字段中文名称可以重命名
            String showTotalColumn = fsp.getCustomParam(SHOW_TOTAL_COLUMN);
            String[] totalColumnArr = StringUtils.isNotEmpty(showTotalColumn) ? showTotalColumn.split("、") : null;

            //数据对象
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
            EntityTypeUtil helper = new EntityTypeUtil();
            // Each column map carries entryEntity, fieldName and fieldCaption; the onlyheadfield
            // parameter is passed through unchanged.
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, isOnlyHeadField);

            // The five fields must be added in this order, because every addRow array below fills
            // them by position: checkbox, display name, property name, rename, position.
            TableValueSetter tvs = new TableValueSetter(new String[0]);
            tvs.addField("checkboxfield", new Object[0]);
            tvs.addField("propdisplayname", new Object[0]);
            tvs.addField("propname", new Object[0]);
            tvs.addField("rename", new Object[0]);
            tvs.addField("position", new Object[0]);
            for (Map<String, Object> map : cols) {
                String entryEntity = (String) map.get("entryEntity");
                String fieldName = (String) map.get("fieldName");
                String fieldCaption = (String) map.get("fieldCaption");

                // 排除配置中的限制的字段
                if (StringUtils.isNotEmpty(limitField) && limitField.contains(fieldName)) {
                    continue;
                }

                String propertyColumn = fieldName;
                // Entry fields get a qualified column, e.g. entry entity entry1 with field qty
                // gives entry1.qty; header fields, with an empty entry entity or one equal to the
                // bill type, stay as qty.
                if (StringUtils.isNotEmpty(entryEntity) && !billType.equals(entryEntity)) {
                    propertyColumn = entryEntity + "." + fieldName;
                }

                // A previously chosen field is ticked and its position is its 1-based index in
                // selectfields, e.g. the third element gets "3".
                if (selectedList != null && selectedList.contains(propertyColumn)) {
                    String positionNumber = "";
                    int indexOfSelectedList = 0;
                    for (int k = 0; k < selectedList.size(); k++) {
                        if (selectedList.get(k).equals(propertyColumn)) {
                            indexOfSelectedList = k;
                            positionNumber = String.valueOf(k + 1);
                            break;
                        }
                    }
                    // The rename at the same index is used only when it exists and differs from
                    // the caption; a piece equal to the caption leaves the rename empty.
                    if (totalColumnArr != null && totalColumnArr.length > 0 && indexOfSelectedList < totalColumnArr.length && totalColumnArr[indexOfSelectedList] != null && !totalColumnArr[indexOfSelectedList].equals(fieldCaption)) {
                        tvs.addRow(new Object[]{Boolean.TRUE, fieldCaption, propertyColumn, totalColumnArr[indexOfSelectedList], positionNumber});
                    } else {
                        tvs.addRow(new Object[]{Boolean.TRUE, fieldCaption, propertyColumn, "", positionNumber});
                    }
                } else {
                    tvs.addRow(new Object[]{Boolean.FALSE, fieldCaption, propertyColumn, "", ""});
                }
            }

            // All rows are created in one batch between beginInit and endInit, and updateView then
            // refreshes the entry on the page.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow(FIELD_ENTRYENTITY, tvs);
            model.endInit();
            this.getView().updateView(FIELD_ENTRYENTITY);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
            int totalRowCount = this.getModel().getEntryRowCount(FIELD_ENTRYENTITY);
            // The helper returns true when at most four rows are ticked, so five or more stop here
            // before any position checks.
            if (!isExceedMaxCheckedRows(totalRowCount)) {
                this.getView().showTipNotification(ResManager.loadKDString("最多只能选择4个字段。", "IDIBillFlowFieldFormPlugin_0", "data-idi-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> resultMap = getMessageFromCheckedRow(totalRowCount);
            if (resultMap != null) {
                String notCheckedPositionRow = (String) resultMap.get("notCheckedPositionRow");
                // Missing positions are reported before duplicates, and either report keeps the
                // form open.
                if (StringUtils.isNotEmpty(notCheckedPositionRow)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写第%s行的展示顺序。", "IDIBillFlowFieldFormPlugin_1", "data-idi-formplugin", new Object[0]), notCheckedPositionRow));
                    return;
                }
                String repeatPositionRow = (String) resultMap.get("repeatPositionRow");
                if (StringUtils.isNotEmpty(repeatPositionRow)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行的展示顺序重复。", "IDIBillFlowFieldFormPlugin_2", "data-idi-formplugin", new Object[0]), repeatPositionRow));
                    return;
                }
                // Only ticked rows that have a position are in this list, in row order; it may be
                // empty when nothing is ticked.
                List<Integer> indexList = (List<Integer>) resultMap.get("checkedPositionRowIndex");
                if (!CollectionUtils.isEmpty(indexList)) {
                    // 冒泡排序
                    for (int i = 0; i < indexList.size() - 1; i++) {
                        for (int j = 0; j < indexList.size() - 1 - i; j++) {
                            String leftPositionStr = (String) this.getModel().getValue(POSITION, indexList.get(j));
                            int leftPosition = Integer.parseInt(leftPositionStr);
                            String rightPositionStr = (String) this.getModel().getValue(POSITION, indexList.get(j + 1));
                            int rightPosition = Integer.parseInt(rightPositionStr);
                            if (leftPosition > rightPosition) {
                                int temp = indexList.get(j);
                                indexList.set(j, indexList.get(j + 1));
                                indexList.set(j + 1, temp);
                            }
                        }
                    }
                    //回传字段显示名称，字段标识，字段重命名
                    String[][] fields = new String[indexList.size()][3];
                    int i = 0;
                    for (int checkedIndex : indexList) {
                        String[] row = new String[3];
                        row[0] = (String) this.getModel().getValue(FIELD_PROPDISPLAYNAME, checkedIndex);
                        row[1] = (String) this.getModel().getValue(FIELD_PROPNAME, checkedIndex);
                        row[2] = (String) this.getModel().getValue(RENAME, checkedIndex);
                        fields[i] = row;
                        i++;
                    }
                    this.getView().returnDataToParent(fields);
                } else {
                    // With nothing ticked the parent still receives a result, an array with zero
                    // rows.
                    String[][] fields = new String[0][3];
                    this.getView().returnDataToParent(fields);
                }
            }
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reads the entry's focused row, the one whose checkbox the user just changed.
        int currentRow = this.getModel().getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        String key = e.getProperty().getName();
        switch (key) {
            case CHECKBOX_FIELD:
                boolean isChecked = (Boolean) this.getModel().getValue(CHECKBOX_FIELD, currentRow);
                // Clearing rename and position when a row is unticked keeps its stale values out
                // of the next OK validation and out of the returned data.
                if (!isChecked) {
                    this.getModel().setValue(RENAME, "");
                    this.getModel().setValue(POSITION, "");
                }
                break;
        }
    }

    /**
     * 判断是否超过最大选择行数
     */
    private boolean isExceedMaxCheckedRows(int totalRowCount) {
        // Counts ticked rows across the whole entry; the checkbox value is unboxed, so each row
        // must hold a non-null Boolean.
        int totalCheckedRowsCount = 0;
        for (int i = 0; i < totalRowCount; i++) {
            boolean hasBeenChecked = (Boolean) this.getModel().getValue(CHECKBOX_FIELD, i);
            if (hasBeenChecked) {
                totalCheckedRowsCount++;
            }
        }
        return totalCheckedRowsCount <= 4;
    }

    /**
     * Returns a map, never null, holding checkedPositionRowIndex, plus notCheckedPositionRow and
     * repeatPositionRow only when there is something to report.
     */
    private Map<String, Object> getMessageFromCheckedRow(int totalRowCount) {
        StringBuilder notCheckedPositionRow = new StringBuilder();
        List<Integer> checkedPositionRowIndex = new ArrayList<>();
        Map<Integer, String> checkedPositionMap = new HashMap<>();
        StringBuilder repeatPositionRow = new StringBuilder();
        for (int i = 0; i < totalRowCount; i++) {
            boolean hasBeenChecked = (Boolean) this.getModel().getValue(CHECKBOX_FIELD, i);
            if (hasBeenChecked) {
                String positionStr = (String) this.getModel().getValue(POSITION, i);
                if (StringUtils.isEmpty(positionStr)) {
                    // Row numbers are stored 1-based with a leading comma, e.g. rows 2 and 5 give
                    // ",2,5", and the comma is stripped at the end.
                    notCheckedPositionRow.append(',').append(i + 1);
                } else {
                    // Positions are parsed as integers, so "01" and "1" count as the same
                    // position, and non-numeric text throws NumberFormatException.
                    Integer position = Integer.valueOf(positionStr);
                    // The map groups 0-based row indexes by position; a position shared by rows 0
                    // and 3 ends up as "0,3".
                    if (checkedPositionMap.get(position) != null) {
                        StringBuilder repeatPositionRowIndex = new StringBuilder(checkedPositionMap.get(position));
                        checkedPositionMap.put(position, repeatPositionRowIndex.append(',').append(i).toString());
                    } else {
                        checkedPositionMap.put(position, String.valueOf(i));
                    }
                    checkedPositionRowIndex.add(i);
                }
            }
        }
        // Each group with a comma becomes a 1-based bracketed list, e.g. "0,3" appends "、(1,4)";
        // the leading "、" is cut off below, leaving "(1,4)".
        for (String rowsNumber : checkedPositionMap.values()) {
            if (StringUtils.isNotEmpty(rowsNumber) && rowsNumber.indexOf(',') > -1) {
                repeatPositionRow.append("、(");
                for (String rowNumber : rowsNumber.split(",")) {
                    if (repeatPositionRow.toString().endsWith("(")) {
                        repeatPositionRow.append(Integer.parseInt(rowNumber) + 1);
                    } else {
                        repeatPositionRow.append(',').append(Integer.parseInt(rowNumber) + 1);
                    }
                }
                repeatPositionRow.append(')');
            }
        }

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("checkedPositionRowIndex", checkedPositionRowIndex);
        if (notCheckedPositionRow.length() > 0) {
            resultMap.put("notCheckedPositionRow", notCheckedPositionRow.substring(1, notCheckedPositionRow.length()));
        }
        if (repeatPositionRow.length() > 0) {
            resultMap.put("repeatPositionRow", repeatPositionRow.substring(1, repeatPositionRow.length()));
        }
        return resultMap;
    }
}
