/*
 * Builds and animates a rating question for an ad: a compact preview row with a logo, the question
 * text and a five-star bar, plus an expanded result card laid over the preview. render lays out
 * the preview and plays a three-step sweep on the bar before telling the preview it has finished.
 * Touches on the bar go to onTouch, which waits 500 ms after a lift before disabling the bar,
 * showing a spinner and starting a NetworkWorker. resultReceived posts renderResultReceived onto
 * the handler's thread. There, in the preview state, the question slides out and two buttons slide
 * in; tapping either one opens the card through renderResult, and forceCloseExpanded collapses the
 * card again. The fields slider, holder, waiting and preview are shared by all of these steps, and
 * their current state (holder set or null, preview visible or invisible) decides which branch
 * runs.
 */
package org.brivinia.android.ad.test.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.brivinia.android.ad.test.net.NetworkWorker;
import org.brivinia.android.ad.test.view.RatingAnimation;
import org.brivinia.android.ad.test.view.BriviniaSurface;
import org.brivinia.android.ad.test.view.BriviniaView;

public class RatingQuestion extends Question implements View.OnTouchListener {
	/**
	 * Fixed view ids let findViewById and the RelativeLayout rules (RIGHT_OF, LEFT_OF, BELOW,
	 * ALIGN_TOP) find views across methods; ID_RIGHT_SIDE_BUTTON and ID_QUESTION_TEXT are used in
	 * both the preview and the card.
	 */
	public static final int ID_LEFT_SIDE_LOGO = 3949434;
	public static final int ID_QUESTION_TEXT = 3949435;
	public static final int ID_QUESTION_RATING = 3949436;
	public static final int ID_RIGHT_SIDE_BUTTON = 3949437;
	public static final int ID_ABOUT_US_CONTENT = 3949438;
	public static final int ID_EXPAND_BUTTON = 3949441;
	public static final int ID_QUESTION_RATING_OTHER_PEOPLE = 3949442;
	public static final int ID_LABEL_WHAT_I_THINK = 3949443;
	public static final int ID_LABEL_WHAT_OTHERS_THINK = 3949444;

	/**
	 * Ids used only in the card, kept apart from the preview's logo and bar ids so the card's
	 * layout rules point at card views.
	 */
	public static final int ID_LEFT_SIDE_LOGO_EXPANDED = 3949449;
	public static final int ID_QUESTION_RATING_EXPANDED = 3949450;

	/**
	 * Created on the first render and reused afterwards; while it is null, resultReceived drops
	 * every result.
	 */
	private Handler handler;
	/**
	 * Surface that hosts the expanded card; when it is null, renderResult does nothing.
	 */
	private BriviniaSurface expandedView;
	/**
	 * Root of the expanded card; null means no card is open, which renderResultReceived and
	 * forceCloseExpanded both test, and it is set back to null when a collapse ends.
	 */
	private RelativeLayout holder;
	/**
	 * The bar whose progress getSliderResult reports: first the preview bar, then the card bar
	 * once renderResult replaces it. onTouch checks its id to decide where the spinner goes.
	 */
	private RatingBar slider;
	private BriviniaView preview;
	/**
	 * Spinner shown while a submit is in flight; renderResultReceived removes it and sets it to
	 * null, and a non-null value is one of the conditions for the preview branch there.
	 */
	private ProgressBar waiting;
	/**
	 * Set by every touch event and cleared on each lift, so a queued submit can tell whether the
	 * user touched again during the delay.
	 */
	private boolean touchedInMeantime = false;
	/** The submit queued by the last lift, taken back when another lift queues a new one. */
	private Runnable pendingSubmit;

	public RatingQuestion(long id, String question) {
		super(id, question);
	}

	@Override
	public int getType() {
		return TYPE_RATING;
	}

	@Override
	public boolean render(BriviniaView view, BriviniaSurface expanded) {
		// Both surfaces are kept for the click listeners, renderResult and renderResultReceived,
		// which run later.
		this.expandedView = expanded;
		this.preview = view;

		// new Handler() binds to the looper of the thread calling render, so render must run on
		// the UI thread for resultReceived's posts to touch views there.
		if (handler == null) {
			handler = new Handler();
		}

		/*
		 * Add logo
		 */
		ImageView leftSide = new ImageView(view.getContext());
		leftSide.setId(ID_LEFT_SIDE_LOGO);
		RelativeLayout.LayoutParams leftSideParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftSideParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftSideParams.setMargins(0, 0, 3, 0);
		leftSide.setLayoutParams(leftSideParams);
		leftSide.setImageDrawable(loadImageFromAssets("left_side_logo.png",
				view.getContext()));
		view.addView(leftSide);

		// Captured for the inner listeners, where this refers to the listener and not to the
		// question.
		final Question question = this;

		leftSide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// check for ourselves here
				View aboutUsView = preview.findViewById(ID_ABOUT_US_CONTENT);
				// The logo toggles the about-us panel. If the panel is already shown, a tap
				// removes it. Otherwise the tap sends NETWORK_ACTION_POST_ABOUT and slides the
				// panel in.
				if (aboutUsView != null) {
					// aboutUs custom remove
					ScaleAnimation scaleAnimation = new ScaleAnimation(
							1.0f,
							0.0f,
							1.0f,
							1.0f,
							ScaleAnimation.RELATIVE_TO_SELF,
							0.0f,
							ScaleAnimation.RELATIVE_TO_SELF,
							0.5f);
					// Shrinks the panel from full width to zero, pivoting on its left edge at
					// mid-height, so it folds toward the logo. Fill-after keeps it collapsed until
					// RemoveAfterAnimationListener detaches it 300 ms after the end; without it
					// the panel would spring back to full width during that gap.
					scaleAnimation.setDuration(500);
					scaleAnimation.setFillAfter(true);
					scaleAnimation
							.setAnimationListener(new RemoveAfterAnimationListener(
									aboutUsView));
					aboutUsView.startAnimation(scaleAnimation);
				} else {
					// aboutUs custom adding
					networkAction = NETWORK_ACTION_POST_ABOUT;
					NetworkWorker worker = new NetworkWorker(question);
					worker.start();

					LinearLayout aboutUsTextViewHolder = new LinearLayout(
							v.getContext());
					GradientDrawable backgroundGradient = new GradientDrawable(
							Orientation.BOTTOM_TOP, new int[] { Color.BLACK,
									0xff4d4d4d });
					aboutUsTextViewHolder
							.setBackgroundDrawable(backgroundGradient);

					aboutUsTextViewHolder.setId(ID_ABOUT_US_CONTENT);
					RelativeLayout.LayoutParams aboutUsTextViewHolderParams = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					// MATCH_PARENT to the right of the logo covers the text and bar row but leaves
					// the logo exposed, so it can still be tapped to toggle the panel.
					aboutUsTextViewHolderParams.addRule(RelativeLayout.RIGHT_OF,
							ID_LEFT_SIDE_LOGO);
					aboutUsTextViewHolder
							.setLayoutParams(aboutUsTextViewHolderParams);

					aboutUsTextViewHolder.setPadding(5, 3, 5, 3);

					TextView aboutUsTextView = new TextView(v.getContext());
					aboutUsTextView
							.setText("___ is in closed beta testing. Thanks for participating!");
					aboutUsTextView.setTextColor(Color.WHITE);
					aboutUsTextView
							.setTextSize(12.0f /* normal font size */);
					aboutUsTextView.setTypeface(
							aboutUsTextView.getTypeface(),
							Typeface.BOLD);
					aboutUsTextViewHolder.addView(aboutUsTextView);

					// A tap on the panel itself closes it with the same fold as a second tap on
					// the logo.
					aboutUsTextViewHolder
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									ScaleAnimation scaleAnimation = new ScaleAnimation(
											1.0f, 0.0f, 1.0f, 1.0f,
											ScaleAnimation.RELATIVE_TO_SELF,
											0.0f,
											ScaleAnimation.RELATIVE_TO_SELF,
											0.5f);
									scaleAnimation.setDuration(500);
									scaleAnimation.setFillAfter(true);
									scaleAnimation
											.setAnimationListener(new RemoveAfterAnimationListener(
													v));
									v.startAnimation(scaleAnimation);
								}
							});

					// Grows the panel from zero to full width, anchored on its left edge, which
					// mirrors the close animation.
					ScaleAnimation scaleAnimation = new ScaleAnimation(
							0.0f,
							1.0f,
							1.0f,
							1.0f,
							ScaleAnimation.RELATIVE_TO_SELF,
							0.0f,
							ScaleAnimation.RELATIVE_TO_SELF,
							0.5f);
					scaleAnimation.setDuration(500);

					aboutUsTextViewHolder.setVisibility(View.INVISIBLE);
					preview.addView(aboutUsTextViewHolder);
					aboutUsTextViewHolder.startAnimation(scaleAnimation);
					aboutUsTextViewHolder.setVisibility(View.VISIBLE);
				}
			}
		});

		/*
		 * Add right side button
		 */
		ImageView rightSide = new ImageView(view.getContext());
		rightSide.setId(ID_RIGHT_SIDE_BUTTON);
		RelativeLayout.LayoutParams rightSideParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightSideParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightSideParams.setMargins(3, 0, 0, 0);
		rightSide.setLayoutParams(rightSideParams);
		// No image is set on this view in the preview; it serves as the right-hand anchor for the
		// question text's LEFT_OF rule.
		view.addView(rightSide);

		/*
		 * Add text
		 */
		TextView questionText = new TextView(view.getContext());
		questionText.setId(ID_QUESTION_TEXT);
		questionText.setText(this.question);
		questionText.setTextSize(10.0f /* small font size */);
		questionText.setTextColor(0xFF8CC63F);
		RelativeLayout.LayoutParams questionTextParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The text sits between the logo and the right button and is centered in the space left
		// between them.
		questionTextParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
		questionTextParams.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
		questionText.setLayoutParams(questionTextParams);
		questionText.setGravity(Gravity.CENTER_HORIZONTAL);
		view.addView(questionText);

		/*
		 * Add quality bar
		 */
		RatingBar questionRating = new RatingBar(view.getContext());
		questionRating.setId(ID_QUESTION_RATING);
		RelativeLayout.LayoutParams questionRatingParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		questionRatingParams.addRule(RelativeLayout.RIGHT_OF,
				leftSide.getId());
		// The negative left margin pulls the bar 10 px back under the logo's edge.
		questionRatingParams.setMargins(-10, 0, 0, 0);
		questionRating.setLayoutParams(questionRatingParams);
		questionRating.setPadding(0, 0, 0, 0);
		view.addView(questionRating);

		// With 5 stars and a maximum of 100, each star covers 20 progress units, so the starting
		// value of 50 equals two and a half stars.
		questionRating.setNumStars(5);
		questionRating.setMax(100);
		questionRating.setProgress(50);

		questionRating.setOnTouchListener(this);

		// The three RatingAnimations take (0, 100), (100, 0) and (0, 50) and are chained by
		// StartOtherAnimationListener, so they play one after another at 500 ms each, about 1.5 s
		// in total, ending on the same 50 set above.
		RatingAnimation anim1 = new RatingAnimation(questionRating, 0, 100);
		anim1.setDuration(500);
		anim1.setInterpolator(new AccelerateDecelerateInterpolator());
		RatingAnimation anim2 = new RatingAnimation(questionRating, 100, 0);
		anim2.setDuration(500);
		anim2.setInterpolator(new AccelerateDecelerateInterpolator());
		anim1.setAnimationListener(new StartOtherAnimationListener(anim2,
				questionRating));
		RatingAnimation anim3 = new RatingAnimation(questionRating, 0, 50);
		anim3.setDuration(500);
		anim3.setInterpolator(new AccelerateDecelerateInterpolator());
		anim2.setAnimationListener(new StartOtherAnimationListener(
				anim3, questionRating));
		// The preview is told the question is ready only after the last step of the chain ends,
		// not when render returns.
		anim3.setAnimationListener(new BaseAnimationListener() {
			public void onAnimationEnd(Animation animation) {
				preview.finishedRenderingQuestion(question);
			}
		});

		questionRating.startAnimation(anim1);

		// The preview bar becomes the slider; renderResult later replaces it with the card's bar.
		this.slider = questionRating;

		return true;
	}

	/**
	 * Any event, including down and move, marks a touch; only a lift with a preview present and an
	 * enabled bar queues a submit. For example, a lift at 0 ms queues a run at 500 ms; a touch at
	 * 200 ms sets the flag, so that run does nothing, and the next lift queues a fresh one.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		touchedInMeantime = true;
		if ((event.getAction() == MotionEvent.ACTION_UP)
				&& (preview != null)) {

			// A disabled bar, meaning a submit is already in flight, queues nothing.
			if (slider.isEnabled()) {

				final Context ctx = v.getContext();

				Runnable delayedButtonClick;
				// The preview bar puts the spinner centered in the preview; the card bar (any
				// other id) puts it in the card, level with the top of the "What You Think" label.
				if (slider.getId() == ID_QUESTION_RATING) {
					final Question ourQuestion = this;
					delayedButtonClick = new Runnable() {
						public void run() {
							if (!touchedInMeantime) {
								// Disabling the bar stops a second submit while waiting; only the
								// card branch of renderResultReceived turns it back on.
								slider.setEnabled(false);
								waiting = new ProgressBar(ctx);

								RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								waitingParams
										.addRule(RelativeLayout.CENTER_IN_PARENT);
								waiting.setLayoutParams(waitingParams);
								waiting.setPadding(5, 5, 5, 5);
								preview.addView(waiting);

								// -1 marks a rating submit, as opposed to
								// NETWORK_ACTION_POST_ABOUT and NETWORK_ACTION_POST_MORE, which
								// are set elsewhere in this class.
								networkAction = -1;
								NetworkWorker worker = new NetworkWorker(
										ourQuestion);
								worker.start();
							}
						}
					};
				} else {
					final Question ourQuestion = this;
					delayedButtonClick = new Runnable() {
						public void run() {
							if (!touchedInMeantime) {
								slider.setEnabled(false);
								waiting = new ProgressBar(ctx);

								RelativeLayout.LayoutParams waitingParams = new RelativeLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								waitingParams
										.addRule(RelativeLayout.CENTER_HORIZONTAL);
								waitingParams.addRule(RelativeLayout.ALIGN_TOP,
										ID_LABEL_WHAT_I_THINK);
								waiting.setLayoutParams(waitingParams);
								waiting.setPadding(5, 5, 5, 5);
								holder.addView(waiting);

								networkAction = -1;
								NetworkWorker worker = new NetworkWorker(
										ourQuestion);
								worker.start();
							}
						}
					};
				}

				// submit only if no further touch arrives during the delay
				touchedInMeantime = false;
				v.removeCallbacks(pendingSubmit);
				pendingSubmit = delayedButtonClick;
				// The delay is 500 ms from the last lift.
				v.postDelayed(delayedButtonClick, 500);
			}
		}
		// Returning false leaves the event to the RatingBar, so it still updates its own value.
		return false;
	}

	/**
	 * Opens the expanded result card over the preview. It copies the current progress into a new
	 * bar, which then becomes slider, and it shows the average in a second bar that cannot be
	 * changed. It then requests fresh results with NETWORK_ACTION_POST_MORE. It does nothing when
	 * no expanded surface was given.
	 */
	private void renderResult(Result result) {
		if (expandedView != null) {
			// The surface is cleared before the new card is built.
			expandedView.removeAllViews();

			holder = new RelativeLayout(expandedView.getContext());
			// The card takes the preview's current pixel width, so the preview must already be
			// laid out for the two to match.
			FrameLayout.LayoutParams holderParams = new FrameLayout.LayoutParams(
					preview.getWidth(),
					LayoutParams.WRAP_CONTENT);
			holder.setLayoutParams(holderParams);

			GradientDrawable backgroundGradient = new GradientDrawable(
					Orientation.BOTTOM_TOP, new int[] { Color.BLACK,
							0xff4d4d4d });
			holder.setBackgroundDrawable(backgroundGradient);

			/*
			 * Add logo
			 */
			ImageView leftSide = new ImageView(holder.getContext());
			leftSide.setId(ID_LEFT_SIDE_LOGO_EXPANDED);
			RelativeLayout.LayoutParams leftSideParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftSideParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			leftSideParams.setMargins(0, 0, 3, 0);
			leftSide.setLayoutParams(leftSideParams);
			leftSide.setImageDrawable(loadImageFromAssets(
					"left_side_logo_expanded.png", holder.getContext()));
			holder.addView(leftSide);

			final Question question = this;

			// This is the same about-us toggle as in the preview, except that the panel is added
			// to the card and held to the logo's height by the ALIGN_TOP and ALIGN_BOTTOM rules
			// below.
			leftSide.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// check for ourselves here
					View aboutUsView = holder
							.findViewById(ID_ABOUT_US_CONTENT);
					if (aboutUsView != null) {
						// aboutUs custom remove
						ScaleAnimation scaleAnimation = new ScaleAnimation(
								1.0f,
								0.0f,
								1.0f,
								1.0f,
								ScaleAnimation.RELATIVE_TO_SELF,
								0.0f,
								ScaleAnimation.RELATIVE_TO_SELF,
								0.5f);
						scaleAnimation.setDuration(500);
						scaleAnimation.setFillAfter(true);
						scaleAnimation
								.setAnimationListener(new RemoveAfterAnimationListener(
										aboutUsView));
						aboutUsView.startAnimation(scaleAnimation);
					} else {
						// aboutUs custom adding
						networkAction = NETWORK_ACTION_POST_ABOUT;
						NetworkWorker worker = new NetworkWorker(question);
						worker.start();

						LinearLayout aboutUsTextViewHolder = new LinearLayout(
								v.getContext());
						GradientDrawable backgroundGradient = new GradientDrawable(
								Orientation.BOTTOM_TOP, new int[] { Color.BLACK,
										0xff4d4d4d });
						aboutUsTextViewHolder
								.setBackgroundDrawable(backgroundGradient);
						aboutUsTextViewHolder.setId(ID_ABOUT_US_CONTENT);
						RelativeLayout.LayoutParams aboutUsTextViewHolderParams = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						aboutUsTextViewHolderParams.addRule(
								RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
						aboutUsTextViewHolderParams.addRule(
								RelativeLayout.ALIGN_TOP, ID_LEFT_SIDE_LOGO_EXPANDED);
						aboutUsTextViewHolderParams.addRule(
								RelativeLayout.ALIGN_BOTTOM, ID_LEFT_SIDE_LOGO_EXPANDED);
						aboutUsTextViewHolder
								.setLayoutParams(aboutUsTextViewHolderParams);

						aboutUsTextViewHolder.setGravity(Gravity.CENTER_VERTICAL);

						aboutUsTextViewHolder.setPadding(5, 3, 5, 3);

						TextView aboutUsTextView = new TextView(v.getContext());
						aboutUsTextView
								.setText("___ is in closed beta testing. Thanks for participating!");
						aboutUsTextView.setTextColor(Color.WHITE);
						aboutUsTextView
								.setTextSize(12.0f /* normal font size */);
						aboutUsTextView.setTypeface(
								aboutUsTextView.getTypeface(), Typeface.BOLD);
						aboutUsTextViewHolder.addView(aboutUsTextView);

						aboutUsTextViewHolder
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										ScaleAnimation scaleAnimation = new ScaleAnimation(
												1.0f,
												0.0f,
												1.0f,
												1.0f,
												ScaleAnimation.RELATIVE_TO_SELF,
												0.0f,
												ScaleAnimation.RELATIVE_TO_SELF,
												0.5f);
										scaleAnimation.setDuration(500);
										scaleAnimation.setFillAfter(true);
										scaleAnimation
												.setAnimationListener(new RemoveAfterAnimationListener(
														v));
										v.startAnimation(scaleAnimation);
									}
								});

						ScaleAnimation scaleAnimation = new ScaleAnimation(
								0.0f,
								1.0f,
								1.0f,
								1.0f,
								ScaleAnimation.RELATIVE_TO_SELF,
								0.0f,
								ScaleAnimation.RELATIVE_TO_SELF,
								0.5f);
						scaleAnimation.setDuration(500);

						aboutUsTextViewHolder.setVisibility(View.INVISIBLE);
						holder.addView(aboutUsTextViewHolder);
						aboutUsTextViewHolder.startAnimation(scaleAnimation);
						aboutUsTextViewHolder.setVisibility(View.VISIBLE);
					}
				}
			});

			/*
			 * Add arrow thingy
			 */
			ImageView rightSide = new ImageView(holder.getContext());
			rightSide.setId(ID_RIGHT_SIDE_BUTTON);
			RelativeLayout.LayoutParams rightSideParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rightSideParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightSideParams.setMargins(3, 2, 0, 0);
			rightSide.setLayoutParams(rightSideParams);
			rightSide.setImageDrawable(loadImageFromAssets(
					"expanded_arrow_down.png", holder.getContext()));
			holder.addView(rightSide);

			// The down arrow asks the preview for a new ad.
			rightSide.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					preview.requestFreshAd();
				}
			});

			/*
			 * Add text
			 */
			TextView questionText = new TextView(holder.getContext());
			questionText.setId(ID_QUESTION_TEXT);
			questionText.setText(this.question);
			questionText.setTextSize(12.0f /* header font size */);
			questionText.setTextColor(Color.WHITE);
			questionText.setTypeface(questionText.getTypeface(),
					Typeface.BOLD);
			RelativeLayout.LayoutParams questionTextParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			questionTextParams.addRule(RelativeLayout.RIGHT_OF,
					ID_LEFT_SIDE_LOGO_EXPANDED);
			questionTextParams.addRule(RelativeLayout.LEFT_OF,
					ID_RIGHT_SIDE_BUTTON);
			// ALIGN_TOP with the arrow keeps the title on the arrow's row.
			questionTextParams.addRule(RelativeLayout.ALIGN_TOP,
					ID_RIGHT_SIDE_BUTTON);
			questionText.setLayoutParams(questionTextParams);
			questionText.setGravity(Gravity.LEFT);
			holder.addView(questionText);

			/*
			 * Add label "What you think"
			 */
			TextView meLabel = new TextView(holder.getContext());
			meLabel.setId(ID_LABEL_WHAT_I_THINK);
			meLabel.setText("What You Think.");
			// Shared by both labels so they match.
			float smallTextSize = 10.0f /* small font size */;
			meLabel.setTextSize(smallTextSize);
			meLabel.setTextColor(0xFFAAAAAA);
			RelativeLayout.LayoutParams meLabelParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			meLabelParams.addRule(RelativeLayout.RIGHT_OF,
					ID_LEFT_SIDE_LOGO_EXPANDED);
			meLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			meLabelParams.addRule(RelativeLayout.BELOW,
					ID_RIGHT_SIDE_BUTTON);
			meLabel.setLayoutParams(meLabelParams);
			meLabel.setGravity(Gravity.CENTER_HORIZONTAL);
			holder.addView(meLabel);

			/*
			 * Add quality bar for me
			 */
			RatingBar questionRating = new RatingBar(holder.getContext());
			questionRating.setId(ID_QUESTION_RATING_EXPANDED);
			RelativeLayout.LayoutParams questionRatingParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			questionRatingParams.addRule(RelativeLayout.RIGHT_OF,
					leftSide.getId());
			questionRatingParams.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
			questionRatingParams.setMargins(-10, 0, 0, 0);
			questionRating.setLayoutParams(questionRatingParams);
			questionRating.setPadding(0, 0, 0, 0);

			questionRating.setMax(100);
			// The card bar starts at the preview bar's value, so the user's rating carries over.
			// This must run before slider is replaced on the next lines.
			questionRating.setProgress(slider.getProgress());

			holder.addView(questionRating);
			// From here on, getSliderResult reads the card bar, and onTouch takes its holder
			// branch because this bar's id is not ID_QUESTION_RATING.
			this.slider = questionRating;

			questionRating.setOnTouchListener(this);

			/*
			 * Add label "What others think"
			 */
			TextView otherLabel = new TextView(holder.getContext());
			otherLabel.setId(ID_LABEL_WHAT_OTHERS_THINK);
			otherLabel.setText("What Other People Think.");
			otherLabel.setTextSize(smallTextSize);
			otherLabel.setTextColor(0xFFAAAAAA);
			RelativeLayout.LayoutParams otherLabelParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			otherLabelParams.addRule(RelativeLayout.RIGHT_OF,
					ID_LEFT_SIDE_LOGO_EXPANDED);
			otherLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			otherLabelParams.addRule(RelativeLayout.BELOW, ID_QUESTION_RATING_EXPANDED);
			// Negative top margins on this label and on the bar below tighten the gaps between
			// rows by 10 px.
			otherLabelParams.setMargins(0, -10, 0, 0);
			otherLabel.setLayoutParams(otherLabelParams);
			otherLabel.setGravity(Gravity.CENTER_HORIZONTAL);
			holder.addView(otherLabel);

			/*
			 * Add quality bar for other people
			 */
			RatingBar otherPeopleQualityBar = new RatingBar(holder.getContext());
			otherPeopleQualityBar.setId(ID_QUESTION_RATING_OTHER_PEOPLE);
			RelativeLayout.LayoutParams otherPeopleQualityBarParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			otherPeopleQualityBarParams.addRule(RelativeLayout.RIGHT_OF,
					leftSide.getId());
			otherPeopleQualityBarParams.addRule(RelativeLayout.BELOW, ID_QUESTION_RATING_EXPANDED);
			otherPeopleQualityBarParams.setMargins(-10, -10, 0, 0);

			otherPeopleQualityBar.setLayoutParams(otherPeopleQualityBarParams);
			otherPeopleQualityBar.setPadding(0, 0, 0, 0);

			holder.addView(otherPeopleQualityBar);

			// Get the results
			otherPeopleQualityBar.setMax(100);
			// The average is cast to int, which truncates it: 73.9 becomes 73 out of 100. The bar
			// is disabled because it only displays a value.
			otherPeopleQualityBar.setProgress((int) result
					.getSliderAverage());
			otherPeopleQualityBar.setEnabled(false);

			int[] previewLocation = new int[2];
			int[] expandedViewLocation = new int[2];
			preview.getLocationOnScreen(previewLocation);
			expandedView.getLocationOnScreen(expandedViewLocation);
			// place the holder over the preview, shifted up by 95 pixels
			expandedView.removeAllViews();
			// The padding is the preview's screen position minus the surface's. For example, a
			// preview at (0, 600) on a surface at (0, 0) gives a left padding of 0 and a top
			// padding of 505.
			expandedView.setPadding(previewLocation[0]
					- expandedViewLocation[0], previewLocation[1]
					- expandedViewLocation[1] - 95,
					0,
					0);
			expandedView.addView(holder);

			AnimationSet as = new AnimationSet(true);
			// The card's height scales from 29% to full, pivoting on its bottom edge, so it grows
			// upward while it fades in from transparent.
			ScaleAnimation sa = new ScaleAnimation(1.0f, 1.0f, 0.29f, 1.0f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 1f);
			sa.setDuration(500);
			as.addAnimation(sa);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(500);
			as.addAnimation(alphaAnimation);

			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// The preview is hidden only once the fade-in ends, and that invisible state
					// is what routes later results to the card branch of renderResultReceived.
					preview.setVisibility(View.INVISIBLE);
				}
			});

			holder.startAnimation(as);
			this.expandedView.setVisibility(View.VISIBLE);

			// After the card opens, fresh results are requested with NETWORK_ACTION_POST_MORE.
			networkAction = NETWORK_ACTION_POST_MORE;
			NetworkWorker worker = new NetworkWorker(this);
			worker.start();
		}
	}

	/**
	 * Picks a branch from the current state. With no card, a spinner present and a visible
	 * preview, it swaps the preview row for the results buttons. With a card open and the preview
	 * hidden, it refreshes the average and re-enables the bar. In any other state it does nothing,
	 * for example when an about-us reply arrives without a spinner, or during the card's fade-in
	 * while the preview is still visible.
	 */
	private void renderResultReceived(Result result) {
		// check which item we should add to
		if ((holder == null) && (waiting != null) && (preview != null)
				&& (preview.getVisibility() == View.VISIBLE)) {
			// PREVIEW

			preview.removeView(waiting);
			waiting = null;

			// Slides the question text from its place to one parent width to the right. Fill-after
			// keeps it off-screen until the listener detaches it.
			TranslateAnimation transfer = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 1,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0);
			transfer.setDuration(500);
			View questionText = preview.findViewById(ID_QUESTION_TEXT);
			transfer
					.setAnimationListener(new RemoveAfterAnimationListener(
							questionText));
			transfer.setFillAfter(true);

			TranslateAnimation transfer2 = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 1,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0);
			transfer2.setDuration(500);
			transfer2.setAnimationListener(new RemoveAfterAnimationListener(
					slider));
			transfer2.setFillAfter(true);

			// now, bring in the separate results

			ImageView showResultsButton = new ImageView(preview.getContext());
			showResultsButton.setId(ID_EXPAND_BUTTON);
			RelativeLayout.LayoutParams showResultsButtonParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			showResultsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			showResultsButton.setLayoutParams(showResultsButtonParams);
			showResultsButton.setVisibility(View.INVISIBLE);
			showResultsButton.setImageDrawable(loadImageFromAssets(
					"right_side_button.png", preview.getContext()));
			preview.addView(showResultsButton);
			showResultsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener keeps this result, so the card opens showing this result's
					// average.
					renderResult(result);
				}
			});

			ImageView showResultsButtonText = new ImageView(
					preview.getContext());
			RelativeLayout.LayoutParams showResultsButtonTextParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			showResultsButtonTextParams.addRule(RelativeLayout.LEFT_OF,
					ID_EXPAND_BUTTON);
			showResultsButtonText.setLayoutParams(showResultsButtonTextParams);
			showResultsButtonText.setVisibility(View.INVISIBLE);
			showResultsButtonText.setImageDrawable(loadImageFromAssets(
					"see_what_other_people_think.png", preview.getContext()));
			preview.addView(showResultsButtonText);
			showResultsButtonText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					renderResult(result);
				}
			});

			TranslateAnimation transfer3 = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, -1,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0);
			transfer3.setDuration(500);
			showResultsButton.startAnimation(transfer3);
			showResultsButton.setVisibility(View.VISIBLE);

			TranslateAnimation transfer4 = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, -1,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0);
			transfer4.setDuration(500);
			showResultsButtonText.startAnimation(transfer4);
			showResultsButtonText.setVisibility(View.VISIBLE);

			// after adding slide out the rest
			questionText.startAnimation(transfer);
			slider.startAnimation(transfer2);
		} else if ((holder != null) && (preview != null)
				&& (preview.getVisibility() == View.INVISIBLE)) {
			// Card branch: removes the spinner, shows the new average and enables the bar again so
			// the user can rate once more.
			holder.removeView(waiting);
			waiting = null;

			// Get the results
			RatingBar otherPeopleQualityBar = (RatingBar) holder
					.findViewById(ID_QUESTION_RATING_OTHER_PEOPLE);
			otherPeopleQualityBar.setProgress((int) result
					.getSliderAverage());

			slider.setEnabled(true);
		}
	}

	@Override
	public void resultReceived(final Result result) {
		if (handler != null) {
			// Posting moves the rendering onto the handler's thread, and any exception thrown
			// there is swallowed so a bad result does not crash that thread.
			handler.post(new Runnable() {
				public void run() {
					try {
						renderResultReceived(result);
					} catch (Exception e) {
						// fail gracefully here
					}
				}
			});
		}
	}

	@Override
	public void forceCloseExpanded() {
		// collapse again
		if ((holder != null) && (expandedView != null)
				&& (expandedView.getVisibility() == View.VISIBLE)) {
			// Reverses renderResult: the preview is shown at once while the card fades out and
			// shrinks to 29% of its height toward its bottom edge.
			preview.setVisibility(View.VISIBLE);

			AnimationSet as = new AnimationSet(true);
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(500);
			as.addAnimation(alphaAnimation);
			ScaleAnimation sa = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.29f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 1f);
			sa.setDuration(500);

			sa.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					expandedView.setVisibility(View.GONE);
					expandedView.removeAllViews();
					// When the collapse ends, the surface is hidden and emptied, and holder
					// returns to null so later results follow the preview branch again.
					holder = null; // reset
				}
			});
			as.addAnimation(sa);

			holder.startAnimation(as);
		}
	}

	/**
	 * Detaches its view from the parent 300 ms after the animation ends; an exception from the
	 * removal, such as the one a missing parent would cause, is caught inside the delayed run.
	 */
	class RemoveAfterAnimationListener implements Animation.AnimationListener {
		private View v;

		public RemoveAfterAnimationListener(View v) {
			super();
			this.v = v;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			try {
				// remove the view from its parent after a short delay
				v.postDelayed(new Runnable() {
					public void run() {
						try {
							((ViewGroup) v.getParent()).removeView(v);
						} catch (Exception e) {
							// ignored
						}
					}
				}, 300);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Chains animations: when one ends, it clears the view's finished animation and starts the
	 * next one on the same view.
	 */
	class StartOtherAnimationListener implements Animation.AnimationListener {
		private Animation other;
		private View on;

		public StartOtherAnimationListener(Animation other, View on) {
			super();
			this.other = other;
			this.on = on;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			on.clearAnimation();
			on.startAnimation(other);
		}
	}

	@Override
	public long getSelectedOption() {
		// A rating question has no selected option, so this always returns -1.
		return -1;
	}

	@Override
	public int getSliderResult() {
		// Returns 0 to 100 from whichever bar is current; render must have run first, because
		// slider is set there.
		return slider.getProgress();
	}

}
