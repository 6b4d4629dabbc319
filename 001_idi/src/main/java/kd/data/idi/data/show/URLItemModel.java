/*
 * Item model for a link, holding display text, a target URL and a validation flag that defaults to
 * false. Each of the three constructors sets the inherited type to the URL code, and any field it
 * does not take stays null.
 */
package kd.data.idi.data.show;

public class URLItemModel extends ItemModel {

	private String content;
	private String url;
	// 是否验证校验
	private boolean isValidate;

	public URLItemModel(String content, String url) {
		this.content = content;
		this.url = url;
		this.type = ItemTypeEnum.URL.getType();
	}
	public URLItemModel(String content) {
		this.content = content;
		this.type = ItemTypeEnum.URL.getType();
	}
	public URLItemModel() {
		this.type = ItemTypeEnum.URL.getType();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isValidate() {
		return isValidate;
	}

	public void setValidate(boolean validate) {
		isValidate = validate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
