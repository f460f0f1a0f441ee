/*
 * Holds one quiz question: its id, text, image and topic title, fixed when it is constructed, plus
 * a vector of answer options that is set afterwards through setOptions.
 */
package org.brivinia.android.quiz.football.free.model;

import java.util.Vector;

/**
 * A quiz question with the title of its topic and the options Storage picked for it.
 */
public class Question {
	private int questionID;
	private String content;
	private String image;
	private String topicTitle;
	/**
	 * Stays null until setOptions is called, and getOptions hands back this same vector, so
	 * changes made through it show here too.
	 */
	private Vector<QuestionOption> options;

	public Question(int questionID, String content, String image, String topicTitle) {
		this.questionID = questionID;
		this.content = content;
		this.image = image;
		this.topicTitle = topicTitle;
	}

	public int getQuestionID() {
		return questionID;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getTopicTitle() {
		return topicTitle;
	}

	public Vector<QuestionOption> getOptions() {
		return options;
	}

	public void setOptions(Vector<QuestionOption> options) {
		this.options = options;
	}
}
