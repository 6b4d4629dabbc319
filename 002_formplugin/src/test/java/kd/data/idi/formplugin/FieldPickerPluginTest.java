package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The field pickers as their callers open them, the user's choice and what they return (F6).
 */
class FieldPickerPluginTest {
    /**
     * The bill has three header fields, a nested entry items with items.sub, and a separate entry
     * lines; which of them a picker offers shows its filtering.
     */
    private static final String BILL = "idi_t_pickbill";

    /**
     * Runs once for the class, so every test shares these declared types while building its own
     * views.
     */
    @BeforeAll
    static void declare() {
        FormTestData.bill(BILL, "billno:text", "amount:decimal", "bizdate:date", "items.qty:decimal",
            "items.sub.note:text", "lines.qty:decimal");
        FormTestData.declare(new MainEntityType("idi_fieldlist"), "entryentity.propdisplayname:text",
            "entryentity.propname:text");
        FormTestData.declare(new MainEntityType("idi_fieldselect"), "field_entry.number:text", "field_entry.name:text");
        FormTestData.declare(new MainEntityType("idi_flow_fieldlist"), "entryentity.checkboxfield:bool",
            "entryentity.propdisplayname:text", "entryentity.propname:text", "entryentity.rename:text",
            "entryentity.position:text");
    }

    /**
     * Fails the test at once if the plug-in refuses to open, since every picker here is expected
     * to open.
     */
    private static FormView open(String formId, AbstractFormPlugin plugin, Object... params) {
        FormView view = FormTestData.view(formId, plugin, params);
        assertTrue(view.open());
        return view;
    }

    /**
     * Reads one field from each row of the entry in row order, so assertions compare the whole
     * offered list including its order.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        List<Object> values = new ArrayList<>();
        view.getModel().getEntryEntity(entry).forEach(row -> values.add(row.get(field)));
        return values;
    }

    @Test
    void fieldListOffersTheBillsFieldsAndReturnsTheSelectedOne() {
        // With limitfields naming items and sub, the expected rows keep those entries' fields and
        // leave out lines.qty; currentSelectField qty should preselect the row of items.qty.
        FormView view = open("idi_fieldlist", new IDIFieldListFormPlugin(), "entitynumber", BILL, "supportSubEntry",
            "true", "limitfields", Arrays.asList("items", "sub"), "currentSelectField", "qty");
        assertEquals(Arrays.asList("billno", "amount", "bizdate", "items.qty", "items.sub.note"),
            column(view, "entryentity", "propname"));
        // Row 3 is items.qty in the list above (0 billno, 1 amount, 2 bizdate, 3 items.qty).
        assertArrayEquals(new int[] {3}, ((EntryGrid) view.getControl("entryentity")).getSelectRows());
        view.click("btnok");
        // OK returns one row per selection: the full path, then the bare field name.
        assertArrayEquals(new String[][] {{"items.qty", "qty"}}, (String[][]) view.getReturnData());
        assertTrue(view.isClosed());

        // As a bill-flow picker only the date field bizdate is offered; with isbillflow false and
        // onlyheadfield, the three header fields remain in declared order.
        assertEquals(Collections.singletonList("bizdate"), column(open("idi_fieldlist", new IDIFieldListFormPlugin(),
            "entitynumber", BILL, "isbillflow", true), "entryentity", "propname"));
        assertEquals(Arrays.asList("billno", "amount", "bizdate"), column(open("idi_fieldlist",
            new IDIFieldListFormPlugin(), "entitynumber", BILL, "isbillflow", false, "onlyheadfield", "true"),
            "entryentity", "propname"));
    }

    @Test
    void fieldListOffersAttachmentFieldsLessTheLimited() {
        // A LinkedHashMap keeps the ids in insertion order; the map travels as JSON in the
        // attachmentField param.
        Map<Long, List<AttachmentField>> fields = new LinkedHashMap<>();
        fields.put(12L, Arrays.asList(new AttachmentField("amount", "Amount", false),
            new AttachmentField("payee", "Payee", false)));
        FormView view = open("idi_fieldlist", new IDIFieldListFormPlugin(), "attachmentField",
            IDIJSONUtils.toJsonString(fields), "limitfields", Collections.singletonList("payee"), "currentSelectField",
            "12,amount");
        // Expected rows are filename first, then the attachment id and field joined by a comma;
        // payee is dropped because it is in limitfields.
        assertEquals(Arrays.asList("filename", "12,amount"), column(view, "entryentity", "propname"));
        assertArrayEquals(new int[] {1}, ((EntryGrid) view.getControl("entryentity")).getSelectRows());

        // With only onlyAttachmentFileName set, OK returns filename in the first cell of the first
        // row.
        view = open("idi_fieldlist", new IDIFieldListFormPlugin(), "onlyAttachmentFileName", true);
        view.click("btnok");
        assertEquals("filename", ((String[][]) view.getReturnData())[0][0]);
    }

    @Test
    void selectFieldDialogReturnsTheSelectedNumbersToItsOpener() {
        // The opener appends the action id and then the return data, so one list comparison checks
        // both and their order.
        List<Object> returned = new ArrayList<>();
        AbstractFormPlugin opener = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned.add(e.getActionId());
                returned.add(e.getReturnData());
            }
        };
        FormView parent = open("idi_fasindex_config", opener);
        Map<String, String> available = new LinkedHashMap<>();
        available.put("org", "Organisation");
        available.put("period", "Period");
        available.put("account", "Account");
        // Three fields are available with period and account preselected; the dialog shown by this
        // call is the first form the parent showed.
        IDISelectFieldDialogPlugin.openBy(opener, available, "period,account", "setdimensionfield");
        FormView dialog = parent.openChild(parent.getShownForms().get(0), new IDISelectFieldDialogPlugin());

        List<Object> numbers = column(dialog, "field_entry", "number");
        EntryGrid grid = dialog.getControl("field_entry");
        // Two rows are preselected, and neither of them is org.
        assertEquals(2, grid.getSelectRows().length);
        assertFalse(Arrays.stream(grid.getSelectRows()).anyMatch(i -> "org".equals(numbers.get(i))));
        // The expected return holds only org, so the user's selection replaces the preselected
        // rows rather than adding to them.
        grid.userSelectRows(numbers.indexOf("org"));
        dialog.click("btnok");
        assertEquals(Arrays.asList("setdimensionfield", Collections.singletonMap("org", "Organisation")), returned);
    }

    @Test
    void billFlowFieldPickerReturnsCheckedFieldsInPositionOrder() {
        // selectfields lists amount before billno, bizdate is limited out, and showtotalcolumn is
        // a 、-separated string.
        FormView view = open("idi_flow_fieldlist", new IDIBillFlowFieldFormPlugin(), "billtypenumber", BILL,
            "selectfields", IDIJSONUtils.toJsonString(Arrays.asList("amount", "billno")), "limitfields", "bizdate",
            "onlyheadfield", Boolean.TRUE, "showtotalcolumn", "Total、billno");
        assertEquals(Arrays.asList("billno", "amount"), column(view, "entryentity", "propname"));
        // Positions follow the order in selectfields: amount (row 1) is 1, billno (row 0) is 2.
        assertEquals(Arrays.asList("2", "1"), column(view, "entryentity", "position"));

        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        // Unchecking a row clears its position to the empty string.
        view.getModel().setValue("checkboxfield", false, 0);
        assertEquals("", view.getModel().getValue("position", 0));
        view.getModel().setValue("checkboxfield", true, 0);
        // A checked row with no position blocks OK with a notice that names row 1.
        view.click("btnok");
        assertTrue(view.getNotices().get(0).message().contains("第1行"));
        // Position 1 now clashes with amount's 1; the second notice lists the clashing positions.
        view.getModel().setValue("position", "1", 0);
        view.click("btnok");
        assertTrue(view.getNotices().get(1).message().contains("(1,2)"));
        // Position 3 is unique, so OK returns rows sorted by position: amount (1) before billno
        // (3).
        view.getModel().setValue("position", "3", 0);
        view.click("btnok");
        // Each returned row holds name, rename and a third cell; the third cell is Total for
        // amount and empty for billno.
        assertArrayEquals(new String[][] {{"amount", "amount", "Total"}, {"billno", "billno", ""}},
            (String[][]) view.getReturnData());
    }
}
