package kd.data.idi.data.show;

/**
 * Marks which entry of a time line an item is.
 */
public enum TimeLineFlag {

	First, // 第一条
	Lastest; // 最新条
}
