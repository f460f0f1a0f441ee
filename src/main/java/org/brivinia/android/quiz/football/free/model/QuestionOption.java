/*
 * Holds one answer option of a question; isCorrectAnswer compares the flag string with "1", and
 * the explanation and article name stay null until their setters run.
 */
package org.brivinia.android.quiz.football.free.model;

/**
 * One answer of a question; the flag "1" marks the correct one.
 */
public class QuestionOption {
	private int id;
	private String content;
	private String image;
	private String flag;
	private String correctExplanation;
	private String wikiArticle;

	public QuestionOption(int id, String content, String image, String flag) {
		this.id = id;
		this.content = content;
		this.image = image;
		this.flag = flag;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getFlag() {
		return flag;
	}

	/**
	 * Putting the constant first means a null flag gives false instead of throwing; "0", "true" or
	 * any other text also count as a wrong answer.
	 */
	public boolean isCorrectAnswer() {
		return "1".equals(flag);
	}

	public String getCorrectExplanation() {
		return correctExplanation;
	}

	public void setCorrectExplanation(String correctExplanation) {
		this.correctExplanation = correctExplanation;
	}

	public String getWikiArticle() {
		return wikiArticle;
	}

	public void setWikiArticle(String wikiArticle) {
		this.wikiArticle = wikiArticle;
	}
}
