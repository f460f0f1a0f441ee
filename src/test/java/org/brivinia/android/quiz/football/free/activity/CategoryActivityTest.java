/*
 * Tests the category screen. The gallery of five topics opens on the middle one, and the image
 * switcher follows the selection. The about, high-score and take-the-quiz buttons are each checked
 * by the intent they start, and the about and quiz intents are then used to build the next
 * activity.
 */
package org.brivinia.android.quiz.football.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import org.brivinia.android.Stubs;
import org.brivinia.android.quiz.football.free.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryActivityTest {
	private CategoryActivity activity;

	@Before
	public void setUp() throws Exception {
		// Drops the Storage singleton so this test's activity opens a new Storage.
		Stubs.forgetStorage();
		activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		// Runs what setup posted to the main looper before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour of the image the switcher shows, above the title in its middle. */
	private int shownColour() {
		ImageView shown = (ImageView) ((ImageSwitcher) activity.findViewById(R.id.CategoryImageSwitcher)).getCurrentView();
		android.graphics.Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// For a 200x160 bitmap this samples pixel (100, 20).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 8);
	}

	@Test
	public void opensOnTheMiddleCategoryAndSelectionShowsItsImage() {
		Gallery gallery = (Gallery) activity.findViewById(R.id.Gallery01);
		assertEquals(5, gallery.getCount());
		// Position 2 of 5 is the middle item; the gallery and its layout colours are checked as
		// set at start.
		assertEquals(2, gallery.getSelectedItemPosition());
		assertTrue(((ImageView) gallery.getSelectedView()).getDrawable() != null);
		assertEquals(0xFF2E7D32, shownColour());
		assertEquals(0xFFFFFF00, ((ColorDrawable) activity.findViewById(R.id.GalleryLayout).getBackground()).getColor());

		gallery.setSelection(4);
		// Idling lets the new selection's handling run before the colour is read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xFF6A1B9A, shownColour());
	}

	@Test
	public void aboutIconOpensTheAboutScreen() {
		activity.findViewById(R.id.AboutIcon).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		LinearLayout bar = (LinearLayout) about.findViewById(R.id.AboutAdViewBar);
		assertTrue(bar.getChildAt(0) instanceof AdView);
		// The bar's parent holds about_text_1 as its first child, so the texts share a
		// LinearLayout with the ad bar.
		assertEquals(about.getString(R.string.about_text_1), ((TextView) ((LinearLayout) bar.getParent()).getChildAt(0)).getText().toString());
	}

	@Test
	public void highScoreIconOpensTheHighScores() {
		activity.findViewById(R.id.HighScoreIcon).performClick();
		assertEquals(ScoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void takeTheQuizWaitsUntilTheQuizStarts() {
		View button = activity.findViewById(R.id.TakeQuizBtn);
		View progress = activity.findViewById(R.id.CategoryProgressBar);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		button.performClick();
		// The button hides and the progress bar shows at once, before the quiz activity exists.
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());

		Intent quiz = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuestionActivity.class.getName(), quiz.getComponent().getClassName());
		// The quiz starts on the selected topic, here id 3 with the title below.
		assertEquals(3, quiz.getIntExtra("topicID", 0));
		assertEquals("Rules of the Game", quiz.getStringExtra("topicTitle"));

		// Only once the quiz activity has been built are the button shown again and the progress
		// hidden.
		Robolectric.buildActivity(QuestionActivity.class, quiz).setup();
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.INVISIBLE, progress.getVisibility());
	}
}
