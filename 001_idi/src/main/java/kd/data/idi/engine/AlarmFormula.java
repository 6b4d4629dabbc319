/*
 * Parses a flat list of filter rows, each carrying bracket text and a join logic, into a binary
 * tree and evaluates it. createFormula first strips brackets that wrap the whole list. The
 * constructor then either keeps the rows as one leaf, when no row has a left bracket, or splits
 * them into a left and a right sub-formula joined by the logic of the last left row. calculate
 * walks the tree: leaves hand their rows to the AlarmExecutor, and inner nodes combine their
 * children's results through it. Sub-formulas are sub-list views over the same list, and bracket
 * stripping edits the shared row objects in place.
 */
package kd.data.idi.engine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;

public class AlarmFormula {

    private List<SimpleFilterRow> symbols;

    private AlarmFormula leftFactor;
    private String logic;
    private AlarmFormula rightFactor;

    private AlarmExecutor executor;

    /**
     * Stripping must come first. For "(a or b)" left unstripped, the only top-level group spans
     * every row, so opIndex would equal the row count and the right factor would be null.
     */
    public static AlarmFormula createFormula(List<SimpleFilterRow> symbols, AlarmExecutor executor) {
        AlarmFormula.removeOuterBracket(symbols);
        return new AlarmFormula(symbols, executor);
    }

    public AlarmFormula(List<SimpleFilterRow> symbols, AlarmExecutor executor) {
        this.executor = executor;
        this.symbols = symbols;
        if (symbols.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("配置公式不能为空", "AlarmFormula_0", "data-idi-core"));
        }
        int opIndex = 0;
        int leftBracketIndex = 0;
        int rightBracketIndex = 0;
        int topOrIndex = -1;
        // The scan runs from the last row to the first. bracketStat holds right brackets minus
        // left brackets seen so far, so it is zero exactly where the scan sits outside every
        // group.
        int pos = symbols.size() - 1;
        int bracketStat = 0;
        int leftCount = 0;
        for (int i = pos; i >= 0; i--) {
            SimpleFilterRow filterRow = symbols.get(i);
            leftCount += filterRow.getLeftBracket().length();
            // The smallest index whose logic is "1" outside any bracket group is kept as the split
            // point for OR; the last row's logic joins nothing.
            if (i < pos && bracketStat == 0 && "1".equals(filterRow.getLogic())) {
                topOrIndex = i;
            }
            // This is checked before the row's own brackets are counted, so only a close at depth
            // zero qualifies. Scanning backwards, the last write is the leftmost such row, where
            // the first top-level group ends.
            if (bracketStat == 0 && filterRow.getRightBracket().length() != 0) {
                rightBracketIndex = i;
            }
            bracketStat += filterRow.getRightBracket().length();
            bracketStat -= filterRow.getLeftBracket().length();
            // This is checked after counting, so it marks a left bracket that brings the depth
            // back to zero, which opens a top-level group. The final value is the row where the
            // first group opens.
            if (bracketStat == 0 && filterRow.getLeftBracket().length() != 0) {
                leftBracketIndex = i;
            }
        }
        // For example, a row "((" closed by a single ")" leaves bracketStat at -1.
        if (bracketStat != 0) {
            throw new KDBizException(ResManager.loadKDString("检查条件的括号不对称，请重新配置。", "AlarmFormula_0", "data-idi-core"));
        }
        // Without any left bracket the rows stay one leaf even when they contain OR joins, and
        // executeFilter receives them all.
        if (leftCount == 0) {
            leftFactor = null;
            logic = "";
            rightFactor = null;
        } else {
            // Split after the first OR outside any group. With none, every top-level join is AND:
            // when the first group starts at row 0, split right after it closes, otherwise at the
            // group's start.
            if (topOrIndex >= 0) {
                opIndex = topOrIndex + 1;
            } else if (leftBracketIndex == 0) {
                opIndex = rightBracketIndex + 1;
            } else {
                opIndex = leftBracketIndex;
            }
            leftFactor = createSub(0, opIndex, executor);
            // Example: r0 "(a" joined by AND, r1 "b)" with logic "1", then r2 c. At i=1 the rows
            // after are balanced, so topOrIndex=1 and opIndex=2. Left is r0..r1 (the recursion
            // strips its pair), the logic comes from r1, and right is r2.
            logic = symbols.get(opIndex - 1).getLogic();
            rightFactor = createSub(opIndex, symbols.size(), executor);
        }
    }

    /**
     * Returns null for an empty range. The sub-list is a view, so the child's bracket edits reach
     * the parent's rows.
     */
    private AlarmFormula createSub(int fromIndex, int toIndex, AlarmExecutor executor) {
        if (fromIndex == toIndex) {
            return null;
        }
        List<SimpleFilterRow> subList = symbols.subList(fromIndex, toIndex);
        return AlarmFormula.createFormula(subList, executor);
    }

    /**
     * Repeats while the first top-level group opens at row 0 and closes at the last row, cutting
     * one character from each end. "((a" ... "b))" loses both pairs over two passes, while "(a)"
     * and "(b)" stay because the first group closes at row 0.
     */
    private static void removeOuterBracket(List<SimpleFilterRow> filterRows) {
        boolean continueRemove;
        do {
            int leftBracketIndex = 0;
            int rightBracketIndex = 0;
            int pos = filterRows.size() - 1;
            int bracketStat = 0;
            int bracketCount = 0;
            for (int i = pos; i >= 0; i--) {
                SimpleFilterRow filterRow = filterRows.get(i);
                bracketCount += filterRow.getLeftBracket().length();
                bracketCount += filterRow.getRightBracket().length();
                if (bracketStat == 0 && filterRow.getRightBracket().length() != 0) {
                    rightBracketIndex = i;
                }
                bracketStat += filterRow.getRightBracket().length();
                bracketStat -= filterRow.getLeftBracket().length();
                if (bracketStat == 0 && filterRow.getLeftBracket().length() != 0) {
                    leftBracketIndex = i;
                }
            }
            // bracketCount guards a bracket-free single row, whose indexes both stay 0 and equal
            // pos. Without the guard, substring(1) would run on empty bracket text.
            if (bracketCount > 0 && leftBracketIndex == 0 && rightBracketIndex == pos) {
                SimpleFilterRow simpleFilterRow = filterRows.get(0);
				SimpleFilterRow simpleFilterRowEnd = filterRows.get(filterRows.size() - 1);
				simpleFilterRow.setLeftBracket(simpleFilterRow.getLeftBracket().substring(1));
				simpleFilterRowEnd.setRightBracket(simpleFilterRowEnd.getRightBracket().substring(1));
                continueRemove = true;
            } else {
                continueRemove = false;
            }
        } while (continueRemove);
    }

    /**
     * A leaf has an empty logic and goes straight to the executor. An inner node evaluates its
     * left child, then its right, before combining them.
     */
    public Map<Object, Map<String, Set<Object>>> calculate() {
        if (StringUtils.isEmpty(logic)) {
            return executor.executeFilter(symbols);
        } else {
            return executor.logicCalculate(leftFactor.calculate(), rightFactor.calculate(), logic);
        }
    }
}
