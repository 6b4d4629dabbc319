/*
 * Runs keyword decisions that send chosen bill fields to the detection service registered in
 * declareBillTypeAndService and look for the words of one keyword library. keywordDecision builds
 * one config item per field path, all sharing that library and one model id. bill() fills entry
 * and sub-entry rows to search, and hover() flattens the front-end hover content into field=word
 * pairs so the tests can compare where words were found.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.condition;
import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.TestBills;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.KeywordConfigItem;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.SchemaResult;
import stubs.outside.KeywordDetectApi;

/**
 * Sensitive words of the keyword library looked for in head, entry and sub-entry fields by the
 * outside detection service.
 */
class KeywordDecisionExecutorTest {
    private static final String BILL = "idi_t_kwbill";
    /**
     * Prefix under which start-condition scripts refer to the bill object.
     */
    private static final String OBJ = BILL + "_billObj";
    /**
     * Id of the single library saved in setup and given to every config item.
     */
    private static Long giftLibrary;

    @BeforeAll
    static void declareBillTypeAndService() {
        TestBills.declare(BILL, "billno:text", "remark:text", "entry.desc:text", "entry.amount:decimal",
            "entry.sub.note:text");
        // The service address is read from this system property, so it is set before any decision
        // runs.
        System.setProperty("ai.repeated_expense_service.url", KeywordDetectApi.serve());
        DynamicObject library = create("idi_keyword_library");
        library.set("keyword", "gift-cash card");
        giftLibrary = save(library);
    }

    /** A bill with the remark and one entry row per description, amounts 100, 200, ... */
    private static Long bill(String remark, String... descs) {
        DynamicObject bill = create(BILL);
        bill.set("billno", "K-" + remark);
        bill.set("remark", remark);
        for (int i = 0; i < descs.length; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("desc", descs[i]);
            row.set("amount", new BigDecimal(100 * (i + 1)));
            // Each row gets exactly one sub-entry row whose note is its description plus " note".
            row.getDynamicObjectCollection("sub").addNew().set("note", descs[i] + " note");
        }
        return save(bill);
    }

    private static Decision keywordDecision(String start, String modelId, String... fields) {
        List<KeywordConfigItem> items = new ArrayList<>();
        for (String field : fields) {
            KeywordConfigItem item = new KeywordConfigItem();
            item.setPropertyName(field);
            item.setKeywordLibraryIds(Arrays.asList(giftLibrary));
            // A null modelId is passed through unchanged; the last test shows the service refusing
            // it.
            item.setItemId(modelId);
            items.add(item);
        }
        KeywordConfig config = new KeywordConfig();
        config.setItems(items);
        config.setDetectedText("sensitive words found");
        config.setNotDetectedText("clean");
        // A null start means no start condition.
        config.setStartCondition(start == null ? null : condition(start));
        // Worth 20 marks.
        Decision decision = decision("keyword", MatchType.KEYWORD.getType(), 20);
        decision.setKeywordConfig(config);
        return decision;
    }

    private static String hover(DecisionResult result) {
        StringBuilder text = new StringBuilder();
        // Each hover line has at least two parts: the field label and the words found there.
        for (List<HoverContent> line : result.getFrontEndResult().getHoverContent()) {
            text.append(line.get(0).getContent()).append('=').append(line.get(1).getContent()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void wordsOfTheLibraryFoundInHeadAndEntryFieldsDeductAll() {
        Decision decision = keywordDecision(null, "m1", "remark", "entry.desc");
        DecisionResult found = runOne(decision, BILL, bill("a gift for you", "taxi", "cash card top-up"));
        assertEquals("alarming", found.getStatus());
        assertEquals("sensitive words found", found.getShowText());
        // compareTo ignores scale, so 100 and 100.00 both match.
        assertEquals(0, new BigDecimal(100).compareTo(found.getDeductPercent()));
        // Row numbers count from 1: "cash card top-up" is the second entry row, and "taxi" yields
        // nothing.
        assertEquals("remark=gift; entry.desc 第2行=cash card;", hover(found));

        DecisionResult clean = runOne(decision, BILL, bill("travel", "taxi"));
        assertEquals("green", clean.getStatus());
        assertEquals("clean", clean.getShowText());
        // When nothing is found there is no front-end result.
        assertNull(clean.getFrontEndResult());
    }

    @Test
    void startConditionOnEntryRowsLimitsTheRowsChecked() {
        Long billId = bill("travel", "gift shop", "cash card", "gift wrap");
        // rows 2 and 3 (amounts 200 and 300) meet the condition; the sub-entry is checked under them
        Decision decision = keywordDecision(OBJ + ".entry.amount > 150", "m1", "entry.desc", "entry.sub.note");
        // "gift shop" in row 1 (amount 100) is not reported although it holds a word. Sub-entry
        // labels give both the entry row and the sub-entry row.
        assertEquals("entry.desc 第2行=cash card; entry.desc 第3行=gift; entry.sub.note 第2行分录下第1行子分录=cash card; "
            + "entry.sub.note 第3行分录下第1行子分录=gift;", hover(runOne(decision, BILL, billId)));

        // no row meets it: the result is left out of the area but the decision keeps its marks
        SchemaResult notStarted = run(schema(keywordDecision(OBJ + ".entry.amount > 500", "m1", "entry.desc")), BILL, billId);
        assertTrue(notStarted.getAreaResults().get(0).getDecisionResults().isEmpty());
        // The full 20 marks, nothing deducted.
        assertEquals(20, notStarted.getScore());

        // No model id.
        DecisionResult refused = runOne(keywordDecision(null, null, "remark"), BILL, billId);
        assertEquals("none", refused.getStatus());
        assertEquals("keyword:敏感词检测失败,modelId is required", refused.getShowText());
    }
}
