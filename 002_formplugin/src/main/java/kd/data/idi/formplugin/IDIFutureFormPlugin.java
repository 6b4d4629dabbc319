/*
 * Lets a user pick a target bill type and, from that bill's fields, a left and a right timeline
 * field plus a hover field, then sends the choice back to the opening form as JSON. When the form
 * opens, afterCreateNewData fills the three combos from the entity named in the custom params and
 * restores any saved detail config. Changing the target later rebuilds the combos and clears the
 * picks. Pressing OK validates, builds a TimeLine and returns it with the target's primary key,
 * then closes.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.TimeLine;
import kd.data.idi.util.IDIJSONUtils;

public class IDIFutureFormPlugin extends AbstractFormPlugin
{
    /**
     * Keys shared with the opening form: the custom params it passes in, the control keys of this
     * form, and the two keys of the map returned on OK.
     */
    public static final String CustomParam_DETAIL_CONFIG  = "detailConfig";
    public static final String CustParamKey_ENTITY_NUMBER = "entitynumber";
    public static final String CustomParam_ONLYHEADFIELD  = "onlyheadfield";
    public static final String Key_BTN_OK                 = "btn_ok";
    public static final String Key_ROW_ROWFIELDLEFT       = "rowfieldleft";
    public static final String Key_ROW_ROWFIELDRIGHT      = "rowfieldright";
    public static final String Key_HOVER_COMBO            = "hover_combo";
    public static final String Key_TARGET                 = "target";
    public static final String PARAM_CONFIG               = "config";
    public static final String PARAM_BILLTYPE             = "billType";

    @Override
    public void initialize()
    {
        super.initialize();
        // Only the OK button needs a click listener; the target field reacts through
        // propertyChanged instead.
        addClickListeners(Key_BTN_OK);
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String ctlKey = ctl.getKey();
        switch (ctlKey)
        {

        case Key_BTN_OK:
            // validate shows its own notification and returns false, leaving the form open, so
            // nothing is returned until the target and both timeline fields are set.
            if (validate())
            {
                final TimeLine lineConfig = getReturnData();
                Map<String, Object> result = new HashMap<>();
                result.put(PARAM_CONFIG, lineConfig);
                // The target cannot be null here because validate checked it; its primary key goes
                // under billType, so the parent learns which bill type the line config applies to.
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(Key_TARGET);
                result.put(PARAM_BILLTYPE, dynamicObject.getPkValue());
                getView().returnDataToParent(IDIJSONUtils.toJsonString(result));
                getView().close();
            }
            break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        // Either param may be null; a missing entity number makes getSrcFieldItems return an empty
        // list, and a missing onlyheadfield counts as false.
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);

        String onlyHeadField = (String) getView().getFormShowParameter().getCustomParam(CustomParam_ONLYHEADFIELD);
        // Combos are filled straight from the entity number first, so they hold items even when no
        // target gets set below.
        initComboField(entityNumber, onlyHeadField);
        fillField(entityNumber);
    }

    private void fillField(String entityNumber)
    {
        if (StringUtils.isNotEmpty(entityNumber))
        {
            // Setting the target fires propertyChanged, which rebuilds the combos for this entity
            // with the onlyHeadField param and clears the three fields, so it comes before they are
            // restored.
            getModel().setValue(Key_TARGET, entityNumber);
        }
        String detailData = (String) getView().getFormShowParameter().getCustomParam(CustomParam_DETAIL_CONFIG);
        if (StringUtils.isNotEmpty(detailData))
        {
            // The saved config is a serialized TimeLine whose row fields are read by position, so
            // it must hold at least two entries: index 0 is the left field and index 1 the right,
            // the order getReturnData writes them in.
            final TimeLine timeLine = IDIJSONUtils.cast(detailData, TimeLine.class);
            List<String> rowFields = timeLine.getRowFields();
            final String remark = timeLine.getRemark();
            getModel().setValue(Key_ROW_ROWFIELDLEFT, rowFields.get(0));
            getModel().setValue(Key_ROW_ROWFIELDRIGHT, rowFields.get(1));
            getModel().setValue(Key_HOVER_COMBO, remark);
        }
    }

    private void initComboField(String entityNumber, String onlyHeadField)
    {
        List<List<ComboItem>> fieldItems = IDIFutureFormPlugin.this.getSrcFieldItems(entityNumber, onlyHeadField);
        // An empty list means no entity number was given; the combos then keep whatever items they
        // already had.
        if (!fieldItems.isEmpty())
        {
            // Index 0 holds only date and datetime fields and goes to the left combo; index 1
            // holds all other fields and is shared by the right and hover combos.
            ComboEdit firstFiled = (ComboEdit) getControl(Key_ROW_ROWFIELDLEFT);
            firstFiled.setComboItems(fieldItems.get(0));
            ComboEdit secondFiled = (ComboEdit) getControl(Key_ROW_ROWFIELDRIGHT);
            secondFiled.setComboItems(fieldItems.get(1));
            ComboEdit srcFiled = (ComboEdit) getControl(Key_HOVER_COMBO);
            srcFiled.setComboItems(fieldItems.get(1));
        }
    }

    private List<List<ComboItem>> getSrcFieldItems(String entityNumber, String onlyHeadField)
    {
        List<List<ComboItem>> currColl = new ArrayList<List<ComboItem>>();
        // 加载该实体的字段，生成下拉框
        if (StringUtils.isNotEmpty(entityNumber))
        {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 找出该实体所有可以做集成的字段
            EntityTypeUtil helper = new EntityTypeUtil();

            // onlyHeadField is parsed only when not blank, so "true" in any case restricts to head
            // fields, while a missing, blank or other value keeps entry fields too.
            List<Map<String, Object>> cols =
                    helper.getFilterColumns(entityType, !StringUtils.isBlank(onlyHeadField) ? Boolean.parseBoolean(onlyHeadField) : false);
            currColl = createComboItem(entityNumber, cols);
        }
        return currColl;
    }

    /**
     * 转换为ComboItem
     */
    private List<List<ComboItem>> createComboItem(String entityNumber, List<Map<String, Object>> listNodes)
    {
        if (listNodes == null)
        {
            return null;
        }
        List<ComboItem> list = new ArrayList<ComboItem>(listNodes.size());
        // The result always has two lists in a fixed order, date fields first, even when one is
        // empty; initComboField relies on that when it reads both indexes.
        List<ComboItem> dateList = new ArrayList<ComboItem>(10);
        List<List<ComboItem>> result = new ArrayList<>(2);
        result.add(dateList);
        result.add(list);
        for (Map<String, Object> map : listNodes)
        {
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");
            String fieldCaption = (String) map.get("fieldCaption");
            String type = (String) map.get("type");
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(fieldCaption);
            String value = fieldName;
            // Entry fields get the entry key as a prefix, e.g. entryEntity "entry1" and fieldName
            // "qty" give "entry1.qty"; head fields, whose entryEntity is empty or the entity
            // itself, keep the bare name.
            if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity))
            {
                value = entryEntity + '.' + fieldName;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(localeString);
            comboItem.setValue(value);
            // Only the type strings "datetime" and "date" count as dates; any other or missing
            // type goes to the general list.
            if ("datetime".equals(type) || "date".equals(type))
            {
                dateList.add(comboItem);
            }
            else
            {
                list.add(comboItem);
            }
        }
        return result;
    }

    private TimeLine getReturnData()
    {
        TimeLine timeLine = new TimeLine();
        List<String> rowFields = new ArrayList<>();
        String fieldLeft = (String) getModel().getValue(Key_ROW_ROWFIELDLEFT);
        String fieldRight = (String) getModel().getValue(Key_ROW_ROWFIELDRIGHT);
        rowFields.add(fieldLeft);
        rowFields.add(fieldRight);
        timeLine.setRowFields(rowFields);
        String remark = (String) getModel().getValue(Key_HOVER_COMBO);
        timeLine.setRemark(remark);
        return timeLine;
    }

    private boolean validate()
    {
        // Checks stop at the first failure, so only one notification shows at a time; the hover
        // field is optional and not checked.
        DynamicObject target = (DynamicObject) getModel().getValue(Key_TARGET);
        if (target == null)
        {
            // 请录入“目标单类型”。
            getView().showErrorNotification(ResManager.loadKDString("请录入“目标单类型”。", "IDIFutureFormPlugin_1", "data-idi-formplugin", new Object[0]));
            return false;
        }

        String fieldLeft = (String) getModel().getValue(Key_ROW_ROWFIELDLEFT);
        String fieldRight = (String) getModel().getValue(Key_ROW_ROWFIELDRIGHT);
        if (StringUtils.isEmpty(fieldLeft) || StringUtils.isEmpty(fieldRight))
        {
            // 请填写时间轴左侧和右侧字段。
            getView().showErrorNotification(ResManager.loadKDString("请填写时间轴左侧和右侧字段。", "IDIFutureFormPlugin_0", "data-idi-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String property = e.getProperty().getName();
        // Only the first change in the set is read. For the target it is a DynamicObject whose
        // primary key serves as the entity number; when the target is cleared, null leaves the
        // combo items as they were, but the three picks below are still cleared.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (Key_TARGET.equalsIgnoreCase(property))
        {
            // Switching the target rebuilds the combos for the new entity and clears the old
            // picks, because they may not exist there. Entry fields are included unless the
            // onlyHeadField param asks for head fields only.
            initComboField(newValue == null ? null : (String) ((DynamicObject) newValue).getPkValue(),
                    (String) getView().getFormShowParameter().getCustomParam(CustomParam_ONLYHEADFIELD));
            getModel().setValue(Key_ROW_ROWFIELDLEFT, null);
            getModel().setValue(Key_ROW_ROWFIELDRIGHT, null);
            getModel().setValue(Key_HOVER_COMBO, null);
        }
    }
}
