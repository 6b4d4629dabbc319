/*
 * Builds a table for a decision's time line from one linked upstream bill. It looks up bills
 * linked to the current bill, picks those of the decision's match entity, and loads one of them
 * with only the properties the time line needs. Each row field becomes a column of HoverContent
 * cells, and the optional remark field becomes a popover column. The columns are then transposed
 * into table rows.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.data.TimeLine;

/**
* Module           :数据信息洞察 - 引擎服务
* 未来影响Executor
* 
 */
public class FutureExecutor implements DecisionExecutor {

	/**
	 * Returns null when the decision has no time line, and throws KDBizException when no linked
	 * bill of the match entity is loaded.
	 */
	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		TimeLine timeLine = decision.getTimeLine();
		if (timeLine == null) {
			return null;
		}
		//查找匹配引用单
		DynamicObject billObj = null;
		Map<String, HashSet<Long>> linkUpBillIds = ExecutorHelper.getLinkUpBills(context.getBillId(), context.getEntityType());
		BillInfo matchBill = decision.getMatchBill();
		// Ids are grouped by entity number, and a missing entry leaves billObj null, which leads
		// to the exception below.
		HashSet<Long> matchBillIds = linkUpBillIds.get(matchBill.getEntityNumber());
		if (matchBillIds != null && matchBillIds.size() > 0) {
			//一个引用类型只读取其中一条数据
			Long billId = matchBillIds.iterator().next();
			Set<String> propSet = new HashSet<>();
			// Only properties the time line references are loaded, so any field read later must be
			// among them.
			timeLine.extractProperties(propSet, matchBill.getEntityNumber());
			billObj = ExecutorHelper.loadObject(billId, matchBill.getEntityNumber(), propSet);
		}
		DecisionResult decisionResult = new DecisionResult();
		decisionResult.setDecision(decision);
		if (billObj == null) {
			throw new KDBizException(ResManager.loadKDString("目标单未找到", "FutureExecutor_0", "data-idi-core", new Object[0]));
		} else {
			TableDataResult tableDataResult = new TableDataResult();
			tableDataResult.setTitle(decision.getName());
			decisionResult.setTableDataResult(tableDataResult);
			List<List<HoverContent>> billData = new ArrayList<>();
			List<HoverContent> remarkData = null;
			// maxRow tracks the longest column, which sets how many rows are built.
			int maxRow = 0;
			for (String field : timeLine.getRowFields()) {
				ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, field, true);
				Object value = valueAndName.getValue();
				// Each list element becomes one cell, and refValueList is indexed in parallel but
				// read only for user fields.
				if (value instanceof List) {
					List list = (List)value;
					List refValueList = (List)valueAndName.getRefValue();
					List<HoverContent> fieldValueList = new ArrayList<>(list.size());
					for (int i = 0; i < list.size(); i++) {
						// A null element becomes a space, but it is still a non-null cell and
						// counts as non-empty during transposition.
						String content = list.get(i) == null ? " " : list.get(i).toString();
						fieldValueList.add(valueAndName.isUser() ? HoverContent.createChat(content, refValueList.get(i)) : HoverContent.createText(content));
					}
					billData.add(fieldValueList);
					if (list.size() > maxRow) {
						maxRow = list.size();
					}
				} else {
					// A scalar becomes a one-cell column, so it shows only in the first row.
					String valueStr = value == null ? " " : value.toString();
					billData.add(Collections.singletonList(valueAndName.isUser() ? HoverContent.createChat(valueStr, valueAndName.getRefValue()) : HoverContent.createText(valueStr)));
					if (1 > maxRow) {
						maxRow = 1;
					}
				}
			}
			// This cast assumes the loaded entity is a bill type.
			BillEntityType billEntityType = (BillEntityType) billObj.getDataEntityType();
			if (StringUtils.isNotEmpty(timeLine.getRemark())) {
				// A remark on the bill number field, matched case-insensitively, renders as a link
				// to the bill. User fields take precedence as chat cells.
				boolean isBillNo = timeLine.getRemark().equalsIgnoreCase(billEntityType.getBillNo());
				ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, timeLine.getRemark(), true);
				Object value = valueAndName.getValue();
				if (value instanceof List) {
					List list = (List)value;
					List refValueList = (List)valueAndName.getRefValue();
					List<HoverContent> fieldValueList = new ArrayList<>(list.size());
					for (int i = 0; i < list.size(); i++) {
						String content = list.get(i) == null ? " " : list.get(i).toString();
						fieldValueList.add(valueAndName.isUser() ? HoverContent.createChat(content, refValueList.get(i)) : (isBillNo ? HoverContent.createHref(content, billObj) : HoverContent.createText(content)));
					}
					remarkData = fieldValueList;
				} else {
					String valueStr = value == null ? " " : value.toString();
					remarkData = Collections.singletonList(valueAndName.isUser() ? HoverContent.createChat(valueStr, valueAndName.getRefValue()) : (isBillNo ? HoverContent.createHref(valueStr, billObj) : HoverContent.createText(valueStr)));
				}
				// The remark column can raise maxRow beyond every field column. Those extra rows
				// have no field cells and are dropped below.
				if (remarkData.size() > maxRow) {
					maxRow = remarkData.size();
				}
			}
			// Transposes the columns: row i takes the i-th cell of each column and pads shorter
			// columns with a space. For example, columns of lengths 3 and 1 give 3 rows, with the
			// second column blank in rows 2 and 3.
			for (int i = 0; i < maxRow; i++) {
				List<HoverContent> rowData = new ArrayList<>(billData.size());
				int notEmptyCount = 0;
				for (List<HoverContent> data : billData) {
					HoverContent val = data.size() > i ? data.get(i) : null;
					HoverContent s;
					if (val == null) {
						s = HoverContent.createText(" ");
					} else {
						notEmptyCount++;
						s = val;
					}
					rowData.add(s);
				}
				// A popover is added only together with a row, which keeps data and popovers
				// aligned by index.
				if (notEmptyCount != 0) {
					tableDataResult.addData(rowData);
					HoverContent val = remarkData != null && remarkData.size() > i ? remarkData.get(i) : null;
					HoverContent s;
					if (val == null) {
						s = HoverContent.createText(" ");
					} else {
						s = val;
					}
					tableDataResult.addPopover(s);
				}
			}
		}
		return decisionResult;
	}
}
