package kd.data.idi.data.show;

/**
 * Plain text item; the constructors fix the item type to TEXT.
 */
public class TextItemModel extends ItemModel {

    public TextItemModel() {
        this.type = ItemTypeEnum.TEXT.getType();
    }

    public TextItemModel(String content) {
        // Goes through setContent because content is private in ItemModel.
        setContent(content);
        this.type = ItemTypeEnum.TEXT.getType();
    }
}
