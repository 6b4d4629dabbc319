/*
 * Holds one node of a table-style line display: a title, hover descriptions for that title, a node
 * status, a line status and the detail cards shown under the node. The two list fields start null
 * and are created on the first add call, while the setters can replace them or set them to null at
 * any time.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

public class TableLineNode {

    /*节点标题*/
    private String title;

    /*节点标题描述*/
    private List<HoverContent> titleDescrpt;

    /**
     * 节点状态
     */
    private NodeStatusEnum status;

    /**
     * 节点线条状态
     */
    private NodeLineStatusEnum lineStatus;

    /*明细节点的内容*/
    private List<LineCard> cardList;

    /**
     * Creates the list with capacity 2 on first use, so getTitleDescrpt returns null until this
     * method or the setter runs, and after setTitleDescrpt(null) the next call starts a fresh
     * list; addCard does the same for cardList.
     */
    public void addTitleDescrpt(HoverContent desc){
        if (titleDescrpt == null) {
            titleDescrpt = new ArrayList<>(2);
        }
        titleDescrpt.add(desc);
    }

    public void addCard(LineCard context) {
        if (cardList == null) {
            cardList = new ArrayList<>(2);
        }
        cardList.add(context);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<HoverContent> getTitleDescrpt() {
        return titleDescrpt;
    }

    public void setTitleDescrpt(List<HoverContent> titleDescrpt) {
        this.titleDescrpt = titleDescrpt;
    }

    public NodeStatusEnum getStatus() {
        return status;
    }

    public void setStatus(NodeStatusEnum status) {
        this.status = status;
    }

    public NodeLineStatusEnum getLineStatus() {
        return lineStatus;
    }

    public void setLineStatus(NodeLineStatusEnum lineStatus) {
        this.lineStatus = lineStatus;
    }

    public List<LineCard> getCardList() {
        return cardList;
    }

    public void setCardList(List<LineCard> cardList) {
        this.cardList = cardList;
    }
}
