/*
 * Serves all quiz data from a single SQLite database: categories, questions with their answer
 * options, and the per-category score history. One shared instance is created on the first
 * getInstance call and keeps that first context, its open database and one Random that every
 * shuffle in the class uses. Questions are loaded by id or in batches for a quiz, and each
 * question then gets its options from getOptions, cut down or reordered by the same rules in both
 * paths. Scores are written by addScore and read back per category, best first, for the score
 * screen. Query errors are printed and turn into empty or null results instead of exceptions.
 */
package org.brivinia.android.quiz.football.free.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class Storage {

	private static Storage _instance;
	private SQLiteDatabase db;
	private DataBaseHelper myDbHelper;
	private Context ctx;
	private Random r = new Random(System.currentTimeMillis());

	
	/**
	 * Later calls return the existing instance and ignore the context they pass in.
	 */
	public static Storage getInstance(Context ctx) {
		if(_instance == null )
			_instance = new Storage(ctx);		
		return _instance;
	}

	/**
	 * Calls createDataBase before openDataBase. If either step fails the error is only printed,
	 * and db may stay null, so later queries fail inside their own catch blocks.
	 */
	private Storage(Context ctx) {
		/* warm up the rand */
		for(int i = 0 ; i < 20 ; i++) {
			r.nextInt();
		}
		r.nextInt();
		this.ctx = ctx;
		myDbHelper = new DataBaseHelper(ctx);

		try {
			myDbHelper.createDataBase();
		} catch (IOException ioe) {			
			ioe.printStackTrace();
		}

		try {		 
			db = myDbHelper.openDataBase();
		} catch (Exception sqle) {
			sqle.printStackTrace();
		}
	}

	/**
	 * Returns the categories for QUIZ_ID in database order. The category with id -1 is left out
	 * when SHOW_RANDOM_CATEGORY is false; otherwise it is held back and added last, so it always
	 * ends the list.
	 */
	public Vector<Category> getTopics() {
		Vector<Category> toReturn = new Vector<Category>(); 
		Cursor c = null;
		try {
			String select = "select topic_id, title, description, image "
					+" from quiz_topics where quiz_id="+Constants.QUIZ_ID;

			c = db.rawQuery(select, null);
			if(c.moveToFirst()) {
				Category random = null;
				do {
					Category topic = new Category(c.getInt(0), c.getString(1),c.getString(2),c.getString(3));
					if(topic.getTopicID() == -1) {
						
					}
					// When the flag is true every row passes. When it is false only real topics
					// pass.
					if(Constants.SHOW_RANDOM_CATEGORY || topic.getTopicID() != -1) {
						if(topic.getTopicID() == -1) {
							random = topic;
						} else {
							toReturn.add(topic);
						}
					}
				} while(c.moveToNext());
					
					if(random != null) {
						toReturn.add(random);
					}
			}
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null)
				try {
					c.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
		}
		return toReturn;
	}
	
	/**
	 * Returns null when no question has this id. The lookup also joins quiz_topics, so a question
	 * whose topic row is missing is not found either.
	 */
	public Question getQuestion(int questionID) {
		Question q = null;
		Cursor cu = null;
		try {
			String select = "select q.question_id, q.content, q.image, t.title from questions q, quiz_topics t "
					+"where q.question_id="+questionID +" and t.topic_id=q.topic_id";
				
			cu = db.rawQuery(select, null);
			if(cu.moveToFirst()) {
				q = new Question(cu.getInt(0), cu.getString(1), cu.getString(2), cu.getString(3));
			}
		} catch (Exception e) {		
			e.printStackTrace();
		} finally {
			if(cu != null)
				try {
					cu.close();
				} catch (Exception e) {					
					e.printStackTrace();
				}
		}
				
		if(q != null) {
			Vector<QuestionOption> ops = this.getOptions(q.getQuestionID());
				// With more than four options, the correct one (flag "1") is taken first and then
				// wrong ones at random until there are four. For example, 7 options give the
				// correct one plus 3 of the other 6, which are then shuffled.
				if(ops.size() > 4) {
					/** Big amount of options, pick exclusive four. One correct, 3 wrong */
					Vector<QuestionOption> selectedOptions = new Vector<QuestionOption>();
					
					for(QuestionOption op:ops) {
						if(op.getFlag().equals("1")) {
							selectedOptions.add(op);
							ops.remove(op);
							break;
						}
					}	
					if(ops.size() < 4) {
						/** Too few options left, take all of them to avoid an infinite loop */
						selectedOptions.addAll(ops);
					} else {
						do {
							
							int temp = Math.abs(r.nextInt()) % ops.size();
							selectedOptions.add(ops.elementAt(temp));
							ops.removeElementAt(temp);
						} while(selectedOptions.size() < 4);
					}
					
					Vector<QuestionOption> sorted = new Vector<QuestionOption>();
					// Draws the four chosen options in random order so the correct answer's place
					// changes.
					do {
						
						int temp = Math.abs(r.nextInt()) % selectedOptions.size();
						sorted.add(selectedOptions.elementAt(temp));
						selectedOptions.removeElementAt(temp);
					} while(sorted.size() < 4);
							
					q.setOptions(sorted);
					
				} else if(ops.elementAt(0).getContent().startsWith("True")) {
					/* True / False question */
					q.setOptions(ops);
				} else {
					/** Reverse the order of the options */
					Vector<QuestionOption> sorted = new Vector<QuestionOption>();
					// With four or fewer options that do not start with "True", the rows are shown
					// in reverse of the order the query returned them.
					for(int i = ops.size()-1 ;i >= 0;i--) {
						sorted.add(ops.elementAt(i));
					}
							
					q.setOptions(sorted);
				}		
		}
		return q;
	}
	
	/**
	 * 
	 * @param topicID the topic, or -1 for questions from random topics
	 * @return
	 */
	public Vector<Question> getQuestions(int topicID) {
		Vector<Question> toReturn = new Vector<Question>(); 
		Cursor c = null;
		String select = "";	
		
		int questionsCount = Constants.QUESTIONS_PER_QUIZ; 
		
		try {
			
			// Topic -1 builds a mixed quiz. Each round picks a random topic and adds up to 3
			// questions from it, skipping any question id that is already in the list, until there
			// are at least QUESTIONS_PER_QUIZ.
			if(topicID == -1) {
				
				/**
				 * Random scoring, pick up to 3 questions from randomly chosen topics
				 */
				Vector<Category> cats = getTopics();				
				// The random category itself is removed so that it is never picked as a source
				// topic.
				for(Category cat:cats) {
					if(cat.getTopicID() == -1) {
						cats.remove(cat);
						break;
					}
				}
				int i = 0; /** the number of the category */
				while(toReturn.size() < questionsCount) {
					i = r.nextInt(cats.size());
					// Each round runs a new query, so the cursor from the previous round is closed
					// first.
					if(c != null)
						c.close();
					select = "select q.question_id, q.content, q.image, t.title from questions q, quiz_topics t "
						+"where q.topic_id="+cats.elementAt(i).getTopicID()+" and t.topic_id=q.topic_id "
						+"order by random() limit 3";
					c = db.rawQuery(select, null);
					if(c.moveToFirst()) {
						do {
							Question question = new Question(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
							boolean dontAdd = false;	
							
							for(Question checkQ:toReturn) {
								if(checkQ.getQuestionID() == question.getQuestionID()) {
					 				dontAdd = true;
					 				break;
					 			}
							}		
							if(!dontAdd) {
								toReturn.add(question);
							}
						} while(c.moveToNext());
					}
					
					// A topic is dropped after use only while three or more remain. Once the pool
					// is down to two topics, they can be picked again and again until the count is
					// reached.
					if(cats.size() >= 3) {
						/** remove this category */
						cats.remove(i);	
					}
				}
				/** shuffle questions randomly */
				Vector<Question> temp = new Vector<Question>();
				// Draws exactly QUESTIONS_PER_QUIZ questions in random order and throws away the
				// rest. For example, seven rounds of 3 give 21 questions, and one of them is
				// dropped.
				for(i = 0;i < questionsCount;i++) {
					int next = r.nextInt(toReturn.size());
					temp.add(toReturn.elementAt(next));
					toReturn.remove(next);
				}
				toReturn = temp;
			} else {
				// For one topic, SQLite's random() ordering picks at most QUESTIONS_PER_QUIZ
				// questions, so a small topic gives a shorter quiz.
				select = "select q.question_id, q.content, q.image, t.title from questions q, quiz_topics t "
					+"where q.topic_id="+topicID +" and t.topic_id=q.topic_id "
					+"order by random() limit "+questionsCount;
				c = db.rawQuery(select, null);
				if(c.moveToFirst()) {
					do {
						Question question = new Question(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
						toReturn.add(question);
					} while(c.moveToNext());
				}
			}		
		} catch (Exception e) {		
			e.printStackTrace();
		} finally {
			if(c != null)
				try {
					c.close();
				} catch (Exception e) {					
					e.printStackTrace();
				}
		}
		
		// Options are fetched for each question after the cursor is closed, using the same
		// trimming and ordering rules as getQuestion.
		for(Question q:toReturn) {
			/* get question options */
			 Vector<QuestionOption> ops = this.getOptions(q.getQuestionID());
			 				 
				if(ops.size() > 4) {
					/** Big amount of options, pick exclusive four. One correct, 3 wrong */
					Vector<QuestionOption> selectedOptions = new Vector<QuestionOption>();
					
					for(QuestionOption op:ops) {
						if(op.getFlag().equals("1")) {
							selectedOptions.add(op);
							ops.remove(op);
							break;
						}
					}	
					if(ops.size() < 4) {
						/** Too few options left, take all of them to avoid an infinite loop */
						selectedOptions.addAll(ops);
					} else {
						do {
							
							int temp = Math.abs(r.nextInt()) % ops.size();
							selectedOptions.add(ops.elementAt(temp));
							ops.removeElementAt(temp);
						} while(selectedOptions.size() < 4);
					}
					
					Vector<QuestionOption> sorted = new Vector<QuestionOption>();
					do {
						
						int temp = Math.abs(r.nextInt()) % selectedOptions.size();
						sorted.add(selectedOptions.elementAt(temp));
						selectedOptions.removeElementAt(temp);
					} while(sorted.size() < 4);
							
					q.setOptions(sorted);
					
				} else if(ops.elementAt(0).getContent().startsWith("True")) {
					/* True / False question */
					q.setOptions(ops);
				} else {
					/** Reverse the order of the options */
					Vector<QuestionOption> sorted = new Vector<QuestionOption>();
					for(int i = ops.size()-1 ;i >= 0;i--) {
						sorted.add(ops.elementAt(i));
					}
							
					q.setOptions(sorted);
				}
		}	
		return toReturn;
	}
	/**
	 * Loads the options of one question in database order. The explanation is kept only when
	 * isCorrectAnswer is true and the text is longer than 3 characters; the wiki article needs
	 * more than 2. In every other case the field is set to null.
	 */
	public Vector<QuestionOption> getOptions(int questionID) {
		Vector<QuestionOption> toReturn = new Vector<QuestionOption>(); 
		Cursor c = null;
		try {
			String select = "select id, content, image, flag, correct_explanation, wiki_article from question_options "
				+"where question_id="+questionID;					
			c = db.rawQuery(select, null);
			if(c.moveToFirst()) {
				do {
					QuestionOption option = new QuestionOption(c.getInt(0), c.getString(1), c.getString(2),c.getString(3));
					if(option.isCorrectAnswer() && c.getString(4) != null && c.getString(4).length() > 3) {
						option.setCorrectExplanation(c.getString(4));						
					} else {
						option.setCorrectExplanation(null);
					}
					if(option.isCorrectAnswer() && c.getString(5) != null && c.getString(5).length() > 2) {
						option.setWikiArticle(c.getString(5));						
					} else {
						option.setWikiArticle(null);
					}
					toReturn.add(option);
				} while(c.moveToNext());
			}
		} catch (Exception e) {		
			e.printStackTrace();
		} finally {
			if(c != null) 
				try {
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}			
		}
		return toReturn;
	}
		
	
	/**
	 * Stores the result and returns whether it is the best for this topic. A result counts as best
	 * when it has more correct answers, or the same number in no more minutes. Against 15 correct
	 * in 8 minutes, 15 in 8 returns true and 15 in 9 returns false. With no earlier score, or if
	 * the lookup fails, it returns true.
	 */
	public boolean addScore(int topicID, int correct, int incorrect, int duration) {
		Cursor c = null;
		boolean bestScoreSoFar = true; 
		
		try {
			String query = "select correct, incorrect, duration from quiz_score where topic_id='"+topicID+"' order by correct desc, duration asc limit 1";
			c = db.rawQuery(query, null);
			if(c.moveToFirst()) {
				int bestCorrectSoFar = c.getInt(0);
				int bestTimeSoFar = c.getInt(2);			
				if(bestCorrectSoFar > correct) {
					bestScoreSoFar = false;
				} else if(bestCorrectSoFar == correct) {
					if(bestTimeSoFar < duration) {
						bestScoreSoFar = false;
					}
				}
			}
		} catch(Exception e) {
			/** Ignore */
		} finally {
			if(c != null) {
				try {
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		
		// The insert runs whatever the comparison decided, and it is outside the try, so a
		// database error here reaches the caller.
		db.execSQL("insert into quiz_score (topic_id, correct, incorrect, duration) values ("
				+ topicID+ ", "+correct+", "+incorrect+", "+duration+")");
		
		return bestScoreSoFar;
	}
	
	/**
	 * Returns only the topics that have at least one saved score, with an empty description. A
	 * separate query then attaches each topic's top three scores.
	 */
	public Vector<Category> getScores() {
		Vector<Category> toReturn = new Vector<Category>();
		Cursor c = null;
		try {
			String select = "select qt.topic_id, qt.title, qt.image " +
					"from quiz_topics qt " +
					"inner join (select topic_id from quiz_score group by topic_id) qs " +
					"on qs.topic_id = qt.topic_id ";
			c = db.rawQuery(select, null);
			if(c.moveToFirst()) {
				do {
					Category topic = new Category(c.getInt(0), c.getString(1),"",c.getString(2));
					toReturn.add(topic);
				} while(c.moveToNext());
			}
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null)
				try {
					c.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
		}
		for(Category t:toReturn) {
			Vector<Score> scores = getTopicScores(t.getTopicID());
			t.setScores(scores);
		}
		return toReturn;
	}
	
	/**
	 * Returns up to three scores, with the most correct answers first and the shortest duration
	 * breaking ties. This is the same order addScore uses to pick its best result.
	 */
	public Vector<Score> getTopicScores(int topicID) {
		Vector<Score> toReturn = new Vector<Score>();
		Cursor c = null;
		try {
			String select = "select topic_id, correct, incorrect, duration from " +
					"quiz_score where topic_id="+topicID+" " +
					"order by correct desc, duration asc limit 3";
			c = db.rawQuery(select, null);
			if(c.moveToFirst()) {
				do {
					Score score = new Score(c.getInt(0), c.getInt(1),c.getInt(2), c.getInt(3));
					toReturn.add(score);
				} while(c.moveToNext());
			}
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null)
				try {
					c.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
		}
		return toReturn;
	}
}
