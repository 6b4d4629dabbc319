/*
 * Holds the data for one display card: an id, a name, a title, an optional button, a list of rows
 * and a style map. It also carries optional sub-models: a carousel, a bill flow, statistic models
 * and indicator card models. Every field starts as null. The add methods create a collection the
 * first time they are called, while the setters replace the whole reference, so a later set
 * discards anything added before it.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 卡片模型
 */
public class CardModel {

    private String id;

    /**
     * Exposed as "entity" through getEntity and setEntity, not under the field's own name.
     */
    private List<CardRowModel> rows;

    private String title;

    private String buttonTitle;

    private String buttonData;
    /**
     * 卡片样式
     */
    private Map<String, Object> cardStyle;

    private String name;

    /**
     * 轮播化
     */
    private Carousel carousel;

    /**
     * 单据流模型
     */
    private BillFlowModel billFlowModel;

    /**
     * 统计模型
     */
    private List<StatisticModel> statisticModels;

    /**
     * 指标卡片模型
     */
    private List<FasindexModel> fasindexModels;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<CardRowModel> getEntity() {
        return rows;
    }

    public void setEntity(List<CardRowModel> entity) {
        this.rows = entity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Creates a HashMap on first use. A repeated key overwrites the earlier value.
     */
    public void addCardStyle(String key, String val) {
        if (cardStyle == null) {
            cardStyle = new HashMap<>();
        }
        cardStyle.put(key, val);
    }

    public Map<String, Object> getCardStyle() {
        return cardStyle;
    }

    public void setCardStyle(Map<String, Object> cardStyle) {
        this.cardStyle = cardStyle;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public String getButtonData() {
        return buttonData;
    }

    public void setButtonData(String buttonData) {
        this.buttonData = buttonData;
    }

    public Carousel getCarousel() {
        return carousel;
    }

    public void setCarousel(Carousel carousel) {
        this.carousel = carousel;
    }

    public BillFlowModel getBillFlowModel() {
        return billFlowModel;
    }

    public void setBillFlowModel(BillFlowModel billFlowModel) {
        this.billFlowModel = billFlowModel;
    }

    /**
     * Starts the list with capacity 2. Models are appended in call order, and duplicates are kept.
     */
    public void addStatisticModel(StatisticModel statisticModel) {
        if (this.statisticModels == null) {
            this.statisticModels = new ArrayList<>(2);
        }
        this.statisticModels.add(statisticModel);
    }

    public List<StatisticModel> getStatisticModels() {
        return statisticModels;
    }

    public void setStatisticModels(List<StatisticModel> statisticModels) {
        this.statisticModels = statisticModels;
    }

    /**
     * Uses the same lazy creation as addStatisticModel, with capacity 2 and insertion order kept.
     */
    public void addFasindexModel(FasindexModel fasindexModel) {
        if (this.fasindexModels == null) {
            this.fasindexModels = new ArrayList<>(2);
        }
        this.fasindexModels.add(fasindexModel);
    }

    public List<FasindexModel> getFasindexModels() {
        return fasindexModels;
    }

    public void setFasindexModels(List<FasindexModel> fasindexModels) {
        this.fasindexModels = fasindexModels;
    }
}
