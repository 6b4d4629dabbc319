/*
 * Item model for a time line entry with a title and a flag; both constructors set the inherited
 * type to the timeline code, and anything they are not given stays null until set.
 */
package kd.data.idi.data.show;

public class TimeLineItemModel extends ItemModel {

	private String title;

	private TimeLineFlag flag;

	public TimeLineFlag getFlag() {
		return flag;
	}

	public void setFlag(TimeLineFlag flag) {
		this.flag = flag;
	}

	public TimeLineItemModel(String title) {
		this.title = title;
		this.type = ItemTypeEnum.TIMELINE.getType();
	}

	public TimeLineItemModel() {
		this.type = ItemTypeEnum.TIMELINE.getType();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
