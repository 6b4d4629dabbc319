// Stand-in for the host platform: the design metadata of a flex panel and the controls in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();
    private String direction;
    private String alignItems;
    private String justifyContent;
    private String backColor;
    private Integer grow;
    private boolean clickable;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setGrow(Integer grow) {
        this.grow = grow;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    protected void addAttributes(Map<String, Object> map) {
        put(map, "direction", direction);
        put(map, "alignItems", alignItems);
        put(map, "justifyContent", justifyContent);
        put(map, "backColor", backColor);
        put(map, "grow", grow);
        map.put("clickable", clickable);
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
    }
}
