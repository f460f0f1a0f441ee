/*
 * Checks ScoreActivity's high-score list against scores put straight into Storage. The list has
 * one row per played topic with its best three results, and a Do this quiz button that starts that
 * topic's quiz. open() builds the activity only after the scores are stored, and it also checks
 * that an AdView sits first in the ad bar.
 */
package org.brivinia.android.quiz.football.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import org.brivinia.android.Stubs;
import org.brivinia.android.quiz.football.free.R;
import org.brivinia.android.quiz.football.free.model.Storage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

	@Before
	public void setUp() throws Exception {
		Stubs.forgetStorage();
	}

	private ListView open() {
		ScoreActivity activity = Robolectric.buildActivity(ScoreActivity.class).setup().get();
		assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.HighScoreAdViewBar)).getChildAt(0) instanceof AdView);
		return (ListView) activity.findViewById(R.id.HighScoreListView);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void emptyBeforeAnyQuiz() {
		assertEquals(0, open().getCount());
	}

	@Test
	public void listsPlayedTopicsWithTheirBestThree() {
		Storage storage = Storage.getInstance(RuntimeEnvironment.getApplication());
		// Topic 1 gets four scores. Ranked by most correct and then by shortest time, the top
		// three are 15 in 4, 15 in 9 and 12 in 6, so 3 correct is left out.
		storage.addScore(1, 12, 8, 6);
		storage.addScore(1, 15, 5, 4);
		storage.addScore(1, 15, 5, 9);
		storage.addScore(1, 3, 17, 1);
		// Topic 4 has one score, so only TopScore1 shows and the other two rows are GONE.
		storage.addScore(4, 7, 13, 2);
		ListView list = open();
		assertEquals(2, list.getCount());

		View history = list.getChildAt(0);
		assertEquals("NFL History", text(history, R.id.HighScoreCategoryTitle));
		assertTrue(((ImageView) history.findViewById(R.id.HighScoreCategoryIcon)).getDrawable() != null);
		assertEquals("15 / 20 in 4 minutes.", text(history, R.id.TopScore1));
		assertEquals("15 / 20 in 9 minutes.", text(history, R.id.TopScore2));
		assertEquals("12 / 20 in 6 minutes.", text(history, R.id.TopScore3));

		View legends = list.getChildAt(1);
		assertEquals("Legends", text(legends, R.id.HighScoreCategoryTitle));
		assertEquals("7 / 20 in 2 minutes.", text(legends, R.id.TopScore1));
		assertEquals(View.GONE, legends.findViewById(R.id.TopScore2).getVisibility());
		assertEquals(View.GONE, legends.findViewById(R.id.TopScore3).getVisibility());
	}

	@Test
	public void doThisQuizStartsTheTopicsQuiz() {
		Storage.getInstance(RuntimeEnvironment.getApplication()).addScore(3, 10, 10, 5);
		ListView list = open();
		View row = list.getChildAt(0);
		View button = row.findViewById(R.id.DoThisQuizBtn);
		View progress = row.findViewById(R.id.HighScoreProgressBar);
		// The progress bar stays hidden until the click. The click then swaps it in for the
		// button.
		assertEquals(View.INVISIBLE, progress.getVisibility());
		button.performClick();
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());

		ScoreActivity activity = (ScoreActivity) list.getContext();
		Intent quiz = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuestionActivity.class.getName(), quiz.getComponent().getClassName());
		// The intent carries the topic's id and its title. The default of 0 in getIntExtra makes a
		// missing id fail.
		assertEquals(3, quiz.getIntExtra("topicID", 0));
		assertEquals("Rules of the Game", quiz.getStringExtra("topicTitle"));
		assertTrue(activity.isFinishing());
	}
}
