/*
 * Tests the quiz screen on topic 2, titled "Super Bowl": the first question, how an answer is
 * marked, a full run to the results, the wiki article in the in-app browser, the layout on a
 * 480x320 screen, and restoring after recreation. The activity's question list, position, score
 * and active question view are read by reflection. The helpers answer and advance the way a user
 * would, running the main looper until the screen has settled.
 */
package org.brivinia.android.quiz.football.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdView;

import java.util.Vector;

import org.brivinia.android.Stubs;
import org.brivinia.android.quiz.football.free.R;
import org.brivinia.android.quiz.football.free.model.Question;
import org.brivinia.android.quiz.football.free.model.Storage;
import org.brivinia.android.tools.browser.InAppBrowser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionActivityTest {
	/**
	 * Kept so that tests can recreate the activity or build a new one from the same intent.
	 */
	private ActivityController<QuestionActivity> controller;
	private QuestionActivity activity;

	@Before
	public void setUp() throws Exception {
		// Closing and forgetting Storage gives each test's activity a Storage opened for that
		// test.
		Stubs.forgetStorage();
		Intent intent = new Intent().putExtra("topicID", 2).putExtra("topicTitle", "Super Bowl");
		controller = Robolectric.buildActivity(QuestionActivity.class, intent).setup();
		activity = controller.get();
	}

	private Vector<Question> questions() {
		return ReflectionHelpers.getField(activity, "questions");
	}

	private int position() {
		return ReflectionHelpers.getField(activity, "currentPosition");
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int backgroundOf(int id) {
		// The resource id the background drawable was created from, read through Robolectric's
		// shadow, is compared with R.drawable ids.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The text of the question view on screen. */
	private String shownQuestion() {
		// Reads the activity's activeQuestionView field rather than finding the view by id.
		TextView shown = ReflectionHelpers.getField(activity, "activeQuestionView");
		return shown.getText().toString();
	}

	/** Picks the correct or a wrong option of the question on screen, then the final answer. */
	private void answer(boolean correctly) throws Exception {
		Question q = questions().get(position());
		RadioGroup options = (RadioGroup) activity.findViewById(R.id.OptionList);
		// Checks the first option whose correctness matches; if none matches, nothing is checked
		// and the click below is made with no choice.
		for (int i = 0; i < q.getOptions().size(); i++) {
			if (q.getOptions().get(i).isCorrectAnswer() == correctly) {
				((RadioButton) options.getChildAt(i)).setChecked(true);
				break;
			}
		}
		activity.findViewById(R.id.FinalAnswerBtn).performClick();
		// Waits until the flipper shows its second child and the next button is enabled, the state
		// next() starts from.
		Stubs.runUntil(() -> ((ViewFlipper) activity.findViewById(R.id.Flipper)).getDisplayedChild() == 1
				&& activity.findViewById(R.id.NextQuestionBtn).isEnabled());
	}

	private static Rect onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Rect's right and bottom are exclusive, so a 480-wide view at x=0 gives right 480 and
		// still fits the screen rect.
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/** Each view shows whole on the 480x320 screen, and none covers another. */
	private static void assertApart(View... views) {
		for (int i = 0; i < views.length; i++) {
			Rect rect = onScreen(views[i]);
			// An empty rect, such as a view of zero height, fails as well as one crossing the
			// screen edge; each view is compared with all those before it, so every pair is
			// checked once.
			assertTrue(rect.toString(), !rect.isEmpty() && new Rect(0, 0, 480, 320).contains(rect));
			for (int j = 0; j < i; j++) {
				assertFalse(rect + " " + onScreen(views[j]), Rect.intersects(rect, onScreen(views[j])));
			}
		}
	}

	private void next() throws Exception {
		int before = position();
		activity.findViewById(R.id.NextQuestionBtn).performClick();
		// On the last question the click opens the results, so there is no following question to
		// wait for.
		if (before + 1 < questions().size()) {
			// The following question's text and an enabled final-answer button show that the
			// switch has finished.
			Stubs.runUntil(() -> shownQuestion().equals(questions().get(before + 1).getContent())
					&& activity.findViewById(R.id.FinalAnswerBtn).isEnabled());
		}
	}

	@Test
	public void opensOnTheFirstQuestion() {
		Question first = questions().get(0);
		assertEquals("Question 1 of 8", text(R.id.QuesionInTotal));
		assertEquals("Super Bowl", text(R.id.questionBoardTitle));
		assertEquals(first.getContent(), shownQuestion());
		RadioGroup options = (RadioGroup) activity.findViewById(R.id.OptionList);
		// There are four radio buttons; a two-option question must show children 0 and 1 and hide
		// 2 and 3.
		for (int i = 0; i < 4; i++) {
			boolean shown = i < first.getOptions().size();
			assertEquals(shown, options.getChildAt(i).getVisibility() == View.VISIBLE);
			if (shown) {
				assertEquals(first.getOptions().get(i).getContent(), ((RadioButton) options.getChildAt(i)).getText().toString());
			}
		}
	}

	@Test
	public void finalAnswerWaitsForAChoiceThenMarksIt() throws Exception {
		// With no option checked, the click leaves the flipper on child 0 and the button inactive.
		activity.findViewById(R.id.FinalAnswerBtn).performClick();
		assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.Flipper)).getDisplayedChild());
		assertEquals(R.drawable.button_final_answer_inactive, backgroundOf(R.id.FinalAnswerBtn));

		Question q = questions().get(0);
		answer(false);
		assertEquals(0, (int) ReflectionHelpers.getField(activity, "score"));
		// A two-option question uses the big radio drawables, so the expected backgrounds depend
		// on the option count.
		int big = q.getOptions().size() == 2 ? 1 : 0;
		RadioGroup options = (RadioGroup) activity.findViewById(R.id.OptionList);
		for (int i = 0; i < q.getOptions().size(); i++) {
			RadioButton option = (RadioButton) options.getChildAt(i);
			assertFalse(option.isEnabled());
			// All options are disabled: the checked wrong one is shown pressed as false, and the
			// others get the transparent overlay.
			int expected = option.isChecked()
					? (big == 1 ? R.drawable.radio_button_big_false_pressed : R.drawable.radio_button_false_pressed)
					: (big == 1 ? R.drawable.radio_button_big_normal_transparent_overlay : R.drawable.radio_button_normal_transparent_overlay);
			assertEquals(expected, shadowOf(option.getBackground()).getCreatedFromResId());
		}
		assertEquals(R.drawable.tap_incorrect, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.question_result_box)).getDrawable()).getCreatedFromResId());
		for (int i = 0; i < q.getOptions().size(); i++) {
			if (q.getOptions().get(i).isCorrectAnswer()) {
				// After a wrong answer the question view shows "Correct answer:" with the correct
				// option's text on the next line.
				assertEquals("Correct answer:\n" + q.getOptions().get(i).getContent(), shownQuestion());
			}
		}
	}

	@Test
	public void choosingAnOptionLightsTheFinalAnswer() {
		((RadioButton) ((RadioGroup) activity.findViewById(R.id.OptionList)).getChildAt(1)).setChecked(true);
		assertEquals(R.drawable.button_final_answer_active, backgroundOf(R.id.FinalAnswerBtn));
	}

	@Test
	public void aQuizRunsToTheResults() throws Exception {
		int size = questions().size();
		// The AdView is the first child of the ad bar.
		AdView ad = (AdView) ((ViewGroup) activity.findViewById(R.id.QuestionAdViewLayout)).getChildAt(0);
		for (int i = 0; i < size; i++) {
			assertEquals("Question " + (i + 1) + " of " + size, text(R.id.QuesionInTotal));
			// At the fourth question (i == 3), the ad text is the fixed prefix followed directly
			// by question 4's content, with no space after the comma.
			if (i == 3) {
				assertEquals("Ad: american football, Super Bowl," + questions().get(3).getContent(), ad.getText().toString());
			}
			// Even i are answered right, so with integer division the score after question i is (i
			// + 2) / 2: i=0 gives 1, i=1 gives 1, i=2 gives 2; over 8 questions both counts end at
			// 4.
			answer(i % 2 == 0);
			assertEquals((i + 2) / 2, (int) ReflectionHelpers.getField(activity, "score"));
			next();
		}
		assertEquals("Get Your Results!", ((Button) activity.findViewById(R.id.NextQuestionBtn)).getText().toString());
		// The last next() opens the results with the topic, both counts and a positive start time,
		// and finishes the quiz.
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(2, result.getIntExtra("topicID", 0));
		assertEquals(4, result.getIntExtra("correctScore", 0));
		assertEquals(4, result.getIntExtra("incorrectScore", 0));
		assertTrue(result.getLongExtra("startTime", 0) > 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wikiButtonOpensTheArticleInTheBrowser() throws Exception {
		// Article names written with spaces, as Wikipedia writes its titles.
		SQLiteDatabase db = ReflectionHelpers.getField(Storage.getInstance(activity), "db");
		db.execSQL("update question_options set wiki_article = replace(wiki_article, '_', ' ')");
		// Rebuilt so the questions are loaded again after the update above.
		controller = Robolectric.buildActivity(QuestionActivity.class, activity.getIntent()).setup();
		activity = controller.get();
		// Answers correctly and moves on until a question with an article is shown; on the
		// questions without one, the wiki button must stay invisible.
		while (questions().get(position()).getOptions().stream().noneMatch(o -> o.getWikiArticle() != null)) {
			answer(true);
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.question_wiki_button).getVisibility());
			next();
		}
		String article = questions().get(position()).getOptions().stream().filter(o -> o.getWikiArticle() != null)
				.findFirst().get().getWikiArticle();
		answer(true);
		View wiki = activity.findViewById(R.id.question_wiki_button);
		assertEquals(View.VISIBLE, wiki.getVisibility());
		TextView explanation = ReflectionHelpers.getField(activity, "activeQuestionExplanation");
		assertEquals(View.VISIBLE, explanation.getVisibility());
		int[] parts = { R.id.questionBoardTitle, R.id.QuesionInTotal, R.id.questionViewAnimator, R.id.OptionList,
				R.id.Flipper, R.id.question_wiki_button, R.id.QuestionAdViewLayout };
		// All seven parts must lie wholly on the 480x320 screen with no two overlapping.
		assertApart(java.util.Arrays.stream(parts).mapToObj(activity::findViewById).toArray(View[]::new));
		assertTrue(onScreen(activity.findViewById(R.id.questionViewAnimator)).contains(onScreen(activity.findViewById(R.id.question_result_box))));
		// The ad bar takes the bottom 48 pixels across the full width, from y 272 to 320.
		assertEquals(new Rect(0, 272, 480, 320), onScreen(activity.findViewById(R.id.QuestionAdViewLayout)));

		wiki.performClick();
		InAppBrowser browser = ReflectionHelpers.getField(activity, "browser");
		assertEquals(View.VISIBLE, browser.getVisibility());
		// Child 5 of the browser is cast to its WebView.
		WebView page = (WebView) browser.getChildAt(5);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://en.m.wikipedia.org/wiki/"));
		// URI.create rejects a raw space, while getPath decodes escapes, so "Super Bowl" must be
		// loaded as "Super%20Bowl" to pass.
		assertEquals("/wiki/" + article, java.net.URI.create(shadowOf(page).getLastLoadedUrl()).getPath());
		// The browser's views with ids 6449530 to 6449534 must also fit the screen without
		// overlap.
		assertApart(browser.findViewById(6449530), browser.findViewById(6449531), browser.findViewById(6449532),
				browser.findViewById(6449533), browser.findViewById(6449534));

		browser.findViewById(6449534).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started activity is a chooser carrying the mail intent in EXTRA_INTENT, whose text
		// must end with the page's current URL.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(page.getUrl()));

		browser.findViewById(6449531).performClick();
		// The browser ends INVISIBLE, not GONE.
		Stubs.runUntil(() -> browser.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void aRecreatedQuizGoesOnWhereItWas() throws Exception {
		answer(true);
		next();
		Vector<Question> before = questions();
		// recreate takes the activity through save and restore; the position, score, question
		// order and shown question must all survive.
		controller.recreate();
		activity = controller.get();
		assertEquals(1, position());
		assertEquals(1, (int) ReflectionHelpers.getField(activity, "score"));
		for (int i = 0; i < before.size(); i++) {
			// The question ids must match, in the same order, so the same questions come back in
			// the same sequence.
			assertEquals(before.get(i).getQuestionID(), questions().get(i).getQuestionID());
		}
		assertEquals(before.get(1).getContent(), shownQuestion());
		assertEquals("Question 2 of 8", text(R.id.QuesionInTotal));
	}
}
