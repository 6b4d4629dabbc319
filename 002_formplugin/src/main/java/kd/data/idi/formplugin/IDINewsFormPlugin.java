/*
 * Runs a dialog where the user picks which information types, keyed news and businfo, to check,
 * and hands the choices back to the form that opened it as JSON. When the dialog opens,
 * afterCreateNewData fills the news-count drop-down with 1 to 3 and fills the field drop-down from
 * the entity named in the show parameters. It then restores earlier choices from the detailConfig
 * JSON. Clicking OK runs preVerity and may first show a disclaimer, whose answer comes back
 * through closedCallBack. getReturnData then builds a NewsConfig from the model, and
 * returnDataToParent sends it and closes the view. urlMap pairs each type checkbox with its URL
 * field and is used both when saving and when restoring.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsInfo;
import kd.data.idi.data.show.BusinessCatalogs;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIJSONUtils;

/**
 * <p>
 * 新闻、工商信息检查参数 动态表单插件
 * </p>
 */
public class IDINewsFormPlugin extends AbstractFormPlugin {
    // region 定义常量

    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    /**
     * Names the entity whose filterable fields fill the field drop-down; the same value is copied
     * into the returned NewsConfig.
     */
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
    /**
     * Read as a string; a blank value counts as false when it is passed to getFilterColumns.
     */
    private static final String CustomParam_ONLYHEADFIELD = "onlyheadfield";

    private static final String Key_BTNOK = "btnok";
    private static final String Key_BUSINFO_URL = "businfourl";
    private static final String Key_CHECK_BUSINFO = "businfo";
    private static final String Key_CHECK_NEWS = "news";
    private static final String Key_LIST_FIELD = "list_field";
    private static final String Key_NEWS_URL = "newsurl";
    /**
     * Drop-down for the number of news items, which initNewsCount fills with the values 1, 2 and
     * 3.
     */
    private static final String Key_NEWS_COUNT = "newscount";

    /**
     * Action id expected back from the disclaimer dialog; closedCallBack compares it ignoring
     * case.
     */
    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";
    /**
     * Show parameter read as a Boolean; when it is true and the disclaimer is not yet accepted, OK
     * shows the disclaimer instead of returning data.
     */
    private static final String Key_IS_ENABLE = "is_enable";

    // endregion

    // region 定义变量

    private static Log logger = LogFactory.getLog(IDINewsFormPlugin.class);

    /**
     * Maps each type checkbox key to the key of its URL field, e.g. news to newsurl. getReturnData
     * reads the URL through it, and afterCreateNewData writes restored URLs through it.
     */
    private Map<String, String> urlMap = new HashMap<String, String>() {
        {
            put(Key_CHECK_NEWS, Key_NEWS_URL);
            put(Key_CHECK_BUSINFO, Key_BUSINFO_URL);
        }
    };

    // endregion

    // region 重写

    @Override
    public void initialize() {
        super.initialize();

        // Without this registration, clicks on the OK button would never reach click.
        this.addClickListeners(Key_BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String actionKey = ctl.getKey();
        switch (actionKey) {
            case Key_BTNOK:
                // region 返回编辑数据
                if (!preVerity()) {
                    // preVerity has already shown the reason, so the dialog simply stays open.
                    return;
                }
                IFormView view = this.getView();

                // 未接受免责声明时先弹出免责声明
                Boolean isEnable = (Boolean) view.getFormShowParameter().getCustomParam(Key_IS_ENABLE);
                // Returning here defers the save: the disclaimer's answer arrives later in
                // closedCallBack, which calls returnDataToParent itself on acceptance.
                if (!IDIDisclaimerUtil.disclaimerStatus() && isEnable) {
                    IDIDisclaimerUtil.showDisclaimer(view, this);
                    return;
                }

                this.returnDataToParent(view);

                // endregion
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The answer is a string, and only text that Boolean.parseBoolean reads as true lets the
        // data go back; anything else, including null, shows the tip and keeps the dialog open.
        String returnData = (String) closedCallBackEvent.getReturnData();
        if (CLOSED_CALLBACK_DISCLAIMER.equalsIgnoreCase(actionId)) {
            IFormView view = this.getView();
            if (Boolean.parseBoolean(returnData)) {
                returnDataToParent(view);
            } else {
                view.showTipNotification(ResManager.loadKDString("未接受免责声明，不允许保存新闻类检查项。", "IDINewsFormPlugin_4",
                        "data-idi-formplugin", new Object[] {}));
            }
        }
    }

    /**
     * 返回保存配置
     */
    private void returnDataToParent(IFormView view) {
        // 返回编辑数据
        String returnData = this.getReturnData();

        // 返回编辑数据 并关闭页面
        view.returnDataToParent(returnData);
        // The view closes only after the data has been handed back, so the opener receives the
        // JSON before this form goes away.
        view.close();
    }

    // endregion

    // region 验证

    /**
     * 前端提交验证
     */
    private boolean preVerity() {
        // Only the key set is used here: at least one of the two type checkboxes must be ticked.
        Map<String, String> checkboxMap = new HashMap<String, String>() {
            {
                put(Key_CHECK_NEWS, Key_NEWS_URL);
                put(Key_CHECK_BUSINFO, Key_BUSINFO_URL);
            }
        };

        boolean isNewsTypeNull = true;
        // region 验证 [资讯类型] 和 [工商信息类型]
        for (String key : checkboxMap.keySet()) {
            boolean result = (boolean) getModel().getValue(key);
            if (result) {
                isNewsTypeNull = false;
            }
        }
        if (isNewsTypeNull) {
            // 请选择“资讯类型”。
            getView().showErrorNotification(ResManager.loadKDString("请选择“资讯类型”。", "IDINewsFormPlugin_0",
                    "data-idi-formplugin", new Object[] {}));
            return false;
        }

        // 验证 工商检查项参数
        boolean checkBusinfo = (Boolean) getModel().getValue(Key_CHECK_BUSINFO);
        // When businfo is ticked, between 1 and 5 BusinessCatalogs fields must be ticked, e.g. six
        // ticked gives count 6 and the save is refused.
        if (checkBusinfo) {
            int count = 0;
            for (BusinessCatalogs option : BusinessCatalogs.values()) {
                boolean result = (boolean) this.getModel().getValue(option.getField());
                if (result) {
                    count++;
                }
            }
            if (count == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“工商信息类型”。", "IDINewsFormPlugin_2",
                        "data-idi-formplugin", new Object[] {}));
                return false;
            }
            if (count > 5) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("“展示工商信息”最多勾选5项。", "IDINewsFormPlugin_3", "data-idi-formplugin", new Object[] {}));
                return false;
            }
        }
        // endregion
        return true;
    }

    // endregion

    // region 辅助方法

    /**
     * 从前端取出配置参数 作为本表单返回数据
     */
    private String getReturnData() {
        // The order of this array sets the order of the NewsInfo entries: news first, then
        // businfo.
        String[] checkBoxArr = new String[] {Key_CHECK_NEWS, Key_CHECK_BUSINFO};

        NewsConfig newsConfig = new NewsConfig();
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        newsConfig.setEntityNumber(entityNumber);

        String fieldName = (String) getModel().getValue(Key_LIST_FIELD);
        // An empty choice leaves the field name unset on the config.
        if (StringUtils.isNotEmpty(fieldName)) {
            newsConfig.setFiledName(fieldName);
        }

        List<NewsInfo> showTypes = new ArrayList<>();
        for (String s : checkBoxArr) {
            Boolean value = (Boolean) this.getModel().getValue(s);
            if (value) {
                NewsInfo newsInfo = new NewsInfo();
                if (s.equalsIgnoreCase(Key_CHECK_NEWS)) {
                    // Only the news entry carries a count; the businfo entry leaves it unset.
                    String newsCount = (String) this.getModel().getValue(Key_NEWS_COUNT);
                    newsInfo.setNewsCount(newsCount);
                }

                // The URL comes from the field paired in urlMap, e.g. s = businfo reads the value
                // of businfourl.
                String url = (String) this.getModel().getValue(urlMap.get(s));
                newsInfo.setNewsType(s);
                newsInfo.setUrl(url);
                showTypes.add(newsInfo);
            }
        }
        newsConfig.setNewsType(showTypes);

        // business_catalogs

        boolean isBusInfo = (Boolean) this.getModel().getValue(Key_CHECK_BUSINFO);
        // Catalogs are written only when businfo is ticked, otherwise the list stays unset. Each
        // ticked enum field adds its keyword, in enum order.
        if (isBusInfo) {
            List<String> catalogs = new ArrayList<>();
            for (BusinessCatalogs option : BusinessCatalogs.values()) {
                boolean result = (boolean) this.getModel().getValue(option.getField());
                if (result) {
                    catalogs.add(option.getKeyWord());
                }
            }
            newsConfig.setBusinessCatalogs(catalogs);
        }

        return IDIJSONUtils.toJsonString(newsConfig);
    }

    /**
     * 新页面加载完成事件，初始化生命周期接口
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 赋初始值
        this.initNewsCount();

        // The count drop-down was filled just above, before any stored count is written into it
        // below; each show parameter may be absent, and its step is then skipped.
        IFormView view = this.getView();
        String entityNumber = (String) view.getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        String onlyHeadField = (String) view.getFormShowParameter().getCustomParam(CustomParam_ONLYHEADFIELD);
        String detailConfig = (String) view.getFormShowParameter().getCustomParam(CustomParam_DETAIL_CONFIG);

        // 获取要过滤的字段
        if (StringUtils.isNotEmpty(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType,
                    StringUtils.isBlank(onlyHeadField) ? false : Boolean.parseBoolean(onlyHeadField));
            List<ComboItem> comboItems = this.createComboItem(entityNumber, cols);
            // createComboItem returns null only when cols is null; the drop-down then keeps
            // whatever items it already has.
            if (comboItems != null) {
                ComboEdit comboEdit = (ComboEdit) this.getControl(Key_LIST_FIELD);
                comboEdit.setComboItems(comboItems);
            }

        }

        // 初始化已选列表
        if (StringUtils.isNotEmpty(detailConfig)) {
            // Rebuilds the config produced earlier by getReturnData so its choices can be written
            // back into the model.
            NewsConfig newsConfig = (NewsConfig) IDIJSONUtils.cast(detailConfig, NewsConfig.class);
            // 赋值给[企业编码字段]
            this.getModel().setValue(Key_LIST_FIELD, newsConfig.getFiledName());

            List<NewsInfo> newsTypes = newsConfig.getNewsType();
            // Returning here also skips the catalog restore, so a config without types restores
            // only the field name.
            if (newsTypes == null) {
                // 没有资讯类型配置
                return;
            }
            for (NewsInfo info : newsTypes) {
                String type = info.getNewsType();
                String url = info.getUrl();
                // The stored type is used directly as the checkbox key and is mapped through
                // urlMap to its URL field, e.g. businfo ticks businfo and writes businfourl.
                this.getModel().setValue(type, Boolean.TRUE);
                this.getModel().setValue(urlMap.get(type), url);

                // Only numeric counts are restored; if several entries carry one, the last numeric
                // value wins.
                if (StringUtils.isNumericString(info.getNewsCount())) {// 资讯数量
                    this.getModel().setValue(Key_NEWS_COUNT, info.getNewsCount());
                }
            }
            List<String> catalogs = newsConfig.getBusinessCatalogs();
            if (catalogs == null || catalogs.isEmpty()) {
                // 没有工商信息检查项
                return;
            }
            for (String option : catalogs) {
                // 工商信息检查项
                BusinessCatalogs selectEnum = null;
                // Linear search maps each stored keyword back to its enum; a keyword that no enum
                // matches is skipped.
                for (BusinessCatalogs optionEnum : BusinessCatalogs.values()) {
                    if (optionEnum.getKeyWord().equals(option)) {
                        selectEnum = optionEnum;
                        break;
                    }
                }
                if (selectEnum != null) {
                    this.getModel().setValue(selectEnum.getField(), Boolean.TRUE);
                }
            }
        }

    }

    /**
     * 初始化资讯显示数量下拉项
     */
    private void initNewsCount() {
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(Key_NEWS_COUNT);

        // Builds three items with values "1" to "3", each captioned by formatting the localized
        // pattern with its number, e.g. i = 2 fills %d with 2.
        List<ComboItem> list = new ArrayList<>(3);
        for (int i = 1; i <= 3; i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(
                    new LocaleString(String.format(ResManager.loadKDString("%d 条", "IDINewsFormPlugin_1", "data-idi-formplugin",
                            new Object[] {}), i)));
            comboItem.setValue("" + i);
            list.add(comboItem);
        }
        comboEdit.setComboItems(list);
    }

    /**
     * 根据实体字段列表生成下拉项
     */
    private List<ComboItem> createComboItem(String entityNumber, List<Map<String, Object>> listNodes) {
        // null means no columns were found, and the caller then leaves the drop-down untouched.
        if (listNodes == null) {
            return null;
        }
        List<ComboItem> list = new ArrayList<>(listNodes.size());
        for (Map<String, Object> map : listNodes) {

            // Only entries whose fieldType is -9 become items; all other entries are skipped.
            int fieldType = (int) map.get("fieldType");
            if (fieldType != -9) {
                // 只保留字段类型为 -9 的字段
                continue;
            }
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");
            String fieldCaption = (String) map.get("fieldCaption");
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(fieldCaption);
            String value = fieldName;
            // A field from an entry other than the entity itself is given as entry.field, e.g.
            // entryEntity e1 and fieldName f give e1.f; otherwise the bare field name is used.
            if (!StringUtils.isEmpty(entryEntity)) {// 此字段在分录里面
                if (!entityNumber.equals(entryEntity)) {// 来源子体
                    value = entryEntity + "." + fieldName;
                }
            }

            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(localeString);
            comboItem.setValue(value);
            list.add(comboItem);
        }
        return list;
    }

    // endregion

}
