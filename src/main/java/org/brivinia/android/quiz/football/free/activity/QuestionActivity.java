/*
 * Runs one quiz round for a topic: it loads the topic's questions from Storage, shows them one at
 * a time with their options, scores the chosen answer, and then hands the totals to
 * ResultActivity. Two TextView pairs inside a ViewAnimator act as a double buffer. The next
 * content is always written into the inactive pair, then the references are swapped and showNext
 * brings it on screen. The flow runs fillQuestionLayout, a check on the RadioGroup, the
 * final-answer click (scoring and revealing the answer), then the next-question click, which
 * either refills the layout or ends with fillScoreLayout. Progress survives recreation through
 * onSaveInstanceState and recoverFromSavedState.
 */
package org.brivinia.android.quiz.football.free.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Vector;

import org.brivinia.android.ad.test.BriviniaStatusListener;
import org.brivinia.android.ad.test.view.BriviniaView;
import org.brivinia.android.quiz.football.free.R;
import org.brivinia.android.quiz.football.free.model.Constants;
import org.brivinia.android.quiz.football.free.model.Question;
import org.brivinia.android.quiz.football.free.model.QuestionOption;
import org.brivinia.android.quiz.football.free.model.Storage;
import org.brivinia.android.tools.browser.InAppBrowser;

/**
 * Listeners are inner classes, so they read and mutate the fields below directly; all of them
 * assume currentPosition indexes a valid element of questions.
 */
public class QuestionActivity extends Activity {
	
	/**
	 * Zero-based index into questions of the question on screen; it reaches questions.size() only
	 * on the last next-question click, which ends the round.
	 */
	private int currentPosition;
	private ViewFlipper flipper;
	private ViewAnimator questionViewAnimator;
	private RadioGroup options;
	private Button finalButton, nextButton, wikiButton;
	private TextView questionIndex, topicTitle;
	/**
	 * Count of correctly answered questions; the final-answer handler adds one at most once per
	 * question because it disables every option after scoring.
	 */
	private int score = 0;
	private Vector<Question> questions;
	private int topicID;
	private Animation fadeInAnimation, fadeOutAnimation;
	private Animation pushRightInAnimation, pushRightOutAnimation, pushUpAnimation, pushDownAnimation;
	private ImageView correctAnswerBox;
	/**
	 * Wall-clock start of the round in milliseconds, kept across recreation and passed on to the
	 * results screen.
	 */
	private long starttime;
	/**
	 * The active pair is the one currently visible in questionViewAnimator; the inactive pair is
	 * filled off-screen and the two are swapped right before each showNext.
	 */
	TextView activeQuestionView;
	TextView activeQuestionExplanation;
	TextView inactiveQuestionView;
	TextView inactiveQuestionExplanation;
	/**
	 * Details of the current question's correct option, captured in fillQuestionLayout and used
	 * only when the answer is revealed; a non-null image takes precedence over correctAnswerText.
	 */
	private Drawable correctAnswerImage;
	private String correctAnswerText;
	private String correctAnswerExplanation;
	private String correctAnswerUrl;
	private InAppBrowser browser;
	private AdView adView;
	private BriviniaView briviniaView;
	private LinearLayout adLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RelativeLayout contentView = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.question, null);
		this.setContentView(contentView);
		// The in-app browser is a fixed 474 by 318 pixel panel centred over the layout, hidden
		// until the reference button is tapped.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(480-6, 320-2);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		browser = new InAppBrowser(this);
		browser.setLayoutParams(rlp);
		contentView.addView(browser);
		browser.setVisibility(View.INVISIBLE);
		
		wikiButton = (Button) findViewById(R.id.question_wiki_button);
		wikiButton.setVisibility(View.INVISIBLE);
				
		topicTitle = (TextView) this.findViewById(R.id.questionBoardTitle);
		questionIndex = (TextView) this.findViewById(R.id.QuesionInTotal);
		options = (RadioGroup) this.findViewById(R.id.OptionList);
		options.setOnCheckedChangeListener(new CheckOptionListener());
		questionViewAnimator = (ViewAnimator) this.findViewById(R.id.questionViewAnimator);
		// For the child the animator currently shows, the unsuffixed views become the active pair;
		// for the other child, the views with the "1" suffix become the inactive pair.
		for(int i=0; i<2; i++) {
			if (questionViewAnimator.getCurrentView() == questionViewAnimator.getChildAt(i)) {
				activeQuestionView = (TextView)questionViewAnimator.findViewById(R.id.QuestionContent);
				activeQuestionExplanation = (TextView)questionViewAnimator.findViewById(R.id.QuestionContentExplanation);
			}else {
				inactiveQuestionView = (TextView)questionViewAnimator.findViewById(R.id.QuestionContent1);
				inactiveQuestionExplanation = (TextView)questionViewAnimator.findViewById(R.id.QuestionContentExplanation1);
			}
		}
		finalButton = (Button) this.findViewById(R.id.FinalAnswerBtn);
		finalButton.setOnClickListener(new FinalAnswerClickListener());
		correctAnswerBox = (ImageView) this.findViewById(R.id.question_result_box);
		nextButton = (Button) this.findViewById(R.id.NextQuestionBtn);
		nextButton.setOnClickListener(new NextQuestionClickListener());
		flipper = (ViewFlipper)findViewById(R.id.Flipper);
		// The flipper uses these push-up animations on every showNext; the in-animation's listener
		// is replaced each time to re-enable the children.
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.correct_push_up_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.correct_push_up_out));
		adLayout = (LinearLayout)this.findViewById(R.id.QuestionAdViewLayout);
		
		// in-house ads until a fixed cutoff time (falling back to AdMob on no fill), AdMob afterwards
		if (System.currentTimeMillis() < 1272256124083L) {
			briviniaView = new BriviniaView(this, 9L);
			final QuestionActivity activity = this;
			
			// If the in-house view reports no fill, it is replaced by an AdView and dropped, so
			// later refreshes in fillQuestionLayout go to the AdView.
			briviniaView.setListener(new BriviniaStatusListener() {
				public void onNoFill() {
					adLayout.removeAllViews();
					adView = new AdView(activity);
			        if (adView != null && adLayout != null) {
						adLayout.addView(adView);
			        }
					briviniaView = null;
					
				}
				
				public void onNewAdReceived() {
					Log.e("question", "on ad received");
				}
			});
			adLayout.addView(briviniaView);
		}else {
			adView = new AdView(this);
			if(adView != null && adLayout != null) {
				adLayout.addView(adView);
			}
		}
		
		if (CategoryActivity.getInstance() != null) {
			CategoryActivity.getInstance().stopWaiting();
		}

		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		pushRightInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		pushRightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		pushUpAnimation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		// fillAfter keeps the result box in its pushed-up position after the animation instead of
		// snapping back.
		pushUpAnimation.setFillAfter(true);
		pushUpAnimation.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				correctAnswerBox.setVisibility(View.VISIBLE);
			}

		});
		pushDownAnimation = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
		pushDownAnimation.setFillAfter(true);
		// A saved bundle takes priority over the intent, so a recreated screen resumes the same
		// questions and score rather than reloading the topic.
		if (savedInstanceState != null) {
			this.recoverFromSavedState(savedInstanceState);
		}else {
			// Without a "topicID" extra the topic defaults to 1.
			topicID = this.getIntent().getIntExtra("topicID",1);
			questions = Storage.getInstance(this).getQuestions(topicID);
			topicTitle.setText(this.getIntent().getStringExtra("topicTitle"));
			currentPosition = 0;
			starttime = System.currentTimeMillis();
		}
		// Runs after either branch so the options, counter and inactive view match
		// currentPosition.
		this.fillQuestionLayout(currentPosition);
	}
	
	/**
	 * Rebuilds the question list from the saved IDs; if any ID no longer resolves, saved progress
	 * is discarded and the topic restarts at question 0 with score 0 and a new start time. The
	 * active view is filled here because fillQuestionLayout fills it only when currentPosition is
	 * 0.
	 */
	private void recoverFromSavedState(Bundle savedInstanceState) {
		score = savedInstanceState.getInt("score");
		starttime = savedInstanceState.getLong("start_time");
		topicID = savedInstanceState.getInt("topic_id");
		currentPosition = savedInstanceState.getInt("current_question");
		int[] ids = savedInstanceState.getIntArray("question_ids");
		questions = new Vector<Question>();
		for (int i=0; i<ids.length;i++) {
			Question q = Storage.getInstance(this).getQuestion(ids[i]);
			if (q != null) {
				questions.add(q);
			}else {
				questions = Storage.getInstance(this).getQuestions(topicID);
				currentPosition = 0;
				score = 0;
				starttime = System.currentTimeMillis();
				break;
			}
		}
		// For example, a list saved at position 3 is rebuilt and question 3's text and image go
		// straight into the visible view.
		Question q = questions.elementAt(currentPosition);
		activeQuestionView.setText(q.getContent());
		// An image name must be longer than four characters to count; shorter or null values are
		// treated as no image, and the drawable slot is cleared.
		if (q.getImage()!=null && q.getImage().length() > 4) {
			setQuestionImage(activeQuestionView, q.getImage());
		}else {
			activeQuestionView.setCompoundDrawablePadding(0);
			activeQuestionView.setCompoundDrawables(null, null, null, null);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("current_question", currentPosition);
		// Only question IDs are stored, so the list can be rebuilt from Storage on recreation.
		int[] questionIds = new int[questions.size()];
		for (int i=0; i<questionIds.length; i++) {
			questionIds[i] = questions.elementAt(i).getQuestionID();
		}
		outState.putIntArray("question_ids", questionIds);
		outState.putInt("topic_id", topicID);
		outState.putInt("score", score);
		outState.putLong("start_time", starttime);
		super.onSaveInstanceState(outState);
	}


	/**
	 * Restyles every option whenever the checked option changes: the checked one gets the reversed
	 * background and the others the normal one. Two-option questions use the big variants.
	 */
	private class CheckOptionListener implements RadioGroup.OnCheckedChangeListener {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int drawableButtonChecked;
			if (questions.elementAt(currentPosition).getOptions().size() == 2) {
				drawableButtonChecked = R.drawable.radio_button_selector_big_reversed_new;
			}else {
				drawableButtonChecked = R.drawable.radio_button_selector_reversed_new;
			}
			int drawableButtonUnchecked;
			if (questions.elementAt(currentPosition).getOptions().size() == 2) {
				drawableButtonUnchecked = R.drawable.radio_button_selector_big_new;
			}else {
				drawableButtonUnchecked = R.drawable.radio_button_selector_new;
			}
			// The right padding centres an option image in a 190-pixel-wide area; for example, a
			// 120-pixel-wide image gives (190 - 120) / 2 = 35.
			for (int i=0;i<group.getChildCount(); i++) {
				RadioButton rb = ((RadioButton)group.getChildAt(i));
				if (rb.getId() == checkedId) {
					rb.setBackgroundResource(drawableButtonChecked);
					Drawable[] drawables = rb.getCompoundDrawables();
					if (drawables[2] != null) {
						int drawableWidth = drawables[2].getBounds().width();
						rb.setPadding(0, 0, (190 - drawableWidth)/2, 0);
					}
				}else {
					rb.setBackgroundResource(drawableButtonUnchecked);
					Drawable[] drawables = rb.getCompoundDrawables();
					if (drawables[2] != null) {
						int drawableWidth = drawables[2].getBounds().width();
						rb.setPadding(0, 0, (190 - drawableWidth)/2, 0);
					}
				}
			}
			
			// Marking the final-answer button active is only visual; its click handler itself
			// checks whether an option is chosen.
			finalButton.setBackgroundResource(R.drawable.button_final_answer_active);

		}
	}

	/**
	 * Scores the chosen option, freezes the options, reveals the correct answer in the other
	 * question view, slides up the result box and flips the flipper.
	 */
	private class FinalAnswerClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int drawableButtonTransparent;
			if (questions.elementAt(currentPosition).getOptions().size() == 2) {
				drawableButtonTransparent = R.drawable.radio_button_big_normal_transparent_overlay;
			}else {
				drawableButtonTransparent = R.drawable.radio_button_normal_transparent_overlay;
			}
			int drawableTrue;
			if (questions.elementAt(currentPosition).getOptions().size() == 2) {
				drawableTrue = R.drawable.radio_button_big_true_pressed;
			}else {
				drawableTrue = R.drawable.radio_button_true_pressed;
			}
			int drawableFalse;
			if (questions.elementAt(currentPosition).getOptions().size() == 2) {
				drawableFalse = R.drawable.radio_button_big_false_pressed;
			}else {
				drawableFalse = R.drawable.radio_button_false_pressed;
			}
			// getCheckedRadioButtonId returns -1 when nothing is checked, so a tap with no
			// selection does nothing.
			if (options.getCheckedRadioButtonId() > 0) {
				// Radio button i is paired with option i by position, the same order
				// fillQuestionLayout used to fill them.
				for (int i=0;i<questions.elementAt(currentPosition).getOptions().size(); i++) {
					RadioButton rb = ((RadioButton)options.getChildAt(i));
					QuestionOption option = questions.elementAt(currentPosition).getOptions().elementAt(i);
					// Disabling each option prevents a second choice after scoring.
					rb.setEnabled(false);
					if (rb.getId() == options.getCheckedRadioButtonId()) {
						// An option flag of "1" marks the correct answer; only the selected option
						// can add to the score.
						if (questions.elementAt(currentPosition).getOptions().elementAt(i).getFlag().equals("1")) {
							score += 1;
							correctAnswerBox.setImageResource(R.drawable.tab_correct);
							rb.setBackgroundResource(drawableTrue);	
							Drawable[] drawables = rb.getCompoundDrawables();
							if (drawables[2] != null) {
								int drawableWidth = drawables[2].getBounds().width();
								rb.setPadding(0, 0, (190 - drawableWidth)/2, 0);
							}
						}else {
							correctAnswerBox.setImageResource(R.drawable.tap_incorrect);
							rb.setBackgroundResource(drawableFalse);
							Drawable[] drawables = rb.getCompoundDrawables();
							if (drawables[2] != null) {
								int drawableWidth = drawables[2].getBounds().width();
								rb.setPadding(0, 0, (190 - drawableWidth)/2, 0);
							}
						}
					}else {
						rb.setBackgroundResource(drawableButtonTransparent);
						Drawable[] drawables = rb.getCompoundDrawables();
						if (drawables[2] != null) {
							int drawableWidth = drawables[2].getBounds().width();
							rb.setPadding(0, 0, (190 - drawableWidth)/2, 0);
						}
					}
				}
				// The correct answer goes into the inactive view, which becomes visible after the
				// swap and showNext below, fading in.
				if (correctAnswerImage != null) {
					inactiveQuestionView.setText("Correct answer: \n");
					inactiveQuestionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, correctAnswerImage);
					inactiveQuestionView.setCompoundDrawablePadding(0);
				}else {
					inactiveQuestionView.setText("Correct answer:\n" + correctAnswerText);
					inactiveQuestionView.setCompoundDrawablePadding(0);
					inactiveQuestionView.setCompoundDrawables(null, null, null, null);
				}
				if (correctAnswerExplanation != null) {
					inactiveQuestionExplanation.setText(correctAnswerExplanation);
					inactiveQuestionExplanation.setVisibility(View.VISIBLE);
				}else {
					inactiveQuestionExplanation.setVisibility(View.GONE);
				}
				questionViewAnimator.setInAnimation(fadeInAnimation);
				questionViewAnimator.setOutAnimation(fadeOutAnimation);
				// The references are swapped before showNext so the active names refer to the view
				// that is now on screen.
				TextView tmp = activeQuestionView;
				activeQuestionView = inactiveQuestionView;
				inactiveQuestionView = tmp;
				tmp = activeQuestionExplanation;
				activeQuestionExplanation = inactiveQuestionExplanation;
				inactiveQuestionExplanation = tmp;
				questionViewAnimator.showNext();
				// The reference button appears only when the correct option has an article; its
				// listener is reset on each reveal so it opens the current URL.
				if (correctAnswerUrl != null) {
					AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(600);
					wikiButton.startAnimation(aa);
					wikiButton.setVisibility(View.VISIBLE);
					wikiButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							browser.loadUrl(correctAnswerUrl);
							ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnimation.setDuration(500);
					        browser.startAnimation(scaleAnimation);
							browser.setVisibility(View.VISIBLE);
						}
					});
				}
				// The box is made visible before the animation starts; pushUpAnimation's start
				// callback sets the same visibility.
				correctAnswerBox.setVisibility(View.VISIBLE);
				correctAnswerBox.startAnimation(pushUpAnimation);
				// The flipper's children stay disabled until its in-animation ends, which blocks
				// further taps during the flip.
				for (int i=0; i<flipper.getChildCount(); i++) {
					flipper.getChildAt(i).setEnabled(false);
				} 
				flipper.getInAnimation().setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
						for (int i=0; i<flipper.getChildCount(); i++) {
							flipper.getChildAt(i).setEnabled(true);
						}
					}
				} );
				flipper.showNext();
				return;
			}
		}
	}

	/**
	 * Advances to the next question or, past the last one, opens the results. For example, with 10
	 * questions, the click that moves to position 9 relabels the button, and the next click
	 * reaches 10 and calls fillScoreLayout.
	 */
	private class NextQuestionClickListener implements View.OnClickListener {
		public void onClick(View v) {
			currentPosition += 1;
			if (currentPosition == questions.size() - 1) {
				nextButton.setText("Get Your Results!");
			}else if (currentPosition==questions.size()) {
				fillScoreLayout();
				return;
			}
			// The next question is filled and swapped in only after the result box has slid down,
			// so the old answer stays visible during the animation.
			pushDownAnimation.setAnimationListener(new AnimationListener(){
				public void onAnimationEnd(Animation animation) {
					correctAnswerBox.setVisibility(View.INVISIBLE);
					fillQuestionLayout(currentPosition);
					TextView tmp = activeQuestionView;
					activeQuestionView = inactiveQuestionView;
					inactiveQuestionView = tmp;	
					tmp = activeQuestionExplanation;
					activeQuestionExplanation = inactiveQuestionExplanation;
					inactiveQuestionExplanation = tmp;
					questionViewAnimator.showNext();
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
				}
			});
			correctAnswerBox.startAnimation(pushDownAnimation);
			// The reference button fades out over 500 ms and is hidden only when the fade ends.
			if (wikiButton.getVisibility() == View.VISIBLE) {
				AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
				aa.setDuration(500);
				aa.setAnimationListener(new AnimationListener() {

					public void onAnimationStart(Animation animation) {

					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationEnd(Animation animation) {
						wikiButton.setVisibility(View.INVISIBLE);
					}
					
				});
				wikiButton.startAnimation(aa);
			}
			for (int i=0; i<flipper.getChildCount(); i++) {
				flipper.getChildAt(i).setEnabled(false);
			} 
			flipper.getInAnimation().setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					for (int i=0; i<flipper.getChildCount(); i++) {
						flipper.getChildAt(i).setEnabled(true);
					}
				}
			} );
			flipper.showNext();
		}
	}
	
	/**
	 * Fills the inactive view and the option buttons for the given question and captures its
	 * correct-answer details. It refreshes an ad on every fourth question, positions 3, 7, 11 and
	 * so on. The text of the active view is set only for position 0, where no swap has run yet.
	 */
	private void fillQuestionLayout(int position) {
		Question q = questions.elementAt(position);
		if ((position+1)%4 == 0) {
			if(adView != null) {
				// The keywords combine a fixed phrase with the question's topic and text.
				adView.setKeywords("american football, " + q.getTopicTitle() + "," + q.getContent());
				adView.requestFreshAd();
			}else if (briviniaView != null) {
				briviniaView.requestFreshAd();
			}
		}
		// Position is zero-based; for example, position 0 of 10 questions reads "Question 1 of
		// 10".
		questionIndex.setText("Question " + (position + 1) + " of " + questions.size());
		// clearCheck can trigger CheckOptionListener, which sets the final-answer button active;
		// the inactive background set further down comes later and wins.
		options.clearCheck();
		correctAnswerBox.setVisibility(View.INVISIBLE);
		topicTitle.setText(q.getTopicTitle());
		// Questions with two options hide the third and fourth buttons. The loop below makes
		// visible only as many buttons as the question has options.
		if (q.getOptions().size() == 2) {
			options.getChildAt(2).setVisibility(View.GONE);
			options.getChildAt(3).setVisibility(View.GONE);
		}
		for (int i=0; i<q.getOptions().size(); i++) {
			RadioButton rb = ((RadioButton)options.getChildAt(i));
			rb.setEnabled(true);
			QuestionOption opt = q.getOptions().elementAt(i);

			if (opt.getFlag().equals("1")) {
				correctAnswerExplanation = opt.getCorrectExplanation();
				if (opt.getWikiArticle() != null) {
					// The article name is URL-encoded so that other characters form a valid path
					// segment on the mobile Wikipedia site, with spaces as %20, not the form's "+".
					correctAnswerUrl = Constants.WIKI_BASE_LINK + URLEncoder.encode(opt.getWikiArticle()).replace("+", "%20");
				}else {
					correctAnswerUrl = null;
				}
				// For the correct option, an image answer stores a drawable and leaves
				// correctAnswerText as it was; the reveal shows the image because a non-null image
				// is checked first.
				if (opt.getImage()!=null && opt.getImage().length() > 4) {
					InputStream in = null;
					try {
						in = getAssets().open (opt.getImage());
						correctAnswerImage = Drawable.createFromStream(in, opt.getImage());
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						try {
							in.close();
						}catch (Exception e) {}
					}
				}else {
					correctAnswerText = opt.getContent();
					correctAnswerImage = null;
				}
			}
			rb.setVisibility(View.VISIBLE);
			// An image option shows its drawable on the right with no text, padded to centre it in
			// 190 pixels; a text option clears the drawable and padding.
			if (opt.getImage()!=null && opt.getImage().length() > 4) {
				InputStream in = null;
				try {
					in = getAssets().open (opt.getImage());
					Drawable image = Drawable.createFromStream(in, opt.getImage());
					rb.setText(null);
					rb.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
					int drawableWidth = image.getBounds().width();
					rb.setPadding(0, 0, (190 - drawableWidth)/2, 0);
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					try {
						in.close();
					}catch (Exception e) {e.printStackTrace();}
				}
			}else {
				rb.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				rb.setPadding(0, 0, 0, 0);
				rb.setText(opt.getContent());
			}

		}
		// Set after clearCheck above, so a new question starts with the button shown inactive.
		finalButton.setBackgroundResource(R.drawable.button_final_answer_inactive);
		inactiveQuestionView.setText(q.getContent());
		inactiveQuestionExplanation.setVisibility(View.GONE);
		if (q.getImage()!=null && q.getImage().length() > 4) {
			setQuestionImage(inactiveQuestionView, q.getImage());
		}else {
			inactiveQuestionView.setCompoundDrawablePadding(0);
			inactiveQuestionView.setCompoundDrawables(null, null, null, null);
		}
		if (currentPosition == 0) {
			activeQuestionView.setText(q.getContent());
			if (q.getImage()!=null && q.getImage().length() > 4) {
				setQuestionImage(activeQuestionView, q.getImage());
			}else {
				activeQuestionView.setCompoundDrawablePadding(0);
				activeQuestionView.setCompoundDrawables(null, null, null, null);
			}
		}
		// Next-question transitions slide in from the right; the final-answer handler temporarily
		// switches to fades.
		questionViewAnimator.setInAnimation(pushRightInAnimation);
		questionViewAnimator.setOutAnimation(pushRightOutAnimation);
	}
	
	/**
	 * Loads an image from the app's assets and places it under the text with 10 pixels of padding;
	 * on an IOException the view keeps its earlier drawable.
	 */
	private void setQuestionImage(TextView view, String imageURL) {
		InputStream in = null;
		try {
			in =  getAssets().open (imageURL);
			Drawable image = Drawable.createFromStream(in, imageURL);
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, image);
			view.setCompoundDrawablePadding(10);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				in.close();
			}catch (Exception e) {}
		}
	}

	/**
	 * Passes topic, correct and incorrect counts and the start time to ResultActivity; for
	 * example, 10 questions with 7 correct give an incorrectScore of 3. finish() removes this
	 * screen so Back does not return to a completed round.
	 */
	private void fillScoreLayout() {
		//start results activity
		Intent i = new Intent();
		i.setClass(QuestionActivity.this, ResultActivity.class);
		i.putExtra("topicID", topicID);
		i.putExtra("correctScore", score);
		i.putExtra("incorrectScore", questions.size() - score);
		i.putExtra("startTime", starttime);
		startActivity(i);
		finish();
	}
}
