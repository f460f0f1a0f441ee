/*
 * Builds an animated preview for this ad on the given view and links clicks to the network worker.
 * render sets a background from assets, fades a centred text image in over 2000 ms, and 3500 ms
 * after render fades it out over 500 ms. The end of that fade starts a chain of 400 ms scale-ins
 * across five letter images, and each letter is revealed only when its own animation starts. A
 * click on the preview starts a NetworkWorker for this question and hands an Intent with a search
 * URI to startActivity.
 */
package org.brivinia.android.ad.test.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.brivinia.android.ad.test.net.NetworkWorker;
import org.brivinia.android.ad.test.view.BriviniaSurface;
import org.brivinia.android.ad.test.view.BriviniaView;

public class RingzAd extends Question {

	private BriviniaView preview;
	private BriviniaSurface expandedView;
	private ProgressBar waiting;
	private RelativeLayout holder;
	/**
	 * Created once, on the first render, so it is tied to the looper of the thread that renders;
	 * later renders reuse it.
	 */
	private Handler handler;
	
	public RingzAd() {
		super(3, "ringz add");
	}
	
	
	public int getType() {
		return TYPE_RINGZ_ADD;
	}

	

	/**
	 * 
	 * called when this view should be rendered on the preview
	 * 
	 * @param expanded this is the expanded view, which you can use to add views on when the user clicks the preview 
	 * @param on this is the view that you should render on, ie add your views on this. do not use the expanded parameter
	 */
	public boolean render(final BriviniaView on, BriviniaSurface expanded) {
		
    	// Only the preview gets child views here; render returns true once the animations are
    	// scheduled.
    	this.expandedView = expanded;
    	this.preview = on;

    	Drawable backgroundImage = loadImageFromAssets("ringz_bg.png", on.getContext());
    	on.setBackgroundDrawable(backgroundImage);
    	
    	
    	// Inside the listener `this` is the listener, so the ad is captured here for
    	// NetworkWorker, whose Question constructor makes run report this ad instead of fetching a
    	// question.
    	final RingzAd ad = this;
    	on.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// Set before the worker starts, because run picks what to send from
					// getNetworkAction().
					networkAction = -1;
			        NetworkWorker nw = new NetworkWorker(ad);
			        nw.start();
					Intent intent = new Intent();
		        	intent.setData(Uri.parse("http://market.android.com/search?q=org.brivinia.android.games.ringz"));
		        	on.getContext().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    		
    	});
    	
    	// The text image and the letter row are both centred, so they overlap; the text must be
    	// gone before the letters appear.
    	final ImageView text = new ImageView(on.getContext());
    	android.widget.RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
    	text.setImageDrawable(loadImageFromAssets("ringz_text_1.png", on.getContext()));
    	text.setLayoutParams(rlp);
    	text.setVisibility(View.INVISIBLE);
    	on.addView(text);
    	
    	
    	LinearLayout ll = new LinearLayout(on.getContext());
    	RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
    	ll.setGravity(Gravity.CENTER);
    	ll.setLayoutParams(rlp1);
    	
    	ImageView r = new ImageView(on.getContext());
    	r.setImageDrawable(loadImageFromAssets("ringz_R.png", on.getContext()));
    	r.setVisibility(View.INVISIBLE);
    	ll.addView(r);

    	
    	ImageView i = new ImageView(on.getContext());
    	i.setImageDrawable(loadImageFromAssets("ringz_I.png", on.getContext()));
    	i.setVisibility(View.INVISIBLE);
    	ll.addView(i);
    	
    	ImageView n = new ImageView(on.getContext());
    	n.setImageDrawable(loadImageFromAssets("ringz_N.png", on.getContext()));
    	n.setVisibility(View.INVISIBLE);
    	ll.addView(n);
    	
    	ImageView g = new ImageView(on.getContext());
    	g.setImageDrawable(loadImageFromAssets("ringz_G.png", on.getContext()));
    	g.setVisibility(View.INVISIBLE);
    	ll.addView(g);
    	
    	ImageView z = new ImageView(on.getContext());
    	z.setImageDrawable(loadImageFromAssets("ringz_Z.png", on.getContext()));
    	z.setVisibility(View.INVISIBLE);
    	ll.addView(z);
    	
    	on.addView(ll);
    	
    	
    	//This is where the animation bit happens. yikes
    	
    	ScaleAnimation ra = new ScaleAnimation(0,1,0,1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    	// Each letter scales from 0 to full size about its own centre, and each needs its own
    	// instance because each carries its own listener.
    	ScaleAnimation ia = new ScaleAnimation(0,1,0,1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    	ScaleAnimation na = new ScaleAnimation(0,1,0,1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    	ScaleAnimation ga = new ScaleAnimation(0,1,0,1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    	ScaleAnimation za = new ScaleAnimation(0,1,0,1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    	
    	ra.setDuration(400);
    	ia.setDuration(400);
    	na.setDuration(400);
    	ga.setDuration(400);
    	za.setDuration(400);
    	
    	ra.setInterpolator(new DecelerateInterpolator());
    	ia.setInterpolator(new DecelerateInterpolator());
    	na.setInterpolator(new DecelerateInterpolator());
    	ga.setInterpolator(new DecelerateInterpolator());
    	za.setInterpolator(new DecelerateInterpolator());
    	
    	
    	// Each listener shows its letter as its animation starts and, when it ends, starts the
    	// next letter: r, i, n, g, z. At 400 ms each the row takes about 2000 ms, and the null
    	// pair on z ends the chain.
    	ra.setAnimationListener(new LetterAnimationListener(ia, r, i));
    	ia.setAnimationListener(new LetterAnimationListener(na, i, n));
    	na.setAnimationListener(new LetterAnimationListener(ga, n, g));
    	ga.setAnimationListener(new LetterAnimationListener(za, g, z));
    	za.setAnimationListener(new LetterAnimationListener(null, z, null));

    	
    	AlphaAnimation texta = new AlphaAnimation(0, 1);
    	texta.setDuration(2000);
    	// The listener set below still gets onAnimationStart, because the animation begins only on
    	// the view's next draw.
    	text.startAnimation(texta);
    	
    	texta.setAnimationListener(new Question.BaseAnimationListener() {

			public void onAnimationStart(Animation animation) {
				text.setVisibility(View.VISIBLE);
			}
    		
    	});
    	
    	final AlphaAnimation textb = new AlphaAnimation(1,0);
    	// Keeps the text at alpha 0 after the fade-out, since the view itself stays VISIBLE;
    	// without it the text would reappear over the letters.
    	textb.setFillAfter(true);
    	textb.setDuration(500);
    	// Its end starts ra on r, which begins the letter chain.
    	textb.setAnimationListener(new LetterAnimationListener(ra, text, r));
    	
    	if(handler == null) {
    		handler = new Handler();
    	}
    	
    	preview.finishedRenderingQuestion(RingzAd.this);
    	

    	
    	// Timeline: the text is fully shown at 2000 ms, fades out from 3500 to 4000 ms, and the
    	// letters are done near 6000 ms.
    	handler.postDelayed(new Runnable() {

			public void run() {
				text.startAnimation(textb);
			}
    		
    	} , 3500);
    	
		return true;
	}
	
	
	
	public void resultReceived(final Result r) {
		
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
				}
			});
		}
	}

	
	public void forceCloseExpanded() {
		
	}


	/**
	 * No option is picked in this ad; postResult sends this as the option id and getSliderResult's
	 * 0 as the slider value.
	 */
	public long getSelectedOption() {
		return -1;
	}
	
	public int getSliderResult() {
		return 0;
	}
	
	/**
	 * implements animation listener to chain animations
	 *
	 */
	class LetterAnimationListener implements AnimationListener {
		
		private Animation startOnEnd;
    	private View on;
    	private View nextView;
    	

    	public LetterAnimationListener(Animation startOnEnd, View on, View nextView) {
    		this.on = on;
    		this.nextView = nextView;
    		this.startOnEnd = startOnEnd;
    	}
    	
		public void onAnimationEnd(Animation animation) {
			// nextView and startOnEnd may be null, as for the last letter, and then nothing
			// follows; on must not be null.
			if(startOnEnd != null && nextView != null)
				nextView.startAnimation(startOnEnd);
		}

		public void onAnimationRepeat(Animation animation) {
			
		}

		public void onAnimationStart(Animation animation) {
			on.setVisibility(View.VISIBLE);
			
		}
		
	}
	
	/**
	 * implements animation listener to start another animation on the same view once this one ends
	 *
	 */
	class StartOtherAnimationListener implements AnimationListener {

		private Animation other;
		private View on;
		
		public StartOtherAnimationListener(Animation other, View on) {
			this.other = other;
			this.on = on;
		}
		
		public void onAnimationStart(Animation animation) {
			
		}

		public void onAnimationRepeat(Animation animation) {
			
		}

		public void onAnimationEnd(Animation animation) {
			// Clearing first detaches the finished animation so the view runs only the new one.
			on.clearAnimation();
			on.startAnimation(other);
		}
		
	}
	
	/**
	 * Removes a view from its parent 300 ms after an animation ends; if the view is already
	 * detached, the null parent throws inside the inner try and is ignored, so a repeated removal
	 * does nothing.
	 */
	class RemoveAfterAnimationListener implements AnimationListener {
		private View v;
		
		public RemoveAfterAnimationListener(View v) {
			this.v = v;
		}

		public void onAnimationStart(Animation animation) {
			
		}

		public void onAnimationRepeat(Animation animation) {
			
		}

		public void onAnimationEnd(Animation animation) {
			try {
				v.postDelayed(new Runnable() {

					public void run() {
						try {
							((ViewGroup)v.getParent()).removeView(v);
						} catch(Exception e) {}
					}
					
				}, 300);
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}

}
