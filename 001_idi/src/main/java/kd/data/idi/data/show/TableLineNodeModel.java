/*
 * Holds the pieces of one table line node for display: an icon, a title, a list of title
 * description texts, a list of line cards and six string-keyed style maps for the header, title,
 * description, line, line status and card wrappers. Each style map and the card list starts null
 * and is created as a HashMap or ArrayList by its first add call, so its getter returns null until
 * something is added or set. Setters store the given collection itself, so later add calls write
 * into the caller's map or list.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableLineNodeModel {
	private IconItemModel imgModel;
	private TextItemModel titleModel;
	/**
	 * Style maps are filled key by key through the matching add method; adding a key that is
	 * already there replaces its earlier value.
	 */
	private Map<String, Object> headerWrapperStyle;
	private Map<String, Object> titleWrapperStyle;
	/**
	 * Unlike the cards, this list has no add method; it is either null or the list last passed to
	 * its setter.
	 */
	private List<TextItemModel> titleDescrptModels;
	private Map<String, Object> titleDescrptWrapperStyle;
	private Map<String, Object> lineWrapperStyle;
	private Map<String, Object> lineStatusStyle;
	private List<LineCardModel> lineCards;
	private Map<String, Object> lineCardWrapperStyle;

	public TextItemModel getTitleModel() {
		return titleModel;
	}
	public IconItemModel getImgModel() {
		return imgModel;
	}

	public void setImgModel(IconItemModel imgModel) {
		this.imgModel = imgModel;
	}

	public void setTitleModel(TextItemModel titleModel) {
		this.titleModel = titleModel;
	}

	/**
	 * The map is created only here, so a line with no status styles keeps a null map rather than
	 * an empty one.
	 */
	public void addLineStatusStyle(String key, Object value) {
		if (lineStatusStyle == null)
			lineStatusStyle = new HashMap<String, Object>();
		lineStatusStyle.put(key, value);
	}

	public Map<String, Object> getLineStatusStyle() {
		return lineStatusStyle;
	}

	/**
	 * Passing null clears the field, and the next add call then starts a fresh map.
	 */
	public void setLineStatusStyle(Map<String, Object> lineStatusStyle) {
		this.lineStatusStyle = lineStatusStyle;
	}

	/**
	 * Cards keep insertion order, and adding the same card twice stores it twice.
	 */
	public void addLineCard(LineCardModel lineCard) {
		if (lineCards == null)
			lineCards = new ArrayList<LineCardModel>();
		lineCards.add(lineCard);
	}

	public List<LineCardModel> getLineCards() {
		return lineCards;
	}

	public void setLineCards(List<LineCardModel> lineCards) {
		this.lineCards = lineCards;
	}

	public void addLineCardWrapperStyle(String key, Object value) {
		if (lineCardWrapperStyle == null)
			lineCardWrapperStyle = new HashMap<String, Object>();
		lineCardWrapperStyle.put(key, value);
	}

	public Map<String, Object> getLineCardWrapperStyle() {
		return lineCardWrapperStyle;
	}

	public void setLineCardWrapperStyle(Map<String, Object> lineCardWrapperStyle) {
		this.lineCardWrapperStyle = lineCardWrapperStyle;
	}

	public List<TextItemModel> getTitleDescrptModels() {
		return titleDescrptModels;
	}

	public void setTitleDescrptModels(List<TextItemModel> titleDescrptModels) {
		this.titleDescrptModels = titleDescrptModels;
	}

	public void addTitleDescrptWrapperStyle(String key, Object value) {
		if (titleDescrptWrapperStyle == null)
			titleDescrptWrapperStyle = new HashMap<String, Object>();
		titleDescrptWrapperStyle.put(key, value);
	}

	public Map<String, Object> getTitleDescrptWrapperStyle() {
		return titleDescrptWrapperStyle;
	}

	public void setTitleDescrptWrapperStyle(Map<String, Object> titleDescrptWrapperStyle) {
		this.titleDescrptWrapperStyle = titleDescrptWrapperStyle;
	}

	public void addTitleWrapperStyle(String key, Object value) {
		if (titleWrapperStyle == null)
			titleWrapperStyle = new HashMap<String, Object>();
		titleWrapperStyle.put(key, value);
	}

	public Map<String, Object> getTitleWrapperStyle() {
		return titleWrapperStyle;
	}

	public void setTitleWrapperStyle(Map<String, Object> titleWrapperStyle) {
		this.titleWrapperStyle = titleWrapperStyle;
	}

	public void addHeaderWrapperStyle(String key, Object value) {
		if (headerWrapperStyle == null)
			headerWrapperStyle = new HashMap<String, Object>();
		headerWrapperStyle.put(key, value);
	}

	public Map<String, Object> getHeaderWrapperStyle() {
		return headerWrapperStyle;
	}

	public void setHeaderWrapperStyle(Map<String, Object> headerWrapperStyle) {
		this.headerWrapperStyle = headerWrapperStyle;
	}

	public void addLineWrapperStyle(String key, Object value) {
		if (lineWrapperStyle == null)
			lineWrapperStyle = new HashMap<String, Object>();
		lineWrapperStyle.put(key, value);
	}

	public Map<String, Object> getLineWrapperStyle() {
		return lineWrapperStyle;
	}

	public void setLineWrapperStyle(Map<String, Object> lineWrapperStyle) {
		this.lineWrapperStyle = lineWrapperStyle;
	}
}
