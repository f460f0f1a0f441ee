package org.brivinia.android.ad.test.model;

/**
 * A full-page ad as the server sends it: id, target link, image address, text, header and the
 * text shown for the link.
 */
public class FullPageAd {
	/**
	 * Id and link can be set but not read back through this class.
	 */
	private long id;
	private String link;
	private String image;
	private String text;
	private String header;
	private String linkText;

	public void setId(long id) {
		this.id = id;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * Every getter returns null until its setter has run, since no constructor fills the fields.
	 */
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getLinkText() {
		return linkText;
	}

	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}
}
