/*
 * Checks Storage against its bundled question data and its score table. It covers the topic list
 * with its trailing Random entry, per-topic and random quizzes, option order, explanations and the
 * best-score rule. setUp gets a fresh instance after forgetStorage. The last test calls
 * forgetStorage again to show that stored scores are still there for a new instance.
 */
package org.brivinia.android.quiz.football.free.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.brivinia.android.Stubs;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private Storage storage;

	@Before
	public void setUp() throws Exception {
		Stubs.forgetStorage();
		storage = Storage.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void topicsEndWithRandom() {
		Vector<Category> topics = storage.getTopics();
		assertTrue(topics.size() >= 4);
		// Random has id -1 and comes last, and no other topic uses -1.
		assertEquals(-1, topics.lastElement().getTopicID());
		assertEquals("Random", topics.lastElement().getTitle());
		for (int i = 0; i < topics.size() - 1; i++) {
			assertTrue(topics.get(i).getTopicID() != -1);
		}
	}

	@Test
	public void topicQuizOrdersItsOptions() {
		for (Category topic : storage.getTopics()) {
			// Random is skipped here because its questions come from several topics.
			if (topic.getTopicID() == -1) {
				continue;
			}
			Vector<Question> quiz = storage.getQuestions(topic.getTopicID());
			// A topic quiz holds at least one question and no more than QUESTIONS_PER_QUIZ.
			assertTrue(quiz.size() > 0 && quiz.size() <= Constants.QUESTIONS_PER_QUIZ);
			for (Question q : quiz) {
				assertEquals(topic.getTitle(), q.getTopicTitle());
				assertOptionRules(q);
			}
		}
	}

	/** True/False keeps "True" first, four options are reversed, more than four keep the correct one. */
	private void assertOptionRules(Question q) {
		// all is the stored order of the options, and shown is the order the question presents.
		Vector<QuestionOption> all = storage.getOptions(q.getQuestionID());
		Vector<QuestionOption> shown = q.getOptions();
		int correct = 0;
		for (QuestionOption option : shown) {
			correct += option.isCorrectAnswer() ? 1 : 0;
		}
		assertEquals(1, correct);
		// When there are more than four options, four are shown, and the count above proves the
		// correct one is among them.
		if (all.size() > 4) {
			assertEquals(4, shown.size());
		} else if (all.get(0).getContent().startsWith("True")) {
			assertEquals("True", shown.get(0).getContent());
			assertEquals("False", shown.get(1).getContent());
		} else {
			// Otherwise the order is reversed, so stored A, B, C, D are shown as D, C, B, A.
			for (int i = 0; i < all.size(); i++) {
				assertEquals(all.get(i).getContent(), shown.get(all.size() - 1 - i).getContent());
			}
		}
	}

	@Test
	public void randomQuizDrawsDistinctQuestionsFromSeveralTopics() {
		Vector<Question> quiz = storage.getQuestions(-1);
		assertEquals(Constants.QUESTIONS_PER_QUIZ, quiz.size());
		Set<Integer> ids = new HashSet<Integer>();
		Set<String> topics = new HashSet<String>();
		for (Question q : quiz) {
			ids.add(q.getQuestionID());
			topics.add(q.getTopicTitle());
			assertOptionRules(q);
		}
		// Equal sizes mean no question repeats, and more than one title means the quiz mixes
		// topics.
		assertEquals(quiz.size(), ids.size());
		assertTrue(topics.size() > 1);
	}

	@Test
	public void questionById() {
		Question first = storage.getQuestions(2).get(0);
		Question again = storage.getQuestion(first.getQuestionID());
		assertEquals(first.getContent(), again.getContent());
		assertEquals("Super Bowl", again.getTopicTitle());
		assertEquals(first.getOptions().size(), again.getOptions().size());
	}

	@Test
	public void optionsCarryExplanationsOnlyWhenCorrect() {
		int explained = 0, bare = 0;
		// Scans question ids 1 to 32. Wrong options must carry neither an explanation nor an
		// article.
		for (int id = 1; id <= 32; id++) {
			for (QuestionOption option : storage.getOptions(id)) {
				if (!option.isCorrectAnswer()) {
					assertEquals(null, option.getCorrectExplanation());
					assertEquals(null, option.getWikiArticle());
				} else if (option.getWikiArticle() != null) {
					explained++;
				} else {
					bare++;
				}
			}
		}
		// Most correct options have an article, but at least one has none.
		assertTrue(explained > bare && bare > 0);
	}

	@Test
	public void bestScoreIsMostCorrectThenFastest() {
		// addScore reports whether the new score ranks as the topic's best. 10 in 5 is the first
		// score, so true. 9 correct is fewer, so false. 10 in 6 is slower, so false. A tie at 10
		// in 5 still counts, so true. 10 in 4 is faster, so true. 11 correct wins in spite of 9
		// minutes. Topic 2 starts its own record.
		assertTrue(storage.addScore(1, 10, 10, 5));
		assertFalse(storage.addScore(1, 9, 11, 1));
		assertFalse(storage.addScore(1, 10, 10, 6));
		assertTrue(storage.addScore(1, 10, 10, 5));
		assertTrue(storage.addScore(1, 10, 10, 4));
		assertTrue(storage.addScore(1, 11, 9, 9));
		assertTrue(storage.addScore(2, 3, 17, 9));
	}

	@Test
	public void scoresListPlayedTopicsWithTheirBestThree() throws Exception {
		assertTrue(storage.getScores().isEmpty());
		// The best three come out as 15 in 3, 15 in 7, then 12 in 4, and 2 correct drops off.
		storage.addScore(3, 12, 8, 4);
		storage.addScore(3, 15, 5, 7);
		storage.addScore(3, 15, 5, 3);
		storage.addScore(3, 2, 18, 1);
		Vector<Category> scores = storage.getScores();
		assertEquals(1, scores.size());
		assertEquals("Rules of the Game", scores.get(0).getTitle());
		Vector<Score> best = scores.get(0).getScores();
		assertEquals(3, best.size());
		assertEquals(3, best.get(0).getDuration());
		assertEquals(7, best.get(1).getDuration());
		assertEquals(12, best.get(2).getCorrect());

		// A new start keeps the database that is there, with its scores.
		Stubs.forgetStorage();
		assertEquals(1, Storage.getInstance(RuntimeEnvironment.getApplication()).getScores().size());
	}
}
