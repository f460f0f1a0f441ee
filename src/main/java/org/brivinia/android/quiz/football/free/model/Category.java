package org.brivinia.android.quiz.football.free.model;

import java.util.Vector;

/**
 * A quiz topic as stored in quiz_topics, with the best scores that the high-score list shows.
 */
public class Category {
	private int topicID;
	private String title;
	private String description;
	private String image;
	/**
	 * Null until setScores is called; the constructor leaves it unset.
	 */
	private Vector<Score> scores;

	public Category(int topicID, String title, String description, String image) {
		this.topicID = topicID;
		this.title = title;
		this.description = description;
		this.image = image;
	}

	public int getTopicID() {
		return topicID;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Returns the field itself, so the caller's changes to the list show here too.
	 */
	public Vector<Score> getScores() {
		return scores;
	}

	public void setScores(Vector<Score> scores) {
		this.scores = scores;
	}
}
