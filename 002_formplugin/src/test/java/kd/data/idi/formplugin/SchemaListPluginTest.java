/*
 * Drives the schema list through the ListView harness. The list is opened with the licence check
 * refusing, then operations, selections, confirmations, filter events and uploads are sent to it.
 * IDISchemaListPlugin turns new, copy and modify into an opening of idi_schema_config. It checks
 * permission and single selection and holds a per-schema modify lock that a second page runs into.
 * Enabling a schema with a news item waits for the disclaimer, which a static accepted flag
 * controls and each test resets. SchemaExImportPlugin exports a file URL that the toolbar upload
 * imports as a second schema with the same number, and IDISchemaEdit screens imported rows.
 */
package kd.data.idi.formplugin;

import static kd.data.idi.formplugin.FormTestData.lastShown;
import static kd.data.idi.formplugin.FormTestData.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.TestBills;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIDisclaimerUtil;

/**
 * The schema list as the host opens it (refused by the licence check, then driven behind it):
 * opening the config form, the modify lock, enabling behind the disclaimer, the source filter,
 * export to a file and import from it (F1, F2, W4).
 */
class SchemaListPluginTest {
    /**
     * The single source entity every schema in these tests refers to.
     */
    private static final String BILL = "idi_t_listbill";

    @BeforeAll
    static void declare() {
        FormTestData.declareSchema();
        FormTestData.bill(BILL, "billno:text");
    }

    /**
     * Stores a one-item schema of the given match type with enable "0" and returns its key.
     */
    private static Long saveSchema(String number, String matchType) {
        Schema schema = TestBills.schema(TestBills.decision("d-" + number, matchType, 0));
        return (Long) FormTestData.saveSchema(number, "schema " + number, "0", BILL, schema).getPkValue();
    }

    /** The list as the host opens it: the licence check refuses, the later events run on the view. */
    private static ListView openList(kd.bos.form.plugin.AbstractFormPlugin... plugins) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("idi_schema");
        ListView view = new ListView(parameter, plugins);
        view.declareControl("toolbarap", Toolbar.class);
        // Open returns false because the licence check refuses. The later events still run, which
        // is what the tests rely on.
        assertFalse(view.open());
        return view;
    }

    @Test
    void operationsOpenTheConfigFormWithPermissionAndLock() {
        ListView view = openList(new IDISchemaListPlugin());
        assertTrue(view.getNotices().get(0).message().contains("PRO_IDI"));
        Long first = saveSchema("L-1", MatchType.LINKUP_BILL.getType());
        Long second = saveSchema("L-2", MatchType.LINKUP_BILL.getType());

        // Without the config form's permission, new shows no form and gives a notice mentioning
        // "新增" (new).
        view.invokeOperation("new");
        assertTrue(view.getShownForms().isEmpty());
        assertTrue(view.getNotices().get(1).message().contains("新增"));

        FormTestData.grant("idi_schema_config", "47156aff000000ac", "4730fc9f000020ae", "4715a0df000000ac");
        view.invokeOperation("new");
        assertEquals("idi_schema_config", lastShown(view).getFormId());
        assertEquals("listoperation", lastShown(view).getCloseCallBack().getActionId());
        // New passes no billId, so the config form starts empty. Its close callback id is
        // listoperation.
        assertNull(lastShown(view).getCustomParam("billId"));

        // With two rows selected, copy is refused with a batch-operation notice, and the
        // shown-form count stays at 1.
        select(view, first, second);
        view.invokeOperation("copy");
        assertEquals(1, view.getShownForms().size());
        assertTrue(view.getNotices().get(2).message().contains("不支持批量操作"));
        select(view, second);
        view.invokeOperation("copy");
        // Copy passes the selected key together with iscopy true; modify passes the key without
        // onlyview.
        assertEquals(second, lastShown(view).getCustomParam("billId"));
        assertEquals(Boolean.TRUE, lastShown(view).getCustomParam("iscopy"));

        select(view, first);
        view.invokeOperation("modify");
        assertEquals(first, lastShown(view).getCustomParam("billId"));
        assertNull(lastShown(view).getCustomParam("onlyview"));

        // another page asks to modify the same schema: the lock refuses, and Yes opens it to view
        ListView other = openList(new IDISchemaListPlugin());
        select(other, first);
        other.invokeOperation("modify");
        assertTrue(other.getShownForms().isEmpty());
        // The refusal's confirm text contains the locked schema's id.
        assertTrue(other.getConfirms().get(0).message().contains(String.valueOf(first)));
        other.confirm("lockedConfirm", MessageBoxResult.Yes);
        assertEquals(first, lastShown(other).getCustomParam("billId"));
        assertEquals(Boolean.TRUE, lastShown(other).getCustomParam("onlyview"));
    }

    @Test
    void enablingNewsWaitsForTheDisclaimer() {
        ListView view = openList(new IDISchemaListPlugin());
        Long news = saveSchema("L-NEWS", MatchType.NEWS.getType());
        select(view, news);
        // A schema holding a news item fails to enable and opens the disclaimer form instead.
        assertFalse(view.invokeOperation("enable").isSuccess());
        assertEquals(IDIDisclaimerUtil.FORMID_DISCLAIMER, lastShown(view).getFormId());

        // Closing the disclaimer with "false" leaves it unaccepted and gives a notice.
        view.closeChild(IDIDisclaimerUtil.CLOSED_CALLBACK_DISCLAIMER, "false");
        assertTrue(view.getNotices().get(1).message().contains("未接受免责声明"));

        // The accepted flag is static, so the finally block clears it; otherwise it would leak
        // into other tests.
        IDIDisclaimerUtil.acceptDisclaimer();
        try {
            view.closeChild(IDIDisclaimerUtil.CLOSED_CALLBACK_DISCLAIMER, "true");
            // Closing with "true" opens no further form.
            assertEquals(1, view.getShownForms().size());
            select(view, saveSchema("L-PLAIN", MatchType.LINKUP_BILL.getType()));
            assertTrue(view.invokeOperation("enable").isSuccess());
        } finally {
            FormTestData.forgetDisclaimer();
        }
        // Once acceptance is cleared, enabling the news schema is refused again.
        select(view, news);
        assertFalse(view.invokeOperation("enable").isSuccess());
    }

    @Test
    void sourceFilterOffersTheSourcesSchemasUse() {
        saveSchema("L-SRC", MatchType.LINKUP_BILL.getType());
        ListView view = openList(new IDISchemaListPlugin());
        // The filter column lists BILL exactly once among its combo items. The F7 filter for the
        // source field admits BILL's entity object.
        List<ComboItem> items = view.filterContainerInit().getFilterColumn("sourceentitynumber.name").getComboItems();
        assertEquals(1, items.stream().filter(item -> BILL.equals(item.getValue())).count());
        QFilter filter = view.filterContainerBeforeF7Select("sourceentitynumber.id").getQfilters().get(0);
        assertTrue(QueryServiceHelper.exists("bos_entityobject", new QFilter[] {filter, new QFilter("id", "=", BILL)}));
    }

    @Test
    void exportedFileImportsAsANewSchema() {
        Long id = saveSchema("L-EXP", MatchType.LINKUP_BILL.getType());
        ListView view = openList(new IDISchemaListPlugin(), new SchemaExImportPlugin());
        select(view, id);
        // Without export permission, no download URL is produced and the notice mentions "引出数据"
        // (export data).
        view.invokeOperation("schemaexport");
        assertTrue(view.getUrls().isEmpty());
        assertTrue(view.getNotices().get(1).message().contains("引出数据"));

        FormTestData.grant("idi_schema", "3N/DZ+1EYTQB", "3N/DXHVZMCPJ");
        view.invokeOperation("schemaexport");
        String url = view.getUrls().get(0);
        // The exported file name is built from the schema number: schema-L-EXP.dts.
        assertTrue(url.contains("schema-L-EXP.dts"));

        ((Toolbar) view.getControl("toolbarap")).upload(url);
        assertEquals("success", view.getNotices().get(2).type());
        DynamicObject[] rows = BusinessDataServiceHelper.load("idi_schema", "id,name,rule_tag,sourceentitynumber",
            new QFilter[] {new QFilter("number", "=", "L-EXP")});
        assertEquals(2, rows.length);
        // Two bills now share the number L-EXP. The one whose key differs from the original is the
        // imported copy, and it carries the same name, rule_tag and source.
        DynamicObject imported = rows[0].getPkValue().equals(id) ? rows[1] : rows[0];
        assertEquals("schema L-EXP", imported.getString("name"));
        assertEquals(rows[0].getString("rule_tag"), imported.getString("rule_tag"));
        assertEquals(BILL, imported.getDynamicObject("sourceentitynumber").getPkValue());
    }

    @Test
    void exportCopiesTheRuleAndImportRefusesBrokenRows() {
        DynamicObject exported = BusinessDataServiceHelper.loadSingle(saveSchema("L-XLS", MatchType.LINKUP_BILL.getType()),
            "idi_schema");
        // Exporting rows copies rule_tag into the rule field of the same object.
        openList(new IDISchemaListPlugin()).exportQuery(new DynamicObject[] {exported});
        assertEquals(exported.getString("rule_tag"), exported.getString("rule"));

        FormView edit = FormTestData.view("idi_schema", new IDISchemaEdit());
        edit.open();
        Map<String, Object> row = new HashMap<>();
        row.put("number", "L-BAD");
        // A rule_tag of "ERROR:bad structure" cancels the import. The message joins the number and
        // the tag with " - ".
        row.put("rule_tag", "ERROR:bad structure");
        row.put("rule", exported.getString("rule"));
        BeforeImportDataEventArgs refused = edit.importData(row);
        assertTrue(refused.isCancel());
        assertEquals("L-BAD - ERROR:bad structure", refused.getCancelMessages().get(0));
        row.put("rule_tag", exported.getString("rule_tag"));
        // A valid rule_tag is accepted, and the row's rule field is replaced by a single space.
        assertFalse(edit.importData(row).isCancel());
        assertEquals(" ", row.get("rule"));
    }
}
