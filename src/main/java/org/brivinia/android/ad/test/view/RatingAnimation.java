package org.brivinia.android.ad.test.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RatingBar;

/*
 * Rating animation class, animates between two values on a given rating bar.
 */
public class RatingAnimation extends Animation {
	RatingBar sb;
	int fromProgress;
	int toProgress;
	int progressSoFar = 0;

	public RatingAnimation(RatingBar sb, int fromProgress, int toProgress) {
		this.sb = sb;
		this.fromProgress = fromProgress;
		this.toProgress = toProgress;
		
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Sets the value computed on the previous frame, then computes the next one. Going from 0
		// to 10, the frame at time 0.5 shows the earlier value and stores 5.
		sb.setProgress(fromProgress+progressSoFar);
		progressSoFar  = (int) ((toProgress-fromProgress)*interpolatedTime);
		
	}
	

}
