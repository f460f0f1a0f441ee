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
		// Computes this frame's value, then sets it. Going from 0 to 10, the frame at time 0.5
		// shows 5, and the last frame shows 10.
		progressSoFar  = (int) ((toProgress-fromProgress)*interpolatedTime);
		sb.setProgress(fromProgress+progressSoFar);
		
	}
	

}
