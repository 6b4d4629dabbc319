/*
 * Drives the settings forms, each opened through FormTestData or a ListView the way the host opens
 * it. The news config's OK runs its field checks and then shows the disclaimer form, and accepting
 * it closes the news form with a NewsConfig JSON return. Parameter rows are written through
 * param(), which also drops the cached value so ParamFactory reads the stored one. The parameter
 * form and list check values, duplicates and preset or guarded rows, and saving or deleting
 * updates what ParamFactory returns. The API config, the attachment template list and the decision
 * extension bill are each checked for the rules their save, close or enable steps apply.
 */
package kd.data.idi.formplugin;

import static kd.data.idi.formplugin.FormTestData.bill;
import static kd.data.idi.formplugin.FormTestData.comboValues;
import static kd.data.idi.formplugin.FormTestData.declare;
import static kd.data.idi.formplugin.FormTestData.forgetDisclaimer;
import static kd.data.idi.formplugin.FormTestData.select;
import static kd.data.idi.formplugin.FormTestData.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.formplugin.decision.IDIDecisionExtInfoFormPlugin;
import kd.data.idi.util.IDIDisclaimerUtil;

/**
 * The settings forms: the news check item with its disclaimer, the parameter bill and its list, the
 * API config bill, the template list of the attachment check and the decision extension bill, each
 * opened as the host opens it and driven by the user.
 */
class SettingsPluginTest {
    private static final String BILL = "idi_t_setbill";
    private static final String PARAMS = "idi_param_config";

    @BeforeAll
    static void declareTypes() {
        bill(BILL, "billno:text", "amount:decimal", "entry.customer:text");
        // Declared here because only this class's tests write parameter rows.
        declare(new MainEntityType(PARAMS), "param_key:text", "param_desc:text", "param_val:text", "ispreset:bool");
    }

    /**
     * Saves a parameter row whose description is its key, then deletes the cached entry for that
     * key. The next ParamFactory or disclaimer read then sees the stored value.
     */
    private static DynamicObject param(Object id, String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(PARAMS);
        row.set("id", id);
        row.set("param_key", key);
        row.set("param_val", value);
        row.set("param_desc", key);
        SaveServiceHelper.save(new DynamicObject[] {row});
        CacheManager.del("param", key);
        return row;
    }

    @Test
    void newsAsksForTheDisclaimerOnceAndReturnsItsConfig() {
        declare(new MainEntityType("idi_news_config"), "newscount:combo", "list_field:combo", "news:bool",
            "businfo:bool", "newsurl:text", "businfourl:text", "state:bool", "company_type:bool", "area:bool",
            "registed_money:bool", "industry:bool", "establis_date:bool", "legalperson:bool", "size:bool",
            "operating_period:bool");
        // Stores the disclaimer text parameter with no value and clears any accepted flag, so the
        // news OK must go through the disclaimer.
        param(1330244124133102592L, "data_disclaimer_text", null);
        forgetDisclaimer();
        FormView view = view("idi_news_config", new IDINewsFormPlugin(), "entitynumber", BILL, "is_enable", true);
        view.open();
        IDataModel model = view.getModel();
        // newscount offers 1 to 3. list_field offers BILL's text fields, including the entry field
        // entry.customer, but not the decimal amount.
        assertEquals(Arrays.asList("1", "2", "3"), comboValues(view, "newscount"));
        assertEquals(Arrays.asList("billno", "entry.customer"), comboValues(view, "list_field"));
        // OK with nothing filled in gives an error notice.
        view.click("btnok");
        assertEquals("error", view.getNotices().get(0).type());
        model.setValue("list_field", "billno");
        model.setValue("news", true);
        model.setValue("newscount", "2");
        model.setValue("businfo", true);
        List<String> catalogs = Arrays.asList("state", "area", "industry", "legalperson", "size", "company_type");
        // Six business catalogs are set. The next OK adds a second notice, and unchecking
        // company_type to leave five lets OK go on.
        catalogs.forEach(field -> model.setValue(field, true));
        view.click("btnok");
        assertEquals(2, view.getNotices().size());
        model.setValue("company_type", false);
        view.click("btnok");

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(IDIDisclaimerUtil.FORMID_DISCLAIMER, shown.getFormId());
        FormView disclaimer = new FormView(shown, new IDIDisclaimerFormPlugin());
        Label text = disclaimer.declareControl("labelap", Label.class);
        disclaimer.open();
        // The label shows data_disclaimer_text, the same text param() wrote as the row's
        // description.
        assertEquals("data_disclaimer_text", text.getText());
        try {
            disclaimer.click("btnok");
            // The finally block clears acceptance so it does not carry into other tests.
            assertTrue(IDIDisclaimerUtil.disclaimerStatus());
        } finally {
            forgetDisclaimer();
        }
        // Accepting the disclaimer closes the news form with its config as return data.
        assertTrue(view.isClosed());
        NewsConfig returned = JSON.parseObject((String) view.getReturnData(), NewsConfig.class);
        assertEquals("billno", returned.getFiledName());
        assertEquals(Arrays.asList("news", "businfo"),
            returned.getNewsType().stream().map(t -> t.getNewsType()).collect(Collectors.toList()));
        assertEquals("2", returned.getNewsType().get(0).getNewsCount());
        // The catalogs come back in the order they were set, and legalperson is returned as
        // legalPerson.
        assertEquals(Arrays.asList("state", "area", "industry", "legalPerson", "size"), returned.getBusinessCatalogs());
    }

    @Test
    void parametersAreCheckedOnSaveAndTheirCacheIsDroppedOnSaveAndDelete() {
        DynamicObject preset = param(null, "idi_t_preset", "x");
        preset.set("ispreset", true);
        FormView presetForm = view(PARAMS, new IDIParamFormPlugin());
        presetForm.open(preset);
        // A preset parameter opens with its key locked.
        assertEquals(Boolean.FALSE, presetForm.isEnabled("param_key"));

        // numb_all reads 500 before any row exists. 4001 is refused and 4000 is saved and read
        // back.
        assertEquals(500, ParamFactory.getNumbAll());
        FormView form = view(PARAMS, new IDIParamFormPlugin());
        form.open();
        IDataModel model = form.getModel();
        model.setValue("param_key", "numb_all");
        model.setValue("param_val", "4001");
        assertFalse(form.invokeOperation("save").isSuccess());
        model.setValue("param_val", "4000");
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals(4000, ParamFactory.getNumbAll());
        FormView duplicate = view(PARAMS, new IDIParamFormPlugin());
        duplicate.open();
        duplicate.getModel().setValue("param_key", "numb_all");
        duplicate.getModel().setValue("param_val", "300");
        // A second numb_all row is refused with an error. An attachment_recognition value of 1.5
        // is refused with a tip.
        assertFalse(duplicate.invokeOperation("save").isSuccess());
        duplicate.getModel().setValue("param_key", "attachment_recognition");
        duplicate.getModel().setValue("param_val", "1.5");
        assertFalse(duplicate.invokeOperation("save").isSuccess());
        assertEquals(Arrays.asList("error", "tip"),
            duplicate.getNotices().stream().map(FormView.Notice::type).collect(Collectors.toList()));

        Object numbAll = model.getDataEntity().getPkValue();
        Object disclaimer = param(null, "data_disclaimer_security", "false").getPkValue();
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId(PARAMS);
        ListView list = new ListView(listParameter, new IDIParamListPlugin());
        // Modify is refused with two rows selected and for the disclaimer parameter alone. It
        // passes for numb_all alone.
        select(list, numbAll, disclaimer);
        list.open();
        assertFalse(list.invokeOperation("modify").isSuccess());
        select(list, disclaimer);
        assertFalse(list.invokeOperation("modify").isSuccess());
        select(list, numbAll);
        assertTrue(list.invokeOperation("modify").isSuccess());
        assertTrue(list.invokeOperation("delete").isSuccess());
        // Deleting numb_all drops the cache, so the value reads 500 again.
        assertEquals(500, ParamFactory.getNumbAll());
    }

    @Test
    void apiConfigNeedsCompleteParametersAndTheCourierSettings() {
        declare(new MainEntityType("idi_api_config"), "number:text", "url:text", "enable:text", "clientid:text",
            "clientsecret:text", "paramentryentity.paramname:text", "paramentryentity.paramtype:text",
            "paramentryentity.paramdesc:text");
        FormView view = view("idi_api_config", new IDIApiConfigFormPlugin());
        view.open();
        IDataModel model = view.getModel();
        model.setValue("number", "KDGJ");
        model.setValue("url", "https://b.kuaidi100.com/");
        // The first save is refused because the URL ends with a slash.
        assertFalse(view.invokeOperation("save").isSuccess());
        model.setValue("url", "https://b.kuaidi100.com");
        view.invokeOperation("newentry", "newentry", "paramentryentity");
        // Row 0 gives a mobile parameter the value 1234, and row 1 has only a description. Save is
        // refused, and the view then holds three notices.
        model.setValue("paramname", "mobile", 0);
        model.setValue("paramtype", "1234", 0);
        view.invokeOperation("newentry", "newentry", "paramentryentity");
        model.setValue("paramdesc", "customer key", 1);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(3, view.getNotices().size());
        // An 11-digit mobile value and a complete second row let the save pass.
        model.setValue("paramtype", "13812345678", 0);
        model.setValue("paramname", "key", 1);
        model.setValue("paramtype", "K-1", 1);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(QueryServiceHelper.exists("idi_api_config", new QFilter("number", "=", "KDGJ").toArray()));
    }

    @Test
    void templateListStaysOpenUntilTheSigningConfigIsComplete() {
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId("idi_checkattachment");
        // The template list is opened under an idi_checkattachment page, which is given as its
        // parent page id.
        FormView parent = new FormView(parentParameter);
        parent.open();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("idi_lc_template");
        parameter.setParentPageId(parent.getPageId());
        ListView view = new ListView(parameter, new IDITemplateListPlugin());
        view.open();
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("idi_lc_template");
        template.set("lctemplatepic", "/images/invoice.png");
        DynamicObjectCollection page = new DynamicObjectCollection(template.getDynamicObjectType(), null);
        page.add(template);
        view.packageData(page);
        // packageData prefixes the template picture path with the domain context URL.
        assertEquals(UrlService.getDomainContextUrl() + "/images/invoice.png", page.get(0).getString("lctemplatepic"));

        select(view, 1L);
        view.click("btnok");
        // Closing is refused while the signing config is missing, and the list stays open.
        view.close();
        assertFalse(view.isClosed());
        view.confirm("visitAppMarket", MessageBoxResult.Yes);
        // The app-market prompt gives a tip until lcAppMarketUrl is stored. After that, Yes opens
        // the stored URL.
        assertEquals("tip", view.getNotices().get(0).type());
        param(null, "lcAppMarketUrl", "http://127.0.0.1/market");
        view.confirm("visitAppMarket", MessageBoxResult.Yes);
        assertEquals(Arrays.asList("http://127.0.0.1/market"), view.getUrls());

        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("idi_api_config");
        config.set("number", "lincai_sign");
        config.set("enable", "1");
        // Lengths used: client id 29, client secret 32, project code 29 and file secret 31. With
        // these, closing is still refused.
        config.set("clientid", "c".repeat(29));
        config.set("clientsecret", "s".repeat(32));
        DynamicObject project = config.getDynamicObjectCollection("paramentryentity").addNew();
        project.set("paramname", "projectCode");
        project.set("paramtype", "p".repeat(29));
        DynamicObject secret = config.getDynamicObjectCollection("paramentryentity").addNew();
        secret.set("paramname", "fileSecret");
        secret.set("paramtype", "f".repeat(31));
        SaveServiceHelper.save(new DynamicObject[] {config});
        ((BillList) view.getControl("billlistap")).hyperLinkClick();
        view.close();
        assertFalse(view.isClosed());
        // With a 32-character file secret, OK and close succeed.
        secret.set("paramtype", "f".repeat(32));
        SaveServiceHelper.save(new DynamicObject[] {config});
        view.click("btnok");
        view.close();
        assertTrue(view.isClosed());
    }

    @Test
    void decisionExtensionMovesLegacyFieldsCapsParametersAndEnablesOnSave() {
        declare(new MainEntityType("idi_decision_extinfo"), "number:text", "enable:text",
            "srcentitynum:basedata=bos_entityobject", "srcentitynums:mulbasedata=bos_entityobject",
            "methodparams_tag:large", "detaildisplaytype:text", "ext_type:text", "service_type:text",
            "paramentryentity.param_name:text", "paramentryentity.param_value:text",
            "paramentryentity.param_desc:text");
        DynamicObject ext = BusinessDataServiceHelper.newDynamicObject("idi_decision_extinfo");
        ext.set("number", "EXT-1");
        ext.set("enable", "0");
        ext.set("srcentitynum", BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject"));
        ext.set("methodparams_tag", "[{\"param_name\":\"limit\",\"param_value\":\"10\"}]");
        ext.set("ext_type", "MSERVICE");
        SaveServiceHelper.save(new DynamicObject[] {ext});
        FormView view = view("idi_decision_extinfo", new IDIDecisionExtInfoFormPlugin());
        // On load, the legacy single srcentitynum is moved into srcentitynums and methodparams_tag
        // is unpacked into entry rows. service_type becomes BIZ for ext_type MSERVICE.
        view.open(BusinessDataServiceHelper.loadSingle(ext.getPkValue(), "idi_decision_extinfo"));
        IDataModel model = view.getModel();
        DynamicObjectCollection sources = (DynamicObjectCollection) model.getValue("srcentitynums");
        assertEquals(BILL, sources.get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals("limit", model.getValue("param_name", 0));
        assertEquals("BIZ", model.getValue("service_type"));

        view.invokeOperation("newentry_param", "newentry", "paramentryentity");
        model.setValue("param_name", "limit", 1);
        // A second row named "limit" duplicates row 0, so save is refused.
        assertFalse(view.invokeOperation("save").isSuccess());
        model.setValue("param_name", "days", 1);
        model.setValue("param_value", "30", 1);
        for (int i = 0; i < 8; i++) {
            view.invokeOperation("newentry_param", "newentry", "paramentryentity");
        }
        // Two filled rows plus eight blank ones make ten rows; the eleventh newentry is refused.
        assertFalse(view.invokeOperation("newentry_param", "newentry", "paramentryentity").isSuccess());
        assertTrue(view.invokeOperation("save").isSuccess());
        // Save drops the eight blank rows, leaving two.
        assertEquals(2, model.getEntryRowCount("paramentryentity"));
        // Answering Yes to enable stores "1", and the saved parameter JSON includes the new days
        // row.
        view.confirm("setEnable", MessageBoxResult.Yes);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(ext.getPkValue(), "idi_decision_extinfo");
        assertEquals("1", stored.getString("enable"));
        assertTrue(stored.getString("methodparams_tag").contains("\"days\""));
    }
}
