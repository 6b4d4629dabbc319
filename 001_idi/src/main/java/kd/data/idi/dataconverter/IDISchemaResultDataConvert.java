package kd.data.idi.dataconverter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.HrefItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.PopoverModel;
import kd.data.idi.data.show.PopoverRowModel;
import kd.data.idi.data.show.TextItemModel;

/**
 * Shared parts of the schema result converters: the text shown for a schema status that is not
 * "success", the icon and colour of a status, and the hover popover built from front-end results.
 */
public abstract class IDISchemaResultDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {

    /**
     * Default text colour, also used when a grade has no colour of its own.
     */
    private static final String DEFAULT_COLOR = "#333333";

    private static final String TITLE_COLOR = "#999999";

    /**
     * Text for a schema status that produced no result; unknown statuses (such as "exception")
     * get the default text.
     */
    protected String getErrorSchemaText(String defaultText, String status) {
        // Null is checked first because a switch on a null String throws NullPointerException.
        if (status == null) {
            return defaultText;
        }
        switch (status) {
            case "nolicense":
                return ResManager.loadKDString("未获取到智能洞察的许可，请联系管理员", "IDISchemaResultDataConvert_0", "data-idi-core", new Object[0]);
            case "empty":
                return ResManager.loadKDString("当前单据没有可用的检查方案", "IDISchemaResultDataConvert_1", "data-idi-core", new Object[0]);
            case "disable":
                return ResManager.loadKDString("当前单据的检查方案均已禁用", "IDISchemaResultDataConvert_2", "data-idi-core", new Object[0]);
            case "nostart":
                return ResManager.loadKDString("当前单据不满足检查方案的启动条件", "IDISchemaResultDataConvert_3", "data-idi-core", new Object[0]);
            case "noexecute":
                return ResManager.loadKDString("检查方案未配置管控，无需执行", "IDISchemaResultDataConvert_4", "data-idi-core", new Object[0]);
            default:
                return defaultText;
        }
    }

    /**
     * Icon file of a decision status. Passed items have "agree" in the name and undetected ones
     * "exception", which the summary rows count on.
     */
    protected String getIcon(String status) {
        // Null is checked first because a switch on null throws. Null falls back to block.png, the
        // same as any unknown status.
        if (status == null) {
            return "block.png";
        }
        switch (status) {
            case "green":
                return "agree.png";
            case "none":
                return "exception.png";
            case "alarming":
                return "alarming.png";
            case "warnning":
                return "warnning.png";
            case "loading":
                return "running.png";
            default:
                return "block.png";
        }
    }

    /**
     * CSS colour of a grade; the grade keeps its colour as CSS text, so only an empty one is
     * replaced by the default dark grey.
     */
    protected String getColor(String gradeShowColor) {
        // A set colour only has its surrounding spaces removed, e.g. " #FF0000 " becomes
        // "#FF0000".
        return StringUtils.isEmpty(gradeShowColor) ? DEFAULT_COLOR : gradeShowColor.trim();
    }

    /**
     * Builds the hover popover: an optional title row from the head titles, then one popover row
     * per hover row. In table style the first hover row is the column titles. Returns null when
     * there is nothing to show.
     */
    protected PopoverModel createCardPopover(DecisionFrontEndResult frontEndResult) {
        if (frontEndResult == null) {
            return null;
        }
        PopoverModel popover = new PopoverModel();
        List<String> headTitles = frontEndResult.getHeadTitleList();
        // The title row is added only when head titles exist; each title becomes a grey title
        // item.
        if (headTitles != null && !headTitles.isEmpty()) {
            PopoverRowModel titleRow = new PopoverRowModel();
            for (String title : headTitles) {
                titleRow.addItem(createPopoverItem(HoverContent.createTitle(title)));
            }
            // Flex puts the row's items side by side on one line.
            titleRow.addPopoverRowStyle("display", "flex");
            popover.addRowItem(titleRow);
        }
        List<List<HoverContent>> hoverContent = frontEndResult.getHoverContent();
        if (hoverContent != null) {
            boolean tableStyle = frontEndResult.isTableStyle();
            for (int i = 0; i < hoverContent.size(); i++) {
                List<HoverContent> row = hoverContent.get(i);
                // Skipped rows still count for i, so table-style titles come only from row 0. If
                // row 0 is null or empty, no row is shown as titles.
                if (row == null || row.isEmpty()) {
                    continue;
                }
                PopoverRowModel rowModel = new PopoverRowModel();
                for (int j = 0; j < row.size(); j++) {
                    HoverContent content = row.get(j);
                    // A null cell becomes empty text, so the other cells keep their column
                    // positions.
                    if (content == null) {
                        content = HoverContent.createText("");
                    }
                    // Every cell of row 0 becomes a title in table style. Only its text is carried
                    // over, so a link there shows as a plain grey title.
                    if (tableStyle && i == 0 && content.getType() != HoverContent.ContentType.TITLE) {
                        content = HoverContent.createTitle(content.getContent());
                    }
                    ItemModel item = createPopoverItem(content);
                    // A key/value row: the first cell is the name, the rest line up on the right.
                    if (!tableStyle && row.size() == 2) {
                        // E.g. a name/value pair gets widths of 40% and 60%; rows with three or
                        // more cells keep their natural widths.
                        item.addItemStyle("width", j == 0 ? "40%" : "60%");
                        if (j == 1) {
                            item.addItemStyle("text-align", "right");
                        }
                    }
                    rowModel.addItem(item);
                }
                rowModel.addPopoverRowStyle("display", "flex");
                popover.addRowItem(rowModel);
            }
        }
        // A null row list is taken to mean nothing was added, so no titles and no usable rows give
        // null rather than an empty popover.
        return popover.getPopoverItemList() == null ? null : popover;
    }

    /**
     * Same popover for every match type; the type is taken so that callers need not care.
     */
    protected PopoverModel createCardPopover(DecisionFrontEndResult frontEndResult, String matchType) {
        return createCardPopover(frontEndResult);
    }

    /**
     * A popover holding one hover text.
     */
    protected PopoverModel createCardPopover(HoverContent hoverContent) {
        // Unlike the front-end variant, a non-null content always yields a popover with one row.
        if (hoverContent == null) {
            return null;
        }
        PopoverModel popover = new PopoverModel();
        PopoverRowModel row = new PopoverRowModel();
        row.addItem(createPopoverItem(hoverContent));
        popover.addRowItem(row);
        return popover;
    }

    private ItemModel createPopoverItem(HoverContent content) {
        ItemModel item;
        // HREF and CHAT both become link items that carry the content's data; every other type
        // becomes plain text.
        if (content.getType() == HoverContent.ContentType.HREF || content.getType() == HoverContent.ContentType.CHAT) {
            item = new HrefItemModel(content.getContent(), content.getData());
            // Link items always get this fixed blue; a color in the data is not applied to them.
            item.addItemStyle("color", "#5582F3");
            item.addItemStyle("cursor", "pointer");
        } else {
            item = new TextItemModel(content.getContent());
            item.addItemStyle("color", content.getType() == HoverContent.ContentType.TITLE ? TITLE_COLOR : DEFAULT_COLOR);
            Map<String, Object> data = content.getData();
            // A color in the data overrides the type colour. It must be put after the type colour
            // to win.
            if (data != null && data.get("color") != null) {
                item.addItemStyle("color", String.valueOf(data.get("color")));
            }
        }
        // Applied last to every item, whatever its type.
        item.addItemStyle("font-size", "12px");
        return item;
    }
}
