/*
 * Turns a finished schema result into the map of display models that the PC client renders.
 * convertObject puts a header row under "headerList": the score, coloured by the schema grade it
 * matches, plus a grade text. It then adds one card per area result under "cardModelList".
 * createCard sends each decision result to a builder picked by which of its result kinds is
 * present: news, timeline table, invoice image rules, linked bills or attachments, courier
 * carousel, bill flow, statistics, financial index, external API items, or a plain status row. It
 * then adds summary rows. The protected methods are the points where a subclass can change texts,
 * icons and layout.
 */
package kd.data.idi.dataconverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillFlowResult;
import kd.data.idi.data.Company;
import kd.data.idi.data.Courier;
import kd.data.idi.data.CourierDataResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.FasindexResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.InvoiceCloudCodeType;
import kd.data.idi.data.InvoiceFailureEntity;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.News;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.NumericalUnitEnum;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.StatisticsResult;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.data.show.BillFlowModel;
import kd.data.idi.data.show.BusinessCatalogs;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.Carousel;
import kd.data.idi.data.show.DimensionModel;
import kd.data.idi.data.show.FasindexModel;
import kd.data.idi.data.show.FasindexTableDataModel;
import kd.data.idi.data.show.HrefItemModel;
import kd.data.idi.data.show.IconItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.LineCardModel;
import kd.data.idi.data.show.LineCardRowModel;
import kd.data.idi.data.show.PopoverModel;
import kd.data.idi.data.show.PopoverRowModel;
import kd.data.idi.data.show.StatisticModel;
import kd.data.idi.data.show.TableLineNodeModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.data.show.TimeLineFlag;
import kd.data.idi.data.show.TimeLineItemModel;
import kd.data.idi.data.show.URLItemModel;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Builds on the parent converter, which supplies getIcon, getColor, getErrorSchemaText and
 * createCardPopover. Every model built here is a new object, so one instance holds no state
 * between calls.
 */
public class IDISchemaResultPCDataConvert extends IDISchemaResultDataConvert {

	/**
	 * Key in the returned map for the header rows; it is set on success, on a failed status and on
	 * an exception.
	 */
	protected static final String HEADER_LIST = "headerList";
	/**
	 * Key in the returned map for the card list; it is absent when a successful result has no area
	 * results.
	 */
	protected static final String CARD_MODEL_LIST = "cardModelList";

	/**
	 * Key under which the raw status of the schema result is always copied into the returned map.
	 */
	protected static final String STATUS = "status";
	protected static final String IS_PC = "isPC";

	/**
	 * Grade condition meaning the score must be at least the grade value; compared
	 * case-insensitively in createHeader.
	 */
	protected static final String GRADE_MORETHAN = "morethan";
	/**
	 * Grade condition for the fallback grade, used when no "morethan" grade is reached.
	 */
	protected static final String GRADE_OTHER = "other";

	/**
	 * Substrings searched in icon names by createTotalRow to count passed and failed checks, so
	 * any icon name containing them is counted.
	 */
	protected static final String ICON_AGREE = "agree";
	protected static final String ICON_EXCEPTION = "exception";

	/**
	 * Key for the expand flag; it also names the parameter read from ParamFactory, which defaults
	 * to true.
	 */
	protected static final String ISEXPEND = "isExpend";

	/**
	 * Never throws for a failed conversion: any exception is logged and replaced by a generic
	 * error header and a "no data" card. The status, isPC and isExpend keys are written on every
	 * path after the try block.
	 */
	@Override
	public Map<String, Object> convertObject(SchemaResult result, Schema schema) {

		Map<String, Object> resultMap = new HashMap<>();

		try {

			// The status is matched case-insensitively against "success"; any other status,
			// including null, takes the error-header branch.
			if ("success".equalsIgnoreCase(result.getStatus())) {

				List<CardRowModel> cardRowModelList = createHeader(schema, result);

				resultMap.put(HEADER_LIST, cardRowModelList);

				// With no area results the map carries only the header, and "cardModelList" is not
				// set.
				if (result.getAreaResults() != null && !result.getAreaResults().isEmpty()) {

					List<CardModel> cardModelList = new ArrayList<>(result.getAreaResults().size());

					resultMap.put(CARD_MODEL_LIST, cardModelList);

					// The index starts at 1 and counts every area result, including skipped ones,
					// so the border colours alternate by area position and not by card shown.
					int index = 1;
					for (AreaResult areaResult : result.getAreaResults()) {

						// createCard returns null for an area with no decision results; such areas
						// are left out of the list.
						CardModel cm = createCard(index++, areaResult);
						if (cm != null) {
							cardModelList.add(cm);
						}

					}

				}

			} else {

				// The parent turns the status into error text, given the localized "load failed,
				// contact the administrator" message.
				String text = getErrorSchemaText(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0]), result.getStatus());

				List<CardRowModel> cardRowModelList = createErrorHead(text);

				resultMap.put(HEADER_LIST, cardRowModelList);

			}

		} catch (Exception ex) {

			SchemaExecutorLogger.error(ex);

			// The same generic message is used here, since the status that caused the exception
			// may itself be unusable.
			resultMap.put(HEADER_LIST, createErrorHead(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0])));

			resultMap.put(CARD_MODEL_LIST, createErrorCard());

		}

		// If the result itself was null, this line throws too, because it sits outside the try
		// block.
		resultMap.put(STATUS, result.getStatus());
		resultMap.put(IS_PC, Boolean.TRUE);

		resultMap.put(ISEXPEND, ParamFactory.getBoolean(ISEXPEND, true));

		return resultMap;
	}

	/**
	 * One header row holding a single grey 14px text and no score; the row padding is cleared to
	 * match the normal header.
	 */
	private List<CardRowModel> createErrorHead(String warnText) {

		List<CardRowModel> list = new ArrayList<>();

		CardRowModel row = new CardRowModel();

		List<ItemModel> mainDesc = new ArrayList<>();

		ItemModel rowItemModel1 = new TextItemModel(warnText);

		rowItemModel1.addItemStyle("font-size", "14px");
		rowItemModel1.addItemStyle("color", "#666666");

		mainDesc.add(rowItemModel1);

		row.setMainDesc(mainDesc);

		row.addRowStyle("padding", "0px");

		list.add(row);

		return list;
	}


	/**
	 * Placeholder card shown after an exception: one centred 120px "nodata" image in a 300px
	 * borderless card, returned as a one-element list.
	 */
	private List<CardModel> createErrorCard() {

		CardModel cardModel = new CardModel();

		List<CardModel> list = new ArrayList<>();

		list.add(cardModel);

		List<CardRowModel> rowList = new ArrayList<>();

		CardRowModel firstRow = new CardRowModel();

		List<ItemModel> items = new ArrayList<>();

		IconItemModel icon = new IconItemModel("nodata.png");

		icon.addItemStyle("width", "120px");
		icon.addImageStyle("width", "120px");
		icon.addImageStyle("height", "120px");

		items.add(icon);

		firstRow.setMainDesc(items);

		firstRow.addMainStyle("justify-content", "center");

		rowList.add(firstRow);

		cardModel.setEntity(rowList);

		cardModel.addCardStyle("height", "300px");
		cardModel.addCardStyle("border", "none");

		return list;
	}

	/**
	 * Picks the grade for the score and builds the header row. The first "morethan" grade in list
	 * order whose value the score reaches wins. Failing that, the first "other" grade is used;
	 * failing both, a grey default grade with defaultHeadertxt. Example: grades [morethan 90,
	 * morethan 60, other] with score 75 skip 90, match 60, and stop there.
	 */
	protected List<CardRowModel> createHeader(Schema schema, SchemaResult result) {

		List<GradeItem> gradeList = schema.getGrade();

		GradeItem matchItem = null;

		GradeItem defaultMatchItem = null;

		// A null grade list goes straight to the default grade.
		if (gradeList != null) {
			for (GradeItem item : gradeList) {

				if (GRADE_MORETHAN.equalsIgnoreCase(item.getCondition())) {

					if (result.getScore() >= item.getGrade()) {
						matchItem = item;
						break;
					}

				} else if (GRADE_OTHER.equalsIgnoreCase(item.getCondition())) {

					// Only the first "other" entry is kept; later ones are ignored, but the loop
					// keeps looking for a "morethan" match.
					if (defaultMatchItem == null)
						defaultMatchItem = item;
				}

			}

		}

		if (matchItem == null)
			matchItem = defaultMatchItem;

		// The synthetic grade has no condition or grade value; only its colour and text are read
		// below.
		if (matchItem == null) {
			matchItem = new GradeItem();
			matchItem.setShowColor("#333333");
			matchItem.setShowScript(defaultHeadertxt());
		}

		List<CardRowModel> list = new ArrayList<>();

		CardRowModel cardRowModel = new CardRowModel();

		List<ItemModel> mainList = new ArrayList<>();
		// Text used when the score is exactly -1: neither the score nor the grade script is shown.
		String showText = ResManager.loadKDString("请查阅以下洞察内容", "IDISchemaResultPCDataConvert_9", "data-idi-core", new Object[0]);
		// A score of zero or more is shown as "<n> points" in the grade colour, and the grade
		// script replaces the default text. Scores below -1 keep no score item and show the
		// "loading" text instead.
		if (result.getScore() >= 0) {
			ItemModel rowItemModel1 = new TextItemModel(String.format(ResManager.loadKDString("%d分", "IDISchemaResultPCDataConvert_16", "data-idi-core", new Object[0]), result.getScore()));
			mainList.add(rowItemModel1);
			rowItemModel1.addItemStyle("color", getColor(matchItem.getShowColor()));
			rowItemModel1.addItemStyle("font-size", "14px");
			rowItemModel1.addItemStyle("margin-right", "6px");
			// The minimum width grows with the digit count so the score column lines up: 100 gets
			// 39px, 10–99 get 31px, and 0–9 get 23px. For example, 85 gets 31px.
			if (result.getScore() == 100) {
				rowItemModel1.addItemStyle("min-width", "39px");
			} else if (result.getScore() > 9) {
				rowItemModel1.addItemStyle("min-width", "31px");
			} else {
				rowItemModel1.addItemStyle("min-width", "23px");
			}
			showText = matchItem.getShowScript();
		} else if (result.getScore() < -1) {
			showText = ResManager.loadKDString("洞察结果加载中……", "IDISchemaResultPCDataConvert_18", "data-idi-core", new Object[0]);
		}

		ItemModel rowItemModel2 = new TextItemModel(showText);
		rowItemModel2.addItemStyle("color", "#333333");
		rowItemModel2.addItemStyle("font-size", "14px");

		// Normal white-space on both the row and the text lets a long grade script wrap within the
		// 192px maximum width set below.
		cardRowModel.addMainStyle("white-space", "normal");
		rowItemModel2.addItemStyle("white-space", "normal");

		mainList.add(rowItemModel2);

		cardRowModel.setMainDesc(mainList);

		cardRowModel.addMainStyle("max-width", "192px");
		cardRowModel.addRowStyle("padding", "0px");

		list.add(cardRowModel);

		return list;
	}

	/**
	 * Hook for subclasses to change the fallback header text; it is used only when no grade
	 * matches.
	 */
	protected String defaultHeadertxt(){
		return ResManager.loadKDString("请查阅以下洞察内容", "IDISchemaResultPCDataConvert_9", "data-idi-core", new Object[0]);
	}

	/**
	 * Builds one area card, or returns null when the area has no decision results. Each decision
	 * result adds rows to cardRowModelList or attaches a widget such as a carousel, bill flow,
	 * statistic or index table. Rows that carry a pass/fail icon also go to statisticsList, which
	 * createTotalRow uses to add summary rows at the top.
	 */
	protected CardModel createCard(int i, AreaResult areaResult) {

		Area area = areaResult.getArea();

		List<DecisionResult> decisionResults = areaResult.getDecisionResults();

		// Returning before area.getPk() means an area without results is never read further.
		if (CollectionUtils.isEmpty(decisionResults)) {
			return null;
		}

		CardModel cardModel = new CardModel();
		cardModel.setId(area.getPk());
		cardModel.setTitle(area.getTitle());

		String borderTopColor;

		// Odd positions get a green top border and even positions a blue one, so neighbouring
		// cards are told apart.
		if (i % 2 == 0) {
			borderTopColor = "#A9BEFF";
		} else {
			borderTopColor = "#32AA70";
		}

		cardModel.addCardStyle("border-top-color", borderTopColor);
		cardModel.addCardStyle("border-top-width", "2px");

		SchemaExecutorLogger.info(String.format("createCard areaResult : %s", IDIJSONUtils.toJsonString(decisionResults)));

		// Holds only the status rows that count towards the summary: invoice, linked-bill,
		// attachment, external API and default rows. News and timeline rows are not counted.
		List<CardRowModel> statisticsList = new ArrayList<>();

		List<CardRowModel> cardRowModelList = new ArrayList<>();

		// The if-chain checks result kinds in a fixed order, and the first present kind decides
		// how the result is shown. A result that has both news and a table is shown only as news.
		for (DecisionResult result : decisionResults) {

			if (result == null) {
				continue;
			}

			// The card name is overwritten by each news or timeline result, so the last such
			// result decides the name.
			if (result.getNewsResult() != null) {

				cardModel.setName("news");

				List<CardRowModel> resultRowList = createNewsData(result.getNewsResult(), result.getDecision().getNews());

				cardRowModelList.addAll(resultRowList);

			} else if (result.getTableDataResult() != null) {

				cardModel.setName("timeline");

				cardRowModelList.addAll(createTableData(result.getTableDataResult()));

			} else if (result.getInvoiceImageRuleResults() != null && !result.getInvoiceImageRuleResults().isEmpty()) {

				// The button carries the invoice image results as JSON, while the rows come from
				// the rule results; both belong to the same decision result.
				cardModel.setButtonTitle(ResManager.loadKDString("查看票据影像", "IDISchemaResultPCDataConvert_17", "data-idi-core", new Object[0]));
				cardModel.setButtonData(IDIJSONUtils.toJsonString(result.getInvoiceImageResults()));

				List<CardRowModel> rowModelList = createInvoiceCard(result);
				cardRowModelList.addAll(rowModelList);
				statisticsList.addAll(rowModelList);

			} else if (result.getLinkUpBillResults() != null && !result.getLinkUpBillResults().isEmpty()) {
				// Passing null for notShow means every linked bill gets a row.
				createCardRowByLinkupBillResult(result.getLinkUpBillResults(), cardRowModelList, statisticsList,
						null);
			} else if (result.getCourierDataResult() != null) {

				Carousel carousel = createCarousel(result.getCourierDataResult());

				cardModel.setCarousel(carousel);

			} else if (result.getBillFlowResult() != null) {

				BillFlowModel billFlow = createBillFlow(result.getBillFlowResult(), result);

				cardModel.setBillFlowModel(billFlow);

			} else if (result.getStatisticsResult() != null) {

				StatisticModel statisticModel = createStatistic(result.getStatisticsResult(), result);

				cardModel.addStatisticModel(statisticModel);

			} else if (result.getFasindexResult() != null) {

				FasindexModel fasindexModel = createFasindex(result.getFasindexResult(), result);

				cardModel.addFasindexModel(fasindexModel);

			} else if (result.getAttachmentResults() != null && !result.getAttachmentResults().isEmpty()) {
				// A fresh set is passed, so a bill result is skipped only if it is already in this
				// set.
				Set<LinkUpBillResult> notShow = new HashSet<>(3);
				createCardRowByLinkupBillResult(result.getAttachmentResults(), cardRowModelList, statisticsList,
						notShow);
			} else if(result.getDecision() != null && (!MatchType.containsType(result.getDecision().getMatchType()))){
				// Decisions whose match type is not in MatchType are expanded into one row per API
				// result item. When that gives no rows, a single default row built from the
				// decision result is used instead.
				List<CardRowModel> list = createCardRowsOfMServiceApiResult(result.getApiDecisionResultItems(), result.getDecision());
				if(CollectionUtils.isNotEmpty(list)){
					cardRowModelList.addAll(list);
					statisticsList.addAll(list);
				}else{
					CardRowModel resultRow = createCardRow(result);
					cardRowModelList.add(resultRow);
					statisticsList.add(resultRow);
				}
			}else{

				// Default case: one status row with an icon, text and optional popover, counted in
				// the summary.
				CardRowModel resultRow = createCardRow(result);

				cardRowModelList.add(resultRow);

				statisticsList.add(resultRow);

			}

		}

		// Runs after all rows exist so the counts cover the whole card; summary rows are inserted
		// at the head of cardRowModelList.
		createTotalRow(cardRowModelList, statisticsList);

		cardModel.setEntity(cardRowModelList);

		return cardModel;
	}

	/**
	 * Maps each item of an external decision API to a temporary DecisionResult so that
	 * createCardRow can lay it out like a built-in decision. An empty or null item list gives an
	 * empty list, and the caller then falls back to a plain row.
	 */
	private List<CardRowModel> createCardRowsOfMServiceApiResult(List<ApiDecisionResultItem> results, Decision decision) {
		List<CardRowModel> cardRowModelList = new ArrayList<>(10);
		if(CollectionUtils.isEmpty(results)){
			return cardRowModelList;
		}
		// The extended decision info is looked up once per decision by match type. Its detail
		// display type is then copied to every row; when no info is found, that field is left
		// unset.
		DecisionTypeExtInfoService decisionTypeExtInfoService = new DecisionTypeExtInfoService();
		ExtDecisionInfo extDecisionInfo = decisionTypeExtInfoService.queryByMatchType(decision.getMatchType());
		for(ApiDecisionResultItem item : results){
			DecisionResult tmpResult = new DecisionResult();
			tmpResult.setDecision(decision);
			tmpResult.setStatus(item.getStatus());
			tmpResult.setShowText(item.getShowText());
			// A front-end result is attached only when hover contents exist, so createCardRow adds
			// a popover icon only for such items.
			if(CollectionUtils.isNotEmpty(item.getHoverContents())){
				DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
				decisionFrontEndResult.setHoverContent(item.getHoverContents());
				tmpResult.setFrontEndResult(decisionFrontEndResult);
			}
			CardRowModel resultRow = createCardRow(tmpResult);
			if(extDecisionInfo != null){
				resultRow.setDetailDisplayType(extDecisionInfo.getDetailDisplayType());
			}
			// Only items of type "ANCHOR" carry an event name and arguments for the client to fire
			// on click; other types get no event.
			if("ANCHOR".equals(item.getType())){
				resultRow.setEventName(item.getEventName());
				resultRow.setEventArgs(item.getEventArgs());
			}
			cardRowModelList.add(resultRow);
		}
		return cardRowModelList;
	}

	/**
	 * Adds one row per linked bill to both the display list and the summary list, so each one is
	 * counted by createTotalRow. Entries contained in notShow are skipped; notShow may be null.
	 */
	private void createCardRowByLinkupBillResult(List<LinkUpBillResult> linkUpBillResultList,
		List<CardRowModel> cardRowModelList, List<CardRowModel> statisticsList, Set<LinkUpBillResult> notShow) {
		for (LinkUpBillResult billResult : linkUpBillResultList) {
			if (notShow != null && notShow.contains(billResult)) {
				continue;
			}
			CardRowModel resultRow = createCardRow(billResult);
			cardRowModelList.add(resultRow);
			statisticsList.add(resultRow);
		}
	}

	/**
	 * Builds the financial index table. Each value is scaled into its unit at the configured
	 * precision and suffixed with the unit name. Index entries with no value keep a null value
	 * text and are moved after those with values.
	 */
	private FasindexModel createFasindex(FasindexResult fasindexResult, DecisionResult result) {
		FasindexModel fasindexModel = new FasindexModel();

		fasindexModel.setTitle(fasindexResult.getTitle());

		List<FasindexResult.FasindexCardDataResult> fasindexCardDataResultList = fasindexResult.getCardData();
		List<FasindexTableDataModel> fasindexTableDataModelList = new ArrayList<>(fasindexCardDataResultList.size());

		// Needs the decision's index config to be present; precision and unit come only from
		// there.
		FasindexConfig fc = result.getDecision().getFasindexConfig();
		int precision = fc.getPrecision();
		// The precision is capped at 10 decimal places; for example, a configured 12 becomes 10.
		// Values below 10 pass through unchanged.
		precision = precision >= 10 ? 10 : precision;
		NumericalUnitEnum numericalUnitEnum = fc.getNumericalUnit();

		List<FasindexTableDataModel> nullFasindexTableDataModelList = new ArrayList<>(fasindexCardDataResultList.size());

		for (FasindexResult.FasindexCardDataResult cardDataResult : fasindexCardDataResultList) {

			FasindexTableDataModel fasindexTableDataModel = new FasindexTableDataModel();

			String valueTypeAlias = cardDataResult.getValueType().getAlias();

			// Value types C_03 and C_01 are always shown as percentages, whatever unit is
			// configured. Other types use the configured unit, or NULL when none is set.
			NumericalUnitEnum processEnum =
					(cardDataResult.getValueType() == FasindexConfig.ValueTypeEnum.C_03 || cardDataResult.getValueType() == FasindexConfig.ValueTypeEnum.C_01) ? NumericalUnitEnum.PERCENTAGE :
							numericalUnitEnum == null ? NumericalUnitEnum.NULL : numericalUnitEnum;

			Object value = cardDataResult.getValue();

			String valueTxt = null;
			if (value != null) {

				// Going through String.valueOf lets any numeric object, or a numeric string,
				// become a BigDecimal; a non-numeric value would throw here.
				BigDecimal castValue = new BigDecimal(String.valueOf(value));

				Object processValue;

				// compareTo treats 0, 0.00 and -0 alike, so any zero prints as plain "0" with the
				// unit and skips unit scaling.
				if (BigDecimal.ZERO.compareTo(castValue) == 0) {
					processValue = BigDecimal.ZERO;
				} else {
					processValue = processEnum.calUnitScale(castValue, precision);
				}

				valueTxt = processValue + processEnum.getName();

				// Rows with values are appended in input order; null-value rows wait in a second
				// list until the loop ends.
				fasindexTableDataModelList.add(fasindexTableDataModel);

			} else {
				nullFasindexTableDataModelList.add(fasindexTableDataModel);
			}

			fasindexTableDataModel.setValue(valueTxt);
			fasindexTableDataModel.setValueType(valueTypeAlias);

			List<FasindexResult.FasindexRow> pairList = cardDataResult.getDimension();
			List<DimensionModel> dimensionModelList = new ArrayList<>(pairList.size());
			for (FasindexResult.FasindexRow row : pairList) {
				DimensionModel dm = new DimensionModel();

				// String.valueOf turns a null dimension name or value into the text "null" instead
				// of failing.
				dm.setKey(String.valueOf(row.displayDimension));
				dm.setValue(String.valueOf(row.value));

				dimensionModelList.add(dm);
			}

			fasindexTableDataModel.setDimension(dimensionModelList);

		}

		// 无值的指标排在最后
		fasindexTableDataModelList.addAll(nullFasindexTableDataModelList);

		fasindexModel.setTableData(fasindexTableDataModelList);

		return fasindexModel;
	}

	/**
	 * Builds a statistic widget titled with the decision name. In normal mode the title list and
	 * data table pass through unchanged. In head mode the first column is dropped, and a single
	 * data row is turned into key/value pairs.
	 */
	private StatisticModel createStatistic(StatisticsResult statisticsResult, DecisionResult result) {

		StatisticModel sm = new StatisticModel();

		sm.setTitle(result.getDecision().getName());

		// An empty or null data table leaves the model with only its title in both modes.
		if (!statisticsResult.isHeadMode()) {

			List<List<Object>> table = statisticsResult.getDataTable();

			if (table != null && !table.isEmpty()) {
				// In normal mode the notTable flag alone decides whether the client draws a table.
				sm.setTable(!statisticsResult.isNotTable());
				sm.setHeadList(statisticsResult.getTitleList());
				sm.setTableData(statisticsResult.getDataTable());
			}


		} else {

			List<List<Object>> table = statisticsResult.getDataTable();

			if (table != null && !table.isEmpty()) {

				// Two or more rows are shown as a table without its first column, for both the
				// titles and every data row.
				if (table.size() > 1) {

					sm.setTable(true);

					List<String> oldTitleList = statisticsResult.getTitleList();

					// subList returns views of the source lists, so the model shares their
					// contents instead of copying them.
					List<String> titleList = oldTitleList.subList(1, oldTitleList.size());

					List<List<Object>> tableDataList = new ArrayList<>(table.size());

					for (int i = 0; i < table.size(); i++) {

						List<Object> rowDataList = table.get(i);

						tableDataList.add(rowDataList.subList(1, rowDataList.size()));
					}

					sm.setHeadList(titleList);

					sm.setTableData(tableDataList);

				} else {

					// A single row becomes title/value pairs starting from column 1. For example,
					// titles [key, A, B] with row [k, 1, 2] give [[A, 1], [B, 2]] and are shown as
					// a list, not a table.
					List<Object> rowDataList = table.get(0);

					List<String> oldTitleList = statisticsResult.getTitleList();

					List<List<Object>> tableDataList = new ArrayList<>(rowDataList.size());

					sm.setTable(false);

					sm.setTableData(tableDataList);

					for (int i = 1; i < rowDataList.size(); i++) {

						List<Object> newRowDataList = new ArrayList<Object>(2);
						newRowDataList.add(oldTitleList.get(i));
						newRowDataList.add(rowDataList.get(i));

						tableDataList.add(newRowDataList);
					}

				}
			}

		}

		return sm;
	}

	/**
	 * The title row is added only when the decision has a name. The flow nodes go through
	 * createTableLine in non-popover layout, so left labels take 40% width.
	 */
	private BillFlowModel createBillFlow(BillFlowResult billFlowResult, DecisionResult result) {

		BillFlowModel billFlowModel = new BillFlowModel();

		String title = result.getDecision().getName();

		if (!StringUtils.isEmpty(title)) {

			CardRowModel titleRow = new CardRowModel();
			List<ItemModel> itemList = new ArrayList<>();

			TextItemModel titleModel = new TextItemModel(result.getDecision().getName());

			titleModel.addItemStyle("color", "#333333");
			titleModel.addItemStyle("font-size", "12px");

			itemList.add(titleModel);

			titleRow.setMainDesc(itemList);
			titleRow.addMainStyle("width", "80%");
			titleRow.addMainStyle("margin-bottom", "4px");

			billFlowModel.setTitle(titleRow);

		}

		List<TableLineNode> list = billFlowResult.getNodeList();

		// An empty node list leaves the model without nodes, since createTableLine would return
		// null for it.
		if (list != null && !list.isEmpty()) {

			List<TableLineNodeModel> modelList = createTableLine(list, false);

			billFlowModel.setTableLineNodeList(modelList);

		}

		return billFlowModel;
	}

	/**
	 * Counts passed and failed checks from the icon name of each row's first main item, so every
	 * row in the statistics list must start with an IconItemModel. Failed-check icons are resized
	 * to 16px. Summary rows are added only when a count exceeds one.
	 */
	protected void createTotalRow(List<CardRowModel> cardRowModelList, List<CardRowModel> statisticCardRowModelList) {

		int successCount = 0;
		int errorCount = 0;

		for (CardRowModel cardRowModel : statisticCardRowModelList) {

			List<ItemModel> itemList = cardRowModel.getMainDesc();

			ItemModel item = itemList.get(0);

			String iconName = ((IconItemModel) item).getIconName();

			// The checks are substring matches, so an icon name containing "agree" counts as
			// success even if it also contains "exception".
			if (iconName.contains(ICON_AGREE)) {
				++successCount;
			} else if (iconName.contains(ICON_EXCEPTION)) {

				IconItemModel iconItemModel = (IconItemModel) item;
				iconItemModel.addImageStyle("width", "16px");
				iconItemModel.addImageStyle("height", "16px");

				++errorCount;
			}

		}

		// With two or more failures, a "<n> checks not detected" row with status "none" goes to
		// the top of the card, on a white background and with a 16px icon.
		if (errorCount > 1) {
			DecisionResult errorResult = new DecisionResult();
			errorResult.setShowText(String.format(ResManager.loadKDString("%d项检查项未正常检测出", "IDISchemaResultPCDataConvert_5", "data-idi-core", new Object[0]), errorCount));
			errorResult.setStatus("none");

			CardRowModel errorCardRow = createCardRow(errorResult);
			errorCardRow.addRowStyle("background", " #fff");

			List<ItemModel> itemList = errorCardRow.getMainDesc();

			ItemModel item = itemList.get(0);

			IconItemModel iconItemModel = (IconItemModel) item;
			iconItemModel.addImageStyle("width", "16px");
			iconItemModel.addImageStyle("height", "16px");

			// The error summary is inserted at index 0 first, so the success summary inserted next
			// ends up above it. For example, 3 passes and 2 failures give "3 compliant", then "2
			// not detected", then the detail rows.
			cardRowModelList.add(0, errorCardRow);

		}

		if (successCount > 1) {
			DecisionResult successResult = new DecisionResult();
			successResult.setShowText(String.format(ResManager.loadKDString("%d项检查项合规", "IDISchemaResultPCDataConvert_4", "data-idi-core", new Object[0]), successCount));
			successResult.setStatus("green");
			CardRowModel successCardRow = createCardRow(successResult);
			successCardRow.addRowStyle("background", " #fff");
			cardRowModelList.add(0, successCardRow);
		}

	}

	/**
	 * Shows the first company as a highlighted name whose popover lists the configured business
	 * catalog fields. Each news item follows as a link with source and time. When there is no
	 * news, a "none" icon row with the "no news found" text is added.
	 */
	private List<CardRowModel> createNewsData(NewsResult newsResult, NewsConfig newsConfig) {

		List<CardRowModel> rtn = new ArrayList<>();

		List<Company> companyList = newsResult.getCompanyList();

		if (companyList != null && !companyList.isEmpty()) {

			// Only the first company is shown; a null first entry leaves out the company row but
			// not the news rows.
			Company company = companyList.get(0);

			if (company != null) {

				CardRowModel cardRowModel = new CardRowModel();
				List<ItemModel> itemList = new ArrayList<>();

				ItemModel textItemModel = new TextItemModel(company.getCompanyName());

				textItemModel.addItemStyle("color", "#4570D3");

				itemList.add(textItemModel);

				DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();

				List<String> newsCatalogs = newsConfig.getBusinessCatalogs();

				if (newsCatalogs != null && !newsCatalogs.isEmpty()) {

					for (String catalogs : newsCatalogs) {

						BusinessCatalogs businessCatalogs = BusinessCatalogs.convertFromKeyWord(catalogs);

						String value = null;

						try {

							// The company field is read reflectively by the name that
							// newsCatalogChange gives for the catalog key, with forced access. The
							// value is cast to String, so the field must hold text.
							Object val = FieldUtils.readDeclaredField(company, BusinessCatalogs.newsCatalogChange(catalogs), true);

							if (val != null)
								value = (String) val;

						} catch (IllegalAccessException ex) {
							// A failed read is logged with the catalog key, and the popover then
							// shows that catalog's caption with a null value instead of failing
							// the card.
							SchemaExecutorLogger.error(catalogs, ex);
						}

						// Each configured catalog adds one caption/value pair to the popover, in
						// configuration order.
						frontEndResult.addHoverContent(HoverContent.createText(businessCatalogs.getCaption()), HoverContent.createText(value));
					}

				}

				// The popover is built and attached even when no catalogs are configured.
				PopoverModel popover = createCardPopover(frontEndResult);

				textItemModel.addItemStyle("cursor", "pointer");
				textItemModel.addItemStyle("color", "#5582F3");

				textItemModel.setPopover(popover);

				cardRowModel.setMainDesc(itemList);
				cardRowModel.addMainStyle("width", "80%");

				rtn.add(cardRowModel);

			}

		}

		List<News> newsList = newsResult.getNewsList();

		if (newsList != null && !newsList.isEmpty()) {
			for (News news : newsList) {

				CardRowModel cardRowModel = new CardRowModel();

				ItemModel main = new URLItemModel(news.getTitle(), news.getNewsUrl());

				main.addItemStyle("color", "#666");
				main.addItemStyle("font-size", "12px");

				List<ItemModel> mainList = new ArrayList<>();

				mainList.add(main);

				List<ItemModel> secondList = new ArrayList<>(3);

				// The second line is the source, a " · " separator and the publish time, as three
				// separate text items styled by the row's second-part style.
				for (String s : new String[]{news.getNewsSource(), " · ", news.getPublishTime()}) {
					ItemModel rowItemModel = new TextItemModel(s);
					secondList.add(rowItemModel);
				}

				cardRowModel.addRowStyle("flex-direction", "column");
				cardRowModel.addRowStyle("align-items", "flex-start");
				cardRowModel.setMainDesc(mainList);
				cardRowModel.setSecondDesc(secondList);
				cardRowModel.addSecondStyle("color", "#A4A8AB");
				cardRowModel.addSecondStyle("font-size", "10px");
				cardRowModel.addSecondStyle("line-height", "16px");
				cardRowModel.addSecondStyle("margin-top", "4px");

				rtn.add(cardRowModel);

			}

		} else {

			String noNewsMesg = ResManager.loadKDString("未检索到新闻", "IDISchemaResultPCDataConvert_22", "data-idi-core", new Object[0]);

			CardRowModel noNewCardRowModel = new CardRowModel();

			List<ItemModel> mainList = new ArrayList<ItemModel>();

			IconItemModel iconItemModel = new IconItemModel("none.png");

			mainList.add(iconItemModel);

			mainList.add(new TextItemModel(noNewsMesg));

			noNewCardRowModel.setMainDesc(mainList);

			List<ItemModel> secondList = new ArrayList<ItemModel>();

			// An empty second list makes cardRowStyle give the main part 91% width and attach no
			// second part.
			cardRowStyle(noNewCardRowModel, null, secondList);

			rtn.add(noNewCardRowModel);

		}

		return rtn;
	}

	/**
	 * Builds a timeline: a title row, then one row per data entry. The first cell of each entry is
	 * the timeline label; the second is plain text or a link. The popover list must line up with
	 * the data list by index and be at least as long, and each data row needs at least two cells.
	 */
	private List<CardRowModel> createTableData(TableDataResult tableDataResult) {

		List<CardRowModel> rtn = new ArrayList<>(10);

		CardRowModel cardRowModel = new CardRowModel();

		List<ItemModel> itemList = new ArrayList<>();
		itemList.add(new TextItemModel(tableDataResult.getTitle()));

		cardRowModel.setMainDesc(itemList);

		cardRowModel.addMainStyle("width", "50%");

		rtn.add(cardRowModel);

		List<List<HoverContent>> tableList = tableDataResult.getData();

		if (tableList != null && !tableList.isEmpty()) {

			int len = tableList.size();

			for (int i = 0; i < len; i++) {

				// The row is fetched again from the result by index; it is the same element as
				// tableList.get(i).
				List<HoverContent> row = tableDataResult.getData().get(i);

				HoverContent popover = tableDataResult.getPopover().get(i);

				cardRowModel = new CardRowModel();

				List<ItemModel> itemList1 = new ArrayList<>();

				TimeLineItemModel timeLineModel = new TimeLineItemModel(row.get(0).getContent());
				timeLineModel.setId(i);

				// The first entry is flagged First and the last Lastest; a single-entry timeline
				// is flagged only First, because the first check wins.
				if (i == 0) {
					timeLineModel.setFlag(TimeLineFlag.First);
				} else if (i == len - 1) {
					timeLineModel.setFlag(TimeLineFlag.Lastest);
				}

				itemList1.add(timeLineModel);

				IconItemModel iconModel = new IconItemModel("remark_hover.png");

				// The remark icon starts hidden; the client decides when to show it. It gets a
				// pointer cursor and popover only when the popover text is non-empty.
				iconModel.setItemStyle(new HashMap<String, String>() {{
					put("visibility", "hidden");
					put("margin-left", "20px");
				}});

				itemList1.add(iconModel);

				if (popover != null && StringUtils.isNotEmpty(popover.getContent())) {
					iconModel.addItemStyle("cursor", "pointer");
					iconModel.setPopover(createCardPopover(popover));
				}

				// Empty hook, called after the default icon styles so a subclass can override
				// them.
				tableDataIconStyleChange(iconModel);

				cardRowModel.setMainDesc(itemList1);

				cardRowModel.addMainStyle("width", "60%");

				List<ItemModel> itemList2 = new ArrayList<>();

				HoverContent rightHoverContent = row.get(1);

				// HREF and CHAT cells become link items carrying the cell's data map; any other
				// type becomes plain text.
				TextItemModel textItemModel =
						HoverContent.ContentType.HREF != rightHoverContent.getType() && HoverContent.ContentType.CHAT != rightHoverContent.getType() ?
								new TextItemModel(rightHoverContent.getContent()) : new HrefItemModel(rightHoverContent.getContent(), rightHoverContent.getData());

				itemList2.add(textItemModel);

				cardRowModel.setSecondDesc(itemList2);

				cardRowModel.addSecondStyle("width", "36%");
				cardRowModel.addSecondStyle("justify-content", "flex-end");

				rtn.add(cardRowModel);

			}

		}

		return rtn;
	}

	protected void tableDataIconStyleChange(IconItemModel iconModel){
	}

	/**
	 * Builds one row per invoice rule result: a status icon, the rule text and, when there is
	 * detail, a popover table. It first indexes the invoices by the rule numbers they failed, so
	 * each rule row can list its failing invoices. Rule numbers pick special layouts: A003 for
	 * duplicates, A009 with no invoice table, A010 for failure reasons and A011 for continuous
	 * invoices.
	 */
	private List<CardRowModel> createInvoiceCard(DecisionResult decisionResult) {

		List<CardRowModel> rtn = new ArrayList<>(decisionResult.getInvoiceImageRuleResults().size());

		List<InvoiceImageResult> invoiceResultList = decisionResult.getInvoiceImageResults();

		// Maps a rule number to the invoice results that did not pass it. An invoice failing
		// several rules appears under each of them.
		Map<String, List<InvoiceImageResult>> invoiceResultMap = new HashMap<>();

		for (InvoiceImageResult invoiceResult : invoiceResultList) {

			List<InvoiceImageRuleResult> ruleResults = invoiceResult.getRuleResults();

			for (InvoiceImageRuleResult ruleResult : ruleResults) {

				// Passed rules are not indexed, so a rule that every invoice passed has only a
				// title row and no popover, unless amounts or failures add rows.
				if (!ruleResult.isPass()) {
					String ruleNo = ruleResult.getRuleNo();
					List<InvoiceImageResult> list = invoiceResultMap.computeIfAbsent(ruleNo, k -> new ArrayList<>());
					list.add(invoiceResult);
				}

			}

		}

		// Null rule results are skipped, so the returned list can be shorter than its initial
		// capacity.
		for (InvoiceImageRuleResult ruleResult : decisionResult.getInvoiceImageRuleResults()) {

			if (ruleResult == null) {
				continue;
			}

			CardRowModel cardRowModel = new CardRowModel();

			DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();

			List<ItemModel> mainList = new ArrayList<>();

			IconItemModel iconItemModel = new IconItemModel("block.png");
			mainList.add(iconItemModel);

			String showText = ruleResult.getText();

			String status = ruleResult.getStatus();

			if (!StringUtils.isEmpty(status)) {
				iconItemModel.setIconName(getIcon(status));
			}

			mainList.add(new TextItemModel(showText));

			cardRowModel.setMainDesc(mainList);

			cardRowModel.addMainStyle("width", "91%");

			// When an enabled "FPY" image config exists, the image page column is left out of
			// every header and data row below. This check runs once per rule result.
			boolean notShowImagePage = QueryServiceHelper.exists("bas_imageconfig",
				new QFilter[] {new QFilter("number", "=", "FPY"),
					new QFilter("enable", "=", "A")});

			List<List<HoverContent>> hoverContent = new ArrayList<>();

			// A009 rules get no invoice table; their popover can come only from the failure or
			// amount sections below.
			if (!"A009".equalsIgnoreCase(ruleResult.getRuleNo())) {

				List<HoverContent> title = new ArrayList<>();

				// A003 headers show this bill's page and the duplicate's page, both only when
				// pages are shown, then the duplicate's image code. Other rules show page and
				// image code. All rules end with the invoice number.
				if ("A003".equalsIgnoreCase(ruleResult.getRuleNo())) {
					if(!notShowImagePage) {
						title.add(HoverContent.createTitle(ResManager.loadKDString("本单页码", "IDISchemaResultPCDataConvert_14",
							"data-idi-core", new Object[0])));
						title.add(HoverContent.createTitle(ResManager.loadKDString("重复发票的影像页码",
							"IDISchemaResultPCDataConvert_12", "data-idi-core", new Object[0])));
					}
					title.add(HoverContent.createTitle(ResManager.loadKDString("重复发票的影像编码",
						"IDISchemaResultPCDataConvert_13", "data-idi-core", new Object[0])));
				} else {
					if(!notShowImagePage) {
						title.add(HoverContent.createTitle(
							ResManager.loadKDString("影像页码", "IDISchemaResultPCDataConvert_6", "data-idi-core", new Object[0])));
					}
					title.add(HoverContent.createTitle(
						ResManager.loadKDString("影像编码", "IDISchemaResultPCDataConvert_8", "data-idi-core", new Object[0])));
				}
				title.add(HoverContent
					.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core", new Object[0])));

				hoverContent.add(title);

				// Looked up by the rule's own number, which is case-sensitive here even though the
				// rule checks above ignore case.
				List<InvoiceImageResult> list = invoiceResultMap.get(ruleResult.getRuleNo());

				if (list != null && !list.isEmpty()) {

					// Collects the continuous-invoice rows of all A011 invoices. putAll keeps the
					// last row for a key that appears more than once.
					Map<Long, List<String>> continuousListMap = new HashMap<>(8);

					for (InvoiceImageResult invoiceResult : list) {

						if ("A003".equalsIgnoreCase(ruleResult.getRuleNo())) {

							List<List<String>> duplicatedList = invoiceResult.getDuplicatedList();

							if (duplicatedList != null) {

								for (List<String> rowList : duplicatedList) {

									if (rowList != null) {

										List<HoverContent> rowHoverContentList = new ArrayList<>(rowList.size());

										if(!notShowImagePage) {
											rowHoverContentList.add(HoverContent.createText(invoiceResult.getImagePage()));
										}

										// A duplicate row with four or more cells has its last two
										// cells merged into one "view invoice" link.
										boolean lastNoProcess = rowList.size() >= 4;

										// Starting at index 1 when pages are hidden drops the
										// first cell of each duplicate row, matching the shorter
										// header.
										for (int index = notShowImagePage ? 1 : 0; index < rowList.size(); index++) {
											String s = rowList.get(index);
											// With four cells [p, q, code, no], index 2 takes code
											// as text and no as link data. The extra increment
											// skips index 3, so the row has three cells when pages
											// are shown.
											if (lastNoProcess && index == rowList.size() - 2) {
												rowHoverContentList.add(HoverContent.createViewInvoice(s, rowList.get(index + 1)));
												index++;
											} else {
												rowHoverContentList.add(HoverContent.createText(s));
											}
										}

										hoverContent.add(rowHoverContentList);

									}

								}

							}

						} else if ("A011".equalsIgnoreCase(ruleResult.getRuleNo())){

							// A011 rows are not added here; they are gathered from all invoices
							// first, then sorted and added once after the loop.
							continuousListMap.putAll(invoiceResult.getContinuousListMap());

						} else {
							// Any other rule lists one row per failing invoice: the page if shown,
							// then the image code and the invoice number.
							List<HoverContent> row = new ArrayList<>();
							if(!notShowImagePage) {
								row.add(HoverContent.createText(invoiceResult.getImagePage()));
							}
							row.add(HoverContent.createText(invoiceResult.getImageNo()));
							row.add(HoverContent.createText(invoiceResult.getInvoiceNo()));
							hoverContent.add(row);
						}

					}

					if (!continuousListMap.isEmpty()) {
						List<List<String>> continuousList = new ArrayList<>(continuousListMap.values());

						// Rows are sorted by the numeric value of their third cell in ascending
						// order, so every A011 row needs a numeric cell at index 2. The sign of
						// compareTo always fits in an int.
						continuousList.sort((v1, v2) -> Math.toIntExact(new BigDecimal(v1.get(2)).compareTo(new BigDecimal(v2.get(2)))));

						for (List<String> rowList : continuousList) {

							if (rowList != null) {
								List<HoverContent> rowHoverContentList = new ArrayList<>(rowList.size());

								// Like the duplicate rows, the first cell is dropped when image
								// pages are hidden.
								for (int index = notShowImagePage ? 1 : 0; index < rowList.size(); index++) {
									String s = rowList.get(index);
									rowHoverContentList.add(HoverContent.createText(s));
								}

								hoverContent.add(rowHoverContentList);
							}


						}
					}

				}

				// Marks the popover as a table for every rule except A009, even when only the
				// header row exists.
				frontEndResult.setTableStyle(true);

			}

			// For an A010 rule with status "none", any existing table is replaced by the
			// failure-reason table. This applies only when the decision result has failure
			// entries.
			if ("none".equalsIgnoreCase(status) && "A010".equalsIgnoreCase(ruleResult.getRuleNo())) {

				Map<String, List<InvoiceFailureEntity>> invoiceFailureMap = decisionResult.getFailureInvoiceMap();

				if (invoiceFailureMap != null && !invoiceFailureMap.isEmpty()) {
					hoverContent = addFailureInvoiceHoverContent(hoverContent, invoiceFailureMap);
					frontEndResult.setTableStyle(true);
				}

			}

			// The full amounts must hold at least two entries: index 0 is the invoice total and
			// index 1 the source bill amount. They are appended as two label/value rows, and table
			// style is switched off.
			if (ruleResult.getFullAmounts() != null) {
				String[] amounts = ruleResult.getFullAmounts();

				final int invoiceAmount = 0;
				final int billAmount = 1;

				List<HoverContent> invoiceRow = new ArrayList<>();
				invoiceRow.add(HoverContent
					.createText(ResManager.loadKDString("发票总金额", "IDISchemaResultPCDataConvert_10", "data-idi-core", new Object[0])));
				invoiceRow.add(HoverContent.createText(amounts[invoiceAmount]));
				hoverContent.add(invoiceRow);

				List<HoverContent> billRow = new ArrayList<>();
				billRow.add(HoverContent
					.createText(ResManager.loadKDString("源单金额", "IDISchemaResultPCDataConvert_11", "data-idi-core", new Object[0])));
				billRow.add(HoverContent.createText(amounts[billAmount]));
				hoverContent.add(billRow);

				frontEndResult.setTableStyle(false);
			}

			// More than one row means there is at least one data row under the header, or at least
			// both amount rows. A header alone never gets a popover.
			if (hoverContent.size() > 1) {

				frontEndResult.setHoverContent(hoverContent);

				PopoverModel popover = createCardPopover(frontEndResult);

				// When image pages are shown, A003 and A011 popovers get fixed column widths. The
				// first column is 60px, and A011 also sets the second and third columns to 200px
				// and 100px, so its rows must have at least three items.
				if (("A003".equalsIgnoreCase(ruleResult.getRuleNo())
					|| "A011".equalsIgnoreCase(ruleResult.getRuleNo())) && !notShowImagePage) {
					List<PopoverRowModel> rowList = popover.getPopoverItemList();
					if (rowList != null && !rowList.isEmpty()) {
						for (PopoverRowModel row : rowList) {
							List<ItemModel> itemList = row.getPopoverRow();
							if (itemList == null || itemList.isEmpty()) {
								continue;
							}
							itemList.get(0).addItemStyle("width", "60px");
							if ("A011".equalsIgnoreCase(ruleResult.getRuleNo())) {
								itemList.get(1).addItemStyle("width", "200px");
								itemList.get(2).addItemStyle("width", "100px");
							}
						}
					}
				}

				List<ItemModel> secondList = new ArrayList<>();

				IconItemModel iconModel = new IconItemModel("attach_data.png");

				iconModel.setPopover(popover);

				secondList.add(iconModel);

				cardRowModel.setSecondDesc(secondList);

				// Applies the invoice layout through an overridable hook; rows with no popover
				// keep their main width of 91%.
				invoiceRowStyle(iconModel, cardRowModel);

			}

			rtn.add(cardRowModel);

		}

		return rtn;
	}

	/**
	 * Hook for the invoice detail icon and row layout; the default splits the row 80%/20% and
	 * right-aligns the icon.
	 */
	protected void invoiceRowStyle(IconItemModel iconModel, CardRowModel cardRowModel){

		// Replaces the icon's whole style map instead of adding to it, so styles set earlier on
		// this icon are dropped.
		iconModel.setItemStyle(new HashMap<String, String>() {

			{
				put("margin-left", "20px");
			}

		});

		iconModel.addItemStyle("cursor", "pointer");

		cardRowModel.addSecondStyle("width", "20%");
		cardRowModel.addSecondStyle("justify-content", "flex-end");

		cardRowModel.addMainStyle("width", "80%");

	}

	/**
	 * Default status row: a status icon, then the show text, or the decision name when the text is
	 * empty. A front-end result adds a second part: blue clickable hover text when hover text
	 * exists, otherwise an attachment icon with the popover.
	 */
	protected CardRowModel createCardRow(DecisionResult decisionResult) {
		Decision decision = decisionResult.getDecision();

		CardRowModel cardRowModel = new CardRowModel();

		List<ItemModel> mainList = new ArrayList<>();

		IconItemModel iconItemModel = createCardRowIcon(decisionResult);

		if (iconItemModel != null) {
			mainList.add(iconItemModel);
		}

		String showText = decisionResult.getShowText();

		// The fallback reads decision.getName(), so a result with empty text and no decision
		// cannot be shown. Summary rows always set text, so they never reach this fallback.
		if (StringUtils.isEmpty(showText)) {
			showText = decision.getName();
		}

		mainList.add(new TextItemModel(showText));

		cardRowModel.setMainDesc(mainList);

		List<ItemModel> secondList = new ArrayList<>();

		IconItemModel iconModel = null;

		DecisionFrontEndResult frontEndResult = decisionResult.getFrontEndResult();

		if (frontEndResult != null) {

			// The match type is passed so the parent can build a popover suited to the decision
			// type.
			PopoverModel popover = createCardPopover(frontEndResult, decision.getMatchType());

			// The text gets a pointer and blue colour only when a popover exists; otherwise it is
			// plain text in the second part.
			if (!StringUtils.isEmpty(frontEndResult.getHoverText())) {

				String content = frontEndResult.getHoverText();

				TextItemModel dataContent = new TextItemModel(content);

				if (popover != null) {
					dataContent.addItemStyle("cursor", "pointer");
					dataContent.addItemStyle("color", "#5582F3");
					dataContent.setPopover(popover);
				}

				secondList.add(dataContent);

			} else {

				// The attachment icon is created even if the popover is null; only in this case
				// does cardRowStyle get an icon to style.
				iconModel = new IconItemModel("attach_data.png");

				iconModel.setPopover(popover);

				secondList.add(iconModel);

			}

		}

		// Applies the widths: main 91% with no second part, or 80% with a 20% right-aligned second
		// part.
		cardRowStyle(cardRowModel, iconModel, secondList);

		// 总账匹配结果左右两列各占一半宽度
		if (decision != null && MatchType.GENERALLEDGER.getType().equals(decision.getMatchType())) {
			// General ledger rows are set to 50%/50% after the default widths have been applied.
			cardRowModel.addMainStyle("width", "50%");
			cardRowModel.addSecondStyle("width", "50%");
		}
		return cardRowModel;
	}

	/**
	 * Overridable; the default always returns an icon, "block.png" when the status is empty and
	 * the parent's status icon otherwise. createTotalRow relies on rows starting with an icon.
	 */
	protected IconItemModel createCardRowIcon(DecisionResult decisionResult) {
		IconItemModel iconItemModel = new IconItemModel("block.png");

		String status = decisionResult.getStatus();

		if (!StringUtils.isEmpty(status)) {
			iconItemModel.setIconName(getIcon(status));
		}
		return iconItemModel;
	}

	/**
	 * Shared layout for status rows. iconModel is styled only when given, and secondList is
	 * attached only when non-empty.
	 */
	protected void cardRowStyle(CardRowModel cardRowModel,  IconItemModel iconModel, List<ItemModel> secondList) {
		if(iconModel != null) {
			iconModel.addItemStyle("margin-left", "20px");
			iconModel.addItemStyle("cursor", "pointer");
		}
		if (CollectionUtils.isEmpty(secondList)) {
			cardRowModel.addMainStyle("width", "91%");
		} else {
			cardRowModel.addMainStyle("width", "80%");
			cardRowModel.setSecondDesc(secondList);
			cardRowModel.addSecondStyle("width", "20%");
			cardRowModel.addSecondStyle("justify-content", "flex-end");
		}
	}

	/**
	 * Linked-bill version of createCardRow: it has no decision, so there is no name fallback, no
	 * match-type popover and no ledger widths.
	 */
	private CardRowModel createCardRow(LinkUpBillResult linkUpBillResult) {
		CardRowModel cardRowModel = new CardRowModel();

		List<ItemModel> mainList = new ArrayList<>();

		IconItemModel iconItemModel = createCardRowIcon(linkUpBillResult);

		if (iconItemModel != null) {
			mainList.add(iconItemModel);
		}

		String showText = linkUpBillResult.getShowText();

		mainList.add(new TextItemModel(showText));

		cardRowModel.setMainDesc(mainList);

		List<ItemModel> secondList = new ArrayList<>();

		IconItemModel iconModel = null;

		DecisionFrontEndResult frontEndResult = linkUpBillResult.getFrontEndResult();

		if (frontEndResult != null) {

			PopoverModel popover = createCardPopover(frontEndResult);

			if (!StringUtils.isEmpty(frontEndResult.getHoverText())) {

				String content = frontEndResult.getHoverText();

				TextItemModel dataContent = new TextItemModel(content);

				if (popover != null) {
					dataContent.addItemStyle("cursor", "pointer");
					dataContent.addItemStyle("color", "#5582F3");
					dataContent.setPopover(popover);
				}

				secondList.add(dataContent);

			} else {

				iconModel = new IconItemModel("attach_data.png");
				iconModel.setPopover(popover);
				secondList.add(iconModel);

			}

		}

		cardRowStyle(cardRowModel, iconModel, secondList);

		return cardRowModel;
	}

	/**
	 * Overridable icon for linked-bill rows, with the same fallback to "block.png" as the decision
	 * version.
	 */
	protected IconItemModel createCardRowIcon(LinkUpBillResult linkUpBillResult) {
		IconItemModel iconItemModel = new IconItemModel("block.png");

		String status = linkUpBillResult.getStatus();

		if (!StringUtils.isEmpty(status)) {
			iconItemModel.setIconName(getIcon(status));
		}
		return iconItemModel;

	}

	/**
	 * 轮播单实现逻辑
	 */
	private Carousel createCarousel(CourierDataResult courierDataResult) {

		// A header row holds the title and an optional grey total description; one row follows per
		// courier. A courier row shows the company and a blue tracking number if successful, or
		// grey if not, with the tracking nodes in a popover, and the time on a second line.
		List<Courier> courierList = courierDataResult.getCourierList();

		List<CardRowModel> rtn = new ArrayList<>(2);
		Carousel carousel = new Carousel();

		carousel.setItems(rtn);

		// Five couriers per page; this size also sets the page count below.
		int size = 5;

		carousel.setSize(size);

		CardRowModel cardRowModel = new CardRowModel();

		List<ItemModel> itemList = new ArrayList<>();

		TextItemModel titleModel = new TextItemModel(courierDataResult.getTitle());
		titleModel.addItemStyle("color", "#333333");

		itemList.add(titleModel);

		// The description item is added only when the total description is non-empty, so the title
		// then stands alone.
		if (!StringUtils.isEmpty(courierDataResult.getTotalDesc())) {

			TextItemModel descModel = new TextItemModel();

			descModel.addItemStyle("font-size", "10px");
			descModel.addItemStyle("color", "#98A1A8");
			descModel.addItemStyle("margin-left", "4px");
			descModel.setContent(courierDataResult.getTotalDesc());

			itemList.add(descModel);

		}

		cardRowModel.setMainDesc(itemList);
		cardRowModel.addMainStyle("width", "80%");

		rtn.add(cardRowModel);

		if (courierList != null && !courierList.isEmpty()) {

			int total = courierList.size();

			for (Courier courier : courierList) {

				cardRowModel = new CardRowModel();

				List<ItemModel> mainList = new ArrayList<>(2);

				ItemModel company = new TextItemModel(courier.getCompany());

				company.addItemStyle("color", "#333333");
				company.addItemStyle("font-size", "12px");

				mainList.add(company);

				ItemModel order = new TextItemModel(courier.getOrder());

				if (courier.isSuccess()) {
					order.addItemStyle("color", "#5582F3");
				} else {
					order.addItemStyle("color", "#666666");
				}

				order.addItemStyle("cursor", "default");

				order.addItemStyle("font-size", "12px");
				order.addItemStyle("margin-left", "6px");

				// The tracking nodes use popover layout, which gives left labels 90% width; with
				// no nodes, the null result leaves the tracking number without a popover.
				List<TableLineNodeModel> orderTableLine = createTableLine(courier.getTableLine(), true);

				if (orderTableLine != null) {
					PopoverModel pm = new PopoverModel();
					pm.setTableLineNodeList(orderTableLine);
					order.setPopover(pm);
				}

				mainList.add(order);

				cardRowModel.setMainDesc(mainList);
				cardRowModel.addMainStyle("flex-direction", "row");
				cardRowModel.addMainStyle("align-items", "flex-start");

				List<ItemModel> secondList = new ArrayList<>(1);

				ItemModel time = new TextItemModel(courier.getTimeDesc());

				time.addItemStyle("color", "#98A1A8");
				time.addItemStyle("font-size", "12px");

				secondList.add(time);

				cardRowModel.setSecondDesc(secondList);

				cardRowModel.addSecondStyle("margin-top", "4px");
				cardRowModel.addRowStyle("flex-direction", "column");
				cardRowModel.addRowStyle("align-items", "flex-start");
				cardRowModel.addRowStyle("padding-bottom", "8px");

				rtn.add(cardRowModel);

			}

			// The page count rounds up. For example, 12 couriers give 2 full pages plus a
			// remainder of 2, so 3 pages; 10 couriers give exactly 2.
			int pageCount = total % size != 0 ? (total / size) + 1 : (total / size);

			// In this branch there is at least one courier, so the page count is at least 1.
			// Paging controls and their styles are therefore always set here; with no couriers
			// none are set.
			boolean isMore = pageCount > 0;

			carousel.setPage(pageCount);

			carousel.setHasNext(isMore);
			carousel.addNextStyle("width", "18px");
			carousel.addNextStyle("height", "40px");
			carousel.addNextStyle("background-color", "#F6F7F9");
			carousel.addNextStyle("cursor", "pointer");

			carousel.setHasPage(isMore);
			carousel.setHasPrevious(isMore);
			carousel.addPreviousStyle("width", "18px");
			carousel.addPreviousStyle("height", "40px");
			carousel.addPreviousStyle("background-color", "#F6F7F9");
			carousel.addPreviousStyle("cursor", "pointer");

			carousel.addPageWrapperStyle("height", "280px");
			carousel.addPageWrapperStyle("width", "100%");
			carousel.addPageWrapperStyle("background-color", "#ffffff");
			carousel.addPageWrapperStyle("overflow", "hidden");

			carousel.addPageNumberStyle("text-align", "center");

		}

		return carousel;
	}

	/**
	 * 将运输节点转换为展示模型，弹出框中的行标题使用更宽的样式
	 */
	private List<TableLineNodeModel> createTableLine(List<TableLineNode> tableLineNodes, boolean isPopover) {

		// Returns null for a null or empty node list, so callers must check before using the
		// result.
		if (tableLineNodes != null && !tableLineNodes.isEmpty()) {

			List<TableLineNodeModel> list = new ArrayList<>(tableLineNodes.size());

			for (TableLineNode node : tableLineNodes) {

				final TableLineNodeModel nodeModel = new TableLineNodeModel();

				final NodeStatusEnum nodeStatus = node.getStatus();

				// Each node gets a status icon, a title and optional right-aligned descriptions; a
				// description's colour can be overridden by a "color" entry in its data map.
				final IconItemModel imgModel = new IconItemModel(getTableNodeIcon(nodeStatus));

				nodeModel.setImgModel(imgModel);

				imgModel.addItemStyle("width", "18px");

				final TextItemModel titleModel = new TextItemModel(node.getTitle());

				titleModel.addItemStyle("color", "#333333");

				titleModel.addItemStyle("font-size", "12px");

				nodeModel.setTitleModel(titleModel);

				List<HoverContent> titleDescriptList = node.getTitleDescrpt();

				if (titleDescriptList != null && !titleDescriptList.isEmpty()) {

					List<TextItemModel> titleDescrptModels = new ArrayList<>(titleDescriptList.size());

					nodeModel.setTitleDescrptModels(titleDescrptModels);

					for (HoverContent hc : titleDescriptList) {

						TextItemModel titleDescModel = new TextItemModel(hc.getContent());

						titleDescModel.addItemStyle("color", "#98A1A8");

						Map<String, Object> colorMap = hc.getData();

						// An absent or empty data map keeps the default grey; any non-null colour
						// value is used through its string form.
						Object color = colorMap == null || colorMap.isEmpty() ? null : colorMap.get("color");

						if (color != null) {
							titleDescModel.addItemStyle("color", String.valueOf(color));
						}

						titleDescrptModels.add(titleDescModel);

					}

					nodeModel.addTitleDescrptWrapperStyle("display", "flex");
					nodeModel.addTitleDescrptWrapperStyle("flex-grow", "1");
					nodeModel.addTitleDescrptWrapperStyle("justify-content", "flex-end");

				}


				nodeModel.addHeaderWrapperStyle("display", "flex");

				// The connecting line gets a status colour only when the node has a line status;
				// width and height are set either way.
				if (node.getLineStatus() != null) {
					nodeModel.addLineStatusStyle("background", getTableLineColor(node.getLineStatus()));
				}

				nodeModel.addLineStatusStyle("width", "1px");
				nodeModel.addLineStatusStyle("height", "100%");
				nodeModel.addLineStatusStyle("margin-left", "7px");
				nodeModel.addLineStatusStyle("min-height", "12px");

				nodeModel.addLineCardWrapperStyle("background", "#F8F9FB");
				nodeModel.addLineCardWrapperStyle("margin-left", "6px");
				nodeModel.addLineCardWrapperStyle("margin-top", "4px");
				nodeModel.addLineCardWrapperStyle("margin-bottom", "12px");
				nodeModel.addLineCardWrapperStyle("width", "100%");

				List<LineCard> lineCards = node.getCardList();

				if (lineCards != null && !lineCards.isEmpty()) {

					for (int i = 0; i < lineCards.size(); i++) {

						LineCard lc = lineCards.get(i);

						List<HoverContent> titles = lc.getLeftText();

						List<List<HoverContent>> valueOrDescList = lc.getRightText();

						if (titles != null && !titles.isEmpty()) {

							LineCardModel lcm = new LineCardModel();

							lcm.addLineCardStyle("backeground", "#F8F9FB");
							lcm.addLineCardStyle("padding-top", "4px");
							lcm.addLineCardStyle("padding-bottom", "4px");
							lcm.addLineCardStyle("padding-left", "6px");

							// Cards at index 2 and beyond get a solid 1px top border.
							if (i > 1) {
								lcm.addLineCardStyle("border-top-color", "#E6E8EE");
								lcm.addLineCardStyle("border-top-width", "1px");
								lcm.addLineCardStyle("border-top-style", "solid");
							}

							for (int j = 0; j < titles.size(); j++) {

								HoverContent rowHoverContent = titles.get(j);

								// Right-hand values are matched to left titles by position; a
								// title without a matching entry gets a row with only the left
								// side.
								List<HoverContent> valueOrDescs = valueOrDescList != null && valueOrDescList.size() > j ? valueOrDescList.get(j) : null;

								LineCardRowModel rowModel = new LineCardRowModel();

								TextItemModel rowTitleModel = new TextItemModel(rowHoverContent.getContent());
								rowTitleModel.addItemStyle("color", "#666666");
								rowTitleModel.addItemStyle("font-size", "12px");
								rowTitleModel.addItemStyle("text-overflow", "inherit");
								rowTitleModel.addItemStyle("white-space", "inherit");

								rowModel.addRowStyle("padding-bottom", "4px");

								// Popover layout widens the left label to 90%, while the inline
								// bill flow keeps it at 40%.
								rowModel.addLeftStyle("width", isPopover ? "90%" : "40%");
								rowModel.addLeftStyle("text-align", "left");
								rowModel.setLeftModel(rowTitleModel);

								if (valueOrDescs != null && !valueOrDescs.isEmpty()) {

									for (HoverContent hc : valueOrDescs) {

										// HREF and CHAT values become links carrying their data
										// map; others are dark text, coloured by a "color" data
										// entry when present.
										if (HoverContent.ContentType.HREF != hc.getType()
												&& HoverContent.ContentType.CHAT != hc.getType()) {
											TextItemModel rowValueOrDescModel = new TextItemModel(hc.getContent());

											rowValueOrDescModel.addItemStyle("color", "#333333");

											rowValueOrDescModel.addItemStyle("font-size", "12px");

											Map<String, Object> colorMap = hc.getData();

											Object color = colorMap == null || colorMap.isEmpty() ? null : colorMap.get("color");

											if (color != null) {
												rowValueOrDescModel.addItemStyle("color", String.valueOf(color));
											}

											rowModel.addRightModels(rowValueOrDescModel);
										} else {

											rowModel.addRightModels(new HrefItemModel(hc.getContent(), hc.getData()));
										}

									}

								}

								rowModel.addRightStyle("width", "60%");
								rowModel.addRightStyle("text-align", "right");
								rowModel.addRightStyle("display", "flex");
								rowModel.addRightStyle("justify-content", "flex-end");
								rowModel.addRightStyle("flex-grow", "1");

								rowModel.addRowStyle("display", "flex");
								rowModel.addRowStyle("flex-direction", "row");

								lcm.addlineRows(rowModel);

							}

							nodeModel.addLineCard(lcm);

						}

					}

				}

				list.add(nodeModel);

			}

			return list;

		}

		return null;
	}

	/**
	 * Builds a new three-column table of failure reason, image code and invoice number, with one
	 * row per failed invoice grouped by error code. The caller uses the returned table in place of
	 * its own hover content.
	 */
	public List<List<HoverContent>> addFailureInvoiceHoverContent(List<List<HoverContent>> hoverContent, Map<String, List<InvoiceFailureEntity>> invoiceFailureMap){

		List<HoverContent> title = new ArrayList<>();
		List<List<HoverContent>> newHoverContent = new ArrayList<>();

		title.add(HoverContent.createTitle(ResManager.loadKDString("失败原因", "IDISchemaResultPCDataConvert_15", "data-idi-core", new Object[0])));
		title.add(HoverContent.createTitle(ResManager.loadKDString("影像编码", "IDISchemaResultPCDataConvert_8", "data-idi-core", new Object[0])));
		title.add(HoverContent.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core", new Object[0])));

		newHoverContent.add(title);

		for (Map.Entry<String, List<InvoiceFailureEntity>> invoiceFailureEntry : invoiceFailureMap.entrySet()) {
			String errorCode = invoiceFailureEntry.getKey();
			List<InvoiceFailureEntity> invoiceFailureEntityList = invoiceFailureEntry.getValue();
			// The error code is turned into a readable message once per group, and that message is
			// repeated on each invoice row in the group.
			String errorMessage = InvoiceCloudCodeType.typeToCloudCodeType(errorCode).getErrorMessage();
			for (int i = 0; i < invoiceFailureEntityList.size(); i++) {
				List<HoverContent> rowHoverContentList = new ArrayList<>(invoiceFailureEntityList.size());
				rowHoverContentList.add(HoverContent.createText(errorMessage));
				rowHoverContentList.add(HoverContent.createText(invoiceFailureEntityList.get(i).getImageNumber()));
				rowHoverContentList.add(HoverContent.createText(invoiceFailureEntityList.get(i).getInvoiceNo()));
				newHoverContent.add(rowHoverContentList);
			}
		}

		return newHoverContent;

	}

	/**
	 * Maps a node status to its icon: past, current or future. nodeStatus must not be null,
	 * because switching on a null enum throws a NullPointerException; any other constant returns
	 * null.
	 */
	private String getTableNodeIcon(NodeStatusEnum nodeStatus) {
		switch (nodeStatus) {
			case PAST:
				return "agree_13_13.png";
			case NOW:
				return "running.png";
			case FUTURE:
				return "end.png";
		}
		return null;
	}

	/**
	 * Gives the connector colour for completed and planned lines; other statuses return null. The
	 * caller calls this only for a non-null status.
	 */
	private String getTableLineColor(NodeLineStatusEnum nodeLineStatus) {
		switch (nodeLineStatus) {
			case COMPLETE:
				return "#26B175";
			case PLAN:
				return "#CCCCCC";
		}
		return null;
	}

}
