/*
 * Modal field picker. openBy passes in a map of available fields, from identifier to name,
 * together with a comma-separated list of identifiers already selected. afterCreateNewData writes
 * one entry row per available field, and afterBindData ticks the rows whose number appears in that
 * list. The OK button returns the ticked rows to the opener as an identifier-to-name map and then
 * closes the dialog. The opener receives the map through the close callback registered under the
 * actionId it supplied.
 */
package kd.data.idi.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择字段插件
 */
public class IDISelectFieldDialogPlugin extends AbstractFormPlugin {
    /**
     * Form id of the dialog that openBy opens; the two public parameter keys below are shared
     * between openBy and the event handlers.
     */
    private static final String FORMID = "idi_fieldselect";
    private static final String FIELD_FIELD_ENTRY = "field_entry";

    public static final String PARAM_HAD_SELECTFIELD = "had_selectField";
    public static final String PARAM_AVAILABLE_FIELD = "param_available_field";

    /**
     * 注册事件方法
     */
    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);

        // Only btnok is given a click listener, so click handles just that key.
        this.addClickListeners("btnok");
    }
    
    /**
     * 创建分录行后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        IFormView view = getView();

        // 取到打开者传进来的参数
        FormShowParameter fsp = view.getFormShowParameter();

        // 此处展示可以选择的字段（从fsp取出传来的值，放到【可选字段】列表里）
        @SuppressWarnings("unchecked")
        Map<String,String> availableFields = (Map<String,String>)fsp.getCustomParam("param_available_field");
        // Rows follow the map's iteration order; the map must be non-null because entrySet is
        // called on it directly, and an empty map leaves the grid without rows.
        Set<Map.Entry<String, String>> entries = availableFields.entrySet();
        if(entries.size()>0){
            model.beginInit();

            // All rows are created in one batch first and then filled by index i, which advances
            // in step with the entry loop.
            model.batchCreateNewEntryRow(FIELD_FIELD_ENTRY,entries.size());
            DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_FIELD_ENTRY);
            int i=0;
            for (Map.Entry<String,String> entry : entries) {
                DynamicObject dynamicObject = entryEntity.get(i);
                dynamicObject.set("name", entry.getValue());
                dynamicObject.set("number", entry.getKey());
                i++;
            }
            model.endInit();

            getView().updateView(FIELD_FIELD_ENTRY);
        }

    }

    /**
     * 绑定数据后
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 此处选择已经选择的字段（从fsp取出传来的值，放到已经选择的列表里）
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The already selected fields arrive as one comma-separated string of identifiers; a null
        // or empty string skips preselection.
        String hadSelectField = (String) fsp.getCustomParam(PARAM_HAD_SELECTFIELD);
        if(StringUtils.isNotEmpty(hadSelectField)){
            IDataModel model = this.getModel();
            int entryRowCount = model.getEntryRowCount(FIELD_FIELD_ENTRY);
            // Example: a,c with rows a, b, c selects indexes 0 and 2; identifiers with no matching
            // row are ignored, so j can end below the array size, and copyOf trims the unused
            // tail.
            Set<String> selectFieldSet = new HashSet<>(Arrays.asList(hadSelectField.split(",")));
            EntryGrid entryGrid = this.getControl(FIELD_FIELD_ENTRY);
            int[] selectIdx= new int[selectFieldSet.size()];
            int j =0;
            for (int i =0;i<entryRowCount;i++){
                if(selectFieldSet.contains(model.getValue("number",i))){
                    selectIdx[j++]=i;
                }
            }
           entryGrid.selectRows(Arrays.copyOf(selectIdx, j),0);
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);

        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();

        IDataModel model = getModel();
        IFormView view = getView();

        // 这个是{确定}按钮
        if("btnok".equals(key)){
            // 取到所有选中的分录行序号
            int entryRowCount = model.getEntryRowCount(FIELD_FIELD_ENTRY);
            EntryGrid entry = this.getControl(FIELD_FIELD_ENTRY);
            // Each ticked row's number and name become one map entry, so two ticked rows with the
            // same number keep the name that comes last.
            int[] selectRows = entry.getSelectRows();

            // 把选中行装配成 字段标识 -> 字段名称 的Map
            Map<String,String> choiceFields = new HashMap<>(entryRowCount);
            for(int selectRow : selectRows){
                Object number = model.getValue("number",selectRow);
                Object name = model.getValue("name",selectRow);
                choiceFields.put(number.toString(),name.toString());
            }

            // The model is marked unchanged just before close, so the rows built when the dialog
            // opened do not count as pending edits when it shuts.
            model.setDataChanged(false);
            // 把这个Map作为返回值返回给主界面，调用代码里就可以得到
            view.returnDataToParent(choiceFields);

            // 关闭对话框
            view.close();
        }
    }

    /**
     * 供外部调用的 静态形式
     */
    public static void openBy(AbstractFormPlugin plugin, Map<String,String> availableField, String selectField,String actionId){
        // 下面是创建一个表单对象，也就是我们要打开的表单
        FormShowParameter fsp = new FormShowParameter();
        // 设置为模态对话框
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 表单标识
        fsp.setFormId(FORMID);
        // 对话框标题
        fsp.setCaption(ResManager.loadKDString("请选择", "IDISelectFieldDialogPlugin_0", "data-idi-formplugin"));
        // 可选字段，key为字段标识，value为字段名称
        fsp.setCustomParam(PARAM_AVAILABLE_FIELD,availableField);
        // 已经选择的值
        fsp.setCustomParam(PARAM_HAD_SELECTFIELD, selectField);

        // 设置对话框关闭回调
        fsp.setCloseCallBack(new CloseCallBack(plugin,actionId));
        // showForm runs on the calling plugin's view, and the map passed to returnDataToParent
        // arrives at the CloseCallBack built from that plugin and actionId.
        plugin.getView().showForm(fsp);
    }
}
