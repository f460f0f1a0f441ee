/*
 * Runs ResultActivity under Robolectric as if a quiz had just ended. finish() builds the launching
 * intent, and the tests then read the result views, the stored scores, and the tweet preview and
 * login dialogs. The dialog helpers always act on the latest AlertDialog, so each step depends on
 * which dialog the click before it left open. The posting test starts a local TwitterServer
 * process. It checks the toast that answers each attempt (network error, wrong password, success)
 * and then reads the posted status back from the timeline.
 */
package org.brivinia.android.quiz.football.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.brivinia.android.Stubs;
import org.brivinia.android.quiz.football.free.R;
import org.brivinia.android.quiz.football.free.model.Storage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
	/**
	 * The activity under test. post() reads the expected toast strings from it, so a test must
	 * assign it before posting.
	 */
	private ResultActivity activity;

	@Before
	public void setUp() throws Exception {
		Stubs.forgetStorage();
	}

	/**
	 * startTime is set the given number of minutes plus one more second in the past, so the
	 * elapsed time lands just past the whole minute. For example, minutes 4 gives about 241000 ms,
	 * shown as "4 minutes". setup() creates, starts and resumes the activity, so its views are
	 * ready to read.
	 */
	private ResultActivity finish(int topic, int correct, int incorrect, int minutes) {
		Intent quiz = new Intent().putExtra("topicID", topic).putExtra("correctScore", correct)
				.putExtra("incorrectScore", incorrect)
				.putExtra("startTime", System.currentTimeMillis() - minutes * 60000L - 1000);
		return Robolectric.buildActivity(ResultActivity.class, quiz).setup().get();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * ShadowAlertDialog hands back only the dialog shown most recently, so after a click that
	 * swaps dialogs this returns the new one.
	 */
	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Must be called while the login dialog is the latest one. It fills both fields and confirms
	 * through press().
	 */
	private void logIn(String user, String password) {
		AlertDialog login = dialog();
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		press(login);
	}

	/** Presses a dialog's positive button; the dialog hands the click on through the main looper. */
	private void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts the preview on screen and waits for the toast that answers it. */
	private void post(int toast) throws Exception {
		// Clearing toasts first means the wait below stops only on the toast caused by this post,
		// not on one left from an earlier attempt.
		ShadowToast.reset();
		press(dialog());
		Stubs.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsTheResultAndStoresItCongratulatingOnlyTheBest() {
		// Fifteen correct of 20 in 4 minutes is topic 1's first score, so it is the best and the
		// congratulations view shows.
		activity = finish(1, 15, 5, 4);
		View screen = activity.getWindow().getDecorView();
		assertEquals("You completed this quiz in 4 minutes.", text(screen, R.id.QuestionScore));
		assertEquals("15", text(screen, R.id.CorrectNum));
		assertEquals("5", text(screen, R.id.IncorrectNum));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.Congratulations).getVisibility());

		// Twelve correct is below 15, so no congratulations. Both results are still stored, which
		// gives two scores for topic 1.
		activity = finish(1, 12, 8, 2);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Congratulations).getVisibility());
		assertEquals(2, Storage.getInstance(activity).getTopicScores(1).size());

		// Choose another quiz must open CategoryActivity and close this screen.
		activity.findViewById(R.id.ChooseAnotherQuizBtn).performClick();
		assertEquals(CategoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void previewCountsTheCharactersLeftUpTo140() {
		activity = finish(2, 18, 2, 3);
		activity.findViewById(R.id.result_twitter_button).performClick();
		EditText message = (EditText) dialog().findViewById(R.id.post_preview_text);
		String score = message.getText().toString();
		assertTrue(score.startsWith("I just scored 18/20 questions"));
		// The counter shows 140 minus the message length, and it updates as the text changes.
		assertEquals("" + (140 - score.length()), text(message.getRootView(), R.id.post_preview_chars_left));

		message.append("!");
		assertEquals("" + (139 - score.length()), text(message.getRootView(), R.id.post_preview_chars_left));
		// Appending 140 more characters would pass the limit. The text stays exactly score plus
		// "!", so the overlong append is refused as a whole, not cut to fit.
		message.append("x".repeat(140));
		assertEquals(score + "!", message.getText().toString());
		// While logged out, the link reads "login" and the user name is hidden.
		assertEquals("login", text(message.getRootView(), R.id.post_preview_login_logout));
		assertEquals(View.GONE, message.getRootView().findViewById(R.id.post_preview_username).getVisibility());
	}

	@Test
	public void postsTheScoreToTwitter() throws Exception {
		activity = finish(2, 18, 2, 3);
		activity.findViewById(R.id.result_twitter_button).performClick();
		String score = ((EditText) dialog().findViewById(R.id.post_preview_text)).getText().toString();

		// Logged out, Post asks for the account first, then shows the preview with it.
		press(dialog());
		assertTrue(dialog().findViewById(R.id.username_edit) != null);
		// Even with a wrong password the user name is kept. The next assert checks that the
		// password is not stored as a plain value in the "quiz.football" preferences.
		logIn("fan", "wrong");
		assertEquals("fan", ResultActivity.getTwitterUserName(activity));
		assertFalse(activity.getSharedPreferences("quiz.football", 0).getAll().containsValue("wrong"));
		assertEquals("fan", text(dialog().findViewById(R.id.post_preview_text).getRootView(), R.id.post_preview_username));
		assertEquals("logout", text(dialog().findViewById(R.id.post_preview_text).getRootView(), R.id.post_preview_login_logout));

		// No server listening.
		post(R.string.toast_network_error);
		assertTrue(dialog().findViewById(R.id.username_edit) != null);

		// The server gets the key store from the tls.dir property and one account. It prints
		// "listening" once it serves.
		Process twitter = Stubs.start("TwitterServer", System.getProperty("tls.dir") + "/server.p12", "changeit", "fan", "secret");
		try {
			assertEquals("listening", Stubs.firstLine(twitter));
			logIn("fan", "wrong");
			// The server rejects the wrong password, the app shows the invalid-account toast and
			// asks for the login again.
			post(R.string.toast_invalid_twitter_account);
			assertTrue(dialog().findViewById(R.id.username_edit) != null);

			logIn("fan", "secret");
			post(R.string.toast_successful_twitter_post);
			// The timeline must hold the exact preview text as a status.
			try (InputStream in = new URL("https://twitter.com/statuses/user_timeline.xml").openStream()) {
				String timeline = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(timeline, timeline.contains("<status><text>" + score + "</text></status>"));
			}
		} finally {
			// Stopping the server in finally frees port 443 even when an assert above fails.
			twitter.destroy();
			twitter.waitFor();
		}

		// Logout forgets the account.
		activity.findViewById(R.id.result_twitter_button).performClick();
		// Once logged in, the same link logs out, and both stored credentials are cleared.
		dialog().findViewById(R.id.post_preview_login_logout).performClick();
		assertNull(ResultActivity.getTwitterUserName(activity));
		assertNull(ResultActivity.getTwitterPassword(activity));
		assertEquals("login", text(dialog().findViewById(R.id.post_preview_text).getRootView(), R.id.post_preview_login_logout));
	}
}
