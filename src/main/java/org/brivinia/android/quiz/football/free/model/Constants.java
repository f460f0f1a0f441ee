package org.brivinia.android.quiz.football.free.model;

public class Constants {

	/**
	 * If this is set to true, you will see adds. Set it to false and you will *
	 * not see them.
	 * 
	 */
	public static final boolean SHOW_ADDS = true;

	/**
	 * Base link for wiki articles.
	 */
	public final static String WIKI_BASE_LINK = "http://en.m.wikipedia.org/wiki/";


	/**
	 * With this set to true, you will see a category called "Random" in the category list.
	 */
	public static final boolean SHOW_RANDOM_CATEGORY = true;
	
	/**
	 * The id of the quiz
	 */
	public static final int QUIZ_ID = 10;
	
	/**
	 * The number of questions per test
	 */
	public static final int QUESTIONS_PER_QUIZ = 20;
	
	

	
	/** ------------------- DO NOT EDIT THE FOLLOWING ---------------------- */
	public static final String PREFERENCE_QUIZ = "quiz.football";
	public static final String PREFERENCE_QUIZ_TWITTER_USER = "quiz.football.twitter.user";
	public static final String PREFERENCE_QUIZ_TWITTER_PASSWORD = "quiz.football.twitter.password";
	/** ------------------- DO NOT EDIT THE ABOVE ---------------------- */
}
