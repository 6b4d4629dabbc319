/*
 * Two-column card content: a left list of HoverContent and a right list of HoverContent rows. Both
 * lists start null and are created on the first add call.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

public class LineCard {

	private List<HoverContent> leftText;
	private List<List<HoverContent>> rightText;

	/**
	 * Creates the list with initial capacity 2 on first use. getLeftText returns null until
	 * something is added or set.
	 */
	public void addLeftText(HoverContent text){
		if(leftText == null){
			leftText = new ArrayList<>(2);
		}
		leftText.add(text);
	}
	/**
	 * Each call appends one whole row, so two calls give two rows on the right side.
	 */
	public void addRightText(List<HoverContent> context){
		if(rightText == null){
			rightText = new ArrayList<>(2);
		}
		rightText.add(context);
	}

	public List<HoverContent> getLeftText() {
		return leftText;
	}

	public void setLeftText(List<HoverContent> leftText) {
		this.leftText = leftText;
	}

	public List<List<HoverContent>> getRightText() {
		return rightText;
	}

	public void setRightText(List<List<HoverContent>> rightText) {
		this.rightText = rightText;
	}
}
