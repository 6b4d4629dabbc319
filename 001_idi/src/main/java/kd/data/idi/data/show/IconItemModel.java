/*
 * Represents an icon item within the item hierarchy: an icon name plus a lazily created image
 * style map. Both constructors mark the item's inherited type field as ICON, code 2, so consumers
 * that switch on type treat it as an icon.
 */
package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.Map;

/**
 * icon模型
 */
public class IconItemModel extends ItemModel {
    private String iconName;

    private Map<String, String> imageStyle;

    /**
     * Sets the inherited type after storing the name, overriding whatever the parent constructor
     * left in it.
     */
    public IconItemModel(String iconName) {
        this.iconName = iconName;
        this.type = ItemTypeEnum.ICON.getType();
    }

    public IconItemModel() {
        this.type = ItemTypeEnum.ICON.getType();
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /**
     * Creates the image style map on its first use. A later put with the same key wins.
     */
    public void addImageStyle(String key, String val) {
        if (imageStyle == null) {
            imageStyle = new HashMap<>();
        }
        imageStyle.put(key, val);
    }

    public Map<String, String> getImageStyle() {
        return imageStyle;
    }

    public void setImageStyle(Map<String, String> imageStyle) {
        this.imageStyle = imageStyle;
    }
}
