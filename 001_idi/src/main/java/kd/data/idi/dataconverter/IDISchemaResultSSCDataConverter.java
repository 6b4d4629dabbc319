/*
 * Turns a scheme check result into the flat map that the SSC consumer reads. The map is a
 * LinkedHashMap with the keys isPass, notDetectedItem, status, an optional score, headDesc and
 * result, inserted in that order. convertObject walks the area and decision results twice,
 * dispatching each decision by match type. The first pass collects texts of failing or undetected
 * checks, and the second builds one status/showText map per check or sub-result. Any collected
 * text, or a status other than success, sets isPass to false. Header text is borrowed from a PC
 * converter, and getStatus maps raw statuses to pass, nopass or exception.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

/**
 * 方案检查结果转换，将方案检查结果转换为SSC需要的数据格式
 */
public class IDISchemaResultSSCDataConverter extends IDISchemaResultDataConvert {

	private static final String SSC_ISPASS = "isPass";

	private static final String SSC_NOTDETECTEDITEM = "notDetectedItem";

	private static final String SSC_ALARMING = "alarming";

	private static final String SSC_NONE = "none";

	private static final String SSC_STATUS = "status";

	private static final String SSC_SCORE = "score";

	private static final String SSC_RESULT = "result";

	private static final String SSC_SHOWTEXT = "showText";

	private static final String SSC_PASS = "pass";

	private static final String SSC_NOPASS = "nopass";

	private static final String SSC_EXCEPTION = "exception";

	private static final String SSC_HEADDESC = "headDesc";

	@Override
	public Map<String, Object> convertObject(SchemaResult dataSource, Schema rule) {
		Map<String, Object> result = new LinkedHashMap<>();
		// Starts as passing; only the checks below can turn it false. The list is stored before it
		// is filled, so later additions still appear under notDetectedItem.
		result.put(SSC_ISPASS, Boolean.TRUE);
		// 未检测出的项目，提示问题
		List<String> notDetectedItems = new ArrayList<>();
		result.put(SSC_NOTDETECTEDITEM, notDetectedItems);
		// Comparison is case-insensitive; any other status, null included, takes the error branch.
		if ("success".equalsIgnoreCase(dataSource.getStatus())) {
			List<AreaResult> areaResults = dataSource.getAreaResults();
			if (areaResults != null && !areaResults.isEmpty()) {
				for (AreaResult areaResult : areaResults) {

					List<DecisionResult> decisionResults = areaResult.getDecisionResults();
					// 这里是对数据的校验
					if (decisionResults != null && !decisionResults.isEmpty()) {
						for (DecisionResult decisionResult : decisionResults) {
							if (decisionResult == null) {
								continue;
							}
							Decision decision = decisionResult.getDecision();
							// decision must be non-null here; its match type selects the handler,
							// and types unknown to MatchType are treated as custom API decisions.
							String matchType = decision.getMatchType();
							// 处理关联单据数据
							if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)) {
								notDetectedItems.addAll(handleLinkupBill(decisionResult, decisionResult.getLinkUpBillResults()));
							} else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
								notDetectedItems.addAll(handleInvoice(decisionResult));
							} else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)
									|| MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
								// handleDecision returns null for passing statuses, so only
								// non-empty texts are kept.
								String txt = handleDecision(decisionResult);
								if (StringUtils.isNotEmpty(txt)) {
									notDetectedItems.add(txt);
								}
							}else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
								notDetectedItems.addAll(handleAttachmentShowText(decisionResult));
							}else if(!MatchType.containsType(matchType)) {
								notDetectedItems.addAll(handleCustomDecision(decisionResult));
							}

						}

					}
				}
			}
			// A single collected text fails the whole result, e.g. one alarming invoice line makes
			// isPass false.
			if (!notDetectedItems.isEmpty()) {
				result.put(SSC_ISPASS, Boolean.FALSE);
			}
		} else // 返回其他异常
		{
			result.put(SSC_ISPASS, Boolean.FALSE);
			// The same error text is reported both as a not-detected item here and as headDesc
			// below.
			String text = getErrorSchemaText(
					ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0]),
					dataSource.getStatus());
			notDetectedItems.add(text);
		}

		result.put(SSC_STATUS, dataSource.getStatus());
		// A negative score is left out of the map rather than reported.
		if (dataSource.getScore() >= 0) {
			result.put(SSC_SCORE, dataSource.getScore());
		}

		// 处理头部描述信息
		if ("success".equalsIgnoreCase(dataSource.getStatus())) {
			IDISchemaResultPCDataConvert pcCovert = new IDISchemaResultPCDataConvert();
			// A fresh PC converter supplies the header rows; the last item of the first row's main
			// description is taken as header text and must be a TextItemModel.
			List<CardRowModel> list = pcCovert.createHeader(rule, dataSource);
			List<ItemModel> headItem = list.get(0).getMainDesc();
			if (headItem != null && !headItem.isEmpty()) {
				String headDesc = ((TextItemModel) headItem.get(headItem.size() - 1)).getContent();
				result.put(SSC_HEADDESC, headDesc);
			}
		} else // 错误信息
		{

			String text = getErrorSchemaText(
					ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0]),
					dataSource.getStatus());
			result.put(SSC_HEADDESC, text);
		}

		// 处理结果
		List<Map<String, Object>> resultList = new ArrayList<>(10);
		result.put(SSC_RESULT, resultList);
		// Second pass mirrors the first dispatch but records every handled check, passing ones
		// included, as status/showText maps.
		if ("success".equalsIgnoreCase(dataSource.getStatus())) {
			List<AreaResult> areaResults = dataSource.getAreaResults();
			if (areaResults != null && !areaResults.isEmpty()) {
				for (AreaResult areaResult : areaResults) {

					List<DecisionResult> decisionResults = areaResult.getDecisionResults();
					// 这里是对数据的校验
					if (decisionResults != null && !decisionResults.isEmpty()) {
						for (DecisionResult decisionResult : decisionResults) {
							if (decisionResult == null) {
								continue;
							}
							Decision decision = decisionResult.getDecision();
							String matchType = decision.getMatchType();
							// 处理关联单据数据
							if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)) {
								resultList.addAll(handleLinkupBillTwo(decisionResult));
							} else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
								resultList.addAll(handleInvoiceTwo(decisionResult));
							} else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)
									|| MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
								resultList.add(handleDecisionTwo(decisionResult));
							}else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
								resultList.addAll(handleAttachmentResultList(decisionResult));
							}else if(!MatchType.containsType(matchType)) {
								resultList.addAll(handleCustomDecisionTwo(decisionResult));
							}

						}

					}
				}
			}
		}
		return result;

	}

	/**
	 * Maps each non-null API result item to a status/showText map with its status converted by
	 * getStatus; a null or empty item list yields an empty list.
	 */
	private List<Map<String, Object>> handleCustomDecisionTwo(DecisionResult decisionResult) {
		List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
		List<Map<String, Object>> result = new ArrayList<>(4);
		if(CollectionUtils.isNotEmpty(apiDecisionResultItemList)) {
			for (ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList) {
				if(apiDecisionResultItem!=null) {
					Map<String, Object> resultMap = new HashMap<>(2);
					resultMap.put(SSC_STATUS, this.getStatus(apiDecisionResultItem.getStatus()));
					resultMap.put(SSC_SHOWTEXT, apiDecisionResultItem.getShowText());
					result.add(resultMap);
				}
			}
		}
		return result;
	}

	/**
	 * Only items whose status is exactly alarming (case-sensitive) are collected; none and other
	 * statuses are not.
	 */
	private List<String> handleCustomDecision(DecisionResult decisionResult) {
		List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
		List<String> result = new ArrayList<>(4);
		if(CollectionUtils.isNotEmpty(apiDecisionResultItemList)) {
			for (ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList) {
				if(apiDecisionResultItem!=null&&SSC_ALARMING.equals(apiDecisionResultItem.getStatus())) {
					result.add(apiDecisionResultItem.getShowText());
				}
			}
		}
		return result;
	}

	/**
	 * Collects failure texts for a linked-bill check. A none status adds the decision text first.
	 * With linked-bill results, each non-passing one adds its own text. Without them, matchRule
	 * indexes decision.getRules(): for matchRule 2 the third rule's name is added if that rule
	 * does not pass. A value of -1 means no rule matched, so only an alarming status adds the
	 * decision text.
	 */
	private List<String> handleLinkupBill(DecisionResult decisionResult, List<LinkUpBillResult> linkUpBillResults) {
		List<String> result = new ArrayList<>(4);

		if (SSC_NONE.equalsIgnoreCase(decisionResult.getStatus())) {
			result.add(decisionResult.getShowText());
		}
		if (linkUpBillResults != null) {
			for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
				// 为通过结果或者异常状态，才是不通过
				if (!linkUpBillResult.isPass()) {
					result.add(linkUpBillResult.getShowText());
				}
			}
		} else // 未有关联单据，直接按检查项处理
		{
			Decision decision = decisionResult.getDecision();
			int matchRule = decisionResult.getMatchRule();
			if (matchRule > -1) {
				DecisionRule decisionRule = decision.getRules().get(matchRule);
				if (!decisionRule.isPass()) {
					result.add(decisionRule.getName());
				}
			} else if (SSC_ALARMING.equalsIgnoreCase(decisionResult.getStatus())) {

				result.add(decisionResult.getShowText());
			}
		}
		return result;
	}

	/**
	 * Same steps as handleLinkupBill, applied to attachment results instead of linked-bill
	 * results.
	 */
	private List<String> handleAttachmentShowText(DecisionResult decisionResult) {
		List<String> result = new ArrayList<>(4);

		if (SSC_NONE.equalsIgnoreCase(decisionResult.getStatus())) {
			result.add(decisionResult.getShowText());
		}
		Decision decision = decisionResult.getDecision();
		decision.getAttachmentConfig().getExceptionTipList();
		List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
		if (attachmentResultList != null) {
			for (LinkUpBillResult attachmentResult : attachmentResultList) {
				// 为通过结果或者异常状态，才是不通过
				if (!attachmentResult.isPass()) {
					result.add(attachmentResult.getShowText());
				}
			}
		} else // 未有附件结果，直接按检查项处理
		{
			int matchRule = decisionResult.getMatchRule();
			if (matchRule > -1) {
				DecisionRule decisionRule = decision.getRules().get(matchRule);
				if (!decisionRule.isPass()) {
					result.add(decisionRule.getName());
				}
			} else if (SSC_ALARMING.equalsIgnoreCase(decisionResult.getStatus())) {

				result.add(decisionResult.getShowText());
			}
		}
		return result;
	}
	
	
	/**
	 * Unlike handleAttachmentShowText, every attachment result is reported as pass or nopass.
	 * Without attachment results it falls back to the matched rule, or else to the decision status
	 * mapped by getStatus.
	 */
	private List<Map<String, Object>> handleAttachmentResultList(DecisionResult decisionResult){
		List<Map<String, Object>> result = new ArrayList<>(4);
		
		Decision decision = decisionResult.getDecision();
		List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
		if (attachmentResultList != null) {
			decision.getAttachmentConfig().getExceptionTipList();

			for (LinkUpBillResult attachmentResult : attachmentResultList) {
				Map<String, Object> resultMap = new HashMap<>(2);
				resultMap.put(SSC_STATUS, attachmentResult.isPass()?SSC_PASS:SSC_NOPASS);
				resultMap.put(SSC_SHOWTEXT, attachmentResult.getShowText());
				result.add(resultMap);
			}
		} else {

			int matchRule = decisionResult.getMatchRule();
			if (matchRule > -1) {
				DecisionRule decisionRule = decision.getRules().get(decisionResult.getMatchRule());
				Map<String, Object> resultMap = new HashMap<>(2);
				resultMap.put(SSC_STATUS, decisionRule.isPass()?SSC_PASS:SSC_NOPASS);
				resultMap.put(SSC_SHOWTEXT, decisionRule.getName());
				result.add(resultMap);
			}
			else 
			{
				Map<String, Object> resultMap = new HashMap<>(2);
				resultMap.put(SSC_STATUS, getStatus(decisionResult.getStatus()));
				resultMap.put(SSC_SHOWTEXT, decisionResult.getShowText());
				result.add(resultMap);
			}
		}
		return result;
	}

	/**
	 * Reports each linked-bill result as pass or nopass; without results it uses the matched rule,
	 * and when matchRule is -1 it reports the decision itself through handleDecisionTwo.
	 */
	private List<Map<String, Object>> handleLinkupBillTwo(DecisionResult decisionResult) {

		List<Map<String, Object>> result = new ArrayList<>(10);

		List<LinkUpBillResult> linkUpBillResults = decisionResult.getLinkUpBillResults();
		if (linkUpBillResults != null) {
			for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {

				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put(SSC_STATUS, linkUpBillResult.isPass() ? SSC_PASS : SSC_NOPASS);
				resultMap.put(SSC_SHOWTEXT, linkUpBillResult.getShowText());
				result.add(resultMap);
			}
		} else {
			Decision decision = decisionResult.getDecision();
			int matchRule = decisionResult.getMatchRule();
			if (matchRule > -1) {
				DecisionRule decisionRule = decision.getRules().get(decisionResult.getMatchRule());
				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put(SSC_STATUS, decisionRule.isPass() ? SSC_PASS : SSC_NOPASS);
				resultMap.put(SSC_SHOWTEXT, decisionRule.getName());
				result.add(resultMap);
			} else {
				result.add(handleDecisionTwo(decisionResult));
			}

		}
		return result;
	}

	/**
	 * decisionrule.status -> ssc.status
	 * alarming:nopass
	 * none:exception
	 * * :pass
	 */
    String getStatus(String type){
		String result = null;
		// Matching is exact and case-sensitive, so ALARMING falls to the default pass; type must
		// be non-null, since a switch on a null String throws NullPointerException.
		switch(type){
			case SSC_ALARMING:
                result = SSC_NOPASS;
                break;
			case SSC_NONE:
				result = SSC_EXCEPTION;
				break;

			default:
				result = SSC_PASS;
        }
		 return result;
    }

	/**
	 * Failure texts for an invoice check. A none status adds the decision text, then alarming
	 * image-rule results add their texts. Only when there are no image-rule results does an
	 * alarming decision add its own text.
	 */
	private List<String> handleInvoice(DecisionResult decisionResult) {
		List<String> result = new ArrayList<>();
		if (SSC_NONE.equalsIgnoreCase(decisionResult.getStatus())) {
			result.add(decisionResult.getShowText());
		}
		List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
		if (invoiceImageRuleResults != null && !invoiceImageRuleResults.isEmpty()) {
			for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
				if (invoiceImageRuleResult == null) {
					continue;
				}
				String status = invoiceImageRuleResult.getStatus();
				if (SSC_ALARMING.equalsIgnoreCase(status)) {
					result.add(invoiceImageRuleResult.getText());
				}
			}
		} else if (SSC_ALARMING.equalsIgnoreCase(decisionResult.getStatus())) {
			result.add(decisionResult.getShowText());
		}
		return result;
	}

	/**
	 * One map per non-null image-rule result, its status mapped by getStatus; with no image-rule
	 * results the whole decision becomes a single entry.
	 */
	private List<Map<String, Object>> handleInvoiceTwo(DecisionResult decisionResult) {
		List<Map<String, Object>> result = new ArrayList<>(10);

		List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
		if (invoiceImageRuleResults != null && !invoiceImageRuleResults.isEmpty()) {
			for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
				if (invoiceImageRuleResult == null) {
					continue;
				}

				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put(SSC_STATUS, this.getStatus(invoiceImageRuleResult.getStatus()));
				resultMap.put(SSC_SHOWTEXT, invoiceImageRuleResult.getText());
				result.add(resultMap);
			}
		} else {

			result.add(handleDecisionTwo(decisionResult));
		}
		return result;
	}

	private String handleDecision(DecisionResult decisionResult) {
		String status = decisionResult.getStatus();
		// Both alarming and none count as not passed; any other status returns null, which the
		// caller drops.
		if (SSC_ALARMING.equalsIgnoreCase(status) || SSC_NONE.equalsIgnoreCase(status)) {

			return decisionResult.getShowText();
		}
		return null;
	}

	private Map<String, Object> handleDecisionTwo(DecisionResult decisionResult) {
		Map<String, Object> resultMap = new HashMap<>();
		// getStatus converts the raw status, e.g. none becomes exception.
		resultMap.put(SSC_STATUS, this.getStatus(decisionResult.getStatus()));
		resultMap.put(SSC_SHOWTEXT, decisionResult.getShowText());
		return resultMap;
	}
}
