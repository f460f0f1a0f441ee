package org.brivinia.android.ad.test.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.RatingBar;

/*
 * Subclass of rating bar to allow for a separate star drawable
 */
public class BriviniaRatingBar extends RatingBar {
	
	private Drawable starDrawable;

	public BriviniaRatingBar(Context context) {
		super(context);
	}
	
	/**
	 * The bar draws nothing itself. starDrawable is only stored and returned in this class.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		//Drawing is intentionally suppressed
	}
	
	public Drawable getStarDrawable() {
		return starDrawable;
	}
	

	public void setStarDrawable(Drawable starDrawable) {
		this.starDrawable = starDrawable;
	}
	

}
