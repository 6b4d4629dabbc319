package kd.data.idi.data.show;

import java.util.Map;

/**
 * Text item that links to a bill (or opens a chat); data carries what the client needs to follow
 * the link, such as billId and entityNumber. The type is HREF.
 */
public class HrefItemModel extends TextItemModel {

    private Map<String, Object> data;

    public HrefItemModel(String content, Map<String, Object> data) {
        super(content);
        this.data = data;
        // Set after super so that it overrides the TEXT type the TextItemModel constructor writes.
        this.type = ItemTypeEnum.HREF.getType();
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
