/*
 * Tests the ad views against a local ad server running in its own JVM. setup.php tells the server
 * which ads to serve. Each test places an ad in QuestionActivity's ad bar, drives it with touches
 * and clicks, and checks both the screen and the requests the server records in log.php. Before
 * each activity is built, Ajax.DOMAIN is pointed at that server and the Storage singleton is
 * dropped. Views the library builds in code are reached through its public ids, through
 * reflection, or by searching for their text.
 */
package org.brivinia.android.ad.test.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.brivinia.android.Stubs;
import org.brivinia.android.ad.test.BriviniaStatusListener;
import org.brivinia.android.ad.test.model.RatingQuestion;
import org.brivinia.android.ad.test.model.SliderQuestion;
import org.brivinia.android.ad.test.net.Ajax;
import org.brivinia.android.quiz.football.free.R;
import org.brivinia.android.quiz.football.free.activity.QuestionActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ad library against the ad server's stand-in, each ad placed in the quiz screen's ad bar the
 * way QuestionActivity places it.
 */
@RunWith(RobolectricTestRunner.class)
public class BriviniaViewTest {
	/**
	 * One server process is shared by every test in the class; startServer starts it and
	 * stopServer ends it.
	 */
	private static Process server;
	/**
	 * The server's base address: loopback, the port the server prints as its first line, and the
	 * numbernine path that every request in this class goes to.
	 */
	private static String domain;
	private Activity activity;
	private BriviniaView view;
	/**
	 * Counts of listener calls, reset by place; waits use their sum to tell that the view has
	 * answered, whichever way.
	 */
	private int received, noFill;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Stubs.start("AdServer");
		// firstLine blocks until the server prints its port, so no test runs before the server
		// listens.
		domain = "http://127.0.0.1:" + Stubs.firstLine(server) + "/numbernine/";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	@Before
	public void setUp() throws Exception {
		// Closes and drops the Storage singleton's database, so the activity built below opens a
		// new Storage for this test.
		Stubs.forgetStorage();
		// DOMAIN has to be set before the activity is built, so that requests made from it go to
		// this class's server.
		Ajax.DOMAIN = domain;
		activity = Robolectric.buildActivity(QuestionActivity.class).setup().get();
	}

	/**
	 * Reads a server page as UTF-8 text and wraps an IOException in an unchecked one, so lambdas
	 * passed to runUntil can call it.
	 */
	private static String get(String page) {
		try (InputStream in = new URL(domain + page).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** Places a BriviniaView with a listener, the server serving as told, and waits for its answer. */
	private void place(String serve, int firstAd) throws Exception {
		// Reset so the wait below counts only this placement's answers; serve is the server mode
		// (ON, OFF or ON_MODES here) and firstAd the id of the ad it hands out next.
		received = noFill = 0;
		get("setup.php?serve=" + serve + "&next=" + firstAd);
		LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.QuestionAdViewLayout);
		// Emptied first, so a view placed earlier in the same test leaves the bar and only the new
		// view can answer.
		adLayout.removeAllViews();
		view = new BriviniaView(activity, 9L);
		view.setListener(new BriviniaStatusListener() {
			public void onNoFill() {
				noFill++;
			}

			public void onNewAdReceived() {
				received++;
			}
		});
		adLayout.addView(view);
		// Runs the main looper until either listener method has fired, or fails after 20 seconds.
		Stubs.runUntil(() -> received + noFill > 0);
	}

	private BriviniaSurface surface() {
		// surface is a private field of BriviniaView, read by reflection; the tab, expanded panels
		// and browser the tests look for are its children.
		return ReflectionHelpers.getField(view, "surface");
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Matches a substring of the whole log, so a check can hit part of any logged request; for
	 * example "&mo=1" matches wherever that text appears.
	 */
	private static boolean logged(String request) {
		return get("log.php").contains(request);
	}

	/** Lifts a finger off the slider or rating bar and waits for the answer from the server. */
	private void release(View bar) throws Exception {
		// Sends only an ACTION_UP, at a third of the bar's width and y=1; the wait then holds
		// until the surface has children and is visible.
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 3f, 1, 0));
		Stubs.runUntil(() -> surface().getChildCount() > 0 && surface().getVisibility() == View.VISIBLE);
	}

	/** Applies an animation's first frame and then its last, as a slow device may draw it. */
	private static void runToEnd(Animation animation) {
		// A fixed duration and start time make the two calls land exactly at times 0 and 500,
		// fractions 0 and 1, whatever the real clock says.
		animation.setDuration(500);
		animation.setStartTime(0);
		animation.getTransformation(0, new Transformation());
		animation.getTransformation(500, new Transformation());
	}

	/**
	 * Depth-first: each child is tested, then its own subtree, before the next sibling; the whole
	 * text must equal the string, and null means no match.
	 */
	private View findText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
				return child;
			}
			View found = child instanceof ViewGroup ? findText((ViewGroup) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void sliderQuestionShowsWhatOthersThinkWithLinks() throws Exception {
		// ON_MODES with ad 101 first gives the slider question whose texts are checked below.
		place("ON_MODES", 101);
		assertEquals(1, received);
		assertEquals("Who wins the next Super Bowl?", text(view, SliderQuestion.ID_QUESTION_TEXT));
		assertEquals("AFC", text(view, SliderQuestion.ID_LEFT_OPTION));
		assertEquals("NFC", text(view, SliderQuestion.ID_RIGHT_OPTION));

		SeekBar slider = (SeekBar) view.findViewById(SliderQuestion.ID_QUESTION_SLIDER);
		// Run to its end, an animation leaves the slider on its target value.
		runToEnd(new SliderAnimation(slider, 50, 80));
		assertEquals(80, slider.getProgress());
		release(slider);
		// The post must carry type 1, question 101, oid=-1 and the slider's current value.
		assertTrue(logged("post.php?type=1&qid=101&oid=-1&sval=" + slider.getProgress()));
		assertTrue(logged("&mo=1"));
		assertTrue(!slider.isEnabled());

		// Mode 1: the "what other people think" tab, on screen above the ad bar, opens the expanded panel.
		int[] tab = new int[2];
		surface().getChildAt(0).getLocationOnScreen(tab);
		// 272 is the top of QuestionActivity's ad bar, as QuestionActivityTest checks, so the
		// tab's top edge sits 21 pixels above the bar.
		assertEquals(272 - 21, tab[1]);
		surface().getChildAt(0).performClick();
		assertTrue(findText(surface(), "sponsored links") != null);
		SeekBar others = (SeekBar) surface().findViewById(SliderQuestion.ID_QUESTION_SLIDER_OTHER_PEOPLE);
		// The other people's slider opens at the value this user gave.
		assertEquals(slider.getProgress(), others.getProgress());
		Stubs.runUntil(() -> logged("report_more.php?qid=101"));

		findText(surface(), "Super Bowl | ").performClick();
		// After the link click, the surface's first child is the in-app browser, and its child 5
		// is cast to the WebView.
		InAppBrowser browser = (InAppBrowser) surface().getChildAt(0);
		assertEquals(View.VISIBLE, browser.getVisibility());
		WebView page = (WebView) browser.getChildAt(5);
		assertEquals("http://en.m.wikipedia.org/wiki/Super_Bowl", shadowOf(page).getLastLoadedUrl());
		// Both substrings must appear in the log, though not necessarily in one request.
		Stubs.runUntil(() -> logged("report_link.php?qid=101") && logged("&qlid=11"));

		// Closing the browser asks for a fresh ad, the next one the server holds.
		browser.findViewById(6449531).performClick();
		// received reaches 2 only when the listener fires again, for the server's next ad.
		Stubs.runUntil(() -> received == 2);
		assertEquals("How much do you like overtime?", text(view, SliderQuestion.ID_QUESTION_TEXT));
	}

	@Test
	public void modesOpenTheExpandedPanelStraight() throws Exception {
		// Ad 102 is served with &mo=2, and releasing the slider opens the expanded panel without
		// the tab click that mode 1 needs.
		place("ON_MODES", 102);
		release(view.findViewById(SliderQuestion.ID_QUESTION_SLIDER));
		assertTrue(logged("&mo=2"));
		assertTrue(findText(surface(), "sponsored links") != null);
		assertTrue(findText(surface(), "Overtime") != null);

		// The expanded arrow asks for a fresh ad: the next one is in mode 4.
		surface().findViewById(SliderQuestion.ID_RIGHT_SIDE_BUTTON).performClick();
		Stubs.runUntil(() -> received == 2);
		// Without this wait the old panel could still be visible, and release would return before
		// the new ad's answer is shown.
		Stubs.runUntil(() -> surface().getVisibility() == View.GONE);
		release(view.findViewById(SliderQuestion.ID_QUESTION_SLIDER));
		assertTrue(findText(surface(), "learn more") != null);
	}

	@Test
	public void logoOpensAndClosesTheAboutPanel() throws Exception {
		// Plain ON mode, with slider ad 101, is enough for the logo.
		place("ON", 101);
		view.findViewById(SliderQuestion.ID_LEFT_SIDE_LOGO).performClick();
		View about = view.findViewById(SliderQuestion.ID_ABOUT_US_CONTENT);
		assertTrue(findText((ViewGroup) about, "___ is in closed beta testing. Thanks for participating!") != null);
		Stubs.runUntil(() -> logged("report_about.php?qid=101"));

		view.findViewById(SliderQuestion.ID_LEFT_SIDE_LOGO).performClick();
		// On the second click the panel must be removed from the tree, not just hidden, for
		// findViewById to return null.
		Stubs.runUntil(() -> view.findViewById(SliderQuestion.ID_ABOUT_US_CONTENT) == null);
	}

	@Test
	public void ratingQuestionAndRingzAdRenderAndPost() throws Exception {
		// Ad 201 is a rating question; its bar is driven the way the slider is above.
		place("ON", 201);
		RatingBar rating = (RatingBar) view.findViewById(RatingQuestion.ID_QUESTION_RATING);
		assertEquals("How good is this quiz?", text(view, RatingQuestion.ID_QUESTION_TEXT));
		runToEnd(new RatingAnimation(rating, 50, 80));
		assertEquals(80, rating.getProgress());
		// Lifted, touched and lifted again within the delay: only the last lift submits.
		long now = SystemClock.uptimeMillis();
		rating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rating.getWidth() / 4f, 1, 0));
		rating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rating.getWidth() / 4f, 1, 0));
		rating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rating.getWidth() / 2f, 1, 0));
		// Waits for the expand button; the loop then checks that no plain ProgressBar is left, and
		// the exact class match keeps the RatingBar subclass from counting.
		Stubs.runUntil(() -> view.findViewById(RatingQuestion.ID_EXPAND_BUTTON) != null);
		for (int i = 0; i < view.getChildCount(); i++) {
			assertFalse(view.getChildAt(i).getClass() == ProgressBar.class);
		}
		// The posted value is the bar's progress after the last lift, at half its width.
		assertTrue(logged("post.php?type=2&qid=201&oid=-1&sval=" + rating.getProgress()));

		view.findViewById(RatingQuestion.ID_EXPAND_BUTTON).performClick();
		RatingBar others = (RatingBar) surface().findViewById(RatingQuestion.ID_QUESTION_RATING_OTHER_PEOPLE);
		assertEquals(rating.getProgress(), others.getProgress());

		// The next ad is not a rating question: clicking the whole view starts a market search
		// activity, and the server logs a type=3 post.
		view.requestFreshAd();
		Stubs.runUntil(() -> received == 2);
		assertNull(view.findViewById(RatingQuestion.ID_QUESTION_RATING));
		view.performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://market.android.com/search?q=org.brivinia.android.games.ringz", market.getDataString());
		Stubs.runUntil(() -> logged("post.php?type=3&qid=3"));
	}

	@Test
	public void noFillWhenTheServerSaysNotToServe() throws Exception {
		// In OFF mode the request ends in onNoFill and the view gets no children.
		place("OFF", 101);
		assertEquals(1, noFill);
		assertEquals(0, received);
		assertEquals(0, view.getChildCount());
		// Asked again, the view stays asleep and fetches no question.
		view.requestFreshAd();
		// Counters are not reset here, so more than one answer in total means the second call was
		// also a noFill.
		Stubs.runUntil(() -> received + noFill > 1);
		assertEquals(2, noFill);

		// While serving, an ad of a kind the library doesn't know, and a server that can't be
		// reached, are no fill too; the view asks again afterwards.
		place("ON", 401);
		assertEquals(1, noFill);
		// Port 1 on loopback makes the next request fail; DOMAIN is static, so it is set back
		// before the next request.
		Ajax.DOMAIN = "http://127.0.0.1:1/numbernine/";
		view.requestFreshAd();
		Stubs.runUntil(() -> noFill == 2);
		Ajax.DOMAIN = domain;
		view.requestFreshAd();
		// Counters were reset by place, so received == 1 is the first receipt of this placement.
		Stubs.runUntil(() -> received == 1);
	}

	/**
	 * Places a full-page ad and waits until it shows the server's next one. Its image is fetched
	 * off the main thread, before the main looper runs again.
	 */
	private FullPageAddView fullPage(String image) throws Exception {
		// The 9L comes back in the logged request as appid=9.
		FullPageAddView ad = new FullPageAddView(activity, null, 1, 9L);
		ad.showIfAdLoaded(activity);
		// Polls the server log every 10 ms without idling the looper, failing after 20 seconds;
		// runUntil would advance the main looper while waiting.
		for (long end = System.currentTimeMillis() + 20000; !logged("/numbernine/" + image); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		// Four children, and an image view laid out with nonzero height, mean the ad is built and
		// its image is set.
		Stubs.runUntil(() -> ad.getChildCount() == 4 && ad.findViewById(1).getHeight() > 0);
		return ad;
	}

	@Test
	public void fullPageAdsShowTheServersAdsInTurnWithTheirImage() throws Exception {
		FullPageAddView ad = fullPage("full_page_ad_1.png");
		assertEquals("Playoff season", text(ad, 2));
		assertEquals("Every playoff game, every week.", text(ad, 3));
		assertEquals("Read about the playoffs", text(ad, 4));
		assertTrue(logged("getFullPageAdd.php?appid=9&uid="));
		ImageView image = (ImageView) ad.findViewById(1);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(200, bitmap.getWidth());
		// The bitmap is 200 wide while the view is laid out 120 tall, and text 2 starts at the
		// image's bottom edge.
		assertEquals(120, image.getHeight());
		assertEquals(image.getBottom(), ad.findViewById(2).getTop());

		// A second full-page ad gets the server's next one, with the second image.
		assertEquals("Pro Bowl week", text(fullPage("full_page_ad_2.png"), 2));
	}
}
