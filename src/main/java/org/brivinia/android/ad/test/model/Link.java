package org.brivinia.android.ad.test.model;

/**
 * A link that the server sends with a question's result: its id, its address and the name shown.
 */
public class Link {
	/**
	 * All fields start at 0 or null until their setters run; nothing here checks their values.
	 */
	private long id;
	private String link;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
