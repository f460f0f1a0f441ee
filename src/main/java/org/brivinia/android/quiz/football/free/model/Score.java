package org.brivinia.android.quiz.football.free.model;

/**
 * One finished quiz of a topic, as stored in quiz_score; the duration is in minutes.
 */
public class Score {
	private int topicID;
	private int correct;
	private int incorrect;
	private int duration;

	/**
	 * All four arguments are ints, so swapping the correct and incorrect counts still compiles.
	 */
	public Score(int topicID, int correct, int incorrect, int duration) {
		this.topicID = topicID;
		this.correct = correct;
		this.incorrect = incorrect;
		this.duration = duration;
	}

	public int getCorrect() {
		return correct;
	}

	public int getIncorrect() {
		return incorrect;
	}

	public int getDuration() {
		return duration;
	}
}
