/*
 * Restyles the PC card conversion for mobile display: the overrides call the inherited steps and
 * then adjust flags, widths, colours and icons on the models the parent builds. Cards get
 * alternating border colours, and the row hooks hide status icons and split row widths.
 * createTotalRow folds rows whose icons report agreement or an exception into one summary row,
 * which carries their texts as a data list.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MobileRelationItem;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.IconItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;

/**
 * 移动端结果转换，在PC端转换基础上调整样式
 */
public class IDISchemaResultMobileDataConvert extends IDISchemaResultPCDataConvert {

	@Override
	public Map<String, Object> convertObject(SchemaResult result, Schema rules) {
		// The parent builds the full result; only the isPC flag is overridden so consumers can
		// tell mobile output apart.
		Map<String, Object> map = super.convertObject(result, rules);
		map.put("isPC", Boolean.FALSE);
		return map;
	}

	@Override
	protected List<CardRowModel> createHeader(Schema rule, SchemaResult result) {
		List<CardRowModel> list = super.createHeader(rule, result);
		// Assumes the parent returns at least one row, the first being the title row; an empty
		// list would throw IndexOutOfBoundsException.
		CardRowModel cardRowModel = list.get(0);
		// 最大宽度190
		cardRowModel.addMainStyle("max-width", "190px");
		return list;
	}

	@Override
	protected String defaultHeadertxt(){
		return ResManager.loadKDString("查看小k洞察详情","IDISchemaResultMobileDataConvert_2","data-idi-core", new Object[0]);
	}

	@Override
	protected CardModel createCard(int count, AreaResult result) {

		CardModel card = super.createCard(count, result);
		if (card == null) {
			return null;
		}
		// Even counts get the first colour and odd counts the second, so counts 0, 1, 2 give
		// first, second, first; the other borders are zeroed so only the left stripe shows.
		card.addCardStyle("border-left-color", count % 2 == 0 ? "#EA5E56" : "#4598F0");
		card.addCardStyle("border-top", "0px");
		card.addCardStyle("border-right", "0px");
		card.addCardStyle("border-bottom", "0px");
		card.addCardStyle("background-color", "#ffffff");

		return card;
	}

	@Override
	protected void createTotalRow(List<CardRowModel> cardRowModelList, List<CardRowModel> statisticCardRowModelList) {
		int successCount = 0;
		int errorCount = 0;

		List<MobileRelationItem> dataList = new ArrayList<>();
		List<MobileRelationItem> errorDataList = new ArrayList<>();
		List<CardRowModel> removeList = new ArrayList<>();

		for (CardRowModel cardRowModel : statisticCardRowModelList) {
			List<ItemModel> itemList = cardRowModel.getMainDesc();
			// Each statistic row must hold an icon first and a text second, or the casts fail.
			ItemModel item = itemList.get(0);
			String iconName = ((IconItemModel) item).getIconName();
			// Substring match, so any icon name containing agree or exception counts; rows
			// matching neither are left alone.
			if (iconName.indexOf("agree") > -1) {
				successCount++;
				dataList.add(new MobileRelationItem(((TextItemModel) itemList.get(1)).getContent(),
						"agree"));
				removeList.add(cardRowModel);
			} else if (iconName.indexOf("exception") > -1) {
				errorCount++;
				errorDataList.add(new MobileRelationItem(((TextItemModel) itemList.get(1)).getContent(),
						"none"));
				removeList.add(cardRowModel);
			}
		}
		StringBuilder sb = new StringBuilder();

		// A summary is built only for two or more matched rows, e.g. 2 agree plus 1 exception
		// gives 3; with exactly one match sb stays empty and nothing is removed.
		if (successCount + errorCount > 1) {
			if (successCount > 0) {
				sb.append(String.format(ResManager.loadKDString("%d项检查项合规", "IDISchemaResultMobileDataConvert_0", "data-idi-core", new Object[0]), successCount));
			}
			if (errorCount > 0) {
				sb.append(String.format(ResManager.loadKDString("%d项检查项未正常检测出", "IDISchemaResultMobileDataConvert_1", "data-idi-core", new Object[0]), errorCount));
			}
		}
		if (sb.length() > 0) {
			DecisionResult totalResult = new DecisionResult();
			totalResult.setShowText(sb.toString());
			totalResult.setFrontEndResult(new DecisionFrontEndResult());
			// An empty Decision and front-end result let the inherited createCardRow build an
			// ordinary row around the summary text.
			Decision d = new Decision();
			totalResult.setDecision(d);
			CardRowModel totalRowModel = this.createCardRow(totalResult);
			List<ItemModel> iconList = totalRowModel.getSecondDesc();
			IconItemModel iconModel = (IconItemModel) iconList.get(0);
			// Turns the trailing icon into a right-pointing arrow; dropping the display style
			// keeps it visible even if a hiding rule was set.
			iconModel.setIconName("arrow.png");
			iconModel.addItemStyle("transform", "rotate(270deg)");
			iconModel.getItemStyle().remove("display");
			iconModel.addImageStyle("width", "24px");
			iconModel.addImageStyle("height", "24px");
			cardRowModelList.add(totalRowModel);
			// 添加dataList
			dataList.addAll(errorDataList);

			if (!dataList.isEmpty()) {
				totalRowModel.setDataList(dataList);
			}
			// Matched rows are removed only after the summary row is added, so their texts remain
			// reachable through its data list.
			cardRowModelList.removeAll(removeList);
		}
	}

	@Override
	protected void tableDataIconStyleChange(IconItemModel iconModel) {
		iconModel.addItemStyle("display", "none");
	}

	@Override
	protected void invoiceRowStyle(IconItemModel iconModel, CardRowModel cardRowModel) {
		// Invoice rows drop the secondary column and the main text takes the full width.
		cardRowModel.addSecondStyle("display", "none");
		cardRowModel.addMainStyle("width", "100%");
	}

	@Override
	protected IconItemModel createCardRowIcon(DecisionResult decisionResult) {
		String status = decisionResult.getStatus();
		// A row without status gets no icon (null); otherwise the placeholder block.png is
		// replaced by the inherited status-to-icon mapping.
		if (!StringUtils.isEmpty(status)) {
			IconItemModel iconItemModel = new IconItemModel("block.png");
			iconItemModel.setIconName(getIcon(status));
			return iconItemModel;
		} 
		return null;

	}

	@Override
	protected void cardRowStyle(CardRowModel cardRowModel, IconItemModel iconModel, List<ItemModel> secondList) {
		if(iconModel!=null){
			iconModel.addItemStyle("display", "none");
		}
		
		// With no secondary items the main text takes 91%; otherwise main and secondary share the
		// row at 50% and 46%, with secondary items right-aligned.
		if(secondList.isEmpty()){
			cardRowModel.addMainStyle("width", "91%");
		}else{
			cardRowModel.addMainStyle("width", "50%");
			cardRowModel.setSecondDesc(secondList);
			cardRowModel.addSecondStyle("width", "46%");
			cardRowModel.addSecondStyle("justify-content", "flex-end");

		}

	}

	@Override
	protected IconItemModel createCardRowIcon(LinkUpBillResult linkUpBillResult) {
		String status = linkUpBillResult.getStatus();
		if (!StringUtils.isEmpty(status)) {
			IconItemModel iconItemModel = new IconItemModel("block.png");
			iconItemModel.setIconName(getIcon(status));
			return iconItemModel;
		}
		return null;

	}
}
