/*
 * Edits the link from a source bill to the general ledger: org field, book type, accounting
 * dimension, up to ten account views, an optional account, a source field and an optional start
 * condition. It returns them to the opening form as a GeneralLedger JSON string. When the form is
 * created, the org and source field combos are filled from the source bill's head fields, and any
 * saved config is written back. Changing the dimension clears the views and changing the views
 * clears the account, while the view picker is filtered to the chosen dimension. The start
 * condition is edited in a modal child form and kept twice: readable text in startcondition and
 * its JSON in startcondition_json.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 总账
 */
public class IDIGeneralLegalPlugin extends AbstractFormPlugin implements BeforeF7SelectListener
{

    private static final String Btn_OK                   = "btn_ok";
    /**
     * Custom params from the opening form: the source bill's entity number and the saved config to
     * restore.
     */
    private static final String CustParamKey_ENTITY_NUMBER              = "entitynumber";
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    // 组织字段
    private static final String Key_BILL_ORG          = "org";
    // 账簿类型
    private static final String Key_BILL_BOOKTYPE      = "booktype";
    // 会计科目
    private static final String Key_BILL_ACCOUNT      = "account";
    // 核算视图
    private static final String Key_BILL_ACCOUNTVIEW      = "accountview";
    // 对应融单字段（核算维度）
    private static final String Key_BILL_ASSTACTTYPE    = "asstacttype";
    /**
     * Combo of source bill fields whose items it shares with the org combo.
     */
    private static final String Key_BILL_SRCFIELD   = "srcfield";
    /**
     * 触发条件
     */
    private static final String Key_START_CONDITION   = "startcondition";
    /**
     * Hidden companion of startcondition holding the condition as JSON; getReturnData parses this
     * value, and the condition editor receives it.
     */
    private static final String Key_START_CONDITION_JSON   = "startcondition_json";

    /**
     * Custom param key under which the condition editor gets the current condition JSON.
     */
    private static final String CustParamKey_FORMULA       = "formula";

    /**
     * 触发条件回调Id
     */
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";

    @Override
    public void initialize()
    {
        super.initialize();
        // startcondition is clickable so that a click opens the condition editor.
        addClickListeners(Btn_OK, Key_START_CONDITION);
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Only the account view field gets this listener, so beforeF7Select sees no other field;
        // registration is skipped if the form has no such control.
        final BasedataEdit accountView = this.getControl(Key_BILL_ACCOUNTVIEW);
        if (accountView != null)
        {
            accountView.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String ctlKey = ctl.getKey();
        switch (ctlKey)
        {

        case Btn_OK:
            // 获取所有返回数据，传送到父窗口
            final DynamicObjectCollection accountView =
                    (DynamicObjectCollection) getModel().getValue(Key_BILL_ACCOUNTVIEW);
            // The views field is a multi-select collection; with more than ten rows a tip is shown
            // and the method returns, so the form stays open. Exactly ten rows pass.
            if (accountView.size() > 10)
            {
                getView().showTipNotification(ResManager.loadKDString("最大科目数量不能超过10个。",
                        "IDIGeneralLegalPlugin_0", "data-idi-formplugin", new Object[0]));
                return;
            }
            // The return value is one JSON string of a GeneralLedger built from the model's
            // current values.
            String returnData = getReturnData();
            getView().returnDataToParent(returnData);
            getView().close();
            break;
        case Key_START_CONDITION:
            showStartConditionForm();
            break;
        }
    }

    private String getReturnData()
    {
        GeneralLedger generalLedger = new GeneralLedger();
        DynamicObject bookType = (DynamicObject) getModel().getValue(Key_BILL_BOOKTYPE);
        // The book type is stored by its Long primary key; the account is optional and left unset
        // when empty.
        generalLedger.setBookTypeId((Long) bookType.getPkValue());
        DynamicObject account = (DynamicObject) getModel().getValue("account");
        if (account != null)
        {
            generalLedger.setAccountId((Long) account.getPkValue());
        }
        DynamicObjectCollection accountViews = (DynamicObjectCollection) getModel().getValue(Key_BILL_ACCOUNTVIEW);
        generalLedger.setAccountViewIds(
                accountViews.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        // Currency is always sent as 0.
        generalLedger.setCurrencyId(0l);
        String orgField = (String) getModel().getValue(Key_BILL_ORG);
        generalLedger.setOrgField(orgField);
        String srcField = (String) getModel().getValue(Key_BILL_SRCFIELD);
        generalLedger.setFieldNumber(srcField);
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(Key_BILL_ASSTACTTYPE);
        // The dimension contributes its id and its flexfield string, the same flexfield that
        // beforeF7Select uses to filter the views.
        Long pkValue = (Long) dynamicObject.getPkValue();
        String flexfield = dynamicObject.getString("flexfield");
        generalLedger.setAsstactTypeId(pkValue);
        generalLedger.setAsstactTypeFlexField(flexfield);
        // 设置触发条件
        final String startConditionJson = (String) getModel().getValue(Key_START_CONDITION_JSON);
        // Only a non-empty JSON is parsed, so a cleared condition leaves startCondition unset in
        // the result.
        if (startConditionJson != null && !startConditionJson.isEmpty())
        {
            generalLedger.setStartCondition(IDIJSONUtils.cast(startConditionJson, IDICondition.class));
        }
        return IDIJSONUtils.toJsonString(generalLedger);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        // Combos get their items before fillField, so the restored org and source field values are
        // found among them.
        this.initSrcField();
        this.fillField();
    }

    /**
     * 回填配置的信息
     */
    private void fillField()
    {
        final String detailConfig = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_DETAIL_CONFIG);
        if (StringUtils.isNotEmpty(detailConfig))
        {
            GeneralLedger generalLedger = IDIJSONUtils.cast(detailConfig, GeneralLedger.class);
            getModel().setValue(Key_BILL_ORG, generalLedger.getOrgField());
            // These setValue calls fire propertyChanged. Setting asstacttype clears accountview,
            // and setting accountview clears account. Views are therefore restored after
            // asstacttype, and the account after the views.
            getModel().setValue(Key_BILL_BOOKTYPE, generalLedger.getBookTypeId());
            getModel().setValue(Key_BILL_SRCFIELD, generalLedger.getFieldNumber());
            getModel().setValue(Key_BILL_ASSTACTTYPE, generalLedger.getAsstactTypeId());
            // 回显核算视图
            final List<Long> accountViewIds = generalLedger.getAccountViewIds();
            // An empty or missing view list falls back to a single id taken from the account; the
            // ids are then loaded as bd_accountview records to fill the multi-select field.
            final Object[] ids;
            if (!CollectionUtils.isEmpty(accountViewIds))
            {
                ids = accountViewIds.toArray();
            }
            else
            {
                // 如果参数缺失，则使用科目id赋值
                ids = new Object[]
                        { generalLedger.getAccountId() };
            }
            getModel().setValue(Key_BILL_ACCOUNTVIEW,
                    BusinessDataServiceHelper.loadFromCache(ids, "bd_accountview"));
            getModel().setValue("account", generalLedger.getAccountId());
            // 设置触发条件
            IDICondition startCondition = generalLedger.getStartCondition();
            // A saved condition restores both the readable text and the JSON, the same pair that
            // receiveStartCondition writes.
            if (startCondition != null)
            {
                String exprTran = getExprDesc(startCondition);
                getModel().setValue(Key_START_CONDITION, exprTran);
                getModel().setValue(Key_START_CONDITION_JSON,
                        IDIJSONUtils.toJsonString(startCondition));
            }

        }
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        final IDataModel model = getModel();
        final String key = e.getProperty().getName();
        // Only the first change in the set is read; its value matters just for the start condition
        // branch.
        final Object newValue = e.getChangeSet()[0].getNewValue();
        // 核算维度的逻辑
        if (Key_BILL_ACCOUNTVIEW.equals(key))
        {
            // Changing the views clears the account. With the branch below, a new dimension clears
            // the views and, through that nested change, the account as well.
            model.setValue(Key_BILL_ACCOUNT, null);
        }
        else if (Key_BILL_ASSTACTTYPE.equals(key))
        {
            model.setValue(Key_BILL_ACCOUNTVIEW, null);
        }
        else if (Key_START_CONDITION.equals(key) && StringUtils.isEmpty((String) newValue))
        {
            // Emptying the condition text also drops the JSON, so getReturnData no longer sends
            // the old condition.
            model.setValue(Key_START_CONDITION_JSON, null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent)
    {
        final String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // The show parameter is cast to a list parameter so that a filter can be placed on the
        // picker.
        ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        if (Key_BILL_ACCOUNTVIEW.equals(fieldKey))
        {

            DynamicObject asstactType = (DynamicObject) getModel().getValue(Key_BILL_ASSTACTTYPE);
            // Without a dimension there is nothing to filter by, so the picker is cancelled and a
            // tip is shown.
            if (asstactType == null)
            {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算维度。", "IDIGeneralLegalPlugin_1", "data-idi-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Only views with a check item entry whose asstactitem flexfield equals the chosen
            // dimension's flexfield are listed.
            QFilter qFilter =
                    new QFilter("checkitementry.asstactitem.flexfield", "=",
                            asstactType.getString("flexfield"));
            listFilterParameter.setFilter(qFilter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        final Object result = closedCallBackEvent.getReturnData();
        // Only the condition editor's callback is handled; its return data is taken as the
        // condition JSON string.
        if (ActionId_SET_START_CONDITION.equals(actionId))
        {
            receiveStartCondition((String) result);
        }
    }

    private void initSrcField()
    {
        // 加载该实体的字段，生成下拉框
        final List<ComboItem> srcFieldItems = getSrcFieldItems();
        // 融单字段和组织字段的数据源是同一个
        final String[] bills =
                new String[]
                        { Key_BILL_SRCFIELD, Key_BILL_ORG };
        for (String key : bills)
        {
            ComboEdit combo = this.getControl(key);
            combo.setComboItems(srcFieldItems);
        }
    }

    private List<ComboItem> getSrcFieldItems()
    {
        // An empty entity number yields an empty list, leaving both combos without items.
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        List<ComboItem> currColl = new ArrayList<ComboItem>();
        if (StringUtils.isNotEmpty(entityNumber))
        {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 找出该实体所有可以做集成的字段
            EntityTypeUtil helper = new EntityTypeUtil();
            // true limits the columns to head fields.
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);

            final Collection<IDataEntityProperty> fields = entityType.getAllFields().values();
            for (IDataEntityProperty property : fields)
            {
                // 基础资料类型
                if (property instanceof BasedataProp && property.getParent().getName().equals(entityNumber))
                {
                    // Head-level basedata fields are added as well. Since their parent is the
                    // entity itself, entryEntity ends up as the entity number and the caption as
                    // the field's display name, so createComboItem turns each one into the bare
                    // field name.
                    Map<String, Object> col = new HashMap<>(10);
                    List<String> parentEntry = new ArrayList<>(10);
                    List<String> parentCaption = new ArrayList<>(10);
                    parentCaption.add(property.getDisplayName().toString());
                    IDataEntityType parent = property.getParent();
                    while (!entityNumber.equals(parent.getName()))
                    {
                        parentEntry.add(0, parent.getName());
                        parentCaption.add(0, parent.getDisplayName().toString());
                        parent = parent.getParent();
                        if (parent == null)
                        {
                            break;
                        }
                    }
                    if (CollectionUtils.isEmpty(parentEntry) && parent != null)
                    {
                        parentEntry.add(parent.getName());
                    }
                    col.put("entryEntity", String.join(".", parentEntry));
                    col.put("fieldName", property.getName());
                    col.put("fieldCaption", String.join(".", parentCaption));
                    cols.add(col);
                }
            }
            currColl = createComboItem(entityNumber, cols);
        }
        return currColl;
    }

    /**
     * 转换为ComboItem
     */
    private List<ComboItem> createComboItem(String entityNumber, List<Map<String, Object>> listNodes)
    {
        // Returns null only for null input; otherwise it returns one item per map, in input order.
        if (listNodes == null)
        {
            return null;
        }
        List<ComboItem> list = new ArrayList<ComboItem>(listNodes.size());
        for (Map<String, Object> map : listNodes)
        {
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");
            String fieldCaption = (String) map.get("fieldCaption");
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(fieldCaption);
            String value = fieldName;
            // Only fields of other entries get a prefix, e.g. entryEntity "entry1" with fieldName
            // "qty" gives "entry1.qty".
            if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity))
            {
                value = entryEntity + '.' + fieldName;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(localeString);
            comboItem.setValue(value);
            list.add(comboItem);
        }
        return list;
    }

    /**
     * 展示触发条件表单页
     */
    private void showStartConditionForm()
    {
        final String sourceBill =
                (String) getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        // The current JSON, possibly null, is passed as formula so the editor opens on the
        // existing condition.
        final String conditionJson = (String) getModel().getValue(Key_START_CONDITION_JSON);
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("idi_condition_edit");
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, sourceBill);
        // closedCallBack matches this action id to send the editor's result to
        // receiveStartCondition.
        showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_START_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 接收返回的触发条件
     */
    private void receiveStartCondition(String result)
    {
        // An empty result leaves the current condition unchanged.
        if (!StringUtils.isEmpty(result))
        {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null)
            {
                final String exprTran = getExprDesc(condition);
                getModel().setValue(Key_START_CONDITION, exprTran);
                // The raw result string is stored as received, next to the text built from it.
                getModel().setValue(Key_START_CONDITION_JSON, result);
            }
        }
    }

    private String getExprDesc(IDICondition condition)
    {
        if (condition == null)
        {
            return "";
        }
        // Picks the text to show in this order: the description, then the translated expression,
        // then the raw expression. For example, an empty description and an empty exprTran fall
        // through to getExpression().
        final String handDesc = condition.getDescription().toString();
        if (StringUtils.isNotEmpty(handDesc))
        {
            return handDesc;
        }
        return StringUtils.isNotEmpty(condition.getExprTran())
                ? condition.getExprTran() : condition.getExpression();
    }
}
